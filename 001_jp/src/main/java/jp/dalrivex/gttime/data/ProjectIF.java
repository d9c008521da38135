package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.IOException;
import java.math.BigDecimal;

import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;

import org.semarglproject.rdf.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * データセットと子プロジェクトをまとめるプロジェクトを扱うインターフェース。
 * 
 */
public interface ProjectIF {


	/**
	 * プロジェクトがRootかを返す
	 * 
	 * @return プロジェクトがRootならtrue
	 */
	public boolean isRoot();

	/**
	 * プロジェクトをRootにする
	 * 
	 * @param root Rootにするならtrue
	 */
	public void setRoot(boolean root);
	
	/**
	 * tmmの持つRdfaを変換したJenaModelを返す
	 * 
	 * @return RDFモデル
	 * @throws ParseException
	 * @throws IOException
	 */
	public Model getModel() throws ParseException, IOException;
    
    /**
     * プロジェクト要素から指定位置の要素を削除して返す。
     * 
     * @param i 削除する要素の位置
     * @return 削除した要素
     */
    public Node removeNode(int i);

    /**
     * プロジェクト要素からデータセットを削除して返す。 再生成などの場合にも使われ、Datasetを削除した後、
     * 復帰させることも可能。
     * 
     * @param dataset
     *                削除するdataset
     * @return DatasetローカルからDatasetを表すNode
     */
    public Node removeDataset(DatasetIF dataset);

    /**
     * Datasetを表すNodeをProjectから削除する。 再生成などの場合にも使われる。
     * 
     * @param datasetNode
     *                ノード
     */
    public void removeDataset(Node datasetNode);

    /**
     * DataSetをtoへ移動する。
     * 
     * @param dataset
     *                移動したいデータセットを表すDatasetインスタンス
     * @param to
     *                移動先の要素
     * @param ith
     *                移動先の子階層ノード位置
     */
    public void moveDataset(DatasetIF dataset, Node to, int ith);

    /**
     * 子プロジェクトを削除する
     * 
     * @param project
     *                子プロジェクト
     * @return Project projectを表す要素
     */
    public Node removeProject(ProjectIF project);

    /**
     * 子プロジェクトを表すNodeをProjectから削除する。 再生成などの場合にも使われる。
     * 
     * @param projectNode
     *                最上位の子プロジェクトノード
     */
    public void removeProject(Node projectNode);

    /**
     * サブプロジェクトの位置を移動する。
     * 
     * @param project
     *                サブプロジェクト
     * @param to
     *                移動先
     * @param ith
     *                移動先の子供ノードの位置
     */
    public void moveProject(ProjectIF project, Node to, int ith);

    /**
     * プロジェクトXMLを表すオブジェクトを返す。
     * 
     * @return Project XMLを表すオブジェクト
     */
    public Document getDomProject();

    /**
     * サブプロジェクトを加える。
     * 
     * @param obj
     *                加えるオブジェクト
     * @throws ProjectException
     *                 構造不正が起きる場合に例外を投げる
     */
    public void addProject(ProjectIF obj) throws ProjectException;

    /**
     * データセットを追加する
     * 
     * @param dataset
     *                加えるデータセットオブジェクト
     * @throws ProjectException
     *                 構造不正が起きる場合に例外を投げる
     */
    public void addDataset(DatasetIF dataset) throws ProjectException;

    
    /**
     * プロジェクトを読み込む。
	 * @param op 開くファイルの場所を特定するためのOpenPluginオブジェクト
	 * @param projectPath プロジェクトのパス
	 * @param path プロジェクトファイル
     * @throws ProjectException
     *                 プロジェクトの読み込みに失敗した場合に例外を投げる
     */
    public void loadProject(OpenPlugin op, String projectPath, String path) throws ProjectException;

    /**
     * Project名を取得する
     * 
     * @return String プロジェクトのタイトル
     */
    public String getTitle();
    
    /**
     * プロジェクトのタイトルを設定する
     * 
     * @param title 設定する文字列
     */
    public void setTitle(String title);

    /**
     * DataSetのリストを取得する
     * 
     * @return DatasetIF[] データセットのリスト。プロジェクトに属するものしか含まれない
     */
    public DatasetIF[] getDatasets();

    /**
     * 子プロジェクトのリストを取得する
     * 
     * @return Project[] 子プロジェクトのリスト
     */
    public ProjectIF[] getProjects();

    /**
     * プロジェクトに含まれるデータセット、プロジェクトのリストを取得する
     * 
     * @return Object[] プロジェクトに含まれるデータセット、プロジェクトを表すノード
     */
    public Object[] getNodes();

    /**
     * プロジェクトのパスを取得する
     * 
     * @return String プロジェクトのパス。ファイルパスの形を取る。
     */
    public String getPath();
    
    /**
     * プロジェクトパスを変更する
     * @param newPath プロジェクトのパス
     */
    public void setPath(String newPath);

	/**
	 * プロジェクトのRDF基点情報を取得する
	 * 
	 * @return String プロジェクトのRDFbase
	 */
	public String getRdfBase();

    /**
     * プロジェクトファイルの絶対パスを返す。
     * 
     * @return プロジェクトファイルの絶対パス
     */
    public String getAbsolutePath();
    
    /**
     * プロジェクトファイルの絶対パスを指定する
     * @param absolutePath プロジェクトファイルの絶対パス
     */
    public void setAbsolutePath(String absolutePath);

	/**
	 * プロジェクトに含まれるDatasetの開始時刻を返す。
	 * @return BigDecimal
	 * @throws ISO8601Exception
	 * @throws DatasetException
	 */
	public BigDecimal getStartDatetime() throws DatasetException, ISO8601Exception;

	/**
	 * プロジェクトに含まれるDatasetの終了時刻を返す
	 * @return BigDecimal
	 * @throws ISO8601Exception
	 * @throws DatasetException
	 */
	public BigDecimal getEndDatetime() throws DatasetException, ISO8601Exception;


	/**
	 * Redeclaring toString adds no duty for implementers, because Object already supplies it. It
	 * only records in the interface that a project's string form is expected to be meaningful, in
	 * the same way DatasetIF documents toString as returning the title.
	 */
	@Override
	public String toString();
	
    /**
     * プロジェクトがGUI上で表示されるか。
     */
    public boolean isVisible();
    
    /**
     * プロジェクトをGUI上で非表示にしたりするためのフラグ
     * if false project become invisible
     */
    public void setVisible(boolean visible);
    
    /**
     * プロジェクトが開かれているか否か
     */
    public boolean isOpen();
    
    /**
     * プロジェクトを閉じたり開いたりに状態に変更するメソッド.
     * @param open trueのとき開かれている状態となる
     */
    public void setOpen(boolean open);
}
