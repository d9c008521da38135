/*
 * Finds the time spans of a layer's records whose events carry a numeric value meeting every
 * chosen operator/value condition, and stores them as a new dataset. The dialog from getDialog
 * collects the layer and conditions and calls analyze, which checks the argument types and
 * delegates to analyzeMask. analyzeMask sorts the records, merges each run of consecutive matching
 * records into one record, and passes the result through the logical plugin's OR mask. It then
 * creates the dataset titled by getTitle. getNomalLayerDatas limits the dialog's layer list to
 * layers holding at least one numeric event.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Operator;

/**
 * 数値データ発生マスク解析プラグイン<br>
 * 
 * 
 */
public class NumericMaskAnalyzePlugin extends AbstractMaskAnalyzePlugin {

	/**
	 * リソースマネージャ
	 */
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(NumericMaskAnalyzePlugin.class, T2Map.LOCALE);

	/**
	 * 数値イベント名
	 */
	private static final String EVENT_NUMBER_NAME = rmgr
			.getString("event.number.name");

	/**
	 * 比較用レコードコンパレータ（終了時刻ヌル値対応）
	 */
	private RecordWithoutNullComparator comparator = new RecordWithoutNullComparator();

	/**
	 * 数値マスク解析用ダイアログの取得
	 * 
	 * @return 数値マスク解析用ダイアログ
	 */
	@Override
	protected JDialog getDialog() {
		// Always opens the NUMERIC layout, owned by the main map frame.
		return new MaskAnalyzeDialog(getT2Map(), this,
				MaskAnalyzeDialog.Type.NUMERIC);
	}

	/**
	 * 解析
	 * 
	 * @param args
	 *            レイヤーデータ, 演算子リスト, 数値リスト
	 * @return int 解析レコード数
	 */
	public int analyze(Object... args) {
		LayerData layer = null;
		Operator[] operators = null;
		Double[] values = null;

		// Arguments must come in the order LayerData, Operator[], Double[]; fewer than three, or
		// any of them null or of another type, raises IllegalArgumentException.
		if (args.length >= 3) {
			if (args[0] instanceof LayerData) {
				layer = (LayerData) args[0];
			}
			if (args[1] instanceof Operator[]) {
				operators = (Operator[]) args[1];
			}
			if (args[2] instanceof Double[]) {
				values = (Double[]) args[2];
			}
		}

		if (layer != null && operators != null && values != null) {
			return analyzeMask(layer, operators, values);
		} else {
			throw new IllegalArgumentException(
					"Argument mismatched analyzeMask(LayerData, Operator[], Double[]) .");
		}
	}

	/**
	 * マスク解析の実行
	 * 
	 * @param layer
	 *            解析レイヤ
	 * @param operators
	 *            演算子リスト
	 * @param values
	 *            数値リスト
	 * @return int 解析結果レコード数
	 */
	public int analyzeMask(LayerData layer, Operator[] operators,
			Double[] values) {
		Set<Record> set = new HashSet<Record>();

		// A null layer or one without records creates no dataset and returns 0.
		if (layer != null && layer.getDataset().hasRecords()) {
			/*
			 * 出力対象レコード配列
			 */
			Record[] maskRecords;

			Record hit = null;

			/*
			 * ヌル入力可能レコード順序ソート
			 */
			Record[] records = layer.getDataset().getRecords(layer.getGroup());
			// Records are sorted with the comparator so matching neighbours can be merged in a
			// single pass.
			Arrays.sort(records, comparator);

			/*
			 * 出力レコード設定
			 */
			for (Record r : records) {
				boolean b = false;
				Event[] events = r.getEvents();
				if (events != null) {
					for (Event evt : events) {
						// One matching event is enough for the whole record to match.
						if (b = compare(evt, operators, values)) {
							break;
						}
					}
				}

				if (b) {
					// Consecutive matching records extend one hit: e.g. matching A and B, then
					// non-matching C, then matching D give two hits. The first runs from A's start
					// to the later of A's and B's end times; the second covers D's own span.
					if (hit == null) {
						hit = new Record();
						try {
							hit.setStartDatetime(r.getStartDatetime());
						} catch (RecordException e) {
							e.printStackTrace();
						}
						set.add(hit);
					}
					try {
						hit.setEndDatetime(comparator.max(hit.getEndDatetime(),
								r.getEndDatetime()));
					} catch (RecordException e) {
						e.printStackTrace();
					}
				} else {
					// A non-matching record closes the current run, so the next match starts a new
					// hit.
					hit = null;
				}
			}

			/*
			 * OR マスク解析オブジェクトを生成して不要重複レコードを除去
			 */
			LogicalMaskAnalyzePlugin lm = new LogicalMaskAnalyzePlugin();

			// The hits go through analyzeOrMask with an empty second array. The returned records,
			// not set, become the dataset, while the count returned below is the number of hits
			// before that step.
			maskRecords = lm.analyzeOrMask(set.toArray(new Record[0]),
					new Record[0]);

			createDataset(getTitle(layer, operators, values), maskRecords);

		}

		return set.size();
	}

	/**
	 * 数値データ発生イベント判定
	 * 
	 * @param evt
	 *            イベント
	 * @param operators
	 *            演算子リスト
	 * @param values
	 *            数値リスト
	 * @return boolean 比較結果
	 */
	private boolean compare(Event evt, Operator[] operators, Double[] values) {
		boolean b = false;
		// Only events with the configured numeric event name, compared case-insensitively, are
		// tested; data that does not parse as a double makes the event fail.
		if (EVENT_NUMBER_NAME.equalsIgnoreCase(evt.getName())) {
			try {
				double d = Double.parseDouble(evt.getData());
				for (int i = 0; i < operators.length && i < values.length; i++) {
					// Every pair must hold, e.g. >= 10 and < 20 accept data 15 but not 25; an
					// empty operator array leaves b false.
					b = AnalyzeConstants.compare(operators[i], d, values[i]);
					if (!b) {
						break;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return b;
	}

	/**
	 * 生成レイヤータイトルの取得
	 * 
	 * @param layer
	 *            解析レイヤ
	 * @param operators
	 *            演算子リスト
	 * @param values
	 *            数値リスト
	 * @return String レイヤタイトル
	 */
	private String getTitle(LayerData layer, Operator[] operators,
			Double[] values) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < operators.length && i < values.length; i++) {
			String sep = "";

			// The first part gets an empty separator; later parts get the configured separator as
			// a format argument.
			if (buf.length() != 0) {
				sep = rmgr.getString("title.format.separator");
			}
			buf.append(rmgr.format("title.format.part", operators[i], values[i],
					sep));
		}
		return rmgr.format("title.format", layer.getName(), buf.toString());
	}

	/**
	 * 通常レイヤーから解析ダイアログに表示する数値レイヤリストを生成する<br>
	 * 
	 * 数値イベント名のイベントを含む通常レイヤリストを取得する<br>
	 * 
	 * @return 数値レイヤリスト
	 */
	@Override
	public LayerData[] getNomalLayerDatas() {
		List<LayerData> list = new ArrayList<LayerData>();

		for (LayerData layer : super.getNomalLayerDatas()) {

			boolean b = false;

			// A layer qualifies as soon as one event in any of its records has the numeric event
			// name.
			for (Record r : layer.getDataset().getRecords()) {
				Event[] evts = r.getEvents();
				if (evts != null) {
					for (Event evt : evts) {
						String s = evt.getName();
						if (b = EVENT_NUMBER_NAME.equalsIgnoreCase(s)) {
							break;
						}
					}
				}
				if (b) {
					break;
				}
			}

			if (b) {
				list.add(layer);
			}
		}

		return list.toArray(new LayerData[0]);

	}
}
