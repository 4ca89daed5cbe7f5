/*
 * The season rules that the status, date and local-season jobs rest on: the winter calendar's
 * phases and milestones, holidays and gift ids, the season clock's modes, and the precedence of
 * rule layers.
 */
package at.brirotor.winter.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SeasonRulesTest {

    /**
     * Start Nov 1, peak Dec 21, thaw Feb 1 and end Mar 31, so one season crosses New Year.
     */
    private static final SeasonCalendar CALENDAR = new SeasonCalendar(MonthDay.of(11, 1), MonthDay.of(12, 21),
            MonthDay.of(2, 1), MonthDay.of(3, 31));

    @Test
    void calendarPhasesFollowTheBoundariesAcrossNewYear() {
        assertEquals("OFF", CALENDAR.at(LocalDate.of(2026, 10, 31)).phase());
        SeasonCalendar.State frost = CALENDAR.at(LocalDate.of(2026, 11, 26));
        assertEquals("FROST", frost.phase());
        // Nov 26 is 25 of the 50 days from start to peak, so the intensity is 25 / 50 = 0.5.
        assertEquals(0.5, frost.intensity(), 1e-9);
        SeasonCalendar.State january = CALENDAR.at(LocalDate.of(2027, 1, 10));
        assertEquals("WINTER", january.phase());
        // A January date belongs to the season that started in the previous year.
        assertEquals(2026, january.seasonYear());
        assertEquals("THAW", CALENDAR.at(LocalDate.of(2027, 3, 1)).phase());
        assertEquals("OFF", CALENDAR.at(LocalDate.of(2027, 4, 1)).phase());
        // A peak that falls after the thaw in the cycle is refused.
        assertThrows(IllegalArgumentException.class, () -> new SeasonCalendar(MonthDay.of(11, 1),
                MonthDay.of(2, 1), MonthDay.of(12, 21), MonthDay.of(3, 31)));
    }

    @Test
    void milestonesPointAtTheNextBoundaryOfTheCycle() {
        assertEquals(new SeasonCalendar.Milestone("peak", LocalDate.of(2026, 12, 21)),
                CALENDAR.nextMilestone(LocalDate.of(2026, 12, 1)).orElseThrow());
        assertEquals(new SeasonCalendar.Milestone("end", LocalDate.of(2027, 3, 31)),
                CALENDAR.nextMilestone(LocalDate.of(2027, 2, 10)).orElseThrow());
        // In June no cycle is running, so there is no next milestone; from Dec 1 the current start
        // has passed, so nextStart is the following Nov 1.
        assertTrue(CALENDAR.nextMilestone(LocalDate.of(2026, 6, 1)).isEmpty());
        assertEquals(LocalDate.of(2027, 11, 1), CALENDAR.nextStart(LocalDate.of(2026, 12, 1)));
    }

    @Test
    void holidaysAndTheirGiftIds() {
        // Christmas 2026 is a Friday: the first Advent Sunday is November 29.
        SeasonCalendar.State advent = CALENDAR.at(LocalDate.of(2026, 12, 7));
        assertEquals("ADVENT", advent.holiday());
        // Dec 7 is the Monday after the second Advent Sunday (Nov 29, then Dec 6), so it falls in
        // week 2.
        assertEquals(2, advent.adventWeek());
        assertEquals("CHRISTMAS", CALENDAR.at(LocalDate.of(2026, 12, 25)).holiday());
        assertEquals("NEW_YEAR", CALENDAR.at(LocalDate.of(2026, 12, 31)).holiday());
        assertEquals("NONE", CALENDAR.at(LocalDate.of(2026, 11, 20)).holiday());

        // A New Year gift on Dec 31 is filed under the coming year, 2027; an Advent gift carries
        // its week.
        assertEquals("2027/NEW_YEAR", HolidayRules.giftId(LocalDate.of(2026, 12, 31), "NEW_YEAR", 0,
                MonthDay.of(12, 24), MonthDay.of(12, 26)));
        assertEquals("2026/ADVENT/3", HolidayRules.giftId(LocalDate.of(2026, 12, 14), "ADVENT", 3,
                MonthDay.of(12, 24), MonthDay.of(12, 26)));
        // With a Christmas window of Dec 24 to Jan 6, a gift on Jan 2, 2027 is filed under 2026,
        // the year the window began.
        assertEquals("2026/CHRISTMAS", HolidayRules.giftId(LocalDate.of(2027, 1, 2), "CHRISTMAS", 0,
                MonthDay.of(12, 24), MonthDay.of(1, 6)));

        ZonedDateTime before = ZonedDateTime.of(2026, 12, 31, 23, 59, 58, 0, ZoneOffset.UTC);
        // The step from 23:59:58 to 00:00:01 counts as crossing, while a 10-second step over the
        // same midnight does not; a null earlier time never counts.
        assertTrue(HolidayRules.crossedNewYear(before, before.plusSeconds(3)));
        assertFalse(HolidayRules.crossedNewYear(before, before.plusSeconds(10)));
        assertFalse(HolidayRules.crossedNewYear(null, before.plusSeconds(3)));
    }

    @Test
    void clockModesRotateTheSeasons() {
        LocalDate anchor = SeasonClock.DEFAULT_ANCHOR;
        SeasonClock weekly = new SeasonClock(true, SeasonClock.Mode.WEEKLY, anchor);
        // Ten days after the anchor is one full week plus 3 days, so the clock is in its second
        // season (SUMMER) with progress 3 / 7.
        SeasonClock.Now now = weekly.at(anchor.plusDays(10), false);
        assertEquals(SeasonClock.Season.SUMMER, now.season());
        assertEquals(3 / 7.0, now.progress(), 1e-9);
        // The day before the anchor falls in the week before it, which is WINTER.
        assertEquals(SeasonClock.Season.WINTER, weekly.at(anchor.minusDays(1), false).season());
        // next returns the start of the following week, the anchor plus 14 days.
        assertEquals(anchor.plusDays(14), weekly.next(anchor.plusDays(10), false, null));

        SeasonClock monthly = new SeasonClock(true, SeasonClock.Mode.MONTHLY, anchor);
        assertEquals(SeasonClock.Season.AUTUMN, monthly.at(LocalDate.of(2026, 3, 15), false).season());

        SeasonClock real = new SeasonClock(true, SeasonClock.Mode.REAL, anchor);
        assertEquals(SeasonClock.Season.SPRING, real.at(LocalDate.of(2026, 4, 15), false).season());
        // The same April date reads as SPRING, or as WINTER when the second argument is true.
        assertEquals(SeasonClock.Season.WINTER, real.at(LocalDate.of(2026, 4, 15), true).season());
        // From Dec 20 the next real season change is Mar 1.
        assertEquals(LocalDate.of(2027, 3, 1), real.next(LocalDate.of(2026, 12, 20), false, null));
        // An unknown mode name falls back to REAL.
        assertEquals(SeasonClock.Mode.REAL, SeasonClock.Mode.parse("hourly"));
    }

    @Test
    void theMostSpecificLayerThatSetsAKeyWins() {
        SeasonRules.Rule global = SeasonRules.global(true, SeasonClock.Mode.REAL);
        SeasonRules.Rule world = SeasonRules.Rule.read(Map.of("season", "winter", "snow-strength", 0.5));
        SeasonRules.Rule spot = SeasonRules.Rule.read(Map.of("season", "summer"));
        // Layers are passed most specific first: the season comes from the spot, the snow strength
        // from the world and cold from the global rule.
        SeasonRules.Resolved resolved = SeasonRules.resolve(spot, world, global);
        assertEquals("summer", resolved.season());
        assertEquals(0.5, resolved.snowStrength(), 1e-9);
        assertTrue(resolved.cold());

        // A world rule set to winter makes July wintry at the world's 0.5 strength, while the
        // spot's summer overrides the calendar on Christmas.
        SeasonRules.Local winter = SeasonRules.compute(SeasonRules.resolve(world, global),
                LocalDate.of(2026, 7, 1), CALENDAR, SeasonClock.DEFAULT_ANCHOR);
        assertTrue(winter.winter());
        assertEquals(0.5, winter.snowIntensity(), 1e-9);
        assertFalse(SeasonRules.compute(resolved, LocalDate.of(2026, 12, 25), CALENDAR,
                SeasonClock.DEFAULT_ANCHOR).winter());
        // Resolving the world layer alone, with no global layer under it, is refused.
        assertThrows(IllegalArgumentException.class, () -> SeasonRules.resolve(world));
        // LENGTH_DAYS clamps 999 down to 365, while SEASON refuses an unknown name instead of
        // clamping it.
        assertEquals(365, SeasonRules.Key.LENGTH_DAYS.parse("999"));
        assertThrows(IllegalArgumentException.class, () -> SeasonRules.Key.SEASON.parse("monsoon"));
    }
}
