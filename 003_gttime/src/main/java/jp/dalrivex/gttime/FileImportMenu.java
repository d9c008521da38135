/*
 * Builds menus whose items run plug-ins from the application's plug-in manager to bring data into
 * a project. getOpenImportMenu uses the private builder for ImportOpenPlugin entries and adds one
 * item tied to the file open plug-in. getImportMenu builds the same kind of menu for ImportPlugin
 * entries. Import plug-ins are created once, when a menu is built, and the file chooser of that
 * menu shares them; open plug-ins are created anew on each click. Data goes to the project given
 * at construction or to the application's current project, and errors go to the T2Map error
 * handler.
 */
package jp.dalrivex.gttime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.UIManager;

import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.ImportPlugin;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for generating a file import menu.
 */
public class FileImportMenu {

    /** Class for logging utilities. */
    private static Log log = LogFactory.getLog(T2MapMenuBar.class);

    /** Resource Manager */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);

    /** Plug-in manager */
    private PluginManager pluginManager = null;

    /** Object of the higher-level class.  */
    private T2Map t2map = null;

    /** Object of project class. */
    private ProjectIF project = null;

    /** Whether it is used for a file menu */
    private boolean forFileMenu = true;

    /**
     * Constructor
     * 
     * @param t2map
     * @param project
     * @param forFileMenu 
     */
    public FileImportMenu(T2Map t2map, ProjectIF project, boolean forFileMenu) {
        this.t2map = t2map;
        this.pluginManager = T2Map.getPluginManager();
        this.project = project;
        // In the layer import action, forFileMenu decides whether the current application project
        // or the constructor's project receives the data.
        this.forFileMenu = forFileMenu;
    }

    /**
     * Get the File menu and File menu's 'Open / Import Plug-in Menu'.
     * 
     * @return menu
     */
    public JMenu getOpenImportMenu() {
        // The menu starts from the ImportOpenPlugin builder, so its layer import item comes first
        // and the project item is added after it.
        JMenu menu = this.getImportMenu(rmgr.getString("menu.file.open.import"), "ImportOpenPlugin");

        JMenuItem item = new JMenuItem(rmgr.getString("menu.file.import.project"));
        menu.add(item);

        // A listener is added only for a registry entry whose class equals the file open plug-in.
        // If there is no such entry the item does nothing, and each matching entry adds one
        // listener.
        ArrayList<Hashtable<String, String>> plugins = this.pluginManager.getPlugins("OpenPlugin");
        for (int i = 0; i < plugins.size(); i++) {
            log.info(plugins.get(i).get("class"));
            if ("jp.dalrivex.gttime.plugin.io.FileOpenPlugin".equals(plugins.get(i).get("class"))) {
                item.addActionListener(new OpenActionListener(plugins.get(i).get("class")));
            }
        }

        return menu;
    }

    /**
     * {@link java.awt.event.ActionListener Action Listener} for implementation of the {@link jp.dalrivex.gttime.plugin.OpenPlugin Open Plug-in}.
     */
    class OpenActionListener implements ActionListener {

        /** Open plug-in class name */
        private String clazz = null;

        /**
         * Constructor 
         * @param clazz
         */
        public OpenActionListener(String clazz) {
            this.clazz = clazz;
        }

        /**
         * Opens a project with the plug-in and adds it to the current project, or sets it when there is none.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            log.debug(this.clazz);
            try {
                // A new plug-in is created and initialised on each click, so no state carries over
                // from one open to the next.
                OpenPlugin plugin = (OpenPlugin)FileImportMenu.this.pluginManager.newInstance(this.clazz);
                plugin.init(t2map, FileImportMenu.this.pluginManager);
                ProjectIF insertProject = plugin.open();
                if (insertProject != null) {
                    // A project given at construction time takes priority; otherwise the current
                    // application project is fetched each time.
                    if (FileImportMenu.this.project != null) {
                        FileImportMenu.this.project.addProject(insertProject);
                    } else {
                        // Without a fixed project, the opened project is merged into the current
                        // one, or it becomes the project when none is open.
                        ProjectIF currentProject = T2Map.getProject();
                        if (currentProject != null) {
                            currentProject.addProject(insertProject);
                        } else {
                            t2map.setProject(insertProject);
                        }
                    }
                    t2map.updateView();
                }
                // processError runs after open whether or not a project came back, which lets the
                // plug-in report its own problems.
                plugin.processError();
            } catch (PluginManagerException e) {
                t2map.procError(e);
            } catch (OpenPluginException e) {
                t2map.procError(e);
            } catch (ProjectException e) {
                t2map.procError(e);
            }
        }
    }
    
    /**
     * Get the file import menu {@link jp.dalrivex.gttime.plugin.ImportPlugin importPlugin}..
     * 
     * @return menu 
     */
    public JMenu getImportMenu() {
        return this.getImportMenu(
                rmgr.getString("menu.file.import"), 
                "ImportPlugin");
    }

    /**
     * Get the file import menu {@link jp.dalrivex.gttime.plugin.ImportPlugin ImportPlugin} or 
     * {@link jp.dalrivex.gttime.plugin.ImportOpenPlugin ImportOpenPlugin}.
     * 
     * @param menuName 
     * @param type 
     * @return menu 
     */
    private JMenu getImportMenu(String menuName, String type) {
        JMenu menu = null;
        JMenuItem item = null;

        menu = new JMenu(menuName);

        ArrayList<Hashtable<String, String>> plugins = this.pluginManager.getPlugins(type);

        // Plug-ins that fail to load are reported and left out, so ps can be shorter than the
        // registry list. The listeners below capture this list.
        final ArrayList<ImportPlugin> ps = new ArrayList<ImportPlugin>();

        for (int i = 0; i < plugins.size(); i++) {

            try {
                ImportPlugin plugin = (ImportPlugin)this.pluginManager.newInstance(
                        plugins.get(i).get("class"));
                // Initialisation happens here, before the click handler reads each plug-in's
                // filter and panel.
                plugin.init(this.t2map, this.pluginManager);

                ps.add(plugin);

            } catch (PluginManagerException e) {
                this.t2map.procError(e);
            }

        }

        item = new JMenuItem(rmgr.getString("menu.file.import.layer"));
        item.addActionListener(new ActionListener() {

            JFileChooser chooser;

            @Override
            public void actionPerformed(ActionEvent e) {

                // The read-only flag goes into UIManager before the chooser is created, so the
                // chooser's UI can pick it up. It is set back to false after the dialog closes.
                UIManager.put("FileChooser.readOnly", Boolean.TRUE);

                chooser = new T2MapFileChooser();

                // Each pass replaces the selected filter and the accessory. With plug-ins A then
                // B, the chooser opens with B's filter and B's panel, and a plug-in without a
                // panel gets an empty one.
                for (int i = 0; i < ps.size(); i++) {
                    ImportPlugin plugin = (ImportPlugin)ps.get(i);
                    chooser.setFileFilter(plugin.getExtensionFileFilter());

                    JPanel panel = plugin.getJPanel();
                    if (panel != null) {
                        chooser.setAccessory(panel);
                    } else {
                        chooser.setAccessory(new JPanel());
                    }

                }

                chooser.addPropertyChangeListener(new PropertyChangeListener(){

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {

                        // switch the accessory panel to the plug-in of the selected filter
                        String prop = evt.getPropertyName();

                        // Filters are matched to plug-ins by their description text, not by object
                        // identity. A change to a filter that is not an ExtensionFileFilter leaves
                        // the accessory as it is.
                        if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop)) {

                            Object o = evt.getNewValue();
                            if ((o != null) && (o instanceof ExtensionFileFilter)) {

                                ExtensionFileFilter f = (ExtensionFileFilter)evt.getNewValue();
                                for (int i = 0; i< ps.size(); i++ ) {
                                    ImportPlugin plugin = (ImportPlugin)ps.get(i);
                                    if (plugin.getExtensionFileFilter().getDescription().equals(f.getDescription())) {
                                        JPanel panel = plugin.getJPanel();
                                        if (panel != null) {
                                            chooser.setAccessory(panel);
                                        } else {
                                            chooser.setAccessory(new JPanel());
                                        }
                                        // updateUI refreshes the accessory that was just set, so
                                        // the swapped panel gets redrawn.
                                        chooser.getAccessory().updateUI();
                                    }
                                }
                                return;
                            }

                        }
                    }
                });

                int returnVal = chooser.showOpenDialog(t2map);

                if(returnVal == JFileChooser.APPROVE_OPTION) {

                    // The description of the selected filter picks the plug-in, the first match
                    // wins and the loop stops. If no plug-in description matches, nothing is
                    // imported.
                    String ext = chooser.getFileFilter().getDescription();
                    for (int i= 0; i< ps.size(); i++) {
                        if (((ImportPlugin)ps.get(i)).getExtensionFileFilter().getDescription().equals(ext)) {

                            try {
                                ImportPlugin plugin = (ImportPlugin)ps.get(i);
                                plugin.init(t2map, pluginManager);
                                
                                // With forFileMenu set, the current application project is fetched
                                // at click time; otherwise the project given at construction is
                                // used as it is.
                                ProjectIF target = forFileMenu ? T2Map.getProject() : project;
                                
                                plugin.open(chooser.getSelectedFile(), target);
                                plugin.processError();
                            } catch (OpenPluginException ex) {
                                t2map.procError(ex);
                            }
                            // The view is refreshed after the matching plug-in runs, even when
                            // that plug-in reported an error.
                            t2map.updateView();
                            break;
                        }
                    }

                }
                UIManager.put("FileChooser.readOnly", Boolean.FALSE);
            }
        });

        menu.add(item);

        return menu;
    }

}
