/*
 * Drives the Logical mask dialog of a running application against the analysis sample and checks
 * the periods of the layer each run adds. The logical helper opens the dialog from the Analyze
 * menu, picks the operation and one or two mask layers, presses Run and polls until the project
 * holds one more dataset. The periods helper turns that dataset's records into start/end day
 * strings for comparison, and the numeric mask test reuses it.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.sample;
import static jp.dalrivex.gttime.plugin.analyzer.DefaultMaskAnalyzePluginTest.select;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Query;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.junit.Test;

public class LogicalMaskAnalyzePluginTest {

	/** Mask（A） holds 1989-1993 and 1997-2001 (with 1998-1999 inside it), Mask（B） 1991-06-01 to 1996-06-01. */
	@Test
	public void andOrAndNotOfTwoMaskLayersGiveTheirPeriods() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		assertEquals("[1991-06-01/1993-01-01]", periods(logical(t2map, Query.AND, "Mask（B）")));
		assertEquals("[1989-01-01/1996-06-01, 1997-01-01/2001-01-01]", periods(logical(t2map, Query.OR, "Mask（B）")));
		// NOT runs from the start of time to the first period and from the latest end on
		assertEquals("[-/1989-01-01, 1993-01-01/1997-01-01, 2001-01-01/-]", periods(logical(t2map, Query.NOT, null)));
		// Three runs each add one layer to the three the sample starts with, so index 5 holds the
		// result of the last run, NOT.
		assertEquals(6, T2Map.getProject().getDatasets().length);
		assertEquals("MaskLayer", T2Map.getProject().getDatasets()[5].getLayerType());
	}

	private static DatasetIF logical(T2Map t2map, final Query query, String second) throws Exception {
		// The dataset count before the run; the new layer is expected at this index, after the
		// existing ones.
		int n = T2Map.getProject().getDatasets().length;
		Gui.menu(t2map, "Analyze", "Logical mask...");
		Window w = Gui.window("MaskAnalyzeDialog");
		List<JList> lists = Gui.findAll(w, JList.class);
		final JComboBox<?> combo = Gui.find(w, JComboBox.class);
		Gui.edt(() -> combo.setSelectedItem(query));
		select(lists.get(0), "Mask（A）");
		if (second != null) {
			select(lists.get(1), second);
		}
		Gui.press(w, "Run");
		// Polls up to 100 times every 50 ms, about five seconds, because the layer can appear
		// after the button press returns; if it never does, reading index n below throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 100 && T2Map.getProject().getDatasets().length == n; i++) {
			Thread.sleep(50);
		}
		return T2Map.getProject().getDatasets()[n];
	}

	static String periods(DatasetIF d) {
		List<String> list = new ArrayList<String>();
		for (Record r : d.getRecords()) {
			list.add(day(r.getStartDatetime()) + "/" + day(r.getEndDatetime()));
		}
		return list.toString();
	}

	private static String day(JulianDate d) {
		// An open end, a null date or a null datetime, prints as "-"; otherwise the Gregorian text
		// in zone Z is cut to its first ten characters, so "1991-06-01T00:00:00Z" gives
		// "1991-06-01".
		return (d == null || d.getDatetime() == null) ? "-" : JulianGregorianDate.toGregorian(d.getDatetime(), "Z").substring(0, 10);
	}
}
