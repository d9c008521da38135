package jp.dalrivex.gttime.utility;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;

/**
 * Checks the text of an input field. An invalid field gets the background {@link #NG}, a valid
 * one gets {@link #OK} back.
 */
public abstract class TextValidator {

	/** Background of a field whose text is invalid. */
	public static final Color NG = new Color(255, 200, 200);

	/** Background of a field whose text is valid. */
	public static final Color OK = Color.WHITE;

	protected JTextField field;

	protected TextValidator(JTextField field) {
		this.field = field;
	}

	/**
	 * Runs every validator, so that all invalid fields are marked, and returns true if all are
	 * valid.
	 */
	public static boolean validate(TextValidator[] vs) {
		// Uses &= rather than && so every validator still runs and marks its field after an
		// earlier one has failed.
		boolean b = true;
		for (TextValidator v : vs) {
			b &= v.validate();
		}
		return b;
	}

	/**
	 * Runs every validator, so that all invalid fields are marked, and returns true if all are
	 * valid.
	 */
	public static boolean validate(List<? extends TextValidator> vs) {
		// Uses &= rather than && so every validator runs, as in the array form.
		boolean b = true;
		for (TextValidator v : vs) {
			b &= v.validate();
		}
		return b;
	}

	/**
	 * Checks the field, sets its background and returns true if the text is valid.
	 */
	public abstract boolean validate();

	/**
	 * Sets the background of the field for the result and returns the result.
	 */
	protected boolean mark(boolean valid) {
		field.setBackground(valid ? OK : NG);
		return valid;
	}

	private static boolean isBlank(String text) {
		// Text of only spaces or tabs counts as blank, so DATE and NUMBER accept it and REQUIRED
		// rejects it.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * A date in the form y-MM-dd of the proleptic Gregorian calendar, with astronomical year
	 * numbering (year 0 is 1 BC, negative years have a leading minus sign). Blank text is valid
	 * unless the field is required.
	 */
	public static class DATE extends TextValidator {
		/**
		 * Month and day need exactly two digits, so "2000-1-01" fails. Nine year digits always fit
		 * in a long.
		 */
		private static final Pattern DATE_PATTERN = Pattern.compile("(-?\\d{1,9})-(\\d{2})-(\\d{2})");
		private static final int[] DAYS = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		private boolean required;

		/**
		 * @param field the field to check
		 * @param pattern the date pattern; only "y-MM-dd" is used
		 */
		public DATE(JTextField field, String pattern) {
			this(field, pattern, false);
		}

		/**
		 * @param field the field to check
		 * @param pattern the date pattern; only "y-MM-dd" is used
		 * @param required true if blank text is invalid
		 */
		public DATE(JTextField field, String pattern, boolean required) {
			super(field);
			this.required = required;
		}

		public boolean validate() {
			return mark(check(field.getText()));
		}

		private boolean check(String text) {
			if (isBlank(text)) {
				return !required;
			}
			Matcher m = DATE_PATTERN.matcher(text);
			if (!m.matches()) {
				return false;
			}
			long year = Long.parseLong(m.group(1));
			int month = Integer.parseInt(m.group(2));
			int day = Integer.parseInt(m.group(3));
			if (month < 1 || month > 12 || day < 1) {
				return false;
			}
			// Java's % keeps the sign, but a zero remainder stays zero, so years -4 and 0 are leap
			// years. 1900 is not a leap year and 2000 is.
			boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
			int max = (month == 2 && leap) ? 29 : DAYS[month - 1];
			return day <= max;
		}
	}

	/**
	 * A decimal number with at most as many decimal places as the fraction part of the pattern
	 * (e.g. "##0.####" allows four), optionally within [min, max]. Blank text is valid.
	 */
	public static class NUMBER extends TextValidator {
		/**
		 * Accepts "+3", "5." and ".5", but no exponent and no grouping separators.
		 */
		private static final Pattern NUMBER_PATTERN = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
		private int fractionDigits;
		private BigDecimal min;
		private BigDecimal max;

		/**
		 * @param field the field to check
		 * @param pattern a decimal pattern such as "#####0.####"
		 */
		public NUMBER(JTextField field, String pattern) {
			super(field);
			int i = pattern.indexOf('.');
			// For "##0.####" the '.' is at index 3, so 8 - 3 - 1 = 4 places. A pattern without '.'
			// allows 0 places, but "5." still passes because it has no digit after the point.
			this.fractionDigits = i < 0 ? 0 : pattern.length() - i - 1;
		}

		/**
		 * @param field the field to check
		 * @param pattern a decimal pattern such as "##0.####"
		 * @param min the smallest valid value
		 * @param max the largest valid value
		 */
		public NUMBER(JTextField field, String pattern, double min, double max) {
			this(field, pattern);
			// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 and not its binary
			// expansion.
			this.min = BigDecimal.valueOf(min);
			this.max = BigDecimal.valueOf(max);
		}

		public boolean validate() {
			return mark(check(field.getText()));
		}

		private boolean check(String text) {
			if (isBlank(text)) {
				return true;
			}
			String s = text.trim();
			if (!NUMBER_PATTERN.matcher(s).matches()) {
				return false;
			}
			int i = s.indexOf('.');
			// With four places allowed, "1.2345" passes and "1.23456" fails.
			if (i >= 0 && s.length() - i - 1 > fractionDigits) {
				return false;
			}
			BigDecimal v = new BigDecimal(s);
			// min and max stay null with the two-argument constructor, so the value has no bound.
			if (min != null && v.compareTo(min) < 0) {
				return false;
			}
			if (max != null && v.compareTo(max) > 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Text that is not blank.
	 */
	public static class REQUIRED extends TextValidator {

		public REQUIRED(JTextField field) {
			super(field);
		}

		public boolean validate() {
			return mark(!isBlank(field.getText()));
		}
	}
}
