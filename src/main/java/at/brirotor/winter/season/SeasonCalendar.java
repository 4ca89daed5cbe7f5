/*
 * Computes a yearly snow curve from four month-day boundaries and answers date queries against it.
 * The constructor checks that the boundaries follow one another around the year. After that, every
 * query finds the cycle a date belongs to: it steps back a year when the date's month-day sorts
 * before the start boundary, then turns the other boundaries into real dates with boundaryDate. at
 * derives phase and intensity from day offsets measured from the start, nextMilestone and
 * nextStart build on boundaries, and winterDate maps a 0..1 fraction onto the start-to-end span.
 * Instances hold no mutable state.
 */
package at.brirotor.winter.season;

import java.time.LocalDate;
import java.time.MonthDay;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Real-calendar winter rhythm with four explicit yearly boundaries ({@link MonthDay}):
 * frost starts, snow peaks, snow starts melting, the cycle ends.
 *
 * <pre>
 *   OFF  ->  FROST (0->1)  ->  WINTER (1)  ->  THAW (1->0)  ->  OFF
 *            ^start            ^peak           ^thaw            ^end
 * </pre>
 *
 * {@link #at(LocalDate)} reports the snow intensity in [0,1], the phase label and
 * the holiday for a given day. The boundaries must advance strictly along the year
 * (start, peak, thaw, end, all within one year) and none of them may be February 29.
 */
public final class SeasonCalendar {

    /** Whole-year day count, used to order boundaries along the annual cycle. */
    private static final int DAYS_PER_YEAR = 365;

    /** A common (non-leap) year used only to turn a {@code MonthDay} into a real date. */
    private static final int COMMON_YEAR = 2001;

    /**
     * The four boundaries are kept as month-days and each query attaches a year to them, so one
     * instance serves every year.
     */
    private final MonthDay start;
    private final MonthDay peak;
    private final MonthDay thaw;
    private final MonthDay end;

    /**
     * @param start frost starts (OFF -> FROST); intensity rises linearly toward peak
     * @param peak  snow at full strength (FROST -> WINTER)
     * @param thaw  snow melts linearly to zero (WINTER -> THAW)
     * @param end   cycle complete, fully off again (THAW -> OFF)
     * @throws IllegalArgumentException if a boundary is February 29 or the boundaries
     *                                  don't advance strictly within one year
     */
    public SeasonCalendar(final MonthDay start, final MonthDay peak, final MonthDay thaw, final MonthDay end) {
        // Each boundary is null-checked and refused on February 29 before any distance is
        // measured, since that month-day has no date in the common year used by forwardDistance.
        this.start = validateBoundary(start, "start");
        this.peak = validateBoundary(peak, "peak");
        this.thaw = validateBoundary(thaw, "thaw");
        this.end = validateBoundary(end, "end");
        // All three distances are measured forward from start, so the check below is a test of
        // cyclic order. Example: start Nov 1, peak Dec 21, thaw Feb 1 and end Mar 31 give 50, 92
        // and 150, which pass; swapping peak and thaw would give 92 then 50 and be refused.
        final long fromPeak = forwardDistance(this.start, this.peak);
        final long fromThaw = forwardDistance(this.start, this.thaw);
        final long fromEnd = forwardDistance(this.start, this.end);
        // fromPeak is always at least 1 because forwardDistance never returns 0. Requiring fromEnd
        // below 365 rules out end falling on start, which forwardDistance reports as a full
        // 365-day cycle.
        if (!(fromPeak > 0 && fromPeak < fromThaw && fromThaw < fromEnd && fromEnd < DAYS_PER_YEAR)) {
            throw new IllegalArgumentException(
                    "Boundaries must be in forward order start, peak, thaw, end within one year");
        }
    }

    /**
     * @param intensity  current snow strength, 0..1
     * @param phase      one of {@code FROST}, {@code WINTER}, {@code THAW}, {@code OFF}
     * @param seasonYear the year in which the date's cycle started
     * @param holiday    the holiday on the date, or {@code NONE}
     * @param adventWeek 1..4 while {@code holiday} is {@code ADVENT}; {@code 0} otherwise
     */
    public record State(double intensity, String phase, int seasonYear, String holiday, int adventWeek) {
    }

    /** Snow intensity, phase and holiday on {@code date}. */
    public State at(final LocalDate date) {
        Objects.requireNonNull(date, "date");
        int year = date.getYear();
        if (monthDay(date).compareTo(this.start) < 0) {
            year--; // before this year's start boundary -> the date belongs to last year's cycle
        }
        // The start is pinned to the cycle's year, and boundaryDate moves the other boundaries to
        // the next year when they sort before start, so a cycle that wraps New Year still gets
        // increasing dates.
        final LocalDate frostStart = this.start.atYear(year);
        final LocalDate peakDay = boundaryDate(this.peak, year);
        final LocalDate thawDay = boundaryDate(this.thaw, year);
        final LocalDate endDay = boundaryDate(this.end, year);
        final long since = ChronoUnit.DAYS.between(frostStart, date);
        final long peakOff = ChronoUnit.DAYS.between(frostStart, peakDay);
        final long thawOff = ChronoUnit.DAYS.between(frostStart, thawDay);
        final long endOff = ChronoUnit.DAYS.between(frostStart, endDay);
        final String phase;
        final double snow;
        // Past endOff the date lies after this cycle's end but before the next start, so it is OFF
        // with no snow.
        if (since < 0 || since > endOff) {
            phase = PHASE_OFF;
            snow = 0.0;
        } else if (since <= peakOff) {
            phase = PHASE_FROST;
            // Rises linearly from 0 on the start day to 1 on the peak day; peakOff is at least one
            // day, so this never divides by zero. Example: with the peak 50 days after start, day
            // 25 gives 0.5.
            snow = (double) since / peakOff;
        } else if (since <= thawOff) {
            phase = PHASE_WINTER;
            snow = 1.0;
        } else {
            phase = PHASE_THAW;
            // Melts linearly from thaw to end. With thaw 92 and end 150 days after start, day 121
            // gives 1 - 29/58 = 0.5; the end day itself gives 0 while still labelled THAW.
            snow = 1.0 - (double) (since - thawOff) / (endOff - thawOff);
        }
        // The holiday depends only on the date's month and day, so it is reported even while the
        // phase is OFF.
        final HolidayInfo hi = holiday(date);
        // seasonYear is the possibly decremented year, so a January date in a cycle starting in
        // November reports the previous year.
        return new State(snow, phase, year, hi.holiday, hi.adventWeek);
    }

    /**
     * The four boundaries of the cycle containing {@code date}, or of the next cycle
     * once {@code date} is past its end, in year order.
     */
    public List<LocalDate> boundaries(final LocalDate date) {
        Objects.requireNonNull(date, "date");
        int year = date.getYear();
        if (monthDay(date).compareTo(this.start) < 0) {
            year--;
        }
        // Unlike at, a date between this cycle's end and the next start gets the upcoming cycle's
        // boundaries rather than the finished ones.
        if (date.isAfter(boundaryDate(this.end, year))) {
            year++;
        }
        return List.of(this.start.atYear(year), boundaryDate(this.peak, year),
                boundaryDate(this.thaw, year), boundaryDate(this.end, year));
    }

    public static final String MILESTONE_PEAK = "peak";
    public static final String MILESTONE_THAW = "thaw";
    public static final String MILESTONE_END = "end";

    /** An upcoming transition, named by what it is in the annual cycle. */
    public record Milestone(String name, LocalDate date) {
    }

    /**
     * The next transition strictly after {@code date}, or empty when the phase is
     * {@code OFF} or no boundary of the cycle lies ahead.
     */
    public Optional<Milestone> nextMilestone(final LocalDate date) {
        // Only dates inside a cycle have a milestone. Because the phase is not OFF,
        // boundaries(date) returns this cycle's dates and not the next cycle's.
        final State state = at(date);
        if (PHASE_OFF.equals(state.phase)) {
            return Optional.empty();
        }
        final List<LocalDate> b = boundaries(date); // start, peak, thaw, end
        final String[] names = { MILESTONE_PEAK, MILESTONE_THAW, MILESTONE_END };
        // Index 0 (the start) is skipped because it lies on or before any in-cycle date, and
        // names[i - 1] pairs peak, thaw and end with indices 1..3. On the end day itself nothing
        // lies strictly ahead, so the result is empty.
        for (int i = 1; i < b.size(); i++) {
            if (b.get(i).isAfter(date)) {
                return Optional.of(new Milestone(names[i - 1], b.get(i)));
            }
        }
        return Optional.empty();
    }

    /**
     * The date lying at {@code progress} (clamped to [0,1]) of the way from the start
     * boundary to the end boundary, laid out on a common year.
     */
    public LocalDate winterDate(final double progress) {
        final LocalDate from = this.start.atYear(COMMON_YEAR);
        final LocalDate to = this.end.atYear(COMMON_YEAR);
        // When end sorts before start the span wraps New Year, so end moves on one year. Example:
        // start Nov 1 and end Mar 31 span 150 days; progress 0.5 gives 75 days and lands on
        // January 15 of the following year.
        final LocalDate next = to.isBefore(from) ? to.plusYears(1) : to;
        return from.plusDays(Math.round(ChronoUnit.DAYS.between(from, next) * Math.clamp(progress, 0.0, 1.0)));
    }

    /** The next peak boundary on or after {@code date}. */
    public LocalDate nextPeak(final LocalDate date) {
        // Pins peak to the date's own year and falls back to the next year only when that lands
        // before date, so the date itself can be returned.
        LocalDate candidate = this.peak.atYear(date.getYear());
        if (candidate.isBefore(date)) {
            candidate = this.peak.atYear(date.getYear() + 1);
        }
        return candidate;
    }

    /** The next {@code start} boundary strictly after {@code date}. */
    public LocalDate nextStart(final LocalDate date) {
        // the first entry of boundaries(date) is the start of date's cycle (or of the next
        // one); if it is not ahead of date yet, the following year's start is the next one
        final LocalDate frostStart = boundaries(date).get(0);
        if (frostStart.isAfter(date)) {
            return frostStart;
        }
        return this.start.atYear(frostStart.getYear() + 1);
    }

    private static MonthDay validateBoundary(final MonthDay boundary, final String name) {
        Objects.requireNonNull(boundary, name);
        if (boundary.getMonthValue() == 2 && boundary.getDayOfMonth() == 29) {
            throw new IllegalArgumentException(name + " boundary cannot be February 29");
        }
        return boundary;
    }

    /** Days from {@code a} to {@code b} walking forward through the annual cycle, {@code 1..365}. */
    private static long forwardDistance(final MonthDay a, final MonthDay b) {
        // Both month-days go onto the same non-leap year. The raw difference is negative when b
        // sorts before a, and adding a year lifts it into 1..365.
        final LocalDate lhs = a.atYear(COMMON_YEAR);
        final LocalDate rhs = b.atYear(COMMON_YEAR);
        final long days = ChronoUnit.DAYS.between(lhs, rhs);
        return days > 0 ? days : days + DAYS_PER_YEAR; // same day is a full cycle, not a 0-length arc
    }

    private static MonthDay monthDay(final LocalDate date) {
        return MonthDay.from(date);
    }

    /**
     * {@code md} as a date within the cycle that starts in {@code year}: a boundary
     * that sorts before {@code start} falls into the following year.
     */
    private LocalDate boundaryDate(final MonthDay md, final int year) {
        // Relies on the constructor's guarantee that a cycle spans less than a year, so a boundary
        // sorting before start can only belong to the next calendar year. Example: with a November
        // start, a March end moves to year + 1.
        return md.atYear(md.compareTo(this.start) < 0 ? year + 1 : year);
    }

    // --- holidays ---------------------------------------------------------------

    /** Holiday labels: Christmas, New Year, the Advent weeks, or none. */
    public static final String HOLIDAY_NONE = "NONE";
    public static final String HOLIDAY_CHRISTMAS = "CHRISTMAS";
    public static final String HOLIDAY_NEW_YEAR = "NEW_YEAR";
    public static final String HOLIDAY_ADVENT = "ADVENT";

    /** Phase labels of the cycle. */
    private static final String PHASE_OFF = "OFF";
    private static final String PHASE_FROST = "FROST";
    private static final String PHASE_WINTER = "WINTER";
    private static final String PHASE_THAW = "THAW";

    private static HolidayInfo holiday(final LocalDate d) {
        final int m = d.getMonthValue();
        final int day = d.getDayOfMonth();
        // Fixed-date holidays are checked first: Christmas covers the 24th to the 26th, and New
        // Year covers the 31st and the 1st.
        if (m == 12 && day >= 24 && day <= 26) {
            return new HolidayInfo(HOLIDAY_CHRISTMAS, 0);
        }
        if ((m == 12 && day == 31) || (m == 1 && day == 1)) {
            return new HolidayInfo(HOLIDAY_NEW_YEAR, 0);
        }
        final LocalDate xmas = LocalDate.of(d.getYear(), 12, 25);
        // getValue runs from Monday = 1 to Sunday = 7, so subtracting it always lands on the
        // Sunday before Christmas, a full week back when Christmas itself is a Sunday.
        final LocalDate fourth = xmas.minusDays(xmas.getDayOfWeek().getValue()); // previous Sunday
        final LocalDate advent = fourth.minusWeeks(3);
        if (!d.isBefore(advent) && !d.isAfter(LocalDate.of(d.getYear(), 12, 23))) {
            // Counts whole 7-day steps from the first Advent Sunday. Example: Christmas on a
            // Wednesday puts the fourth Sunday on the 22nd and the first on December 1, so
            // December 10 is 9 days in and falls in week 2.
            final int week = (int) (ChronoUnit.DAYS.between(advent, d) / 7L) + 1; // 1..4
            return new HolidayInfo(HOLIDAY_ADVENT, Math.min(week, 4));
        }
        return new HolidayInfo(HOLIDAY_NONE, 0);
    }

    private record HolidayInfo(String holiday, int adventWeek) {
    }
}
