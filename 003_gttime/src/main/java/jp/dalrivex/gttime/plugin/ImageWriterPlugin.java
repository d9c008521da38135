package jp.dalrivex.gttime.plugin;

import java.io.File;
import java.io.IOException;

/**
 * マップ像を画像ファイルに書き出すプラグインはこのインタフェースを実装し、プラグイン
 * マネージャに登録します。
 */
public interface ImageWriterPlugin extends Plugin {

	/**
	 * 実際の出力動作を記述します。
	 * @param image レイヤ群の描画行う機能を提供するクラス
	 * @param format 出力するファイルフォーマット
	 * @param file 出力先ファイル
	 * @return 書き込みが成功した場合はtrue、失敗した場合はfalse
	 */
	public boolean write(LayerPainter image, String format, File file) throws IOException;
	
	/**
	 * 書き込み可能な画像ファイルフォーマットの接尾辞一覧を返却します。
	 * 結果は {"tif", "png"} のような形式となります。
	 * @return 接尾辞一覧
	 */
	public String[] getWriterFileSuffixes();

	/**
	 * 同じフォーマットで扱われる接尾辞一覧を返却します。
	 * 同じフォーマットというのは"jpeg" と "jpg"のような同じフォーマットで接尾辞のみが異なる場合を示します。
	 * 結果は {"jpeg", "jpg"} のような形式となります。
	 * @param formatName フォーマット名
	 * @return 接尾辞一覧
	 */
	public String[] getWriterFileSuffixAliases(String formatName);

	/**
	 * ファイル種類の説明を返します。
	 * @param formatName フォーマット名
	 * @return ファイル種類の説明
	 */
	public String getWriterFileDescription(String formatName);

	/**
	 * 引数の画像フォーマットが書き込み可能であるか判定を行います。
	 * @param name 画像フォーマット名
	 * @return 書き込み可能である場合はtrue、不可能である場合はfalse
	 */
	public boolean isWritableFileFormat(String name);
}
