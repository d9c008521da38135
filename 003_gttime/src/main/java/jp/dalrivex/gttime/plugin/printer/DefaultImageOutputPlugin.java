/*
 * Carries out the image output actions that the output dialog offers. initPlugin loads the printer
 * and writer plugins and creates the dialog, so it must run (through the base initPlugin(T2Map))
 * before any other method. Print, file write, clipboard copy and preview each render the given
 * time axis and layer data through a new DefaultLayerPainter. The rendered result is handed to the
 * first printer plugin, to a writer plugin with a file the user chooses, to the system clipboard,
 * or to a preview dialog. Failures are shown as localized message dialogs and logged.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.print.PrintException;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapFileChooser;
import jp.dalrivex.gttime.plugin.ImagePrinterPlugin;
import jp.dalrivex.gttime.plugin.ImageWriterPlugin;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.LayerPainter;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default Image output plugin
 * 
 */
public class DefaultImageOutputPlugin extends AbstractImageOutputPlugin {

	// Logging instance
	private static Log log = LogFactory.getLog(DefaultImageOutputPlugin.class);

	// Plugin resource manager
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			DefaultImageOutputPlugin.class, T2Map.LOCALE);

	// List of Image printer plugin
	private List<ImagePrinterPlugin> printerList;

	// List of Image writer plugin
	private List<ImageWriterPlugin> writerList;

	// ImageOutputDialog
	private JDialog dialog;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initPlugin() {
		// The plugin type names used to query the plugin manager come from resource keys, not from
		// constants.
		printerList = loadPlugin(ImagePrinterPlugin.class, rmgr
				.getString("plugin.printer.type"));
		writerList = loadPlugin(ImageWriterPlugin.class, rmgr
				.getString("plugin.writer.type"));
		// Dialog initialize.
		dialog = new ImageOutputDialog(getT2Map(), this);
	}

	// Get Plugin
	private <T> List<T> loadPlugin(Class<T> clazz, String type) {
		PluginManager pm = T2Map.getPluginManager();
		List<T> list = new ArrayList<T>();
		// Each entry returned by getPlugins is cast to a Hashtable of properties. Entries without
		// a "class" property are skipped, instances that are not of clazz are dropped silently,
		// and creation errors are logged and skipped. The result can therefore be empty.
		for (Object obj : pm.getPlugins(type)) {
			Hashtable<?, ?> properties = (Hashtable<?, ?>) obj;
			Object className = properties.get("class");
			if (className != null) {
				try {
					Object plugin = pm.newInstance(className.toString());
					if (clazz.isInstance(plugin)) {
						list.add(clazz.cast(plugin));
					}
				} catch (PluginManagerException e) {
					log.error(e, e);
				}
			}
		}
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void output() {
		// Show image output dialog
		if (T2Map.getProject() != null) {
			dialog.setVisible(true);
		} else {
			showDialog(JOptionPane.WARNING_MESSAGE, "output.title",
					"output.noproject.message");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LayerData[] getLayerDatas() {
		// The list is rebuilt from the current project and layer panel on every call, so it
		// reflects the view at that moment.
		return DatasetListForImagePrinter.getArray(T2Map.getProject(),
				getT2Map().getLayerPanel());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeAxisIF getTimeAxisData() {
		return getT2Map().getTimeAxisData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getWriterFileSuffixes() {
		List<String> list = new ArrayList<String>();
		// Joins the suffixes of all writers in load order. Null arrays are skipped and duplicates
		// across writers are kept.
		for (ImageWriterPlugin p : writerList) {
			String[] suffixes = p.getWriterFileSuffixes();
			if (suffixes != null) {
				for (String s : suffixes) {
					list.add(s);
				}
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension getLayerViewSize() {
		return getT2Map().getLayerPanel().getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean printImage(TimeAxisIF axis, LayerData[] data) {
		boolean b = false;
		ImagePrinterPlugin plugin = null;
		// Only the first loaded printer plugin is ever used; the loop exits on its first pass.
		for (ImagePrinterPlugin p : printerList) {
			plugin = p;
			break;
		}
		if (plugin != null) {
			// Distinguishes three outcomes: no plugin loaded, no usable print service, or an
			// attempt to print. Only a print call that returns true makes the result true.
			if (plugin.isPrintEnabled()) {
				LayerPainter painter = new DefaultLayerPainter(axis, data, T2Map
						.getPluginManager());
				try {
					b = plugin.print(painter);
				} catch (PrintException e) {
					showDialog("print.title", "print.error.message", e);
					log.error(e, e);
				}
			} else {
				showDialog("print.title", "print.noservice.message");
			}
		} else {
			showDialog("print.title", "print.noplugin.message");
		}
		return b;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean writeImageFile(TimeAxisIF axis, LayerData[] data, String type) {
		boolean b = false;
		ImageWriterPlugin plugin = null;
		// Picks the first writer that accepts the type, so load order decides between writers
		// claiming the same format.
		for (ImageWriterPlugin p : writerList) {
			if (p.isWritableFileFormat(type)) {
				plugin = p;
				break;
			}
		}
		if (plugin != null) {
			File f = getSaveFile(plugin, type);
			// A null file means the user cancelled the chooser. The method then returns false
			// without any message.
			if (f != null) {
				LayerPainter painter = new DefaultLayerPainter(axis, data, T2Map
						.getPluginManager());
				try {
					b = plugin.write(painter, type, f);
				} catch (IOException e) {
					log.error(e, e);
				}
				// The error dialog appears both when write throws IOException and when it returns
				// false.
				if (!b) {
					showDialog("file.title", "file.error.message", f);
				}
			}
		} else {
			showDialog("file.title", "file.noplugin.message");
			log.warn("Can't get " + type + " writer plugin.");
		}
		return b;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean copyToClipboard(TimeAxisIF axis, LayerData[] data) {
		LayerPainter p = new DefaultLayerPainter(axis, data, T2Map.getPluginManager());
		// T2Map is passed as the clipboard owner. The method returns true whenever setContents
		// returns without throwing.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
				TransferableDataHandler.getImage(p.getImage()), getT2Map());
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void previewImage(TimeAxisIF axis, LayerData[] data) {
		LayerPainter p = new DefaultLayerPainter(axis, data, T2Map.getPluginManager());
		// The preview is owned by the output dialog and sized to the current layer view.
		JDialog d = new ImagePreviewDialog(dialog, p.getImage());
		d.setSize(getLayerViewSize());
		d.setVisible(true);
	}

	// Get save file
	private File getSaveFile(ImageWriterPlugin plugin, String type) {
		File f = null;
		JFileChooser fc = new T2MapFileChooser();
		String[] sfx = plugin.getWriterFileSuffixAliases(type);
		String dsp = plugin.getWriterFileDescription(type);
		fc.setFileFilter(new ExtensionFileFilter(sfx, dsp));
		// Loops until a file is accepted or the user cancels. Declining to overwrite sets f back
		// to null, which reopens the chooser.
		while (f == null && fc.showSaveDialog(getT2Map()) == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
			// A dot at index 0 or no dot at all means there is no extension, so the type is
			// appended. "chart" with type "png" becomes "chart.png", and ".png" becomes
			// ".png.png".
			if (f.getName().lastIndexOf('.') <= 0) {
				f = new File(f.getParent(), f.getName() + "." + type);
			}
			if (f.exists()) {
				int rval = JOptionPane.showConfirmDialog(getT2Map(), rmgr.format(
						"file.overwrite.message", f), rmgr.getString("file.title"),
						JOptionPane.YES_NO_OPTION);
				if (rval != JOptionPane.YES_OPTION) {
					f = null;
				}
			}
		}
		return f;
	}

	// Show message dialog
	private void showDialog(String titleKey, String messageKey, Object... o) {
		// Convenience form that always uses ERROR_MESSAGE. The trailing arguments fill the
		// placeholders of the message resource.
		showDialog(JOptionPane.ERROR_MESSAGE, titleKey, messageKey, o);
	}

	// Show message dialog
	private void showDialog(int type, String titleKey, String messageKey, Object... o) {
		String title = rmgr.getString(titleKey);
		String message = rmgr.format(messageKey, o);
		JOptionPane.showMessageDialog(getT2Map(), message, title, type);
	}

}
