/*
 * The rules the storm and blizzard zone jobs rest on: WinterStorms' planning and options, and
 * BlizzardZones' condition ladders, strengths, presets and zone file.
 */
package at.brirotor.winter.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormAndBlizzardRulesTest {

    /** A random source that always draws the same number. */
    private static Random fixed(double draw) {
        // Overriding nextDouble makes every draw the given number.
        return new Random() {
            @Override public double nextDouble() { return draw; }
        };
    }

    @Test
    void stormsArePlannedAfterAGapThatWeakWinterStretchesWithAWarningFirst() throws Exception {
        WinterStorms.Options o = new WinterStorms.Options(true, 60, 120, 2, 6, 0.5, 1.6, 2.5, true);
        // Gap 90 minutes at intensity 0.5 waits 180; blizzard chance 0.5 x 0.5 = 0.25 misses 0.5.
        WinterStorms.Storm storm = WinterStorms.plan(1_000, o, 0.5, fixed(0.5));
        // The warning comes 2 minutes before the start (178) and the storm lasts 6 minutes (to
        // 186), all in milliseconds after now = 1_000.
        assertEquals(new WinterStorms.Storm(WinterStorms.Kind.SNOWSTORM, 1_000 + 178 * 60_000L,
                1_000 + 180 * 60_000L, 1_000 + 186 * 60_000L), storm);
        // At intensity 1 the blizzard chance is 0.5, which the draw 0.3 falls under.
        assertEquals(WinterStorms.Kind.BLIZZARD, WinterStorms.plan(0, o, 1.0, fixed(0.3)).kind());
        // Draw 0 picks the 60-minute gap; at intensity 0.1 the wait is 240 minutes, not 600, so
        // the stretch stops at four times the gap.
        assertEquals(60 * 60_000L * 4, WinterStorms.plan(0, o, 0.1, fixed(0.0)).start());
        // Intensity 0 plans no storm.
        assertNull(WinterStorms.plan(0, o, 0.0, fixed(0.5)));
        // A storm runs from its start up to but not including its end, and not during the warning.
        assertTrue(storm.running(storm.start()) && !storm.running(storm.end()) && !storm.running(storm.warnAt()));
        // A blizzard scales cold by the 2.5 from the options.
        assertEquals(2.5, WinterStorms.coldFactor(WinterStorms.Kind.BLIZZARD, o));
        // Without a storm the cold is not scaled.
        assertEquals(1.0, WinterStorms.coldFactor(null, o));

        YamlConfiguration config = new YamlConfiguration();
        // Out-of-range values are pulled in: gaps below 5 minutes rise to 5 and a warning of 99
        // drops to 30.
        config.loadFromString("storms: {min-gap-minutes: 1, max-gap-minutes: 3, warning-minutes: 99}");
        WinterStorms.Options read = WinterStorms.Options.read(config);
        assertEquals(5, read.minGapMinutes());
        assertEquals(5, read.maxGapMinutes());
        assertEquals(30, read.warningMinutes());
    }

    @Test
    void conditionsStepAlongTheirLaddersAndClampWhenSet() {
        BlizzardZones.Key density = BlizzardZones.Key.DENSITY;
        // 120 lies between the rungs 100 and 150, so a step lands on the next rung either way;
        // past 400 it wraps to 0 and below 0 to 400.
        assertEquals(150, density.step(120, 1));
        assertEquals(100, density.step(120, -1));
        assertEquals(0, density.step(400, 1));
        assertEquals(400, density.step(0, -1));
        // Names match after trimming and ignoring case; null finds nothing.
        assertEquals(Optional.of(BlizzardZones.Key.FOG), BlizzardZones.Key.byPath(" Fog "));
        assertTrue(BlizzardZones.Key.byPath(null).isEmpty());

        BlizzardZones.Strength strong = BlizzardZones.Strength.STRONG;
        // Set values are clamped: density 999 to 400, buildup 2.7 to 2.
        assertEquals(400, strong.with(density, "999").density());
        assertEquals(2, strong.with(BlizzardZones.Key.BUILDUP, 2.7).buildup());
        // Damage takes "on" but refuses "1"; a NaN wind and a non-number density are refused too.
        assertTrue(strong.with(BlizzardZones.Key.DAMAGE, "on").damage());
        assertThrows(IllegalArgumentException.class, () -> strong.with(BlizzardZones.Key.DAMAGE, "1"));
        assertThrows(IllegalArgumentException.class, () -> strong.with(BlizzardZones.Key.WIND, "NaN"));
        assertThrows(IllegalArgumentException.class, () -> strong.with(density, "lots"));
        // Presets are looked up trimmed and case-blind; an unknown name gives empty.
        assertEquals(Optional.of(BlizzardZones.Strength.EXTREME), BlizzardZones.Strength.preset(" Extreme "));
        assertTrue(BlizzardZones.Strength.preset("huge").isEmpty());
        assertTrue(BlizzardZones.Strength.EXTREME.darkens());
        assertFalse(strong.darkens());
        // LIGHT gives 30 flakes for 10.
        assertEquals(30, BlizzardZones.Strength.LIGHT.flakesPerRun(10));
    }

    @Test
    void zonesAreSavedReadBackAndTheSmallestContainingOneWins(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("blizzards.yml");
        UUID world = UUID.randomUUID();
        BlizzardZones zones = new BlizzardZones(file, new AtomicFiles());
        // Arguments after the world: centre x and z, radius, lowest and highest y, strength.
        zones.put("wide", new BlizzardZones.Zone(world, 0, 0, 50, -64, 320, BlizzardZones.Strength.LIGHT));
        zones.put("core", new BlizzardZones.Zone(world, 10, 0, 20, 0, 100, BlizzardZones.Strength.EXTREME));
        // An entry with an unreadable world is skipped on reading.
        Files.writeString(file, Files.readString(file) + "  broken:\n    world: nope\n");
        BlizzardZones read = new BlizzardZones(file, new AtomicFiles());
        assertEquals(zones.zones(), read.zones());
        // (5, 50, 0) lies in both zones and the smaller core wins; at y 200, core's top of 100
        // leaves only wide.
        assertEquals("core", read.at(world, 5, 50, 0).orElseThrow().getKey());
        assertEquals("wide", read.at(world, 5, 200, 0).orElseThrow().getKey());
        // Column 25 lies within wide's radius of 50; column 60 lies in neither zone.
        assertTrue(read.coversColumn(world, 25, 0) && !read.coversColumn(world, 60, 0));
        // remove answers whether the zone existed, and the removal is saved to the file.
        assertTrue(read.remove("core"));
        assertFalse(read.remove("core"));
        assertEquals(1, new BlizzardZones(file, new AtomicFiles()).zones().size());
    }
}
