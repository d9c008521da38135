/*
 * Keeps a list of selected time ranges along the panel's horizontal time axis and paints them as
 * translucent bands. A press records where a drag starts. Each left-button drag turns that point
 * and the current x into times through pixelToJulian and stores them as a pending range. Without
 * Ctrl, every earlier range is cleared. On release the pending range is merged into the list.
 * getDurations returns the ranges, and setFocus marks the ranges that contain a given time.
 */
package jp.dalrivex.gttime.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import jp.dalrivex.gttime.TimePanel;
import jp.dalrivex.gttime.plugin.LayerPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeDurationSelector extends TimePanel implements MouseMotionListener, MouseListener {
	private static final Log log = LogFactory.getLog(TimeDurationSelector.class);
	private static final long serialVersionUID = 1L;

	private int startDraggingPosition = 0;
	/**
	 * Stored ranges in insertion order; mouseReleased merges a new range with ranges it overlaps
	 * before adding it.
	 */
	private List<TimeDuration> durations = new ArrayList<TimeDuration>();
	
	/**
	 * start and end hold the pending range of the current drag, with start never later than end;
	 * both are null when no drag is in progress.
	 */
	private BigDecimal start = null;
	private BigDecimal end = null;

	public TimeDurationSelector(){
		this.setOpaque(false);
	}
	
	/**
	 * 2次元配列を返す。[number of durations][number of startEnd(0:start, or 1:end)]
	 * @return 選択されている期間の配列
	 */
	public BigDecimal[][] getDurations(){
		// Rows follow list order, which is insertion order and not time order.
		BigDecimal[][] duls = new BigDecimal[durations.size()][2];
		Iterator<TimeDuration> it = durations.iterator();
		int pos = 0;
		while(it.hasNext()){
			TimeDuration td = it.next();
			duls[pos][0] = td.getStart();
			duls[pos][1] = td.getEnd();
			pos++;
		}
		return duls;
	}
	
	/**
	 * 指定された位置が仮選択の所属範囲か調べる。
	 * 所属範囲が複数ある場合は、それらをすべて覆う範囲になる。
	 * @param x 位置
	 * @return 仮選択範囲であった場合は、その開始時間と終了時間を配列でかえす。そうでなければ null。
	 */
	public BigDecimal[] setFocus(int x){
		// The pixel is first converted to a time over the currently visible minimum and maximum.
		return setFocus(pixelToJulian(x, data.getCurrentMin(), data.getCurrentMax()));
	}
	
	public BigDecimal[] setFocus(BigDecimal x){
		BigDecimal s = null,e = null;
		Iterator<TimeDuration> it = durations.iterator();
		while(it.hasNext()){
			TimeDuration dur = it.next();
			// isContain is strict, so a time equal to a range's start or end does not focus it.
			if(dur.isContain(x)){
				dur.setFocus(true);
				// 重なりの場合は最も早い開始と最も遅い終了が選ばれる
				BigDecimal ns = dur.getStart();
				// With ranges [1,5] and [3,8] both containing 4, the result is {1, 8}.
				if(s == null || s.compareTo(ns) > 0){
					s = ns; 
				}
				BigDecimal ne = dur.getEnd();
				if(e == null || e.compareTo(ne) < 0){
					e = ne;
				}

			}else{
				dur.setFocus(false);
			}
		}
		if(s != null && e != null){
			return new BigDecimal[] {s, e};
		}else{
			return null;
		}
	}
	
	/**
	 * True if any range strictly contains x; unlike setFocus, it leaves focus flags untouched.
	 */
	public boolean isOnSelected(BigDecimal x){
		Iterator<TimeDuration> it = durations.iterator();
		while(it.hasNext()){
			TimeDuration dur = it.next();
			if(dur.isContain(x)){
				return true;
			}
		}
		return false;
	}
	
	public void clearFocus(){
		Iterator<TimeDuration> it = durations.iterator();
		while(it.hasNext()){
			TimeDuration dur = it.next();
			dur.setFocus(false);
		}
	}
	
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		
		Color nc = Color.GREEN;
		Color hc = Color.RED;
		
		// 選択されている期間を表示する。
		Iterator<TimeDuration> it = durations.iterator();
		while(it.hasNext()){
			TimeDuration dur = it.next();
			int s = julianToPixel(dur.getStart(), data.getCurrentMin(), data.getCurrentMax());
			int e = julianToPixel(dur.getEnd(), data.getCurrentMin(), data.getCurrentMax());
			// A range whose ends map to the same pixel, or that is inverted on screen, is skipped.
			if(s < e){
				Color c = nc;
				if(dur.isFocus()){
					c = hc;
				}
				// Alpha 100 of 255 keeps what lies below visible; focused ranges are red, the rest
				// green.
				g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
				// The band covers the parent's full height, not this component's.
				g.fillRect(s, 0,  e - s, this.getParent().getHeight()); 
			}
		}
		
		// ドラッグで選択されている期間を表示する。
		if(start != null && end != null){
			int s = julianToPixel(start, data.getCurrentMin(), data.getCurrentMax());
			int e = julianToPixel(end, data.getCurrentMin(), data.getCurrentMax());
			g.setColor(new Color(nc.getRed(), nc.getGreen(), nc.getBlue(), 100));
			g.fillRect(s, 0,  e - s, this.getParent().getHeight());
		}
		
		
		g.dispose();
	}
	
	// ドラッグで選択中かどうか
	private boolean doit = false;
	public void mouseDragged(MouseEvent e) {
		if(this.isEnabled() && SwingUtilities.isLeftMouseButton(e)){
			if(e.isControlDown()){
				// すでにある選択をキャンセルせず、新しい選択を加える
				log.debug("ControlDown");
			}else{
				// すべての選択をキャンセルする
				durations.clear();
			}
			log.debug(e.getX());
			doit = true;
			int x = e.getX();
			// Orders the ends whichever way the pointer moves: a press at 200 and a drag to 120
			// give start at 120 and end at 200.
			if(startDraggingPosition > x){
				start = pixelToJulian(x, data.getCurrentMin(), data.getCurrentMax());
				end = pixelToJulian(startDraggingPosition, data.getCurrentMin(), data.getCurrentMax());
			}else{
				start = pixelToJulian(startDraggingPosition, data.getCurrentMin(), data.getCurrentMax());
				end = pixelToJulian(x, data.getCurrentMin(), data.getCurrentMax());
			}
			this.repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		int x = e.getX();
		// Removes each range whose on-screen span strictly contains the click x; the test is done
		// in pixels, not times.
		if(e.getClickCount() == 2){
			List<TimeDuration> rem = new ArrayList<TimeDuration>();
			Iterator<TimeDuration> it = durations.iterator();
			while(it.hasNext()){
				TimeDuration dur = it.next();
				if(julianToPixel(dur.getStart(), data.getCurrentMin(), data.getCurrentMax()) < x &&
						x < julianToPixel(dur.getEnd(), data.getCurrentMin(), data.getCurrentMax())){
					rem.add(dur);
				}
			}
			durations.removeAll(rem);
		}else if(e.getClickCount() == 1){
			// A single click clears every range unless its source is a LayerPlugin with hovered
			// records, or x lies strictly inside a range.
			boolean clearAll = true;
			Component comp = (Component) e.getSource();
			if(comp instanceof LayerPlugin){
				LayerPlugin layer = (LayerPlugin) comp;
				if(layer.getMouseOveredRecords().size() > 0)
					clearAll = false;
			}
			if(clearAll){
				Iterator<TimeDuration> it = durations.iterator();
				while(it.hasNext()){
					TimeDuration dur = it.next();
					if(julianToPixel(dur.getStart(), data.getCurrentMin(), data.getCurrentMax()) < x &&
							x < julianToPixel(dur.getEnd(), data.getCurrentMin(), data.getCurrentMax())){
						clearAll = false;
					}
				}
			}
			if(clearAll)
				durations.clear();
		}
		this.repaint();
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// Only records the anchor; a press without a drag leaves doit false, so the release adds
		// nothing.
		startDraggingPosition = e.getX();
	}

	public void mouseReleased(MouseEvent e) {
		// doit is set only by an enabled left-button drag, so other releases just repaint.
		if(doit){
			TimeDuration dur = new TimeDuration(start, end);
			Iterator<TimeDuration> it = durations.iterator();
			boolean addIt = true;
			List<TimeDuration> remList = new ArrayList<TimeDuration>();
			while(it.hasNext()){
				TimeDuration exist = it.next();
				// Example: existing [2,6] against new [5,9] yields INTERSECT_START, so the new
				// range becomes [2,9] and the existing one is queued for removal.
				int result = exist.compare(dur);
				if(result == TimeDuration.INTERSECT_IN){
					addIt = false;
					// The new range lies inside an existing one, so it is dropped and later ranges
					// are not examined.
					break;
				}else if(result == TimeDuration.INTERSECT_OUT){
					remList.add(exist);
				}else if(result == TimeDuration.INTERSECT_START){
					dur.setStart(exist.getStart());
					remList.add(exist);
				}else if(result == TimeDuration.INTERSECT_END){
					dur.setEnd(exist.getEnd());
					remList.add(exist);
				}
			}
			if(addIt){
				durations.add(dur);
			}
			if(remList.size() > 0){
				durations.removeAll(remList);
			}
			// Clearing the pending range keeps it from being painted or merged again.
			start = null;
			end = null;
			doit = false;
		}
		this.repaint();
	}

	/**
	 * One selected range in times, plus a flag telling paintComponent to draw it highlighted.
	 */
	private class TimeDuration {
		private BigDecimal start; 
		private BigDecimal end;
		private boolean focus = false;
		public TimeDuration(BigDecimal start, BigDecimal end){
			this.start = start; this.end = end;
		}
		public void setStart(BigDecimal start){
			this.start = start;
		}
		public void setEnd(BigDecimal end){
			this.end = end;
		}
		public BigDecimal getStart(){ return start; }
		public BigDecimal getEnd(){ return end; }
		public void setFocus(boolean focus){ this.focus = focus; }
		public boolean isContain(BigDecimal x){
			if(start.compareTo(x) < 0 && end.compareTo(x) > 0){
				return true;
			}else{
				return false;
			}
		}
		public boolean isFocus(){ return focus; }
		
		public static final int INTERSECT_NO = 0;
		public static final int INTERSECT_START = 1;
		public static final int INTERSECT_END = 2;
		public static final int INTERSECT_IN = 3;
		public static final int INTERSECT_OUT = 4;
		/**
		 * Classifies this range against the argument. IN: this contains it, shared ends included.
		 * OUT: it contains this. START: this begins at or before its start and reaches that start.
		 * END: this ends at or after its end and begins at or before that end. NO: otherwise. The
		 * checks run in that order, so equal ranges give IN.
		 */
		public int compare(TimeDuration duration){
			BigDecimal cstart = duration.getStart();
			BigDecimal cend = duration.getEnd();
			int ss = start.compareTo(cstart);
			int ee = end.compareTo(cend);
			if(ss <= 0 && ee >= 0){
				return INTERSECT_IN;
			}
			if(ss >= 0 && ee <= 0){
				return INTERSECT_OUT;
			}
			int se = end.compareTo(cstart);
			int es = start.compareTo(cend);
			if(ss <= 0 && se >= 0){
				return INTERSECT_START;
			}
			if(ee >= 0 && es <= 0){
				return INTERSECT_END;
			}
			return INTERSECT_NO;
		}
		
	}
	
}
