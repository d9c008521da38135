package jp.dalrivex.gttime.time;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import jp.dalrivex.gttime.TimePanel;
import jp.dalrivex.gttime.TimeValueChangeListener;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

/**
 * The time axis strip: the calendar of the current range, which the user pans by dragging and
 * zooms with the mouse wheel or the zoom buttons, the min/max slider below it, and the controls.
 * Every change by the user is set into the TimeAxisIF data and notified by fireValueChanged().
 */
public class TimeSquarePart extends JPanel implements TimeValueChangeListener {

	private static final long serialVersionUID = 1L;

	/** Change of the current range by one zoom step, in percent of the range. */
	public static int changeRatio = 50;

	/**
	 * Static, so every instance shares it and the last constructed part sets it. CurrentAxis reads
	 * it on each paint.
	 */
	private static Color appBgcolor = null;

	private TimeAxisIF data;

	private final CurrentAxis axis = new CurrentAxis();

	private final JLabel currentLabel = new JLabel();

	private final JLabel rangeLabel = new JLabel();

	/**
	 * @return the background colour of the time axis, null for the look and feel's colour
	 */
	public static Color getAppBgcolor() {
		return appBgcolor;
	}

	/**
	 * Creates the time axis with all its controls, in the look and feel's panel colour.
	 * @param data the time axis data
	 * @param locale the locale of the texts
	 */
	public TimeSquarePart(TimeAxisIF data, Locale locale) {
		this(data, true, true, true, true, UIManager.getColor("Panel.background"), locale, null);
		// the layers above have a vertical scroll bar on the right
		setInsets(0, UIManager.getInt("ScrollBar.width"));
	}

	/**
	 * @param data the time axis data
	 * @param showCurrent show the dates of the current range
	 * @param showRange show the dates of the whole (min/max) range
	 * @param showZoom show the zoom in/out buttons
	 * @param showReset show the reset button
	 * @param bgcolor the background colour, null for the look and feel's colour
	 * @param locale the locale of the texts
	 * @param comboBox preset ranges shown with the controls, or null
	 */
	public TimeSquarePart(TimeAxisIF data, boolean showCurrent, boolean showRange, boolean showZoom,
			boolean showReset, Color bgcolor, Locale locale, JComboBox comboBox) {
		appBgcolor = bgcolor;
		this.data = data;
		ResourceBundle rb = ResourceBundle.getBundle(TimeSquarePart.class.getName(), locale);
		setLayout(new BorderLayout());
		setBackground(bgcolor);

		axis.init(data);
		MinMaxPanel minMax = new MinMaxPanel(data);
		minMax.init();
		JPanel axes = new JPanel(new BorderLayout());
		axes.add(axis, BorderLayout.CENTER);
		axes.add(minMax, BorderLayout.SOUTH);
		add(axes, BorderLayout.CENTER);

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		controls.setBackground(bgcolor);
		if (comboBox != null) {
			controls.add(comboBox);
		}
		if (showZoom) {
			// With changeRatio 50, zoom in scales the length by 100/150 ≈ 0.667 and zoom out by
			// 150/100 = 1.5. One of each gives back the length, within double rounding.
			controls.add(button(rb.getString("zoomIn"), e -> zoom(100.0 / (100 + changeRatio))));
			controls.add(button(rb.getString("zoomOut"), e -> zoom((100.0 + changeRatio) / 100)));
		}
		if (showReset) {
			controls.add(button(rb.getString("reset"), e -> {
				// reset() does not notify, so the labels and axes redraw only through
				// fireValueChanged().
				this.data.reset();
				this.data.fireValueChanged();
			}));
		}
		if (showCurrent) {
			controls.add(currentLabel);
		}
		if (showRange) {
			controls.add(rangeLabel);
		}
		add(controls, BorderLayout.SOUTH);
		// Registers before the first valueChanged(), so the labels are filled as soon as the part
		// exists.
		data.addTimeValueChangeListener(this);
		valueChanged();
	}

	private JButton button(String text, ActionListener l) {
		JButton b = new JButton(text);
		b.addActionListener(l);
		return b;
	}

	/**
	 * Shows the values of the data again, after they were set from outside.
	 * @param data the time axis data given to the constructor
	 */
	public void load(TimeAxisIF data) {
		this.data = data;
		valueChanged();
	}

	/**
	 * Sets the space left and right of the axis, to line it up with the panels above it.
	 * @param left pixels on the left
	 * @param right pixels on the right
	 */
	public void setInsets(int left, int right) {
		setBorder(BorderFactory.createEmptyBorder(0, left, 0, right));
	}

	/**
	 * Updates the date texts and repaints.
	 */
	public void valueChanged() {
		currentLabel.setText(date(data.getCurrentMin()) + " - " + date(data.getCurrentMax()));
		rangeLabel.setText("(" + date(data.getMin()) + " - " + date(data.getMax()) + ")");
		repaint();
	}

	/**
	 * HALF_UP turns a midnight value x.5 into the day number whose noon falls inside that day. For
	 * example, 2451544.5 (2000-01-01T00:00Z) becomes 2451545, which is 2000-01-01.
	 */
	private String date(BigDecimal jd) {
		// to about a millisecond first, so that a zoom's rounding (2404063.4999999999) keeps the day
		return JulianGregorianDate.toGregorian(jd.setScale(8, RoundingMode.HALF_EVEN)
				.setScale(0, RoundingMode.HALF_UP).toBigInteger());
	}

	/**
	 * Scales the current range around its centre; the whole range widens if the current range
	 * goes beyond it.
	 * @param factor the new length divided by the old length
	 */
	void zoom(double factor) {
		BigDecimal min = data.getCurrentMin();
		BigDecimal max = data.getCurrentMax();
		// Half the new length. A 100-day range with factor 1.5 gives half = 75, so the new range
		// is centre ± 75, 150 days long.
		BigDecimal half = max.subtract(min).multiply(BigDecimal.valueOf(factor / 2));
		// With a rounding mode, the quotient keeps the scale of min + max, so half of a last-place
		// unit is rounded to even.
		BigDecimal centre = min.add(max).divide(BigDecimal.valueOf(2), RoundingMode.HALF_EVEN);
		setCurrent(centre.subtract(half), centre.add(half));
	}

	/**
	 * Sets the current range, widening the whole range where needed, and notifies the listeners.
	 */
	private void setCurrent(BigDecimal min, BigDecimal max) {
		// Widens min/max first so the data range always contains the current range. The
		// application range is not changed here.
		if (min.compareTo(data.getMin()) < 0) {
			data.setMin(min);
		}
		if (max.compareTo(data.getMax()) > 0) {
			data.setMax(max);
		}
		data.setCurrentMin(min);
		data.setCurrentMax(max);
		// One notification after all four setters, so listeners never see a half-updated range.
		data.fireValueChanged();
	}

	/**
	 * The calendar of the current range. Dragging pans it, the mouse wheel zooms it.
	 */
	private class CurrentAxis extends TimePanel {

		private static final long serialVersionUID = 1L;

		/**
		 * The x of the last press or drag event, so each drag event shifts only by its own
		 * movement.
		 */
		private int dragX;

		private CurrentAxis() {
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					dragX = e.getX();
				}

				public void mouseDragged(MouseEvent e) {
					// Old position minus new position: dragging left by 100 px moves the range
					// later, and the calendar follows the mouse.
					BigDecimal shift = pixelToJulian(dragX, data.getCurrentMin(), data.getCurrentMax())
							.subtract(pixelToJulian(e.getX(), data.getCurrentMin(), data.getCurrentMax()));
					// Updated only after the shift, which needs the previous x.
					dragX = e.getX();
					setCurrent(data.getCurrentMin().add(shift), data.getCurrentMax().add(shift));
				}

				public void mouseWheelMoved(MouseWheelEvent e) {
					// A rotation below zero zooms in; zero or above zooms out by the same factors
					// as the buttons.
					zoom(e.getWheelRotation() < 0 ? 100.0 / (100 + changeRatio) : (100.0 + changeRatio) / 100);
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			addMouseWheelListener(mouse);
		}

		public Dimension getPreferredSize() {
			// Fixed height of 22 px; the width comes from the layout.
			return new Dimension(super.getPreferredSize().width, 22);
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Reads the shared static colour on every paint, so a part built later also recolours
			// this one.
			setBackground(appBgcolor);
			g.setColor(Color.black);
			drawAxis(data.getCurrentMin(), data.getCurrentMax(), true, g);
		}
	}
}
