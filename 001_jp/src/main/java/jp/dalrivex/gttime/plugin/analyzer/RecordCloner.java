package jp.dalrivex.gttime.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;

/**
 * レコードのクローン生成
 */
public class RecordCloner {
	private RecordCloner() {
	}

	/**
	 * Null gives null. The node is deep-cloned so the clone can be adopted into another document
	 * without moving the original. A record without a node (read from CSV) gives a clone without one.
	 */
	public static Record clone(final Record r) {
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
			if (r.getNode() != null) {
				src.setNode(r.getNode().cloneNode(true));
			}
		}
		return src;
	}

	public static Record[] clone(final Record[] records) {
		// A null array gives null, and an empty array gives an empty array.
		return (records != null) ? RecordCloner.clone(Arrays.asList(records)) : null;
	}

	/**
	 * Unlike the array overload, a null collection gives an empty array. Null elements give null
	 * entries.
	 */
	public static Record[] clone(final Collection<Record> c) {
		List<Record> list = new ArrayList<Record>();
		if (c != null) {
			Iterator<Record> i = c.iterator();
			while (i.hasNext()) {
				list.add(RecordCloner.clone(i.next()));
			}
		}
		return list.toArray(new Record[0]);
	}

}
