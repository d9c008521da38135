/*
 * Checks that a layer imported from the sample CSV writes files that read back to the same
 * records. The files come from the layer pop-up's Save/Export... and Export > Data output...
 * items. The program and the layer are set up once for the class and shared by every test. Each
 * export drives the pop-up and the file chooser into a temporary file, and the test reads that
 * file with the matching IO filter and compares it using ImportPluginTest.assertSameRecords. Two
 * tests skip the GUI and pass records through a filter's write and read in memory.
 */
package jp.dalrivex.gttime.plugin;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.approve;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.assertSameRecords;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.chooser;
import static jp.dalrivex.gttime.Gui.sample;
import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.io.KMLIOFilter;
import jp.dalrivex.gttime.plugin.io.NIHUTimeSpaceCSVIOFilter;
import jp.dalrivex.gttime.plugin.io.NIHUTimeSpaceXmlIOFilter;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The layer pop-up's Save/Export... (GTM XML, CSV) and Export > Data output... (CSV, KML) of a
 * CSV-imported layer: each file reads back to the same records.
 */
public class ExportPluginTest {

	/**
	 * A new folder for each test's output files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static T2Map t2map;

	/**
	 * The imported layer, exported by every GUI test.
	 */
	private static LayerPlugin layer;

	@BeforeClass
	public static void start() throws Exception {
		t2map = Gui.start();
		Gui.menu(t2map, "File", "Import", "Layer...");
		approve(chooser(sample("files-a.csv")));
		// The layer the import created, found as a LayerPlugin in the window.
		layer = Gui.find(t2map.getContentPane(), LayerPlugin.class);
	}

	@Test
	public void savesGtmXml() throws Exception {
		File file = export(tmp.newFile("x.xml"), null, "Save/Export...");
		assertSameRecords(layer.getDataset().getRecords(), new NIHUTimeSpaceXmlIOFilter().read(new FileInputStream(file), new IOError()));
	}

	@Test
	public void savesAndExportsCsvInShiftJisAndUtf8() throws Exception {
		// For each encoding the CSV is written both ways and read back with that same encoding.
		for (String encoding : new String[] { "Shift_JIS", "UTF-8" }) {
			File file = export(tmp.newFile(encoding + "-1.csv"), encoding, "Save/Export...");
			assertSameRecords(layer.getDataset().getRecords(), new NIHUTimeSpaceCSVIOFilter().read(new FileInputStream(file), encoding, new IOError()));
			file = export(tmp.newFile(encoding + "-2.csv"), encoding, "Export", "Data output...");
			assertSameRecords(layer.getDataset().getRecords(), new NIHUTimeSpaceCSVIOFilter().read(new FileInputStream(file), encoding, new IOError()));
		}
	}

	@Test
	public void exportsKml() throws Exception {
		File file = export(tmp.newFile("x.kml"), null, "Export", "Data output...");
		assertSameRecords(layer.getDataset().getRecords(), new KMLIOFilter().read(new FileInputStream(file), new IOError()));
	}

	/** A CSV of records with and without a group (KML Placemarks in and outside a Folder) reads back the same. */
	@Test
	public void csvKeepsColumnsOfRecordsWithoutGroup() throws Exception {
		Record[] records = new KMLIOFilter().read(new FileInputStream(sample("files-a.kml")), new IOError());
		NIHUTimeSpaceCSVIOFilter csv = new NIHUTimeSpaceCSVIOFilter();
		// write returns bytes that are read back from memory, with no file or GUI involved.
		assertSameRecords(records, csv.read(new ByteArrayInputStream(csv.write(records)), "UTF-8", new IOError()));
	}

	/** Records written as XML keep the attributes of their element, such as the RDFa subject that RDF output names. */
	@Test
	public void xmlKeepsRecordAttributes() throws Exception {
		NIHUTimeSpaceXmlIOFilter xml = new NIHUTimeSpaceXmlIOFilter();
		Record[] records = xml.read(new FileInputStream(sample("files-a.xml")), new IOError());
		for (Record r : xml.read(new ByteArrayInputStream(xml.write(records)), new IOError())) {
			// Each re-read record's node is an Element whose about attribute is "#" followed by
			// the record's id.
			assertEquals("#" + r.getId(), ((Element) r.getNode()).getAttribute("about"));
		}
	}

	/**
	 * Right-clicks the layer, chooses the pop-up item, and saves to the file (the chooser asks to
	 * overwrite it). The layer's own metadata, which its Save writes, stays as it was.
	 */
	private static File export(File file, String encoding, String... path) throws Exception {
		// Deleting the empty file the folder made means the stream opened later can only read what
		// the export wrote.
		file.delete();
		// The dataset's own DOM as UTF-8 text before the export, compared with the same text at
		// the end.
		String metadata = new String(XMLUtil.getByteXml(layer.getDataset().getDomDataset()), "UTF-8");
		// A right click at (10, 10) with the popup-trigger flag set, handed straight to
		// showPopupMenu.
		Gui.edt(() -> layer.showPopupMenu(new MouseEvent(layer, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
		JPopupMenu popup = null;
		// The shown pop-up is searched for in every window, and the last showing one found is
		// used.
		for (Window w : Window.getWindows()) {
			for (JPopupMenu p : Gui.findAll(w, JPopupMenu.class)) {
				if (p.isShowing()) {
					popup = p;
				}
			}
		}
		JMenuItem item = null;
		for (JMenuItem i : Gui.findAll(popup, JMenuItem.class)) {
			// When a second step follows, the first entry must be a JMenu, so a plain item with
			// the same text is passed over.
			if (i.getText().equals(path[0]) && (path.length == 1 || i instanceof JMenu)) {
				item = i;
			}
		}
		if (path.length > 1) {
			JMenu menu = (JMenu) item;
			for (int i = 0; i < menu.getItemCount(); i++) {
				if (path[1].equals(menu.getItem(i).getText())) {
					// The submenu entry whose text equals path[1]; if several match, the last one
					// wins.
					item = menu.getItem(i);
				}
			}
		}
		final JMenuItem chosen = item;
		final JPopupMenu shown = popup;
		// Hiding the pop-up and clicking run together in one later task. The click can open a
		// modal chooser, which chooser(file) then waits for.
		Gui.later(() -> {
			shown.setVisible(false);
			chosen.doClick();
		});
		JFileChooser chooser = chooser(file);
		Gui.edt(() -> {
			// In the chooser's accessory, every button labelled Yes is selected, and the encoding,
			// when one is given, is picked in its combo box.
			for (AbstractButton b : Gui.findAll(chooser.getAccessory(), AbstractButton.class)) {
				if ("Yes".equals(b.getText())) {
					b.setSelected(true);
				}
			}
			if (encoding != null) {
				Gui.find(chooser.getAccessory(), JComboBox.class).setSelectedItem(encoding);
			}
		});
		approve(chooser);
		// The export must leave the dataset's own DOM unchanged.
		assertEquals(metadata, new String(XMLUtil.getByteXml(layer.getDataset().getDomDataset()), "UTF-8"));
		return file;
	}
}
