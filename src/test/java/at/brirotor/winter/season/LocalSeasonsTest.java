/*
 * LocalSeasons' place order: a blizzard zone over a spot with its own rule over the world's rule
 * over the global rule.
 */
package at.brirotor.winter.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;
import at.brirotor.winter.world.BlizzardZones;
import at.brirotor.winter.world.SnowZones;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalSeasonsTest {

    @Test
    void blizzardZoneOverSpotOverWorldOverGlobal(@TempDir Path dir) throws Exception {
        UUID world = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        // Both stores persist to files in the temp directory, so nothing is shared between runs.
        SnowZones spots = new SnowZones(dir.resolve("spots.yml"), new AtomicFiles());
        spots.add("camp", new SnowZones.Spot(world, 100, 0, 30));
        // plain has no rule of its own and is never given one, so points in it fall through to the
        // world's rule.
        spots.add("plain", new SnowZones.Spot(world, -100, 0, 30));
        spots.rule("camp", SeasonRules.Rule.read(Map.of("season", "spring")));
        BlizzardZones blizzards = new BlizzardZones(dir.resolve("blizzards.yml"), new AtomicFiles());
        blizzards.put("storm", new BlizzardZones.Zone(world, 100, 0, 5, 0, 100, BlizzardZones.Strength.STRONG));
        // Only the world id resolves to "world", which has an autumn rule; every other id resolves
        // to "other", which has none and so falls to the global rule.
        LocalSeasons locals = new LocalSeasons(id -> id.equals(world) ? "world" : "other");
        locals.configure(SeasonRules.global(true, SeasonClock.Mode.REAL),
                Map.of("world", SeasonRules.Rule.read(Map.of("season", "autumn"))),
                new SeasonCalendar(MonthDay.of(11, 1), MonthDay.of(12, 21), MonthDay.of(2, 1), MonthDay.of(3, 31)),
                SeasonClock.DEFAULT_ANCHOR);
        // Places and the day are set before any query; January 10 lies between the calendar's peak
        // and its thaw.
        locals.places(spots, blizzards);
        locals.day(LocalDate.of(2027, 1, 10));

        // The storm zone wins over the camp spot at the same spot.
        LocalSeasons.Here zone = locals.here(world, 100, 50, 0);
        assertEquals(new LocalSeasons.Here(SeasonRules.Local.BLIZZARD, LocalSeasons.Source.BLIZZARD, "storm"), zone);
        // A NaN in the third argument matches no zone, so the answer has no name.
        assertNull(locals.here(world, 100, Double.NaN, 0).name());
        // This differs from the first query only in the third argument, which takes it out of the
        // storm but leaves it inside camp.
        LocalSeasons.Here spot = locals.here(world, 100, 200, 0);
        assertEquals(LocalSeasons.Source.SPOT, spot.source());
        assertEquals(SeasonClock.Season.SPRING, spot.local().season());
        LocalSeasons.Here plain = locals.here(world, -100, 50, 0);
        assertEquals(LocalSeasons.Source.WORLD, plain.source());
        assertEquals(SeasonClock.Season.AUTUMN, plain.local().season());
        LocalSeasons.Here global = locals.here(other, 100, 50, 0);
        assertEquals(LocalSeasons.Source.GLOBAL, global.source());
        // The global rule on January 10 gives full intensity.
        assertEquals(1.0, global.local().intensity());

        // The camp rule is changed after places was called, and at sees the new rule without
        // places being called again.
        spots.rule("camp", SeasonRules.Rule.read(Map.of("season", "summer")));
        assertEquals(SeasonClock.Season.SUMMER, locals.at(world, 120, 50, 0).season());
    }
}
