/*
 * Carries out image output for the open project. It loads printer and writer plugins once, shows
 * the output dialog, and handles its requests to print, save to a file, copy to the clipboard or
 * preview. Each request builds a new DefaultLayerPainter from the given time axis and layer data.
 * That painter is handed to the chosen plugin or rendered to an image. initPlugin must run before
 * output, printImage, writeImageFile or getWriterFileSuffixes, which use the dialog and the plugin
 * lists. Failures are reported in localized message dialogs and logged.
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

public class DefaultPrintOutputPlugin extends AbstractImageOutputPlugin {

	private static Log log = LogFactory.getLog(DefaultPrintOutputPlugin.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultPrintOutputPlugin.class, T2Map.LOCALE);

	private List<ImagePrinterPlugin> printerList;
	private List<ImageWriterPlugin> writerList;
	private JDialog dialog;
	
	@Override
	protected void initPlugin() {
		// Plugin type names come from the resource bundle, and each list keeps the order the
		// manager returns.
		printerList = loadPlugin(ImagePrinterPlugin.class, rmgr.getString("plugin.printer.type"));
		writerList  = loadPlugin(ImageWriterPlugin.class,  rmgr.getString("plugin.writer.type"));
		dialog = new ImageOutputDialog(getT2Map(), this);
	}

	private <T> List<T> loadPlugin(Class<T> clazz, String type) {

		PluginManager pm = T2Map.getPluginManager();

		List<T> list = new ArrayList<T>();

		// Each registered entry of the type is instantiated from its class key. Entries without
		// that key are skipped and failures are logged. Instances that are not of clazz are
		// dropped silently, so the list may be empty.
		ArrayList<?> v = pm.getPlugins(type);
		for (Object obj : v) {
			Hashtable<?,?> h = (Hashtable<?,?>) obj;
			Object o = h.get("class");
			if (o != null) {
				try {
					Object plugin = pm.newInstance(o.toString());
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

	@Override
	public void output() {
		// Without an open project the output dialog stays hidden and a warning appears instead.
		if (T2Map.getProject() != null) {
			dialog.setVisible(true);
		} else {
			showDialog(JOptionPane.WARNING_MESSAGE, "output.title", "output.noproject.message");
		}
	}

	@Override
	public LayerData[] getLayerDatas() {
		return DatasetListForImagePrinter.getArray(T2Map.getProject(), getT2Map().getLayerPanel());
	}

	@Override
	public TimeAxisIF getTimeAxisData() {
		return getT2Map().getTimeAxisData();
	}

	@Override
	public String[] getWriterFileSuffixes() {
		
		// Gathers the suffixes of every writer in load order, keeping duplicates and skipping null
		// arrays; writers returning {emf} and {png, jpg} give {emf, png, jpg}.
		List<String> list = new ArrayList<String>();
		
		for (ImageWriterPlugin p : writerList) {
			String[] strs = p.getWriterFileSuffixes();
			if (strs != null) {
				for (String s : strs) {
					list.add(s);
				}
			}
		}
		
		return list.toArray(new String[0]);
	}

	@Override
	public Dimension getLayerViewSize() {
		return getT2Map().getLayerPanel().getSize();
	}

	@Override
	public boolean printImage(TimeAxisIF axis, LayerData[] datas) {
		
		boolean b = false;
		
		ImagePrinterPlugin plugin = null;

		// only the first printer plugin is used
		for (ImagePrinterPlugin p : printerList) {
			plugin = p;
			break;
		}
		
		// Returns false when there is no printer plugin, when printing is disabled, or when print
		// throws; each case shows its own error dialog.
		if (plugin != null) {
			if (plugin.isPrintEnabled()) {
				LayerPainter painter = new DefaultLayerPainter(axis, datas, T2Map.getPluginManager());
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

	@Override
	public boolean writeImageFile(TimeAxisIF axis, LayerData[] datas, String type) {

		boolean b = false;
		
		ImageWriterPlugin plugin = null;
		
		// The first writer that accepts the format name is used.
		for (ImageWriterPlugin p : writerList) {
			if (p.isWritableFileFormat(type)) {
				plugin = p;
				break;
			}
		}
		
		if (plugin != null) {
			File f = getSaveFile(plugin, type);
			// A cancelled file choice returns false without any message.
			if (f != null) {
				LayerPainter painter = new DefaultLayerPainter(axis, datas, T2Map.getPluginManager());
				try {
					b = plugin.write(painter, type, f);
				} catch (IOException e) {
					log.error(e, e);
				}
				// An IOException leaves b false, so it also reaches the error dialog that names
				// the file.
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

	@Override
	public boolean copyToClipboard(TimeAxisIF axis, LayerData[] datas) {
		LayerPainter p = new DefaultLayerPainter(axis, datas, T2Map.getPluginManager());
		// getImage paints through the progress dialog, and the main window is passed as the
		// clipboard owner; true is returned even if painting was cancelled.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(TransferableDataHandler.getImage(p.getImage()), getT2Map());
		return true;
	}

	@Override
	public void previewImage(TimeAxisIF axis, LayerData[] datas) {
		LayerPainter p = new DefaultLayerPainter(axis, datas, T2Map.getPluginManager());
		// The preview is owned by the output dialog and sized to the on-screen layer panel, not to
		// the image.
		JDialog d = new ImagePreviewDialog(dialog, p.getImage());
		d.setSize(getLayerViewSize());
		d.setVisible(true);
	}
	
	private File getSaveFile(ImageWriterPlugin plugin, String type) {
		File f = null;
		JFileChooser fc = new T2MapFileChooser();
		String[] sfx = plugin.getWriterFileSuffixAliases(type);
		String dsp = plugin.getWriterFileDescription(type);
		fc.setFileFilter(new ExtensionFileFilter(sfx, dsp));
		// Repeats until a file is accepted or the chooser is cancelled, so declining an overwrite
		// reopens the chooser.
		while (f == null && fc.showSaveDialog(getT2Map()) == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
			// A name with no dot, or only a leading one, gets the format name appended: map
			// becomes map.emf for type emf, and .hidden becomes .hidden.emf.
			if (f.getName().lastIndexOf('.') <= 0) {
				f = new File(f.getParent(), f.getName() + "." + type);
			}
			if (f.exists()) {
				int rval = JOptionPane.showConfirmDialog(getT2Map(), rmgr.format("file.overwrite.message", f), rmgr.getString("file.title"), JOptionPane.YES_NO_OPTION);
				if (rval != JOptionPane.YES_OPTION) {
					f = null;
				}
			}
		}
		return f;
	}

	private void showDialog(String titleKey, String messageKey, Object... o) {
		// Error-level shortcut; the extra arguments are substituted into the localized message.
		showDialog(JOptionPane.ERROR_MESSAGE, titleKey, messageKey, o);
	}
	
	private void showDialog(int type, String titleKey, String messageKey, Object... o) {
		String title = rmgr.getString(titleKey);
		String message = rmgr.format(messageKey, o);
		JOptionPane.showMessageDialog(getT2Map(), message, title, type);
	}

}
