package jp.dalrivex.gttime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import jp.dalrivex.gttime.plugin.AnalizePlugin;
import jp.dalrivex.gttime.plugin.ImageOutputPlugin;
import jp.dalrivex.gttime.plugin.MaskAnalyzePlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.SavePlugin;
import jp.dalrivex.gttime.plugin.SearchPlugin;
import jp.dalrivex.gttime.preferences.PreferencesDialog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main menu of the application window.
 * <p>
 * File (open/import, save, save as, image output plug-ins, preferences, exit), Analyze (the
 * AnalizePlugin, MaskAnalyzePlugin and SearchPlugin entries of the plug-in manager) and Help
 * (about). Every top-level component is a JMenu: T2Map.setProject enables all menus and their
 * direct items, so the items that need a project start disabled. Plug-ins are created when their
 * item is chosen, since the project and the layers only exist then.
 * </p>
 */
public class T2MapMenuBar extends JMenuBar {

	private static final long serialVersionUID = 1L;

	/** Logger */
	private static Log log = LogFactory.getLog(T2MapMenuBar.class);

	/** Resource manager */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);

	/** Main window */
	private T2Map t2map = null;

	/** Plug-in manager */
	private PluginManager pluginManager = null;

	/**
	 * Constructor. Builds the menus; the window's panels need not exist yet.
	 * @param t2map main window
	 */
	public T2MapMenuBar(T2Map t2map) {
		this.t2map = t2map;
		this.pluginManager = T2Map.getPluginManager();

		add(createFileMenu());
		add(createAnalyzeMenu());
		add(createHelpMenu());
	}

	/**
	 * File menu.
	 */
	private JMenu createFileMenu() {
		JMenu menu = new JMenu(rmgr.getString("menu.file"));

		FileImportMenu fim = new FileImportMenu(t2map, null, true);
		menu.add(fim.getOpenImportMenu());
		menu.add(fim.getImportMenu());
		menu.addSeparator();

		menu.add(createSaveItem());
		menu.add(new FileSaveMenu(t2map, null).getSaveAsMenu());

		ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins(ImageOutputPlugin.class.getSimpleName());
		if (plugins.size() > 0) {
			menu.addSeparator();
			for (int i = 0; i < plugins.size(); i++) {
				menu.add(createImageOutputItem(plugins.get(i)));
			}
		}
		menu.addSeparator();

		JMenuItem item = new JMenuItem(rmgr.getString("menu.file.preferences"));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PreferencesDialog dialog = new PreferencesDialog();
				dialog.setT2Map(t2map);
				for (PluginPreferences p : T2Map.preferences) {
					// Fill the page from the stored values before the dialog sizes it.
					p.initValue();
					dialog.addPreference(p);
				}
				dialog.setVisible(true);
			}
		});
		menu.add(item);
		menu.addSeparator();

		item = new JMenuItem(rmgr.getString("menu.file.exit"));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				t2map.quit();
			}
		});
		menu.add(item);

		return menu;
	}

	/**
	 * Save item: saves the current project with the first SavePlugin.
	 */
	private JMenuItem createSaveItem() {
		JMenuItem item = new JMenuItem(rmgr.getString("menu.file.save"));
		// Enabled by T2Map.setProject.
		item.setEnabled(false);

		ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins(SavePlugin.class.getSimpleName());
		// The first registered save plug-in is used, as in FileSaveMenu.
		final String clazz = plugins.get(0).get("class");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug(clazz);
				try {
					SavePlugin plugin = (SavePlugin) pluginManager.newInstance(clazz);
					plugin.save(t2map, T2Map.getProject());
				} catch (PluginManagerException ex) {
					t2map.procError(ex);
				}
			}
		});
		return item;
	}

	/**
	 * Item of one image output plug-in (image file, print).
	 */
	private JMenuItem createImageOutputItem(Hashtable<String, String> plugin) {
		final String clazz = plugin.get("class");
		JMenuItem item = new JMenuItem(plugin.get("name"));
		item.setToolTipText(plugin.get("description"));
		// The output needs the layers of a project; enabled by T2Map.setProject.
		item.setEnabled(false);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug(clazz);
				try {
					Object obj = pluginManager.newInstance(clazz);
					if (obj instanceof ImageOutputPlugin) {
						ImageOutputPlugin p = (ImageOutputPlugin) obj;
						p.initPlugin(t2map);
						p.output();
					} else {
						log.error(clazz + " is not an ImageOutputPlugin.");
					}
				} catch (PluginManagerException ex) {
					t2map.procError(ex);
				}
			}
		});
		return item;
	}

	/**
	 * Analyze menu: one item per analysis, mask analysis and search plug-in.
	 */
	private JMenu createAnalyzeMenu() {
		JMenu menu = new JMenu(rmgr.getString("menu.analyze"));
		String[] types = {
				AnalizePlugin.class.getSimpleName(),
				MaskAnalyzePlugin.class.getSimpleName(),
				SearchPlugin.class.getSimpleName() };
		for (int t = 0; t < types.length; t++) {
			ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins(types[t]);
			if (plugins.size() > 0 && menu.getMenuComponentCount() > 0) {
				menu.addSeparator();
			}
			for (int i = 0; i < plugins.size(); i++) {
				menu.add(createAnalyzeItem(plugins.get(i)));
			}
		}
		return menu;
	}

	/**
	 * Item of one analysis plug-in. The kind is decided by the class of the instance.
	 */
	private JMenuItem createAnalyzeItem(Hashtable<String, String> plugin) {
		final String clazz = plugin.get("class");
		JMenuItem item = new JMenuItem(plugin.get("name"));
		item.setToolTipText(plugin.get("description"));
		// The analysis needs a project and its layers; enabled by T2Map.setProject.
		item.setEnabled(false);
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug(clazz);
				try {
					Object obj = pluginManager.newInstance(clazz);
					if (obj instanceof AnalizePlugin) {
						// init runs the analysis and adds the resulting datasets.
						((AnalizePlugin) obj).init(t2map, T2Map.getProject());
					} else if (obj instanceof MaskAnalyzePlugin) {
						MaskAnalyzePlugin p = (MaskAnalyzePlugin) obj;
						p.initPlugin(t2map);
						p.addDataset(p.analyze());
					} else if (obj instanceof SearchPlugin) {
						SearchPlugin p = (SearchPlugin) obj;
						p.init(t2map);
						p.setDatasets2Project(p.search());
					} else {
						log.error(clazz + " is not an analysis plug-in.");
					}
				} catch (PluginManagerException ex) {
					t2map.procError(ex);
				}
			}
		});
		return item;
	}

	/**
	 * Help menu.
	 */
	private JMenu createHelpMenu() {
		JMenu menu = new JMenu(rmgr.getString("menu.help"));
		JMenuItem item = new JMenuItem(rmgr.getString("menu.help.about"));
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AboutDialog dialog = new AboutDialog(t2map, true);
				dialog.setTitle(rmgr.format("about.title", T2Map.APPLICATION_NAME));
				dialog.setVersion(rmgr.format("about.version", T2Map.APPLICATION_NAME, T2Map.APPLICATION_VERSION));
				dialog.setCopyright(rmgr.format("about.copyright", T2Map.APPLICATION_COPY));
				dialog.setThirdParty(rmgr.getString("about.thirdparty"));
				dialog.setVisible(true);
			}
		});
		menu.add(item);
		return menu;
	}
}
