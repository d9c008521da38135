/*
 * Tests the record search dialog on the analysis sample, setting its fields directly on the
 * dialog. Each test selects layers from layerList, fills conditions (a number comparison, a
 * latitude/longitude box, time rows, a title expression) and presses Search. Hits are either
 * marked on records or, with "New layer", written to a new dataset, plus a MaskLayer dataset when
 * the mask box is on. Invalid dates and expressions keep the dialog open. hits waits for the
 * dialog to close and then collects marked records in dataset order, so the expected id strings
 * list the first dataset's ids before the second's.
 */
package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Operator;

import org.junit.After;
import org.junit.Test;

public class SearchRecordPluginTest {

	@Test
	public void numberConditionOverCsvAndXmlLayersGivesANewLayerAndItsMask() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		final SearchRecordDialog d = open(t2map);
		Gui.edt(() -> {
			// Bracketing with setValueIsAdjusting lets listeners see the two-row selection as one
			// final change.
			d.layerList.setValueIsAdjusting(true);
			d.layerList.setSelectedIndices(new int[] { 0, 1 });
			d.layerList.setValueIsAdjusting(false);
			d.attrCmb1.setSelectedItem("number");
			// number >= 15 over both selected layers.
			d.assignCmb1.setSelectedItem(Operator.GE);
			d.numTF1.setText("15");
			d.maskCB.setSelected(true);
		});
		Gui.press(d, "New layer");
		Gui.press(d, "Search");
		// Waits up to 100 tries of 50 ms for the three sample datasets plus the result and the
		// mask.
		for (int i = 0; i < 100 && T2Map.getProject().getDatasets().length < 5; i++) {
			Thread.sleep(50);
		}
		DatasetIF[] ds = T2Map.getProject().getDatasets();
		assertEquals(5, ds.length);
		assertEquals("[a2, b2, a3, b3]", ids(ds[3].getRecords()));
		assertEquals("MaskLayer", ds[4].getLayerType());
		// b2 ends where a3 begins; an end is open unless marked closed, so the periods stay apart
		assertEquals(2, ds[4].getRecords().length);
	}

	@Test
	public void highlightsWithinTheBoxTheTimeRangeAndTheText() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		final SearchRecordDialog d = open(t2map);
		Gui.edt(() -> {
			d.layerList.setValueIsAdjusting(true);
			d.layerList.setSelectedIndices(new int[] { 0, 1 });
			d.layerList.setValueIsAdjusting(false);
			d.latTF1.setText("36");
			d.longTF1.setText("135");
			d.latTF2.setText("34");
			d.longTF2.setText("136");
			// Month 13 and day 45 make this start date invalid.
			d.timeTF.get(0)[0].setText("1993-13-45");
			d.timeTF.get(0)[1].setText("1996-12-31");
		});
		Gui.press(d, "Search");
		// a bad date is refused and the dialog stays open
		assertTrue(d.isShowing());
		Gui.edt(() -> d.timeTF.get(0)[0].setText("1993-01-01"));
		Gui.press(d, "Search");
		// Only a2 and b2 fall inside the box and 1993-01-01 to 1996-12-31.
		assertEquals("[a2, b2]", ids(hits(d)));
		// a text condition narrows the hits; a3 and b3 have no place and pass the box
		final SearchRecordDialog d2 = open(t2map);
		Gui.edt(() -> {
			d2.layerList.setValueIsAdjusting(true);
			d2.layerList.setSelectedIndices(new int[] { 0, 1 });
			d2.layerList.setValueIsAdjusting(false);
			d2.attrCmb1.setSelectedItem("title");
			d2.strTF1.setText("^(Alpha");
		});
		Gui.press(d2, "Search");
		// an invalid expression is shown as an error and the dialog stays open
		JOptionPane error = Gui.shown(JOptionPane.class);
		assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
		Gui.press(error, "OK");
		assertTrue(d2.isShowing());
		Gui.edt(() -> d2.strTF1.setText("^(Alpha|Gamma|Omega)"));
		Gui.press(d2, "Search");
		// With a valid expression the hits are a1, a3, b2 and b3, in dataset order.
		assertEquals("[a1, a3, b2, b3]", ids(hits(d2)));
	}

	@Test
	public void removedAndAddedTimeRowsDecideTheTimeRange() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		final SearchRecordDialog d = open(t2map);
		Gui.edt(() -> {
			d.layerList.setValueIsAdjusting(true);
			d.layerList.setSelectedIndex(0);
			d.layerList.setValueIsAdjusting(false);
		});
		// the row filled from the axis is removed; a row is added and typed into
		Gui.press(d, "-");
		Gui.press(d, "+");
		Gui.edt(() -> {
			// Every row that has a "-" button gets its first two text fields set as start and end.
			for (JButton b : Gui.findAll(d, JButton.class)) {
				if ("-".equals(b.getText())) {
					List<JTextField> row = Gui.findAll(b.getParent(), JTextField.class);
					row.get(0).setText("1998-01-01");
					row.get(1).setText("2001-01-01");
				}
			}
		});
		Gui.press(d, "Search");
		// Only layer 0 is searched, and within 1998-01-01 to 2001-01-01 only a3 is hit.
		assertEquals("[a3]", ids(hits(d)));
	}

	/** The next test starts its own main window. */
	@After
	public void closeMainWindow() throws Exception {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof T2Map) {
				Gui.edt(f::dispose);
			}
		}
	}

	private static SearchRecordDialog open(T2Map t2map) throws Exception {
		Gui.menu(t2map, "Analyze", "Search records...");
		return (SearchRecordDialog) Gui.window("SearchRecordDialog");
	}

	private static Record[] hits(SearchRecordDialog dialog) throws Exception {
		// Waits up to about 5 s for the dialog to close, then scans every dataset in order, so the
		// ids come first by dataset and then by record.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		Gui.idle();
		List<Record> list = new ArrayList<Record>();
		for (DatasetIF d : T2Map.getProject().getDatasets()) {
			for (Record r : d.getRecords()) {
				if (r.isHit()) {
					list.add(r);
				}
			}
		}
		return list.toArray(new Record[0]);
	}

	private static String ids(Record[] records) {
		List<String> ids = new ArrayList<String>();
		for (Record r : records) {
			ids.add(r.getId());
		}
		// List.toString gives the form "[a2, b2]" that the assertions compare.
		return ids.toString();
	}

	private static String sample(String name) throws Exception {
		// Returns the sample's path as a string for Gui.start.
		return Gui.sample(name).getPath();
	}
}
