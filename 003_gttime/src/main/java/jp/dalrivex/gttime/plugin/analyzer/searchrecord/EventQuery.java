package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import java.io.Serializable;

import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants;

/**
 * データ検索用のイベント設定クラス.
 */
public class EventQuery implements Serializable {
	/** SerialID. */
	private static final long serialVersionUID = 1L;

	/** type event name. */
	private String type;
	/** 数値関係演算子. */
	private AnalyzeConstants.Operator assign;
	/** キー. */
	private String key;

	/** default constructer. */
	public EventQuery() {}

	/**
	 * 引数付きコンストラクタ.
	 * @param type 種別
	 * @param assign 関係演算子
	 * @param key キー
	 */
	public EventQuery(String type, AnalyzeConstants.Operator assign, String key) {
		// A null or blank key turns this condition off: it then matches any record that has at
		// least one event. A type of "all" matches any event name.
		setType(type);
		setAssign(assign);
		setKey(key);
	}

	/**
	 * イベント名を取得する.
	 * @return イベント名
	 */
	public String getType() {
		return type;
	}

	/**
	 * イベント名を設定する.
	 * @param type イベント名
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 関係演算子を取得する.(型は数値に限る)
	 * @return 関係演算子
	 */
	public AnalyzeConstants.Operator getAssign() {
		return assign;
	}

	/**
	 * 関係演算子を設定する.(型は数値に限る)
	 * @param assign 関係演算子
	 */
	public void setAssign(AnalyzeConstants.Operator assign) {
		// Null means the key is a regular expression searched for in the event data. Non-null
		// means both are parsed as float and compared with this operator.
		this.assign = assign;
	}

	/**
	 * キーを取得する.
	 * @return キー
	 */
	public String getKey() {
		return key;
	}

	/**
	 * キーを設定する.
	 * @param key キー
	 */
	public void setKey(String key) {
		this.key = key;
	}
}
