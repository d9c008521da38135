package jp.dalrivex.gttime.time.utility;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between ISO 8601 date and time texts and Julian day values.<br>
 * Julian days are astronomical (2451544.5 is 2000-01-01T00:00:00Z) and kept as BigDecimal days.
 * Dates are in the proleptic Gregorian calendar with astronomical year numbering (year 0 is
 * 1 BC, year -1 is 2 BC). A text without a time zone designator is taken as UTC.
 */
public final class JulianGregorianDate {

	/** Julian day of 1970-01-01T00:00:00Z. */
	private static final BigDecimal JD_EPOCH = new BigDecimal("2440587.5");

	private static final BigDecimal MILLIS_PER_DAY = BigDecimal.valueOf(86400000L);

	/**
	 * BigInteger form for divideAndRemainder in toGregorian.
	 */
	private static final BigInteger MILLIS_PER_DAY_INT = BigInteger.valueOf(86400000L);

	/** Scale of the Julian day values that toJulian returns. */
	private static final int SCALE = 15;

	/**
	 * year, month, day, hour, minute, second, fraction, time zone. Month, day and the time may be
	 * left out.
	 */
	private static final Pattern ISO8601 = Pattern.compile(
			"([+-]?\\d{1,9})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?"
			+ "(?:T(\\d{1,2})(?::(\\d{1,2})(?::(\\d{1,2})(?:[.,](\\d+))?)?)?)?"
			+ "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	private JulianGregorianDate() {
	}

	/**
	 * Converts an ISO 8601 text to a Julian day value.
	 * @param iso8601 the date and time, e.g. "1600-12-31T23:59:59.000Z", "-0500-01-01", "2000-01-01T09:00:00+09:00"
	 * @return the Julian day, or null for a null or empty text
	 * @throws ISO8601Exception if the text is not a valid date and time
	 */
	public static BigDecimal toJulian(String iso8601) throws ISO8601Exception {
		if (iso8601 == null || iso8601.trim().length() == 0) {
			return null;
		}
		Matcher m = ISO8601.matcher(iso8601.trim());
		if (!m.matches()) {
			throw new ISO8601Exception("invalid ISO 8601 date: " + iso8601);
		}
		try {
			// Nine year digits fit an int. LocalDate.of throws DateTimeException for month 13 or
			// April 31, and that becomes an ISO8601Exception.
			long epochDay = LocalDate.of(Integer.parseInt(m.group(1).replace("+", "")),
					number(m.group(2), 1), number(m.group(3), 1)).toEpochDay();
			int hour = number(m.group(4), 0);
			int minute = number(m.group(5), 0);
			int second = number(m.group(6), 0);
			// LocalDate does not check the time, so it is checked here. This rejects 24:00 and a
			// leap second of 60.
			if (hour > 23 || minute > 59 || second > 59) {
				throw new ISO8601Exception("invalid ISO 8601 time: " + iso8601);
			}
			BigDecimal fraction = m.group(7) == null ? BigDecimal.ZERO : new BigDecimal("0." + m.group(7));
			// Example: "2000-01-01T09:00:00+09:00" has epoch day 10957 and 32400 - 32400 = 0 s.
			// That gives 10957 days + 2440587.5 = 2451544.5.
			BigDecimal millis = BigDecimal.valueOf(epochDay).multiply(MILLIS_PER_DAY)
					.add(BigDecimal.valueOf(((hour * 60L + minute) * 60L + second - offsetSeconds(m.group(8))) * 1000L))
					.add(fraction.movePointRight(3));
			return millis.divide(MILLIS_PER_DAY, SCALE, RoundingMode.HALF_UP).add(JD_EPOCH);
		} catch (DateTimeException e) {
			throw new ISO8601Exception("invalid ISO 8601 date: " + iso8601, e);
		}
	}

	/**
	 * Writes a Julian day value as an ISO 8601 date and time in the given time zone.
	 * @param julian the Julian day
	 * @param timezone "Z", an offset such as "+09:00", or null for UTC without a designator
	 * @return e.g. "2000-01-01T09:00:00+09:00"; "" for a null value
	 */
	public static String toGregorian(BigDecimal julian, String timezone) {
		if (julian == null) {
			return "";
		}
		// Adds the offset to get local wall-clock time, then rounds to whole milliseconds.
		BigInteger millis = julian.subtract(JD_EPOCH).multiply(MILLIS_PER_DAY)
				.add(BigDecimal.valueOf(offsetSeconds(timezone) * 1000L))
				.setScale(0, RoundingMode.HALF_UP).toBigInteger();
		BigInteger[] dayAndMillis = millis.divideAndRemainder(MILLIS_PER_DAY_INT);
		// Floors dates before 1970: -1 ms becomes day -1 at 86399999 ms, which is 23:59:59.999 on
		// 1969-12-31.
		if (dayAndMillis[1].signum() < 0) {
			dayAndMillis[0] = dayAndMillis[0].subtract(BigInteger.ONE);
			dayAndMillis[1] = dayAndMillis[1].add(MILLIS_PER_DAY_INT);
		}
		long ms = dayAndMillis[1].longValue();
		StringBuilder sb = new StringBuilder(formatDate(LocalDate.ofEpochDay(dayAndMillis[0].longValue())));
		sb.append(String.format("T%02d:%02d:%02d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60));
		// Milliseconds are written only when they are not zero, so whole seconds end at ":ss".
		if (ms % 1000 != 0) {
			sb.append(String.format(".%03d", ms % 1000));
		}
		if (timezone != null) {
			sb.append(timezone);
		}
		return sb.toString();
	}

	/**
	 * Writes the date (in UTC) whose noon has the given Julian day number.
	 * @param julianDayNumber the Julian day number, e.g. 2451545 for 2000-01-01
	 * @return the date as "yyyy-MM-dd", e.g. "2000-01-01" or "-0500-03-01"
	 */
	public static String toGregorian(BigInteger julianDayNumber) {
		// 2440588 is the day number whose noon is 1970-01-01. For example, 2451545 - 2440588 =
		// 10957 days, which is 2000-01-01.
		return formatDate(LocalDate.ofEpochDay(julianDayNumber.longValue() - 2440588L));
	}

	/**
	 * @param iso8601 a text
	 * @return true if toJulian accepts the text
	 */
	public static boolean isValidISO8601(String iso8601) {
		try {
			// Null or blank text gives null and so false.
			return toJulian(iso8601) != null;
		} catch (ISO8601Exception e) {
			return false;
		}
	}

	/**
	 * @param iso8601 an ISO 8601 date and time
	 * @return its time zone designator as written ("Z", "+09:00"), or null if it has none
	 */
	public static String getTimezone(String iso8601) {
		if (iso8601 == null) {
			return null;
		}
		Matcher m = ISO8601.matcher(iso8601.trim());
		return m.matches() ? m.group(8) : null;
	}

	private static int number(String s, int def) {
		return s == null ? def : Integer.parseInt(s);
	}

	private static long offsetSeconds(String zone) {
		if (zone == null || zone.length() == 0 || zone.equals("Z")) {
			return 0;
		}
		// Drops the sign and colon: "+09:00" and "+0900" both give 540 minutes, and "+09" also
		// gives 540.
		String digits = zone.substring(1).replace(":", "");
		long minutes = Integer.parseInt(digits.substring(0, 2)) * 60L;
		if (digits.length() > 2) {
			minutes += Integer.parseInt(digits.substring(2));
		}
		return (zone.charAt(0) == '-' ? -minutes : minutes) * 60L;
	}

	private static String formatDate(LocalDate date) {
		int year = date.getYear();
		// Year -500 is written "-0500". Years beyond 9999 get more than four digits.
		return (year < 0 ? "-" : "") + String.format("%04d-%02d-%02d", Math.abs(year), date.getMonthValue(), date.getDayOfMonth());
	}
}
