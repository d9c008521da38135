/*
 * Combines the episodes, or time intervals, of mask layers with AND, OR and NOT and turns the
 * result into a new mask dataset. The generic analyze entry point checks its arguments and hands
 * them to analyzeMask. analyzeMask reads each layer's records for its group and sorts them with
 * the shared comparator. It then sends them to the pairwise intersection, the union-merge or the
 * complement routine. A null start or end marks an interval that is open to the start or end of
 * the list.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Query;

/**
 * MaskDataに対するAND, OR, NOT演算を行うプラグインクラス.
 */
public class LogicalMaskAnalyzePlugin extends AbstractMaskAnalyzePlugin {
    
    /**
     * Resource bundle for this plugin class in the map locale; getTitle reads its title.format
     * pattern.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(
            LogicalMaskAnalyzePlugin.class, T2Map.LOCALE);
    
    /**
     * One comparator instance orders the records and supplies compare, min and max for every
     * algorithm. The OR and NOT passes depend on input sorted by this same ordering.
     */
    private RecordComparator comparator = new RecordComparator(); 
    
    @Override
    protected JDialog getDialog() {
        // Opens the shared mask dialog in its LOGICAL mode, so the user picks the two layers and
        // the operator there.
        return new MaskAnalyzeDialog(getT2Map(),
                this, MaskAnalyzeDialog.Type.LOGICAL);
    }
    
    @Override
    public int analyze(Object ... o) {
        LayerData mask1 = null;
        LayerData mask2 = null;
        Query query = null;
        // Fewer than three arguments, or a first argument that is not a layer, ends in the
        // exception below; only mask2 may be null.
        if (o.length >= 3) {
            if (o[0] instanceof LayerData) {
                mask1 = (LayerData)o[0];
            }
            if (o[1] instanceof LayerData) {
                mask2 = (LayerData)o[1];
            }
            if (o[2] instanceof Query) {
                query = (Query)o[2];
            }
        }
        if (mask1 != null && query != null) {
                return analyzeMask(mask1, mask2, query);
        } else {
            throw new IllegalArgumentException(
                    "Argument mismatched analyzeMask(LayerData, LayerData, Query) .");
        }
    }
    
    
    /**
     * 計算してMask Dataset を生成し, レコード数を返す.
     * 
     * @param mask1
     * @param query
     * @param mask2
     * @return episode length
     * @see jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePlugin#analyzeAndMask(jp.dalrivex.gttime.data.Record[], jp.dalrivex.gttime.data.Record[])
     * @see jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePlugin#analyzeOrMask(jp.dalrivex.gttime.data.Record[], jp.dalrivex.gttime.data.Record[])
     * @see jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePlugin#analyzeNotMask(jp.dalrivex.gttime.data.Record[])
     */
    public int analyzeMask(LayerData mask1, LayerData mask2, Query query) {
        Record[] records = null;
        Record[] rs1 = null;
        Record[] rs2 = null;

        // A layer without records leaves its array null. AND and OR then produce nothing, and the
        // method returns 0.
        if (mask1 != null && mask1.getDataset().hasRecords()) {
            rs1 = mask1.getDataset().getRecords(mask1.getGroup());
            // The array returned by the dataset is sorted in place.
            Arrays.sort(rs1, comparator); // sort to justify order
        }
        if (mask2 != null && mask2.getDataset().hasRecords()) {
            rs2 = mask2.getDataset().getRecords(mask2.getGroup());
            Arrays.sort(rs2, comparator); // sort to justify order
        }

        switch (query) {
        case AND :
            if (rs1 != null && rs2 != null)
                records = analyzeAndMask(rs1, rs2);
            break;
        case OR :
            if (rs1 != null && rs2 != null)
                records = analyzeOrMask(rs1, rs2);
            break;
        case NOT:
            if (rs1 != null)
                records = analyzeNotMask(rs1);
            break;
        default :
            break;
        }

        // An empty array is not null, so an operation that ran still creates a dataset, even one
        // with zero records.
        if (records != null) {
            createDataset(getTitle(mask1, mask2, query), records);
        }
        
        return records != null ? records.length : 0;
    }
    
    
    /**
     * マスク選択された episode の AND 
     * @param rs1
     * @param rs2
     * @return episode 
     */
    public Record[] analyzeAndMask(Record[] rs1, Record[] rs2) {
        
        Set<Record> set = new HashSet<Record>();
        
        for (Record r1 : rs1) {
            JulianDate ds1 = r1.getStartDatetime();
            JulianDate de1 = r1.getEndDatetime();
            
            for (Record r2 : rs2) {
                // from laterst start time
                JulianDate ds = null;
                // A null start means the interval begins at the start of the list, so the other
                // record's start is the later one.
                if (ds1 == null) {
                    ds = r2.getStartDatetime();
                } else if (r2.getStartDatetime() == null) {
                    ds =  ds1;
                } else {
                    ds = comparator.max(ds1, r2.getStartDatetime());                    
                }
                // to earlyst end time
                JulianDate de = null;
                if (de1 == null) {
                    de = r2.getEndDatetime();
                } else {
                    de = comparator.min(de1, r2.getEndDatetime());                    
                }
                // The test is strict, so intervals that only touch, such as [1,3] and [3,5], give
                // ds equal to de and are dropped.
                if (ds == null || comparator.compare(ds, de) < 0) {
                    Record r = new Record();
                    try {
                        r.setStartDatetime(ds);
                        r.setEndDatetime(de);
                    } catch (RecordException e) {
                        // The exception is only printed, and the record is still added with
                        // whatever was set before it was thrown.
                        e.printStackTrace();
                    }
                    set.add(r);
                }
            }
        }
        return set.toArray(new Record[0]);
    }

    /**
     * マスク選択された episode の OR 
     * @param rs1 Record Set 1
     * @param rs2 Record Set 2
     * @return episode 
     */
    public Record[] analyzeOrMask(Record[] rs1, Record[] rs2) {
        // collecting records and sort
        Set<Record> set = new HashSet<Record>();
        for (Record r : rs1) {
            set.add(r);
        }
        for (Record r : rs2) {
            set.add(r);
        }
        
        Record record = null;
        Record[] records = null;
        // Inputs from both sides are pooled and sorted by start, so intervals that overlap become
        // neighbours for the merge pass.
        records = set.toArray(new Record[0]);
        Arrays.sort(records, comparator);
        set.clear();
        
        try {
            
            // record is the interval being grown from records[i]. Each record j that it absorbs
            // also moves i forward, and the outer i++ then lands after the absorbed run. For
            // example, [1,4],[2,6],[8,9] becomes [1,6] and [8,9].
            for (int i = 0; i < records.length; i++) {
                if (record == null) {
                    record = new Record();
                    record.setStartDatetime(records[i].getStartDatetime());
                    record.setEndDatetime(records[i].getEndDatetime());
                    set.add(record);
                }
                for (int j = i + 1; j < records.length; j++) {
                    JulianDate de1 = record.getEndDatetime();
                    JulianDate ds2 = records[j].getStartDatetime();
                    JulianDate de2 = records[j].getEndDatetime();

                    final boolean startEndEdgeOpen = record.isEndEdgeOpen();
                    final boolean endStartEdgeOpen = records[j].isStartEdgeOpen();
                    final boolean isBothEdgeClose = !endStartEdgeOpen && !startEndEdgeOpen;

                    // The current interval already runs to the end of the list. Later records are
                    // still absorbed without a test, and a record open at the start opens this one
                    // as well.
                    if (de1 == null) { // end of list
                        if (ds2 == null) {// start of list
                            record.setStartDatetime(ds2); // for overlap over given range
                        }
                        i++; // calculation stop
                    } else if (ds2 == null) {   // start of list
                        record.setStartDatetime(ds2); // for overlap over given range
                        // extends
                        record.setEndDatetime(comparator.max(de1, de2));
                        i++; // overlap, judge next

                    } else {
                        // If both edges are closed, touching intervals merge: [1,3] and [3,5]
                        // compare 0, so they become [1,5]. If either edge is open, equal endpoints
                        // count as a gap.
                        if (isBothEdgeClose ? comparator.compare(de1, ds2) < 0 : comparator.compare(de1, ds2) <= 0) {
                            // not overlap
                            break; // judge next
                        } else {
                            // overlapped
                            // extends
                            record.setEndDatetime(comparator.max(de1, de2));
                            i++; // overlap, judge next
                        }
                    }
                }
                // Setting record to null makes the next outer step start a new interval from
                // records[i].
                record = null;
            }
        } catch (RecordException e) {
            e.printStackTrace();
        }
        
        return set.toArray(new Record[0]);
    }

    /**
     * マスク選択された episode の NOT 
     * @param rs
     * @return episode 
     */
    public Record[] analyzeNotMask(Record[] rs) {
        Set<Record> set = new HashSet<Record>();
        Record record = null;
        JulianDate ds = null;
        JulianDate de = null;
        
        try {
            
            for (Record r : rs) {
                if (record == null) {
                    record = new Record();
                }
                ds = record.getStartDatetime();
                // Each gap runs from the latest end seen so far to this record's start. On the
                // first pass the start is null, so the leading gap begins at the start of the
                // list.
                de = r.getStartDatetime();

                if (de != null) {
                    if (ds == null) {
                        record.setEndDatetime(de);
                        set.add(record);
                    } else if (comparator.compare(ds, de) < 0) {
                        record.setEndDatetime(de);
                        set.add(record);
                    }
                }
                record = new Record();
                if (r.getEndDatetime() == null) {
                    // After an open-ended record nothing is left to uncover. The new record has no
                    // start, so no trailing gap is added.
                    break; // masked up to the end of list
                }
                // Taking the max keeps the gap start at the furthest end so far, even when a
                // shorter record is nested inside a longer one.
                record.setStartDatetime((ds == null) ? r.getEndDatetime() : comparator.max(ds, r.getEndDatetime()));
            }
            
            // The trailing gap is checked against the axis maximum, and its end is not set here.
            if (record != null) {
                ds = record.getStartDatetime();
                de = getEndDatetime();
                if (ds != null && comparator.compare(ds, de) <= 0) {
                    set.add(record);
                }
            }
        } catch (RecordException e) {
            e.printStackTrace();
        }
        
        return set.toArray(new Record[0]);
    }
    
    private JulianDate getStartDatetime() {
        // Starts from the time axis's current minimum. Any failure, or a missing axis, falls back
        // to Double.MIN_VALUE.
        JulianDate d = new JulianDate();
        try {
            if (getT2Map().getTimeAxisData() != null) {
                d.setDatetime(getT2Map().getTimeAxisData().getCurrentMin());
            }
        } catch (Exception e) {
            //in unloaded case
        }
        if (d.getDatetime() == null){
            d.setDatetime(BigDecimal.valueOf(Double.MIN_VALUE));
        }
        return d;
    }
    private JulianDate getEndDatetime() {
        // Upper bound for the trailing NOT gap: the axis's current maximum, or Double.MAX_VALUE
        // when no axis is loaded or the lookup fails.
        JulianDate d = new JulianDate();
        try {
            if (getT2Map().getTimeAxisData() != null) {
                d.setDatetime(getT2Map().getTimeAxisData().getCurrentMax());
            }
        } catch (Exception e) {
            // in unloaded case
        }
        if (d.getDatetime() == null){
            d.setDatetime(BigDecimal.valueOf(Double.MAX_VALUE));
        }
        return d;
    }
    
    
    private String getTitle(LayerData mask1, LayerData mask2, Query query) {
        // NOT has no second layer, so its name is passed as empty to the title pattern.
        String s = mask2 != null ? mask2.getName() : "";
        return rmgr.format("title.format", mask1.getName(), s, query);
    }
}
