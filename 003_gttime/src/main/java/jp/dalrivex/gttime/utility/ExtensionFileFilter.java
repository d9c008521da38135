package jp.dalrivex.gttime.utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * <b>ExtensionFileFilter</b> implements a standard FileFilter using file
 * extensions.
 * 
 */
public class ExtensionFileFilter extends FileFilter {

	/**
	 * accepted extension strings
	 */
	private List<String> extList = new ArrayList<String>();

	/**
	 * description
	 */
	private String description; // 画面上の拡張子表示

	/**
	 * Creates a file filter that accepts the given file type. Example: new
	 * ExtensionFileFilter("html");
	 * 
	 * @param extension
	 *            extension(ex. 'java')
	 */
	public ExtensionFileFilter(String extension) {
		this(extension, null);
	}

	/**
	 * Creates a file filter that accepts the given file type. Example: new
	 * ExtensionFileFilter(new String[] { "gif", "jpg" });
	 * 
	 * @param extensions
	 *            extensions(ex. 'java')
	 */
	public ExtensionFileFilter(String extensions[]) {
		this(extensions, null);
	}

	/**
	 * Creates a file filter from the given string and description. Example: new
	 * ExtensionFileFilter("html", "html doc");
	 * 
	 * @param extension
	 *            extension(ex. 'java')
	 * @param description
	 *            filterに表示される名称
	 */
	public ExtensionFileFilter(String extension, String description) {
		String[] extensions = { extension };
		init(extensions, description);
	}

	/**
	 * Creates a file filter from the given string array and description.
	 * Example: new ExtensionFileFilter(new String[] { "gif", "jpg" }, "images");
	 * 
	 * @param extensions
	 *            extensions
	 * @param description
	 *            filterに表示される名称
	 */
	public ExtensionFileFilter(String extensions[], String description) {
		init(extensions, description);
	}

	/**
	 * Initialize
	 * 
	 * @param extensions0
	 *            拡張子
	 * @param description0
	 *            表示文字列
	 */
	private void init(String[] extensions0, String description0) {

		// A null array throws NullPointerException here; null elements are added as they are.
		for (String ext : extensions0) {
			extList.add(ext);
		}

		description = description0;
	}

	/**
	 * Return true if this file should be shown in the directory pane, false if it shouldn't.
	 * 
	 * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File file) {
		boolean result = false;
		// Directories are always accepted so the user can browse into them.
		if (file.isDirectory()) {
			result = true;
		} else {
			String extension = getFileExtension(file);
			if (extension != null) {
				for (String ext : this.extList) {
					// The assignment keeps the last comparison result; the loop breaks on the
					// first match, so result is true only when some extension matches, ignoring
					// case.
					if (result = extension.equalsIgnoreCase(ext))
						break;
				}
			}
		}
		return result;
	}

	/**
	 * @see javax.swing.filechooser.FileFilter#getDescription()
	 */
	@Override
	public String getDescription() {
		String desc = description;
		if (desc == null)
			desc = this.extList.get(0);
		return desc;
	}

	/**
	 * getFileExtension.
	 * 
	 * @param file
	 *            file
	 * @return extension
	 */
	private String getFileExtension(File file) {
		String extension = null;
		if (file != null) {
			String filename = file.getName();
			int dotIndex = filename.lastIndexOf('.');
			// A dot at index 0, as in ".profile", or no dot at all gives null, so such files are
			// rejected.
			if ((dotIndex > 0)) {
				// A trailing dot gives an empty extension, and only an empty entry in the list
				// would match it.
				extension = filename.substring(dotIndex + 1);
			}
		}
		return extension;
	}
}
