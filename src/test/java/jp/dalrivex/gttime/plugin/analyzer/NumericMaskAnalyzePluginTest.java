/*
 * Drives the Numeric mask dialog on the analysis sample. It checks that a non-number threshold is
 * refused without adding a layer, and that one or two conditions on the number event add a mask
 * layer of the passing periods. The open helper selects Layer A and the greater-than operator.
 * waitFor polls until the project reaches a given dataset count, then asserts that count.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.sample;
import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.select;
import static jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePluginTest.periods;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Operator;

import org.junit.Test;

public class NumericMaskAnalyzePluginTest {

	/** Layer A: a1 1990-1992 (10), a2 1994-1996 (20), a3 1998-2000 (30). */
	@Test
	public void conditionsOnTheNumberEventGiveMaskPeriods() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		Window w = open(t2map);
		// the mask layer has no "number" event and is not offered
		assertEquals(2, Gui.find(w, JList.class).getModel().getSize());
		List<JTextField> fields = Gui.findAll(w, JTextField.class);
		// A non-number threshold: the dialog stays open and the project keeps its three datasets.
		fields.get(0).setText("abc");
		Gui.press(w, "Run");
		assertTrue(w.isShowing());
		assertEquals(3, T2Map.getProject().getDatasets().length);

		// Greater than 15 holds for a2 (20) and a3 (30), but not for a1 (10).
		fields.get(0).setText("15");
		Gui.press(w, "Run");
		waitFor(4);
		// a2 and a3 follow each other and make one period
		assertEquals("[1994-01-01/2000-01-01]", periods(T2Map.getProject().getDatasets()[3]));

		w = open(t2map);
		List<JComboBox> combos = Gui.findAll(w, JComboBox.class);
		// A second condition, less than 25, together with greater than 15 keeps only a2 (20), 1994
		// to 1996.
		combos.get(1).setSelectedItem(Operator.LT);
		Gui.findAll(w, JTextField.class).get(0).setText("15");
		Gui.findAll(w, JTextField.class).get(1).setText("25");
		Gui.press(w, "Run");
		waitFor(5);
		assertEquals("[1994-01-01/1996-01-01]", periods(T2Map.getProject().getDatasets()[4]));
	}

	private static Window open(T2Map t2map) throws Exception {
		Gui.menu(t2map, "Analyze", "Numeric mask...");
		Window w = Gui.window("MaskAnalyzeDialog");
		select(Gui.find(w, JList.class), "Layer A");
		Gui.findAll(w, JComboBox.class).get(0).setSelectedItem(Operator.GT);
		return w;
	}

	private static void waitFor(int datasets) throws Exception {
		// Polls for up to about five seconds; if the layer never arrives, the assertion then fails
		// and reports the count.
		for (int i = 0; i < 100 && T2Map.getProject().getDatasets().length < datasets; i++) {
			Thread.sleep(50);
		}
		assertEquals(datasets, T2Map.getProject().getDatasets().length);
	}
}
