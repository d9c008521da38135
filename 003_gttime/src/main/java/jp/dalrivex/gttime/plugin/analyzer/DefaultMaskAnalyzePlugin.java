/*
 * Filters one layer's records by the time windows of a mask layer. analyze(Object...) unpacks a
 * (LayerData, LayerData, Boolean) triple and delegates to analyzeMask. analyzeMask keeps each
 * layer record that lies within some mask record, or overlaps one when the flag is true. It passes
 * the kept records through RecordCloner.clone and createDataset, and returns how many were kept.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * マスク解析プラグイン
 */
public class DefaultMaskAnalyzePlugin extends AbstractMaskAnalyzePlugin {

    private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultMaskAnalyzePlugin.class,
            T2Map.LOCALE);

    private RecordComparator comparator = new RecordComparator();

    /**
     * ダイアログ作成
     */
    @Override
    protected JDialog getDialog() {
        return new MaskAnalyzeDialog(this.getT2Map(), this, MaskAnalyzeDialog.Type.DEFAULT);
    }
    @Override
    public int analyze(Object ... args) {
        // マスク解析
        LayerData layer = null;
        LayerData mask = null;
        Boolean b = null;

        // Fewer than three arguments, or a wrong type in any of the first three, ends in
        // IllegalArgumentException. Extra arguments are ignored.
        if (args.length >= 3) {
            if (args[0] instanceof LayerData) {
                layer = (LayerData) args[0];
            }
            if (args[1] instanceof LayerData) {
                mask = (LayerData) args[1];
            }
            if (args[2] instanceof Boolean) {
                b = (Boolean) args[2];
            }
        }
        if ((layer != null) && (mask != null) && (b != null)) {
            return this.analyzeMask(layer, mask, b);
        }
        throw new IllegalArgumentException("Argument mismatched analyzeMask(LayerData, LayerData, Boolean) .");
    }


    /**
     * マスク解析
     * 
     * @param layer 解析対象レイヤデータ
     * @param mask 解析に用いるマスクレイヤデータ
     * @param b 交差するレコードも含める場合trueをセット
     * @return 解析結果レコード数
     */
    public int analyzeMask(LayerData layer, LayerData mask, Boolean b) {
        Set<Record> set = new HashSet<Record>();

        Record[] rs1 = null;
        Record[] rs2 = null;

        // If either layer has no records, its array stays null. The result is then 0 and no
        // dataset is created.
        if ((layer != null) && layer.getDataset().hasRecords()) {
            rs1 = layer.getDataset().getRecords(layer.getGroup());
            Arrays.sort(rs1, this.comparator);
        }
        if ((mask != null) && mask.getDataset().hasRecords()) {
            rs2 = mask.getDataset().getRecords(mask.getGroup());
            Arrays.sort(rs2, this.comparator);
        }
        if ((rs1 != null) && (rs2 != null)) {

            // レイヤタイプ不一致判定用
            String type = layer.getType();
            // If the analyzed layer is itself a mask-type layer, containment is strict and
            // excludes boundaries; otherwise boundaries count.
            boolean isMask = this.getMaskLayerType().equalsIgnoreCase(type);

            for (Record r1 : rs1) {
                for (Record r2 : rs2) {
                    // The mask record is passed as period 1 and the layer record as period 2, so
                    // this tests whether the layer record lies within the mask window.
                    boolean judge = contains(r2, r1, !isMask);

                    // Example: mask [10,20] and record [5,15] fail containment. With b true,
                    // intersects finds the overlap and the record is kept.
                    if (!judge && (b)) {

                        // judgeがfalseでbがtrueの場合のみ領域同士が重なっているかを調べる
                        judge = intersects(r2, r1);
                    }
                    if (judge) {
                        set.add(r1);
                        // Stops at the first matching mask record. The HashSet also keeps a record
                        // from being added twice.
                        break;
                    }
                }
            }
            if (set.size() > 0) {

                // 新規データセット生成
                this.createDataset(this.getTitle(layer, mask, b), type, RecordCloner.clone(set));
            }
        }
        return set.size();
    }
    /**
     * 2つの期間が比較して期間2が期間1の範囲内か判定<br>
     * b=trueの場合、境界は含める<br>
     * b=falseの場合、境界は含めない<br>
     * 
     * @param r1 期間1
     * @param r2 期間2
     * @param b 比較で境界値を含めるかどうかの設定値
     * @return 期間2が期間1の範囲内か判定結果、Falseの場合のみ範囲外
     */
    private boolean contains(Record r1, Record r2, boolean b) {
        JulianDate ds1 = r1.getStartDatetime();
        JulianDate de1 = r1.getEndDatetime();
        JulianDate ds2 = r2.getStartDatetime();
        JulianDate de2 = r2.getEndDatetime();
        int c1 = this.comparator.compare(ds1, ds2);
        int c2 = this.comparator.compare(de1, de2);

        // Example: mask [10,20] and record [10,15] give c1=0 and c2>0. With b true the record is
        // contained; with b false it is not, because c1 is not below 0.
        return (b) ? (c1 <= 0) && (c2 >= 0) : (c1 < 0) && (c2 > 0);
    }

    /**
     * 2つの期間が比較して交差判定<br>
     * （r1の開始がr2の期間内の場合とかr1の終了がr2の開始より後の場合とか）<br>
     * 
     * @param r1 期間1
     * @param r2 期間2
     * @return 期間1と期間2が交差しているか判定結果
     */
    private boolean intersects(Record r1, Record r2) {
        boolean b = false;

        JulianDate ds1 = r1.getStartDatetime();
        JulianDate de1 = r1.getEndDatetime();
        JulianDate ds2 = r2.getStartDatetime();
        JulianDate de2 = r2.getEndDatetime();

        // If r1 starts later, they overlap only when r1 starts before r2 ends; otherwise, only
        // when r1 ends after r2 starts. Touching ends do not count: [10,20] against [20,30] gives
        // false.
        if (this.comparator.compare(ds1, ds2) > 0) {
            b = (this.comparator.compare(ds1, de2) < 0);
        }
        else {
            b = (this.comparator.compare(de1, ds2) > 0);
        }
        return b;
    }

    private String getTitle(LayerData layer, LayerData mask, Boolean b) {

        // The note is added to the title only when overlapping records were included. analyze()
        // ensures b is non-null here.
        String note = (b.booleanValue()) ? rmgr.getString("title.format.note") : "";
        String title = rmgr.format("title.format", layer.getName(), mask.getName(), note);

        return title;
    }
}
