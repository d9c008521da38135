/*
 * Builds new Record objects carrying the field values of existing ones, either one at a time or
 * for a whole array or collection; the array and collection forms pass each element through the
 * single-record form.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;

public class RecordCloner {
    private RecordCloner() {
        super();
    }
    
    /**
     * Returns null for a null record. If setting the start or end time throws RecordException, the
     * trace is printed and copying continues with events and location, so the copy may lack those
     * times.
     */
    public static Record clone(Record r) {
        Record src = null;
        if (r != null) {
            src = new Record();
            src.setId(r.getId());
            src.setGroup(r.getGroup());
            src.setLevel(r.getLevel());
            src.setHit(r.isHit());
            try {
                src.setStartDatetime(r.getStartDatetime());
                src.setEndDatetime(r.getEndDatetime());
            } catch (RecordException e) {
                e.printStackTrace();
            }
            src.setEvents(r.getEvents());
            src.setLocation(r.getLocation());
        }
        return src;
    }
    
    /**
     * A null array gives null, whereas a null collection below gives an empty array; null elements
     * come back as null entries.
     */
    public static Record[] clone(Record[] records) {
        return records != null ? clone(Arrays.asList(records)) : null;
    }
    
    public static Record[] clone(Collection<Record> c) {
        List<Record> list = new ArrayList<Record>();
        if (c != null) {
            for (Iterator<Record> it = c.iterator(); it.hasNext();) {
                Record r = it.next();
                list.add(clone(r));
            }
        }
        return list.toArray(new Record[]{});
    }

    
}
