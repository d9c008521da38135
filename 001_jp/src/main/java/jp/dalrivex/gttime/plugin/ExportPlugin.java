/*
 * Base for export plugins: a subclass supplies a file filter, an options panel and save, while
 * init stores the host map window that getParentComponent later returns to it.
 */
package jp.dalrivex.gttime.plugin;

import java.io.File;

import javax.swing.JPanel;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

public abstract class ExportPlugin implements Plugin {

	private T2Map parent;
	private PluginManager plugins;

	protected T2Map getParentComponent() {
		return this.parent;
	}

	public abstract ExtensionFileFilter getExtensionFileFilter();

	public abstract javax.swing.JPanel getJPanel();

	public abstract void save(final Object o, final File file);

	public void init(final T2Map parent, final PluginManager plugins) {
		this.parent = parent;
		this.plugins = plugins;
	}
}
