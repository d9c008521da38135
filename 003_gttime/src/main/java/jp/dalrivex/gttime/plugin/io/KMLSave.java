/*
 * Exports a dataset's records to a file through KMLIOFilter, running the write as a task under a
 * progress dialog. save splits the chosen file into a directory and a name and submits a
 * SaveProject task. That task calls saveDataset, which joins the two parts, asks the filter for
 * the final path, serializes all records to bytes and writes them out. save then waits on the
 * future, logs any failure, and stores the application properties.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMLSave extends ExportPlugin {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(KMLSave.class);
	private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(KMLSave.class, T2Map.LOCALE);
	
	//	accessory
	private JPanel jPanel = null;
	private JRadioButton jRadioButton = null;
	
	public KMLSave() {
		super();
	}
	
	@Override
    public void save(DatasetIF dataset, File file) {
		// Failures are only logged, never rethrown. The properties are stored even when the export
		// was cancelled or failed.
		Frame frame = (Frame)SwingUtilities.getRoot(getParentComponent());
		String title = rmgr.getString("progress.title");
		String message = rmgr.format("progress.message", file.getAbsolutePath());
        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title, message);
		
		// saveDataset joins the parent directory and the name again before passing the result to
		// the filter.
		Callable<Object> callable = new SaveProject(dataset, file.getParentFile(), file.getName());
		FutureTask<Object> f = (FutureTask<Object>)progress.submit(callable);

		progress.setVisible(true);
		
		try {
			f.get();
		} catch(CancellationException e) {
		} catch(InterruptedException e) {
			log.fatal(e.getMessage(), e);
		} catch(java.util.concurrent.ExecutionException e) {
			log.fatal(e.getMessage(), e);
		}
		
		//設定ファイルに保存
		try {
			T2Map.properties.store();
		} catch (FileNotFoundException e) {
			log.fatal(e.getMessage(), e);
		} catch (IOException e) {
			log.fatal(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs saveDataset as the dialog's task and returns the dataset. Its exceptions reach save
	 * wrapped in ExecutionException.
	 */
	private class SaveProject implements Callable<Object>{
		private DatasetIF dataset;
		private File base;
		private String relative;
		
		public SaveProject (DatasetIF dataset, File base, String relative) {
			this.dataset = dataset;
			this.base = base;
			this.relative = relative;
		}
		
		@Override
		public Object call() throws Exception {
			saveDataset(dataset, base, relative);
			return dataset;
		}
	}
	/**
	 * All records are serialized into memory by KMLIOFilter.write and then written in one pass. An
	 * IOException is wrapped as RecordIOFilterException, and both kinds are logged before being
	 * thrown on.
	 */
	protected void saveDataset(DatasetIF dataset, File base, String relative) throws RecordIOFilterException {

		boolean doit = true;
		if ( doit ) {
			try {
				Record[] records = dataset.getRecords();
				KMLIOFilter filter = new KMLIOFilter();			
				// The file written is the path KMLIOFilter.getPath returns for the joined absolute
				// path.
				File file = new File(filter.getPath(new File(base, relative).getAbsolutePath()));
				if (doit) {
					log.info("SAVE : " + file.getAbsolutePath());
					byte[] csv = filter.write(records);
					saveBytedata(csv, file);
				}
			} catch(IOException e) {
				log.fatal(e.getMessage(), e);
				throw new RecordIOFilterException(e.getMessage(), e);
			} catch (RecordIOFilterException e) {
				log.fatal(e.getMessage(), e);
				throw e;
			}
		}
	}

	/**
	 * FileOutputStream truncates any existing file. close flushes the buffered bytes, so without
	 * it part of the data could stay unwritten.
	 */
	private void saveBytedata(byte[] data, File file) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		out.write(data);
		out.close();
	}

	private JComboBox comboBox = null;
	

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	@Override
    public JPanel getJPanel() {
		if (jPanel == null) {
			//ダイアログ初期設定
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
	    	
		}
		return jPanel;
	}
	
	@Override
	public ExtensionFileFilter getExtensionFileFilter() {
		// A new filter is built from the resource pattern on each call.
		return new ExtensionFileFilter(rmgr.getString("file.filter"));
	}
}
