/*
 * SledRuns rules the sled leaderboards rest on: each rider holds one line with their best time,
 * fastest first, a slower ride is neither a personal best nor on the board, the board keeps the
 * top ten, everything survives a restart, and moving the start clears the times.
 */
package at.brirotor.winter.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class SledRunsTest {
    @TempDir Path dir;

    @Test
    void theBoardRanksEachRidersBestAndKeepsTheTopTen() {
        Path file = dir.resolve("sledruns.json");
        SledRuns runs = new SledRuns(file, new AtomicFiles());
        assertTrue(runs.start("hill", "world", 0, 64, 0));
        assertFalse(runs.finish("hill", "world_nether", 50, 60, 0), "the finish lies in the start's world");
        assertTrue(runs.finish("hill", "world", 50, 60, 0));
        UUID anna = UUID.randomUUID(), ben = UUID.randomUUID();
        assertEquals(new SledRuns.Result(1, true), runs.record("hill", anna, "Anna", 30_000));
        assertEquals(new SledRuns.Result(1, true), runs.record("hill", ben, "Ben", 25_000));
        assertEquals(new SledRuns.Result(0, false), runs.record("hill", anna, "Anna", 31_000));
        assertEquals(new SledRuns.Result(2, true), runs.record("hill", anna, "Anna", 28_000));
        for (int i = 0; i < 9; i++)
            runs.record("hill", UUID.randomUUID(), "rider" + i, 20_000 + i);
        // Eleven riders, ten lines: Anna's best is still her personal best, but off the board.
        assertEquals(new SledRuns.Result(0, true), runs.record("hill", anna, "Anna", 27_000));

        SledRuns.Run run = new SledRuns(file, new AtomicFiles()).run("hill").orElseThrow();
        assertEquals(SledRuns.TOP, run.best.size());
        assertEquals(List.of("rider0", "Ben"), List.of(run.best.get(0).name, run.best.get(9).name));
        assertEquals(27_000L, run.personalBests.get(anna));
        assertEquals(11, run.personalBests.size());
        assertEquals("0:25.000", SledRuns.format(run.best.get(9).millis));
    }

    @Test
    void movingTheStartClearsTheTimesAndKeepsTheFinish() {
        SledRuns runs = new SledRuns(dir.resolve("sledruns.json"), new AtomicFiles());
        runs.start("hill", "world", 0, 64, 0);
        runs.finish("hill", "world", 50, 60, 0);
        runs.record("hill", UUID.randomUUID(), "Anna", 30_000);
        SledRuns.Run before = runs.run("hill").orElseThrow();
        assertTrue(runs.start("hill", "world", 5, 64, 5));
        SledRuns.Run after = runs.run("hill").orElseThrow();
        assertFalse(before == after, "a change replaces the run object");
        assertEquals(List.of(), after.best);
        assertEquals(Map.of(), after.personalBests);
        assertTrue(after.hasFinish);
        assertEquals(List.of(5.0, 50.0), List.of(after.sx, after.fx));
    }
}
