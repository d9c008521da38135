/*
 * Holds a project file as an XML DOM whose root is a Mapspace element, together with in-memory
 * lists of the child datasets and child projects it points to. loadProject parses the file through
 * an OpenPlugin, then reads every LocalFilePath element into a dataset and every MapspaceFile
 * element into a recursively loaded child project. The constructor that takes datasets builds a
 * new project document from a fixed XML skeleton instead. Edits such as add, remove and move
 * change the DOM and the lists together, so list positions line up with element order. Date ranges
 * and the RDF model are gathered recursively over the children.
 */
package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.T2Map;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Project backed by a Mapspace document; many ProjectIF methods act on both the DOM and the
 * parallel lists.
 */
public class ProjectTms implements ProjectIF {
	private static Log log = LogFactory.getLog(ProjectTms.class);
	/**
	 * Supplies the localized message texts used when wrapping parse and I/O failures in
	 * ProjectException.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(ProjectTms.class, T2Map.LOCALE);

	private boolean root = false;
	public boolean isRoot() {
		return root;
	}
	public void setRoot(boolean root) {
		this.root = root;
	}

	/**
	 * The parsed project document. It is null until setDomTms succeeds, and every DOM-editing
	 * method assumes it is set.
	 */
	private Document domTms = null;
	/**
	 * Kept in the same order as the Dataset elements, because removeDataset and moveDataset turn a
	 * list index into an element index.
	 */
	private ArrayList<DatasetIF> datasets = null;
	/**
	 * Kept in the same order as the MapspaceFile elements, for the same index matching in
	 * removeProject and moveProject.
	 */
	private ArrayList<ProjectIF> projects = null;

	/**
	 * Stays "UNKNOWN" until loadProject, the dataset constructor or setPath replaces it.
	 */
	private String path = "UNKNOWN";
	private String title = null;
	private boolean visible = true;
	private boolean open = true;

	private String absolutePath;
	/**
	 * Set to the resolved file path in loadProject; getModel turns it into the base URI for RDFa
	 * parsing.
	 */
	private String rdfBase;

	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isOpen() {
		return open;
	}
	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * Every construction sets T2Map's shared project type to 0, so creating any ProjectTms changes
	 * that global value.
	 */
	public ProjectTms() {
		T2Map.setProjectType(0);
	}

	/**
	 * Builds a new project document from the datasets' combined date range, then names it with a
	 * unique .tms file in the working directory. A parse failure or a failing addDataset is only
	 * logged, so the object can still be returned half built. A null or empty array leaves the
	 * document unset and the path as "UNKNOWN".
	 */
	public ProjectTms(DatasetIF[] datasets) {
		this();
		if (datasets != null && datasets.length > 0) {
			try {
				String pstr = getProjectXML(datasets);
				setDomTms(new ByteArrayInputStream(pstr.getBytes("UTF-8")));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			path = System.getProperty("user.dir") + File.separatorChar + Utilities.getUniqueString() + ".tms";
			for (int i = 0; i < datasets.length; i++) {
				try {
					addDataset(datasets[i]);
				} catch (ProjectException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	public Node removeNode(int pos) {
		return null;
	}

	/**
	 * Finds the index before removing, because remove shifts later entries. It returns the Dataset
	 * element at that index but does not detach it; removeDataset(Node) does the detaching. An
	 * unknown dataset is logged and gives null.
	 */
	public Node removeDataset(DatasetIF childDataset) {
		int pos = datasets.indexOf(childDataset);
		boolean removed = datasets.remove(childDataset);
		if (removed) {
			NodeList nl = domTms.getElementsByTagName("Dataset");
			return nl.item(pos);
		} else {
			log.error("can not remove: " + childDataset.getTitle() + " dataset");
		}
		return null;
	}

	public void removeDataset(Node datasetNode) {
		// Adopting a node into its own document first removes it from its parent, which takes it
		// out of the tree; the node is returned unchanged.
		Node node = domTms.adoptNode(datasetNode);
		if (node != null) {
			log.debug("dataset node removed.");
		} else {
			log.error("dataset node could not removed.");
		}
	}

	/**
	 * The node is detached first, so the Dataset count is read after removal. When pos equals that
	 * count, the element goes before the first MapspaceFile so datasets stay ahead of project
	 * references; with no MapspaceFile it is appended. For example, with 2 Dataset elements left,
	 * pos 2 inserts before the first MapspaceFile, and pos 0 inserts before the first Dataset.
	 */
	public void moveDataset(DatasetIF dataset, Node node, int pos) {
		Node inode = domTms.adoptNode(node);
		Element root = domTms.getDocumentElement();
		NodeList nl = root.getElementsByTagName("Dataset");
		if (nl.getLength() == pos) {
			NodeList nlp = root.getElementsByTagName("MapspaceFile");
			if (nlp != null && nlp.getLength() >= 1) {
				root.insertBefore(inode, nlp.item(0));
			} else {
				root.appendChild(inode);
			}
			datasets.add(dataset);
		} else {
			root.insertBefore(inode, nl.item(pos));
			datasets.add(pos, dataset);
		}
	}

	public Node removeProject(ProjectIF childProject) {
		int pos = projects.indexOf(childProject);
		boolean removed = projects.remove(childProject);
		if (removed) {
			NodeList nl = domTms.getElementsByTagName("MapspaceFile");
			return nl.item(pos);
		} else {
			log.error("can not remove: " + childProject.getTitle() + " project");
		}
		return null;
	}

	public void removeProject(Node projectNode) {
		Node node = domTms.adoptNode(projectNode);
		if (node != null) {
			log.debug("project node removed.");
		} else {
			log.error("project node could not removed.");
		}
	}

	public void moveProject(ProjectIF project, Node node, int pos) {
		// pos counts over datasets followed by projects, so the datasets are subtracted first:
		// with 3 datasets, pos 4 becomes index 1 among MapspaceFile elements.
		pos -= datasets.size();
		Node inode = domTms.adoptNode(node);
		Element root = domTms.getDocumentElement();
		NodeList nl = root.getElementsByTagName("MapspaceFile");
		if (nl.getLength() == pos) {
			root.appendChild(inode);
			projects.add(project);
		} else {
			root.insertBefore(inode, nl.item(pos));
			projects.add(pos, project);
		}
	}

	public Document getDomProject() {
		return domTms;
	}

	public void addProject(ProjectIF project) throws ProjectException {
		log.debug("ADD PROJECT.");
	}

	/**
	 * Only a non-null dataset with at least one record is added. It is appended to the list,
	 * parsed from its generated XML, and its Dataset element is deep-imported into the document.
	 */
	public void addDataset(DatasetIF dataset) throws ProjectException {
		Record[] records = null;
		if (null != dataset) {
			records = dataset.getRecords();
		}
		if (records != null && records.length > 0) {
			DatasetIF[] addDs = getDatasets();
			DatasetIF[] newDs = null;
			if (addDs != null) {
				// The array is rebuilt one longer with the new dataset last, and setDatasets
				// copies it back into a fresh list.
				newDs = new DatasetTmm[addDs.length + 1];
				System.arraycopy(addDs, 0, newDs, 0, addDs.length);
			} else {
				newDs = new DatasetTmm[1];
			}
			newDs[newDs.length - 1] = dataset;
			setDatasets(newDs);
			String importProject = getDatasetXML(dataset);
			Document addDoc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new ProjectException(rmgr.format("error.parser.configuration", rmgr.getString("word.kensaku")), e);
			}
			try {
				addDoc = db.parse(new InputSource(new StringReader(importProject)));
			} catch (SAXException e) {
				throw new ProjectException(rmgr.format("error.sax", rmgr.getString("word.kensaku")), e);
			} catch (IOException e) {
				throw new ProjectException(rmgr.format("error.io", rmgr.getString("word.kensaku")), e);
			}
			Node newNode = addDoc.getElementsByTagName("Dataset").item(0);
			// the new dataset goes into the last Mapspace element
			int len = 0;
			// The new Dataset element is appended under the last Mapspace element in document
			// order, so the document must contain at least one.
			len = this.domTms.getElementsByTagName("Mapspace").getLength();
			Node dataNode = this.domTms.getElementsByTagName("Mapspace").item(len - 1);
			Node addNode = domTms.importNode(newNode, true);
			dataNode.appendChild(addNode);
		}
	}

	/**
	 * Returns start and end strings in Gregorian "Z" form. Reversed inputs are swapped: start 20
	 * and end 5 produce [from 5, from 20]. With only one bound, the other is placed 10 units away
	 * on the same scale, so start 100 gives [from 100, from 110]. With neither bound, the fixed
	 * defaults are kept.
	 */
	private String[] getDate(BigDecimal start, BigDecimal end) {
		String[] date = new String[] { "0000-01-01T00:00:00", "2004-01-01T00:00:00" };
		if (start != null && end != null) {
			if (start.compareTo(end) < 0) {
				date[0] = JulianGregorianDate.toGregorian(start, "Z");
				date[1] = JulianGregorianDate.toGregorian(end, "Z");
			} else {
				date[1] = JulianGregorianDate.toGregorian(start, "Z");
				date[0] = JulianGregorianDate.toGregorian(end, "Z");
			}
		} else if (start != null && end == null) {
			date[0] = JulianGregorianDate.toGregorian(start, "Z");
			date[1] = JulianGregorianDate.toGregorian(start.add(BigDecimal.valueOf(10)), "Z");
		} else if (start == null && end != null) {
			date[0] = JulianGregorianDate.toGregorian(end.subtract(BigDecimal.valueOf(10)), "Z");
			date[1] = JulianGregorianDate.toGregorian(end, "Z");
		}
		return date;
	}

	/**
	 * Both the full "MapSpace domain" and the "Startup extent" get the same time range. Only the
	 * spatial extents differ.
	 */
	private String getProjectXML(DatasetIF[] datasets) {
		String sdate = "0000-01-01T00:00:00", edate = "2004-01-01T00:00:00";
		// If a dataset cannot report its dates, the error is logged and the default range is used.
		try {
			BigDecimal start = getStartDatetime(datasets), end = getEndDatetime(datasets);
			String[] date = getDate(start, end);
			sdate = date[0];
			edate = date[1];
		} catch (DatasetException e) {
			log.error(e.getMessage(), e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<Mapspace>\n");
		sb.append("<TMSVersion>3.0</TMSVersion>\n");
		sb.append("<TMVersion>2.2.0.70</TMVersion>\n");
		sb.append("<Name>New Project</Name>\n");
		sb.append("<DatasetType>Dataset</DatasetType>\n");
		sb.append("<DatasetFormat>Timemap Dataset</DatasetFormat>\n");
		sb.append("<CoordSys>Latitude/Longitude</CoordSys>\n");
		sb.append("<TimeEnabled>Yes</TimeEnabled>\n");
		sb.append("<Domain>\n");
		sb.append("<Name>MapSpace domain</Name>\n");
		sb.append("<MinX>-180</MinX>\n");
		sb.append("<MaxX>180</MaxX>\n");
		sb.append("<MinY>-90</MinY>\n");
		sb.append("<MaxY>90</MaxY>\n");
		sb.append("<StartT>" + sdate + "</StartT>\n");
		sb.append("<EndT>" + edate + "</EndT>\n");
		sb.append("<TimeDetail>0</TimeDetail>\n");
		sb.append("</Domain>\n");
		sb.append("<Domain>\n");
		sb.append("<Name>Startup extent</Name>\n");
		sb.append("<MinX>122.933</MinX>\n");
		sb.append("<MaxX>153.986</MaxX>\n");
		sb.append("<MinY>24.041</MinY>\n");
		sb.append("<MaxY>45.555</MaxY>\n");
		sb.append("<StartT>" + sdate + "</StartT>\n");
		sb.append("<EndT>" + edate + "</EndT>\n");
		sb.append("<TimeDetail>0</TimeDetail>\n");
		sb.append("</Domain>\n");
		sb.append("<AutoLayerAdd>\n");
		sb.append("<Enabled>No</Enabled>\n");
		sb.append("<SearchAlways>Yes</SearchAlways>\n");
		sb.append("</AutoLayerAdd>\n");
		sb.append("<Domain>\n");
		sb.append("<Name>New Domain</Name>\n");
		sb.append("</Domain>\n");
		sb.append("</Mapspace>\n");
		return sb.toString();
	}

	/**
	 * Replaces domTms with the parsed stream. Parse and configuration failures are passed on to
	 * the caller.
	 */
	private void setDomTms(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs from project files
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Entity references are kept as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		builder = factory.newDocumentBuilder();
		domTms = builder.parse(in);
	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again:
	 * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, since the result goes only into
	 * element text.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Produces a single Dataset element with one default "search result" layer whose DateMin and
	 * DateMax come from getDate over the dataset's own range.
	 */
	private String getDatasetXML(DatasetIF ds) {
		String sdate = "0000-01-01T00:00:00", edate = "2004-01-01T00:00:00";
		try {
			BigDecimal start = ds.getStartDatetime(), end = ds.getEndDatetime();
			String[] date = getDate(start, end);
			sdate = date[0];
			edate = date[1];
		} catch (DatasetException e) {
			log.error(e.getMessage(), e);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<Dataset>\n");
		sb.append("<LocalFilePath>" + escapeXml(ds.getPath()) + "</LocalFilePath>\n");
		sb.append("<Layer>");
		sb.append("<Title>search result</Title>\n");
		sb.append("<Handle>search result</Handle>\n");
		sb.append("<DrawOrder>1</DrawOrder>\n");
		sb.append("<DateMin>" + sdate + "</DateMin>\n");
		sb.append("<DateMax>" + edate + "</DateMax>\n");
		sb.append("<Symbol>\n");
		sb.append("<MapObjectTypeCode>0</MapObjectTypeCode>\n");
		sb.append("<FlagDefault>Yes</FlagDefault>\n");
		sb.append("<Fitted>No</Fitted>\n");
		sb.append("<Size>10</Size>\n");
		sb.append("<ForeColor>0:0:255</ForeColor>\n");
		sb.append("<ForeColorDis>0:0:0</ForeColorDis>\n");
		sb.append("<StyleCode>3</StyleCode>\n");
		sb.append("<UseOutline>Yes</UseOutline>\n");
		sb.append("<OutlineColor>0:0:255</OutlineColor>\n");
		sb.append("</Symbol>\n");
		sb.append("<Renderer/>\n");
		sb.append("</Layer>\n");
		sb.append("</Dataset>\n");
		return sb.toString();
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/**
	 * The resolved path is stored both as absolutePath and as rdfBase. If parsing fails, a
	 * ProjectException is thrown before any child is loaded.
	 */
	public void loadProject(OpenPlugin op, String path, String base) throws ProjectException {
		this.path = path;
		String realPath = op.getAbsolutePath(path, base);
		this.absolutePath = realPath;
		this.rdfBase = realPath;
		try {
			setDomTms(op.getProjectInputStream(realPath));
		} catch (ParserConfigurationException e) {
			throw new ProjectException(rmgr.format("error.parser.configuration", ""), e);
		} catch (SAXException e) {
			throw new ProjectException(rmgr.format("error.sax", realPath), e);
		} catch (IOException e) {
			throw new ProjectException(rmgr.format("error.io", realPath), e);
		} catch (OpenPluginException e) {
			throw new ProjectException(e.getMessage(), e);
		}
		// Children are resolved against this project file's own base, so relative paths inside it
		// are relative to the file rather than to the caller's base.
		base = op.getBasePath(realPath);
		loadChildDataset(op, base);
		loadChildProject(op, base);
	}

	/**
	 * Every LocalFilePath element in the document becomes a DatasetTmm. One that fails to load is
	 * logged and skipped, and one without records is dropped, so the list can be shorter than the
	 * element count.
	 */
	private void loadChildDataset(OpenPlugin op, String base) throws ProjectException {
		NodeList nl = domTms.getElementsByTagName("LocalFilePath");
		DatasetIF dataset = null;
		datasets = new ArrayList<DatasetIF>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String tmmPath = elem.getTextContent().trim();
			dataset = new DatasetTmm();
			try {
				dataset.loadDataset(op, tmmPath, base);
				if (dataset.hasRecords()) {
					datasets.add(dataset);
				}
			} catch (DatasetException e) {
				log.fatal(e.getMessage(), e);
			}
		}
	}

	/**
	 * Each MapspaceFile element is loaded recursively. Unlike datasets, a failing child project
	 * throws and aborts the whole load.
	 */
	private void loadChildProject(OpenPlugin op, String base) throws ProjectException {
		NodeList nl = domTms.getElementsByTagName("MapspaceFile");
		ProjectIF project = null;
		projects = new ArrayList<ProjectIF>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String tmsPath = elem.getTextContent().trim();
			project = new ProjectTms();
			project.loadProject(op, tmsPath, base);
			projects.add(project);
		}
	}

	/**
	 * Caches the text of the first Name element in document order, which in the generated skeleton
	 * is the Mapspace name, before any Domain names. Once set, the cache is not re-read from the
	 * DOM.
	 */
	public String getTitle() {
		if (title == null && domTms != null) {
			NodeList nl = domTms.getElementsByTagName("Name");
			Element elem = (Element) nl.item(0);
			title = elem.getTextContent();
		}
		return title;
	}
	
	/**
	 * Updates the cache and the root /Mapspace/Name element together, so getTitle and the saved
	 * document agree.
	 */
	public void setTitle(String title) {
		this.title = title;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile("/Mapspace/Name");
			Element name = (Element) expr.evaluate(domTms, XPathConstants.NODE);
			name.setTextContent(title);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
	}

	/**
	 * Returns a new array on each call, or null when no list has been loaded or set.
	 */
	public DatasetIF[] getDatasets() {
		if (datasets != null) {
			DatasetIF[] ds = new DatasetTmm[datasets.size()];
			ds = datasets.toArray(ds);
			return ds;
		}
		return null;
	}
	
	/**
	 * Copies the entries into a new list; the array itself must be non-null.
	 */
	public void setDatasets(DatasetIF[] datasets) {
		this.datasets = new ArrayList<DatasetIF>();
		for (int i = 0; i < datasets.length; i++) {
			this.datasets.add(datasets[i]);
		}
	}

	public ProjectIF[] getProjects() {
		if (projects != null) {
			ProjectIF[] ps = new ProjectTms[projects.size()];
			ps = projects.toArray(ps);
			return ps;
		}
		return null;
	}

	public void setProjects(ProjectIF[] projects) {
		this.projects = new ArrayList<ProjectIF>();
		for (int i = 0; i < projects.length; i++) {
			this.projects.add(projects[i]);
		}
	}

	public Object[] getNodes() {
		return null;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Takes the earliest of the first StartT in this document, each child project's start
	 * (recursive) and the datasets' earliest start. compareTo == -1 means strictly earlier, so
	 * equal values keep the earlier-found one. The values are whatever
	 * JulianGregorianDate.toJulian produces.
	 */
	public BigDecimal getStartDatetime() throws DatasetException, ISO8601Exception {
		BigDecimal jdate = null;
		if (domTms != null) {
			NodeList nl = domTms.getElementsByTagName("StartT");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				jdate = JulianGregorianDate.toJulian(date);
			}
		}
		ProjectIF[] projects = getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				BigDecimal date = projects[i].getStartDatetime();
				if (date != null && (jdate == null || date.compareTo(jdate) == -1)) {
					jdate = date;
				}
			}
		}
		DatasetIF[] datasets = getDatasets();
		if (datasets != null) {
			BigDecimal date = getStartDatetime(datasets);
			if (date != null && (jdate == null || date.compareTo(jdate) == -1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	/**
	 * The first dataset seeds the result even if its date is null; after that, only non-null,
	 * strictly smaller dates replace it. For example, dates 7, null and 3 give 3.
	 */
	private BigDecimal getStartDatetime(DatasetIF[] datasets) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getStartDatetime();
			if (jdate == null || (date != null && date.compareTo(jdate) == -1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	/**
	 * Mirror of getStartDatetime: the latest of the first EndT, the child projects' ends and the
	 * datasets' latest end, using compareTo == 1 for strictly later.
	 */
	public BigDecimal getEndDatetime() throws DatasetException, ISO8601Exception {
		BigDecimal jdate = null;
		if (domTms != null) {
			NodeList nl = domTms.getElementsByTagName("EndT");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				jdate = JulianGregorianDate.toJulian(date);
			}
		}
		ProjectIF[] projects = getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				BigDecimal date = projects[i].getEndDatetime();
				if (date != null && (jdate == null || date.compareTo(jdate) == 1)) {
					jdate = date;
				}
			}
		}
		DatasetIF[] datasets = getDatasets();
		if (datasets != null) {
			BigDecimal date = getEndDatetime(datasets);
			if (date != null && (jdate == null || date.compareTo(jdate) == 1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	/**
	 * Same seeding rule as the start version, keeping the largest: dates 2, 9 and null give 9.
	 */
	private BigDecimal getEndDatetime(DatasetIF[] datasets) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getEndDatetime();
			if (jdate == null || (date != null && date.compareTo(jdate) == 1)) {
				jdate = date;
			}
		}
		return jdate;
	}
	public String getRdfBase() {
		return rdfBase;
	}

	@Override
	public String toString() {
		return getTitle();
	}
	/**
	 * Built once and cached in the model field. The project document is parsed as RDFa against its
	 * rdfBase URI, and then each child project's and each dataset's model is merged in. The loops
	 * read the projects and datasets lists directly, as filled by loadProject or the setters. When
	 * the document is unset, null is returned and nothing is cached.
	 */
	public Model getModel() throws ParseException, IOException {
		if (this.model != null) {
			return this.model;
		}
		if (getDomProject() != null) {
			String basePath = Utilities.getUri(getRdfBase());
			this.model = ModelFactory.createDefaultModel();

			RDFaReader reader = new RDFaReader();
			StreamProcessor streamProcessor = reader.getStreamProcessor(this.model);
			streamProcessor.process(
				XMLUtil.getByteInputStream(getDomProject()),
				basePath
			);
			for (int i = 0; i < projects.size(); i++) {
				ProjectIF obj = projects.get(i);
				Model m = obj.getModel();
				this.model.add(m);
			}
			for (int i = 0; i < datasets.size(); i++) {
				DatasetIF obj = datasets.get(i);
				Model m = obj.getModel();
				this.model.add(m);
			}
		}

		return this.model;
	}
	/**
	 * Cache for getModel; it is never cleared, so later DOM edits are not reflected in it.
	 */
	private Model model;
}
