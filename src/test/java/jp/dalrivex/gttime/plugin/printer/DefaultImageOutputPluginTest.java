/*
 * Drives the Image output dialog on the analysis sample through four outputs: PNG to a file, EMF
 * to a file, an image to the system clipboard, and a preview. open opens the dialog from the File
 * menu each time. save approves the shown file chooser with a file, polls until the dialog closes,
 * and returns the path written. sample gives a sample's path and is shared with the print test.
 */
package jp.dalrivex.gttime.plugin.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultImageOutputPluginTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesPngAndEmfCopiesToTheClipboardAndPreviews() throws Exception {
		T2Map t2map = Gui.start(sample("analysis.gts"));
		Window w = open(t2map);
		List<JTextField> fields = Gui.findAll(w, JTextField.class);
		// Month 13 is not a valid date.
		fields.get(0).setText("1989-13-01");
		Gui.press(w, "Output");
		// a bad date is refused and the dialog stays open
		assertTrue(w.isShowing());
		fields.get(0).setText("1989-01-01");
		Gui.find(w, JComboBox.class).setSelectedItem("png");
		Gui.press(w, "Output");
		File png = save(w, new File(folder.getRoot(), "layers"));
		BufferedImage image = ImageIO.read(png);
		// The PNG's width equals the number in the third text field.
		assertEquals(Integer.parseInt(fields.get(2).getText()), image.getWidth());

		w = open(t2map);
		Gui.find(w, JComboBox.class).setSelectedItem("emf");
		Gui.press(w, "Output");
		File emf = save(w, new File(folder.getRoot(), "layers.emf"));
		// an enhanced metafile carries the signature " EMF" at byte 40
		byte[] bytes = Files.readAllBytes(emf.toPath());
		assertArrayEquals(" EMF".getBytes("US-ASCII"), Arrays.copyOfRange(bytes, 40, 44));
		// the layers' titles, with no note of hidden records: every record is drawn
		String text = new String(bytes, "UTF-16LE");
		assertTrue(text.contains("Mask"));
		assertFalse(text.contains("not shown"));

		w = open(t2map);
		Gui.press(w, "Clipboard");
		Gui.press(w, "Output");
		// Clipboard output writes no file, so the dialog closing, within about five seconds, marks
		// it done.
		for (int i = 0; i < 100 && w.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));

		w = open(t2map);
		Gui.press(w, "Preview");
		Window preview = Gui.window("ImagePreviewDialog");
		// The preview shows the image as the icon of a label.
		assertNotNull(Gui.find(preview, JLabel.class).getIcon());
		Gui.press(preview, "Close");
		Gui.press(w, "Cancel");
	}

	private static Window open(T2Map t2map) throws Exception {
		Gui.menu(t2map, "File", "Image output...");
		return Gui.window("ImageOutputDialog");
	}

	/** Chooses the file in the save dialog and waits until it is written. */
	static File save(Window dialog, File file) throws Exception {
		final JFileChooser c = Gui.shown(JFileChooser.class);
		Gui.edt(() -> {
			c.setSelectedFile(file);
			c.approveSelection();
		});
		// A name with no dot gets .png added, so "layers" above is read back as layers.png; a name
		// with a dot, such as layers.emf, is used as it is.
		File written = file.getName().contains(".") ? file : new File(file.getPath() + ".png");
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		// idle waits for the event queue after the dialog closes, before the file is read.
		Gui.idle();
		return written;
	}

	static String sample(String name) throws Exception {
		return Gui.sample(name).getPath();
	}
}
