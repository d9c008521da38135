/*
 * Represents one time-layer dataset: a gtm XML document plus the records it points to. A dataset
 * is either loaded through an OpenPlugin or built in memory from search-result records. Loading
 * with loadDataset parses the gtm file, reads style settings from its hgis:time element into a
 * PropertiesGts, then asks the plugin for the records and groups. Building from records fills a
 * gtm template and parses it. Title, date range and layer type are read lazily from the DOM and
 * cached in fields. In the other direction, applyStyleChanges writes the current properties back
 * as a new hgis:time element into a project fragment, and getModel turns the DOM into an RDF model
 * with an RDFa parser.
 */
package jp.dalrivex.gttime.data;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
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
import jp.dalrivex.gttime.data.property.LineTms;
import jp.dalrivex.gttime.data.property.PolygonIF;
import jp.dalrivex.gttime.data.property.PolygonTms;
import jp.dalrivex.gttime.data.property.PropertiesGts;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.data.property.SymbolIF;
import jp.dalrivex.gttime.data.property.SymbolTms;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.rdf.RDFaReader;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.GTM;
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
 * State lives in the parsed gtm Document, the record array and lazily filled caches. Getters that
 * read the DOM or the records expect loadDataset or the record-building constructor to have run
 * first.
 */
public class DatasetGtm implements DatasetIF
{
	/**
	 * Supplies the localized message texts used when wrapping parser and I/O failures in
	 * DatasetException.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DatasetGtm.class, T2Map.LOCALE);
	private static Log log = LogFactory.getLog( DatasetGtm.class );
	/**
	 * Parsed gtm document. It stays null until loadDataset or the record-building constructor has
	 * run, or setDomDataset is called.
	 */
	private Document doc;
	/**
	 * Records the dataset covers. setRecords fills it from the plugin, or the building constructor
	 * sets it; it is left null when that constructor gets no records.
	 */
	private Record[] records;
	/**
	 * Distinct group names in first-seen order. getGroups builds it lazily unless setGroups has
	 * already supplied a list.
	 */
	private List<String> groups;
	/**
	 * RDF model cached by getModel after its first build.
	 */
	private Model model;
	/**
	 * Dataset file name: the generated name ending in .gtm for built datasets, or the unique path
	 * given to loadDataset.
	 */
	private String path;

//------------------------- Model 関連
	public String getRdfBase() {
		// Real path of the gtm file as resolved in loadDataset. getModel uses it as the base URI,
		// so relative references in the RDFa resolve against the dataset's location.
		return rdfBase;
	}

	/**
	 * Builds the model once, and only when a DOM is present. The gtm document is serialized to
	 * bytes and run through the RDFa stream processor, then the document holding the first record
	 * is processed into the same model, so statements from both end up together. If doc is null,
	 * this returns null and tries again on the next call.
	 */
	public Model getModel() throws ParseException, IOException
	{
		if(model == null && getDomDataset() != null){
			String basePath = Utilities.getUri(getRdfBase());
			model = ModelFactory.createDefaultModel();
			// RDFa Reader
			RDFaReader reader = new RDFaReader();

			StreamProcessor streamProcessor = reader.getStreamProcessor( model );
			// Both passes use the same processor and base URI, so relative IRIs in the record
			// document also resolve against the gtm location.
			streamProcessor.process(XMLUtil.getByteInputStream(getDomDataset()), basePath);

			// 先頭レコードを含むドキュメントもパースする
			if(records.length > 0){
				Node n = records[0].getNode();
				if(n != null){
					streamProcessor.process(XMLUtil.getByteInputStream(n.getOwnerDocument()), basePath);
				}	
			}
		}
		return model;
	}
//-------------------------
	
//--- group 設定
	public List<String> getGroups() {
		// Groups are gathered from the records only when no list exists yet. setRecords normally
		// installs the plugin's list, so this scan serves datasets built from records. Each
		// record's group goes through setGroup, which drops repeats: records in groups A, B, A
		// give [A, B].
		if (groups == null) {
			for (int i = 0; i < records.length; i++) {
				setGroup(records[i].getGroup());
			}
		}
		return groups;
	}

	/**
	 * Creates the list on first use and keeps insertion order. A name already present, including
	 * the empty string, is not added again.
	 */
	public void setGroup(String group) {
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		if (!groups.contains(group)) {
			groups.add(group);
		}
	}
	/**
	 * Replaces the list with the caller's reference as is. Passing null makes the next getGroups
	 * rebuild the list from the records.
	 */
	public void setGroups(List<String> groups) {
		this.groups = groups;
	}
//-----------------
//------------ properties 設定
	private String title = null;

	/**
	 * Cached Julian-date bounds. getStartDatetime and getEndDatetime fill them on first call with
	 * a non-null result, and they are not recomputed after that.
	 */
	private BigDecimal endDate = null;
	private BigDecimal startDate = null;
	/**
	 * Cached layer type name, set by setLayerType or on the first getLayerType call.
	 */
	private String layerType = null;
	/**
	 * Style settings. loadDataset fills them from hgis:time when still null, or a caller sets
	 * them; every apply...Change method reads them.
	 */
	private PropertiesIF properties = null;

	public PropertiesIF getProperties() {
		return properties;
	}

	public void reloadProperties(String layerName) {
	}
	public void setProperties(PropertiesIF properties) {
		this.properties = properties;
	}

	/**
	 * Builds a fresh hgis:time element from the current properties and swaps it into the project
	 * fragment. The style name, also written as xsi:type, decides which setting blocks are written
	 * and in what order. Children appear in the order the apply calls run, so reordering the calls
	 * changes the saved XML. An unknown style name writes only the layerType child. Requires
	 * fragmentOfProject and properties to be set, with properties answering for every group from
	 * getGroups.
	 */
	public void applyStyleChanges( String layerTypeName, String layerStyleName ) {
		String nshgis = "http://www.h-gis.org/hgis";
		String nsxsi  = "http://www.w3.org/2001/XMLSchema-instance";
		// New nodes must be created by the fragment's own document; inserting nodes from another
		// document would raise a DOM wrong-document error.
		Document owner = fragmentOfProject.getOwnerDocument();

		Element newTime = owner.createElementNS( nshgis, "time" );
		newTime.setAttribute( "version", GTM.getVersion() );
		newTime.setAttributeNS( nsxsi, "type", layerStyleName );

		Element layerTypeElement = owner.createElementNS( nshgis, "layerType" );
		newTime.appendChild( layerTypeElement );
		layerTypeElement.setTextContent( layerTypeName );

		// BarChartLayer.type writes polygon, selected color, background color, detail font name,
		// show-group-name, layer height and data reduction blocks, with no font block.
		// BarTimeScaleLayer.type adds a font block but drops the layer height.
		if( layerStyleName.equals( "BarChartLayer.type" )) {
			applyPolygonChange( nshgis, owner, newTime );
			applySelectedColorChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDetailFontNameChange( nshgis, owner, newTime );
			applyShowGroupNameChange( nshgis, owner, newTime );
			applyLayerHeightChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "BarTimeScaleLayer.type" )) {
			applyPolygonChange( nshgis, owner, newTime );
			applyFontChange( nshgis, owner, newTime );
			applySelectedColorChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDetailFontNameChange( nshgis, owner, newTime );
			applyShowGroupNameChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "DefaultLayer.type" )) {
			applyPolygonChange( nshgis, owner, newTime );
			applyFontChange( nshgis, owner, newTime );
			applySelectedColorChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDetailFontNameChange( nshgis, owner, newTime );
			applyShowGroupNameChange( nshgis, owner, newTime );
			applyLayerHeightChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "LineChartLayer.type" )) {
			applyLineChange( nshgis, owner, newTime );
			applySymbolChange( nshgis, owner, newTime );
			applySelectedColorChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDetailFontNameChange( nshgis, owner, newTime );
			applyShowGroupNameChange( nshgis, owner, newTime );
			applyLayerHeightChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "MaskLayer.type" )) {
			applyPolygonChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "PlotChartLayer.type" )) {
			applySymbolChange( nshgis, owner, newTime );
			applySelectedColorChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDetailFontNameChange( nshgis, owner, newTime );
			applyShowGroupNameChange( nshgis, owner, newTime );
			applyLayerHeightChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		} else if( layerStyleName.equals( "TimeScaleLayer.type" )) {
			applyFontChange( nshgis, owner, newTime );
			applyScaleMainChange( nshgis, owner, newTime );
			applyScaleSubChange( nshgis, owner, newTime );
			applyBackgroundColorChange( nshgis, owner, newTime );
			applyDataReductionChange( nshgis, owner, newTime );
		}

		// Only the first hgis:time found at any depth under the fragment is replaced, and the
		// replacement keeps that element's position among its siblings.
		NodeList time = fragmentOfProject.getElementsByTagNameNS( "http://www.h-gis.org/hgis", "time" );
		if( time.getLength() > 0 ) {
			time.item(0).getParentNode().replaceChild( newTime, time.item(0) );
		} else {
			// newTime is attached to the fragment first. The branches below then append it
			// elsewhere, and since a DOM node has a single parent, that append takes it back out
			// of the fragment.
			fragmentOfProject.appendChild( newTime );

			NodeList resourceStatus =
				fragmentOfProject.getElementsByTagNameNS( "http://www.h-gis.org/hgis", "resourceStatus" );
			if( resourceStatus.getLength() > 0 ) {
				resourceStatus.item(0).appendChild( newTime );
			} else {
				// A new resourceStatus element is created and attached to the fragment, and newTime
				// is moved into it.
				Element resourceStatusElem =
					owner.createElementNS( "http://www.h-gis.org/hgis", "resourceStatus" );
				// The wrapper carries the same version and an empty hgis:common child ahead of the
				// time element, the same layout as hgisApplications in the gtm template.
				resourceStatusElem.setAttribute( "version", GTM.getVersion() );
				resourceStatusElem.appendChild( owner.createElementNS( "http://www.h-gis.org/hgis", "common" ));
				resourceStatusElem.appendChild( newTime );
				fragmentOfProject.appendChild( resourceStatusElem );
			}
		}
	}
	/**
	 * Writes one hgis:line block per group, in group order, holding thin width and line color from
	 * properties for that group. The group attribute is left off for the empty group name, so a
	 * dataset with a single unnamed group gets one plain line element.
	 */
	private void applyLineChange( String nshgis, Document owner, Element newTime ) {
		List<String> groups = getGroups();

		for( int i = 0; i < groups.size(); i++ ) {
			String group = groups.get(i);

			Element line = owner.createElementNS(nshgis, "line"); if( group.length() > 0 ) line.setAttribute( "group", group );
			Element thin = owner.createElementNS(nshgis, "thin");
			Element lineColor = owner.createElementNS(nshgis, "lineColor");

			newTime.appendChild(line);
			line.appendChild(thin);
			line.appendChild(lineColor);

			LineIF linep = properties.getLine(group);
			thin.setTextContent(Integer.toString(linep.getThin()));
			lineColor.setTextContent(Utilities.getColor(linep.getLineColor()));
		}
	}
	/**
	 * Same per-group pattern as applyLineChange, with a fill color first. The child order
	 * fillColor, thin, lineColor matches the gtm template and what setProperties reads.
	 */
	private void applyPolygonChange( String nshgis, Document owner, Element newTime ) {
		List<String> groups = getGroups();

		for( int i = 0; i < groups.size(); i++ ) {
			String group = groups.get(i);

			Element polygon = owner.createElementNS( nshgis, "polygon" );
			if( group.length() > 0 ) polygon.setAttribute( "group", group );
			Element fillColor = owner.createElementNS( nshgis, "fillColor" );

			Element thin  = owner.createElementNS( nshgis, "thin" );
			Element lineColor = owner.createElementNS( nshgis, "lineColor" );

			newTime.appendChild( polygon );
			polygon.appendChild( fillColor );
			polygon.appendChild( thin );
			polygon.appendChild( lineColor );

			PolygonIF polygonp = properties.getPolygon( group );
			fillColor.setTextContent( Utilities.getColor( polygonp.getFillColor() ));
			thin.setTextContent( Integer.toString( polygonp.getThin() ));
			lineColor.setTextContent( Utilities.getColor( polygonp.getLineColor() ));
		}
	}
	/**
	 * Each group's block is an hgis:symbol element that itself contains an hgis:symbol child
	 * holding the symbol name. setProperties tells the two apart by the parent's local name.
	 */
	private void applySymbolChange( String nshgis, Document owner, Element newTime ) {
		List<String> groups = getGroups();

		for( int i = 0; i < groups.size(); i++ ) {
			String group = groups.get(i);

			Element symbol = owner.createElementNS(nshgis, "symbol"); if( group.length() > 0 ) symbol.setAttribute( "group", group );

			Element symbolc = owner.createElementNS(nshgis, "symbol");
			Element size = owner.createElementNS(nshgis, "size");
			Element fillColor = owner.createElementNS( nshgis, "fillColor" );
			Element thin = owner.createElementNS(nshgis, "thin");
			Element lineColor = owner.createElementNS(nshgis, "lineColor");

			newTime.appendChild(symbol);
			symbol.appendChild(symbolc);
			symbol.appendChild(size);
			symbol.appendChild(fillColor);
			symbol.appendChild(thin);
			symbol.appendChild(lineColor);

			SymbolIF symbolp = properties.getSymbol(group);
			symbolc.setTextContent(symbolp.getSymbol());
			size.setTextContent(Integer.toString(symbolp.getSize()));
			fillColor.setTextContent( Utilities.getColor( symbolp.getFillColor() ));
			thin.setTextContent(Integer.toString(symbolp.getThin()));
			lineColor.setTextContent(Utilities.getColor(symbolp.getLineColor()));
		}
	}
	/**
	 * Writes family, name, size, color and style for each group. Size is written as a bare
	 * integer, while setProperties also accepts a trailing pt as in the template's 10pt. The color
	 * comes from a separate per-group property, not from the Font object.
	 */
	private void applyFontChange( String nshgis, Document owner, Element newTime ) {
		List<String> groups = getGroups();

		for( int i = 0; i < groups.size(); i++ ) {
			String group = groups.get(i);

			Element font = owner.createElementNS(nshgis, "font"); if( group.length() > 0 ) font.setAttribute( "group", group );

			Element fontFamily = owner.createElementNS(nshgis, "font-family");
			Element fontName = owner.createElementNS(nshgis, "font-name");
			Element fontSize = owner.createElementNS(nshgis, "font-size");
			Element fontColor = owner.createElementNS(nshgis, "font-color");
			Element fontStyle = owner.createElementNS(nshgis, "font-style");

			newTime.appendChild(font);
			font.appendChild(fontFamily);
			font.appendChild(fontName);
			font.appendChild(fontSize);
			font.appendChild(fontColor);
			font.appendChild(fontStyle);

			Font fontp = properties.getFont( group );
			fontFamily.setTextContent( fontp.getFamily() );
			fontName.setTextContent( fontp.getName() );
			fontSize.setTextContent( Integer.toString( fontp.getSize() ));
			fontColor.setTextContent( Utilities.getColor(properties.getFontColor( group )));
			fontStyle.setTextContent( Utilities.getFontStyle(fontp.getStyle()));
		}
	}
	/**
	 * This and the following single-value writers emit one child of the time element each,
	 * dataset-wide rather than per group.
	 */
	private void applySelectedColorChange( String nshgis, Document owner, Element newTime ) {
		Element selectedColor = owner.createElementNS(nshgis, "selectedColor");
		newTime.appendChild(selectedColor);
		selectedColor.setTextContent(Utilities.getColor(properties.getSelectedColor()));
	}
	private void applyBackgroundColorChange( String nshgis, Document owner, Element newTime ) {
		Element backgroundColor = owner.createElementNS(nshgis, "backgroundColor");
		newTime.appendChild(backgroundColor);
		backgroundColor.setTextContent(Utilities.getColor(properties.getBackgroundColor()));
	}
	private void applyDetailFontNameChange( String nshgis, Document owner, Element newTime ) {
		Element detailFontName = owner.createElementNS(nshgis, "detailFontName");
		newTime.appendChild(detailFontName);
		detailFontName.setTextContent(properties.getDetailFontName());
	}
	private void applyShowGroupNameChange( String nshgis, Document owner, Element newTime ) {
		Element showGroupName = owner.createElementNS(nshgis, "showGroupName");
		newTime.appendChild(showGroupName);
		showGroupName.setTextContent(Boolean.toString(properties.isShowGroupName()));
	}
	/**
	 * The element name must stay layerHight, the name setProperties and the template use, for the
	 * value to be read back.
	 */
	private void applyLayerHeightChange( String nshgis, Document owner, Element newTime ) {
		Element layerHight = owner.createElementNS(nshgis, "layerHight");
		newTime.appendChild(layerHight);
		layerHight.setTextContent(Integer.toString(properties.getLayerHeight()));
	}
	/**
	 * Main and sub scale blocks reuse the polygon shape (fill, thin, line color) but appear once
	 * rather than per group; only TimeScaleLayer.type writes them.
	 */
	private void applyScaleMainChange( String nshgis, Document owner, Element newTime ) {
		Element scaleMain = owner.createElementNS(nshgis, "scaleMain");

		Element fillColor = owner.createElementNS(nshgis, "fillColor");
		Element thin  = owner.createElementNS(nshgis, "thin");
		Element lineColor = owner.createElementNS(nshgis, "lineColor");

		newTime.appendChild(scaleMain);
		scaleMain.appendChild(fillColor);
		scaleMain.appendChild(thin);
		scaleMain.appendChild(lineColor);

		PolygonIF scaleMainp = properties.getScaleMain();
		fillColor.setTextContent(Utilities.getColor(scaleMainp.getFillColor()));
		thin.setTextContent(Integer.toString(scaleMainp.getThin()));
		lineColor.setTextContent(Utilities.getColor(scaleMainp.getLineColor()));
	}
	private void applyScaleSubChange( String nshgis, Document owner, Element newTime ) {
		Element scaleSub = owner.createElementNS(nshgis, "scaleSub");

		Element fillColor = owner.createElementNS(nshgis, "fillColor");
		Element thin  = owner.createElementNS(nshgis, "thin");
		Element lineColor = owner.createElementNS(nshgis, "lineColor");

		newTime.appendChild(scaleSub);
		scaleSub.appendChild(fillColor);
		scaleSub.appendChild(thin);
		scaleSub.appendChild(lineColor);

		PolygonIF scaleSubp = properties.getScaleSub();
		fillColor.setTextContent(Utilities.getColor(scaleSubp.getFillColor()));
		thin.setTextContent(Integer.toString(scaleSubp.getThin()));
		lineColor.setTextContent(Utilities.getColor(scaleSubp.getLineColor()));
	}
	/**
	 * Writes two sibling elements: the on/off flag, and the record count from getDataReductionNum.
	 */
	private void applyDataReductionChange( String nshgis, Document owner, Element newTime ) {
		Element dataReduction = owner.createElementNS(nshgis, "dataReduction");
		newTime.appendChild( dataReduction );
		dataReduction.setTextContent( Boolean.toString( properties.isDataReduction() ));

		Element dataReductionEnableRecordNum = owner.createElementNS(nshgis, "dataReductionEnableRecordNum");
		newTime.appendChild(dataReductionEnableRecordNum);
		dataReductionEnableRecordNum.setTextContent(Integer.toString(properties.getDataReductionNum()));
	}

	/**
	 * Project-level element for this dataset, holding visibility and saved style.
	 * applyStyleChanges, isVisible and setVisible all work on it, so a constructor or
	 * setFragmentDatasetNodeOfProject must set it before they are called.
	 */
	private Element fragmentOfProject = null;

	/**
	 * Resolved location of the unique path given to loadDataset. Its directory becomes the base
	 * for resolving the record file.
	 */
	private String absolutePath;

	private String rdfBase;

	public void setFragmentDatasetNodeOfProject(Element fragment) {
		fragmentOfProject = fragment;
	}

	/**
	 * Reads the group attribute that keys per-group properties. A DOM element without the
	 * attribute returns an empty string, which maps to the unnamed group.
	 */
	private String getGroupAttrValue(Element elem) {
			String group = elem.getAttribute("group");
			if(group == null){
				group = "";
			}
			return group;
	}

	/**
	 * Replaces properties with a new PropertiesGts built from an hgis:time element. Per-group
	 * blocks (line, polygon, symbol, font) are stored under their group attribute. Scalar settings
	 * are applied only when their text is non-empty, so an absent element keeps whatever
	 * PropertiesGts starts with. Numbers inside a present block must parse: a missing thin yields
	 * an empty string, and Integer.parseInt then throws NumberFormatException.
	 */
	public void setProperties(Element time) {
		properties = new PropertiesGts();

		// getElementsByTagNameNS matches descendants at any depth, not just direct children of
		// time.
		NodeList elems = getElement(time, "http://www.h-gis.org/hgis", "line");
		if (elems != null) {
			for (int i = 0; i < elems.getLength(); i++) {
				Element elem = (Element) elems.item(i);
				LineIF line = new LineTms();
				line.setThin(Integer.parseInt(getElementContent(elem,"./hgis:thin/text()")));
				line.setLineColor(getColor(getElementContent(elem,"./hgis:lineColor/text()")));
				String group = getGroupAttrValue(elem);
				properties.setLine(line, group);
			}
		}
		elems = getElement(time, "http://www.h-gis.org/hgis", "polygon");
		if (elems != null) {
			for (int i = 0; i < elems.getLength(); i++) {
				Element elem = (Element) elems.item(i);
				PolygonTms polygon = new PolygonTms();
				polygon.setFillColor(getColor(getElementContent(elem,"./hgis:fillColor/text()")));
				polygon.setThin(Integer.parseInt(getElementContent(elem,"./hgis:thin/text()")));
				polygon.setLineColor(getColor(getElementContent(elem,"./hgis:lineColor/text()")));
				String group = getGroupAttrValue(elem);
				properties.setPolygon(polygon, group);
			}
		}
		elems = getElement(time, "http://www.h-gis.org/hgis", "symbol");
		if (elems != null) {
			for (int i = 0; i < elems.getLength(); i++) {
				Element elem = (Element) elems.item(i);

				// 入れ子の symbol 要素は除き、time 直下のものだけを読む
				if (elem.getParentNode().getLocalName().equals("time")) {
					SymbolTms symbol = new SymbolTms();
					symbol.setSymbol(getElementContent(elem,"./hgis:symbol/text()"));
					symbol.setSize(Integer.parseInt(getElementContent(elem,"./hgis:size/text()")));
					symbol.setThin(Integer.parseInt(getElementContent(elem,"./hgis:thin/text()")));
					symbol.setLineColor(getColor(getElementContent(elem,"./hgis:lineColor/text()")));
					symbol.setFillColor(getColor(getElementContent(elem,"./hgis:fillColor/text()")));

					String group = getGroupAttrValue(elem);
					properties.setSymbol(symbol, group);
				}
			}
		}
		elems = getElement(time, "http://www.h-gis.org/hgis", "font");
		if (elems != null) {
			for (int i = 0; i < elems.getLength(); i++) {
				Element elem = (Element) elems.item(i);
				String name = getElementContent(elem,"./hgis:font-name/text()");
				String styleStr = getElementContent(elem,"./hgis:font-style/text()");
				int style = Utilities.getFontStyle(styleStr);
				// Size text such as 10pt has pt removed before parsing, giving 10; a plain 12
				// parses as is.
				int size = Integer.parseInt(getElementContent(elem, "./hgis:font-size/text()").replaceAll("pt", ""));

				// The Font is built from name, style and size only; the font-family text is not
				// used here.
				Font font = new Font(name,style,size);
				Color fontColor = getColor(getElementContent(elem, "./hgis:font-color/text()"));

				String group = getGroupAttrValue(elem);
				properties.setFont(font, group);
				properties.setFontColor(fontColor, group);
			}
		}
		// XPath string evaluation gives an empty string for a missing element, which the length
		// check treats as no setting.
		String selectedColor = getElementContent(time, "./hgis:selectedColor/text()");
		if(selectedColor != null && selectedColor.length() > 0) {
			properties.setSelectedColor(getColor(selectedColor));
		}
		String backgroundColor = getElementContent(time, "./hgis:backgroundColor/text()");
		if(backgroundColor != null && backgroundColor.length() > 0) {
			properties.setBackgroundColor(getColor(backgroundColor));
		}
		String detailFontName = getElementContent(time, "./hgis:detailFontName/text()");
		if(detailFontName != null && detailFontName.length() > 0)
		{properties.setDetailFontName(detailFontName);}

		String showGroupName = getElementContent(time, "./hgis:showGroupName/text()");
		if(showGroupName != null && showGroupName.length() > 0)
		{properties.setShowGroupName(Boolean.parseBoolean(showGroupName));}

		String layerHight = getElementContent(time, "./hgis:layerHight/text()");
		if(layerHight != null && layerHight.length() > 0)
		{properties.setLayerHeight(Integer.parseInt(layerHight));}

		// Only the first scaleSub or scaleMain element is used, and each is read only when
		// present.
		elems = getElement(time, "http://www.h-gis.org/hgis", "scaleSub");
		if (elems != null && elems.getLength() > 0) {
			Element elem = (Element) elems.item(0);
			PolygonTms scaleSub = new PolygonTms();
			scaleSub.setFillColor(getColor(getElementContent(elem,"./hgis:fillColor/text()")));
			scaleSub.setThin(Integer.parseInt(getElementContent(elem,"./hgis:thin/text()")));
			scaleSub.setLineColor(getColor(getElementContent(elem,"./hgis:lineColor/text()")));
			properties.setScaleSub(scaleSub);
		}
		elems = getElement(time, "http://www.h-gis.org/hgis", "scaleMain");
		if (elems != null && elems.getLength() > 0) {
			Element elem = (Element) elems.item(0);
			PolygonTms scaleMain = new PolygonTms();
			scaleMain.setFillColor(getColor(getElementContent(elem,"./hgis:fillColor/text()")));
			scaleMain.setThin(Integer.parseInt(getElementContent(elem,"./hgis:thin/text()")));
			scaleMain.setLineColor(getColor(getElementContent(elem,"./hgis:lineColor/text()")));
			properties.setScaleMain(scaleMain);
		}
		String dataReduction = getElementContent(time, "./hgis:dataReduction/text()");
		if(dataReduction != null && dataReduction.length() > 0)
		{properties.setDataReduction(Boolean.parseBoolean(dataReduction));}

		String dataReductionEnableRecordNum =
			getElementContent(time, "./hgis:dataReductionEnableRecordNum/text()");
		if(dataReductionEnableRecordNum != null && dataReductionEnableRecordNum.length() > 0) {
			properties.setDataReductionNum(Integer.parseInt(dataReductionEnableRecordNum));
		}
	}

	private Color getColor(String colorStr) {
		return Utilities.getColor(colorStr);
	}

	/**
	 * Returns all descendant elements with the given namespace and local name, in document order,
	 * as an empty list when none match.
	 */
	private NodeList getElement(Element elem, String namespace, String name) {
		NodeList nl = elem.getElementsByTagNameNS(namespace, name);
		if (nl != null) {
			return nl;
		}
		return null;
	}

	/**
	 * Leaves doc, records and the fragment unset; they must be loaded or set before use.
	 */
	public DatasetGtm() {}
	/**
	 * Keeps the project fragment for visibility and style updates; the dataset itself still has to
	 * be loaded.
	 */
	public DatasetGtm(Element fragmentOfProject) {
		this.fragmentOfProject = fragmentOfProject;
	}

	/**
	 * Localized prefix for the titles of search-result datasets, chosen from T2Map.LOCALE.
	 */
	private static String getPrefix() {
		if (T2Map.LOCALE.equals(Locale.JAPANESE))
			return "検索結果";
		else
			return "Search Results";
	}

	public DatasetGtm(String title, String layerType, Record[] records) throws DatasetException {
		// Titles the dataset as the prefix plus the given title in parentheses: under an English
		// locale, edo becomes Search Results(edo). The data format is set to XML for HuTime.
		this(getPrefix() + "(" + title + ")",layerType,"XML for HuTime",records);
	}

	/**
	 * Builds an in-memory dataset for the records by filling the gtm template with title, dates,
	 * format and layer type, then parsing it into doc. With null or empty records it returns at
	 * once, leaving doc and records null. A missing layer type falls back to DefaultLayer.
	 */
	public DatasetGtm(String title, String layerType, String dataFormat, Record[] records) throws DatasetException {
		if (records == null || records.length <= 0) {
			return;
		}
		if (layerType == null || layerType.length() <= 0) layerType = "DefaultLayer";
		// records must be set before the date lookups below, which scan them.
		this.records = records;

		/* gtm データセットファイル名を一意に生成 */
		String t = Utilities.escapeFileName(title);

		// Keeps at most 10 characters of the escaped title. The unique suffix lets two results
		// with the same title still get different file names.
		if (t.length() > 10) {
			t = t.substring(0, 10);
		}
		String newFilename = t + "_" +
		Utilities.getUniqueString();
		// path must be set before getDatasetXML runs, since the template embeds it in gt:filename.
		path = newFilename + ".gtm";

		String replaceKey[] =
			  {"-T2MAP_TITLE-","-T2MAP_DESC-","-T2MAP_DATE-",
				"-T2MAP_FORMAT-","-T2MAP_EARLY-","-T2MAP_LATE-","-T2MAP_LAYERTYPE-"};

		String sDate = "";
		// doc is still null here, so the start and end come only from the records. A non-null
		// result is cached, and later calls return it without reading gt:begin or gt:end. With no
		// dated records, the placeholder becomes an empty string.
		BigDecimal js = getStartDatetime();

		if(js != null) sDate = JulianGregorianDate.toGregorian(getStartDatetime(),"Z");
		String eDate = "";
		BigDecimal je = getEndDatetime();
		if(je != null) eDate = JulianGregorianDate.toGregorian(getEndDatetime(),"Z");

		// Parallel to replaceKey by index. The title fills both title and description. newFilename
		// is paired with -T2MAP_DATE-, a key the template does not contain, so find() skips it.
		String replace[] =
			{title,  title,  newFilename,  dataFormat,  sDate,  eDate,  layerType};

		String gtmXml = getDatasetXML();

		Pattern p2 = null;
		Matcher m = null;
		// Each key replaces only its first occurrence. Values are XML-escaped, so A&B lands as
		// A&amp;B. quoteReplacement stops a $ or backslash in a value from being read as a group
		// reference.
		for (int i = 0; i < replace.length; i++) {
			p2 = Pattern.compile(replaceKey[i]);
			m = p2.matcher(gtmXml);
			if (m.find())
				gtmXml = m.replaceFirst(Matcher.quoteReplacement(escapeXml(replace[i])));
		}
		DocumentBuilderFactory dbf =
					DocumentBuilderFactory.newInstance();
		// Namespace awareness is required because later XPath and getElementsByTagNameNS lookups
		// match by namespace URI.
		dbf.setNamespaceAware(true);

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format( "error.parser.configuration", rmgr.getString( "word.kensaku" )),e);
		}
		try {
			doc = db.parse(new InputSource(new StringReader(gtmXml)));
		} catch (SAXException e) {
			throw new DatasetException(rmgr.format( "error.sax", rmgr.getString( "word.kensaku" )),e);
		} catch (IOException e) {
			throw new DatasetException( rmgr.format( "error.io", rmgr.getString( "word.kensaku" )),e);
		}
	}

	/* XML テキストとして埋め込むための文字参照化 */
	static String escapeXml(String s) {
		// Null passes through unchanged.
		if (s == null) {
			return null;
		}
		// & is replaced first so the entities added for <, > and the quote are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Returns the gtm skeleton with -T2MAP_...- placeholders for the constructor to fill. Its
	 * hgis:time part holds a default style: one ungrouped polygon and font, a selection color,
	 * layer height 100, and data reduction off. Both the begin and end record fields point at
	 * datetime/from.
	 */
	private String getDatasetXML(){
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gt:gtm version=\"" + GTM.getVersion() + "\" xmlns:gt=\"http://www.h-gis.org/gt\" xmlns:hgis=\"http://www.h-gis.org/hgis\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		sb.append("<gt:metadata>\n");
		sb.append("<gt:dataVersion>1.0</gt:dataVersion>\n");
		sb.append("<gt:spatial>\n");
		sb.append("<gt:westBoundLongitude></gt:westBoundLongitude>\n");
		sb.append("<gt:eastBoundLongitude></gt:eastBoundLongitude>\n");
		sb.append("<gt:southBoundLatitude></gt:southBoundLatitude>\n");
		sb.append("<gt:northBoundLatitude></gt:northBoundLatitude>\n");
		sb.append("</gt:spatial>\n");
		sb.append("<gt:temporal>\n");
		sb.append("<gt:begin>-T2MAP_EARLY-</gt:begin>\n");
		sb.append("<gt:end>-T2MAP_LATE-</gt:end>\n");
		sb.append("</gt:temporal>\n");
		sb.append("<hgis:hgisMetadata version=\"" + GTM.getVersion() + "\">\n");
		sb.append("<hgis:title>-T2MAP_TITLE-</hgis:title>\n");
		sb.append("<hgis:identifier></hgis:identifier>\n");
		sb.append("<hgis:creater></hgis:creater>\n");
		sb.append("<hgis:description>-T2MAP_DESC-</hgis:description>\n");
		sb.append("</hgis:hgisMetadata>\n");
		sb.append("</gt:metadata>\n");
		sb.append("<gt:resource>\n");
		sb.append("<gt:filename>"+path+"</gt:filename>\n");
		sb.append("<gt:type>application/xml</gt:type>\n");
		sb.append("<gt:detaDefinition>-T2MAP_FORMAT-</gt:detaDefinition>\n");
		sb.append("<gt:spatial type=\"\">\n");
		sb.append("<gt:name></gt:name>\n");
		sb.append("<gt:projection></gt:projection>\n");
		sb.append("<gt:coordinate></gt:coordinate>\n");
		sb.append("<gt:latitudeField>location/x</gt:latitudeField>\n");
		sb.append("<gt:longitudeField>location/y</gt:longitudeField>\n");
		sb.append("</gt:spatial>\n");
		sb.append("<gt:temporal type=\"Term\">\n");
		sb.append("<gt:name></gt:name>\n");
		sb.append("<gt:calendar>Gregorian</gt:calendar>\n");
		sb.append("<gt:beginField>datetime/from</gt:beginField>\n");
		sb.append("<gt:endField>datetime/from</gt:endField>\n");
		sb.append("</gt:temporal>\n");
		sb.append("<gt:record>/records/record</gt:record>\n");
		sb.append("</gt:resource>\n");
		sb.append("<gt:application>\n");
		sb.append("<hgis:hgisApplications version=\"" + GTM.getVersion() + "\">\n");
		sb.append("<hgis:common>\n");
		sb.append("</hgis:common>\n");
		sb.append("<hgis:time version=\"" + GTM.getVersion() + "\">\n");
		sb.append("<hgis:layerType>-T2MAP_LAYERTYPE-</hgis:layerType>\n");
		sb.append("<hgis:polygon>\n");
		sb.append("<hgis:fillColor>255,200,0,0</hgis:fillColor>\n");
		sb.append("<hgis:thin>1</hgis:thin>\n");
		sb.append("<hgis:lineColor>0,0,0,0</hgis:lineColor>\n");
		sb.append("</hgis:polygon>\n");
		sb.append("<hgis:font>\n");
		sb.append("<hgis:font-family>sans-serif</hgis:font-family>\n");
		sb.append("<hgis:font-name>MS-ゴシック</hgis:font-name>\n");
		sb.append("<hgis:font-size>10pt</hgis:font-size>\n");
		sb.append("<hgis:font-color>0,0,0,0</hgis:font-color>\n");
		sb.append("<hgis:font-style>normal</hgis:font-style>\n");
		sb.append("</hgis:font>\n");
		sb.append("<hgis:selectedColor>255,0,0,0</hgis:selectedColor>\n");
		sb.append("<hgis:layerHight>100</hgis:layerHight>\n");
		sb.append("<hgis:dataReduction>false</hgis:dataReduction>\n");

		sb.append("</hgis:time>\n");
		sb.append("</hgis:hgisApplications>\n");
		sb.append("</gt:application>\n");
		sb.append("</gt:gtm>\n");

		return sb.toString();
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getDomDataset()
	 */
	public Document getDomDataset() {
		return doc;
	}

	/*
	 * データセットと全レコードのうち最も遅い終了日
	 * @see jp.dalrivex.gttime.data.DatasetIF#getEndDatetime()
	 */
	public BigDecimal getEndDatetime() throws DatasetException {
		// Computes once. It starts from gt:end when doc is set and the text is non-empty, then
		// raises the value to any later record end: gt:end converting to 100 with record ends 90
		// and 120 gives 120. A null result is not cached, so the scan repeats on the next call.
		if (endDate == null) {
			BigDecimal jdate = null;
			try {
				if (doc != null) {
					String date = getEndDateNode ().getTextContent();
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record[] records = getRecords();
				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						JulianDate jsd = records[i].getEndDatetime();
						if (jsd != null) {
							BigDecimal rdate = jsd.getDatetime();
							// BigDecimal.compareTo returns exactly 1 for greater. Values that
							// differ only in scale compare equal and do not replace the current
							// one.
							if (jdate == null || (rdate.compareTo(jdate)==1)) {
								jdate = rdate; /* より未来的な日付に更新 */
							}
						}
					}
				}
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(),e);
			}
			endDate = jdate;
		}
		return endDate;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getLayerType()
	 */
	public String getLayerType() {
		// Returns the cached value if set. Otherwise it reads hgis:layerType from the DOM, falling
		// back to DefaultLayer when the element is absent, and caches either result.
		if (layerType != null) {
			return layerType;
		}
		String layer = null;
		Element elem = getLayerTypeNode();
		if (elem != null) {
			layer = getLayerTypeNode().getTextContent();
		} else {
			layer = "DefaultLayer";
		}
		layerType = layer;
		return layer;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getPath()
	 */
	public String getPath() {
		return path;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#setPath(java.lang.String)
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getRecords()
	 */
	public Record[] getRecords() {
		return records;
	}

	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getRecords(java.lang.String)
	 */
	public Record[] getRecords(String group) {
		// Filters records by exact group name, keeping their order; no match gives an empty array.
		List<Record> list = new ArrayList<Record>();
		for (Record r : records) {
			if (r.getGroup().equals(group)) {
				list.add(r);
			}
		}
		return list.toArray(new Record[0]);
	}
	
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getRecords(java.math.BigDecimal, java.math.BigDecimal)
	 */
	public Record[] getRecords(BigDecimal s, BigDecimal e) {
		// Selects records overlapping the inclusive window s..e. A record with no dates is always
		// kept. With only a start, it is kept when it starts at or before e; with only an end,
		// when it ends at or after s. For s=10, e=20: 15–25 is kept, 25–30 is dropped, and an
		// end-only record ending at 5 is dropped.
		ArrayList<Record> v = new ArrayList<Record>();
		Record[] rs;
		int al = records.length;
		for (int i = 0; i < al; i++) {
			boolean doAdd = false;
			JulianDate jsdate = records[i].getStartDatetime();
			JulianDate jedate = records[i].getEndDatetime();
			if (jsdate == null && jedate == null) {
				/* 双方無しの場合も追加する */
				doAdd = true;
			}
			else if(jedate == null
				&& (e.compareTo(jsdate.getDatetime()) >= 0)) {
				/* 終了日がnull 
				*　　  開始日がレイヤーの終了日より前 
				*/
				doAdd = true;
			}
			else if (jsdate == null
				&& (s.compareTo(jedate.getDatetime()) <= 0)) {
				/* 開始日がnull 
				*　　  終了日がレイヤーの開始日より後 
				*/
				doAdd = true;
			}
			else if (jsdate != null && (e.compareTo(jsdate.getDatetime()) >= 0)
				&& (s.compareTo(jedate.getDatetime()) <= 0)) {
				/* レコード内がスライド範囲にかかってればいい */
				doAdd = true;
			}
			if(doAdd) v.add(records[i]);
		}
		rs = new Record[v.size()];
		rs = v.toArray(rs);
		return rs;
	}
	
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getHitRecords()
	 */
	public Record[] getHitRecords() {
		// Keeps records whose isHit flag is set, in their original order.
		ArrayList<Record> v = new ArrayList<Record>();
		Record[] rs;
		int al = records.length;
		for (int i = 0; i < al; i++) {
			if(records[i].isHit()) v.add(records[i]);
		}
		rs = new Record[v.size()];
		rs = v.toArray(rs);
		return rs;
	}
	
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getStartDatetime()
	 */
	public BigDecimal getStartDatetime() throws DatasetException {
		// Mirror of getEndDatetime: starts from gt:begin and lowers the value to the earliest
		// record start. A null result is not cached.
		if (startDate == null) {
			BigDecimal jdate = null;
			try {
				if (doc != null) {
					String date = getBeginDateNode().getTextContent();
					if (date != null && date.length() > 0) {
						jdate = JulianGregorianDate.toJulian(date);
					}
				}
				Record[] records = getRecords();
				if (records != null) {
					for (int i = 0; i < records.length; i++) {
						JulianDate jsd = records[i].getStartDatetime();
						if (jsd != null) {
							BigDecimal rdate = jsd.getDatetime();
							if (jdate == null || (rdate.compareTo(jdate)==-1)) {
								jdate = rdate; /* より古い日付に更新 */
							}
						}
					}
				}
			} catch (ISO8601Exception e) {
				throw new DatasetException(e.getMessage(),e);
			}
			startDate = jdate;
		}
		return startDate;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getTitle()
	 */
	public String getTitle() {
		// Reads and caches the hgis:title text from doc.
		if (title == null) {
			title = getTitleNode().getTextContent();
		}
		return title;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#hasRecords()
	 */
	public boolean hasRecords() {
		if (records != null && records.length > 0) {
			return true;
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#loadDataset(jp.dalrivex.gttime.plugin.OpenPlugin, java.lang.String, java.lang.String)
	 */
	public void loadDataset(OpenPlugin op, String path, String base) throws DatasetException {
		// Uses the dataset path as its own unique path.
		loadDataset(op, path, base, path);
	}
	public String getAbsolutePath() {
		return absolutePath;
	}
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}


	/**
	 * Loads a gtm file through the plugin. datasetPath locates the file actually read, while
	 * uniquePath becomes path and absolutePath. After parsing, the first hgis:time fills
	 * properties unless they were already set. The record file named in gt:filename is then
	 * resolved against the gtm file's directory and loaded through setRecords.
	 */
	public void loadDataset(OpenPlugin op, String datasetPath, String base, String uniquePath) throws DatasetException {
		log.debug("loadDataset");
		// A name ending in tmm has .tmm replaced by .gtm, so a.tmm is stored as a.gtm.
		if (uniquePath.endsWith("tmm")) {
			uniquePath=uniquePath.replaceAll(".tmm", ".gtm");
		}
		this.path = uniquePath;
		absolutePath = op.getAbsolutePath(uniquePath,base);

		String realPath = op.getAbsolutePath(datasetPath,base);
		rdfBase = realPath;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Entity expansion, external entities and external DTD loading are switched off, so
		// parsing reads only the dataset stream.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new DatasetException(rmgr.format( "error.parser.configuration", ""),e);
		}
		try {
			doc = builder.parse(op.getDatasetInputStream(realPath));

			NodeList time = doc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "time");
			// Properties already supplied by a caller take priority over the file's own style.
			if (getProperties() == null && time.getLength() > 0){
				setProperties((Element)time.item(0));
			}

		} catch (SAXException e) {
			throw new DatasetException(rmgr.format( "error.sax", realPath),e);
		} catch (IOException e) {
			throw new DatasetException(rmgr.format( "error.io",realPath),e);
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(),e);
		}

		if (!absolutePath.startsWith("http://") && !absolutePath.startsWith("https://")) {
			base= absolutePath.substring(0,absolutePath.lastIndexOf(File.separator));
		} else {
			base= absolutePath.substring(0,absolutePath.lastIndexOf("/")+1);
		}
		log.info(op + " :: " + getFileNameNode() + " :: " + base);
		// The gt:filename text is resolved against that directory, so a bare name like rec.xml
		// means a file next to the gtm.
		String recordFilePath = op.getAbsolutePath(getFileNameNode().getTextContent(),base);
		setRecords(op, recordFilePath);

	}
	/**
	 * The gt:detaDefinition text tells the plugin how to read the record file. The group list is
	 * taken from the plugin right after it has returned the records.
	 */
	private void setRecords(OpenPlugin op, String realPath) throws DatasetException {
		log.debug(realPath);
		try {
			String format = getRecordFormatNode().getTextContent();
			records = op.getRecords(realPath,format);
			setGroups(op.getGroups());
		} catch (OpenPluginException e) {
			throw new DatasetException(e.getMessage(),e);
		}
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#setDomDataset(org.w3c.dom.Document)
	 */
	public void setDomDataset(Document doc) {
		this.doc = doc;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#setLayerType(java.lang.String)
	 */
	public void setLayerType(String layerType) {
		this.layerType = layerType;
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#setTitle(java.lang.String)
	 */
	public void setTitle(String title) {
		// Updates both the cache and the DOM title node, so later DOM-based work such as getModel
		// sees the new title.
		this.title = title;
		getTitleNode().setTextContent(title);
	}
	public String toString() {
		return getTitle();
	}

	/**
	 * These lookups run absolute XPaths against doc and return null when the element is missing.
	 */
	private Element getTitleNode() {
		return getElement("/gt:gtm/gt:metadata/hgis:hgisMetadata/hgis:title");
	}
	private Element getLayerTypeNode() {
		return getElement("/gt:gtm/gt:application/hgis:hgisApplications/hgis:time/hgis:layerType");
	}
	private Element getBeginDateNode() {
		return getElement("/gt:gtm/gt:metadata/gt:temporal/gt:begin");
	}
	private Element getEndDateNode() {
		return getElement("/gt:gtm/gt:metadata/gt:temporal/gt:end");
	}
	private Element getRecordFormatNode() {
		return getElement("/gt:gtm/gt:resource/gt:detaDefinition");
	}
	private Element getFileNameNode() {
		return getElement("/gt:gtm/gt:resource/gt:filename");
	}
	/**
	 * Compiles the expression on each call, with the gt and hgis prefixes resolved below. An
	 * invalid expression is logged and yields null, as does no match.
	 */
	private Element getElement(String xpathStr) {
		Element elem = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new GtmNamespaceContext());
			XPathExpression expr = xpath.compile(xpathStr);
			elem = (Element)expr.evaluate(doc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.",e);
		}
		return elem;
	}
	/**
	 * Evaluates relative to elem and returns the string value. A missing node gives an empty
	 * string; only an invalid expression gives null, after logging.
	 */
	private String getElementContent(Element elem, String xpathStr) {
		String str = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(new GtmNamespaceContext());
			XPathExpression expr = xpath.compile(xpathStr);
			str = (String)expr.evaluate(elem, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.",e);
		}
		return str;
	}
	/**
	 * Resolves the gt, hgis and xml prefixes used in this class's XPath strings; any other prefix
	 * maps to the empty namespace. XPath evaluation here needs only prefix-to-URI lookups, so the
	 * reverse lookups throw.
	 */
	private class GtmNamespaceContext implements NamespaceContext {
		@Override
		public String getNamespaceURI(String prefix) {
			if (prefix == null) throw new NullPointerException("Null prefix");
			if ("gt".equals(prefix)) return "http://www.h-gis.org/gt";
			else if ("hgis".equals(prefix)) return "http://www.h-gis.org/hgis";
			else if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
			return "";
		}
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
		public Iterator getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
	}
	/**
	 * Reads hgis:isVisible anywhere under the project fragment. With several, the first wins after
	 * a warning; with none, the dataset counts as visible.
	 */
	public boolean isVisible() {
		NodeList nl = fragmentOfProject.getElementsByTagNameNS("http://www.h-gis.org/hgis", "isVisible");
		if(nl.getLength() == 1){
			return Boolean.parseBoolean(nl.item(0).getTextContent());
		}else if(nl.getLength() > 1){
			log.warn("incorrect number of isVisible element");
			return Boolean.parseBoolean(nl.item(0).getTextContent());
		}
		else {
			log.warn("incorrect number of isVisible element");
			return true;
		}
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// Writes the flag into the first isVisible element. When there is none, nothing is created
		// and only an error is logged.
		NodeList nl = fragmentOfProject.getElementsByTagNameNS("http://www.h-gis.org/hgis", "isVisible");
		if(nl.getLength() == 1){
			nl.item(0).setTextContent(Boolean.toString(visible));
		}else if(nl.getLength() > 1){
			log.warn("incorrect number of isVisible element");
			nl.item(0).setTextContent(Boolean.toString(visible));
		}
		else{
			log.error("incorrect number of isVisible element");
		}
	}
	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.data.DatasetIF#getRecordPath()
	 */
	public String getRecordPath() {
		// Returns the gt:filename text, or an empty string when it is missing or the expression
		// fails. It uses XMLUtil's namespace context rather than the inner one.
		String path = "";
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			XPathExpression expr = xpath.compile("/gt:gtm/gt:resource/gt:filename/text()");
			path = (String)expr.evaluate(getDomDataset(), XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.",e);
		}
		return path;
	}
	/**
	 * Reads gt:dataVersion, which is 1.0 in datasets built from the template; the result is empty
	 * when the element is absent.
	 */
	public String getGtmVersion() {
		String v = "";
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
			XPathExpression expr = xpath.compile("/gt:gtm/gt:metadata/gt:dataVersion/text()");
			v = (String)expr.evaluate(getDomDataset(), XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			log.fatal("not valid xpath.",e);
		}
		return v;
	}

	/**
	 * Returns the gt:metadata element of doc, or null when absent.
	 */
	public Element getMetadataNode() {
		return getElement ("/gt:gtm/gt:metadata");
	}
}
