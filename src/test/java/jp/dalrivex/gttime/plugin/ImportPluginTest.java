/*
 * Imports sample files through the File menu into one program started for the whole class. It also
 * holds the helpers that ExportPluginTest uses. Layers pile up across tests, so each test finds
 * its dataset by title or compares counts before and after. chooser and approve drive the Swing
 * file chooser, and the assert helpers compare records field by field.
 */
package jp.dalrivex.gttime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports through the File menu: Import > Layer... (CSV, KML) and Open/Import > Layer... (GTM, TMM).
 */
public class ImportPluginTest {

	/**
	 * Shared by all tests and not disposed here, so datasets from earlier tests remain.
	 */
	private static T2Map t2map;

	@BeforeClass
	public static void start() throws Exception {
		t2map = Gui.start();
	}

	@Test
	public void importsCsvWithTitleAndEncodingOfThePanel() throws Exception {
		Gui.menu(t2map, "File", "Import", "Layer...");
		JFileChooser chooser = chooser(Gui.sample("files-a.csv"));
		Gui.edt(() -> {
			// The chooser's text field sets the layer title. The second combo box of the accessory
			// is set to UTF-8, the encoding the test name refers to.
			Gui.find(chooser, JTextField.class).setText("CSV layer");
			List<JComboBox> boxes = Gui.findAll(chooser.getAccessory(), JComboBox.class);
			boxes.get(1).setSelectedItem("UTF-8");
		});
		approve(chooser);
		DatasetIF d = dataset("CSV layer");
		assertThreeRecords(d.getRecords());
		// The non-ASCII part of this title checks that the chosen encoding was used.
		assertEquals("Meiji 明治, Japan", event(find(d.getRecords(), "r2"), "title"));
	}

	@Test
	public void importsKmlPlacemarks() throws Exception {
		Gui.menu(t2map, "File", "Import", "Layer...");
		JFileChooser chooser = chooser(Gui.sample("files-a.kml"));
		Gui.edt(() -> Gui.find(chooser, JTextField.class).setText("KML layer"));
		approve(chooser);
		Record[] records = dataset("KML layer").getRecords();
		assertEquals(3, records.length);
		Record k1 = find(records, "k1");
		assertEquals(jd("-0099-03-15T00:00:00Z"), k1.getStartDatetime().getDatetime());
		// A delta of 0 asks for exact latitude and longitude.
		assertEquals(41.9, k1.getLocation().getPointsLongLaties()[0].getLatitude(), 0);
		assertEquals(12.5, k1.getLocation().getPointsLongLaties()[0].getLongitude(), 0);
		assertEquals("A", k1.getGroup());
		Record k2 = find(records, "k2");
		assertEquals("+09:00", k2.getStartDatetime().getTimezone());
		assertEquals(jd("1912-07-30T00:00:00+09:00"), k2.getEndDatetime().getDatetime());
		Record k3 = find(records, "k3");
		// k3 has equal start and end, a single instant.
		assertEquals(k3.getStartDatetime().getDatetime(), k3.getEndDatetime().getDatetime());
		assertEquals("Third event", event(k3, "title"));
	}

	@Test
	public void importsGtmAndTmmDatasets() throws Exception {
		for (String name : new String[] { "files-a.gtm", "files-a.tmm" }) {
			DatasetIF[] old = T2Map.getProject().getDatasets();
			// getDatasets can be null when there are none yet, which counts as 0.
			int before = old == null ? 0 : old.length;
			Gui.menu(t2map, "File", "Open/Import", "Layer...");
			approve(chooser(Gui.sample(name)));
			DatasetIF[] ds = T2Map.getProject().getDatasets();
			// Each file must add exactly one dataset, and it comes last.
			assertEquals(name, before + 1, ds.length);
			assertEquals("Files dataset", ds[ds.length - 1].getTitle());
			assertThreeRecords(ds[ds.length - 1].getRecords());
		}
	}

	@Test
	public void errorDialogListsBadLinesAndGoodRecordsLoad() throws Exception {
		Gui.menu(t2map, "File", "Import", "Layer...");
		JFileChooser chooser = chooser(Gui.sample("files-bad.csv"));
		Gui.edt(() -> Gui.find(chooser, JTextField.class).setText("Bad layer"));
		approve(chooser);
		Window dialog = Gui.window("ImportErrorDialog");
		Gui.press(dialog, "Show errors...");
		Window detail = Gui.window("ImportErrorDetailDialog");
		JList<?> list = Gui.find(detail, JList.class);
		String lines = "";
		for (int i = 0; i < list.getModel().getSize(); i++) {
			// Entries are joined with newlines so a failure message shows them all.
			lines += list.getModel().getElementAt(i) + "\n";
		}
		assertTrue(lines, lines.contains("Line 3: bad FROM_DATE") && lines.contains("Line 4: wrong number of columns"));
		Gui.press(detail, "Close");
		// A row with an empty first field and no end date loads; the blank last line is skipped.
		Record[] records = dataset("Bad layer").getRecords();
		// Only two records load despite the errors: the one with id r1, then the one with an empty
		// id titled No id.
		assertEquals(2, records.length);
		assertEquals("r1", records[0].getId());
		assertEquals("No id", event(records[1], "title"));
	}

	/** Waits for the file chooser, and selects the filter that takes the file and the file. */
	public static JFileChooser chooser(File file) throws Exception {
		// The chooser is looked up inside the window Gui.window returns for "JDialog".
		JFileChooser chooser = Gui.find(Gui.window("JDialog"), JFileChooser.class);
		Gui.edt(() -> {
			// Every filter other than accept-all that accepts the file is set in turn, so the last
			// one wins.
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				if (f != chooser.getAcceptAllFileFilter() && f.accept(file)) {
					chooser.setFileFilter(f);
				}
			}
		});
		// after the chooser's own deferred updates of the name on a filter or folder change
		Gui.edt(() -> chooser.setCurrentDirectory(file.getParentFile()));
		Gui.idle();
		Gui.edt(() -> chooser.setSelectedFile(file));
		Gui.idle();
		return chooser;
	}

	/** Approves the chooser and waits until the work it starts (behind a progress dialog) is done. */
	public static void approve(JFileChooser chooser) throws Exception {
		Gui.later(chooser::approveSelection);
		// Polls every 100 ms, at most 100 times (about ten seconds), until the chooser and any
		// T2MapProgressBarDialog window are gone. If they never go, the loop just ends and the
		// caller's asserts report it.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			Gui.idle();
			if (!chooser.isShowing() && !showing("T2MapProgressBarDialog")) {
				break;
			}
		}
		// One more idle wait so work queued as the dialogs closed runs before the caller reads the
		// project.
		Gui.idle();
	}

	public static boolean showing(String className) {
		for (Window w : Window.getWindows()) {
			// The class name is matched as a substring, so the package part plays no role.
			if (w.isShowing() && w.getClass().getName().contains(className)) {
				return true;
			}
		}
		return false;
	}

	public static DatasetIF dataset(String title) {
		for (DatasetIF d : T2Map.getProject().getDatasets()) {
			if (title.equals(d.getTitle())) {
				return d;
			}
		}
		// A missing layer fails the test, naming its title.
		throw new AssertionError("no layer " + title);
	}

	public static Record find(Record[] records, String id) {
		for (Record r : records) {
			if (id.equals(r.getId())) {
				return r;
			}
		}
		throw new AssertionError("no record " + id);
	}

	public static String event(Record r, String name) {
		for (Event e : r.getEvents()) {
			if (name.equals(e.getName())) {
				return e.getData();
			}
		}
		// null when the record has no event of that name.
		return null;
	}

	public static BigDecimal jd(String iso8601) throws Exception {
		// assertEquals on these values uses BigDecimal equals, so scale must match as well, unlike
		// the compareTo checks in assertSameRecords.
		return JulianGregorianDate.toJulian(iso8601);
	}

	/** The three records of the files-a samples: dates (a BC one, a +09:00 one), place and title. */
	public static void assertThreeRecords(Record[] records) throws Exception {
		assertEquals(3, records.length);
		Record r1 = find(records, "r1");
		assertEquals(jd("-0099-03-15T00:00:00Z"), r1.getStartDatetime().getDatetime());
		assertEquals(jd("-0044-03-15T00:00:00Z"), r1.getEndDatetime().getDatetime());
		assertEquals(41.9, r1.getLocation().getPointsLongLaties()[0].getLatitude(), 0);
		assertEquals("Roman period", event(r1, "title"));
		Record r2 = find(records, "r2");
		assertEquals(jd("1868-01-03T09:00:00+09:00"), r2.getStartDatetime().getDatetime());
		assertEquals("+09:00", r2.getStartDatetime().getTimezone());
		assertEquals("+09:00", r2.getEndDatetime().getTimezone());
		assertEquals("B", r2.getGroup());
		// r3 is the record without a place.
		assertNull(find(records, "r3").getLocation());
	}

	/** Both hold the same records: ids, dates and their zones, groups, first places and events. */
	public static void assertSameRecords(Record[] expected, Record[] actual) {
		assertEquals(expected.length, actual.length);
		for (Record r : expected) {
			// Records are matched by id, so their order may differ; the equal lengths checked
			// above stop extra records from passing.
			Record s = find(actual, r.getId());
			// compareTo, so the same instant with a different scale still passes.
			assertEquals(0, r.getStartDatetime().getDatetime().compareTo(s.getStartDatetime().getDatetime()));
			assertEquals(0, r.getEndDatetime().getDatetime().compareTo(s.getEndDatetime().getDatetime()));
			assertEquals(r.getStartDatetime().getTimezone(), s.getStartDatetime().getTimezone());
			assertEquals(r.getEndDatetime().getTimezone(), s.getEndDatetime().getTimezone());
			assertEquals(r.getGroup(), s.getGroup());
			assertEquals(place(r), place(s));
			String a = "", b = "";
			// Events are joined as name=data in their order, so order, names and data must all
			// match.
			for (Event e : r.getEvents()) {
				a += e.getName() + "=" + e.getData() + ";";
			}
			for (Event e : s.getEvents()) {
				b += e.getName() + "=" + e.getData() + ";";
			}
			assertEquals(a, b);
		}
	}

	private static String place(Record r) {
		if (r.getLocation() == null) {
			return null;
		}
		// Only the first point's latitude and longitude, as text. A record without a location
		// gives null, so both records must lack one.
		return r.getLocation().getPointsLongLaties()[0].getLatitude() + "," + r.getLocation().getPointsLongLaties()[0].getLongitude();
	}
}
