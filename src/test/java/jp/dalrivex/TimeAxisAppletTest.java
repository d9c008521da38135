/*
 * Tests the applet through its example host: start() shows the applet with the given parameters,
 * then sends standard output into the page buffer, so only calls made after startup are recorded.
 * Each test reads the ranges through the TimeAxisIF that the MinMaxPanel holds. tearDown puts the
 * real standard output back and closes the last frame that start() opened.
 */
package jp.dalrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import host.AppletHost;
import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.TimePanel;
import jp.dalrivex.gttime.time.MinMaxPanel;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the applet in the example host of stubs/; the page's JavaScript calls arrive on standard
 * output.
 */
public class TimeAxisAppletTest {

	private final ByteArrayOutputStream page = new ByteArrayOutputStream();

	private final PrintStream out = System.out;

	private JFrame frame;

	private TimeAxisApplet start(String... params) throws Exception {
		TimeAxisApplet applet = AppletHost.show(params);
		frame = (JFrame) SwingUtilities.getWindowAncestor(applet);
		// The redirect comes after show(), so output written while the applet starts never reaches
		// page; each later JavaScript call is flushed at once because autoflush is on.
		System.setOut(new PrintStream(page, true));
		return applet;
	}

	@After
	public void tearDown() {
		System.setOut(out);
		if (frame != null) {
			frame.dispose();
		}
	}

	private static TimeAxisIF data(TimeAxisApplet applet) {
		return Gui.find(applet, MinMaxPanel.class).getData();
	}

	private static String date(BigDecimal jd) {
		// The first ten characters are yyyy-MM-dd for the four-digit, non-negative years used
		// here; the time part is dropped.
		return JulianGregorianDate.toGregorian(jd, "Z").substring(0, 10);
	}

	@Test
	public void startShowsTheCurrentRangeOfItsParameters() throws Exception {
		// Year-only parameters cover whole years: the current range runs from the first day of the
		// start year to the last day of the end year.
		TimeAxisIF data = data(start("LANG=eng", "CIF_STA_DATE=1600", "CIF_END_DATE=1700"));
		assertEquals("1600-01-01", date(data.getCurrentMin()));
		assertEquals("1700-12-31", date(data.getCurrentMax()));
	}

	@Test
	public void presetSetsBothRangesAndTellsThePage() throws Exception {
		TimeAxisApplet applet = start("LANG=eng", "CIF_STA_DATE=1600", "CIF_END_DATE=1700");
		JComboBox combo = Gui.find(applet, JComboBox.class);
		// Index 2 is the preset whose range is 1868-01-01 to 1912-12-31; choosing it sets both the
		// whole and the current range and sends the calls checked below.
		combo.setSelectedIndex(2);
		TimeAxisIF data = data(applet);
		assertEquals("1868-01-01", date(data.getMin()));
		assertEquals("1912-12-31", date(data.getCurrentMax()));
		String calls = page.toString();
		assertTrue(calls, calls.contains("cif_setTimeToForm[1868-01-01, 1912-12-31]"));
		assertTrue(calls, calls.contains("cif_setCookie[CIF_DEF_STA_DATE, 1868-01-01T00:00:00Z]"));
		assertTrue(calls, calls.contains("cif_setCookie[CIF_DEF_DATE_RANGE, 2]"));

		// a reload from those cookies restores the same preset
		frame.dispose();
		data = data(start("LANG=eng", "CIF_DEF_STA_DATE=1868-01-01T00:00:00Z", "CIF_DEF_END_DATE=1912-12-31T23:59:59Z",
				"CIF_DEF_DATE_RANGE=2"));
		assertEquals("1868-01-01", date(data.getMin()));
		assertEquals("1868-01-01", date(data.getCurrentMin()));
		assertEquals("1912-12-31", date(data.getMax()));
		assertEquals("1912-12-31", date(data.getCurrentMax()));
	}

	@Test
	public void pageSetsTheRangesAndResets() throws Exception {
		TimeAxisApplet applet = start("LANG=eng", "CIF_STA_DATE=1600", "CIF_END_DATE=1700");
		applet.setAvarableValues("1500", "1800");
		TimeAxisIF data = data(applet);
		assertEquals("1500-01-01", date(data.getMin()));
		assertTrue(page.toString(), page.toString().contains("cif_setTimeToForm[1500-01-01, 1800-12-31]"));
		applet.setSelectedValues("1650", "1680");
		assertEquals("1650-01-01", date(data.getCurrentMin()));
		assertEquals("1680-12-31", date(data.getCurrentMax()));
		// Clearing the buffer leaves only the output of reset(), which sends back the start
		// parameters as they were written, not as full dates.
		page.reset();
		applet.reset();
		assertEquals(1, Gui.find(applet, JComboBox.class).getSelectedIndex());
		assertEquals("cif_setTimeToForm[1600, 1700]", page.toString().trim());
	}

	@Test
	public void draggingAndZoomingChangeTheCurrentRange() throws Exception {
		TimeAxisApplet applet = start("LANG=eng", "CIF_STA_DATE=1600", "CIF_END_DATE=1700",
				"CIF_DEF_STA_DATE=1500", "CIF_DEF_END_DATE=1800");
		TimeAxisIF data = data(applet);
		MinMaxPanel slider = Gui.find(applet, MinMaxPanel.class);
		BigDecimal min = data.getCurrentMin();
		BigDecimal max = data.getCurrentMax();
		// Pressing midway between the slider's start and end values grabs the current range, and
		// dragging 50 pixels right moves both ends later.
		int x = (slider.getStartValue() + slider.getEndValue()) / 2;
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, x, 5, 1, false));
		slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 50, 5, 1, false));
		assertTrue(data.getCurrentMin().compareTo(min) > 0);
		assertTrue(data.getCurrentMax().compareTo(max) > 0);
		assertTrue(page.toString(), page.toString().contains("cif_setTimeToForm"));

		TimePanel axis = null;
		// The axes panel holds only the calendar and the slider, so the component that is not the
		// slider is the calendar axis.
		for (Component c : slider.getParent().getComponents()) {
			if (c != slider) {
				axis = (TimePanel) c;
			}
		}
		BigDecimal span = data.getCurrentMax().subtract(data.getCurrentMin());
		// A wheel rotation of -1 zooms in: with changeRatio 50 the factor is 100 / 150, so the
		// span shrinks to about two thirds around its centre.
		axis.dispatchEvent(new MouseWheelEvent(axis, MouseEvent.MOUSE_WHEEL, 0, 0, 300, 10, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
		assertTrue(data.getCurrentMax().subtract(data.getCurrentMin()).compareTo(span) < 0);
		BigDecimal before = data.getCurrentMin();
		axis.dispatchEvent(new MouseEvent(axis, MouseEvent.MOUSE_PRESSED, 0, 0, 300, 10, 1, false));
		// Dragging from x 300 to x 200 gives a positive shift of pixelToJulian(300) minus
		// pixelToJulian(200), so moving left pans the current range to later dates.
		axis.dispatchEvent(new MouseEvent(axis, MouseEvent.MOUSE_DRAGGED, 0, 0, 200, 10, 1, false));
		assertTrue(data.getCurrentMin().compareTo(before) > 0);
	}
}
