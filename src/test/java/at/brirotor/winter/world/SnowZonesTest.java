/*
 * SnowZones: where spots let snow lie (only inside the spots of a world that has some, widened by
 * the extra check, never on free build-area columns) and the spots' season rules on disk.
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;

import at.brirotor.winter.season.SeasonRules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnowZonesTest {
    static final UUID W = UUID.randomUUID(), OTHER = UUID.randomUUID();

    @Test
    void snowLiesOnlyInsideTheSpotsOfAWorldThatHasSome(@TempDir Path dir) throws Exception {
        SnowZones zones = new SnowZones(dir.resolve("spots.yml"), new AtomicFiles());
        // With no spots at all, snow lies everywhere and nothing limits.
        assertTrue(zones.allows(W, 500, 500) && !zones.limiting());
        zones.add("town", new SnowZones.Spot(W, 0, 0, 10));
        zones.add("well", new SnowZones.Spot(W, 100, 0, 4));
        zones.add("park", new SnowZones.Spot(W, 100, 0, 20));
        // Point (6, 8) lies exactly 10 from town's centre, so the edge counts; (6, 8.1) is
        // outside. A world without spots is not limited.
        assertEquals(List.of(true, false, true), List.of(zones.allows(W, 6, 8), zones.allows(W, 6, 8.1), zones.allows(OTHER, 50, 0)));
        assertTrue(zones.limiting(W) && !zones.limiting(OTHER));
        // Both well (radius 4) and park (radius 20) cover (101, 0); well is the answer.
        assertEquals("well", zones.spotAt(W, 101, 0));
        zones.extra((world, x, z) -> x == 50);
        // The extra check widens both allows and insideSpots.
        assertTrue(zones.allows(W, 50, 0) && zones.insideSpots(W, 50, 0));
        BuildAreas areas = new BuildAreas(() -> 0L);
        areas.start(UUID.randomUUID(), W, -5, 0, 4, true, BuildAreas.Permit.ALL);
        zones.areas(areas);
        // x -0.5 lies in column -1, which the area of radius 4 around x -5 reaches; x 0 lies
        // outside it.
        assertFalse(zones.allows(W, -0.5, 0), "column -1 is in the build area");
        // insideSpots ignores build areas.
        assertTrue(zones.allows(W, 0, 0) && zones.insideSpots(W, -0.5, 0));
        // Switched off, limiting stops and snow lies outside the spots too.
        zones.configure(false);
        assertTrue(zones.allows(W, 200, 0) && !zones.limiting(W));
    }

    @Test
    void spotRulesAreSavedWithTheirSpotAndGoWithIt(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("spots.yml");
        SnowZones zones = new SnowZones(file, new AtomicFiles());
        SeasonRules.Rule summer = SeasonRules.Rule.EMPTY.with(SeasonRules.Key.SEASON, "summer");
        // A rule for an unknown spot is refused with false.
        assertFalse(zones.rule("town", summer), "no such spot");
        zones.add("town", new SnowZones.Spot(W, 3, -4, 12));
        zones.add("farm", new SnowZones.Spot(W, 50, 50, 8));
        zones.rule("town", summer);
        // Appends an entry whose world is not a UUID; reading must skip it and keep the others.
        Files.writeString(file, Files.readString(file) + "  broken:\n    world: nope\n    radius: 5\n");
        SnowZones read = new SnowZones(file, new AtomicFiles());
        // Spots read back in name order: farm before town, though town was added first.
        assertEquals(List.of("farm", "town"), List.copyOf(read.spots().keySet()));
        assertEquals(new SnowZones.Spot(W, 3, -4, 12), read.spots().get("town"));
        assertEquals("summer", read.rule("town").get(SeasonRules.Key.SEASON));
        // Removing a spot drops its rule, so a new spot with the same name starts with no rule,
        // also on disk.
        read.remove("town");
        read.add("town", new SnowZones.Spot(W, 0, 0, 9));
        assertTrue(new SnowZones(file, new AtomicFiles()).rule("town").isEmpty());
    }
}
