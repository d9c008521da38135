package jp.dalrivex.gttime.plugin;

import java.awt.Dimension;

import jp.dalrivex.gttime.data.DatasetIF;

/**
 * 本インタフェースは {@link LayerPlugin} クラスにより使用される
 * データセットと、名称・描画サイズ・表示状態などのプロパティを設定、
 * 取得する為のインタフェースです。
 */
public interface LayerData {

	/**
	 * 対象となっているデータセットの名称を返します。
	 * @return データセットの名称
	 */
	public String getName();

	/**
	 * 対象となっているデータセットが属するグループデータ名。
	 * @return グループ名
	 */
	public String getGroup();

	/**
	 * 対象となっているデータセットのデータ型を表す文字列。
	 * @return データ型を表す文字列
	 */
	public String getType();

	/**
	 * 描画結果を保有しているデータセットを返します。
	 * @return データセットの参照
	 */
	public DatasetIF getDataset();

	/**
	 * レイヤの描画サイズ（例：（300,200）ピクセル）を
	 * 返却します。
	 * @return 画像の大きさ（横、縦）
	 */
	public Dimension getSize();

	/**
	 * レイヤの描画サイズを変更します。
	 * @param size 画像の大きさ（横、縦）
	 */
	public void setSize(Dimension size);

	/**
	 * 元画像の横の大きさを返します。
	 * @return 画像の横の大きさ
	 */
	public int getWidth();

	/**
	 * 画像の横の大きさを設定します。
	 * @param width 画像の横の大きさ
	 */
	public void setWidth(int width);

	/**
	 * 元画像の縦の大きさを返します。
	 * @return 画像の縦の大きさ
	 */
	public int getHeight();


	/**
	 * 画像の縦の大きさを設定します。
	 * @param height 画像の縦の大きさ
	 */
	public void setHeight(int height);

	/**
	 * レイヤが表示されているか否かを返します。
	 * @return この画像が表示されていればtrue、さもなくばfalse
	 */
	public boolean isVisible();
	/**
	 * レイヤの表示、非表示を設定します。
	 * @param visible trueにセットするとレイヤが表示されている事を、falseに
	 * セットするとレイヤを表示しない事を意味します
	 */
	public void setVisible(boolean visible);

	/**
	 * このデータについて時間軸を描画する場合にtrue。
	 * @return 時間軸を描画する場合はtrue
	 */
	public boolean isDrawTimeAxis();

	/**
	 * このデータについて時間軸を描画するか否かを設定します。
	 * @param drawAppTimeAxis 時間軸を描画する場合はtrue
	 */
	public void setDrawTimeAxis(boolean drawAppTimeAxis);
}
