package jp.dalrivex.gttime.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.ExtensionFileSaveChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes one layer to an image file chosen by the user (layer menu: Export &gt; image).
 */
public class ImageExporter {

	private static final Log log = LogFactory.getLog(ImageExporter.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(ImageExporter.class, T2Map.LOCALE);

	/** The layer to draw; may be null, then nothing is written. */
	private LayerPlugin layer = null;

	/** Default file name, without extension. */
	private String title = null;

	/**
	 * @param layer the layer to draw, already sized and initialised
	 * @param title default file name
	 */
	public ImageExporter(LayerPlugin layer, String title) {
		this.layer = layer;
		this.title = title;
	}

	/**
	 * Asks for a file and an image format, draws the layer and writes it.
	 */
	public void imageSave() {
		if (layer == null) {
			return;
		}
		ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(title);
		ExtensionFileFilter first = null;
		for (String ext : rmgr.getStrings("image.formats")) {
			ExtensionFileFilter filter = new ExtensionFileFilter(ext, rmgr.format("filter.description", ext));
			chooser.addChoosableFileFilter(filter);
			if (first == null) {
				first = filter;
			}
		}
		// The first format in "image.formats" is preselected.
		chooser.setFileFilter(first);

		if (chooser.showSaveDialog(layer.getT2Map()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		// The extension of the chosen filter serves both as the file suffix and as the ImageIO
		// format name.
		String ext = ((ExtensionFileFilter) chooser.getFileFilter()).getExt();
		// The check ignores case: "map.PNG" is kept as it is, while "map" becomes "map.png".
		if (!file.getName().toLowerCase().endsWith("." + ext)) {
			file = new File(file.getParentFile(), file.getName() + "." + ext);
		}

		// There is no alpha channel, and pixels the layer leaves unpainted stay black.
		BufferedImage image = new BufferedImage(layer.getWidth(), layer.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		layer.paint(g);
		g.dispose();

		boolean written = false;
		try {
			// write returns false when ImageIO has no writer for the format, which shows the same
			// error dialog as an IOException.
			written = ImageIO.write(image, ext, file);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		if (!written) {
			JOptionPane.showMessageDialog(layer.getT2Map(), rmgr.format("error.message", file.getPath()),
					rmgr.getString("error.title"), JOptionPane.ERROR_MESSAGE);
		}
	}
}
