/*
 * Save dialog that rewrites the file name whenever the filter, directory or selection changes,
 * building it as directory, base name, a dot and the lowercased filter description, so filters are
 * expected to describe themselves by their bare extension. It listens to its own property changes;
 * selectedFileName and selectedFileDirectory carry the base name and directory from one event to
 * the next. approveSelection asks for confirmation before an existing file is overwritten.
 */
package jp.dalrivex.gttime.utility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapFileChooser;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>ExtensionFileSaveChooser</b> is a save dialog that keeps the file name's
 * extension in line with the selected file filter.
 * 
 */
public class ExtensionFileSaveChooser extends T2MapFileChooser 
	implements PropertyChangeListener {
	
	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * log.
	 */
	private static Log log = LogFactory.getLog(ExtensionFileSaveChooser.class);
	
	/**
	 * PluginResourceManager.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			ExtensionFileSaveChooser.class, T2Map.LOCALE);


	/**
	 * New ExtensionFileSaveChooser
	 */
	public ExtensionFileSaveChooser(String defaultFileName) {
		log.debug("Initialize ExtensionFileSaveChooser.");
		
		setLocale(T2Map.LOCALE);
		
		this.defaultFileName = defaultFileName;
		
		// With the all-files filter gone, every filter offered supplies a description used as the
		// extension.
		setAcceptAllFileFilterUsed(false);
		
		// From here on every property change, including those caused by the setSelectedFile calls
		// in propertyChange, reaches this listener.
		addPropertyChangeListener(this);
	}
	
	/**
	 * @param file default file
	 */
	public ExtensionFileSaveChooser(File file) {
		// file.getName() runs before the null check below, so a null file throws here.
		this(file.getName());
		
		if (file != null) {
			setSelectedFile(file);
		}
	}

	/**
	 * @see javax.swing.JFileChooser#approveSelection()
	 */
    @Override
	public void approveSelection(){
		// With no selection, or when the user answers No, the dialog stays open.
		if (getSelectedFile() != null)
		{
			if(getSelectedFile().exists())
			{
				int answer = JOptionPane.showConfirmDialog(this, 
						rmgr.getString("superscription.message"),
						rmgr.getString("superscription.message2"),
						JOptionPane.YES_NO_OPTION);
				
				if (answer == JOptionPane.YES_OPTION) {
					super.approveSelection();
					return;
				}
			}
			else {
				super.approveSelection();
			}
		}
	} 	

	/**
	 * default name
	 */
	private String defaultFileName = "default";
	
	/**
	 * selectedFileDirectory (選択中のディレクトリの絶対パス)
	 */
	private String selectedFileDirectory = null;
	
	/**
	 * selectedFileName (拡張子を除いたファイル名)
	 */
	private String selectedFileName = null;
	
	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
			
		// The base name is taken from the text field on every event; with a UI that is not a
		// BasicFileChooserUI, selectedFileName keeps its previous value, null at first.
		FileChooserUI ui = getUI();
		
		// set for dialog
		if (ui instanceof BasicFileChooserUI) {
			String name = ((BasicFileChooserUI) ui).getFileName();
	
			if (name == null || name.equals(""))
				selectedFileName = defaultFileName;
			else {
				// For example "map.v1.csv" gives "map.v1", "data" stays "data", and ".csv" gives
				// an empty base name because the dot is at index 0.
				int lastDot = name.lastIndexOf(".");
				// A name without a dot is kept whole as the base name.
				if (lastDot > -1) 
					selectedFileName = name.substring(0, lastDot);
				else
					selectedFileName = name;
			}
		}
					
		if (evt.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {

			selectedFileDirectory = (getCurrentDirectory().getAbsolutePath());
			
			// File creation
			FileFilter fileFilter = getFileFilter();
			
			// For example directory /home/u, base name map and filter description "CSV" give
			// /home/u/map.csv.
			String fileName = selectedFileDirectory + File.separator
					+ selectedFileName + '.' + fileFilter.getDescription().toLowerCase();
			
			final File selectedFile = new File(fileName);
			/* set fileName of save dialog */
			SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							setSelectedFile(selectedFile);
						}
					});
		}
		else if(evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			File selectedFile = getSelectedFile();
			
			// When the selection is cleared, a name is rebuilt from the remembered directory; this
			// needs a directory from an earlier event.
			if (null == selectedFile) {
				if (null != selectedFileDirectory) {

					FileFilter fileFilter = getFileFilter();
					String name = selectedFileDirectory + File.separator
							+ selectedFileName + '.' + fileFilter.getDescription().toLowerCase();

					final File recoveredSelectedFile = new File(name);
					/* set fileName of save dialog */
					SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									setSelectedFile(recoveredSelectedFile);
								}
							});
				}
			} else {
				selectedFileDirectory = getCurrentDirectory().getAbsolutePath();
			}
		}
		else if (evt.getPropertyName().equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
			File newValue = ((File) evt.getNewValue());
			// A null new directory keeps the previously remembered one.
			if (newValue != null)
				selectedFileDirectory = newValue.getAbsolutePath();
			
			if (null != selectedFileDirectory) {
	
				FileFilter fileFilter = getFileFilter();
				String fileName = selectedFileDirectory + File.separator
						+ selectedFileName + '.' + fileFilter.getDescription().toLowerCase();
				
				final File selectedFile = new File(fileName);
				/* set fileName of save dialog */
				SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								setSelectedFile(selectedFile);
							}
						});
			}
		}
	}
}
