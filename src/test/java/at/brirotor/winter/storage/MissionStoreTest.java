/*
 * MissionStore rules the community missions rest on: only the contribution that reaches the goal
 * reports completion, the definition of the first contribution stays in force across a restart,
 * a failed write takes the contribution back, and a malformed file refuses to load.
 */
package at.brirotor.winter.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;
import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFilesInterface;

import at.brirotor.winter.CommunityMissions.Definition;
import at.brirotor.winter.CommunityMissions.Objective;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class MissionStoreTest {
    /**
     * The goal is 3 contributions, with GOLDEN_CARROT and 4 as the reward; later tests count
     * against that goal.
     */
    private static final Definition SUPPER = new Definition("warm_supper", Objective.HOT_MEAL, 3, "GOLDEN_CARROT", 4);

    @TempDir Path dir;

    @Test
    void onlyTheContributionThatReachesTheGoalCompletesIt() {
        Path file = dir.resolve("community-missions.json");
        MissionStore store = new MissionStore(file, new AtomicFiles());
        // The first two contributions reach 1 and 2 of 3 and report false; only the third reports
        // true, and the mission is then listed as completed.
        assertFalse(store.advance(2024, SUPPER));
        assertFalse(store.advance(2024, SUPPER));
        assertEquals(List.of(), store.completed(2024));
        assertTrue(store.advance(2024, SUPPER));
        assertFalse(store.advance(2024, SUPPER), "a completed mission takes no more");

        // After a restart the stored definition still decides, though the configuration changed.
        Definition raised = new Definition("warm_supper", Objective.HOT_MEAL, 10, "COOKIE", 1);
        // A new store on the same file reloads the saved progress.
        MissionStore reloaded = new MissionStore(file, new AtomicFiles());
        // The stored SUPPER definition and its count of 3 win over the raised definition passed
        // in, and the id combines the year, MISSION and the mission id.
        MissionStore.Progress done = reloaded.progress(2024, raised);
        assertEquals(new MissionStore.Progress(SUPPER, 3, "2024/MISSION/warm_supper"), done);
        assertEquals(List.of(done), reloaded.completed(2024));
        assertFalse(reloaded.advance(2024, raised));
        // A year with no record starts at 0 under the definition passed in.
        assertEquals(new MissionStore.Progress(raised, 0, "2025/MISSION/warm_supper"), reloaded.progress(2025, raised));
    }

    @Test
    void aFailedWriteTakesTheContributionBack() {
        // Both write overloads fail, so every save attempt throws.
        MissionStore store = new MissionStore(dir.resolve("community-missions.json"), new AtomicFilesInterface() {
            @Override public void write(Path path, byte[] bytes) throws IOException { throw new IOException("disk full"); }

            @Override public void write(Path path, YamlConfiguration yaml) throws IOException { throw new IOException("disk full"); }
        });
        // The IOException reaches the caller as a RuntimeException, and the count is rolled back
        // to 0 rather than kept in memory.
        assertThrows(RuntimeException.class, () -> store.advance(2024, SUPPER));
        assertEquals(0, store.progress(2024, SUPPER).count());
    }

    @Test
    void aMalformedFileIsRefusedAndLeftAlone() throws IOException {
        Path file = dir.resolve("community-missions.json");
        String definition = "{\"id\":\"warm_supper\",\"objective\":\"HOT_MEAL\",\"goal\":3,\"reward\":\"GOLDEN_CARROT\",\"amount\":4}";
        // The refused texts are: a count of 4 above a goal of 3, an objective swapped to
        // SLEIGH_RIDE in the stored definition, JSON missing a closing brace, version 2, and a
        // blank file.
        for (String text : List.of(
                "{\"version\":1,\"data\":{\"years\":{\"2024\":{\"warm_supper\":{\"definition\":" + definition + ",\"count\":4}}}}}",
                "{\"version\":1,\"data\":{\"years\":{\"2024\":{\"warm_supper\":{\"definition\":"
                        + definition.replace("HOT_MEAL", "SLEIGH_RIDE") + ",\"count\":1}}}}}",
                "{\"version\":1,\"data\":{\"years\":{}}",
                "{\"version\":2,\"data\":{\"years\":{}}}",
                " ")) {
            Files.writeString(file, text);
            assertThrows(RuntimeException.class, () -> new MissionStore(file, new AtomicFiles()), text);
            // A refused file is left byte for byte as it was.
            assertEquals(text, Files.readString(file));
        }
    }
}
