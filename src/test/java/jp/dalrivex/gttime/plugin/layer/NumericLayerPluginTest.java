/*
 * Exercises the Graph settings menu of chart layers in the layers-project sample, with a fresh
 * application for each test, started in start and disposed in close. choose clicks a menu item by
 * its text and waits for the event queue. picture paints the layer into an off-screen image and
 * returns its pixels. mouse sends a left-button event at a given x. The tests check the layer
 * replaced on a graph type change, the scale bounds minH and maxH, the supplementary line flag and
 * the measure dialogs.
 */
package jp.dalrivex.gttime.plugin.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The "Graph settings" menu of a chart layer: graph type, scale, supplementary line and numeric
 * measure.
 */
public class NumericLayerPluginTest {

	/**
	 * A separate application for each test, disposed on the event thread after each test.
	 */
	private T2Map t2map;

	/** The chart chart layer of the sample project (numbers 10, 20, 30). */
	private NumericLayerPlugin chart;

	@Before
	public void start() throws Exception {
		t2map = Gui.start(Gui.sample("layers-project.gts").getPath());
		// The fifth component of the layer list is taken as the chart layer.
		chart = (NumericLayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(4);
	}

	@After
	public void close() throws Exception {
		Gui.edt(t2map::dispose);
	}

	private void choose(String text) throws Exception {
		JMenuItem item = Gui.item(chart.getMenu(), text);
		assertNotNull(text, item);
		// Posted to the event thread; idle then waits for the queue before the test reads the
		// result.
		Gui.later(item::doClick);
		Gui.idle();
	}

	private int[] picture() throws Exception {
		// The pixels are returned row by row, one image width per scan line, so two pictures of
		// the same layer compare with Arrays.equals.
		BufferedImage img = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.edt(() -> {
			chart.setForcePaint();
			chart.paint(img.getGraphics());
		});
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	private static void mouse(Component c, int id, int x) {
		// Left button held, at height 50, click count 1, not a popup trigger.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, 50, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void changingTheGraphTypeReplacesTheLayerAndKeepsTheType() throws Exception {
		choose("Line chart");
		Component replaced = t2map.getLayerPanel().getLayerList().getComponent(4);
		assertTrue(replaced instanceof LineChartLayerPlugin);
		assertEquals(7, t2map.getLayerPanel().getLayerList().getComponentCount());
		// The dataset of the old plugin object now carries the new layer type.
		assertEquals("LineChartLayer", chart.getDataset().getLayerType());
		javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
		// The fifth layer element of the project DOM names the new type as well; XPath counts from
		// 1.
		assertEquals("LineChartLayer", xpath.evaluate("/hgis:gts/hgis:layer[5]//hgis:layerType",
				T2Map.getProject().getDomProject(), XPathConstants.STRING));
	}

	@Test
	public void scaleFollowsAllDataTheTimeRangeOrTypedBounds() throws Exception {
		// This test uses the seventh layer in place of the fifth.
		chart = (NumericLayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(6);
		TimeAxisIF axis = t2map.getTimeAxisData();
		BigDecimal from = JulianGregorianDate.toJulian("1990-01-01T00:00:00Z");
		// Narrows the visible axis to 300 days from 1990-01-01, since Julian numbers count days;
		// Time range then sees only the value 10.
		Gui.edt(() -> axis.setCurrentMinMax(from, from.add(new BigDecimal(300))));
		choose("Time range");
		// A paint is run before the bounds of the Time range scale are read.
		picture();
		assertEquals(10f, chart.minH, 0f);
		assertEquals(10f, chart.maxH, 0f);
		choose("All data");
		assertEquals(10f, chart.minH, 0f);
		assertEquals(30f, chart.maxH, 0f);

		choose("Input");
		Window w = Gui.window("Scale values");
		List<JTextField> fields = Gui.findAll(w, JTextField.class);
		Gui.edt(() -> {
			// The fields take 25 and 5, and the scale then runs from 5 to 25.
			fields.get(0).setText("25");
			fields.get(1).setText("5");
		});
		Gui.press(w, "Apply");
		assertEquals(5f, chart.minH, 0f);
		assertEquals(25f, chart.maxH, 0f);
		// An empty or non-number field is not taken: the bound of all data stands.
		Gui.edt(() -> {
			fields.get(0).setText("x1");
			fields.get(1).setText("");
		});
		Gui.press(w, "Apply");
		assertEquals(10f, chart.minH, 0f);
		assertEquals(30f, chart.maxH, 0f);
		Gui.press(w, "Cancel");
	}

	@Test
	public void supplementaryLineSwitchesOffAndOn() throws Exception {
		// Starts on; each choice of the item flips the flag, the menu icon and the drawn pixels.
		assertTrue(chart.getTreeCheckNode().isBorderDrow());
		int[] with = picture();
		choose("Supplementary line");
		assertFalse(chart.getTreeCheckNode().isBorderDrow());
		assertNull(Gui.item(chart.getMenu(), "Supplementary line").getIcon());
		assertFalse(java.util.Arrays.equals(with, picture()));
		choose("Supplementary line");
		assertTrue(chart.getTreeCheckNode().isBorderDrow());
		assertNotNull(Gui.item(chart.getMenu(), "Supplementary line").getIcon());
	}

	@Test
	public void numericMeasureGivesMaxMinAverageAndCount() throws Exception {
		final int w = chart.getWidth();
		Gui.edt(() -> {
			// A drag from x 5 to 5 pixels short of the right edge makes one duration that spans
			// nearly the whole layer.
			mouse(chart, MouseEvent.MOUSE_PRESSED, 5);
			mouse(chart, MouseEvent.MOUSE_DRAGGED, w - 5);
			mouse(chart, MouseEvent.MOUSE_RELEASED, w - 5);
		});
		assertEquals(1, t2map.getLayerPanel().getDurations().length);
		// Puts the pop-up position inside that duration and sets fromTree to false before the
		// measure items are chosen.
		chart.popupPosX = w / 2;
		chart.getMenu().fromTree = false;
		// For the numbers 10, 20 and 30: max 30, min 10, average 60 / 3 = 20, and three records.
		assertEquals(List.of("Max: 30.0", "Min: 10.0", "Average: 20.0", "Records: 3"), measure("Max/Min/Average"));
		assertEquals(List.of("Max: 30.0"), measure("Max"));
	}

	private List<String> measure(String plugin) throws Exception {
		choose(plugin);
		Window d = Gui.window(plugin);
		List<String> texts = new ArrayList<String>();
		for (JLabel l : Gui.findAll(d, JLabel.class)) {
			// Only labels that contain ": " are result lines; any other label is left out.
			if (l.getText().contains(": ")) {
				texts.add(l.getText());
			}
		}
		Gui.press(d, "Close");
		return texts;
	}
}
