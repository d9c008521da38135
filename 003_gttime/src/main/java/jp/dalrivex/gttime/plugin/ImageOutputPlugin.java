package jp.dalrivex.gttime.plugin;

import jp.dalrivex.gttime.T2Map;

/**
 * マップ像を画像に書き出すプラグインはこのインタフェースを実装し、プラグイン
 * マネージャに登録します。
 */
public interface ImageOutputPlugin extends Plugin {

	/**
	 * プラグインの初期化を行います。
	 * @param theParent 親ウィンドウ
	 */
	public abstract void initPlugin(T2Map theParent);

	/**
	 * マップ像を出力します。
	 */
	public abstract void output();
}
