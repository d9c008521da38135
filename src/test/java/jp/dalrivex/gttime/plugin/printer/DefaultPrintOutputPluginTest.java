package jp.dalrivex.gttime.plugin.printer;

import static jp.dalrivex.gttime.plugin.printer.DefaultImageOutputPluginTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultPrintOutputPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The stand-in print service (stubs/printservice) writes each printed page as a PNG file. */
	@Test
	public void printsTheLayersPageByPage() throws Exception {
		// Set before start so the print service writes its pages into the temporary folder.
		System.setProperty("printservice.dir", folder.getRoot().getPath());
		T2Map t2map = Gui.start(sample("analysis.gts"));
		Gui.menu(t2map, "File", "Print...");
		Window w = Gui.window("ImageOutputDialog");
		Gui.press(w, "Output");
		Window service = Gui.window("ServiceDialog");
		Gui.press(service, "Print");
		// Job numbers count from 1 across the JVM, so this expects the first print job of the run.
		File page1 = new File(folder.getRoot(), "print-1-page-1.png");
		for (int i = 0; i < 100 && w.isShowing(); i++) {
			Thread.sleep(50);
		}
		BufferedImage image = ImageIO.read(page1);
		// Letter paper at 72 pixels per inch; the layers are wider than one page and go on a second
		assertEquals(612, image.getWidth());
		assertTrue(new File(folder.getRoot(), "print-1-page-2.png").exists());
		// Only the two page files are written.
		assertEquals(2, folder.getRoot().list().length);
	}
}
