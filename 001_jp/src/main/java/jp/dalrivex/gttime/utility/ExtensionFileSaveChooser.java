/*
 * Save dialog that keeps the proposed file name's extension in step with the chosen filter. It
 * listens to its own property changes and, on each event, stores the name field's text without its
 * extension, or the default name when the field is empty. After a filter change, a cleared
 * selection or a directory change, it joins the directory, the base name and the filter's
 * extension into a file, which it selects on a later event-queue turn. The stored directory and
 * base name carry over between events, and approveSelection asks before overwriting an existing
 * file.
 */
package jp.dalrivex.gttime.utility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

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

public class ExtensionFileSaveChooser extends T2MapFileChooser implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(ExtensionFileSaveChooser.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(ExtensionFileSaveChooser.class, T2Map.LOCALE);

	/**
	 * 初期値のファイル名を指定
	 */
	public ExtensionFileSaveChooser(String defaultFileName) {
		log.debug("Initialize ExtensionFileSaveChooser.");
		setLocale(T2Map.LOCALE);
		this.defaultFileName = defaultFileName;

		// ファイルフィルタは登録されているもののみにする
		setAcceptAllFileFilterUsed(false);
		
		// Listening to itself means propertyChange also runs for the selection changes caused by
		// its own deferred setSelectedFile calls; those take the non-null branch below and only
		// refresh the directory.
		addPropertyChangeListener(this);
	}
	
	public ExtensionFileSaveChooser(File file){
		// The given file's name, extension included, becomes the default name used when the name
		// field is empty.
		this(file.getName());
		
		if(file != null){
			setSelectedFile(file);
		}
	}

	/**
	 * 「上書きしていいですか？」ダイアログを出すようにする
	 */
	public void approveSelection() {
		if (getSelectedFile() != null) {
			// 上書き確認
			if (getSelectedFile().exists()) {
				int answer = JOptionPane.showConfirmDialog(this, rmgr.getString("superscription.message"),
						rmgr.getString("superscription.message2"), JOptionPane.YES_NO_OPTION);
				// Any answer other than yes, closing the dialog included, returns without
				// approving, so the chooser stays open.
				if (answer != JOptionPane.YES_OPTION)
					return;
			}
			super.approveSelection();
		}
	}
	
	// デフォルトのファイル名
	private String defaultFileName = "default";
	
	//選択済みのファイルのディレクトリ情報保持
	private String selectedFileDirectory = null;
	//選択済みの拡張子なしのファイル名
	private String selectedFileName = null;
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		FileChooserUI ui = getUI();
		
		//ファイル名を取得して拡張子を除いてファイル名を保存
		if(ui instanceof BasicFileChooserUI){
			// Only BasicFileChooserUI exposes the typed name; with another UI the stored base name
			// is left as it was.
			String name = ((BasicFileChooserUI)ui).getFileName();
			if (name != null && !name.equals("")) {
				int lastDot = name.lastIndexOf(".");
				// A name with a dot stores the part before it: "map.xml" stores "map", while "map"
				// alone is stored as it is.
				if (lastDot > -1) {
					selectedFileName = name.substring(0, lastDot);
				} else {
					selectedFileName = name;
				}
			}
			else{
				selectedFileName = defaultFileName;
			}
		}


		if (evt.getPropertyName().equals(
				ExtensionFileSaveChooser.FILE_FILTER_CHANGED_PROPERTY)) {
			
			//ファイル名を取得してディレクトリを保存
			selectedFileDirectory = getCurrentDirectory().getAbsolutePath();
			// For directory "/data", base name "map" and a filter whose extension is "csv", this
			// builds "/data/map.csv".
			String fileName = selectedFileDirectory + File.separator + selectedFileName + "." + getExt();
			final File selectedFile = new File(fileName);
			// Deferred to a later event-queue turn, so it runs after the chooser has finished
			// handling the current change.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setSelectedFile(selectedFile);
				}
			});

		} else if (evt.getPropertyName().equals(
				ExtensionFileSaveChooser.SELECTED_FILE_CHANGED_PROPERTY)) {

			File selectedFile = getSelectedFile();
			if(selectedFile == null){
				//選択ファイルが解除された場合は保持しているディレクトリとファイル名から選択ファイルを復元する
				if(selectedFileDirectory != null){
					String name = selectedFileDirectory + File.separator + selectedFileName + "." + getExt();

					selectedFile = new File(name);
					final File recoveredSelectedFile = selectedFile;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setSelectedFile(recoveredSelectedFile);
						}
					});
				}
			}
			else{
				// With a file still selected only the directory is refreshed; the base name was
				// already read from the field above.
				selectedFileDirectory = getCurrentDirectory().getAbsolutePath();
			}
			
		} else if (evt.getPropertyName().equals(
				ExtensionFileSaveChooser.DIRECTORY_CHANGED_PROPERTY)) {

			File newValue = (File) evt.getNewValue();

			if (newValue != null) {
				selectedFileDirectory = newValue.getAbsolutePath();
			}

			// Until some event has set a directory it stays null, and no file is preselected.
			if (selectedFileDirectory != null) {
				String fileName = selectedFileDirectory + File.separator + selectedFileName + "." + getExt();

				final File selectedFile = new File(fileName);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSelectedFile(selectedFile);
					}
				});
			}

		}
	}
	
	private String getExt(){
		FileFilter fileFilter = getFileFilter();
		//ExtensionFileFilter以外のフィルタでは説明文を小文字にして拡張子とする
		String ext = "";
		// A filter other than ExtensionFileFilter supplies its lowercased description, so a
		// description "CSV" yields "csv".
		if(fileFilter instanceof ExtensionFileFilter) ext = ((ExtensionFileFilter)fileFilter).getExt();
		else ext = fileFilter.getDescription().toLowerCase();
		return ext;
	}
}
