/*
 * Imports the CSV sample as a titled layer and saves it through the File menu into a temporary
 * folder. It then checks which files appear and that reopening the saved project gives the same
 * records. The application is started once for every test, so state left by one test stays for the
 * next. The first two tests end by removing the first sub-project of the shared project.
 */
package jp.dalrivex.gttime.plugin.io;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.approve;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.chooser;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.dataset;
import static jp.dalrivex.gttime.Gui.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.ImportPluginTest;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Save and File > Save As... of a project holding a CSV-imported layer.
 */
public class FileSavePluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests of the class and started once in start, so one test's layers and
	 * projects remain when the next test runs.
	 */
	private static T2Map t2map;

	@BeforeClass
	public static void start() throws Exception {
		t2map = Gui.start();
	}

	@Test
	public void saveWritesGtsGtmAndRecordsThatOpenTheSame() throws Exception {
		DatasetIF layer = importCsv("Saved layer");
		File gts = new File(tmp.getRoot(), "saved.gts");
		Gui.menu(t2map, "File", "Save");
		// The first Save shows a chooser; the layer files are written beside the .gts and named
		// after the layer title, with .gtm and .xml.
		approve(chooser(gts));
		assertTrue(new File(tmp.getRoot(), "Saved layer.gtm").exists());
		assertTrue(new File(tmp.getRoot(), "Saved layer.xml").exists());
		// A second Save asks nothing and rewrites the same files.
		Gui.menu(t2map, "File", "Save");
		assertFalse(ImportPluginTest.showing("JDialog"));
		assertSameLayer(layer, FileOpenPluginTest.open(t2map, gts));
		// Removes the first sub-project of the shared project before the next test runs.
		T2Map.getProject().removeProject(T2Map.getProject().getProjects()[0]);
	}

	@Test
	public void saveAsTmsOpensTheSame() throws Exception {
		DatasetIF layer = importCsv("Tms layer");
		File tms = new File(tmp.getRoot(), "saved.tms");
		Gui.menu(t2map, "File", "Save As...");
		approve(chooser(tms));
		// Saving as .tms writes the layer file as .tmm instead of .gtm.
		assertTrue(new File(tmp.getRoot(), "Tms layer.tmm").exists());
		assertSameLayer(layer, FileOpenPluginTest.open(t2map, tms));
		T2Map.getProject().removeProject(T2Map.getProject().getProjects()[0]);
	}

	/** Save As writes copies and leaves each layer naming its own files, which its next Save writes. */
	@Test
	public void saveAsLeavesTheLayersOwnMetadata() throws Exception {
		Gui.menu(t2map, "File", "Open/Import", "Layer...");
		approve(chooser(sample("files-a.gtm")));
		DatasetIF layer = dataset("Files dataset");
		// The layer's metadata as UTF-8 XML before Save As; it is compared after Save As to show
		// it is unchanged.
		String metadata = new String(XMLUtil.getByteXml(layer.getDomDataset()), "UTF-8");
		Gui.menu(t2map, "File", "Save As...");
		approve(chooser(new File(tmp.getRoot(), "copy.gts")));
		assertTrue(new File(tmp.getRoot(), "Files dataset.xml").exists());
		assertEquals(metadata, new String(XMLUtil.getByteXml(layer.getDomDataset()), "UTF-8"));
	}

	private static DatasetIF importCsv(String title) throws Exception {
		Gui.menu(t2map, "File", "Import", "Layer...");
		JFileChooser chooser = chooser(sample("files-a.csv"));
		// The first text field found in the chooser is set to the title, and dataset(title) then
		// finds the imported layer by that title.
		Gui.edt(() -> Gui.find(chooser, JTextField.class).setText(title));
		approve(chooser);
		return dataset(title);
	}

	/** The layer of the same title in the opened project has the same records: dates, zones, places, events. */
	static void assertSameLayer(DatasetIF layer, ProjectIF opened) throws Exception {
		// If no dataset has the title, same stays null and the record comparison throws
		// NullPointerException; if several match, the last one is used.
		DatasetIF same = null;
		for (DatasetIF d : opened.getDatasets()) {
			if (d.getTitle().equals(layer.getTitle())) {
				same = d;
			}
		}
		ImportPluginTest.assertSameRecords(layer.getRecords(), same.getRecords());
	}
}
