package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextField;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

/**
 * データ検索用のクエリ実装クラス.
 */
public class Query implements Serializable {
	/** SerialID. */
	private static final long serialVersionUID = 1L;

	/** 日付の最大値. */
	public static final BigDecimal DATE_MAX =
			new BigDecimal(Double.MAX_VALUE);
	/** 日付の最小値. */
	public static final BigDecimal DATE_MIN =
			new BigDecimal(Double.MIN_VALUE);

	/** リソースマネージャ. */
	protected static PluginResourceManager rmgr =
			PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	/** レイヤーリスト. */
	private List<LayerData> layerList = new ArrayList<>();

	/** 地理座標１（X:経 Y:緯）. */
	private Point2D p1 = null;
	/** 地理座標２（X:経 Y:緯）. */
	private Point2D p2 = null;
	/** 検索時刻(JD)の開始・終了の組のリスト. */
	protected List<BigDecimal[]> times = new ArrayList<BigDecimal[]>();

	/** Event Query 1. */
	private EventQuery eq1 = new EventQuery();
	/** Event Query 2. */
	private EventQuery eq2 = new EventQuery();
	/** Event Query 3. */
	private EventQuery eq3 = new EventQuery();

	/** 表示マークで同期するかどうか. */
	private boolean isHighlight = true;

	/** 作成レイヤー名. */
	private String createLayer = null;

	/** マスクレイヤーを作成するかどうか. */
	private boolean createMask = false;

	/**
	 * 検索対象レイヤを取得する.
	 * @return 対象LayerData配列
	 */
	public LayerData[] getLayers() {
		// Returns a new array on each call, so changing it does not change the layer list.
		return layerList.toArray(new LayerData[0]);
	}

	/**
	 * 検索対象レイヤを設定する.
	 * @param layers 対象LayerData配列
	 */
	public void setLayers(Object[] layers) {
		// Replaces the whole list. Null clears it, and entries that are not LayerData are dropped.
		layerList.clear();
		if (layers != null) {
			for (Object l : layers) {
				if (l instanceof LayerData) {
					layerList.add((LayerData) l);
				}
			}
		}
	}

	/**
	 * 緯度経度の始点を設定する.
	 * @param x 経
	 * @param y 緯
	 */
	public void setPoint1(double x, double y) {
		p1 = new Point2D.Double(x, y);
	}
	/**
	 * 緯度経度の始点を取得する.
	 * @return 座標
	 */
	public Point2D getPoint1() {
		return p1;
	}

	/**
	 * 緯度経度の終点を設定する.
	 * @param x 経
	 * @param y 緯
	 */
	public void setPoint2(double x, double y) {
		p2 = new Point2D.Double(x, y);
	}
	/**
	 * 緯度経度の終点を取得する.
	 * @return 座標
	 */
	public Point2D getPoint2() {
		return p2;
	}

	/**
	 * EventQuery 1の検索条件を設定する.
	 * @param eq 検索条件
	 */
	public void setEventQuery1(EventQuery eq) {
		eq1 = eq;
	}
	/**
	 * EventQuery 1の検索条件を取得する.
	 * @return 検索条件
	 */
	public EventQuery getEventQuery1() {
		return eq1;
	}
	/**
	 * EventQuery 2の検索条件を設定する.
	 * @param eq 検索条件
	 */
	public void setEventQuery2(EventQuery eq) {
		eq2 = eq;
	}
	/**
	 * EventQuery 2の検索条件を取得する.
	 * @return 検索条件
	 */
	public EventQuery getEventQuery2() {
		return eq2;
	}
	/**
	 * EventQuery 3の検索条件を設定する.
	 * @param eq 検索条件
	 */
	public void setEventQuery3(EventQuery eq) {
		eq3 = eq;
	}
	/**
	 * EventQuery 3の検索条件を取得する.
	 * @return 検索条件
	 */
	public EventQuery getEventQuery3() {
		return eq3;
	}

	/**
	 * 表示マークで同期するかどうかを設定する.
	 * @param b 同期の是非
	 */
	public void setHighlight(boolean b) {
		this.isHighlight = b;
	}
	/**
	 * 表示マークで同期するかどうかを取得する.
	 * @return 同期の是非
	 */
	public boolean isHighlight() {
		return this.isHighlight;
	}

	/**
	 * 作成レイヤー名を設定する.
	 * @param layer 作成レイヤー名
	 */
	public void setCreateLayer(String layer) {
		this.createLayer = layer;
	}
	/**
	 * 作成レイヤー名を取得する.
	 * @return 作成レイヤー名
	 */
	public String getCreateLayer() {
		return this.createLayer;
	}

	/**
	 * マスクレイヤーを作成するかどうかを取得する.
	 * @return マスクレイヤーを作成するかどうか
	 */
	public boolean isCreateMask() {
		return createMask;
	}
	/**
	 * マスクレイヤーを作成するかどうかを設定する.
	 * @param b マスクレイヤーを作成するかどうか
	 */
	public void setCreateMask(boolean b) {
		this.createMask = b;
	}

	/**
	 * クエリモデルを文字列に変換する.
	 * @return クエリモデルを文字列化した文字列
	 */
	public String getQuery() {
		// Order of parts: layer names, the point pair, each time range, then the event conditions.
		// Every part after the layer names adds its own leading delimiter, and an empty part adds
		// nothing.
		StringBuffer buf = new StringBuffer();
		buf.append(getQuery(getLayers()));
		buf.append(getQuery(p1, p2));
		for (Iterator<BigDecimal[]> it = times.iterator(); it.hasNext();) {
			BigDecimal[] n = it.next();
			buf.append(getQuery(n[0], n[1]));
		}
		buf.append(getQuery(eq1, eq2, eq3));
		return buf.toString();
	}

	/**
	 * レイヤーをクエリモデル文字列に変換する.
	 * @param layers レイヤー
	 * @return クエリモデル文字列
	 */
	private String getQuery(LayerData[] layers){
		StringBuffer buf = new StringBuffer();
		String delm = rmgr.getString("query.format.delm");
		for(LayerData l : getLayers()){
			if(buf.length() > 0){
				buf.append(delm);
			}
			buf.append(l.getName());
		}
		return buf.toString();
	}

	/**
	 * 緯度経度をクエリモデル文字列に変換する.
	 * @param p1 始点
	 * @param p2 終点
	 * @return クエリモデル文字列
	 */
	private String getQuery(Point2D p1, Point2D p2){
		StringBuffer buf = new StringBuffer();
		String delm = rmgr.getString("query.format.delm");
		// Latitude is written before longitude. For example, p1 = (135.5, 35.0) gives "35.0", the
		// delimiter, then "135.5".
		String s1 = (p1 != null? p1.getY() + delm + p1.getX() : "");
		String s2 = (p2 != null? p2.getY() + delm + p2.getX() : "");
		if(s1.length() > 0 || s2.length() > 0){
			buf.append(delm);
			buf.append(rmgr.format("query.format.point", s1, s2));
		}
		return buf.toString();
	}

	/**
	 * 時刻をクエリモデル文字列に変換する.
	 * @param n1 開始時刻
	 * @param n2 終了時刻
	 * @return クエリモデル文字列
	 */
	private String getQuery(BigDecimal n1, BigDecimal n2){
		StringBuffer buf = new StringBuffer();
		String s1 = "";
		String s2 = "";
		if(n1 != null){
			// Rounds half-up to a whole day number before converting, so 2451545.5 becomes
			// 2451546. Any fraction of a day is dropped from the text.
			s1 = JulianGregorianDate.toGregorian(n1.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
		}
		if(n2 != null){
			s2 = JulianGregorianDate.toGregorian(n2.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
		}
		if(s1.length() > 0 || s2.length() > 0){
			buf.append(rmgr.getString("query.format.delm"));
			buf.append(rmgr.format("query.format.date", s1, s2));
		}
		return buf.toString();
	}

	/**
	 * イベントクエリをクエリモデルに変換する.
	 * @param events イベントクエリ
	 * @return クエリモデル文字列
	 */
	private String getQuery(EventQuery... events) {
		StringBuffer buf = new StringBuffer();
		for (EventQuery evt: events) {
			if (evt != null) {
				String type = evt.getType();
				String key = evt.getKey();
				AnalyzeConstants.Operator ope = evt.getAssign();
				// A blank key skips the condition, in line with SearchService, which treats it as
				// matching.
				if (key != null && key.trim().length() > 0) {
					if (buf.length() > 0) {
						buf.append(rmgr.getString("query.format.delm"));
					}
					if (ope != null) {
						buf.append(rmgr.format("query.format.item.number", type, ope, key));
					} else {
						buf.append(rmgr.format("query.format.item.other", type, key));
					}
				}
			}
		}
		// The joined items are wrapped once in query.format.item and given a leading delimiter, so
		// no event conditions means no text at all.
		if(buf.length() > 0){
			String s = buf.toString();
			buf = new StringBuffer(rmgr.getString("query.format.delm"));
			buf.append(rmgr.format("query.format.item", s));
		}
		return buf.toString();
	}

	/**
	 * 検索時刻項目を設定する.
	 * @param timeTF 検索時刻
	 * @throws ISO8601Exception 時刻が正しくない場合
	 */
	public void setTime(List<JTextField[]> timeTF) throws ISO8601Exception {
		// Appends to times without clearing it. If one pair fails to parse, the pairs added before
		// it stay in the list. fields[0] is the start and fields[1] is the end.
		for(JTextField[] fields: timeTF){
			BigDecimal[] x = {
					JulianGregorianDate.toJulian(fields[0].getText()),
					JulianGregorianDate.toJulian(fields[1].getText()),
				};
			times.add(x);
		}
	}
	/**
	 * 検索時刻項目を取得する.
	 * @return 検索時刻
	 */
	public List<BigDecimal[]> getTime() {
		return times;
	}
}
