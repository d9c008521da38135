/*
 * Exports a dataset's records as KML to a user-chosen file while a progress dialog is shown. save
 * accepts only a DatasetIF, submits a SaveProject callable to a T2MapProgressBarDialog and, after
 * the dialog has been shown, waits on the returned future and reports any failure. The callable
 * calls saveDataset, which asks KMLIOFilter for the output path and the encoded bytes, then writes
 * them with saveBytedata. Application properties are stored after each DatasetIF save attempt,
 * whether it succeeded or not.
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMLSave extends ExportPlugin {
	
	/**
	 * システム定義 begin
	 */
	private static final long serialVersionUID = 1L; 
		
	private static Log log = LogFactory.getLog(KMLSave.class);

	/**
	 * Resources are looked up for T2Map.LOCALE and supply the progress title, the progress message
	 * and the file filter description.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(KMLSave.class, T2Map.LOCALE);
	
	/**
	 * システム定義 end
	 */

	private JPanel jPanel = null;

	private JRadioButton jRadioButton = null;

	/**
	 * このクラスの処理 begin
	 */


	@Override
	public void save(Object object, File file){

		if (object instanceof DatasetIF) {
			DatasetIF dataset = (DatasetIF)object;
			// The file's absolute path is formatted into the progress message, so the user sees
			// where the data is going.
			T2MapProgressBarDialog<Object> dialog = 
					new T2MapProgressBarDialog<Object>((Frame)SwingUtilities.getRoot(getParentComponent()), 
									true, rmgr.getString("progress.title"), rmgr.format("progress.message", file.getAbsolutePath()));
			// The chosen file is split into parent directory and name, and saveDataset joins them
			// again; with no parent directory, base is null and new File(null, name) behaves like
			// new File(name).
			SaveProject task = new SaveProject(dataset, file.getParentFile(), file.getName());
			// The cast relies on submit returning a FutureTask for the callable.
			FutureTask<Object> f = (FutureTask<Object>)dialog.submit(task);
			dialog.setVisible(true);
			try {
				// Failures from saveDataset arrive here wrapped in ExecutionException; they are
				// logged and shown in an error dialog. Cancellation is ignored, so a cancelled save
				// ends with no message.
				f.get();
			} catch (CancellationException e) {
			} catch (InterruptedException e) {
				log.fatal(e.getMessage(), e);
			} catch (ExecutionException e) {
				log.fatal(e.getMessage(), e);
				JOptionPane.showMessageDialog(getParentComponent(), e.getCause().getMessage(),
						rmgr.getString("progress.title"), JOptionPane.ERROR_MESSAGE);
			}
			try {
				// Runs after success, failure and cancellation alike, so settings are persisted
				// even when the export did not happen.
				T2Map.properties.store();
			} catch (FileNotFoundException e) {
				log.fatal(e.getMessage(), e);
			} catch (IOException e) {
				log.fatal(e.getMessage(), e);
			}
		} else {
			log.fatal("エクスポートするオブジェクトがDatasetではありません。");
		}
	}
	
	/**
	 * プロジェクトを保存する処理を非同期で行うためのクラス
	 * @see jp.dalrivex.gttime.plugin.io.KMLSave#saveDataset
	 *
	 */
	private class SaveProject implements Callable<Object> {
		private DatasetIF dataset;
		private File base;
		private String relative;
		
		/**
		 * @param dataset Datasetの入力
		 * @param base
		 * @param relative
		 */
		public SaveProject(DatasetIF dataset, File base, String relative) {
			this.dataset = dataset;
			this.base = base;
			this.relative = relative;
		}

		@Override
		public Object call() throws Exception {
			// Any exception thrown here leaves call and reaches save as the cause of an
			// ExecutionException.
			KMLSave.this.saveDataset(dataset, base, relative);
			// save only waits on the future and does not use this return value.
			return this.dataset;
		}
	}
	
	/**
	 * プロジェクトを保存
	 * @param dataset
	 * @param base
	 * @param relative
	 */
	protected void saveDataset(DatasetIF dataset, File base, String relative) throws RecordIOFilterException{
		boolean flag = true;
		if (flag) { // 書き出し        	
        	try {
        		Record[] records = dataset.getRecords();
        		KMLIOFilter filter = new KMLIOFilter();
				// The final target path comes from filter.getPath, given the absolute path of base
				// joined with relative.
				File file = new File(filter.getPath(new File(base, relative).getAbsolutePath()));
        		if (flag) {
                	log.info("SAVE : " + file.getAbsolutePath());
    				// The whole output is built in memory before the file is opened, so a failure
    				// inside write leaves any existing target file untouched.
    				byte[] csv = filter.write(records);
    				saveBytedata(csv, file);
          	    		}
				} catch (IOException e) {
				log.fatal(e.getMessage(), e);
				throw new RecordIOFilterException(e.getMessage(),e);
			} catch (RecordIOFilterException e) {
				log.fatal(e.getMessage(), e);
				throw e;
		    } 
		} 
	}
	
	
	private void saveBytedata(byte[] data, File file) throws IOException {
		// FileOutputStream truncates an existing file, and try-with-resources closes the buffered
		// stream, flushing its contents, even if write throws.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			out.write(data);
		}
	}
	

	/**
	 * このクラスの処理 end
	 */

	private JComboBox comboBox = null;

	/**
	 * Plugin の処理部分 begin
	 */
	
	@Override
	public JPanel getJPanel() {
		if (jPanel == null) {
			
			// Row 0 spans both columns, row 1 has two cells with the left one padded 15 pixels
			// wide, and rows 2 and 3 again span both columns.
			GridBagConstraints gbc1 = new GridBagConstraints();
			gbc1.gridx = 0;
			gbc1.gridy = 0;
			gbc1.gridwidth = 2;
			gbc1.fill = GridBagConstraints.BOTH;

			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.gridx = 0;
			gbc2.gridy = 1;
			gbc2.ipadx = 15;
			gbc2.fill = GridBagConstraints.BOTH;

			GridBagConstraints gbc3 = new GridBagConstraints();
			gbc3.gridx = 1;
			gbc3.gridy = 1;
			
			GridBagConstraints gbc4 = new GridBagConstraints();
			gbc4.gridx = 0;
			gbc4.gridy = 2;
			gbc4.gridwidth = 2;
			gbc4.fill = GridBagConstraints.BOTH;			
		    			
			GridBagConstraints gbc5 = new GridBagConstraints();
			gbc5.gridx = 0;
			gbc5.gridy = 3;
			gbc5.gridwidth = 2;
			gbc5.fill = GridBagConstraints.BOTH;
		}

		return jPanel;
	}
	
	@Override
	public ExtensionFileFilter getExtensionFileFilter() {
		// A new filter is created on each call from the localized filter resource string.
		return new ExtensionFileFilter(rmgr.getString("file.filter"));
	}


	/**
	 * Plugin の処理部分 end
	 */
}
