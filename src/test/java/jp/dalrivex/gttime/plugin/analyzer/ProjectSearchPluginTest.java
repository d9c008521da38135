/*
 * Tests the project search dialog opened from the Analyze menu on the analysis sample. A regular
 * expression either marks matching records as hits in place or, with "New layer" chosen, adds a
 * new dataset holding the hits with the layer type last picked. Empty and invalid expressions must
 * leave the dialog open and the datasets unchanged.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.ids;
import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;

import org.junit.After;
import org.junit.Test;

public class ProjectSearchPluginTest {

	@Test
	public void highlightsTheHitsOrAddsThemAsANewLayer() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		Window w = find(t2map, "^Alpha");
		Gui.press(w, "Find");
		DatasetIF[] ds = T2Map.getProject().getDatasets();
		assertTrue(ds[0].getRecords()[0].isHit());
		assertFalse(ds[0].getRecords()[1].isHit());
		assertTrue(ds[1].getRecords()[1].isHit());
		// Highlighting adds no dataset; the sample's three remain.
		assertEquals(3, ds.length);

		w = find(t2map, "^Alpha");
		Gui.press(w, "New layer");
		// the result layer has the type chosen last
		JComboBox<?> type = Gui.find(w, JComboBox.class);
		Gui.edt(() -> type.setSelectedItem("Bar chart"));
		// Two selections in a row: the later "Plot chart" must decide the type.
		Gui.edt(() -> type.setSelectedItem("Plot chart"));
		Gui.press(w, "Find");
		Gui.idle();
		ds = T2Map.getProject().getDatasets();
		assertEquals(4, ds.length);
		// The new fourth dataset holds the hits from both datasets, a1 and b2.
		assertEquals("[a1, b2]", ids(ds[3]));
		assertEquals("PlotChartLayer", ds[3].getLayerType());
	}

	@Test
	public void refusesAnEmptyOrInvalidExpression() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		Window w = find(t2map, "");
		Gui.press(w, "Find");
		// An empty expression is not searched and the dialog stays open.
		assertTrue(w.isShowing());
		// "(Alpha" has an unclosed group, so it is no valid regular expression.
		Gui.find(w, TextField.class).setText("(Alpha");
		Gui.press(w, "New layer");
		Gui.press(w, "Find");
		JOptionPane error = Gui.shown(JOptionPane.class);
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		Gui.press(error, "OK");
		assertTrue(w.isShowing());
		Gui.press(w, "Cancel");
		// Cancelling after the error adds no dataset.
		assertEquals(3, T2Map.getProject().getDatasets().length);
	}

	/** The next test starts its own main window. */
	@After
	public void closeMainWindow() throws Exception {
		// Only T2Map frames are disposed here.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof T2Map) {
				Gui.edt(f::dispose);
			}
		}
	}

	private static Window find(T2Map t2map, String text) throws Exception {
		Gui.menu(t2map, "Analyze", "Search project...");
		Window w = Gui.window("Search text");
		Gui.find(w, TextField.class).setText(text);
		return w;
	}
}
