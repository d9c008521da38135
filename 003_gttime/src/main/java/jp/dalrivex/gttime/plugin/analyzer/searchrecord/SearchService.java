/*
 * Filters the records of a query's layers by area, time and event conditions, then either marks
 * the hits in place or builds new datasets from cloned hits. search drives the flow: getSearchArea
 * turns the query's two points into rectangles, and each record must pass checkSpace, checkTime
 * and checkEvent in that order. Both query points and record points pass through geoAf, which
 * negates Y, so both are compared in the same space. The static helpers supply layer names, event
 * names, operators and layer data for the search dialog, and resultList keeps the last datasets
 * for getResult.
 */
package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Location;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants;
import jp.dalrivex.gttime.plugin.analyzer.DatasetList;
import jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePlugin;
import jp.dalrivex.gttime.plugin.analyzer.RecordCloner;
import jp.dalrivex.gttime.plugin.analyzer.RecordComparator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 検索クラス.
 */
public class SearchService {
	private static Log logger = LogFactory.getLog(SearchService.class);
	/** リソースマネージャ. */
	protected static PluginResourceManager rmgr =
			PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	/** 検索結果. */
	private List<DatasetIF> resultList = new ArrayList<DatasetIF>();

	/** 座標アフィン. */
	private AffineTransform geoAf = AffineTransform.getScaleInstance(1, - 1);

	/**
	 * 最終結果を取得する.
	 * @return 最終結果データセット
	 */
	public DatasetIF[] getResult() {
		// Returns null, not an empty array, when no dataset has been stored.
		return (!resultList.isEmpty() ? resultList.toArray(new DatasetGtm[0]) : null );
	}
	/**
	 * 最終結果を設定する.
	 * @param c 最終結果データセット
	 */
	private void setResult(Collection<DatasetIF> c) {
		resultList.clear();
		if(c != null && !c.isEmpty()){
			resultList.addAll(c);
		}
	}

	/**
	 * クエリを元にすべてのデータセットをフィルタリングする.
	 * @param query 検索クエリ
	 * @return ヒットした数
	 */
	public int search(Query query) {
		// list is declared outside the layer loop, so hits from all layers accumulate. The
		// highlight pass marks earlier layers' hits again, and each non-highlight pass rebuilds
		// the dataset from every hit so far, replacing the previous result. The count returned
		// covers all layers.
		List<Record> list = new ArrayList<>();
		Rectangle2D[] rects = getSearchArea(query);
		for (LayerData layer : query.getLayers()) {
			Record[] records = layer.getDataset().getRecords(layer.getGroup());
			if (records != null) {
				for (Record r : records) {
					// Cleared before testing, so a record that no longer matches loses an earlier
					// hit mark.
					r.setHit(false);
					if (checkSpace(r, rects) && checkTime(r, query) && checkEvent(r, query)) {
						list.add(r);
					}
				}
				if (query.isHighlight()) {
					for (Record r : list) {
						r.setHit(true);
					}
				} else {
					List<DatasetIF> dataList = new ArrayList<DatasetIF>();
					Record[] results = RecordCloner.clone(list);
					dataList.add(createDataset(query.getQuery(), query.getCreateLayer(), results));
					if(query.isCreateMask()){
						// results was already sorted in place by createDataset, so the mask
						// receives the sorted hits.
						dataList.add(createMask(query.getQuery(), results));
						logger.debug("query.isCreated == true");
				}
					setResult(dataList);
				}
			}
		}
		return list.size();
	}

	/**
	 * 検索エリアが空間的にヒットするかどうかを調べる.
	 * @param record チェックするレコード
	 * @param rects 検索エリア
	 * @return 該当する場合はtrue
	 */
	private boolean checkSpace(Record record, Rectangle2D[] rects) {
		// b starts as rects != null and the loop only runs for a record with an area. A record
		// without location points, or an empty rects array (no point set), therefore passes.
		boolean b = false;
		if (b = (rects != null)) {
			Shape s = getRecordArea(record);
			if (s != null) {
				for (Rectangle2D r : rects) {
					if (b = s.intersects(r)) {
						break;
					}
					// intersects is false for a zero-size rectangle, which is what a single query
					// point yields. This corner test still matches such a point when it lies
					// inside the record's box.
					if (b = s.contains(r.getX(), r.getY())) {
						break;
					}
				}
			}
		}
		return b;
	}

	/**
	 * クエリーから検索エリアを矩形の配列で表す.
	 * クエリーからの座標の開始点と終了点は常に左下（始点）から右上（終了点）とは限らないので、
	 * ４パターンの変換を行う.
	 * @param query クエリー内容
	 * @return 矩形の配列
	 */
	private Rectangle2D[] getSearchArea(Query query) {
		List<Rectangle2D> list = new ArrayList<>();
		Point2D p1 = query.getPoint1();
		Point2D p2 = query.getPoint2();
		if (p1 != null || p2 != null) {
			// When only one point is given, both points become that point, so a single zero-size
			// rectangle results.
			p1 = geoAf.transform((p1 != null ? p1 : p2), new Point2D.Double());
			p2 = (p2 != null ? geoAf.transform(p2, new Point2D.Double()) : p1);
			// Y is already negated, so b2 is true when p1 has the larger latitude. For example, p1
			// at lon 170, lat 20 and p2 at lon -170, lat 10 become (170,-20) and (-170,-10),
			// giving b1 false and b2 true. The first rectangle spans x 170..180, and the second
			// spans x -180..-170, both over y -20..-10.
			boolean b1 = (p1.getX() <= p2.getX()); //Rect始点はX座標が小さい点.
			boolean b2 = (p1.getY() <= p2.getY()); //Rect始点はY座標が小さい点.
			Rectangle2D r = new Rectangle2D.Double(p1.getX(), p1.getY(), 0, 0);
			if (!b1 || !b2) {
				//始終点が左下−右上でない場合、1つ目の矩形を作成する.
				r.add((b1 ? p2.getX() : 180), (b2 ? p2.getY() : 90));
				list.add(r);
				r = new Rectangle2D.Double((b1 ? p1.getX() : -180), (b2 ? p1.getY() : -90), 0, 0);
			}
			r.add(p2);
			list.add(r);
			if (!b1 && !b2) {
				//左上と右下を含む矩形を作成する.
				r = new Rectangle2D.Double(p1.getX(), p2.getY(), 0, 0);
				r.add(180, -90);
				list.add(r);
				r = new Rectangle2D.Double(p2.getX(), p1.getY(), 0, 0);
				r.add(-180, 90);
				list.add(r);
			}
		}
		return list.toArray(new Rectangle2D[0]);
	}

	/**
	 * レコードの存在エリアを取得する.
	 * @param record レコード
	 * @return エリアの外接矩形
	 */
	private Shape getRecordArea(Record record) {
		// Builds the bounding box of all the location's points in negated-Y space; returns null
		// when the record has no location or no points.
		Rectangle2D r2d = null;
		Location loc = record.getLocation();
		if (loc != null) {
			TimeMapGeograhicCoordinates[] tmgs = loc.getPointsLongLaties();
			if (tmgs != null) {
				for (TimeMapGeograhicCoordinates tmg: tmgs) {
					Point2D p = new Point2D.Double(tmg.getLongitude(), tmg.getLatitude());
					p = geoAf.transform(p, new Point2D.Double());
					if (r2d == null) {
						r2d = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
					} else {
						r2d.add(p);
					}
				}
			}
		}
		if (r2d != null) {
			// A zero width or height is padded by 0.1 so a point or a straight line has area. For
			// example, a single point at (135,-35) becomes x 135..135.1, y -35..-34.9.
			if (r2d.getWidth() == 0) {
				r2d.add(r2d.getX() + .1, r2d.getY());
			}
			if (r2d.getHeight() == 0) {
				r2d.add(r2d.getX(), r2d.getY() + .1);
			}
		}
		return r2d;
	}

	/**
	 * 検索時間が時間的にヒットするかどうかを調べる.
	 * @param record 対象レコード
	 * @param query  検索クエリー
	 * @return 該当する場合はtrue
	 */
	private boolean checkTime(Record record, Query query) {
		// The record passes when any one time range matches. With no ranges in the query, b stays
		// false and no record passes.
		boolean b = false;
		for (BigDecimal[] x : query.getTime()) {
			BigDecimal qs = x[0];
			BigDecimal qe = x[1];
			// A range whose two ends are both null matches every record.
			if (! (b = (qs == null && qe == null))) {
				JulianDate rs = record.getStartDatetime();
				JulianDate re = record.getEndDatetime();
				qs = (qs != null) ? qs : Query.DATE_MIN;
				qe = (qe != null) ? qe : Query.DATE_MAX;
				// Case 1: the record starts at or after qs (strictly after for an open start), so
				// it matches if it starts by qe. Otherwise, if it has an end, it matches when the
				// end is not before qs. With neither, it matches. For a query of 100..200 with
				// closed edges, a record 150..300 takes case 1 (200 ≥ 150). A record 50..120 takes
				// the end branch (100 ≤ 120).
				if (rs != null && (record.isStartEdgeOpen() ? (qs.compareTo(rs.getDatetime()) < 0) : (qs.compareTo(rs.getDatetime()) <= 0))) {
					b = (record.isStartEdgeOpen() ? (qe.compareTo(rs.getDatetime()) > 0) : (qe.compareTo(rs.getDatetime()) >= 0));
				} else if (re != null) {
					b = record.isEndEdgeOpen() ? (qs.compareTo(re.getDatetime()) < 0) : (qs.compareTo(re.getDatetime()) <= 0);
				} else {
					b = true;
				}
			}
			if (b) {
				break;
			}
		}
		return b;
	}

	/**
	 * クエリーに一致するイベントがあるかどうかを調べる.
	 * @param record レコード
	 * @param query クエリー
	 * @return ヒットする場合はtrue
	 */
	private boolean checkEvent(Record record, Query query) {
		Event[] events = record.getEvents();
		// A record with no events never matches, even when all three event queries are blank.
		if (events == null) {
			return false;
		} else if (checkHitString(events, query.getEventQuery1())
				&& checkHitString(events, query.getEventQuery2())
				&& checkHitString(events, query.getEventQuery3())) {
				return true;
		}
		return false;
	}

	/**
	 * イベントの名前、もしくは値が一致するかを調べる.
	 * @param events イベントリスト
	 * @param eq クエリー
	 * @return ヒットした場合はtrue
	 */
	private boolean checkHitString(Event[] events, EventQuery eq) {
		boolean b = false;
		if (events != null) {
			for (Event evt: events) {
				if (b = checkHitString(evt, eq)) {
					break;
				}
			}
		}
		return b;
	}

	/**
	 * イベントの名前、もしくは値が一致するかを調べる.
	 * @param event イベント
	 * @param eq クエリー
	 * @return ハイライト対象の場合にtrue
	 */
	private boolean checkHitString(Event event, EventQuery eq) {
		String eventName = event.getName();
		String eventData = event.getData();
		String type = eq.getType();
		String key = eq.getKey();
		AnalyzeConstants.Operator ope = eq.getAssign();
		// A blank key matches any event. type is dereferenced next, so a query with a key needs a
		// non-null type.
		boolean b = (key == null || key.trim().length() == 0);
		// The type "all", which getEventNames always offers, matches any event name.
		if (!b && (type.equals("all") || type.equals(eventName))) {
			if (ope != null) {
				try {
					// Both the event data and the key are parsed as float. A parse failure or null
					// data is caught and leaves b false.
					float num = Float.parseFloat(eventData);
					float val = Float.parseFloat(key);
					b = AnalyzeConstants.compare(ope, num, val);
				} catch (Exception e) {
					// 数値に変換できない場合はヒットしない
				}
			} else {
				// Without an operator, the key is a regular expression searched anywhere in the
				// data, so "ab" matches "xaby". An invalid pattern throws PatternSyntaxException
				// out of search.
				Pattern p = Pattern.compile(key);
				Matcher m = p.matcher(eventData);
				b = m.find();
			}
		}
		return b;
	}

	/**
	 * レイヤー名を取得する.
	 * @param plugin AnalizePluginインスタンス
	 * @return レイヤー名マップ(Key=name, Value=description)
	 */
	public static Map<String, String> getLayerNames(SearchRecordPlugin plugin){
		// Each registered LayerPlugin is instantiated to read its name. The TreeMap sorts the
		// names, so a repeated name overwrites the earlier description. A plugin that fails to
		// instantiate is skipped after its stack trace is printed.
		Map<String, String> layerNames = new TreeMap<String, String>();
		PluginManager pm = plugin.getPluginManager();
		ArrayList<Hashtable<String,String>> plugins = pm.getPlugins("LayerPlugin");
		for(Iterator<Hashtable<String,String>> iter = plugins.iterator(); iter.hasNext(); ){
			Hashtable<String,String> m = iter.next();
			String cname = m.get("class");
			Object obj;
			try {
				obj = pm.newInstance(cname);
				LayerPlugin lyr = (LayerPlugin)obj;
				layerNames.put(lyr.getName(), m.get("name"));
			} catch (PluginManagerException e) {
				e.printStackTrace();
			}
		}
		return layerNames;
	}

	/**
	 * クエリー条件に適したイベント名をプロジェクトから取得する.
	 * @param project プロジェクト
	 * @return イベント名ＳＥＴ
	 */
	public static Set<String> getEventNames(ProjectIF project) {
		// The TreeSet sorts names and drops duplicates. The method recurses into sub-projects, and
		// their names are merged in.
		Set<String> attributes = new TreeSet<String>();
		DatasetIF[] sets = project.getDatasets();
		attributes.add("all");
		for (DatasetIF s : sets) {
			for (Record r : s.getRecords()) {
				Event[] events = r.getEvents();
				if (events != null) {
					for (Event e: events) {
						attributes.add(e.getName());
					}
				}
			}
		}
		ProjectIF[] ps = project.getProjects();
		if (ps != null) {
			for (ProjectIF p: ps) {
				attributes.addAll(getEventNames(p));
			}
		}
		return attributes;
	}

	/**
	 * 数値比較である演算子の一覧を取得する.
	 * @return 演算子の一覧
	 */
	public static List<AnalyzeConstants.Operator> getNumberAssigns() {
		return Arrays.asList(AnalyzeConstants.Operator.values());
	}

	/**
	 * ＧＵＩ表示のためのレイヤーデータの配列を取得する.
	 * @param project プロジェクト
	 * @return レイヤーデータの配列
	 */
	public static LayerData[] getLayerDatas(ProjectIF project) {
		return DatasetList.getArray(project);
	}

	/**
	 * データセットを作成する.
	 * @param title データセット名
	 * @param type  レイヤ名
	 * @param rs    レコード
	 * @return 作成データセット
	 */
	private DatasetIF createDataset(String title, String type, Record[] rs) {
		DatasetIF dataset = null;
		try {
			// Sorts rs in place with RecordComparator before creating the dataset. On
			// DatasetException, the error is logged and null is returned.
			Arrays.sort(rs, new RecordComparator());
			dataset = new DatasetGtm(title, type, rs);
		} catch (DatasetException e) {
			logger.error("Dataset [" + title + ":" + type + "] create error.", e);
		}
		return dataset;
	}

	/**
	 * 検索結果レコードからマスクデータセットを作成する.
	 * @param title   元のデータセット名
	 * @param records レコード
	 * @return マスクデータセット
	 */
	private DatasetIF createMask(String title, Record[] records) {
		// The mask takes its title from the query.format.mask pattern and its layer type from the
		// plugin. analyzeOrMask gets the hits and an empty second array.
		LogicalMaskAnalyzePlugin lm = new LogicalMaskAnalyzePlugin();
		return createDataset(rmgr.format("query.format.mask", title)
				, lm.getMaskLayerType()
				, lm.analyzeOrMask(records, new Record[0]));
	}
}
