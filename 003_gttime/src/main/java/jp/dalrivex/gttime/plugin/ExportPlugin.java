/*
 * Base for plugins that write a dataset to a file. Subclasses supply the file filter, an options
 * panel and save. init records the parent window and plugin manager, and subclasses reach the
 * window through getParentComponent.
 */
package jp.dalrivex.gttime.plugin;

import java.io.File;

import javax.swing.JPanel;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

/**
 * 本クラスは、データ書き出し機能を提供するプラグインが継承するクラスで
 * あり、データを記録する機能を提供します。
 */
public abstract class ExportPlugin implements Plugin {
    private T2Map        parent;
    private PluginManager plugins;

    /**
     * 本書き出しプラグインの親となっているウィンドウを示すコンポーネントです。
     * @return 親ウィンドウ
     */
    protected T2Map getParentComponent() { return this.parent; }

    /**
     * 書き出し可能なフィルタを返します。
     * @return 書き出し可能なフィルタ
     */
    abstract public ExtensionFileFilter getExtensionFileFilter();

    /**
     * GUIコンポーネントに貼り付けるためのパネルを戻します。
     * @return GUIコンポーネントに貼り付けるためのパネル
     */
    public abstract JPanel getJPanel();

    /**
     * データセットを記録します。
     * @param target 書き出すデータセット
     * @param fp 書き出し先のファイルパス
     */
    public abstract void save(DatasetIF target, File fp);

    /**
     * 親ウィンドウとプラグインマネージャの参照を設定します。
     */
    public void init(T2Map parent, PluginManager plugins) {
        // Until init has run, getParentComponent returns null.
        this.parent  = parent;
        this.plugins = plugins;
    }
}
