/*
 * Builds and runs the main desktop window: a split pane with a tree of layers on the left and a
 * layer view above a time axis on the right. Construction sets fonts and look and feel, then loads
 * properties, locale, resource strings, plugins and the window layout, then replaces the security
 * policy. A project path comes from the command line through main or from a launcher through
 * setLProjectPath. readProjectFile checks that path, opens the file through FileOpenPlugin and
 * hands the result to setProject, which rebuilds the panels and fits the time axis to the
 * project's dates. Static fields hold the current project, file, properties and plugin manager, so
 * the whole process shares them.
 */
package jp.dalrivex.gttime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.math.BigDecimal;
import java.security.AllPermission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.io.FileOpenPlugin;
import jp.dalrivex.gttime.plugin.io.ProjectSave;
import jp.dalrivex.gttime.preferences.GeneralPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeLineData;
import jp.dalrivex.gttime.time.TimeSquarePart;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.tree.TreeViewPart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seldenex.launcher.IGtLauncher;

/**
 * H-GIS main app
 * Accept start parameter and initialize user interface
 * 
 */
public class T2Map extends JFrame implements ClipboardOwner, IGtLauncher {

    private static final Log log=LogFactory.getLog(T2Map.class);
    public final static String RDF_BASE_URI="http://hutime.org/vocab/";
    
    public static String APPLICATION_NAME = "GT-Time(dev)";
    public static String APPLICATION_VERSION = "20160328";
    public static String APPLICATION_COPY = "2016";
    private static String APPLICATION_ICON_FILE_NAME="marksmall.gif";
    
    /**
     * Starts at -1 and is only read and written through the two static accessors below; nothing in
     * this class sets it.
     */
    private static int projectType=-1;
    public static int getProjectType() {
        return projectType;
    }
    public static void setProjectType(int projectType) {
        T2Map.projectType = projectType;
    }

    /**
     * Resource manager class
     */
    private static PluginResourceManager rmgr = null;

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Time panel
     */
    private TimeSquarePart timeAxis = null;

    /**
     * Layer view panel
     */
    private LayerViewPart layerPanel = null;

    /**
     * Tree view panel
     */
    private TreeViewPart tree = null;

    /**
     * Application setting properties
     */
    public static T2MapProperties properties = null;

    /**
     * preference dialog set
     */
    public static ArrayList<PluginPreferences> preferences = new ArrayList<PluginPreferences>();

    /**
     * Error dialog
     */
    private ErrorDialog error = null;

    /**
     * GIS plugin - T2M plugin
     */
    public static PluginManager pluginManager = null;

    /**
     * Project
     */
    private static ProjectIF project = null;

    /**
     * Time data
     */
    private TimeAxisIF data = null;

    /**
     * Menu bar
     */
    private T2MapMenuBar menuBar;

    /**
     * Plugin dirs
     */
    private static String[] PLUGIN_DIRS = null;

    /**
     * Frame width
     */
    private static int FRAME_WIDTH = 0;

    /**
     * Frame height
     */
    private static int FRAME_HEIGHT = 0;

    /**
     * Locale
     */
    public static Locale LOCALE = null;

    /**
     * @return pluginManager プラグインマネージャ
     */
    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Get time axis data
     * @return timeAxisData
     */
    public TimeAxisIF getTimeAxisData() {
        return data;
    }

    /**
     * Get a layer panel
     * @return layerPanel
     */
    public LayerViewPart getLayerPanel() {
        return layerPanel;
    }

    /**
     * View a project
     * @param project
     */
    public void updateProject(ProjectIF project) {
        // Rejects a project that has neither child projects nor datasets, where a null or empty
        // array both count as none; the current project then stays unchanged.
        ProjectIF[] projects = project.getProjects();
        DatasetIF[] datasets = project.getDatasets();

        if( (projects == null || projects.length <= 0)
                && (datasets == null || datasets.length <= 0)) {
            StringBuffer sb = new StringBuffer(rmgr.getString("project.error.message"));
            JOptionPane.showConfirmDialog(this,
                    sb.toString(),rmgr.getString("error"),JOptionPane.DEFAULT_OPTION);        	
        }else {
            // Unlike setProject, this path keeps the existing panels and time range and only
            // rebuilds the tree's layer list.
            this.project = project;
            this.project.setRoot(true);
            tree.rebuildLayerList(project);
            setTitle(APPLICATION_NAME + " : " + project.getPath());
        }
    }

    /**
     * Redraw the tree
     */
    public void updateView() {
        tree.load(project);
    }

    /**
     * Load the project
     * @param project
     */
    public void setProject(ProjectIF project) {
        // Rebuilds the whole content pane first, which creates a new TimeLineData in data and new
        // tree and time panels, so the range below is written into fresh objects.
        this.getJSplitPane();

       this.project = null;
       this.project = project;
       this.project.setRoot(true);

       try {
           BigDecimal sdate = project.getStartDatetime();
           BigDecimal edate = project.getEndDatetime();
           // The outer application bounds extend 2E11 units beyond the project range on each side.
           // For example, a start of 1000 gives an application minimum of 1000 - 200000000000,
           // while min, initial and current ranges start exactly at 1000.
           data.setApplicationMin(sdate.subtract(BigDecimal.valueOf(2E11)));
           data.setApplicationMax(edate.add(BigDecimal.valueOf(2E11)));
           data.setMin(sdate);
           data.setMax(edate);
           data.setInitialMin(sdate);
           data.setInitialMax(edate);
           data.setCurrentMin(sdate);
           data.setCurrentMax(edate);
           data.setInitialCurrentMin(sdate);
           data.setInitialCurrentMax(edate);
       } catch (DatasetException e) {
            // If reading the dates fails, the error is shown and loading continues with whatever
            // bounds were already set.
            log.fatal(e);
            procError(e);
       } catch (ISO8601Exception e) {
           log.fatal(e);
           procError(e);
       }
       // The frame is made visible before the time axis and tree are loaded with the new data and
       // project.
       this.setVisible(true);
       timeAxis.load(data);
       tree.load(project);
       this.setTitle(APPLICATION_NAME + " : " + project.getPath());

        // Enable all menus
        int mc = this.menuBar.getMenuCount();
        for (int i = 0; i < mc; i++) {
            JMenu cm = this.menuBar.getMenu(i);
            cm.setEnabled(true);
            int cmc = cm.getItemCount();
            for (int j = 0; j < cmc; j++) {
                JMenuItem item = cm.getItem(j);
                if (item != null) {
                    item.setEnabled(true);
                }
            }
        }
    }

    /**
     * @return project
     */
    public static ProjectIF getProject() {
        return project;
    }

    /**
     * Show error dialog
     * @param e
     */
    public void procError(Exception e) {
        // The dialog is created on first use and reused afterwards.
        if (error == null) {
            error = new ErrorDialog(this, true);
        }
        error.show(e);
    }

    /**
     * Set font size
     */
    private void setLookAndFeel() {
        Font font = new java.awt.Font("Dialog", 0, 12);
        UIDefaults defaultTable = UIManager.getLookAndFeelDefaults();
        Set set = defaultTable.keySet();
        Iterator iterator = set.iterator();

        // Every look-and-feel default key ending in "font" (case-insensitive) gets the same
        // 12-point plain Dialog font. Values put through UIManager take priority over
        // look-and-feel defaults, so they stay in force after the system look and feel is
        // installed below.
        while (iterator.hasNext()) {
            Object fontKey = iterator.next();
            if (fontKey.toString().toLowerCase(Locale.getDefault()).endsWith("font")) 
                UIManager.put(fontKey, font);
        }

        UIManager.put("OptionPane.messageFont", font);
        UIManager.put("OptionPane.buttonFont", font);
        UIManager.put("OptionPane.titleFont", font);

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch (Exception exc) {
            // On the first window rmgr is still null here because initialize has not run yet, so
            // only the exception is printed.
            System.err.println((rmgr != null ? rmgr.getString("lookAndFeel.error") : "") + exc);
        }
    }

    /**
     * Set constants
     */
    private void setProperties() {
        // Width and height must be present and numeric in the properties; Integer.valueOf throws
        // otherwise.
        PLUGIN_DIRS = properties.getProperties("jp.dalrivex.gttime.T2Map.PLUGIN_DIR");
        FRAME_WIDTH = Integer.valueOf(properties.getProperty("jp.dalrivex.gttime.T2Map.FRAME_WIDTH")).intValue();
        FRAME_HEIGHT = Integer.valueOf(properties.getProperty("jp.dalrivex.gttime.T2Map.FRAME_HEIGHT")).intValue();

        String locStr = properties.getProperty("jp.dalrivex.gttime.T2Map.LOCALE");
         if (locStr != null) {
        	log.debug("setting locale.");
            // A value such as "ja_JP" is split into language "ja" and country "JP", and "en"
            // becomes a language-only locale. With no setting, a Japanese default locale is kept
            // and any other default falls back to English.
            if (locStr.contains("_")) {
                String[] ls = locStr.split("_");
                LOCALE = new Locale(ls[0],ls[1]);
            }else {
                LOCALE = new java.util.Locale(locStr);
            }
        }else {
        	log.debug("default locale.");
            if (Locale.getDefault().getLanguage().equals("ja")) {
                LOCALE = Locale.getDefault();
            }else {
                LOCALE = Locale.ENGLISH;
            }
        }
        // The frame's own locale is set here because initialize reads it back through getLocale to
        // load the resource strings.
        setLocale(LOCALE);
        properties.setLocale(LOCALE);
        log.debug("locale: " + LOCALE.getLanguage());
        javax.swing.JOptionPane.setDefaultLocale(LOCALE);
    }

    /**
     * Initialize the application
     */
    private void initialize() {
        try {
            // Order matters: properties before setProperties, setProperties before the resource
            // manager (it sets the locale), and rmgr before getJSplitPane, whose left panel reads
            // label strings from it.
            properties = new T2MapProperties();
            setProperties();
            rmgr = PluginResourceManager.getManager(T2Map.class, this.getLocale());
            APPLICATION_NAME = rmgr.getString("application.name");
            APPLICATION_ICON_FILE_NAME = rmgr.getString("application.icon");
            preferences.add(new GeneralPreferences());
            pluginManager = new PluginManager(PLUGIN_DIRS);
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // The configured size is clamped to the screen. For example, a configured width of
            // 1920 on a 1366-pixel-wide screen becomes 1366, while the height is checked
            // separately.
            if (d.width < FRAME_WIDTH) {
                FRAME_WIDTH = d.width;
            }
            if (d.height < FRAME_HEIGHT) {
                FRAME_HEIGHT = d.height;
            }
            this.setSize(FRAME_WIDTH, FRAME_HEIGHT);
            this.setTitle(APPLICATION_NAME);

            ImageIcon icon = new ImageIcon(
                    getClass().getClassLoader().getResource(APPLICATION_ICON_FILE_NAME));
            // For one particular application name, the icon is loaded from the same file name with
            // ".gif" replaced by ".png".
            if (APPLICATION_NAME.equals("HuTime")) {
            	icon = new ImageIcon(
            		getClass().getClassLoader().getResource(APPLICATION_ICON_FILE_NAME.replace(".gif", ".png")));
            }
            this.setIconImage(icon.getImage());
            menuBar = new T2MapMenuBar(this);

            this.setJMenuBar(menuBar);

            this.getJSplitPane();
        } catch (T2MapPropertiesException e) {
            procError(e);
        } catch (PluginManagerException e) {
            procError(e);
        }
    }

    /**
     * This method initializes jSplitPane - 
     */
    public void getJSplitPane() {
        // Each call replaces the whole content pane with new panels. The left-top panel is the
        // exception: getLeftTopPane caches it and adds the same instance again.
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        this.setContentPane(jSplitPane);
        JPanel rightComponent = getLayerTimePanel();
        jSplitPane.setRightComponent(rightComponent);

        JPanel leftComponent = new JPanel();
        jSplitPane.setLeftComponent(leftComponent);

        leftComponent.setLayout(new BorderLayout());

        JPanel leftTop=getLeftTopPane();
        leftComponent.add(leftTop,BorderLayout.NORTH);
        tree = new TreeViewPart();
        leftComponent.add(tree, BorderLayout.CENTER);

        jSplitPane.setOneTouchExpandable(true);

        // The divider starts at the preferred width of the label-and-buttons row, so that row fits
        // without clipping.
        jSplitPane.setDividerLocation(leftTop.getPreferredSize().width);
    }

    public TreeViewPart getTree(){
        return this.tree;
    }

    /**
    * This method initializes the layer and time panel container
    * @return javax.swing.JPanel
    */
    private JPanel getLayerTimePanel() {
        JPanel layerTimePanel = new JPanel();
        layerTimePanel.setLayout(new BorderLayout());

        // data must exist before TimeSquarePart is built, because the time panel takes it in its
        // constructor.
        data = new TimeLineData();
        layerPanel = new LayerViewPart();
        layerTimePanel.add(layerPanel, BorderLayout.CENTER);

        timeAxis = new TimeSquarePart(data, LOCALE);
        layerTimePanel.add(timeAxis, BorderLayout.SOUTH);

        return layerTimePanel;
    }

    public BigDecimal[][] getDurations(){
      return this.layerPanel.getDurations();
    }

    public void setForcePaint(){
        this.layerPanel.setForcePaint();
    }


    /**
     * Application entry point
     * @param args Project file that has information to display
     */
    public static void main(final String[] args) {

        // The path is stored in the static file before the window exists; readProjectFile checks
        // it later.
        if (args.length > 0 && args[0] != null && args[0].length() > 0) {
            file = new File(args[0]);
        }

        // The window is built on the Swing event thread. Running from main marks it stand-alone,
        // which turns off the save prompt in saveOnExit.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                T2Map t2map = new T2Map();
                t2map.isStandAlone=true;
                t2map.readProjectFile();
                t2map.setVisible(true);
            }
        });
    }

    /**
     * This is the default constructor
     */
    public T2Map() {
        setLookAndFeel();

        initialize();

        // Grant all permissions to the program's own code; other code, such as plugins from the
        // plugin folders, keeps what the policy in force gives it
        final Policy policy = Policy.getPolicy();
        final java.security.CodeSource own = T2Map.class.getProtectionDomain().getCodeSource();
        Policy.setPolicy(new Policy() {
            public PermissionCollection getPermissions(java.security.CodeSource codesource) {
                if (!own.equals(codesource)) {
                    return policy.getPermissions(codesource);
                }
                Permissions perms = new Permissions();
                perms.add(new AllPermission());
                return(perms);
            }
            public void refresh() {}
        });

        // JFrame notifies window listeners before it applies the default close operation, so
        // CloseListener's save prompt comes before the exit.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        addWindowListener(new CloseListener());
    }
    
    @Override
    public String getLProjectPath(){
        // Returns null when no file is set, including after a failed or rejected open, because
        // readProjectFile clears file in those cases.
        if(file != null){
        	return file.getAbsolutePath();
        }else {
        	return null;
        }
    }
    
    private boolean isStandAlone=true;
    
    @Override
    public void setLProjectPath(String projectPath){
    	log.debug("setLProjectPath: " + projectPath);
    	// A launcher call marks the window as not stand-alone, which turns on the save prompt at
    	// close. An empty or null path keeps the previous file and loads it again, or shows an
    	// empty project if none was set.
    	isStandAlone = false;
    	if(projectPath != null && projectPath.length()>0){
    		log.debug("set to file");
    		file = new File(projectPath);
    	}
    	readProjectFile();
    }    

    private void saveOnExit(){
    	// Only a launcher-started window asks. Answering yes with no file known opens a save
    	// dialog; cancelling it leaves file null and nothing is saved.
    	if(isStandAlone==false){
        	log.debug("Save Project");
        	int selectVal = JOptionPane.showConfirmDialog(this, 
                    rmgr.getString("save.on.exit"), "",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
        	if (selectVal == JOptionPane.YES_OPTION) {
        		if (file == null) {
        			JFileChooser chooser = new JFileChooser();
        			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        				file = chooser.getSelectedFile();
        			}
        		}
        		if (file != null) {
        			ProjectSave save = new ProjectSave();
        			save.saveProject(this.project, file.getParentFile(), file.getName());
        		}
        	}
    	}else{
        	log.debug("Without Save Project");
    	}
    		
    }

    public class CloseListener extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            log.debug("Window closing");
            saveOnExit();
            // saveOnExit runs synchronously here and its dialogs are modal, so the user answers
            // them before the frame's default close operation takes effect.
            super.windowClosing(e);
        }
    }
    
    public void quit(){
        log.info("exit");
        // Stand-alone exit calls saveOnExit, which only logs in that mode, then ends the process.
        // Otherwise a WINDOW_CLOSING event is queued, and it reaches CloseListener like a user
        // close.
        if(isStandAlone==true){
            saveOnExit();
        	System.exit(0);
        }else{
        	// Start closing event only
        	WindowEvent closingEvent = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        	Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closingEvent);
        }
    }

    /**
     * Load the project file
     */
    public void readProjectFile() {
        log.info("Start t2map");
        // A missing file or one not ending in ".tms" or ".gts" is dropped. For example, "map.txt"
        // sets file to null, shows the message, and an empty project is loaded below.
        if(file!=null && (file.exists() == false || (!file.getPath().endsWith(".tms") && !file.getPath().endsWith(".gts")))) {
            file = null;
            JOptionPane.showMessageDialog(this, rmgr.format("read.file.error", "tms, gts"));                
        }

        ProjectIF p;
        if(file!=null) {
            // Open project
            try {
	        	FileOpenPlugin open = new FileOpenPlugin();
	            open.init(this, pluginManager);
	            log.debug("Open project: " + file.getAbsolutePath());
	            p = open.open(file);
	            setProject(p);
            	this.getLayerPanel().repaint();
	            log.debug("Display project");
            
            } catch (OpenPluginException e) {
              log.error(e.getMessage(),e);
              // Clearing file after a failed open means getLProjectPath returns null and a later
              // save prompt asks for a location. An empty project is loaded so the window still
              // has panels and a time axis.
              file = null;
              procError(e);
              setProject(new ProjectGts(null));
            }
        }else {
            // Initialize project
            p = new ProjectGts(null);
            setProject(p);
        }
    }

    /**
     * Static and shared by every window; main, setLProjectPath, readProjectFile and saveOnExit
     * read or replace it.
     */
    static File file=null;

    public void lostOwnership(Clipboard clp, Transferable tras) {
    // Not use
    }

    private JPanel jPanel = null;
    private JButton jButton = null;
    private JButton jButton1 = null;
    private JLabel jLabel = null;

    /**
     * This method initializes leftTop panel.	
     * Contents of tree panel
     * @return javax.swing.JPanel	
     */
    private JPanel getLeftTopPane() {
        // Built once and cached, so later calls to getJSplitPane add the same panel instance to
        // the new split pane.
        if (jPanel == null) {
          jLabel = new JLabel();
          jLabel.setText(rmgr.getString("jlabel.select"));

          jPanel = new JPanel();
          jPanel.setLayout(new FlowLayout());
          jPanel.add(jLabel, null);

          jPanel.add(getJButton(), null);
          jPanel.add(getJButton1(), null);
        }
        return jPanel;
    }

    /**
    * This method initializes jButton	
    * Check-boxes are checked
    * @return javax.swing.JButton	
    */
    private JButton getJButton() {
        if (jButton == null) {
            jButton = new JButton();
            jButton.setText(rmgr.getString("jlabel.all"));
            jButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The tree field is read at click time, so after getJSplitPane builds a new
                    // tree, the cached button acts on the current one.
                    tree.checkAll();
                }
            });
        }
        return jButton;
    }

    /**
    * This method initializes jButton1	
    * Check-boxes enabled and unchecked
    * @return javax.swing.JButton	
    */
    private JButton getJButton1() {
        if (jButton1 == null) {
            jButton1 = new JButton();
            jButton1.setText(rmgr.getString("jlabel.none"));
            jButton1.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Like the other button, this reads the current tree field when clicked, not
                    // the tree that existed when the button was made.
                    tree.uncheckAll();
                }
            });
        }
        return jButton1;
    }

    /**
     * Only widens the initial range to cover each record's start and end, skipping null dates. For
     * example, an initial range 100 to 200 with one record from 50 to 150 becomes 50 to 200. An
     * empty array leaves the range as it was.
     */
    public void changeInitialMinMax(Record[] records) {
        TimeAxisIF data = this.getTimeAxisData();
        BigDecimal min = data.getInitialMin();
        BigDecimal max = data.getInitialMax();

        for (int i = 0; i < records.length; i++) {
            JulianDate js = records[i].getStartDatetime();

            if (js != null) {
                BigDecimal rmin = js.getDatetime();
                if (rmin != null && rmin.compareTo(min) < 0) {
                    min = rmin;
                }
            }

            JulianDate je = records[i].getEndDatetime();
            if (je != null) {
                BigDecimal rmax = je.getDatetime();
                if (rmax != null && rmax.compareTo(max) > 0) {
                    max = rmax;
                }
            }
        }
        data.setInitialMin(min);
        data.setInitialMax(max);
    }
}
