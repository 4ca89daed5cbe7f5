/*
 * Picks one of four seasons and a 0..1 progress for a date, and the day on which the next season
 * begins. at switches on the mode. REAL reads calendar months unless the caller reports winter,
 * while MONTHLY and WEEKLY count whole months or 7-day blocks from the anchor and take that count
 * modulo 4 as an index into the Season order. next uses the same switch and, for REAL, first asks
 * at for the current season, so both calls need the same winterNow.
 */
package at.brirotor.winter.season;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * The optional four-season rhythm on top of the winter calendar.
 *
 * <p>{@link Mode#REAL REAL} follows the calendar months (and reports winter while the
 * winter calendar is on); {@link Mode#MONTHLY MONTHLY} and {@link Mode#WEEKLY WEEKLY}
 * rotate the four seasons deterministically from an {@code anchor} date.
 *
 * <p>Pure and immutable: {@link #at(LocalDate, boolean)} folds its inputs into a
 * single {@link Now} snapshot.
 */
public record SeasonClock(boolean enabled, SeasonClock.Mode mode, LocalDate anchor) {

    /**
     * How the four seasons are chosen.
     *
     * <ul>
     *   <li>{@link #REAL REAL} - the calendar months (Mar-May spring, Jun-Aug summer,
     *       Sep-Nov autumn, Dec-Feb winter), with progress through the three-month span.
     *   <li>{@link #MONTHLY MONTHLY} - one season per calendar month counted from the anchor's
     *       month, the anchor's month being spring.
     *   <li>{@link #WEEKLY WEEKLY} - one season per 7-day block counted from the anchor,
     *       the four repeating in a fixed order.
     * </ul>
     */
    public enum Mode {
        REAL,
        MONTHLY,
        WEEKLY;

        /** Case-insensitive parse, {@link #REAL REAL} for anything unrecognised. */
        public static Mode parse(final String text) {
            try {
                // String.valueOf turns null into the text null, which matches no constant, so a
                // null text also yields REAL.
                return Mode.valueOf(String.valueOf(text).trim().toUpperCase(java.util.Locale.ROOT));
            } catch (final IllegalArgumentException e) {
                return REAL;
            }
        }
    }

    /**
     * The four seasons, <em>in cycle order</em>. The declaration order is load-bearing:
     * the rotating modes index the seasons by their ordinal.
     */
    public enum Season { SPRING, SUMMER, AUTUMN, WINTER }

    /**
     * @param season   which of the four seasons is in force
     * @param progress 0..1 through that season's own span
     */
    public record Now(Season season, double progress) {
    }

    /** The anchor used when none is configured (Monday 2026-01-05). */
    public static final LocalDate DEFAULT_ANCHOR = LocalDate.of(2026, 1, 5);

    /** The cycle order, indexed by {@link Season#ordinal()}. */
    private static final Season[] ORDER = Season.values();

    /**
     * @param text {@code ISO_LOCAL_DATE} like {@code "2026-05-01"}
     * @return the parsed anchor, or {@link #DEFAULT_ANCHOR} when unset or unparsable
     */
    public static LocalDate anchor(final String text) {
        try {
            // A null text becomes the string null and fails to parse, so it also returns the
            // default anchor.
            return LocalDate.parse(String.valueOf(text).trim());
        } catch (final RuntimeException e) {
            return DEFAULT_ANCHOR;
        }
    }

    /**
     * @param date       today
     * @param winterNow  whether {@link SeasonCalendar} says the calendar-side winter
     *                   is currently on (only read by {@link Mode#REAL})
     */
    public Now at(final LocalDate date, final boolean winterNow) {
        return switch (this.mode) {
            case REAL -> {
                // A reported calendar winter overrides the month, so even a spring or summer month
                // reports WINTER at a fixed progress of 0.5.
                if (winterNow) {
                    yield new Now(Season.WINTER, 0.5);
                }
                final int month = date.getMonthValue();
                // December to February is winter; in January and February its span began on
                // December 1 of the year before.
                final int first = month == 12 || month < 3 ? 12 : month < 6 ? 3 : month < 9 ? 6 : 9;
                final LocalDate start = LocalDate.of(month < 3 ? date.getYear() - 1 : date.getYear(), first, 1);
                // Progress is the days since the first day of the three-month span divided by the
                // span's length. Example: April 15 is 45 of the 92 days from March to May, about
                // 0.49.
                final double progress = Math.min(1.0,
                        (double) ChronoUnit.DAYS.between(start, date)
                                / ChronoUnit.DAYS.between(start, start.plusMonths(3)));
                yield new Now(first == 3 ? Season.SPRING : first == 6 ? Season.SUMMER
                        : first == 9 ? Season.AUTUMN : Season.WINTER, progress);
            }
            case MONTHLY -> {
                // whole calendar months since the anchor's month pick the season
                final long month = ChronoUnit.MONTHS.between(this.anchor.withDayOfMonth(1), date.withDayOfMonth(1));
                yield new Now(ORDER[Math.floorMod(month, 4)],
                        (double) (date.getDayOfMonth() - 1) / date.lengthOfMonth());
            }
            case WEEKLY -> {
                final long days = ChronoUnit.DAYS.between(this.anchor, date);
                // floorDiv and floorMod keep days before the anchor on the same 7-day grid.
                // Example: 10 days after the anchor is block 1, SUMMER, at progress 3/7.
                yield new Now(ORDER[Math.floorMod(Math.floorDiv(days, 7), 4)],
                        Math.floorMod(days, 7) / 7.0);
            }
        };
    }

    /**
     * The day the season following the one in force on {@code date} begins.
     *
     * @param winterNow       whether {@link SeasonCalendar} says the calendar-side winter
     *                        is currently on (only read by {@link Mode#REAL}), exactly as for {@link #at}
     * @param realWinterStart for {@link Mode#REAL} the day winter starts after autumn
     */
    public LocalDate next(final LocalDate date, final boolean winterNow, final LocalDate realWinterStart) {
        return switch (this.mode) {
            // Spring and summer end on the fixed first days of June and September, while autumn
            // defers to the winter start the caller passes in.
            case REAL -> switch (at(date, winterNow).season) {
                case SPRING -> LocalDate.of(date.getYear(), 6, 1);
                case SUMMER -> LocalDate.of(date.getYear(), 9, 1);
                case AUTUMN -> realWinterStart;
                case WINTER -> {
                    final LocalDate spring = LocalDate.of(date.getYear(), 3, 1);
                    // Winter ends on March 1 of the date's year if that is still ahead, otherwise
                    // on March 1 of the next year. A winter reported in April through winterNow
                    // therefore points to the following March.
                    yield spring.isAfter(date) ? spring : spring.plusYears(1);
                }
            };
            case MONTHLY -> date.withDayOfMonth(1).plusMonths(1);
            case WEEKLY -> // the first day of the next anchor-week
                    date.plusDays(7 - Math.floorMod(ChronoUnit.DAYS.between(this.anchor, date), 7));
        };
    }

}
