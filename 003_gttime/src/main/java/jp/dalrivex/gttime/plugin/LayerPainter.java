package jp.dalrivex.gttime.plugin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * マップ像上の表示される全てのレイヤを重ね合わせ、画像化する機能を
 * 提供するインタフェースです。
 *
 */
public interface LayerPainter {

	/**
	 * 地図像にレイヤが重ね合わせられた描画結果を、引数に与えられた
	 * Graphicsオブジェクトに、境界線の描画の有無を示すフラグに従い書き出します。
	 * @param g 描画先のGraphicsオブジェクト
	 * @param drawBorder 境界線描画フラグ
	 */
	public void paint(Graphics g, boolean drawBorder);
	/**
	 * 選択されたレイヤを指定して描画結果を書き出します。
	 * @param g 描画先のGraphicsオブジェクト
	 * @param selectedPlugin 選択されたレイヤプラグイン
	 * @param border 境界線描画フラグ
	 */
	public void paint(Graphics g, LayerPlugin selectedPlugin, boolean border);

	/**
	 * 各レイヤーを重ね合わせした画像を取得します。
     * @return 地図像への各レイヤ描画結果
	 */
	public BufferedImage getImage();

	/**
	 * 指定したインデックスに従い、各レイヤーを重ね合わせした画像を取得します。
     * @param index インデックス
     * @return 地図像への各レイヤ描画結果
	 */
	public BufferedImage getImage(int index);

	/**
	 * このクラスの保有する、各レイヤ制御プラグインの一覧を返します。
	 * @return このクラスの保有する、各レイヤ制御プラグインの一覧
	 */
	public LayerPlugin[] getLayerPlugins();

	/**
	 * マップ像の保有する付帯・表示領域も含めた大きさを返します。
	 * @return マップ像の大きさ
	 */
	public Dimension getSize();

	/**
	 * 作成するマップ像が境界線付きなのか、否かを判定するメソッドです。
	 * @return 描画結果が境界線が付くならばtrue、そうでないならばfalse
	 */
	public boolean isDrawBorder();
	/**
	 * 境界線の有無を上書きします。
     * @param drawBorder 境界線を描画する場合はtrue
     */
	public void setDrawBorder(boolean drawBorder);
}
