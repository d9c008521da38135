/*
 * Saves a .gts project as .tms when its layer lies one folder above it, then reopens the .tms and
 * checks the layer's three records. The sample layer files are copied to the temporary root. The
 * .gts text is written into sub/p.gts with its layer reference changed to ../files-a.gtm.
 */
package jp.dalrivex.gttime.plugin.io;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.assertThreeRecords;
import static jp.dalrivex.gttime.Gui.sample;

import java.io.File;
import java.nio.file.Files;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.ProjectIF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectSaveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A layer at "../x.gtm" of a project saved as .tms goes to "../x.tmm", where the .tms names it. */
	@Test
	public void savesTmsLayersBesideTheirRelativePaths() throws Exception {
		File sub = tmp.newFolder("sub");
		for (String name : new String[] { "files-a.gtm", "files-a.xml" }) {
			Files.copy(sample(name).toPath(), new File(tmp.getRoot(), name).toPath());
		}
		String gts = new String(Files.readAllBytes(sample("files-a.gts").toPath()), "UTF-8");
		// Only the exact element text >files-a.gtm< is replaced, so the reference becomes relative
		// to sub.
		Files.write(new File(sub, "p.gts").toPath(), gts.replace(">files-a.gtm<", ">../files-a.gtm<").getBytes("UTF-8"));
		T2Map t2map = Gui.start(new File(sub, "p.gts").getPath());
		// Saved directly into sub as p.tms, without the menu or a chooser.
		new ProjectSave().saveProject(T2Map.getProject(), sub, "p.tms");
		ProjectIF opened = FileOpenPluginTest.open(t2map, new File(tmp.getRoot(), "sub/p.tms"));
		assertThreeRecords(opened.getDatasets()[0].getRecords());
	}
}
