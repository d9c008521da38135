/*
 * Exports one dataset as a CSV file and, on request, an XML descriptor next to it. save runs
 * SaveProject behind a modal progress dialog, and SaveProject calls saveDataset. saveDataset
 * builds the descriptor document, optionally serializes it, then encodes the records and writes
 * the CSV. Failures are logged rather than rethrown, and the application properties are stored
 * afterwards in every case. Because the options panel supplies the descriptor choice and the
 * encoding, getJPanel must have built it before save is called.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.ExportPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.GTM;
import jp.dalrivex.gttime.utility.TMM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class CSVSave extends ExportPlugin {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(CSVSave.class);
    /**
     * Resource bundle for the current locale; it supplies the progress texts, panel labels,
     * encoding list and file filter.
     */
    private static PluginResourceManager rmgr =
    	PluginResourceManager.getManager(CSVSave.class, T2Map.LOCALE);

    /**
     * This is the default constructor
     */
    public CSVSave() {
        super();
    }
    
    public void save (DatasetIF dataset, File file) {
    	
        Frame frame = (Frame)SwingUtilities.getRoot(this.getParentComponent());
        String title = rmgr.getString("progress.title");
        String message = rmgr.format("progress.message", file.getAbsolutePath());
        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title, message);
        // The chosen file is split into its parent directory and its name. saveDataset derives
        // both the descriptor path and the CSV path from that name.
        Callable<Object> callable = new SaveProject(dataset, file.getParentFile(), file.getName(), tmmYesButton.isSelected());
        FutureTask<Object> future = (FutureTask<Object>)progress.submit(callable);
        // The modal dialog blocks here until the task ends, so future.get() below normally returns
        // at once.
        progress.setVisible(true);

        try {
            // A cancelled task is ignored, and an interrupted or failed one is only logged, so the
            // caller cannot tell whether the files were written.
            future.get();
        } catch (CancellationException e) {

        } catch (InterruptedException e) {
            log.fatal(e.getMessage(), e);
        } catch (ExecutionException e) {
            log.fatal(e.getMessage(), e);
        }

        try {
            // This runs even after a failed or cancelled export.
            T2Map.properties.store();
        } catch (FileNotFoundException e) {
            log.fatal(e.getMessage(), e);
        } catch (IOException e) {
            log.fatal(e.getMessage(), e);
        }
    }
    
    /**
     * Background task for the progress dialog that returns the dataset it wrote. Any exception
     * from saveDataset reaches save as an ExecutionException.
     */
    private class SaveProject implements Callable<Object> {
        
        private DatasetIF dataset;
        private File base;
        private String relative;
        private boolean saveTmm;
        
        public SaveProject(DatasetIF dataset, File base, String relative, boolean saveTmm) {
            this.dataset = dataset;
            this.base = base;
            this.relative = relative;
            this.saveTmm = saveTmm;
        }
        
        public Object call() throws Exception {
            saveDataset(dataset, base, relative, saveTmm);
            return dataset;
        }
    }


	/**
	 * Writes the descriptor (only if saveTmm is set) and then the CSV for one dataset. The
	 * descriptor name replaces every ".csv" in the chosen name with ".gtm", so "roads.csv" becomes
	 * "roads.gtm" under base, and a name without ".csv" is used unchanged. IOExceptions are logged
	 * and rewrapped as RecordIOFilterException, while filter errors are logged and rethrown
	 * unchanged.
	 */
	private void saveDataset(DatasetIF dataset, File base, String relative, boolean saveTmm) throws RecordIOFilterException {

    	boolean doit = true;
    	
    	if (doit) {

    		//以下、TMMFileの生成

    		String tmmPath = relative.replace(".csv", ".tmm");
    		Document doc = TMM.create(dataset.getTitle(), dataset.getLayerType(),
    		        					dataset, "NIHU TIMESPACE CSV");

    		tmmPath = relative.replace(".csv", ".gtm");
    		// The GTM document built here is given the descriptor's relative name, and it is the
    		// document that saveTmm writes.
    		doc = GTM.create(dataset.getTitle(), dataset.getLayerType(),
    		        					dataset, "NIHU TIMESPACE CSV", tmmPath);

    		File file = new File(base, tmmPath);
    		log.info("SAVE : " + file.getAbsolutePath());

    		try {
    			if (saveTmm)
    				saveTmm(doc, file);

    			//以下、CSVFileの生成

    			Record[] records = dataset.getRecords();
    			NIHUTimeSpaceCSVIOFilter filter = new NIHUTimeSpaceCSVIOFilter();
    			// The filter derives the CSV path from the descriptor's absolute path, so the CSV
    			// location follows from the descriptor name.
    			file = new File(filter.getPath(file.getAbsolutePath()));

    			if (doit) {
    				log.info("SAVE : " + file.getAbsolutePath());
    				// The encoding is taken from the options panel's combo box at write time, not
    				// when save was called.
    				filter.setEncoding((String)comboBox.getSelectedItem());
    				// All records are encoded into one byte array in the chosen encoding, which is
    				// then written in a single call.
    				byte[] csv = filter.write(records);
    				saveBytedata(csv, file);
    			}

    		} catch (IOException e) {
    			log.fatal(e.getMessage(), e);
    			throw new RecordIOFilterException(e.getMessage(), e);
    		} catch (RecordIOFilterException e) {
    			log.fatal(e.getMessage(), e);
    			throw e;
    		}

    	}
    }


    /**
     * Creates or truncates the file and writes the bytes through a buffer. Unlike saveTmm, this
     * method does not create a missing parent directory.
     */
    private void saveBytedata(byte[] data, File file) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(data);
        out.close();
    }


    private void saveTmm(Document doc, File file) throws IOException {
        File parent = file.getParentFile();
        // If the parent directory is missing and cannot be created, nothing is written and no
        // error is reported.
        if (parent.exists() || parent.mkdirs()) {
            DOMImplementation domImpl = new DOMImplementationImpl();
            // Xerces's DOM implementation supplies the DOM Level 3 Load and Save feature, and its
            // serializer writes the document to the file stream with default settings.
            DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
            LSOutput lsOutput = domImplLS.createLSOutput();
            LSSerializer lsSerializer = domImplLS.createLSSerializer();
            FileOutputStream fos = new FileOutputStream(file);
            lsOutput.setByteStream(fos);
            lsSerializer.write(doc, lsOutput);
            fos.close();
        }
    }


    /**
     * Option controls built once by getJPanel. save reads tmmYesButton and saveDataset reads
     * comboBox, so both must exist before an export starts.
     */
    private JPanel jPanel = null;
    private JLabel titleLabel = null;
    private JRadioButton tmmYesButton = null;
    private JRadioButton tmmNoButton = null;

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	public JPanel getJPanel() {
		// Builds the panel only once. Row 0 holds a title label spanning two columns, row 1 the
		// yes/no descriptor buttons side by side, row 2 the encoding label and row 3 the encoding
		// combo box.
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
	        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
	        gridBagConstraints1.gridx = 0;
	        gridBagConstraints1.gridy = 1;
	        gridBagConstraints1.ipadx = 15;
	        gridBagConstraints1.fill = GridBagConstraints.BOTH;
	        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
	        gridBagConstraints2.gridx = 1;
	        gridBagConstraints2.gridy = 1;
	        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
	        gridBagConstraints3.gridx = 0;
	        gridBagConstraints3.gridy = 2;
	        gridBagConstraints3.gridwidth = 2;
	        gridBagConstraints3.fill = GridBagConstraints.BOTH;
	        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
	        gridBagConstraints4.gridx = 0;
	        gridBagConstraints4.gridy = 3;
	        gridBagConstraints4.gridwidth = 2;
	        gridBagConstraints4.fill = GridBagConstraints.BOTH;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(getJLabel(), gridBagConstraints);
	        JRadioButton jRadioButton = getJRadioButton();
	        JRadioButton jRadioButton1 = getJRadioButton1();
	        // Grouping makes the two buttons mutually exclusive. "No" starts selected, so by
	        // default only the CSV is written.
	        ButtonGroup buttonGroup = new ButtonGroup();
	        jRadioButton1.setSelected(true);
	        buttonGroup.add(jRadioButton);
	        buttonGroup.add(jRadioButton1);
	        jPanel.add(jRadioButton, gridBagConstraints1);
	        jPanel.add(jRadioButton1, gridBagConstraints2);
	        jPanel.add(new JLabel(rmgr.getString("encode.label")),gridBagConstraints3);
	        cboModel = new DefaultComboBoxModel();
            // This split drops trailing empty entries. Outside Japanese locales, the last entry
            // starting with "UTF" (in any case) is preselected; otherwise the first entry is. For
            // example, "Shift_JIS, UTF-8" gives index 1 in an English locale.
            String[] encodings = rmgr.getString("encode.avairable").split(",");
            int index = 0;
            for (int i=0; i < encodings.length; i++) {
                cboModel.addElement(encodings[i].trim());
                if(!T2Map.LOCALE.getLanguage().equals(Locale.JAPAN.getLanguage())){
		            if(encodings[i].trim().toUpperCase().startsWith("UTF")){
		            	index = i;
		            }
                }
            }
	        comboBox = new JComboBox(cboModel);
	        comboBox.setSelectedIndex(index);
	        jPanel.add(comboBox, gridBagConstraints4);

		}
		return jPanel;
	}

	/**
	 * This method initializes jLabel	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel();
			// The title text is formatted with the descriptor type returned by getDatasetType.
			titleLabel.setText(rmgr.format("tmmfile.output.title",getDatasetType()));
			// The background is fully transparent (alpha 0), so it has no visible effect even if
			// the label is made opaque.
			titleLabel.setBackground(new Color(0, 0, 0, 0));
		}
		return titleLabel;
	}
	
	/**
	 * Returns the dataset file type written by this plugin.
	 * 	
	 * @return the dataset type
	 */
	private String getDatasetType() {
		
		String datasetType = "tmm";
		// Returns "gtm", the same extension that saveDataset gives the descriptor file.
		datasetType = "gtm";
		return datasetType;
	}

	/**
	 * This method initializes jRadioButton	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJRadioButton() {
		if (tmmYesButton == null) {
			tmmYesButton = new JRadioButton();
			tmmYesButton.setText(rmgr.getString("tmmfile.output.yes"));
		}
		return tmmYesButton;
	}

	/**
	 * This method initializes jRadioButton1	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJRadioButton1() {
		if (tmmNoButton == null) {
			tmmNoButton = new JRadioButton();
			tmmNoButton.setText(rmgr.getString("tmmfile.output.no"));
		}
		return tmmNoButton;
	}

	private DefaultComboBoxModel cboModel = null;
	private JComboBox comboBox = null;

	/**
	 * A new filter is built from the resource pattern on each call.
	 */
	public ExtensionFileFilter getExtensionFileFilter() {
		return new ExtensionFileFilter(rmgr.getString("file.filter"));
	}
}
