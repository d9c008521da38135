/*
 * Opens the main window with a sample file and exports its first layer through the layer's pop-up
 * menu, first as a file and then to the clipboard. Each export opens the menu as a right click
 * does and clicks the item without waiting, because the item can open a modal file chooser.
 */
package jp.dalrivex.gttime.image;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerPlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageExporterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportsALayerAsAnImageFileAndToTheClipboard() throws Exception {
		T2Map t2map = Gui.start(Gui.sample("analysis.gts").getPath());
		LayerPlugin layer = Gui.find(t2map.getContentPane(), LayerPlugin.class);
		exportItem(layer, "Image output...");
		File file = new File(folder.getRoot(), "layer-a");
		// The file chooser is set and approved on the event thread, and idle() then waits until
		// the export has run before the file is read back.
		final JFileChooser c = Gui.shown(JFileChooser.class);
		Gui.edt(() -> {
			c.setSelectedFile(file);
			c.approveSelection();
		});
		Gui.idle();
		// the first format, png, is added to a name without one
		assertEquals(layer.getWidth(), ImageIO.read(new File(folder.getRoot(), "layer-a.png")).getWidth());

		exportItem(layer, "Copy to clipboard");
		Image image = null;
		// The system clipboard may fill only after a delay, so it is polled every 50 ms, up to 100
		// times, or about five seconds.
		for (int i = 0; i < 100 && image == null; i++) {
			Thread.sleep(50);
			if (Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				image = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
			}
		}
		assertEquals(layer.getHeight(), image.getHeight(null));
	}

	/** Opens the layer's pop-up menu as a right click does and chooses Export > item. */
	private static void exportItem(final LayerPlugin layer, String text) throws Exception {
		Gui.edt(() -> layer.showPopupMenu(new MouseEvent(layer, MouseEvent.MOUSE_CLICKED, 0, 0, 20, 20, 1, false, MouseEvent.BUTTON3)));
		// Showing the pop-up makes it the first element of the selected menu path, which is how it
		// is found here.
		JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		for (MenuElement e : popup.getSubElements()) {
			if (e instanceof JMenu && "Export".equals(((JMenu) e).getText())) {
				for (java.awt.Component item : ((JMenu) e).getMenuComponents()) {
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
						// A click through later() does not wait, so a modal dialog that the item
						// opens cannot block the test; idle() then lets the click run.
						Gui.later(((JMenuItem) item)::doClick);
						Gui.idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no item " + text);
	}
}
