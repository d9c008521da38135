/*
 * Base class for mask analysis plugins. analyze() first clears the shared result field. If a
 * project is open it shows the subclass dialog; otherwise it shows a warning. It then returns
 * whatever the dataset field holds once setVisible returns. A result is only seen if the dialog
 * blocks and something during it calls createDataset or setDataset. createDataset sorts the
 * records, wraps them in a DatasetGtm and stores it in that field. addDataset attaches a non-empty
 * result to the project and refreshes the main window. initPlugin must run first, because the
 * dialog, the warning and the layer helpers all read the stored T2Map.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.MaskAnalyzePlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マスク解析抽象クラス
 */
public abstract class AbstractMaskAnalyzePlugin implements MaskAnalyzePlugin {

    private static Log log = LogFactory.getLog(AbstractMaskAnalyzePlugin.class);

    private static PluginResourceManager rmgr =
            PluginResourceManager.getManager(AbstractMaskAnalyzePlugin.class, T2Map.LOCALE);

    /**
     * Looked up once when the class loads, so every instance and subclass shares this mask layer
     * type string.
     */
    private static final String LAYER_MASK_TYPE = rmgr.getString("layer.mask.type");

    private T2Map t2map;
    /**
     * Holds the latest analysis result. It is reset to null at the start of each analyze() and
     * replaced each time createDataset succeeds.
     */
    private DatasetIF dataset;

    @Override
    public void initPlugin(T2Map t2map) {
        this.t2map = t2map;
    }
    /**
     * 初期化されたプラグインクラスから、T2Mapクラスを返す
     */
    protected T2Map getT2Map() {
        return this.t2map;
    }
    /**
     * 解析用マスクレイヤのレイヤ種別を返す
     * @return 解析用マスクレイヤ種別
     */
    public String getMaskLayerType() {
        return LAYER_MASK_TYPE;
    }
    /**
     * 結果格納用のデータセットを返す
     * @return データセット
     */
    protected DatasetIF getDataset() {
        return this.dataset;
    }
    /**
     * 結果格納用データセットをセット
     * @param dataset データセット
     */
    protected void setDataset(DatasetIF dataset) {
        this.dataset =dataset;
    }
    /**
     * データセットを生成してセットする
     * @param title タイトル
     * @param records レコード群
     * @return データセットインスタンス
     */
    protected DatasetIF createDataset(String title, Record[] records) {
        return createDataset(title, this.getMaskLayerType(), records);
    }
    /**
     * データセットを生成してセットする
     * @param title タイトル
     * @param type データセットのレイヤ種別
     * @param records レコード群
     * @return データセットインスタンス
     */
    protected DatasetIF createDataset(String title, String type, Record[] records) {

        // The caller's array is sorted in place with RecordComparator, so its order changes. A
        // null array is passed on to DatasetGtm as is.
        if (records != null) {
            Arrays.sort(records, new RecordComparator());
        }
        // If construction fails, the error is only logged and the field keeps its previous value.
        // After the reset in analyze() that is normally null.
        try {
            this.setDataset(new DatasetGtm(title, type, records));
        }
        catch (DatasetException e) {
            log.error("Dataset instance creation error.", e);
        }
        return this.getDataset();
    }
    /**
     * マスク解析処理<br>
     * ダイアログを表示し、ユーザの入力を解析処理に渡す<br>
     * @return マスク解析結果保存用に生成されたデータセット
     */
    @Override
    public DatasetIF analyze() {
        // Cleared so that a cancelled dialog, or a run that builds nothing, returns null rather
        // than the previous run's dataset.
        this.setDataset(null);

        // プロジェクトがあるかチェック
        if (T2Map.getProject() != null) {
            // ダイアログのオープン処理
            JDialog dialog = this.getDialog();

            // setVisible(true) blocks only for a modal dialog. The field is read below after it
            // returns.
            dialog.setVisible(true);
        }
        else {
            JOptionPane.showMessageDialog(
                    this.getT2Map(),
                    rmgr.getString("mask.noproject.message"),
                    rmgr.getString("mask.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
        return this.getDataset();
    }
    /**
     * 解析処理を行う。<br>
     * 解析結果のレコード件数を返す。
     * @return 解析結果レコード件数
     */
    public abstract int analyze(Object ... args);
    /**
     * データセットをプロジェクトに追加
     * 
     * @param dataset データセット
     */
    @Override
    public void addDataset(DatasetIF dataset) {

        // プロジェクトデータセットに追加
        if ((dataset != null) && (dataset.hasRecords()))  {
            try {
                // The project is updated first and then passed to updateProject so the window
                // shows the new dataset. A ProjectException from either call is logged, not
                // rethrown. Null or empty datasets are skipped silently.
                T2Map.getProject().addDataset(dataset);
                this.getT2Map().updateProject(T2Map.getProject());
            }
            catch (ProjectException e) {
                log.error(e, e);
            }
        }
    }
    /**
     * 内部ダイアログを生成する
     * 
     * @return ダイアログ
     */
    protected abstract JDialog getDialog();
    
    /**
     * LayerPanel内のレイヤデータを配列に詰めて返す
     * 
     * @return レイヤデータリスト
     */
    public LayerData[] getLayerDatas() {
        // Heights and visibility are taken from the current layer panel as well as from the
        // project tree.
        return DatasetList.getArray(T2Map.getProject(), this.getT2Map().getLayerPanel());
    }
    /**
     * 解析用マスクレイヤ以外のレイヤデータを配列に詰めて返す
     * 
     * @return レイヤデータリスト
     */
    public LayerData[] getNomalLayerDatas() {
        return this.getOptionLayerDatas(this.getMaskLayerType(), false);
    }
    /**
     * 解析用マスクレイヤのレイヤデータを配列に詰めて返す
     * 
     * @return レイヤデータリスト
     */
    public LayerData[] getMaskLayerDatas() {
        return this.getOptionLayerDatas(this.getMaskLayerType(), true);
    }
    /**
     * 指定の種別に一致した、レイヤデータを配列に詰めて返す
     * 
     * @param type 解析用マスクレイヤのタイプ
     * @param b 一致不一致判定値、true:一致、false:不一致
     * @return レイヤデータリスト
     */
    private LayerData[] getOptionLayerDatas(String type, boolean b) {
        List<LayerData> list = new ArrayList<LayerData>();
        if (type != null) {
            for (LayerData d : this.getLayerDatas()) {
                // With b true this keeps items whose type equals the mask type; with b false it
                // keeps all others, including items with a null type. A null type argument gives
                // an empty array.
                if (b == type.equals(d.getType())) {
                    list.add(d);
                }
            }
        }
        return list.toArray(new LayerData[0]);
    }
}
