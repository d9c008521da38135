package jp.dalrivex.gttime.plugin;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;

/**
 * マスク部分に対して、統計情報解析等を行うプラグインは
 * このインタフェースを実装し、プラグインマネージャにて管理します。
 */
public interface MaskAnalyzePlugin extends Plugin {
	/**
	 * プラグインの初期化を行います。
	 * @param theParent 親ウィンドウ
	 */
	public abstract void initPlugin(T2Map theParent);

	/**
	 * 解析を行い、結果のデータセットを返します。
	 * @return 解析結果のデータセット
	 */
	public abstract DatasetIF analyze();

	/**
	 * 解析対象のデータセットを追加します。
	 * @param dataset データセット
	 */
	public abstract void addDataset(DatasetIF dataset);
}
