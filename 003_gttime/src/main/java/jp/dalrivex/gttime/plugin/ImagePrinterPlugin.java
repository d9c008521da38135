package jp.dalrivex.gttime.plugin;

import javax.print.PrintException;

/**
 * マップ像を印刷するプラグインはこのインタフェースを実装し、プラグイン
 * マネージャに登録します。
 */
public interface ImagePrinterPlugin extends Plugin {

	/**
	 * 実際の印刷動作を記述します。
	 * @param painter レイヤ群の描画行う機能を提供するクラス
	 * @return 印刷処理の結果
	 * @throws PrintException 印刷に失敗した場合
	 */
	public boolean print(LayerPainter painter) throws PrintException;
	
	/**
	 * 印刷メニューに表示するか否かを返します。
	 * @return 表示する場合はtrue
	 */
	public boolean isPrintEnabled();
}
