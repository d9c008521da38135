/*
 * Keeps a project as a namespace-aware DOM document of hgis elements, alongside a list of child
 * projects and datasets that mirrors the document's loaded project and layer elements. A project
 * document comes from one of three places: a generated template (the constructors), a file read
 * through an OpenPlugin (loadProject, which recurses through loadChildNodes), or another project
 * or dataset added later (addProject, addDataset). The time extent is computed recursively: the
 * document's own begin and end, widened by every child project's and dataset's extent. getModel
 * parses RDFa from the serialized document into a Jena model and merges in each child's model. The
 * add, move and remove methods all depend on one rule: children and the loaded elements of the
 * document stay in the same order.
 */
package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.LineIF;
import jp.dalrivex.gttime.data.property.PolygonIF;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.data.property.SymbolIF;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.rdf.RDFaReader;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.GTM;
import jp.dalrivex.gttime.utility.GTS;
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
 * domGts, children and unloaded must change together. Any element appended to or inserted under
 * the root without a matching change to children (or to unloaded) shifts every index that
 * childNodeAt resolves.
 */
public class ProjectGts implements ProjectIF {
	private boolean root = false;

	@Override
	public boolean isRoot() {
		return this.root;
	}
	@Override
	public void setRoot(boolean root) {
		this.root = root;
	}
	@Override
	public String getRdfBase() {
		return rdfBase;
	}

	/**
	 * Built on the first getModel call that finds a document, then returned as is on later calls,
	 * so documents or children changed afterwards do not reach it.
	 */
	private Model model;
	@Override
	public Model getModel() throws ParseException, IOException {
		// Returns null when no document has been parsed.
		if (this.model == null && getDomProject() != null) {
			// rdfBase is assigned only in loadProject, so projects built by the constructors pass
			// whatever Utilities.getUri returns for a null base.
			String basePath = Utilities.getUri(getRdfBase());
			this.model = ModelFactory.createDefaultModel();

			RDFaReader reader = new RDFaReader();
			StreamProcessor streamProcessor = reader.getStreamProcessor(model);

			// The live DOM, including title edits and added or moved child elements, is serialized
			// and parsed as RDFa, with statements resolved against basePath.
			streamProcessor.process(XMLUtil.getByteInputStream(getDomProject()), basePath);

			// Child models are merged recursively, because a child project's getModel merges its
			// own children the same way. Objects of other types and children that return a null
			// model are skipped.
			for (int i = 0; children != null && i < children.size(); i++) {
				Object obj = children.get(i);
				Model m = null;
				if (obj instanceof ProjectIF ) {
					m = ((ProjectIF)obj).getModel();
				} else if (obj instanceof DatasetIF) {
					m = ((DatasetIF)obj).getModel();
				}
				if (m != null) {
					this.model.add(m);
				}
			}
		}
		return model;
	}
	private static Log log = LogFactory.getLog(ProjectGts.class);
	/**
	 * Supplies the localized messages placed in the ProjectException instances thrown below.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(ProjectGts.class, T2Map.LOCALE);

	/**
	 * Replaced as a whole by each setDomGts call. Most methods dereference it and assume a
	 * constructor or loadProject has already filled it.
	 */
	private Document domGts = null;

	/**
	 * Stays null until the first add, move or load, so getNodes, getProjects and getDatasets
	 * return null rather than an empty array for a new empty project.
	 */
	private ArrayList<Object> children = null;

	// Project and layer elements of the document whose file did not load; they have no entry in
	// children.
	private ArrayList<Node> unloaded = new ArrayList<Node>();

	/**
	 * Relative path of the project file; stays "UNKNOWN" when the constructor's parsing fails.
	 */
	private String path = "UNKNOWN";

	/**
	 * Cache filled by the first getTitle call; only setTitle updates it afterwards.
	 */
	private String title = null;
	private boolean visible = true;

	/**
	 * 可視かどうか。
	 *
	 * @return visible
	 */
	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private boolean open = true;

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void setOpen(boolean open) {
		this.open = open;
	}

	private String absolutePath;

	/**
	 * Base location used to resolve RDFa in getModel; holds the resolved path before any .tms to
	 * .gts rewrite.
	 */
	private String rdfBase;

	public ProjectGts() {
		// Every other constructor chains here, so creating any ProjectGts sets the project type
		// held in T2Map's static state.
		T2Map.setProjectType(1);
	}

	public ProjectGts(DatasetIF[] datasets) {
		this();
		try {
			// The document's begin and end cover the datasets' overall extent, so the template
			// holds the right range before any layer is appended.
			String pstr = getProjectXML(datasets);
			setDomGts(new ByteArrayInputStream(pstr.getBytes("UTF-8")));
		} catch (Exception e) {
			// On failure domGts stays null, and the title and path below are derived without a
			// document.
			log.error(e.getMessage(), e);
		}
		String t = Utilities.escapeFileName(this.getTitle());
		// The generated template titles itself "New Project", so the path has the form T/T_U.gts,
		// with T the escaped title and U a unique string.
		this.path = t + "/" + t + "_" + Utilities.getUniqueString() + ".gts";
		
		// With no datasets the project keeps an empty document, and children stays null.
		if (datasets == null || datasets.length <= 0)
			return;
		
		for (int i = 0; i < datasets.length; i++) {
			try {
				// addDataset skips datasets without records and adds nothing for them. A failure
				// on one dataset is logged and the loop carries on with the rest.
				this.addDataset(datasets[i]);
			} catch (ProjectException e) {
				log.error(e.getMessage(), e);
			}
		}
		
	}

	public ProjectGts(String sdate, String edate) {
		this();
		try {
			// sdate and edate go into the template verbatim, so they must already be ISO 8601 text
			// that toJulian can read back in getStartDatetime and getEndDatetime.
			String pstr = getProjectXML(sdate, edate);
			setDomGts(new ByteArrayInputStream(pstr.getBytes("UTF-8")));
			String t = Utilities.escapeFileName(this.getTitle());
			// Runs only after a successful parse, so path keeps "UNKNOWN" when parsing throws.
			this.path = t + "/" + t + "_" + Utilities.getUniqueString() + ".gts";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * @param start
	 * @param end
	 * @return start and end DateTime of displayedExtent 
	 */
	private String[] getDate(BigDecimal start, BigDecimal end) {
		// Converts a Julian extent into two Gregorian strings, earlier first. Today's date is
		// formatted in the default time zone and serves as the default end.
		SimpleDateFormat uniqName = new SimpleDateFormat("yyyy-MM-dd");
		
		
		String edate = uniqName.format(new java.util.Date()) + "T00:00:00";
		String z = "Z";
		// Defaults used when both bounds are null.
		String[] date = {"0000-01-01T00:00:00", edate};

		if (start != null && end != null) {
			// Orders the bounds whichever way they arrive. Equal values take the else branch and
			// give the same string twice.
			if (start.compareTo(end) < 0) {
				date[0] = JulianGregorianDate.toGregorian(start, z);
				date[1] = JulianGregorianDate.toGregorian(end, z);
			} else {
				date[1] = JulianGregorianDate.toGregorian(start, z);
				date[0] = JulianGregorianDate.toGregorian(end, z);
			}
		} else if (start != null && end == null) {
			date[0] = JulianGregorianDate.toGregorian(start, z);
			// With only a start the window is ten units long on the same scale: start 2451545
			// gives an end of 2451555. The branch below mirrors this for only an end.
			date[1] = JulianGregorianDate.toGregorian(start.add(BigDecimal.valueOf(10)), z);
		} else if (start == null && end != null) {
			date[0] = JulianGregorianDate.toGregorian(end.subtract(BigDecimal.valueOf(10)), z);
			date[1] = JulianGregorianDate.toGregorian(end, z);
		}
		
		return date;
	}

	/**
	 * @param sdate
	 * @param edate
	 * @return gts project XML
	 */
	private String getProjectXML(String sdate, String edate) {
		// Produces the root gts template. Projection, coordinate and the four bounds are left
		// empty, and only the begin and end carry values.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<hgis:gts version=\"" + GTS.getVersion() + "\""
				+ " xmlns:hgis=\"http://www.h-gis.org/hgis\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		sb.append("<hgis:title>New Project</hgis:title>\n");
		sb.append("<hgis:projection></hgis:projection>\n");
		sb.append("<hgis:coordinate></hgis:coordinate>\n");
		sb.append("<hgis:calendar>Gregorian</hgis:calendar>\n");
		sb.append("<hgis:displayedExtent>\n");
		sb.append("<hgis:westBoundLongitude></hgis:westBoundLongitude>\n");
		sb.append("<hgis:eastBoundLongitude></hgis:eastBoundLongitude>\n");
		sb.append("<hgis:southBoundLatitude></hgis:southBoundLatitude>\n");
		sb.append("<hgis:northBoundLatitude></hgis:northBoundLatitude>\n");
		sb.append("<hgis:begin>" + sdate + "</hgis:begin>\n");
		sb.append("<hgis:end>" + edate + "</hgis:end>\n");
		sb.append("</hgis:displayedExtent>\n");
		sb.append("</hgis:gts>\n");
		return sb.toString();
	}

	/**
	 * @param datasets
	 * @return gts project XML
	 */
	private String getProjectXML(DatasetIF[] datasets) {
		// Same defaults as getDate. A DatasetException while reading the datasets keeps these
		// defaults rather than failing construction.
		String sdate = "0000-01-01T00:00:00";
		SimpleDateFormat uniqName = new SimpleDateFormat("yyyy-MM-dd");
		String edate = uniqName.format(new java.util.Date()) + "T00:00:00";
		if (datasets != null && datasets.length > 0) {
			try {
				// Earliest start and latest end over all datasets, either of which may be null
				// when no dataset reports a value.
				BigDecimal start = ProjectGts.this.getStartDatetime(datasets);
				BigDecimal end = ProjectGts.this.getEndDatetime(datasets);
				String[] date = getDate(start, end);
				sdate = date[0];
				edate = date[1];
			} catch (DatasetException e) {
				log.error(e.getMessage(), e);
			}
		}
		return getProjectXML(sdate, edate);
	}

	/**
	 * Namespace awareness is required: getElementsByTagNameNS and the prefixed XPath expressions
	 * below find nothing in a document parsed without it.
	 */
	private void setDomGts(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		builder = factory.newDocumentBuilder();
		// The new document replaces the old one outright. Elements that datasets were handed
		// earlier belong to the replaced document.
		domGts = builder.parse(in);
	}

	/**
	 * Escapes text for use in XML content and attribute values.
	 */
	private static String escapeXml(String str) {
		// Null stays null, and callers that concatenate the result then write the text "null".
		// Example: a&b<c becomes a&amp;b&lt;c.
		if (str == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#addProject(jp.dalrivex.gttime.data.ProjectIF)
	 */
	@Override
	public void addProject(ProjectIF project) throws ProjectException {
		// Builds a project element from the child's path and overall extent, parses it, and
		// appends a copy under this document's root. An ISO8601Exception or DatasetException is
		// only logged, so in that case neither the element nor the child is added and the caller
		// gets no exception.
		log.debug("ADD PROJECT.");
		try {
			String importProject = getProjectElement(project);
			Document addDoc = null;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.parser.configuration",
						ProjectGts.rmgr.getString("word.kensaku")), e);
			}
			try {
				addDoc = db.parse(new InputSource(new StringReader(importProject)));
			} catch (SAXException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.sax", ProjectGts.rmgr
						.getString("word.kensaku")), e);
			} catch (IOException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.io", ProjectGts.rmgr
						.getString("word.kensaku")), e);
			}

			// The built string holds exactly one project element, its root.
			Node newNode = addDoc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "project").item(0);
			Node dataNode = domGts.getDocumentElement();
			// importNode copies the element deeply into domGts, so the parsed temporary document
			// can be dropped.
			Node addNode = domGts.importNode(newNode, true);
			// The DOM element and the children list are appended together. This keeps a child's
			// index in children equal to its index among the loaded project and layer elements, which
			// moveDataset, moveProject and removeNode rely on.
			dataNode.appendChild(addNode);

			// The list is created on first use, which allows adding to a project whose children
			// were never loaded.
			if (children == null)
				children = new ArrayList<Object>();
			children.add(project);
		} catch (ISO8601Exception e) {
			log.error(e.getMessage(), e);
		} catch (DatasetException e) {
			log.error(e.getMessage(), e);
		}

	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#addDataset(jp.dalrivex.gttime.data.DatasetIF)
	 */
	@Override
	public void addDataset(DatasetIF dataset) throws ProjectException {
		// A null dataset, or one with no records, is ignored without any exception, and neither
		// the document nor children changes.
		Record[] records = null;
		if (dataset != null) {
			records = dataset.getRecords();
		}
		if (records != null && records.length > 0) {
			String importDataset = getDatasetXML(dataset);
			Document addDoc = null;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			DocumentBuilder db = null;
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.parser.configuration",
						ProjectGts.rmgr.getString("word.kensaku")), e);
			}
			try {
				addDoc = db.parse(new InputSource(new StringReader(importDataset)));
			} catch (SAXException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.sax", ProjectGts.rmgr
						.getString("word.kensaku")), e);
			} catch (IOException e) {
				throw new ProjectException(ProjectGts.rmgr.format("error.io", ProjectGts.rmgr
						.getString("word.kensaku")), e);
			}

			// The built string holds exactly one layer element, its root.
			Node newNode = addDoc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "layer").item(0);

			Node dataNode = domGts.getDocumentElement();

			Node addNode = domGts.importNode(newNode, true);
			dataNode.appendChild(addNode);
			// The dataset is given the imported element that sits in this project's document, not
			// the element in the temporary parsed copy.
			dataset.setFragmentDatasetNodeOfProject((Element) addNode);

			if (children == null)
				children = new ArrayList<Object>();
			children.add(dataset);
		}
	}

	/**
	 * The child's begin and end come from its recursive extent, converted to Gregorian with a Z
	 * zone.
	 */
	private String getProjectElement(ProjectIF project) throws ISO8601Exception, DatasetException {
		String sdate = JulianGregorianDate.toGregorian(project.getStartDatetime(), "Z");
		String edate = JulianGregorianDate.toGregorian(project.getEndDatetime(), "Z");

		StringBuffer sb = new StringBuffer();
		sb.append("<hgis:project xmlns:hgis=\"http://www.h-gis.org/hgis\">");
		String path = project.getPath();
		// The resourceFileName is written only when the child has a non-empty path, so a child
		// without one is stored with no file reference.
		if (path != null && path.length() > 0) {
			sb.append("<hgis:resourceFileName>" + escapeXml(path) + "</hgis:resourceFileName>");
		}
		// The embedded element always gets this fixed title, whatever the child's own title is.
		sb.append("<hgis:title>New ProjectC1</hgis:title>");
		sb.append("<hgis:projection/>");
		sb.append("<hgis:coordinate/>");
		sb.append("<hgis:calendar>Gregorian</hgis:calendar>");
		sb.append("<hgis:displayedExtent>");
		sb.append("<hgis:westBoundLongitude/>");
		sb.append("<hgis:eastBoundLongitude/>");
		sb.append("<hgis:southBoundLatitude/>");
		sb.append("<hgis:northBoundLatitude/>");
		sb.append("<hgis:begin>" + sdate + "</hgis:begin>");
		sb.append("<hgis:end>" + edate + "</hgis:end>");
		sb.append("</hgis:displayedExtent>");
		sb.append("</hgis:project>");

		return sb.toString();
	}

	/**
	 * Serializes a dataset's layer type and drawing properties into one layer element. Each
	 * per-group map produces one element per key, and the empty key stands for the default group,
	 * which gets no group attribute.
	 */
	private String getDatasetXML(DatasetIF ds) {
		StringBuffer sb = new StringBuffer();

		PropertiesIF properties = ds.getProperties();

		sb.append("<hgis:layer xmlns:hgis=\"http://www.h-gis.org/hgis\">\n");
		// The path is escaped but not checked, so a null path is written as the text "null".
		sb.append("<hgis:resourceFileName>" + escapeXml(ds.getPath()) + "</hgis:resourceFileName>\n");
		sb.append("<hgis:drawOrder>1</hgis:drawOrder>\n");
		sb.append("<hgis:isVisible>true</hgis:isVisible>\n");
		sb.append("<hgis:resourceStatus version=\"" + GTM.getVersion() + "\">\n");
		sb.append("<hgis:common />\n");
		sb.append("<hgis:time version=\"" + GTM.getVersion() + "\">\n");
		sb.append("<hgis:layerType>");
		sb.append(ds.getLayerType());
		sb.append("</hgis:layerType>\n");

		// Without properties the element holds only the layer type, although the time,
		// resourceStatus and layer elements are still closed below.
		if (properties != null) {
			// lines
			Map<String, LineIF> lines = properties.getLines();
			if (lines != null) {
				for (Iterator<String> it = lines.keySet().iterator(); it.hasNext();) {
					String group = it.next();
					sb.append("<hgis:line");
					if (!group.equals("")) {
						sb.append(" group=\"");
						sb.append(escapeXml(group));
						sb.append("\"");
					}
					sb.append(">\n");

					LineIF l = properties.getLine(group);
					// Assumes every key in the map has a non-null LineIF. The polygon and symbol
					// loops below make the same assumption for their maps.
					sb.append("<hgis:thin>" + l.getThin() + "</hgis:thin>\n");
					sb.append("<hgis:lineColor>" + Utilities.getColor(l.getLineColor()) + "</hgis:lineColor>\n");

					sb.append("</hgis:line>\n");
				}
			}
			// polygons
			Map<String, PolygonIF> polygons = properties.getPolygons();
			if (polygons != null) {
				for (Iterator<String> it = polygons.keySet().iterator(); it.hasNext();) {
					String group = it.next();
					sb.append("<hgis:polygon");
					if (!group.equals("")) {
						sb.append(" group=\"");
						sb.append(escapeXml(group));
						sb.append("\"");
					}
					sb.append(">\n");

					PolygonIF p = properties.getPolygon(group);

					sb.append("<hgis:fillColor>" + Utilities.getColor(p.getFillColor()) + "</hgis:fillColor>\n");
					sb.append("<hgis:thin>" + p.getThin() + "</hgis:thin>\n");
					sb.append("<hgis:lineColor>" + Utilities.getColor(p.getLineColor()) + "</hgis:lineColor>\n");

					sb.append("</hgis:polygon>\n");
				}
			}
			// symbols
			Map<String, SymbolIF> symbols = properties.getSymbols();
			if (symbols != null) {
				for (Iterator<String> it = symbols.keySet().iterator(); it.hasNext();) {
					String group = it.next();
					sb.append("<hgis:symbol");
					if (!group.equals("")) {
						sb.append(" group=\"");
						sb.append(escapeXml(group));
						sb.append("\"");
					}
					sb.append(">\n");

					SymbolIF s = properties.getSymbol(group);
					sb.append("<hgis:symbol>" + s.getSymbol() + "</hgis:symbol>\n");
					sb.append("<hgis:size>" + s.getSize() + "</hgis:size>\n");
					sb.append("<hgis:fillColor>" + Utilities.getColor(s.getFillColor()) + "</hgis:fillColor>\n");
					sb.append("<hgis:thin>" + s.getThin() + "</hgis:thin>\n");
					sb.append("<hgis:lineColor>" + Utilities.getColor(s.getLineColor()) + "</hgis:lineColor>\n");

					sb.append("</hgis:symbol>\n");
				}
			}
			// fonts
			Map<String, Font> fonts = properties.getFonts();
			if (fonts != null) {
				for (Iterator<String> it = fonts.keySet().iterator(); it.hasNext();) {
					String group = it.next();
					Font f = properties.getFont(group);
					// Unlike lines, polygons and symbols, fonts skip a group whose Font is null,
					// so no empty font element is written.
					if (f != null) {
						sb.append("<hgis:font");
						if (!group.equals("")) {
							sb.append(" group=\"");
							sb.append(escapeXml(group));
							sb.append("\"");
						}
						sb.append(">\n");
						sb.append("<hgis:font-family>" + escapeXml(f.getFamily()) + "</hgis:font-family>\n");
						sb.append("<hgis:font-name>" + escapeXml(f.getName()) + "</hgis:font-name>\n");
						// The size is written with a pt suffix, for example 12pt.
						sb.append("<hgis:font-size>" + f.getSize() + "pt</hgis:font-size>\n");
						if (properties.getFontColor(group) != null)
							sb.append("<hgis:font-color>" + Utilities.getColor(properties.getFontColor(group))
									+ "</hgis:font-color>\n");
						sb.append("<hgis:font-style>" + Utilities.getFontStyle(f.getStyle()) + "</hgis:font-style>\n");
						sb.append("</hgis:font>\n");
					}
				}
			}
			// selected color
			if (properties.getSelectedColor() != null) {
				sb.append("<hgis:selectedColor>" + Utilities.getColor(properties.getSelectedColor())
						+ "</hgis:selectedColor>\n");
			}

			// Scale Main Sub
			if (properties.getLayerHeight() != null && properties.getLayerHeight().intValue() > 70) {
				// Heights above 70 are kept and anything else becomes 100: 80 gives 80, while 70,
				// 50 and null all give 100. intValue truncates, so 70.9 also gives 100.
				sb.append("<hgis:layerHight>" + properties.getLayerHeight() + "</hgis:layerHight>\n");
			} else {
				sb.append("<hgis:layerHight>100</hgis:layerHight>\n");
			}
			if (properties.getScaleMain() != null) {
				sb.append("<hgis:scaleMain>\n");
				sb.append("<hgis:fillColor>" + Utilities.getColor(properties.getScaleMain().getFillColor())
						+ "</hgis:fillColor>\n");
				sb.append("<hgis:thin>" + properties.getScaleMain().getThin() + "</hgis:thin>\n");
				sb.append("<hgis:lineColor>" + Utilities.getColor(properties.getScaleMain().getLineColor())
						+ "</hgis:lineColor>\n");
				sb.append("</hgis:scaleMain>\n");
			}

			if (properties.getScaleSub() != null) {
				sb.append("<hgis:scaleSub>\n");
				sb.append("<hgis:fillColor>" + Utilities.getColor(properties.getScaleSub().getFillColor())
						+ "</hgis:fillColor>\n");
				sb.append("<hgis:thin>" + properties.getScaleSub().getThin() + "</hgis:thin>\n");
				sb.append("<hgis:lineColor>" + Utilities.getColor(properties.getScaleSub().getLineColor())
						+ "</hgis:lineColor>\n");
				sb.append("</hgis:scaleSub>\n");
			}

			// showGroupName, detailFontName

			if (lines != null || polygons != null || symbols != null || fonts != null) {
				// Written when at least one of the four maps exists, even if every map is empty.
				sb.append("<hgis:showGroupName>" + properties.isShowGroupName() + "</hgis:showGroupName>\n");
			}
			if (properties.getDetailFontName() != null) {
				sb.append("<hgis:detailFontName>" + escapeXml(properties.getDetailFontName()) + "</hgis:detailFontName>\n");
			}

			// data reduction
			if (properties.getDataReductionNum() != null) {
				sb.append("<hgis:dataReductionEnableRecordNum>" + properties.getDataReductionNum()
						+ "</hgis:dataReductionEnableRecordNum>\n");
			}
			// Written whenever properties exist, whether or not a reduction count was given.
			sb.append("<hgis:dataReduction>" + properties.isDataReduction() + "</hgis:dataReduction>\n");
		}
		sb.append("</hgis:time>\n");
		sb.append("</hgis:resourceStatus>\n");
		sb.append("</hgis:layer>\n");

		return sb.toString();
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getDatasets()
	 */
	@Override
	public DatasetIF[] getDatasets() {
		// Filters children down to datasets, keeping their order. The result is null when children
		// is null and an empty array when there are no datasets.
		Object[] objs = getNodes();
		if (objs != null) {
			ArrayList<DatasetIF> pa = new ArrayList<DatasetIF>();
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof DatasetIF) {
					pa.add((DatasetIF) objs[i]);
				}
			}
			// The array's runtime type is DatasetGtm[], so a child dataset of any other class
			// would make toArray throw ArrayStoreException.
			DatasetIF[] ps = new DatasetGtm[pa.size()];
			ps = pa.toArray(ps);
			return ps;
		}
		return null;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getDomProject()
	 */
	@Override
	public Document getDomProject() {
		// Returns the live document, and changes made by callers go straight into this project.
		return domGts;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getEndDatetime()
	 */
	@Override
	public BigDecimal getEndDatetime() throws DatasetException, ISO8601Exception {
		// Gives the latest end in Julian form over this document, child projects (recursively) and
		// datasets, or null when none of them has a value.
		BigDecimal jdate = null;

		if (domGts != null) {
			// getElementsByTagNameNS searches the whole document, including project elements
			// embedded by addProject, and the first end element in document order is used.
			NodeList nl = domGts.getElementsByTagNameNS("http://www.h-gis.org/hgis", "end");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				if (date != null && date.length() > 0) {
					jdate = JulianGregorianDate.toJulian(date);
				}
			}
		}

		ProjectIF[] projects = getProjects();
		if (projects != null) {
			for (int i = 0; i < projects.length; i++) {
				BigDecimal date = projects[i].getEndDatetime();
				// compareTo returns 1 only when strictly later, so a tie keeps the value already
				// held. Example: own end 2451545 and child end 2451600 give 2451600.
				if (date != null
						&& (jdate == null || date.compareTo(jdate) == 1)) {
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
	 * Null dataset ends are skipped. An empty array, or one where every end is null, gives null.
	 */
	private BigDecimal getEndDatetime(DatasetIF[] datasets) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getEndDatetime();
			if (date != null && (jdate == null || date.compareTo(jdate) == 1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getPath()
	 */
	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getProjects()
	 */
	@Override
	public ProjectIF[] getProjects() {
		// Same filtering as getDatasets. The array's runtime type is ProjectGts[], so every child
		// project must be a ProjectGts.
		Object[] objs = getNodes();
		if (objs != null) {
			ArrayList<ProjectIF> pa = new ArrayList<ProjectIF>();
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof ProjectIF) {
					pa.add((ProjectIF) objs[i]);
				}
			}
			ProjectIF[] ps = new ProjectGts[pa.size()];
			ps = pa.toArray(ps);
			return ps;
		}
		return null;

	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getNodes()
	 */
	@Override
	public Object[] getNodes() {
		// Returns a new array, so callers can reorder it without touching children.
		if (children != null) {
			Object[] objs = new Object[children.size()];
			objs = children.toArray(objs);
			return objs;
		} else {
			return null;
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getStartDatetime()
	 */
	@Override
	public BigDecimal getStartDatetime() throws DatasetException, ISO8601Exception {
		// Mirror of getEndDatetime: the earliest begin, where a comparison of -1 means strictly
		// earlier and ties keep the current value.
		BigDecimal jdate = null;

		if (domGts != null) {
			NodeList nl = domGts.getElementsByTagNameNS("http://www.h-gis.org/hgis", "begin");
			if (nl.getLength() > 0) {
				Element elem = (Element) nl.item(0);
				String date = elem.getTextContent();
				if (date != null && date.length() > 0) {
					jdate = JulianGregorianDate.toJulian(date);
				}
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
	 * Null dataset starts are skipped. An empty array, or one where every start is null, gives
	 * null.
	 */
	private BigDecimal getStartDatetime(DatasetIF[] datasets) throws DatasetException {
		BigDecimal jdate = null;
		for (int i = 0; i < datasets.length; i++) {
			BigDecimal date = datasets[i].getStartDatetime();
			if (date != null && (jdate == null || date.compareTo(jdate) == -1)) {
				jdate = date;
			}
		}
		return jdate;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#getTitle()
	 */
	@Override
	public String getTitle() {

		// The text is read once from the root title element. Edits made to that element through
		// getDomProject afterwards are not seen, because the cache is already filled.
		if (title == null && domGts != null) {
			Element name = getTitleNode();
			title = name.getTextContent();
		}

		return title;
	}

	/**
	 * @return Returns the absolutePath.
	 */
	@Override
	public String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * @param absolutePath
	 *            The absolutePath to set.
	 */
	@Override
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#loadProject(jp.dalrivex.gttime.plugin.OpenPlugin, java.lang.String, java.lang.String)
	 */
	@Override
	public void loadProject(OpenPlugin op, String path, String base) throws ProjectException {
		// Resolves path against base through the plugin, parses that file as this project's
		// document, records the paths, and then loads every child relative to this file's own
		// base.
		String realPath = op.getAbsolutePath(path, base);
		this.rdfBase = realPath;

		try {
			// Parser, SAX, IO and plugin failures all become ProjectException, and in that case no
			// child is loaded.
			setDomGts(op.getProjectInputStream(realPath));

		} catch (ParserConfigurationException e) {
			throw new ProjectException(ProjectGts.rmgr.format("error.parser.configuration", ""), e);
		} catch (SAXException e) {
			throw new ProjectException(ProjectGts.rmgr.format("error.sax", realPath), e);
		} catch (IOException e) {
			throw new ProjectException(ProjectGts.rmgr.format("error.io", realPath), e);
		} catch (OpenPluginException e) {
			throw new ProjectException(e.getMessage(), e);
		}
		// The stored paths always name the .gts form, for example sub/a.tms becomes sub/a.gts,
		// while rdfBase keeps the name that was actually read.
		if (path.endsWith("tms")) {
			path = path.replaceAll(".tms", ".gts");
		}
		this.path = path;

		if (realPath.endsWith("tms")) {
			realPath = realPath.replaceAll(".tms", ".gts");
		}

		this.absolutePath = realPath;
		// Children are resolved against the base the plugin derives from this project's own path,
		// so nested files resolve relative to their parent project and not to the caller's base.
		base = op.getBasePath(realPath);
		loadChildNodes(op, base);
	}

	/**
	 * Evaluates xpathStr relative to obj with the hgis prefix bound. Returns null when nothing
	 * matches or the expression does not compile.
	 */
	private Element getElement(Object obj, String xpathStr) {
		Element elem = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			XPathExpression expr = xpath.compile(xpathStr);
			elem = (Element) expr.evaluate(obj, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return elem;
	}

	/**
	 * @param elem
	 * @param xpathStr
	 * @return element string data
	 */
	private String getElementContent(Element elem, String xpathStr) {
		// Returns the XPath string value, which is empty when nothing matches and null only when
		// the expression fails to compile.
		String str = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			XPathExpression expr = xpath.compile(xpathStr);
			str = (String) expr.evaluate(elem, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return str;
	}

	private void loadChildNodes(OpenPlugin op, String base) throws ProjectException {

		// Loading replaces any existing children. The list is rebuilt in DOM order. Datasets
		// without records are left out of it; their layer elements stay in the document and are
		// listed in unloaded.
		children = new ArrayList<Object>();
		unloaded = new ArrayList<Node>();
		NodeList nl = getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			// A missing resourceFileName gives an empty path, which matches no extension and goes
			// to the unloaded branch.
			String path = getElementContent(elem, "./hgis:resourceFileName/text()").trim();
			ProjectIF project = null;
			DatasetIF dataset = null;
			// The extension decides the kind: tms or gts means a nested project and tmm or gtm
			// means a dataset. A ProjectException from a nested project propagates and stops
			// loading partway.
			if (path.endsWith("tms") || path.endsWith("gts")) {
				project = new ProjectGts();
				project.loadProject(op, path, base);
				// The document is rewritten to the .gts name as well, so a saved document names
				// the new extension.
				if (path.endsWith("tms")) {
					path = path.replaceAll(".tms", ".gts");
					getElement(elem, "./hgis:resourceFileName").setTextContent(path);
				}
				children.add(project);
			} else if (path.endsWith("tmm") || path.endsWith("gtm")) {
				// The dataset is built around its own layer element, and its layer type and
				// properties are read from the first time element before loadDataset runs.
				dataset = new DatasetGtm(elem);

				// read layer type and properties
				NodeList time = elem.getElementsByTagNameNS("http://www.h-gis.org/hgis", "time");
				if (time.getLength() > 0) {
					dataset.setLayerType(getElementContent((Element) time.item(0), "./hgis:layerType"));
					dataset.setProperties((Element) time.item(0));
				}

				try {
					dataset.loadDataset(op, path, base);
					if (path.endsWith("tmm")) {
						path = path.replaceAll(".tmm", ".gtm");
						getElement(elem, "./hgis:resourceFileName").setTextContent(path);
					}
					// A dataset without records is left out of children, keeping children in step
					// with the elements childNodeAt counts.
					if (dataset.hasRecords()) {
						children.add(dataset);
					} else {
						unloaded.add(elem);
					}
				} catch (DatasetException e) {
					// A failed dataset is logged and recorded as unloaded, and loading continues
					// with the next element.
					log.fatal(e.getMessage(), e);
					unloaded.add(elem);
				}
			} else {
				// Elements with any other extension are recorded as unloaded and logged, and get
				// no entry in children.
				String message = "System can not process the file name : " + path + ". The extension shuld be .tms, .gts, .tmm or .gtm";
				log.fatal(message);
				unloaded.add(elem);
			}
		}
	}

	private NodeList getChildNodes() {
		NodeList name = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			XPathExpression expr = xpath
					.compile("/hgis:gts/hgis:project | /hgis:gts/hgis:layer");
			// Only direct project and layer children of the root gts element are returned, in
			// document order. The result is null when the expression fails to compile.
			name = (NodeList) expr.evaluate(domGts, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return name;

	}

	/**
	 * Returns the project or layer element of children.get(pos), skipping the unloaded elements,
	 * or null when pos is past the last child.
	 */
	private Node childNodeAt(int pos) {
		// Example: with elements A, U, B where U is unloaded, pos 1 passes A (pos becomes 0),
		// skips U without counting it, and returns B. pos 2 returns null.
		NodeList nl = getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!unloaded.contains(nl.item(i)) && pos-- == 0) {
				return nl.item(i);
			}
		}
		return null;
	}

	/**
	 * Moves node into this document at children index pos, which must lie between 0 and the child
	 * count. Example: with children a and b, pos 0 places the element before a's element and gives
	 * d, a, b.
	 */
	@Override
	public void moveDataset(DatasetIF dataset, Node node, int pos) {
		if (children == null)
			children = new ArrayList<Object>();

		// adoptNode takes the node from its former parent and owner before this document's
		// positions are looked up.
		Node inode = domGts.adoptNode(node);
		Element root = domGts.getDocumentElement();
		Node ref = childNodeAt(pos);
		// pos is an index into children, whose elements are in the same order in the document. A
		// pos equal to the current count appends the node.
		if (ref == null) {
			root.appendChild(inode);
			children.add(dataset);
		} else {
			root.insertBefore(inode, ref);
			children.add(pos, dataset);
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#moveProject(jp.dalrivex.gttime.data.ProjectIF, org.w3c.dom.Node, int)
	 */
	@Override
	public void moveProject(ProjectIF project, Node node, int pos) {
		// Same steps as moveDataset, with a child project in place of a dataset.
		if (children == null)
			children = new ArrayList<Object>();

		Node inode = domGts.adoptNode(node);
		Element root = domGts.getDocumentElement();
		Node ref = childNodeAt(pos);
		if (ref == null) {
			root.appendChild(inode);
			children.add(project);
		} else {
			root.insertBefore(inode, ref);
			children.add(pos, project);
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#removeDataset(jp.dalrivex.gttime.data.DatasetIF)
	 */
	@Override
	public Node removeDataset(DatasetIF childDataset) {
		// The index is taken before removal, and the document is not changed by the removal, so
		// removeNode(pos) still finds this dataset's element. children must not be null.
		int pos = children.indexOf(childDataset);
		boolean removed = children.remove(childDataset);
		if (removed) {
			// The returned element stays in the document until a caller adopts it, for example
			// through moveDataset or removeDataset(Node).
			return removeNode(pos);
		} else {
			log.error("can not remove: " + childDataset.getTitle() + " project");
			return null;
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#removeDataset(org.w3c.dom.Node)
	 */
	@Override
	public void removeDataset(Node datasetNode) {
		// Per DOM adoptNode, the node is taken from its parent, so it stays owned by this document
		// but is no longer attached. children is not changed here.
		Node node = domGts.adoptNode(datasetNode);
		if (node != null) {
			log.debug("dataset node removed.");
		} else {
			log.error("dataset node could not removed.");
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#removeNode(int)
	 */
	@Override
	public Node removeNode(int p) {
		// Only looks up and returns the element for children index p. The document itself is left
		// unchanged.
		return childNodeAt(p);
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#removeProject(jp.dalrivex.gttime.data.ProjectIF)
	 */
	@Override
	public Node removeProject(ProjectIF childProject) {
		// Same steps as removeDataset(DatasetIF) for a child project: the index is taken before
		// removal, and the element is returned while still attached.
		int pos = children.indexOf(childProject);
		boolean removed = children.remove(childProject);
		if (removed) {
			return removeNode(pos);
		} else {
			log.error("can not remove: " + childProject.getTitle() + " project");
			return null;
		}

	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#removeProject(org.w3c.dom.Node)
	 */
	@Override
	public void removeProject(Node projectNode) {
		// Detaches the element through adoptNode just as removeDataset(Node) does, and leaves
		// children unchanged.
		Node node = domGts.adoptNode(projectNode);
		if (node != null) {
			log.debug("project node removed.");
		} else {
			log.error("project node could not removed.");
		}
	}

	/*
	 * @see jp.dalrivex.gttime.data.ProjectIF#setTitle(java.lang.String)
	 */
	@Override
	public void setTitle(String title) {
		// The cache and the root title element are updated together, so getTitle and the
		// serialized document agree. The document must contain a root title element.
		this.title = title;
		Element name = getTitleNode();
		name.setTextContent(title);
	}

	private Element getTitleNode() {
		Element name = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			// Matches only the root's own title, not the titles inside embedded project elements.
			XPathExpression expr = xpath.compile("/hgis:gts/hgis:title");
			name = (Element) expr.evaluate(domGts, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.", e);
		}
		return name;
	}
	
	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		// Tree views and logs therefore show the cached title, which may be null.
		return this.getTitle();
	}

}
