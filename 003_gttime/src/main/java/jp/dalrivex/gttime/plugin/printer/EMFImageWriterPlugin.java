/*
 * Writes the painted layers to a file as an EMF vector drawing through FreeHEP's EMFGraphics2D. It
 * offers one fixed suffix list from its resource bundle for every format name, and accepts a
 * format that matches one of those suffixes ignoring case.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.io.File;
import java.io.IOException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.ImageWriterPlugin;
import jp.dalrivex.gttime.plugin.LayerPainter;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

public class EMFImageWriterPlugin implements ImageWriterPlugin {

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(EMFImageWriterPlugin.class, T2Map.LOCALE);

	private static final String[] FILE_SUFFIXES = rmgr.getStrings("writable.file.suffixes");

	public String getWriterFileDescription(String formatName) {
		return rmgr.getString("file.description.emf");
	}

	public String[] getWriterFileSuffixAliases(String formatName) {
		return FILE_SUFFIXES;
	}

	public String[] getWriterFileSuffixes() {
		return FILE_SUFFIXES;
	}

	public boolean isWritableFileFormat(String formatName) {
		boolean b = false;
		// Stops at the first match, and an empty suffix list gives false.
		for (String s : FILE_SUFFIXES) {
			b = s.equalsIgnoreCase(formatName);
			if (b) {
				break;
			}
		}
		return b;
	}

	public boolean write(LayerPainter painter, String formatName, File output) throws IOException {
		// The canvas takes the painter's full size, and painting must sit between startExport and
		// endExport. Passing true makes each layer call setPaintAsNotImage, and the result is true
		// whenever no exception escapes.
		VectorGraphics g = new EMFGraphics2D(output, painter.getSize());
		g.startExport();
		painter.paint(g, true);
		g.endExport();
		return true;
	}
	
}
