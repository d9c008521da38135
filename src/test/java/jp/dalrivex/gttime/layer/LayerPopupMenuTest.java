/*
 * Drives items of the first layer's pop-up menu on a freshly opened sample project, then checks
 * the project, the layer and what is drawn. Each test starts the program on the seven-layer sample
 * and picks that layer. The window is disposed afterwards, so no test sees another's changes.
 * Items are clicked through choose, and any dialog they open is then looked up with Gui.window and
 * answered with Gui.press.
 */
package jp.dalrivex.gttime.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every item of a layer's pop-up menu, used once from the running program.
 */
public class LayerPopupMenuTest {

	/**
	 * Program window opened for the current test, disposed in close.
	 */
	private T2Map t2map;

	/**
	 * The first layer as it was when the test began; it still refers to that layer after it is
	 * deleted.
	 */
	private LayerPlugin layer;

	@Before
	public void start() throws Exception {
		t2map = Gui.start(Gui.sample("layers-project.gts").getPath());
		layer = layer(0);
	}

	@After
	public void close() throws Exception {
		Gui.edt(t2map::dispose);
	}

	private LayerPlugin layer(int i) {
		// The i-th component of the layer list, cast straight to LayerPlugin.
		return (LayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(i);
	}

	/** Chooses an item of the layer's pop-up menu without waiting for what it opens. */
	private void choose(String text) throws Exception {
		JMenuItem item = Gui.item(layer.getMenu(), text);
		// A missing item fails the test with the item's text as the message.
		assertNotNull(text, item);
		// The click is handed to Gui.later rather than run in place, so a modal dialog it opens
		// does not hold up this thread, which must then find and answer it.
		Gui.later(item::doClick);
		Gui.idle();
	}

	@Test
	public void renameAndDeleteAskFirst() throws Exception {
		choose("Rename");
		// The new title is typed into the dialog's text field and accepted with Yes.
		Window w = Gui.window("Rename");
		Gui.edt(() -> Gui.find(w, JTextField.class).setText("Renamed"));
		Gui.press(w, "Yes");
		assertEquals("Renamed", layer.getDataset().getTitle());
		// The rename must also reach the tree: the root's first child shows the new title.
		JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
		assertEquals("Renamed", tree.getModel().getChild(tree.getModel().getRoot(), 0).toString());

		choose("Delete");
		// Answering No keeps all seven layers. Yes removes the first one, so the layer list and
		// the project's datasets both drop to six, and the former second layer, BarTimeScaleLayer,
		// moves to index 0.
		Gui.press(Gui.window("Delete"), "No");
		assertEquals(7, t2map.getLayerPanel().getLayerList().getComponentCount());
		choose("Delete");
		Gui.press(Gui.window("Delete"), "Yes");
		assertEquals(6, t2map.getLayerPanel().getLayerList().getComponentCount());
		assertEquals(6, T2Map.getProject().getDatasets().length);
		assertEquals("BarTimeScaleLayer", layer(0).getPluginName());
	}

	@Test
	public void zoomToLayerShowsTheDatasetSpan() throws Exception {
		TimeAxisIF axis = t2map.getTimeAxisData();
		// Narrows the visible range to ten units after its current start, so the range can only
		// match the dataset's span if the item set it.
		Gui.edt(() -> axis.setCurrentMinMax(axis.getCurrentMin(), axis.getCurrentMin().add(BigDecimal.TEN)));
		choose("Zoom to layer");
		// compareTo, not equals, because BigDecimal equals also compares scale.
		assertEquals(0, layer.getDataset().getStartDatetime().compareTo(axis.getCurrentMin()));
		assertEquals(0, layer.getDataset().getEndDatetime().compareTo(axis.getCurrentMax()));
	}

	@Test
	public void changeHeightTakesTheTypedHeightUpTo1000() throws Exception {
		choose("Change height...");
		Window w = Gui.window("Layer height");
		JSpinner spinner = Gui.find(w, JSpinner.class);
		Gui.edt(() -> spinner.setValue(150));
		Gui.press(w, "OK");
		Gui.idle();
		// The height must be both kept in the dataset properties and applied to the component.
		assertEquals(Integer.valueOf(150), layer.getDataset().getProperties().getLayerHeight());
		assertEquals(150, layer.getHeight());

		choose("Change height...");
		Window w2 = Gui.window("Layer height");
		// This time 5000 is typed into the editor's text field and committed as a user would. The
		// spinner then holds 1000, the highest height the dialog keeps.
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) Gui.find(w2, JSpinner.class).getEditor();
		Gui.edt(() -> {
			editor.getTextField().setText("5000");
			try {
				// commitEdit throws the checked ParseException, which the lambda cannot pass on,
				// so it is rethrown as a test failure.
				editor.commitEdit();
			} catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(1000, Gui.find(w2, JSpinner.class).getValue());
		Gui.press(w2, "OK");
		Gui.idle();
		assertEquals(1000, layer.getHeight());
	}

	@Test
	public void calendarAndReductionSwitchOnAndOff() throws Exception {
		// The calendar starts off, and each choice flips it. The item's icon marks the state:
		// present when on, null when off.
		assertFalse(layer.getTreeCheckNode().isDrawTimeAxis());
		choose("Show calendar");
		assertTrue(layer.getTreeCheckNode().isDrawTimeAxis());
		assertNotNull(Gui.item(layer.getMenu(), "Show calendar").getIcon());
		choose("Show calendar");
		assertFalse(layer.getTreeCheckNode().isDrawTimeAxis());
		assertNull(Gui.item(layer.getMenu(), "Show calendar").getIcon());

		// The starting reduction state is read, not assumed, so the test holds whichever value the
		// sample has.
		boolean reduce = layer.getDataset().getProperties().isDataReduction();
		choose("Reduce records");
		assertEquals(!reduce, layer.getDataset().getProperties().isDataReduction());
		assertEquals(!reduce, Gui.item(layer.getMenu(), "Reduce records").getIcon() != null);
		choose("Reduce records");
		assertEquals(reduce, layer.getDataset().getProperties().isDataReduction());
	}

	@Test
	public void changedBackgroundColourIsDrawnAndKeptInTheProject() throws Exception {
		choose("Layer preferences...");
		Window prefs = Gui.window("Layer preferences");
		JButton colour = null;
		// Takes the button that has a BackgroundPreferencePanel among its ancestors, found by
		// walking up each button's parents. If several match, the last one found is used.
		for (JButton b : Gui.findAll(prefs, JButton.class)) {
			for (Container c = b.getParent(); c != null; c = c.getParent()) {
				if (c.getClass().getSimpleName().equals("BackgroundPreferencePanel")) {
					colour = b;
				}
			}
		}
		Gui.later(colour::doClick);
		Window chooser = Gui.window("Color");
		// The first three spinners of the colour chooser are taken as red, green and blue; the
		// asserts on the stored colour confirm that order.
		java.util.List<JSpinner> rgb = Gui.findAll(chooser, JSpinner.class);
		Gui.edt(() -> {
			rgb.get(0).setValue(200);
			rgb.get(1).setValue(10);
			rgb.get(2).setValue(20);
		});
		Gui.press(chooser, "Apply");
		Gui.press(prefs, "OK");
		Color chosen = layer.getDataset().getProperties().getBackgroundColor();
		assertEquals(200, chosen.getRed());
		assertEquals(10, chosen.getGreen());
		assertEquals(20, chosen.getBlue());

		BufferedImage img = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.edt(() -> layer.paint(img.getGraphics()));
		// Both sides are masked to the low 24 bits, so only red, green and blue are compared and
		// alpha is not. The pixel is 3 from the right edge and 30 from the top.
		assertEquals(chosen.getRGB() & 0xffffff, img.getRGB(img.getWidth() - 3, 30) & 0xffffff);

		javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
		// XPath with the gts namespaces reads the text of the first backgroundColor anywhere under
		// the first layer element of the project DOM. This shows the change reached the project,
		// not only the layer.
		String saved = (String) xpath.evaluate("/hgis:gts/hgis:layer[1]//hgis:backgroundColor", T2Map.getProject().getDomProject(), XPathConstants.STRING);
		assertEquals(chosen, Utilities.getColor(saved));
	}

	@Test
	public void metadataShowsTheGtmMetadata() throws Exception {
		choose("Layer metadata...");
		Window w = Gui.window("GtmMetadataDialog");
		// The metadata window must open at a usable size, wider and taller than 100 pixels.
		assertTrue(w.getWidth() > 100 && w.getHeight() > 100);
		JEditorPane pane = Gui.find(w, JEditorPane.class);
		// The whole plain text of the pane's document is read, so markup does not matter.
		String text = pane.getDocument().getText(0, pane.getDocument().getLength());
		assertTrue(text, text.contains("Sample dataset") && text.contains("1990-01-01T00:00:00Z"));
		Gui.press(w, "Close");
		// Close must hide the window.
		assertFalse(w.isShowing());
	}
}
