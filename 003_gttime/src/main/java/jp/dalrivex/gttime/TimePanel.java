package jp.dalrivex.gttime;

import java.awt.Dimension;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

import javax.swing.JPanel;

import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.utility.Utilities;

/**
 * Base of the panels drawn over the time axis (layers, duration selector, min/max slider).<br>
 * Maps Julian day values to pixels with a margin of 25 pixels on each side, and repaints when the
 * time axis data changes.
 */
public class TimePanel extends JPanel implements TimeValueChangeListener {

	private static final long serialVersionUID = 1L;

	/** Margin in pixels left and right of the axis. */
	private static final int MARGIN = 25;

	/** Julian day of 1970-01-01T00:00:00Z. */
	private static final BigDecimal JD_EPOCH = new BigDecimal("2440587.5");

	/** Tick steps of the axis in days (below 28) or months (from 1 month up). */
	private static final int[] DAY_STEPS = { 1, 2, 5, 10 };
	private static final int[] MONTH_STEPS = { 1, 3, 6, 12, 24, 60, 120, 240, 600, 1200, 2400, 6000, 12000, 24000, 60000, 120000 };

	/** The time axis data shown by this panel. */
	protected TimeAxisIF data = null;

	/**
	 * Sets the time axis data and listens to its changes.
	 * @param data the time axis data
	 */
	public void init(TimeAxisIF data) {
		this.data = data;
		data.addTimeValueChangeListener(this);
	}

	public TimeAxisIF getData() {
		return data;
	}

	/**
	 * Repaints the panel after the time axis changed.
	 */
	public void valueChanged() {
		repaint();
	}

	/**
	 * @param value a Julian day
	 * @param min the Julian day at the left end of the axis
	 * @param max the Julian day at the right end of the axis
	 * @return the x position of value
	 */
	public int julianToPixel(BigDecimal value, BigDecimal min, BigDecimal max) {
		BigDecimal range = max.subtract(min);
		// A min equal to max would make the divide below throw ArithmeticException.
		if (range.signum() == 0) {
			return MARGIN;
		}
		// Example: a width of 250 leaves 200 pixels, so min 0, max 100 and value 25 give 25 +
		// 25*200/100 = 75. Values outside min..max land in or beyond the margins.
		return MARGIN + value.subtract(min).multiply(BigDecimal.valueOf(getWidth() - 2 * MARGIN))
				.divide(range, 0, RoundingMode.HALF_EVEN).intValue();
	}

	/**
	 * @param x an x position
	 * @param min the Julian day at the left end of the axis
	 * @param max the Julian day at the right end of the axis
	 * @return the Julian day at x
	 */
	public BigDecimal pixelToJulian(int x, BigDecimal min, BigDecimal max) {
		// The width is at least 1, so the divide cannot fail before the panel has been laid out.
		int width = Math.max(1, getWidth() - 2 * MARGIN);
		// This is the inverse of julianToPixel, kept to 10 decimal places. x is not clamped, so an
		// x left of the margin gives a day before min.
		return min.add(max.subtract(min).multiply(BigDecimal.valueOf(x - MARGIN))
				.divide(BigDecimal.valueOf(width), 10, RoundingMode.HALF_EVEN));
	}

	/**
	 * @return the x position of the current minimum on the min..max axis
	 */
	public int getStartValue() {
		return julianToPixel(data.getCurrentMin(), data.getMin(), data.getMax());
	}

	/**
	 * @return the x position of the current maximum on the min..max axis
	 */
	public int getEndValue() {
		return julianToPixel(data.getCurrentMax(), data.getMin(), data.getMax());
	}

	/**
	 * Moves the current range to the given x positions on the min..max axis and notifies the
	 * listeners of the time axis.
	 * @param start the new x position of the current minimum, null to leave it
	 * @param end the new x position of the current maximum, null to leave it
	 */
	public void changePosition(Integer start, Integer end) {
		BigDecimal min = data.getMin();
		BigDecimal max = data.getMax();
		if (start != null && end != null) {
			// Both ends are set in one call, so the new pair is applied together.
			data.setCurrentMinMax(pixelToJulian(start, min, max), pixelToJulian(end, min, max));
		} else if (start != null) {
			data.setCurrentMin(pixelToJulian(start, min, max));
		} else if (end != null) {
			data.setCurrentMax(pixelToJulian(end, min, max));
		}
		data.fireValueChanged();
		repaint();
	}

	/**
	 * Draws the calendar of min..max as grid lines over the whole height, with labels.
	 */
	public void drawAxis(BigDecimal min, BigDecimal max, Graphics g) {
		drawAxis(min, max, false, g);
	}

	/**
	 * Draws the calendar of min..max: ticks with year, month or day labels.
	 * @param min the Julian day at the left end
	 * @param max the Julian day at the right end
	 * @param small true for short ticks at the bottom (a slider), false for lines over the whole height
	 * @param g the graphics to draw on
	 */
	public void drawAxis(BigDecimal min, BigDecimal max, boolean small, Graphics g) {
		int width = getWidth() - 2 * MARGIN;
		if (width <= 0 || min.compareTo(max) >= 0) {
			return;
		}
		// the step whose labels are about 100 pixels apart
		double days = max.subtract(min).doubleValue() * 100 / width;
		int stepDays = 0;
		int stepMonths = 0;
		for (int s : DAY_STEPS) {
			// The stepDays check keeps the smallest day step that covers days.
			if (stepDays == 0 && days <= s) {
				stepDays = s;
			}
		}
		if (stepDays == 0) {
			// The largest month step is used when none is big enough. The downward loop leaves the
			// smallest step with days <= months * 30.4, so 730 days picks 60 months, since 24 *
			// 30.4 = 729.6 is too small.
			stepMonths = MONTH_STEPS[MONTH_STEPS.length - 1];
			for (int i = MONTH_STEPS.length - 1; i >= 0; i--) {
				if (days <= MONTH_STEPS[i] * 30.4) {
					stepMonths = MONTH_STEPS[i];
				}
			}
		}
		// Julian days begin at noon, hence the .5 in JD_EPOCH. Flooring gives the day that
		// contains min: 2440588.0 gives 1970-01-01.
		LocalDate date = LocalDate.ofEpochDay(min.subtract(JD_EPOCH).setScale(0, RoundingMode.FLOOR).longValue());
		if (stepMonths > 0) {
			// This aligns the first month tick to a multiple of stepMonths counted from year 0.
			// For 1975-07 with 60 months, 1975*12+6 = 23706 is floored to 23700, which is 1975-01.
			// floorDiv keeps this right for negative years.
			long month = Math.floorDiv(date.getYear() * 12L + date.getMonthValue() - 1, stepMonths) * stepMonths;
			date = LocalDate.of((int) Math.floorDiv(month, 12L), (int) Math.floorMod(month, 12L) + 1, 1);
		}
		int height = getHeight();
		// The cap of 1000 ticks bounds the loop. Day steps are not aligned and start at the day of
		// min.
		for (int i = 0; i < 1000; i++) {
			BigDecimal jd = BigDecimal.valueOf(date.toEpochDay()).add(JD_EPOCH);
			if (jd.compareTo(max) > 0) {
				break;
			}
			// The aligned start may lie before min; such ticks are skipped.
			if (jd.compareTo(min) >= 0) {
				int x = julianToPixel(jd, min, max);
				String label = stepMonths >= 12 ? String.valueOf(date.getYear())
						: stepMonths > 0 ? date.getYear() + "-" + String.format("%02d", date.getMonthValue())
						: date.getYear() + "-" + String.format("%02d-%02d", date.getMonthValue(), date.getDayOfMonth());
				if (small) {
					g.drawLine(x, height - 5, x, height);
				} else {
					g.drawLine(x, 0, x, height);
				}
				// Using the text height as the baseline puts the label just inside the top edge.
				g.drawString(label, x + 2, stringSize(label, g).height);
			}
			date = stepMonths > 0 ? date.plusMonths(stepMonths) : date.plusDays(stepDays);
		}
	}

	/**
	 * @return the size of text drawn with g
	 */
	public Dimension stringSize(String text, Graphics g) {
		return Utilities.stringSize(text, g);
	}
}
