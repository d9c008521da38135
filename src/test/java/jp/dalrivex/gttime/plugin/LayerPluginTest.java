/*
 * Opens the seven-layer sample project anew for each test and works on its layers directly. It
 * paints every layer kind into images, points at and clicks a record, and drags the first layer's
 * bottom edge. Painting and events run on the event thread through Gui.edt. A click that opens a
 * modal window goes through Gui.later, and the window is then found with Gui.window.
 */
package jp.dalrivex.gttime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.time.TimeAxisIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drawing of every layer kind, record details on click, and resizing a layer by its bottom edge.
 */
public class LayerPluginTest {

	private T2Map t2map;

	@Before
	public void start() throws Exception {
		t2map = Gui.start(Gui.sample("layers-project.gts").getPath());
	}

	@After
	public void close() throws Exception {
		Gui.edt(t2map::dispose);
	}

	private List<LayerPlugin> layers() {
		List<LayerPlugin> list = new ArrayList<LayerPlugin>();
		// Every component of the layer list, cast to LayerPlugin, in list order.
		for (Component c : t2map.getLayerPanel().getLayerList().getComponents()) {
			list.add((LayerPlugin) c);
		}
		return list;
	}

	private static int[] picture(LayerPlugin layer) {
		BufferedImage img = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
		// setPaintAsNotImage comes before paint. The pixels come back row by row, one image width
		// per row.
		layer.setPaintAsNotImage();
		layer.paint(img.getGraphics());
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	private static void mouse(Component c, int id, int x, int y, int clicks) {
		// A synthetic left-button event dispatched straight to the component.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	@Test
	public void everyLayerKindDrawsItsRecords() throws Exception {
		// Expected plugin names, in the order of the sample's layers.
		String[] kinds = { "DefaultLayer", "BarTimeScaleLayer", "TimeScaleLayer", "MaskLayer", "BarChartLayer", "LineChartLayer", "PlotChartLayer" };
		final List<LayerPlugin> layers = layers();
		assertEquals(kinds.length, layers.size());
		final TimeAxisIF axis = t2map.getTimeAxisData();
		for (int i = 0; i < kinds.length; i++) {
			final LayerPlugin layer = layers.get(i);
			assertEquals(kinds[i], layer.getPluginName());
			// Each layer must be showing and at least 60 pixels tall, so its picture has room for
			// records.
			assertTrue(kinds[i], layer.isShowing() && layer.getHeight() >= 60);
			final int[][] shown = new int[2][];
			Gui.edt(() -> {
				shown[0] = picture(layer);
				// A range without records: the picture must lose the records.
				BigDecimal min = axis.getCurrentMin(), max = axis.getCurrentMax();
				// Moves the visible range to 19000–20000 units past its current end, then restores
				// it before the next layer.
				axis.setCurrentMinMax(max.add(new BigDecimal(19000)), max.add(new BigDecimal(20000)));
				shown[1] = picture(layer);
				axis.setCurrentMinMax(min, max);
			});
			// Equal pictures would mean the layer's drawing does not depend on its records.
			assertFalse(kinds[i] + " draws no record", Arrays.equals(shown[0], shown[1]));
		}
	}

	@Test
	public void clickOnRecordShowsItsDetails() throws Exception {
		final LayerPlugin layer = layers().get(0);
		// A forced paint into a throwaway image comes first, so layer.shapes holds the drawn plots
		// that the loop below searches.
		Gui.edt(layer::setForcePaint);
		Gui.edt(() -> layer.paint(new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
		LayerPlugin.RecordPlot first = null;
		for (LayerPlugin.RecordPlot rp : layer.shapes) {
			// If several plots are titled First event, the last one found is used.
			if ("First event".equals(rp.title)) {
				first = rp;
			}
		}
		final Rectangle r = first.getBounds();
		// Moving to the plot's centre must mark exactly one record as under the mouse.
		Gui.edt(() -> mouse(layer, MouseEvent.MOUSE_MOVED, r.x + r.width / 2, r.y + r.height / 2, 0));
		assertEquals(1, layer.getMouseOveredRecords().size());
		Gui.later(() -> mouse(layer, MouseEvent.MOUSE_CLICKED, r.x + r.width / 2, r.y + r.height / 2, 1));
		Window w = Gui.window("Records");
		JEditorPane pane = Gui.find(w, JEditorPane.class);
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		// The details must include the title, group, start and end dates, both coordinates and a
		// field named number.
		for (String part : new String[] { "First event", "GROUP: A", "1990-01-01", "1995-06-30", "Latitude: 35.0", "Longitude: 135.75", "number" }) {
			assertTrue(part + " in " + text, text.contains(part));
		}
		// The click must also mark the plot as clicked.
		assertTrue(first.isClicked());
		Gui.press(w, "OK");
		// A click beside the records shows nothing.
		Gui.edt(() -> mouse(layer, MouseEvent.MOUSE_MOVED, 2, layer.getHeight() / 2, 0));
		assertTrue(layer.getMouseOveredRecords().isEmpty());
	}

	@Test
	public void draggingTheBottomEdgeResizesTheLayer() throws Exception {
		final LayerPlugin layer = layers().get(0);
		final int h = layer.getHeight();
		Gui.edt(() -> {
			// Presses 2 pixels above the bottom edge and releases 100 pixels below it. The height
			// becomes the release y plus one, h + 101, so 80 would become 181, and it is stored in
			// the dataset properties too.
			mouse(layer, MouseEvent.MOUSE_MOVED, 300, h - 2, 0);
			mouse(layer, MouseEvent.MOUSE_PRESSED, 300, h - 2, 1);
			mouse(layer, MouseEvent.MOUSE_DRAGGED, 300, h + 100, 1);
			mouse(layer, MouseEvent.MOUSE_RELEASED, 300, h + 100, 1);
		});
		Gui.idle();
		assertEquals(h + 101, layer.getHeight());
		assertEquals(Integer.valueOf(h + 101), layer.getDataset().getProperties().getLayerHeight());
		// No lower than the minimum height.
		Gui.edt(() -> {
			mouse(layer, MouseEvent.MOUSE_MOVED, 300, layer.getHeight() - 2, 0);
			mouse(layer, MouseEvent.MOUSE_PRESSED, 300, layer.getHeight() - 2, 1);
			// Dragging up to y 10 leaves the layer at its minimum height rather than 11.
			mouse(layer, MouseEvent.MOUSE_DRAGGED, 300, 10, 1);
			mouse(layer, MouseEvent.MOUSE_RELEASED, 300, 10, 1);
		});
		Gui.idle();
		assertEquals(layer.getMinHeight(), layer.getHeight());
		// The drag resized and selected no time.
		assertEquals(0, t2map.getLayerPanel().getDurations().length);
	}
}
