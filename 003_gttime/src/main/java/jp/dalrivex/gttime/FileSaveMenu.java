/*
 * Builds a Save As menu item tied to the first SavePlugin entry in the plug-in registry. The item
 * starts disabled, so the caller has to enable it. Each click creates a new plug-in instance and
 * passes it the main window and a project. If creating the plug-in fails, the failure is only
 * logged and the user is not shown anything.
 */
package jp.dalrivex.gttime;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JMenuItem;

import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.SavePlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for generating a file save menu.
 */
public class FileSaveMenu {

    private static Log log = LogFactory.getLog(T2MapMenuBar.class);

    private static PluginResourceManager rmgr = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);

    private PluginManager pluginManager = null;

    private T2Map t2map = null;
    
    private ProjectIF project = null;
    
    
    public FileSaveMenu(T2Map t2map, ProjectIF project) {
        this.t2map = t2map;
        this.pluginManager = T2Map.getPluginManager();
        this.project = project;        
    }

    public JMenuItem getSaveAsMenu() {

        JMenuItem menu = new JMenuItem(rmgr.getString("menu.file.save.as"));
        menu.setEnabled(false);

        ArrayList<Hashtable<String, String>> plugins = this.pluginManager.getPlugins("SavePlugin");
        // The class name is fixed when the item is built. The registry needs at least one
        // SavePlugin entry, since get(0) on an empty list throws.
        final String clazz = plugins.get(0).get("class");

        menu.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                log.debug(clazz);

                try {

                    SavePlugin plugin = (SavePlugin)pluginManager.newInstance(clazz);
                    
                    // A null constructor project means the application's current project is saved,
                    // looked up at click time.
                    if (project == null) {
                        plugin.saveAs(t2map, T2Map.getProject());
                        
                        
                    } else {
                        plugin.saveAs(t2map, project);                        
                    }
                    

                } catch (PluginManagerException ex) {
                    log.error(ex.getMessage(), ex);
                }

            }
        });
        
        return menu;
    }
    
}
