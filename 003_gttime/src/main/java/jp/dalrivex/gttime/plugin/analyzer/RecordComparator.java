/*
 * Orders records by start and end time while tolerating null records and null dates, and provides
 * min and max helpers built on the same ordering. The overloads for Record, JulianDate and
 * BigDecimal chain down to BigDecimal.compareTo, each with its own null rule.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;

import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Record;

/**
 * 日付null許容
 *
 */
public class RecordComparator implements Comparator<Record>, Serializable{
          
    /**
     * Orders records by start time, then end time. A null record sorts first. A record with no
     * start time sorts before one that has one, and when both lack it they are ordered by end time.
     */
    public int compare(Record r1, Record r2) {
        int c = 0;
        if (notNull(r1, r2)) {
            if (r1.getStartDatetime() == null) {
                c = (r2.getStartDatetime() == null) ? 0 : -1;
            } else if (r2.getStartDatetime() == null) {
                c = 1;
            } else {
                    c = compare(r1.getStartDatetime(), r2.getStartDatetime());
            }
            if (c == 0) {
                // The end-time tie-break goes through compare(JulianDate), which places a null
                // date after a present one, the opposite of the start-time rule above. So of two
                // records with the same start, the one with a null end sorts after the other.
                c = compare(r1.getEndDatetime(), r2.getEndDatetime());
            }
        } else {
            c = cmpNull(r1, r2);
        }
        return c;
    }
    
    /**
     * Compares by getDatetime(). compare(null, d) gives 1 and compare(d, null) gives -1, so null
     * dates sort last.
     */
    public int compare(JulianDate d1, JulianDate d2) {
        return notNull(d1, d2) ? compare(d1.getDatetime(), d2.getDatetime()) : cmpNull(d1, d2);
    }

    private int compare(BigDecimal v1, BigDecimal v2) {
        return notNull(v1, v2) ? v1.compareTo(v2) : cmpNull(v1, v2);
    }
    
    private int cmpNull(Record r1, Record r2) {
        return (r1 == null)?((r2 == null)?0:-1):(1);
    }

    private int cmpNull(BigDecimal v1, BigDecimal v2) {
        return (v1 == null)?((v2 == null)?0:-1):(1);
    }
    
    private int cmpNull(JulianDate d1, JulianDate d2) {
        // Reversed relative to the other two cmpNull methods: here null counts as the greater
        // value.
        return (d1 == null)?((d2 == null)?0:1):(-1);
    }
    
    private boolean notNull(Object o1, Object o2) {
        return (o1 != null && o2 != null)?true:false;
    }
    
    /**
     * On ties, both max and min return the first argument.
     */
    public Record max(Record r1, Record r2) {
        return (compare(r1, r2) >= 0)?r1:r2;
    }
    
    public Record min(Record r1, Record r2) {
        return (compare(r1, r2) <= 0)?r1:r2;
    }
    
    /**
     * Because a null date counts as greater, max(null, d) returns null and min(null, d) returns d.
     */
    public JulianDate max(JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) >= 0)?d1:d2;
    }
    
    public JulianDate min(JulianDate d1, JulianDate d2) {
        return (compare(d1, d2) <= 0)?d1:d2;
    }
}
