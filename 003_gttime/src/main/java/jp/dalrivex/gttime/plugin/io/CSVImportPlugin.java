/*
 * Imports records from a user-chosen CSV file into a new or existing project. The no-argument open
 * shows a file chooser whose accessory panel collects a dataset title, a layer type and a
 * character encoding. open(File, ProjectIF) reads those three controls, runs LoadProject behind a
 * modal progress dialog, and then either adds the resulting dataset to the given project or wraps
 * it in a new project set on the parent T2Map. The layers map is filled while the layer combo box
 * is built, so the accessory panel must exist before open(File, ProjectIF) runs.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapFileChooser;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.DatasetTmm;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.ProjectTms;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.ImportPlugin;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVImportPlugin extends ImportPlugin {
    
    private static Log log = LogFactory.getLog(CSVImportPlugin.class);
    /**
     * Resource bundle for the current locale; it supplies the file filter, the progress texts, the
     * panel labels and the comma-separated encoding list.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(CSVImportPlugin.class, T2Map.LOCALE);

    /**
     * This is the default constructor.
     */
    public CSVImportPlugin() {
        super();
    }
    
    public ProjectIF open() throws OpenPluginException {
    	
    	log.debug("Import Records from CSV file.");

        ProjectIF project = null;
        
        // The read-only flag is set before the chooser is constructed so the chooser is built with
        // it. It is cleared again after the dialog closes, whether or not a file was approved.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
    	JFileChooser chooser = new T2MapFileChooser();

        ExtensionFileFilter filter = new ExtensionFileFilter(rmgr.getString("file.filter"));
    	chooser.setFileFilter(filter);
    	
        // Attaching the accessory panel also creates the title field and both combo boxes, which
        // open(File, ProjectIF) reads after approval.
        JPanel jpanel = this.getJPanel();
        chooser.setAccessory(jpanel);

    	int returnVal = chooser.showOpenDialog(this.getParentComponent());
        
    	// If the chooser is cancelled or closed, project stays null and null is returned.
    	if (returnVal == JFileChooser.APPROVE_OPTION) {
            project = open(chooser.getSelectedFile(), null);
    	} 

    	UIManager.put("FileChooser.readOnly", Boolean.FALSE);
    	return project;
    }
    
	public ExtensionFileFilter getExtensionFileFilter() {
		return new ExtensionFileFilter(rmgr.getString("file.filter"));
	}
    
    
    /**
     * Background task run by the progress dialog that reads the file and returns one dataset. Any
     * exception it throws reaches open(File, ProjectIF) wrapped in an ExecutionException.
     */
    private class LoadProject implements Callable<Object> {
        
        private File file;
        private String title;
        /**
         * Holds the selected combo item, whose string form is the key into layers; code holds the
         * encoding name used to decode the file.
         */
        private Object layertype;
        private String code;
        
        public LoadProject(File file, String title, Object layertype, String code) {
            this.file = file;
            this.title = title;
            this.layertype = layertype;
            this.code = code;
        }
        
        public Object call() throws Exception {
            // Records are parsed with the format name "NIHU TIMESPACE CSV" and the chosen
            // encoding. The same format name is stored in the dataset built below.
            Record[] records = getRecords(file.getPath(), 
                    "NIHU TIMESPACE CSV", code);
            
            DatasetIF ds = null;
            try {
                // The layer's display name is mapped back to its plugin name through layers. A
                // name that is missing from the map passes null.
                ds = new DatasetGtm(title, layers.get(layertype.toString()), "NIHU TIMESPACE CSV", records);
                ds.setGroups(getGroups());
                
                return ds;
                
            } catch (DatasetException e) {
                log.fatal("File Import Error", e);
                // Wrapping keeps the DatasetException as the cause, so it can still be reached
                // through the ExecutionException that the future reports.
                throw new OpenPluginException("File Import Error", e);
            }
        }
    }
    
    public ProjectIF open(File file, ProjectIF insertToProject) throws OpenPluginException {
        
        // All three settings are read here on the calling thread before the task starts, so the
        // task itself never touches the Swing controls.
        String title = jTextField.getText();
        Object layertype = jComboBox.getSelectedItem();
        String code = jComboBox1.getSelectedItem().toString();
        // Project type 0 leads to a ProjectTms below and type 1 to a ProjectGts. A value of -1
        // means no type has been chosen yet, so 1 is stored globally and used.
        int ptype = T2Map.getProjectType();
        // no project type yet: default to GTS
        if(ptype == -1){
        	T2Map.setProjectType(1);
        	ptype = 1;
        }
        Frame frame = (Frame)SwingUtilities.getRoot(getParentComponent());
        String dtitle = rmgr.getString("progress.title");
        String dmessage = rmgr.format("progress.message", file.getAbsolutePath());
        // The dialog is modal, so setVisible(true) blocks until the task finishes or is cancelled.
        // As a result, future.get() below normally returns at once.
        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, dtitle, dmessage);
        Callable<Object> callable = new LoadProject(file, title, layertype, code);
        
        FutureTask<Object> future = (FutureTask<Object>)progress.submit(callable);
        progress.setVisible(true);
        
        T2Map tmap = getParentComponent();
        DatasetIF ds = null;
        ProjectIF project = null;
        
        try {
            ds = (DatasetIF)future.get();
            // With a target project, the dataset is appended to it and the view is refreshed; the
            // displayed project itself is not replaced.
            if (insertToProject != null) {
                project = insertToProject;
                try {
                        project.addDataset(ds);
                } catch (ProjectException e) {
                        // A rejected dataset is only printed; the target project is still returned
                        // and the view is still updated.
                        e.printStackTrace();
                }
                tmap.updateView();
            } else {
                // Without a target, the dataset becomes the only member of a new project. The
                // project's class follows the project type, and the new project replaces the one
                // shown.
                DatasetIF[] datasets = null;
                if(ptype == 0){
        	        datasets = new DatasetTmm[1];
        	        datasets[0] = ds;
                    project = new ProjectTms(datasets);
                }else if(ptype == 1){
        	        datasets = new DatasetGtm[1];
        	        datasets[0] = ds;
        	        project = new ProjectGts(datasets);
                }
                tmap.setProject(project);
            }
        } catch (InterruptedException e) {
            // Both interruption and task failure are rethrown as OpenPluginException. For a task
            // failure, the message comes from the ExecutionException.
            throw new OpenPluginException(e.getMessage(), e);
        } catch (ExecutionException e) {
            throw new OpenPluginException(e.getMessage(), e);
        } catch (CancellationException e) {
            
        }
        // When the progress dialog cancels the task, the exception is ignored and null is
        // returned, because project is only assigned after get succeeds.
        return project;
    }

    /**
     * The stream is returned open and unbuffered, so the caller is responsible for closing it.
     */
    public InputStream getRecordsInputStream(String path)
    		throws OpenPluginException {
    	
    	return getFileInputStream(path);
    }


    private InputStream getFileInputStream(String path)
    		throws OpenPluginException {
    	
    	InputStream is = null;
    	try {
    		is = new FileInputStream(path);
    	} catch (FileNotFoundException e) {
    		// A missing or unreadable path surfaces as an OpenPluginException, with the original
    		// exception kept as its cause.
    		throw new OpenPluginException(e.getMessage(), e);
    	}
    	return is;
    }

    private JPanel jPanel = null;
    private JLabel jLabel = null;
    private JTextField jTextField = null;
    private JLabel jLabel1 = null;
    private JLabel jLabel2 = null;
    private JComboBox jComboBox = null;
    private JComboBox jComboBox1 = null;
	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanel() {
		// Builds the panel only once. From top to bottom the rows are: title label (0), title
		// field spanning two columns (1), layer label (2), layer combo (3), encoding label (4) and
		// encoding combo (5). The 20-pixel top insets on the two lower labels separate the three
		// groups.
		if (jPanel == null) {
	        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	        gridBagConstraints4.fill = GridBagConstraints.VERTICAL;
	        gridBagConstraints4.gridy = 5;
	        gridBagConstraints4.weightx = 1.0;
	        gridBagConstraints4.insets = new Insets(0, 5, 0, 0);
	        gridBagConstraints4.anchor = GridBagConstraints.WEST;
	        gridBagConstraints4.ipadx = 30;
	        gridBagConstraints4.gridx = 0;
	        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	        gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
	        gridBagConstraints3.gridy = 3;
	        gridBagConstraints3.weightx = 1.0;
	        gridBagConstraints3.insets = new Insets(0, 5, 0, 0);
	        gridBagConstraints3.anchor = GridBagConstraints.WEST;
	        gridBagConstraints3.ipadx = 30;
	        gridBagConstraints3.gridx = 0;
	        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	        gridBagConstraints2.gridx = 0;
	        gridBagConstraints2.anchor = GridBagConstraints.WEST;
	        gridBagConstraints2.insets = new Insets(20, 5, 0, 0);
	        gridBagConstraints2.gridy = 4;
	        jLabel2 = new JLabel();
	        jLabel2.setText(rmgr.getString("char.encode.title"));
	        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	        gridBagConstraints1.gridx = 0;
	        gridBagConstraints1.anchor = GridBagConstraints.SOUTHWEST;
	        gridBagConstraints1.ipadx = 0;
	        gridBagConstraints1.ipady = 0;
	        gridBagConstraints1.weighty = 0.0D;
	        gridBagConstraints1.insets = new Insets(20, 5, 0, 0);
	        gridBagConstraints1.gridy = 2;
	        jLabel1 = new JLabel();
	        jLabel1.setText(rmgr.getString("layer.type.title"));
	        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
	        gridBagConstraints11.fill = GridBagConstraints.VERTICAL;
	        gridBagConstraints11.gridy = 1;
	        gridBagConstraints11.weightx = 1.0D;
	        gridBagConstraints11.gridwidth = 2;
	        gridBagConstraints11.ipadx = 30;
	        gridBagConstraints11.insets = new Insets(0, 5, 0, 0);
	        gridBagConstraints11.anchor = GridBagConstraints.WEST;
	        gridBagConstraints11.gridx = 0;
	        GridBagConstraints gridBagConstraints = new GridBagConstraints();
	        gridBagConstraints.gridx = 0;
	        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
	        gridBagConstraints.anchor = GridBagConstraints.WEST;
	        gridBagConstraints.gridy = 0;
	        jLabel = new JLabel();
	        jLabel.setText(rmgr.getString("dataset.title"));
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.setSize(new Dimension(190, 187));
	        jPanel.add(jLabel, gridBagConstraints);
	        jPanel.add(getJTextField(), gridBagConstraints11);
	        jPanel.add(jLabel1, gridBagConstraints1);
	        jPanel.add(jLabel2, gridBagConstraints2);
	        jPanel.add(getJComboBox(), gridBagConstraints3);
	        jPanel.add(getJComboBox1(), gridBagConstraints4);

		}
		return jPanel;
	}

	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
	        jTextField.setText(rmgr.getString("dataset.name"));
		}
		return jTextField;
	}

	/**
	 * Maps each layer plugin's display name to the "name" entry of its plugin registration.
	 * LoadProject uses it to turn the selected item back into a plugin name.
	 */
	private Map<String, String> layers = new TreeMap<String, String>(); 

	/**
	 * This method initializes jComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboBox() {
        // Each call instantiates every registered LayerPlugin to learn its display name and
        // refills layers, even when the combo box already exists.
        ArrayList<String> combodata = new ArrayList<String>();
        PluginManager pm = getPlugins();
        ArrayList<Hashtable<String, String>> plugins = pm.getPlugins("LayerPlugin");
        for (int j=0; j < plugins.size(); j++) {
            try {
                // A plugin that cannot be instantiated is printed and left out of both the map and
                // the list.
                LayerPlugin layer = (LayerPlugin)pm.newInstance(plugins.get(j).get("class"));
                
                // If two plugins share a display name, the later one overwrites the map entry,
                // while both names still appear in the list.
                layers.put(layer.getName(), plugins.get(j).get("name"));
                combodata.add(layer.getName());
                
            } catch (PluginManagerException e) {
                e.printStackTrace();
            }
        }
        
        
        DefaultComboBoxModel model = new DefaultComboBoxModel(combodata.toArray());
		// The model built above is used only on the first call. Later calls return the existing
		// combo box with its original items.
		if (jComboBox == null) {
			jComboBox = new JComboBox(model);
		}
		return jComboBox;
	}

	/**
	 * This method initializes jComboBox1	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboBox1() {
        ArrayList combodata = new ArrayList();
        // The negative limit keeps trailing empty entries, so a list ending in a comma yields an
        // empty choice.
        String[] encodings = rmgr.getString("char.encodings").split(",", -2);
        int index = 0;
        for (int i=0; i < encodings.length; i++) {
            combodata.add(encodings[i].trim());
            // Outside Japanese locales, the last entry that starts with "UTF" (in any case) is
            // preselected. In Japanese locales, or when no entry matches, the first entry is
            // preselected. For example, "Shift_JIS, UTF-8" in an English locale gives index 1.
            if(!T2Map.LOCALE.getLanguage().equals(Locale.JAPAN.getLanguage())){
	            if(encodings[i].trim().toUpperCase().startsWith("UTF")){
	            	index = i;
	            }
            }
        }

		DefaultComboBoxModel model = new DefaultComboBoxModel(combodata.toArray());
		if (jComboBox1 == null) {
			jComboBox1 = new JComboBox(model);
			// The preselection is applied only when the combo box is created, so the user's later
			// choice is kept across calls.
			jComboBox1.setSelectedIndex(index);
		}
		return jComboBox1;
	}
	
}
