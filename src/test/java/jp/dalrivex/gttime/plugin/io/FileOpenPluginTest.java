/*
 * Checks that a project read from a .tms file matches the same project read from a .gts file: the
 * title, one layer of the same title with the same three records, and the same start. The open
 * helper goes through File > Open/Import > Project..., approves the chooser with the file, and
 * returns the last of the current project's sub-projects. The save tests reuse it.
 */
package jp.dalrivex.gttime.plugin.io;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.approve;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.assertThreeRecords;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.chooser;
import static jp.dalrivex.gttime.Gui.sample;
import static org.junit.Assert.assertEquals;

import java.io.File;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.ProjectIF;

import org.junit.Test;

public class FileOpenPluginTest {

	@Test
	public void opensTmsWithItsTmmLayersAsTheMatchingGts() throws Exception {
		T2Map t2map = Gui.start();
		ProjectIF gts = open(t2map, sample("files-a.gts"));
		ProjectIF tms = open(t2map, sample("files-a.tms"));
		assertEquals(gts.getTitle(), tms.getTitle());
		assertEquals(1, tms.getDatasets().length);
		assertEquals(gts.getDatasets()[0].getTitle(), tms.getDatasets()[0].getTitle());
		assertThreeRecords(gts.getDatasets()[0].getRecords());
		assertThreeRecords(tms.getDatasets()[0].getRecords());
		assertEquals(gts.getStartDatetime(), tms.getStartDatetime());

		// A layer opened next joins the two projects.
		Gui.menu(t2map, "File", "Open/Import", "Layer...");
		// After a layer is opened, the top project lists the two opened projects and one dataset
		// at its own level.
		approve(chooser(sample("files-a.gtm")));
		assertEquals(2, T2Map.getProject().getProjects().length);
		assertEquals(1, T2Map.getProject().getDatasets().length);
	}

	/** File > Open/Import > Project...: the opened project is added last to the current one. */
	static ProjectIF open(T2Map t2map, File file) throws Exception {
		Gui.menu(t2map, "File", "Open/Import", "Project...");
		approve(chooser(file));
		ProjectIF[] projects = T2Map.getProject().getProjects();
		return projects[projects.length - 1];
	}
}
