/*
 * Holds one dataset as a parsed tmm XML Document together with its Record array. loadDataset fills
 * it through an OpenPlugin: it resolves the paths, parses the document, and then asks the plugin
 * for records and groups, so the document exists before the records are fetched. The record
 * constructors instead fill a fixed metadata template in memory. Title, groups, time range and RDF
 * model are derived lazily from the document and records and then cached in fields. getModel
 * merges the RDFa of the dataset document and of the first record's owner document into one Jena
 * model.
 */
package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.rdf.RDFaReader;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.semarglproject.rdf.ParseException;
import org.semarglproject.source.StreamProcessor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * GIS data set information
 * 
 */
public class DatasetTmm implements DatasetIF{
	
	/**
	 * Resource bundle used to build the localized messages of the DatasetException instances
	 * thrown while building or loading a document.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager
														.getManager(DatasetTmm.class, T2Map.LOCALE);
	/** ログ */
    private static Log log = LogFactory.getLog(DatasetTmm.class);

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#applyStyleChanges(java.lang.String,
     *      java.lang.String)
     */
    @Override
    public void applyStyleChanges(String layerType, String dsPath) {
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#setFragmentDatasetNodeOfProject(org.w3c.dom.Element)
     */
    @Override
    public void setFragmentDatasetNodeOfProject(Element fragment) {

    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getRdfBase()
     */
    @Override
    public String getRdfBase() {
    	// Set only by loadDataset to the absolute form of the dataset path, so a dataset built by
    	// a record constructor returns null here.
    	return rdfBase;
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getModel()
     */
    @Override
    public Model getModel() throws ParseException, IOException {
    	// The model is built once and cached; while doc is null nothing is built and null is
    	// returned, and later edits to doc do not rebuild an existing model.
    	if(model == null && (getDomDataset()) != null){
    		// The RDF base passes through Utilities.getUri before it is given to the parser to
    		// resolve relative references.
    		String base = Utilities.getUri(getRdfBase());
        	model = ModelFactory.createDefaultModel();
        	RDFaReader rdfaReader = new RDFaReader();
    		StreamProcessor streamProcessor = rdfaReader.getStreamProcessor(model);
    		// Serializes the dataset Document to bytes and streams its RDFa into the same model
    		// that the second process call below also adds to.
    		streamProcessor.process(XMLUtil.getByteInputStream(getDomDataset()), base);
			if(records.length > 0){
				// Only the first record's node is used: its owner document is parsed as a whole,
				// so triples from every record sharing that document end up in the model.
				Node n = records[0].getNode();
				if(n != null){
					streamProcessor.process(XMLUtil.getByteInputStream(n.getOwnerDocument()), base);
				}
			}
    	}
    	return model;
    }
    
	/**
	 * データセットに含まれるレコードのグループ属性をリストで取得する
	 * 
	 * @return group データセットのレコードのグループ属性
	 *                               グループ属性が不定の場合、空文字のグループ属性をgroupsに追加する
	 */
	@Override
	public List<String> getGroups(){
    	// Built only on first use when no list was set by setGroups or setRecords; after that the
    	// cached list is returned as is, even if records change.
    	if(groups == null){
    		groups = new ArrayList<String>();
    		for(int i=0; i<records.length; i+=1){
    			// Goes through setGroup so that null groups become "" and duplicates are dropped;
    			// for record groups A, null, A, B the list becomes [A, "", B].
    			setGroup(records[i].getGroup());
    		}
    	}
    	return groups;
    }
	
	/**
	 * group属性をgroupsに追加する
	 * 
	 * @param group 追加するレコードのグループ属性
	 *			 	グループ属性が不定な場合空文字のグループ属性をgroupsに追加する
	 */
	@Override
	public void setGroup(String group){
    	// Requires groups to be non-null already, as ensured by getGroups or setGroups; a null
    	// group is stored as the empty string.
    	if(group == null) group = "";
    	if(!groups.contains(group)){
    		groups.add(group);
    	}
    }
	
	/**
	 * データセットレコードのグループ属性を設定する
	 * 
	 * @param groups データセットレコードのグループ属性(複数指定可能)
	 */
    @Override
    public void setGroups(List<String> groups){
    	// Replaces the list by reference; setRecords stores the plugin's group list here right
    	// after loading records.
    	this.groups = groups;
    }
    /**
     * Stays null until getGroups builds it or setGroups or setRecords stores a list.
     */
    private List<String> groups;
	/**
	 * Cache for getModel.
	 */
	private Model model;
	/**
	 * Explicit layer type set by setLayerType; while null, getLayerType falls back to the
	 * t2map.layertype value in the document.
	 */
	private String layertype = null;
    
    /**
     * データセットが可視状態かを返す
     */
    @Override
    public boolean isVisible() {
		return visible;
	}
    
    /**
     * データセットの可視状態を設定する
     * @param visible 可視の場合true
     */
    @Override
    public void setVisible(boolean visible) {
		this.visible = visible;
	}
    /**
     * New datasets start visible.
     */
    private boolean visible = true; 

    /** データセットの属性情報 */
    private PropertiesIF properties = null;

    /**
     * データセットの属性情報を返す
     * 
     * @return データセットの属性情報
     */
    @Override
    public PropertiesIF getProperties() {
	return properties;
    }

    /**
     * データセットの属性情報を設定する
     * 
     * @param properties データセットの属性情報
     */
    @Override
    public void setProperties(PropertiesIF properties) {
	this.properties = properties;
    }

    /**
     * 属性情報をnullに設定する
     * @see jp.dalrivex.gttime.data.DatasetIF#setProperties(org.w3c.dom.Element)
     */
    @Override
    public void setProperties(Element projectProperties) {
    	// The element argument is ignored; this only clears the properties.
    	this.properties = null;
    }

    /**
     * 常にnullが設定される。
     * @see jp.dalrivex.gttime.data.DatasetIF#reloadProperties(java.lang.String)
     */
    @Override
    public void reloadProperties(String datasetPath) {
    	// The path argument is ignored and the properties are cleared.
    	this.properties = null;
    }


    /** TMMのDomインスタンス */
    private Document doc;
    /** データセットのレコード */
    private Record[] records;

    /**
     * コンストラクタ
     */
    public DatasetTmm() {
    }

    /**
     * コンストラクタ
     * 
     * @param title
     *            データセットのタイトル
     * @param layertype
     *            データセットのlayertype
     * @param records
     *            データセットのレコード
     * @throws DatasetException
     */
    public DatasetTmm(String title, String layertype, Record[] records) throws DatasetException {
		// Wraps the given title in a fixed search-result prefix and parentheses, and supplies a
		// fixed format string for the dc.format slot of the template.
		this("検索結果("+title+")", layertype, "NIHU TIMESPACE XML", records);
    }

    /**
     * コンストラクタ
     * 
     * @param title
     *            データセットのタイトル
     * @param layertype
     *            データセットのlayer object name
     * @param format
     *            データセットのformat
     * @param records
     *            データセットのレコード
     * @throws DatasetException
     */
    public DatasetTmm(String title, String layertype, String format, Record[] records) throws DatasetException {
	// レコードがない場合は何もしない
	if (records != null && records.length > 0) {

	// An empty or null layer type is replaced by DefaultLayer before it is written into the
	// template.
	if (layertype == null || layertype.length() <= 0) {
		layertype = "DefaultLayer";
	}

	// Records are stored before the time range is computed below, because getStartDatetime and
	// getEndDatetime read them through getRecords.
	this.records = records;

	// 検索実行があったファイル名
	String t = Utilities.escapeFileName(title);
	// Keeps only the first 10 characters of the escaped title, so an escaped title such as
	// population_survey becomes population before the unique suffix is added.
	if(t.length()>10){
		// 長いファイル名のリスク回避(Windows環境など)
		t = t.substring(0, 10);
	}
	// The unique suffix separates datasets built from equal titles; the same name without .tmm is
	// also placed in the dc.date slot.
	String newFilename = t + "_" + Utilities.getUniqueString();
	path = newFilename + ".tmm";

	// tmmデータセットの書き換え
	String[] replaceKey = { "-T2MAP_TITLE-", "-T2MAP_DESC-", "-T2MAP_DATE-", "-T2MAP_FORMAT-", "-T2MAP_EARLY-",
			"-T2MAP_LATE-", "-T2MAP_LAYERTYPE-" };

	// An empty string stays in the early slot when no record has a start time; doc is still null
	// at this point, so only record times are considered.
	String sDate = "";
	// The first call computes and caches startDate, and the second call returns the cache unless
	// the result was null.
	if (this.getStartDatetime() != null) {
	    sDate = JulianGregorianDate.toGregorian(this.getStartDatetime(), "Z");
	}

	String eDate = "";
	if (this.getEndDatetime() != null) {
	    eDate = JulianGregorianDate.toGregorian(this.getEndDatetime(), "Z");
	}

	// Values match replaceKey by index, so both arrays must keep the same seven entries in the
	// same order; the title fills both the title and description slots.
	String[] replace = { title, title, newFilename, format, sDate, eDate, layertype };

	String tmmXml = this.getDatasetXML();
	Pattern p2 = null;
	Matcher m = null;
	for (int i = 0; i < replace.length; i++) {
	    // Each key is compiled as a regular expression; the keys contain only letters, underscores
	    // and hyphens, so they match literally.
	    p2 = Pattern.compile(replaceKey[i]);
	    m = p2.matcher(tmmXml);
	    if (m.find()) {
		// Only the first occurrence is replaced, and each key appears once in the template;
		// quoteReplacement stops $ or \ in a value from being read as group references, and the
		// value passes through DatasetGtm.escapeXml before insertion.
		tmmXml = m.replaceFirst(Matcher.quoteReplacement(DatasetGtm.escapeXml(replace[i])));
	    }
	}

	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	DocumentBuilder db = null;

	try {
	    db = dbf.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    // Parser setup and parse failures are all rethrown as DatasetException with a localized
	    // message naming search as the source.
	    throw new DatasetException(rmgr.format("error.parser.configuration", rmgr.getString("word.kensaku")), e);
	}

	try {
	    // The filled template becomes this dataset's document, so getTitle and getLayerType later
	    // read the substituted values from it.
	    doc = db.parse(new InputSource(new StringReader(tmmXml)));
	} catch (SAXException e) {
	    throw new DatasetException(rmgr.format("error.sax", rmgr.getString("word.kensaku") ), e);
	} catch (IOException e) {
	    throw new DatasetException(rmgr.format("error.io", rmgr.getString("word.kensaku")), e);
	}
	}
    }

    /**
     * tmm xml
     * 
     * @return 置き換えキーを含むtmmのxml文字列
     */
    private String getDatasetXML() {
	// Returns the metadata skeleton with -T2MAP_...- placeholders that the constructor replaces;
	// the remaining META entries carry fixed content.
	StringBuffer sb = new StringBuffer();
	sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	sb.append("<METADATA>\n");
	sb.append("<META NAME=\"dc.title\" TMCODE=\"92\" SCHEMECODE=\"7\" CONTENT=\"-T2MAP_TITLE-\"/>\n");
	sb.append("<META NAME=\"dc.description\" TMCODE=\"24\" SCHEMECODE=\"7\" CONTENT=\"-T2MAP_DESC-\"/>\n");
	sb.append("<META NAME=\"dc.pulisher\" TMCODE=\"89\" SCHEMECODE=\"7\" CONTENT=\"T2Map\"/>\n");
	sb.append("<META NAME=\"dc.date\" TMCODE=\"39\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_DATE-\"/>\n");
	sb.append("<META NAME=\"dc.type\" TMCODE=\"38\" SCHEMECODE=\"6\" CONTENT=\"Dataset\"/>\n");
	sb.append("<META NAME=\"dc.format\" TMCODE=\"7\" SCHEMECODE=\"5\" CONTENT=\"-T2MAP_FORMAT-\"/>\n");
	sb.append("<META NAME=\"dc.language\" TMCODE=\"6\" SCHEMECODE=\"26\" CONTENT=\"Ja\"/>\n");
	sb.append("<META NAME=\"dc.coverage.x.min\" TMCODE=\"5\" SCHEMECODE=\"27\" CONTENT=\"-180\"/>\n");
	sb.append("<META NAME=\"dc.coverage.x.max\" TMCODE=\"4\" SCHEMECODE=\"27\" CONTENT=\"180\"/>\n");
	sb.append("<META NAME=\"dc.coverage.y.min\" TMCODE=\"19\" SCHEMECODE=\"27\" CONTENT=\"-90\"/>\n");
	sb.append("<META NAME=\"dc.coverage.y.max\" TMCODE=\"16\" SCHEMECODE=\"27\" CONTENT=\"90\"/>\n");
	sb.append("<META NAME=\"dc.coverage.t.early\" TMCODE=\"15\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_EARLY-\"/>\n");
	sb.append("<META NAME=\"dc.coverage.t.late\" TMCODE=\"14\" SCHEMECODE=\"14\" CONTENT=\"-T2MAP_LATE-\"/>\n");
	sb.append("<META NAME=\"dc.rights\" TMCODE=\"10\" SCHEMECODE=\"7\" CONTENT=\"デフォルト著作権\"/>\n");
	sb.append("<META NAME=\"dc.subject.domain\" TMCODE=\"8\" SCHEMECODE=\"32\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"ecai.team\" TMCODE=\"168\" SCHEMECODE=\"33\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.Server.Type\" TMCODE=\"90\" SCHEMECODE=\"50\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.Spatial.MapObjType\" TMCODE=\"36\" SCHEMECODE=\"17\" CONTENT=\"Polygon\"/>\n");
	sb.append("<META NAME=\"tm.Time.TimeVarying\" TMCODE=\"34\" SCHEMECODE=\"18\" CONTENT=\"NoDateFields\"/>\n");
	sb.append("<META NAME=\"tm.Filter.AccessibleFields\" TMCODE=\"37\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.TableData.TableName\" TMCODE=\"49\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.TableData.KeyIDfield\" TMCODE=\"51\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.TableData.Labelfield\" TMCODE=\"172\" SCHEMECODE=\"7\" CONTENT=\"\"/>\n");
	sb.append("<META NAME=\"tm.sys.Local.GISType\" TMCODE=\"80\" SCHEMECODE=\"8\" CONTENT=\"xml\"/>\n");
	sb.append("<META NAME=\"t2map.layertype\" CONTENT=\"-T2MAP_LAYERTYPE-\"/>\n");
	sb.append("</METADATA>\n");
	return sb.toString();
    }
    

    /**
     * データセットのXMLを返す
     * 
     * @return Document データセットのXML
     */
    @Override
    public Document getDomDataset() {
    	return this.doc;
    }
    
    /**
     * データセットのXMLの置き換え
     * 
     * @param doc データセットのXML
     */
    @Override
    public void setDomDataset(Document doc){
    	this.doc = doc;
    }
    
    /**
     * TMMを開いてDocumentオブジェクトと、データセットレコードを取得する。
     * uniquePathにはpathと同じパラメータを渡す。
     * 
     * @param op OpenPlugin to open dataset.
     * @param dsPath Dataset path.
     * @param pjPath Project path.
     */
    @Override
    public void loadDataset(OpenPlugin op, String dsPath, String pjPath) throws DatasetException { 
        // Uses the dataset path as its own unique path, so path and absolutePath both derive from
        // dsPath.
        loadDataset(op, dsPath, pjPath, dsPath);
    }

    /**
     * 現在読み込んでいるデータセットの絶対パス
     * @return 絶対パス
     */
    @Override
    public String getAbsolutePath() {
	return absolutePath;
    }

    /**
     * 読み込んでいるデータセットの絶対パスを設定する
     * @param absolutePath 絶対パス
     */
    @Override
    public void setAbsolutePath(String absolutePath) {
	this.absolutePath = absolutePath;
    }

    /**
     * TMMを開いてDocumentオブジェクトと、データセットレコードを取得する。<br>
     * 
     * @param op
     *            OpenPlugin to open dataset.
     * @param path
     *            Dataset path.
     * @param base
     *            Project path.
     * @param uniquePath
     *            Dataset unique path.
     * @throws DatasetException
     */
    @Override
    public void loadDataset(OpenPlugin op, String path, String base, String uniquePath) throws DatasetException {
	// path keeps the unique path as given, while absolutePath and rdfBase are resolved by the
	// plugin against base.
	log.debug("loadDataset");

	this.path = uniquePath;
	// Product Absolutepath
	this.absolutePath = op.getAbsolutePath(uniquePath, base);
	// From here on the parameter holds the resolved location, which is used for parsing, the error
	// messages and record loading.
	path = op.getAbsolutePath(path, base);
	this.rdfBase = path;

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder builder = null;

	try {
	    builder = factory.newDocumentBuilder();
	} catch (ParserConfigurationException e) {
	    throw new DatasetException(rmgr.format("error.parser.configuration", "" ), e);
	}
	try {
	    // The plugin supplies the input stream; plugin failures are rethrown with their own
	    // message, while SAX and IO failures get localized messages naming the path.
	    doc = builder.parse(op.getDatasetInputStream(path));
	} catch (SAXException e) {
	    throw new DatasetException(rmgr.format("error.sax", path ), e);
	} catch (IOException e) {
	    throw new DatasetException(rmgr.format("error.io", path ), e);
	} catch (OpenPluginException e) {
	    throw new DatasetException(e.getMessage(), e);
	}
	// Must follow parsing because setRecords reads dc.format from the new document.
	setRecords(op, path);
    }

    /**
     * documentオブジェクトの持つ情報から、recordを設定する。
     * @param op pluginになるOpenPluginオブジェクト
     * @param path データセットパス
     * @throws DatasetException
     */
    private void setRecords(OpenPlugin op, String path) throws DatasetException {
		try {
			// The dc.format value decides, together with the path, how the plugin reads the
			// records.
			String format = XMLUtil.getValue(doc, "/METADATA/META[@NAME='dc.format']/@CONTENT" ,null);
			// The plugin's group list overwrites any cached groups, so getGroups only rebuilds the
			// list from records when the plugin returns null.
			records = op.getRecords(path, format);
			// group変数への設定もここで行う。
			this.setGroups(op.getGroups());
		} catch (XPathExpressionException e) {
			throw new DatasetException(e.getMessage(), e);
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(), e);
		}
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#hasRecords()
     */
    @Override
    public boolean hasRecords() {
	// False both when no records were set and when the array is empty.
	if (records != null && records.length > 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getRecords()
     */
    @Override
    public Record[] getRecords() {
	return records;
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getRecords(java.lang.String)
     */
	@Override
	public Record[] getRecords(String group){
		List<Record> list = new ArrayList<Record>();
        for(Record r: records){
            // Compares each record's group to the argument with equals, so the match is exact and
            // case-sensitive.
            if(r.getGroup().equals(group)){
                list.add(r);
            }
        }
        return list.toArray(new Record[]{});
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getRecords(java.math.BigDecimal,
     *      java.math.BigDecimal)
     */
    @Override
    public Record[] getRecords(BigDecimal start, BigDecimal end) {
	ArrayList<Record> v = new ArrayList<Record>();
	int al = records.length;
	for (int i = 0; i < al; i++) {
	    boolean doAdd = false;
	    JulianDate jsdate = records[i].getStartDatetime();
	    JulianDate jedate = records[i].getEndDatetime();

	    // Keeps records that overlap [start, end] inclusively; a record with neither time is
	    // always kept, and a missing end or start is treated as open on that side.
	    if (jsdate == null && jedate == null) {
		doAdd = true;
	    } else if (jedate == null && end.compareTo(jsdate.getDatetime()) >= 0) {
		doAdd = true;
	    } else if (jsdate == null && start.compareTo(jedate.getDatetime()) <= 0) {
		doAdd = true;
	    } else if (end.compareTo(jsdate.getDatetime()) >= 0 && start.compareTo(jedate.getDatetime()) <= 0) {
		doAdd = true;
	    }

	    if (doAdd) {
		v.add(records[i]);
	    }
	}
	return v.toArray(new Record[v.size()]);
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#getHitRecords()
     */
    @Override
    public Record[] getHitRecords() {
	ArrayList<Record> v = new ArrayList<Record>();
	int al = records.length;
	for (int i = 0; i < al; i++) {
	    // Keeps only records flagged as hits, in their original order.
	    if (records[i].isHit()) {
		v.add(records[i]);
	    }
	}
	return v.toArray(new Record[v.size()]);
    }

    /**
     * @see jp.dalrivex.gttime.data.DatasetIF#setLayerType(java.lang.String)
     */
    @Override
    public void setLayerType(String layertype) {
	this.layertype = layertype;
    }

    /**
     * layertypeを返す
     * @return layertype文字列
     */
    @Override
    public String getLayerType() {
    	String layer = null;
    	String xpath = "/METADATA/META[@NAME='t2map.layertype']/@CONTENT";
    	try {
			layer = XMLUtil.getValue(doc, xpath, null);
		} catch (XPathExpressionException e) {
			log.fatal(xpath + " is not valid xpath.", e);
		}
		// The explicit value wins only when it is set and differs from the document; with document
		// value Point and field Line the result is Line, and with a null field the result is
		// Point.
		if(layertype == null || layertype.equals(layer)){
			return layer;
		}else{
			return layertype;
		}
    }

    /** dc.titleプロパティから取得されたタイトル */
    private String title = null;
    
    /**
     * タイトルを取得する
     * @return データセットのタイトル
     */
    @Override
    public String getTitle() {
    	// The title is read from dc.title once and cached; setTitle later updates both the cache
    	// and the document.
    	if(title == null){
    		String xpath = "/METADATA/META[@NAME='dc.title']/@CONTENT";
    		try {
    			title = XMLUtil.getValue(doc, xpath, null);
    		} catch (XPathExpressionException e) {
    			log.fatal(xpath + " is not valid xpath.", e);
    		}
    	}
    	return title;
    }
    
    /**
     * タイトルを変更する。
     * dc.title要素にも設定する。
     */
    @Override
    public void setTitle(String title) {
    	this.title = title;
    	//dc.titleプロパティに設定
    	try {
	    	XPathFactory factory = XPathFactory.newInstance();
	        XPath xpath = factory.newXPath();
	        // Locates the dc.title META element so that the document written out later carries the
	        // new title in its CONTENT attribute.
	        XPathExpression expr =  xpath.compile("/METADATA/META[@NAME='dc.title']");
    		Element meta = (Element)expr.evaluate(doc, XPathConstants.NODE);
    		meta.setAttribute("CONTENT", title);
    	} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
	}

    /** 現在読み込んでいるファイルのパス */
    private String path;
    /** データセットのrdfの基点 */
    private String rdfBase;
    /**
     * Resolved by loadDataset from the unique path and used by getRecordPath.
     */
    private String absolutePath;
    
    /**
     * データセットファイルのパスを返す
     * @return ファイルパス
     */
    @Override
    public String getPath() {
	return path;
    }

    /**
     * データセットファイルのパスを指定する
     * @param path ファイルパス
     */
    @Override
    public void setPath(String path) {
	this.path = path;
    }
    
    /**
     * データセット部だけでなく、レコードのテンポラルカバレジをベースに、
     * 最も小さい時刻を算出する。
     * dc.coverage.t.early とレコードの開始時刻のうち最も小さいものを返す。
	 * @throws DatasetException ISO8601のParseエラーか、xpathエラー。
     * @return 最古のデータセット日時
     */
    @Override
    public BigDecimal getStartDatetime() throws DatasetException {
    	// Returns the smaller of dc.coverage.t.early and every record start time, and caches a
    	// non-null result; a null result is recomputed on each call.
    	if(startDate == null){
    		BigDecimal jdate = null;
    		try {
				if(doc != null){
					String date = XMLUtil.getValue(doc,"/METADATA/META[@NAME='dc.coverage.t.early']/@CONTENT" ,null);
					if(date != null && date.length()>0){
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record rec[] = getRecords();
				if(rec != null){
					for(int i = 0; i < rec.length; i += 1){
						JulianDate jsd = rec[i].getStartDatetime();
						if(jsd != null){
							BigDecimal rdate = jsd.getDatetime();
							// Only a strictly smaller value replaces the current minimum; with
							// early 2450000 and record starts 2449000 and 2451000, the result is
							// 2449000.
							if(jdate == null || rdate.compareTo(jdate) == -1){
								jdate = rdate;
							}
						}
					}
				}
    		} catch (XPathExpressionException e) {
    			throw new DatasetException(e.getMessage(), e);
    		} catch (ISO8601Exception e) {
        		throw new DatasetException(e.getMessage(), e);
    		}
			// Once set, the cached value stays even if doc or records change afterwards.
			startDate = jdate;
    	}
		return startDate;
    }
    private BigDecimal endDate = null;
    private BigDecimal startDate = null;
    
    /**
     * データセット部だけでなく、レコードのテンポラルカバレジをベースに、
     * 最も大きい時刻を算出する。
     * dc.coverage.t.late とレコードの終了時刻のうち最も大きいものを返す。
     * @return 最新のデータセット日時
	 * @throws DatasetException ISO8601のParseエラーか、xpathエラー。
     */
    @Override
    public BigDecimal getEndDatetime() throws DatasetException {
    	// The same procedure as getStartDatetime, mirrored: it takes the largest of
    	// dc.coverage.t.late and every record end time, and caches a non-null result.
    	if(endDate == null){
    		BigDecimal jdate = null;
    		try {
				if(doc != null){
					String date = XMLUtil.getValue(doc,"/METADATA/META[@NAME='dc.coverage.t.late']/@CONTENT" ,null);
					if(date != null && date.length()>0){
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record rec[] = getRecords();
				if(rec != null){
					for(int i = 0; i < rec.length; i += 1){
						JulianDate jsd = rec[i].getEndDatetime();
						if(jsd != null){
							BigDecimal rdate = jsd.getDatetime();
							// Only a strictly larger end time replaces the current maximum.
							if(jdate == null || rdate.compareTo(jdate) == 1){
								jdate = rdate;
							}
						}
					}
				}
    		} catch (XPathExpressionException e) {
    			throw new DatasetException(e.getMessage(), e);
    		} catch (ISO8601Exception e) {
        		throw new DatasetException(e.getMessage(), e);
    		}
			endDate = jdate;
    	}
		return endDate;
    	
    }
    
    /**
     * タイトルを文字列として返す。
     */
    @Override
    public String toString() {
    	// Delegates to getTitle, so tree views and lists show the cached dc.title value.
    	return this.getTitle();
    }

    /**
     * レコードを読み込む場所を返す。<br>
     * 具体的には絶対パスの拡張子を.xmlに変更し、その文字列を返す。<br>
     * 本メソッドはReloadの際の読み込みパスを返す。
     * 
     * @return 指定したルールによって生成されたレコードパス
     */
    @Override
    public String getRecordPath() {
    	// Replaces everything after the last dot of the absolute path, so /data/a.tmm becomes
    	// /data/a.xml.
    	int x= this.getAbsolutePath().lastIndexOf(".");
        return this.getAbsolutePath().substring(0, x) + ".xml";
    }
}
