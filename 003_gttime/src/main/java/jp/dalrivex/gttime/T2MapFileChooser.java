/*
 * File chooser that opens in the directory saved under the CURRENT_DIR property and writes the
 * chosen file's directory back to that property. The constructor falls back to a SampleData folder
 * under the working directory when no path is saved or the saved path no longer exists. Each
 * non-null getSelectedFile call stores the properties to disk.
 */
package jp.dalrivex.gttime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * クラス名： T2MapFileChooser
 * 
 * クラス概要： ファイル選択ダイアログ。
 * コンストラクター内で前回のプロジェクト読み込み場所を取得。
 * getSelectedFile でファイル選択後、選択したファイルの場所を保存。
 */
public class T2MapFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	/**
	 * ログ出力クラス
	 */
	private final static Log log = LogFactory.getLog(T2MapFileChooser.class);

    /**
     * このクラスを起動。
     * ダイアログに以前読み込んだプロジェクトのパスを記憶させる。
     * 
     */
	public T2MapFileChooser() {
		super();
		
		// set locale
		this.setLocale(T2Map.LOCALE);
	   	this.updateUI();

        File dir = null;
    	String dirPath = T2Map.properties.getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR");
    	
    	if (null != dirPath && dirPath.length() > 0) {
    		dir = new File(dirPath);

    		// 保存された場所が無い場合はSampleDataを使用
    		if (!dir.exists()) {
    			// new File("") resolves to the working directory. For example, /opt/app gives
    			// /opt/app/SampleData.
    			String jarDir = new File("").getAbsolutePath();
       	    	dir = new File(jarDir + File.separator + "SampleData");
    		}
    		
    		// A saved file path is replaced by its parent directory. If the SampleData fallback
    		// does not exist either, it fails this check too and the working directory is used.
    		if (dir.isDirectory() == false) {
    			dir = dir.getParentFile();
    		}
    	} else {
			// With no saved path, SampleData is used without checking that it exists.
			String jarDir = new File("").getAbsolutePath();
     	    dir = new File(jarDir + File.separator + "SampleData");
    	}
    	
		super.setCurrentDirectory(dir);
	}

    /**
     * ファイル選択が行われた時の処理 選択されたファイルの場所をプロパティに保存する
     * @return 選択されたファイル
     */
    public File getSelectedFile() {

    	File selectedFile = super.getSelectedFile();
    	
    	if (null != selectedFile) {
    		
    		File dir = super.getSelectedFile();
    		// When a file rather than a directory is selected, its parent directory is the one
    		// that gets remembered.
    		if (dir.isDirectory() == false) {
    			dir = dir.getParentFile();
    		}
   		
			T2Map.properties.setProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR",
					dir.getAbsolutePath());
			
			try {
				// Write errors are only printed, and the selected file is still returned.
				T2Map.properties.store();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    		
    	return selectedFile;
    }

}
