/*
 * Filters a Swing file chooser's list by extension: directories always pass, and a file passes
 * when the text after its last dot equals one of the stored extensions, ignoring case. Every
 * constructor ends in init, which copies the extensions in order. The first extension also serves
 * as the fallback description and as the value getExt returns, so at least one extension is
 * needed.
 */
package jp.dalrivex.gttime.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
	private List<String> extList = new ArrayList<String>(); //ファイル拡張子
	private String description; //説明文
	
	/**
	 * 使うにはファイル拡張子を指定
	 * ("txt", "doc", など)
	 */
	public ExtensionFileFilter(String extension) {
		this(extension, null);
	}
	
	public ExtensionFileFilter(String[] extensions) {
		this(extensions, null);
	}
	
	public ExtensionFileFilter(String extension, String description) {
		String[] extensions = {extension};
		init(extensions, description);
	}
	
	/**
	 * 使うにはファイル拡張子と説明文を指定
	 * ("txt", "doc", など)
	 */
	public ExtensionFileFilter(String[] extensions, String description) {
		init(extensions, description);
	}
	
	private void init(String[] extensions, String description) {
		for(String ext : extensions) {
			extList.add(ext);
		}
		this.description = description;
	}
	
	/**
	 * ファイルを受け入れるか
	 */
	public boolean accept(File file) {
		
		//ディレクトリは受け入れる
		boolean accepted = false;
		if(file.isDirectory()) {
			
			accepted = true;
			
		} else {
			
			//ファイルの拡張子が合っているかチェック
			String fileExt = getFileExtension(file);
			if(fileExt != null) {
				for(String ext : extList) {
					// The assignment keeps each comparison's result, so accepted ends true only
					// when the loop breaks on a match.
					if(accepted = fileExt.equalsIgnoreCase(ext)) {
						break;
					}
				}
			}
		}
		return accepted;
	}

	/**
	 * 拡張子の説明文を返す
	 */
	public String getDescription() {
		String desc = description;
		if(desc == null) {
			desc = extList.get(0);
		}
		return desc;
	}
	
	public String getExt() {
		return extList.get(0);
	}
	
	/**
	 * ファイルの拡張子を取得する
	 */
	private String getFileExtension(File file) {
		String ext = null;
		if(file != null) {
			String name = file.getName();
			int dotIndex = name.lastIndexOf('.');
			// Requiring dotIndex > 0 gives names such as ".project" or "readme" no extension, so
			// accept rejects them.
			if(dotIndex > 0) {
				ext = name.substring(dotIndex + 1);
			}
		}
		
		return ext;
	}
}
