/*
 * Orders records by start time, then end time, with every null record, date or value sorting
 * before a non-null one through a single Object-based cmpNull. The min and max helpers are built
 * on that ordering.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;

/**
 * 日付は非null
 *
 */
public class RecordWithoutNullComparator implements Comparator<Record>, Serializable{
          
    /**
     * Both times go through compare(JulianDate), so a record with a null start sorts first, and of
     * two records with the same start, one with a null end sorts before one that has an end.
     */
    public int compare(Record r1, Record r2) {
        int c = 0;
        if (notNull(r1, r2)) {
            c = compare(r1.getStartDatetime(), r2.getStartDatetime());
            if (c == 0) {
                c = compare(r1.getEndDatetime(), r2.getEndDatetime());
            }
        } else {
            c = cmpNull(r1, r2);
        }
        return c;
    }
    
    public int compare(JulianDate d1, JulianDate d2) {
        return notNull(d1, d2) ? compare(d1.getDatetime(), d2.getDatetime()) : cmpNull(d1, d2);
    }

    private int compare(BigDecimal v1, BigDecimal v2) {
        return notNull(v1, v2) ? v1.compareTo(v2) : cmpNull(v1, v2);
    }
    
    /**
     * Example: cmpNull(null, x) gives -1, cmpNull(x, null) gives 1, and two nulls give 0.
     */
    private int cmpNull(Object o1, Object o2) {
        return (o1 == null)?((o2 == null)?0:-1):(1);
    }
    
    private boolean notNull(Object o1, Object o2) {
        return (o1 != null && o2 != null)?true:false;
    }
    
    /**
     * Ties resolve to the first argument in both max and min; max(null, r) returns r.
     */
    public Record max(Record r1, Record r2) {
        return (compare(r1, r2) >= 0)?r1:r2;
    }
    
    public Record min(Record r1, Record r2) {
        return (compare(r1, r2) <= 0)?r1:r2;
    }
    
    public JulianDate max(JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) >= 0)?d1:d2;
    }
    
    public JulianDate min(JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) <= 0)?d1:d2;
    }


}
