/*
 * Base for plugins that open record files into a project. init must run first: it stores the
 * window and plugin manager and creates a fresh IOError, which getRecords passes to the reading
 * filter and processError later shows. getRecords looks up a RecordIOFilter by format name among
 * the plugins registered under RecordIOFilter. It lets that filter resolve the path and read from
 * the subclass's input stream, keeps the filter's group names, and passes the records to the
 * window's changeInitialMinMax. Subclasses supply open, the input stream, the file filter and the
 * options panel.
 */
package jp.dalrivex.gttime.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

/**
 * この抽象クラスは、解析ウィンドウへのファイルのインポート機能追加時に
 * 継承されます。
 *
 */
public abstract class ImportPlugin implements Plugin {

    /**
     * 本プラグインの親となっているウィンドウへの参照です。
     */
    private T2Map        parent;
    /**
     * プラグインを管理しているクラスへの参照です。
     */
    private PluginManager plugins;

    /**
     * インポートのログを格納しているクラスの参照です。
     */
    private IOError ioError = null;
    
    /**
     * This field is overwritten by each getRecords call that finds a filter. It is null until then
     * and keeps the previous read's groups when no filter matches.
     */
    private List<String> groups;

    /**
     * マネージャクラスへの参照と、親ウィンドウへの参照をセットして
     * 初期化を行います。
     * @param parent 解析ウィンドウ
     * @param plugins プラグイン一覧を持っているマネージャクラス
     */
    public void init(T2Map parent, PluginManager plugins) {
        this.parent  = parent;
        this.plugins = plugins;
        // Each init creates a new IOError, discarding counts and messages from earlier imports.
        this.ioError = new IOError();
    }

    /**
     * このクラスと同じ、プラグインを管理するクラスの参照を返します。
     * @return プラグインを管理しているクラス
     */
    protected PluginManager getPlugins() {
        return this.plugins;
    }

        /**
         * インポートプラグインが動作中にエラーが発生した場合には
         * そのエラーを表示します。
         */
        public void processError() {
                // Needs init to have run first, since ioError starts as null.
                this.ioError.processError();
        }
        
    /**
     * 本インポートプラグインが、親となっているウィンドウへの参照を
     * 返還します。
     * @return 親となっているウィンドウ
     */
    protected T2Map getParentComponent() { return parent; }

    /**
     * 指定されたフォーマットの入力フィルタでレコードを読み込み、
     * 親ウィンドウの初期範囲を更新します。
     * @param path 読み込むファイル片の絶対、相対パス
     * @param format ファイルフォーマット文字列
     * @param code 文字コードテーブル
     * @return 読み込んだレコード（フィルタが無い場合はnull）
     * @throws OpenPluginException
     */
    public Record[] getRecords(String path, String format, String code) 
        throws OpenPluginException {
        Record[] records = null;
        // A new filter instance is created on each call, so its groups belong to this read only.
        RecordIOFilter filter = getRecordIOFilter(format);
        if (filter != null) {
            // rpath stays empty if getPath itself fails, so the error message then ends with "()".
            String rpath = "";
            try {
                rpath = filter.getPath(path);
                records = filter.read(getRecordsInputStream(rpath),
                                      code,
                                      this.ioError);
                groups  = filter.getGroups();
            } catch (RecordIOFilterException e) {
                // The resolved path is appended in parentheses to the filter's message, for
                // example "message(data/a.csv)".
                throw new OpenPluginException(e.getMessage() + "(" + rpath + ")", e);
            }
        }
        // This runs even when no filter matched, in which case changeInitialMinMax receives null.
        getParentComponent().changeInitialMinMax(records);
        return records;
    }

    /**
     * 直前にロードされた(getRecords()が呼ばれた)グループ名のリストを返します。
     * @return グループ名のリスト。
     */
    public List<String> getGroups() {
        return this.groups;
    }

    /**
     * レコードファイル入力フィルタクラスのインスタンスを新しく動的生成します。
     * @param format ファイルフォーマット文字列
     * @return レコードファイル入力フィルタクラスインスタンス
     * @throws OpenPluginException
     */
    private RecordIOFilter getRecordIOFilter(String format) throws OpenPluginException {
        RecordIOFilter f = null;
        // Each entry is a string table read through its name and class keys.
        ArrayList<Hashtable<String, String>> filters = plugins.getPlugins("RecordIOFilter");
        for (int i = 0; i < filters.size(); i++) {
            // Every entry whose name matches is instantiated and the last match wins; if none
            // matches, the method returns null.
            if (filters.get(i).get("name").equals(format)) {
                try {
                    f = (RecordIOFilter) plugins.newInstance(
                        filters.get(i).get("class"));
                } catch (PluginManagerException e) {
                    throw new OpenPluginException(e.getMessage(), e);
                }
            }
        }
        return f;
    }

    /**
     * 読み込み後のエントリとなっている関数です。このメソッドを経由する事で
     * 解析ウィンドウからこのプラグインの機能を利用する事が出来ます。
     * @return データセットクラスの参照（失敗時はNULLを返します）
     */
    public abstract ProjectIF open() throws OpenPluginException;
    /**
     * Opens the given file, with the currently loaded project passed alongside; how the two are
     * combined is up to the subclass.
     */
    public abstract ProjectIF open(File f, ProjectIF curProject) throws OpenPluginException;

    /**
     * レコードファイルを読み込むための入力ストリームを返します。
     * @param filePath 読み込むレコードファイルのパス
     * @return レコードファイルの入力ストリーム
     */
    public abstract InputStream getRecordsInputStream(String filePath) throws OpenPluginException;

    /**
     * このプラグインにより読み込み可能なファイルの条件を返します。
     * @return 読み込み可能なファイルの条件
     */
    public abstract ExtensionFileFilter getExtensionFileFilter();

    /**
     * GUIコンポーネントに貼り付けるためのパネルを戻します。
     * @return GUIコンポーネントに貼り付けるためのパネル
     */
    public abstract JPanel getJPanel();
}
