/*
 * Checks conversion between ISO 8601 text and Julian day numbers: round trips for a negative year,
 * an early leap day and a zoned time, and rejection of bad text.
 */
package jp.dalrivex.gttime.time.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

public class JulianGregorianDateTest {

	@Test
	public void roundTripsBcEarlyAndZonedDates() throws Exception {
		assertEquals(0, new BigDecimal("2451544.5").compareTo(JulianGregorianDate.toJulian("2000-01-01T00:00:00Z")));
		assertEquals("-0500-03-01T12:00:00Z", JulianGregorianDate.toGregorian(JulianGregorianDate.toJulian("-0500-03-01T12:00:00Z"), "Z"));
		assertEquals("1200-02-29T00:00:00Z", JulianGregorianDate.toGregorian(JulianGregorianDate.toJulian("1200-02-29T00:00:00Z"), "Z"));
		BigDecimal zoned = JulianGregorianDate.toJulian("2000-01-01T09:00:00+09:00");
		// 09:00 at +09:00 is midnight UTC, so it gives the same day number 2451544.5 as the first
		// check.
		assertEquals(0, new BigDecimal("2451544.5").compareTo(zoned));
		assertEquals("+09:00", JulianGregorianDate.getTimezone("2000-01-01T09:00:00+09:00"));
		assertEquals("2000-01-01T09:00:00+09:00", JulianGregorianDate.toGregorian(zoned, "+09:00"));
		// The integer form gives only the date, and 2451545 falls on 2000-01-01.
		assertEquals("2000-01-01", JulianGregorianDate.toGregorian(BigInteger.valueOf(2451545)));
	}

	@Test
	public void rejectsInvalidText() {
		// A date with month 13 and day 45, and text that is not a date: both fail isValidISO8601,
		// and toJulian throws ISO8601Exception for each.
		for (String bad : new String[] { "2000-13-45", "abc" }) {
			assertFalse(JulianGregorianDate.isValidISO8601(bad));
			try {
				JulianGregorianDate.toJulian(bad);
				fail(bad);
			} catch (ISO8601Exception e) {
				// expected
			}
		}
	}
}
