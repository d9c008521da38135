/*
 * Writes layer images through ImageIO. A static initializer runs once per class load and builds
 * the lowercased, de-duplicated list of ImageIO writer format names. It also builds the suffix
 * list offered to users: the "writable.file.suffixes" resource filtered to supported names, or
 * every supported name when that resource is absent. Per-format aliases and descriptions are read
 * from resource keys built from the format name.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.ImageWriterPlugin;
import jp.dalrivex.gttime.plugin.LayerPainter;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image writer plugin
 * 
 */
public class DefaultImageWriterPlugin implements ImageWriterPlugin {

	// Logging instance
	private static Log log = LogFactory.getLog(DefaultImageWriterPlugin.class);

	// Plugin resource manager
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			DefaultImageWriterPlugin.class, T2Map.LOCALE);

	// Writable file suffix list
	private static List<String> fileSuffixList;

	// Supported file suffix list
	private static List<String> supportSuffixList;

	static {
		fileSuffixList = new ArrayList<String>();
		supportSuffixList = new ArrayList<String>();
		for (String s : ImageIO.getWriterFormatNames()) {
			s = s.toLowerCase();
			if (!supportSuffixList.contains(s)) {
				supportSuffixList.add(s);
			}
		}
		/*
		 * Support default writer file suffixes
		 */
		if (rmgr.hasResource("writable.file.suffixes")) {
			for (String s : rmgr.getStrings("writable.file.suffixes")) {
				s = s.toLowerCase();
				// Configured suffixes that ImageIO cannot write are logged and left out, and
				// repeats are added only once.
				if (supportSuffixList.contains(s)) {
					if (!fileSuffixList.contains(s)) {
						fileSuffixList.add(s);
					}
				} else {
					log.warn("'" + s + "' not supported.");
				}
			}
		} else {
			/*
			 * Support all writer file suffixes
			 */
			fileSuffixList = supportSuffixList;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getWriterFileSuffixes() {
		return fileSuffixList.toArray(new String[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getWriterFileSuffixAliases(String formatName) {
		String key = "file.suffix.alias." + formatName;
		List<String> list = new ArrayList<String>();
		// The format name always comes first, followed by any configured aliases. "jpg" with an
		// alias "jpeg" gives ["jpg", "jpeg"].
		list.add(formatName);
		if (rmgr.hasResource(key)) {
			for (String s : rmgr.getStrings(key)) {
				list.add(s);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getWriterFileDescription(String formatName) {
		String key = "file.description." + formatName;
		// Returns null when no description resource exists for the format.
		String s = null;
		if (rmgr.hasResource(key)) {
			s = rmgr.getString(key);
		}
		return s;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isWritableFileFormat(String formatName) {
		// The check is case-insensitive and runs against every supported format, not the filtered
		// suffix list. A format left out of the offered suffixes can still be written.
		return supportSuffixList.contains(formatName.toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean write(LayerPainter p, String formatName, File output)
			throws IOException {
		// ImageIO.write returns false when no writer matches formatName, and the caller treats
		// that as a failure.
		return ImageIO.write(p.getImage(), formatName, output);
	}
}
