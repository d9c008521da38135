/*
 * Exports a dataset as a metadata document plus a records file, writing on a background task
 * behind a progress dialog and then storing the application properties. getJPanel builds the
 * yes/no choice shown with the export. save reads the yes button to decide whether metadata is
 * written, so the panel must be built first. saveDataset builds the metadata with
 * GTM.createForSaveAs and serializes it through the DOM Load and Save API. It then converts the
 * records to bytes with NIHUTimeSpaceXmlIOFilter and writes them to the path that filter derives.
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
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class GTMXMLSave extends ExportPlugin {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(GTMXMLSave.class);
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(GTMXMLSave.class ,T2Map.LOCALE);

	private JPanel jPanel = null;
    private JLabel jTextPane = null;
    private JRadioButton jRadioButton = null;
    private JRadioButton jRadioButton1 = null;
    
    /**
     * jRadioButton is null until getJPanel has run. Errors are handled here, not thrown.
     * T2Map.properties is stored whatever the outcome of the write, and any error from storing
     * them is only logged.
     */
    @Override
	public void save(DatasetIF dataset, File file) {
        Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());

        String title = rmgr.getString("progress.title");
        String message = rmgr.format("progress.message", file.getAbsolutePath());
		
			T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title, message);
			final Callable<Object> callable = new SaveDataset(dataset, file.getParentFile(), file.getName(), jRadioButton.isSelected());
					
			FutureTask<Object> future = (FutureTask) progress.submit(callable);
			
			progress.setVisible(true);
			try {
				// Write failures are logged and shown to the user.
				future.get();
			} catch (CancellationException e) {
			} catch (InterruptedException e) {
				log.fatal(e.getMessage(), e);
			} catch (ExecutionException e) {
				log.fatal(e.getMessage(), e);
				JOptionPane.showMessageDialog(frame, String.valueOf(e.getCause()), title, JOptionPane.ERROR_MESSAGE);
			}

		try {
			T2Map.properties.store();
		} catch (FileNotFoundException e) {
			log.fatal(e.getMessage(), e);
		} catch (IOException e) {
			log.fatal(e.getMessage(), e);
		}
	}

	/**
	 * Carries the arguments to the worker thread; save does not use the dataset that call returns.
	 */
	private class SaveDataset implements Callable<Object> {

	    private DatasetIF dataset;
	    private File base;
	    private String fileName;
        private boolean saveMetadata;
	    
	    public SaveDataset(DatasetIF dataset, File base, String fileName, boolean saveMetadata) {
	        this.dataset = dataset;
	        this.base = base;
	        this.fileName = fileName;
            this.saveMetadata = saveMetadata;
	    }
	    
        public Object call() throws Exception {
            saveDataset(dataset, base, fileName, saveMetadata);
            return dataset;
        }

	}

	/**
	 * The metadata name replaces each .xml with .gtm, so roads.xml becomes roads.gtm and a name
	 * without .xml is kept. The records path comes from the filter applied to that metadata path,
	 * and the records are written even when metadata is skipped. An IOException is rethrown as
	 * RecordIOFilterException, which save receives as the cause of an ExecutionException.
	 */
	private void saveDataset(
	        DatasetIF dataset, File base, String fileName, boolean saveMetadata) throws RecordIOFilterException {
		boolean doit = true;
		if(doit){
			String metadataFileName = fileName.replace(".xml", ".gtm");
			File file = new File(base, metadataFileName);
            log.info("SAVE : " + file.getAbsolutePath());
			try {
			    if(saveMetadata) {
			        Document doc = GTM.createForSaveAs(dataset.getTitle(), dataset.getLayerType(), dataset , "NIHU TIMESPACE XML", metadataFileName);
				    saveFile(doc, file);
			    }
				
				Record[] records = dataset.getRecords();
				NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
				file = new File(filter.getPath(file.getAbsolutePath()));
				if(doit) {
	                log.info("SAVE : " + file.getAbsolutePath());
					byte[] csv = filter.write(records);
					saveBytedata(csv, file);
				}
			} 
			catch (IOException e) {
			    log.fatal(e.getMessage(), e);
				throw new RecordIOFilterException(e.getMessage(), e);
			}
			catch (RecordIOFilterException e) {
                log.fatal(e.getMessage(), e);
                throw e;
			}
		}				
	}


	/**
	 * Writes the whole byte array and replaces any earlier content of the file.
	 */
	private void saveBytedata(byte[] data, File file) throws IOException {
		OutputStream out;
    	out = new BufferedOutputStream(new FileOutputStream(file));
    	out.write(data);
    	out.close();
	}

	/**
	 * Missing parent folders are created first. If the folder neither exists nor can be made,
	 * nothing is written and no error is raised.
	 */
	private void saveFile(Document doc, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent.exists() || parent.mkdirs()){
			
			DOMImplementation domImpl = new DOMImplementationImpl();
			
			// The LS 3.0 feature supplies the serializer and the output target, which is the file
			// stream opened below.
			DOMImplementationLS domImplLS =  (DOMImplementationLS)domImpl.getFeature("LS", "3.0");

			LSOutput lsOutput = domImplLS.createLSOutput();
			LSSerializer lsSerializer = domImplLS.createLSSerializer();
			
			FileOutputStream fos = new FileOutputStream(file);
			lsOutput.setByteStream(fos);
			lsSerializer.write(doc,lsOutput);
			fos.close();
			
		}
	}

    /**
     * Built once and cached. The label fills the first row across both columns; the yes button
     * sits at the left of the second row and the no button beside it. Yes starts selected and the
     * button group keeps one choice, so metadata is saved unless the user picks no.
     */
    @Override
	public JPanel getJPanel() {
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
			JRadioButton yes = getJRadioButton();
			JRadioButton no = getJRadioButton1();
			ButtonGroup bgroup = new ButtonGroup();
			yes.setSelected(true);
			bgroup.add(yes);
			bgroup.add(no);
			jPanel.add(yes, gridBagConstraints1);
			jPanel.add(no, gridBagConstraints2);

		}
		return jPanel;
	}

	/**
	 * The label text is formatted with the dataset type, and the background colour has zero alpha,
	 * so it is fully transparent.
	 */
	private JLabel getJLabel() {
		if (jTextPane == null) {
			jTextPane = new JLabel();
			jTextPane.setText(rmgr.format("tmmfile.output.title",  getDatasetType()));
			
			jTextPane.setBackground(new Color(0,0,0,0));
		}
		return jTextPane;
	}

	/**
	 * Returns the fixed type gtm used in the label message.
	 */
	private String getDatasetType() {
		String datasetType = "gtm";
		return datasetType ;
	}

	/**
	 * Lazily creates the yes button, the only button that save reads.
	 */
	private JRadioButton getJRadioButton() {
		if(jRadioButton == null){
			jRadioButton = new JRadioButton();
			jRadioButton.setText(rmgr.getString("tmmfile.output.yes"));
		}
		return jRadioButton;
	}
	/**
	 * Lazily creates the no button, which matters only through the button group.
	 */
	private JRadioButton getJRadioButton1() {
		if(jRadioButton1 == null){
			jRadioButton1 = new JRadioButton();
			jRadioButton1.setText(rmgr.getString("tmmfile.output.no"));
		}
		return jRadioButton1;
	}

    @Override
    public ExtensionFileFilter getExtensionFileFilter() {
        return new ExtensionFileFilter(rmgr.getString("file.filter"));
    }
	
}
