package jp.dalrivex.gttime.plugin.analyzer;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;

import org.junit.Test;

public class DefaultMaskAnalyzePluginTest {

	/** Layer A is read from CSV (records without a DOM node), layer B from an XML record file. */
	@Test
	public void keepsTheRecordsInsideTheMaskOfCsvAndXmlLayers() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		// "Contained only" drops a2, which is not wholly inside the mask.
		assertEquals("[a1, a3]", ids(mask(t2map, "Layer A", "Mask（A）", "Contained only")));
		DatasetIF b = mask(t2map, "Layer B", "Mask（A）", "Include overlapping");
		assertEquals("[b1, b2, b3]", ids(b));
		// the clones of XML records carry their node and a sameAs link; the source layer keeps its own
		assertEquals("Same As", last(b.getRecords()[0]));
		// Index 1 is taken to be Layer B, the source of the masked clones.
		assertEquals("number", last(T2Map.getProject().getDatasets()[1].getRecords()[0]));
	}

	private static DatasetIF mask(T2Map t2map, String layer, String mask, String mode) throws Exception {
		// The count before the run is taken; the result is the dataset that appears at that index.
		int n = T2Map.getProject().getDatasets().length;
		Gui.menu(t2map, "Analyze", "Mask...");
		Window w = Gui.window("MaskAnalyzeDialog");
		List<JList> lists = Gui.findAll(w, JList.class);
		select(lists.get(0), layer);
		select(lists.get(1), mask);
		Gui.press(w, mode);
		Gui.press(w, "Run");
		// Waits for about 5 seconds at most (100 × 50 ms). If no dataset came, the index lookup
		// below throws.
		for (int i = 0; i < 100 && T2Map.getProject().getDatasets().length == n; i++) {
			Thread.sleep(50);
		}
		return T2Map.getProject().getDatasets()[n];
	}

	static void select(final JList<?> list, final String name) throws Exception {
		Gui.edt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Items are matched by toString. When several match, each is selected in turn and
				// the last one stays.
				if (name.equals(list.getModel().getElementAt(i).toString())) {
					// as a mouse click does: adjusting selection events, then the final one
					list.setValueIsAdjusting(true);
					list.setSelectedIndex(i);
					list.setValueIsAdjusting(false);
				}
			}
		});
	}

	static String ids(DatasetIF d) {
		List<String> ids = new ArrayList<String>();
		for (Record r : d.getRecords()) {
			ids.add(r.getId());
		}
		return ids.toString();
	}

	private static String last(Record r) {
		return r.getEvents()[r.getEvents().length - 1].getName();
	}

	static String sample(String name) throws Exception {
		return Gui.sample(name).getPath();
	}
}
