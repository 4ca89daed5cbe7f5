/*
 * Stateless helpers that turn a date into a holiday gift id and detect the moment the year rolls
 * over between two consecutive clock checks.
 */
package at.brirotor.winter.season;

import java.time.Duration;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.ZonedDateTime;

/** Pure calendar rules for holiday gifts. */
public final class HolidayRules {
	private HolidayRules() {}

	/** Gift id of a holiday: New Year in December counts for the next year, a Christmas span across the year end for the year it began in. */
	public static String giftId(final LocalDate date, final String holiday, final int adventWeek, final MonthDay startDate, final MonthDay endDate) {
		int year = date.getYear();
		// A New Year celebrated in December is credited to the coming year's id.
		if (holiday.equals("NEW_YEAR") && date.getMonthValue() == 12) ++year;
		// Only a span that wraps past the year end (start after end) can place a date before its
		// start in the following January, so that date belongs to the Christmas that began the
		// year before.
		if (holiday.equals("CHRISTMAS") && startDate.compareTo(endDate) > 0 && MonthDay.from(date).compareTo(startDate) < 0) --year;
		// Only ADVENT gets the week suffix; other holidays ignore adventWeek.
		return year + "/" + holiday + (holiday.equals("ADVENT") ? "/" + adventWeek : "");
	}

	/** True when the clock just moved into January 1st of a new year, at most five seconds after the previous check. */
	public static boolean crossedNewYear(final ZonedDateTime before, final ZonedDateTime now) {
		// A null before (first check), a clock that runs backwards, or a gap over five seconds all
		// give false, so a delayed check misses the moment.
		return before != null && !now.isBefore(before) && before.getYear() != now.getYear() && now.getDayOfYear() == 1 && Duration.between(before, now).getSeconds() <= 5L;
	}
}
