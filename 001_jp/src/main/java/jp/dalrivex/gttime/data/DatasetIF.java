package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.OpenPlugin;

import org.semarglproject.rdf.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 読み込んだデータセット(*.tmm)を扱うインターフェース。<br>
 * xmlデータセットを表すDomオブジェクトを含み、
 * xmlに含まれるrdfaをJena-modelに変換して保持する。
 * 
 */
public interface DatasetIF {

	
	/**
	 * 全レコードのグループ属性を収集し、リストを返す。
	 * 
	 * @return データセットの各レコードのグループ属性を格納したリスト
	 *         格納対象の属性が見つからない場合も空文字列""を格納する。
	 */
	public List<String> getGroups();
	
	/**
	 * groupsを格納する。
	 * @param groups 格納するgroups
	 */
	public void setGroups(List<String> groups);
	
	/**
	 * データセットの各レコードのグループ属性をgroupsに格納する。
	 * @param group グループ属性。nullの場合は空文字列"" をグループ属性とする。
	 */
	public void setGroup(String group);
	
	/**
	 * データセットで個別に設定された属性情報を返す。
	 * 
	 * @return データセットのスタイル属性を格納したclass
	 */
	public PropertiesIF getProperties();

	/**
	 * データセットの属性を変更する。
	 * 
	 * @param props 変更するプロパティ情報
	 */
	public void setProperties(PropertiesIF props);

	/**
	 * Elementのデータセット部分を読み込む
	 * 
	 * @param projectProperties
	 *            データセット部分のノード
	 */
	public void setProperties(Element projectProperties);

	/**
	 * 属性を表す木を読み込みなおす
	 * 
	 * @param datasetPath
	 *            データセットのパス
	 */
	public void reloadProperties(String datasetPath);

	/**
	 * データセットのrdfの基点
	 * 
	 * @return Rdfの基点
	 */
	public String getRdfBase();
	
	/**
	 * tmmの持つRdfaを変換したJenaModelを返す
	 * 
	 * @return Model RDFモデル
	 * @throws ParseException	構文解析のエラー
	 * @throws IOException		IO処理エラー
	 */
	public Model getModel() throws ParseException, IOException;
	
	/**
	 * tmmを保持するDomオブジェクトを返す。
	 * 
	 * @return Document Domオブジェクト
	 */
	public Document getDomDataset();
	
	/**
	 * tmmとして保持するDomオブジェクトを新しいものに設定する。
	 * 
	 * @param doc 設定する新しいDocumentオブジェクト	
	 */
	public void setDomDataset(Document doc);
	
	/**
	 * データセットを読み込む
	 * 
	 * @param op プラグインを特定するためのOpenPluginオブジェクト
	 * @param path データセットのパス
	 * @param projectPath このデータセットが格納されるプロジェクトのパス
	 */
	public void loadDataset(OpenPlugin op, String path, String projectPath) throws DatasetException;
	
	/**
	 * データセットを読み込む。
	 * また、path と uniquePathを区別して読み込むことが可能。
	 * 
	 * @param op プラグインを特定するためのOpenPluginオブジェクト
	 * @param path	データセットのパス
	 * @param projectPath	このデータセットが格納されるプロジェクトのパス
	 * @param uniquePath	データセットごとに一意なパス。
	 * @throws DatasetException	データセットの読み込みエラー
	 */
	public void loadDataset(OpenPlugin op, String path, String projectPath, String uniquePath) throws DatasetException;
	
	/**
	 * データセット中にレコードがあるか否か
	 * 
	 * @return レコードがあればtrue、なければfalse
	 */
	public boolean hasRecords();
	
	/**
	 * このデータセットに含まれるレコードを取得する
	 * 
	 * @return Records レコードの配列
	 */
	public Record[] getRecords();
	
	/**
	 * 指定された属性を持つレコードを返す。
	 * 
	 * @param group 取得したいレコードの属性
	 * @return Record 指定された属性を持つレコードの配列
	 */
	public Record[] getRecords(String group);
	
	/**
	 * 指定した期間にはいるレコードを取得する。
	 * 
	 * @param start 開始時刻
	 * @param end 終了時刻
	 * @return Record 指定した期間に入るレコードの配列
	 */
	public Record[] getRecords(BigDecimal start, BigDecimal end);
	
	/**
	 * ヒットしたレコードを返す。
	 * 
	 * @return Record ヒットレコードの配列
	 */
	public Record[] getHitRecords();
		
	/**
	 * データセットのスタイルを変更する
	 * @param layerType 新しいレイヤータイプ
	 * @param dsPath スタイル名
	 */
	public void applyStyleChanges(String layerType, String dsPath);
	
	/**
	 * プロジェクト中のデータセット部分の要素をセットする
	 * @param fragment データセット部分の要素
	 */
	public void setFragmentDatasetNodeOfProject(Element fragment);
	
	/**
	 * layertypeをセットする
	 * @param layertype レイアウトタイプ
	 */
	public void setLayerType(String layertype);

	/**
	 * このデータセットが設定しているLayerTypeを返す
	 * 
	 * @return LayerType レイアウトタイプ
	 */
	public String getLayerType();
	
	/**
	 * このデータセットの名前(タイトル)を返す
	 * 
	 * @return String データセットのタイトル　(dc.title propertyが返される)
	 */
	public String getTitle();
	
	/**
	 * タイトルをセットする。
	 * @param title タイトル
	 */
	public void setTitle(String title);
	
	/**
	 * データセットファイルのパスを返す
	 * 
	 * @return String ファイルパス
	 */
	public String getPath();
	
	/**
	 * データセットファイルのパスを指定する
	 * 
	 * @param path ファイルパス
	 */
	public void setPath(String path);

	/**
	 * データセットファイルの絶対パスを返す。
	 * 
	 * @return データセットファイルの絶対パス
	 */
	public String getAbsolutePath();

	/**
	 * データセットファイルの絶対パスを指定する。
	 * 
	 * @param absolutePath データセットファイルの絶対パス
	 */
	public void setAbsolutePath(String absolutePath);
	
	/**
	 * データセットに含まれるレコードの一番早い時間を返す。
	 * @return BigDecimal 最も小さい時刻
	 * @throws DatasetException	時刻を取得できない場合
	 */
	public BigDecimal getStartDatetime() throws DatasetException;

	/**
	 * データセットのレコードの最後の時刻を返す。
	 * @return BigDecimal 最も大きい時刻
	 * @throws DatasetException	時刻を取得できない場合
	 */
	public BigDecimal getEndDatetime() throws DatasetException;
	
	/**
	 * タイトルを文字列で返す。
	 */
	@Override
	public String toString();
	
	/**
	 * データセットがGUI上で表示されるか。
	 * 
	 * @return 表示されるならtrue
	 */
	public boolean isVisible();
	
	/**
	 * データセットをGUI上で非表示にしたりするためのフラグ
	 * 
	 * @param visible 表示するならtrue
	 */
	public void setVisible(boolean visible);
	
	/**
	 * 作成したレコードをディスクに保持する場所を教える。
	 * 本メソッドはReloadの際の読み込みパスを返す。
	 * @return 指定したルールによって生成されたレコードパス
	 */
	public String getRecordPath();
}
