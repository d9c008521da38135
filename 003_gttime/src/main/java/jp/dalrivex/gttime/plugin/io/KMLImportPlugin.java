/*
 * Imports a KML file as one new dataset and either adds it to a given project or wraps it in a new
 * project that becomes the map's current one. open() shows a file chooser with an accessory panel
 * holding a dataset-name field and a layer-type combo box, then hands the chosen file to
 * open(File, ProjectIF). That method reads both panel values, so getJPanel must have run first,
 * because the field and combo stay null until it builds them. It submits a LoadProject task to a
 * progress dialog and waits on its future. The task reads records through the inherited getRecords
 * and builds a DatasetGtm, turning the combo's display name into a layer name through the layers
 * map that getJComboBox fills.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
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

public class KMLImportPlugin extends ImportPlugin {
	private static Log log = LogFactory.getLog(CSVImportPlugin.class);
	private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(KMLImportPlugin.class, T2Map.LOCALE);

	//	accessory
	private JPanel jPanel = null;
	private JLabel jLabel = null;
	private JTextField jTextField = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JComboBox jComboBox = null;

	public KMLImportPlugin() {
		super();
	}

	@Override
    public ProjectIF open() throws OpenPluginException {

		log.debug("Import Records from KML file.");
		ProjectIF project = null;

		//読み取り専用フラグを立てる
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);

		// The read-only UIManager flag is set before the chooser is created, so the setting is in
		// place when the chooser builds its UI. The flag is set back to false after the dialog
		// closes, whichever button was pressed.
		JFileChooser chooser = new T2MapFileChooser();

		ExtensionFileFilter filter = new ExtensionFileFilter(rmgr.getString("file.filter"));
		chooser.setFileFilter(filter);
		// This panel supplies the dataset name and layer type that open(File, ProjectIF) reads. It
		// is built once and then reused on later calls.
		JPanel jpanel = this.getJPanel();
		chooser.setAccessory(jpanel);

		int returnVal = chooser.showOpenDialog(this.getParentComponent());
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Passing null makes the import create a new project rather than add to an existing
			// one. If the user cancels, project stays null and null is returned.
			project = open(chooser.getSelectedFile(),null);
		}

		// 読み取り専用フラグ情報から除去する
		UIManager.put("FileChooser.readOnly", Boolean.FALSE);

		return project;
	}

	@Override
	public ExtensionFileFilter getExtensionFileFilter() {
		return new ExtensionFileFilter(rmgr.getString("file.filter"));
	}

	// 設定されたファイルからプロジェクトを作成する。また、プログレスバーを描画する
	@Override
	public ProjectIF open(File file, ProjectIF insertToProject) throws OpenPluginException {

		//ダイアログに入力されたデータセット名を取得
        String title = jTextField.getText();
        //ダイアログに入力されたレイヤータイプを取得
        Object layertype = jComboBox.getSelectedItem();

		//現在開いているプロジェクトの種類を取得
		int ptype = T2Map.getProjectType();
		// When no project type is set yet (-1), type 1 is used. Below, that gives a ProjectGts.
		// The type is stored through T2Map, so later imports read 1.
		if ( ptype == -1 ) {
			ptype = 1;
			T2Map.setProjectType(ptype);
		}

		Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());
		String dtitle = rmgr.getString("progress.title");
		String dmessage = rmgr.format("progress.message", file.getAbsolutePath());
        // f.get() below blocks until the task finishes, fails or is cancelled, so the result is
        // read only after the loading work is over.
        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, dtitle, dmessage);

		Callable<Object> callable = new LoadProject(file, title, layertype);
		FutureTask<Object> f = (FutureTask<Object>)progress.submit(callable);

		progress.setVisible(true);

		T2Map tmap = this.getParentComponent();
		DatasetIF ds = null;
		ProjectIF project = null;

		try {
			// A failure inside LoadProject arrives here as ExecutionException and is rethrown as
			// OpenPluginException. A cancelled task goes to the CancellationException branch and
			// null is returned.
			ds = (DatasetIF)f.get();
			// 選択済のプロジェクトを変更するか
    		if (insertToProject != null) {

    			project = insertToProject;

    			try {
    				// A failed add is only printed, so the existing project is still returned and
    				// the view is still refreshed.
    				project.addDataset(ds);
    			} catch(ProjectException e) {
    				e.printStackTrace();
    			}

    			tmap.updateView();

    		} else {
    			// 新規にプロジェクトを作成する

    			DatasetIF[] datasets = null;

    			// Only types 0 and 1 build a project. Any other type leaves project null, which is
    			// then passed to setProject and returned.
    			if ( ptype == 0 ) {

    				datasets = new DatasetTmm[1];
    				datasets[0] = ds;
    				project = new ProjectTms(datasets);
    			} else if ( ptype == 1 ) {

    				datasets = new DatasetGtm[1];
    				datasets[0] = ds;
    				project = new ProjectGts(datasets);
    			}

    			tmap.setProject(project);

    		}
		} catch(InterruptedException e) {
			throw new OpenPluginException(e.getMessage(), e);
		} catch(java.util.concurrent.ExecutionException e) {
			throw new OpenPluginException(e.getMessage(), e);
		} catch(CancellationException e) {
			;// DO NOTHING
		}

		return project;
	}

	/**
	 * Background task that loads the records and wraps them in a dataset. It captures the panel
	 * values when it is constructed, so it does not read the Swing fields itself.
	 */
	private class LoadProject implements Callable<Object>{

		private File file;
		private String title;

		private Object layertype;
		private String code;

		public LoadProject (File file, String title,Object layertype) {
			this.file = file;
			this.title = title;
			this.layertype = layertype;
		}

		@Override
		public Object call() throws Exception {

			// code is not assigned anywhere in this class, so the third argument is null here.
			Record[] records = getRecords(file.getPath(),"KML",code);

			DatasetIF ds = null;
			try {
				// layers maps the combo's display name to the registration name. A display name
				// missing from the map gives null as the layer argument.
				ds = new DatasetGtm(title, layers.get(layertype.toString()), "KML", records);
				ds.setGroups(getGroups());
			} catch(DatasetException e) {
				log.fatal("File Import Error",e);
				throw new OpenPluginException("File Import Error",e);
			}
			return ds;
		}
	}

	@Override
    public InputStream getRecordsInputStream(String path)
            throws OpenPluginException {
		// The caller owns the returned stream and must close it.
		return getFileInputStream(path);
	}

	private InputStream getFileInputStream(String path)
			throws OpenPluginException {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
		} catch (java.io.FileNotFoundException e) {
			// A missing or unopenable file surfaces as OpenPluginException, with the
			// FileNotFoundException kept as its cause.
			throw new OpenPluginException(e.getMessage(), e);
		}
		return is;
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	@Override
    public JPanel getJPanel() {
		// The panel is built on the first call only. Column 0 holds four rows: the dataset label,
		// the name field spanning two columns, the layer-type label with a 20-pixel top gap, and
		// the combo box.
		if (jPanel == null) {

			//ダイアログ初期設定
	    	GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
	    	gridBagConstraints11.fill = GridBagConstraints.VERTICAL;
	    	gridBagConstraints11.gridy = 3;
	    	gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.insets = new java.awt.Insets(0, 5, 0, 0);
	    	gridBagConstraints11.anchor = GridBagConstraints.WEST;
            gridBagConstraints11.ipadx = 30;
	    	gridBagConstraints11.gridx = 0;
            jLabel2 = new JLabel();
			jLabel2.setText(rmgr.getString("char.encode.title"));
		    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	    	gridBagConstraints2.gridx = 0;
	    	gridBagConstraints2.anchor = GridBagConstraints.SOUTHWEST;
	    	gridBagConstraints2.ipadx = 0;
	    	gridBagConstraints2.ipady = 0;
	    	gridBagConstraints2.weighty = 0.0D;
			gridBagConstraints2.insets = new java.awt.Insets(20, 5, 0, 0);
	    	gridBagConstraints2.gridy = 2;
            jLabel1 = new JLabel();
			jLabel1.setText(rmgr.getString("layer.type.title"));
	    	GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	    	gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
	    	gridBagConstraints1.gridy = 1;
	    	gridBagConstraints1.weightx = 1.0;
	    	gridBagConstraints1.gridwidth = 2;
	    	gridBagConstraints1.ipadx = 30;
			gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 0);
	    	gridBagConstraints1.anchor = GridBagConstraints.WEST;
	    	gridBagConstraints1.gridx = 0;
	    	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	    	gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
	    	gridBagConstraints.anchor = GridBagConstraints.WEST;
	    	gridBagConstraints.gridy = 0;
            jLabel = new JLabel();
			jLabel.setText(rmgr.getString("dataset.title"));
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.setSize(new java.awt.Dimension(190, 187));
			jPanel.add(jLabel, gridBagConstraints);
			jPanel.add(getJTextField(), gridBagConstraints1);
			jPanel.add(jLabel1, gridBagConstraints2);
			//レイヤ名選択コンボボックスを作成
			jPanel.add(getJComboBox(), gridBagConstraints11);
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
			// The default name comes from a resource key, so an untouched field imports the
			// dataset under that name.
			jTextField.setText(rmgr.getString("dataset.name"));
		}
		return jTextField;
	}

	/**
	 * This method initializes jComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBox() {

        ArrayList<String> combodata = new ArrayList<String>();
        // Each call rebuilds the layer list from the registered LayerPlugin entries, instantiating
        // each class to read its display name.
        PluginManager pm = getPlugins();
        ArrayList<Hashtable<String,String>> plugins = pm.getPlugins(LayerPlugin.class
                .getSimpleName());

        for (int j = 0; j < plugins.size(); j++) {
            try {
                LayerPlugin layer = (LayerPlugin) pm.newInstance(plugins.get(j).get("class"));
                // Each display name maps to the registration's name value. Because TreeMap keeps
                // one entry per key, a repeated display name keeps the last registration, while
                // the combo lists that name twice.
                layers.put(layer.getName(), plugins.get(j).get("name"));
                combodata.add(layer.getName());
            } catch (PluginManagerException e) {
                // A plugin that fails to instantiate is printed and left out of both the map and
                // the combo list.
                e.printStackTrace();
            }
        }
		DefaultComboBoxModel model = new DefaultComboBoxModel(combodata.toArray());
		// コンボボックスがまだ作成されていなければ作成
		if (jComboBox == null) {
			jComboBox = new JComboBox(model);
		}
		return jComboBox;
	}

	/**
	 * Filled by getJComboBox and read by LoadProject. It is initialized when the object is
	 * constructed, before any panel is built.
	 */
	private Map<String, String> layers = new TreeMap<String, String>();
}
