/*
 * Draws one dataset as a horizontal layer of a time panel. init takes the dataset from a tree
 * node, lets the subclass load its style through the XPath readers below, builds the right-click
 * menu, sizes the layer and then calls initLayer. When the time range changes, valueChanged shows
 * a quick frame by shifting or stretching the cached plot image, and it schedules a full redraw
 * for 100 ms after the last change. A full redraw renders paintLayer into an offscreen image, and
 * while it does, subclasses register RecordPlot shapes that mouseMoved later hit-tests. Records
 * sit in four buckets by which of their dates are missing, and getProcRecordPlot picks the ones
 * near the visible range by using two sentinel plots placed just outside it.
 */
package jp.dalrivex.gttime.plugin;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProperties;
import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;
import jp.dalrivex.gttime.TimePanel;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Location;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.UTMPoint;
import jp.dalrivex.gttime.data.property.LineGts;
import jp.dalrivex.gttime.data.property.LineIF;
import jp.dalrivex.gttime.data.property.PolygonGts;
import jp.dalrivex.gttime.data.property.PolygonIF;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.data.property.SymbolGts;
import jp.dalrivex.gttime.data.property.SymbolIF;
import jp.dalrivex.gttime.layer.LayerPopupMenu;
import jp.dalrivex.gttime.layer.ResizeHeightDialog;
import jp.dalrivex.gttime.layer.ResizeLine;
import jp.dalrivex.gttime.layer.TimeDurationSelector;
import jp.dalrivex.gttime.plugin.layer.NumericLayerPlugin;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.tree.TreeCheckNode;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class LayerPlugin extends TimePanel implements Plugin, MouseMotionListener, MouseListener {

	/**
	 * Orders records whose end date is missing by their start date. The COMP_START sentinel sorts
	 * before every record, so a subSet that starts at it reaches the earliest starts. Ties return
	 * 1, so two records with the same date never count as duplicates and both stay in the set.
	 */
	public class RecordComparatorNullEnd implements Comparator<RecordPlot> {

		public int compare(RecordPlot o1, RecordPlot o2) {
			BigDecimal v1 = o1.jdStart.getDatetime();
			BigDecimal v2 = o2.jdStart.getDatetime();
			int r = v1.compareTo(v2);
			// When both sentinels meet, their own start dates are compared (current min minus one
			// against current max), so the start sentinel normally comes first.
			if(o1.title != null && o1.title.equals(COMP_START) &&
					o2.title != null && o2.title.equals(COMP_END)) {
				if(r == 0) {
					r = 1;
				}
				return r;
			}
			if(o1.title != null && o1.title.equals(COMP_START)) {
				return -1;
			}
			if(o2.title != null && o2.title.equals(COMP_START)) {
				return 1;
			}
			if(r == 0) r = 1;
			return r;
		}
		
	}

	/**
	 * Orders records whose start date is missing by their end date. The COMP_END sentinel sorts
	 * after every record, so a subSet that ends at it reaches the latest ends, and ties again
	 * become 1.
	 */
	public class RecordComparatorNullStart implements Comparator<RecordPlot> {

		public int compare(RecordPlot o1, RecordPlot o2) {
			BigDecimal v1 = o1.jdEnd.getDatetime();
			BigDecimal v2 = o2.jdEnd.getDatetime();
			int r = v1.compareTo(v2);
			//先頭と終端のダミーはどっちかを一致と認定
			if(o1.title != null && o1.title.equals(COMP_START) &&
					o2.title != null && o2.title.equals(COMP_END)) {
				if(r == 0) {
					r = 1;
				}
				return r;
			}
			if(o1.title != null && o1.title.equals(COMP_END)) {
				return 1;
			}
			if(o2.title != null && o2.title.equals(COMP_END)) {
				return -1;
			}
			if(r == 0) r = 1;
			return r;
		}
		
	}

	/**
	 * Orders records that have both dates by start date, with ties returned as 1. The sentinels
	 * compare by overlap instead. For example, with the view starting at 100, the start sentinel's
	 * start is 99. A record running 50 to 120 gives 99 against 120, so the sentinel sorts first
	 * and the record counts as reaching into the view. A record running 50 to 80 gives 99 against
	 * 80, so the sentinel sorts after it.
	 */
	public class RecordComparatorStart implements Comparator<RecordPlot> {

		public int compare(RecordPlot o1, RecordPlot o2) {
			// A plot without a start cannot be placed, so it is simply reported as the smaller
			// one.
			if(o1.jdStart == null || o2.jdStart == null) {
				return -1;
			}
			BigDecimal v1 = o1.jdStart.getDatetime();
			BigDecimal v2 = o2.jdStart.getDatetime();
			if(o1.title != null && o1.title.equals(COMP_START)) {
				int r = v1.compareTo(v2);
				// BigDecimal.compareTo returns only -1, 0 or 1, so r == 1 means the sentinel
				// starts after this record. Only then does the record's end decide the order.
				if(r == 1 && o2.jdEnd != null) {
					v2 = o2.jdEnd.getDatetime();
					int f = v1.compareTo(v2);
					if(f == 0) f = 1;
					return f;
				} else {
					return -1;
				}
			}
			else if(o1.title != null && o1.title.equals(COMP_END)) {
				int f = v1.compareTo(v2);
				if(f == 0) f = 1;
				return f;
			}
			else if(o2.title != null && o2.title.equals(COMP_START)) {
				int r = v1.compareTo(v2);
				if(r == -1 && o1.jdEnd != null) {
					v1 = o1.jdEnd.getDatetime();
					int f = v1.compareTo(v2);
					if(f == 0) f = 1;
					return f;
				} else {
					return 1;
				}
			}
			else if(o2.title != null && o2.title.equals(COMP_END)) {
				int f = v1.compareTo(v2);
				if(f == 0) f = 1;
				return f;
			}
			else {
				int f = v1.compareTo(v2);
				if(f == 0) f = 1;
				return f;
			}
		}
		
	}

	private static Log log = LogFactory.getLog(LayerPlugin.class);
	/**
	 * Supplies the localized texts for the menu items and for the title suffix that marks reduced
	 * records.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(LayerPlugin.class, T2Map.LOCALE);
	
	protected Map<String,Object> groups = new HashMap<String,Object>();
	
	/**
	 * Assigned from the tree node's user object in init or initForPrint. Nearly every method below
	 * reads its properties, so none of them may run before one of those two calls.
	 */
	protected DatasetIF dataset;
	public DatasetIF getDataset(){
		return dataset;
	}
	
	/**
	 * Called last in init and initForPrint, after properties, menu and sizes are already in place.
	 */
	public abstract void initLayer();
	
	/**
	 * During a full redraw this receives the offscreen image's graphics. After setPaintAsNotImage
	 * it receives the component's own graphics.
	 */
	public abstract void paintLayer(Graphics g);
	
	/**
	 * Called from init and initForPrint right after dataset is assigned. The set...Properties
	 * readers below depend on that order, because getProperties reads dataset.
	 */
	protected abstract void setLayerProperties();
	
	public abstract ImageIcon getIcon();
	
	public abstract String getName();
	
	public abstract String getPluginName();
	
	public abstract String getStyleName();
	
	public abstract BaseLayerPluginPreferences getLayerPluginPreferencesDialog();
	
	/**
	 * Browser path read from the application properties. RecordPlot hands it on through
	 * getBrowser.
	 */
	protected String browser = T2Map.properties.getProperty("jp.dalrivex.gttime.plugin.LayerPlugin.WEBBROWSER_PATH");
	
	/**
	 * True while the pointer is in the bottom-edge band of a resizable layer, so that a drag
	 * changes the height. It is cleared when the pointer leaves the band or the button is
	 * released.
	 */
	private boolean resize = false;
		
	/**
	 * Built in init only. After initForPrint it stays null, so the menu methods need init to have
	 * run.
	 */
	protected LayerPopupMenu popupMenu;

	/**
	 * This field is static, so setMinHeight and initForPrint change the height floor for every
	 * layer, not just this one. It starts at 70 px.
	 */
	private static int MIN_HEIGHT = 70;
	
	/**
	 * Registers the panel as its own mouse listener, so the hover, drag and popup handlers below
	 * receive this layer's events.
	 */
	public LayerPlugin(){
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	private String getBasePathForStyleProperties() {
		return "/gt:gtm/hgis:hgisApplications/hgis:time[@xsi:type='" + getStyleName() + "']";
	}
	
	public PropertiesIF getProperties() {
		return dataset.getProperties();
	}

	public T2MapProperties getT2MapProperties() {
		return T2Map.properties;
	}

	/**
	 * Reads every hgis:polygon element under the style block, builds a polygon style from its fill
	 * color, line width and line color, and stores it under the given group. A null node list
	 * leaves the properties as they are.
	 */
	protected void setPolygonProperties(String _group) throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:polygon");
		if (nl == null) return;
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String polygonColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
			String polygonThin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String polygonLineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			PolygonIF polygon = new PolygonGts();
			polygon.setFillColor(Utilities.getColor(polygonColor));
			// The width text must be an integer once trimmed. Any other text makes
			// Integer.parseInt throw NumberFormatException, which is unchecked and not covered by
			// the throws clause.
			polygon.setThin(Integer.parseInt(polygonThin.trim()));
			polygon.setLineColor(Utilities.getColor(polygonLineColor));
			properties.setPolygon(polygon, _group);
		}
	}

	/**
	 * Works like setPolygonProperties, but for hgis:line elements, which carry only a width and a
	 * line color.
	 */
	protected void setLineProperties(String _group) throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:line");
		if (nl == null) return;
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String lineThin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String lineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			LineIF line = new LineGts();
			line.setLineColor(Utilities.getColor(lineColor));
			// Unlike the other readers, this width is parsed without trim, so the element must
			// hold bare digits.
			line.setThin(Integer.parseInt(lineThin));
			properties.setLine(line, _group);
		}
	}

	/**
	 * Reads each hgis:symbol element, which holds the symbol type, size, fill color, line width
	 * and line color. Size and width must both be integer text.
	 */
	protected void setSymbolProperties(String _group) throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:symbol");
		if (nl == null) return;
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String symbolType = XMLUtil.getValue(elem, "hgis:symbol/text()", XMLUtil.getGtsNsContext());
			String symbolSize = XMLUtil.getValue(elem, "hgis:size/text()", XMLUtil.getGtsNsContext());
			String symbolColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
			String symbolThin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String symbolLineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			SymbolIF symbol = new SymbolGts();
			symbol.setSymbol(symbolType);
			symbol.setSize(Integer.parseInt(symbolSize.trim()));
			symbol.setFillColor(Utilities.getColor(symbolColor));
			symbol.setThin(Integer.parseInt(symbolThin.trim()));
			symbol.setLineColor(Utilities.getColor(symbolLineColor));
			properties.setSymbol(symbol, _group);
		}
	}

	/**
	 * Builds one Font for each hgis:font element. The family name is passed as given, the style
	 * text is mapped by Utilities.getFontStyle, and the size must be integer text.
	 */
	protected void setFontProperties(String _group) throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:font");
		if (nl == null) return;
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String fontFamily = XMLUtil.getValue(elem, "hgis:font-family/text()", XMLUtil.getGtsNsContext());
			XMLUtil.getValue(elem, "hgis:font-name/text()", XMLUtil.getGtsNsContext());
			String fontSize = XMLUtil.getValue(elem, "hgis:font-size/text()", XMLUtil.getGtsNsContext());
			String fontStyle = XMLUtil.getValue(elem, "hgis:font-styl/text()", XMLUtil.getGtsNsContext());
			Font font = new Font(fontFamily, Utilities.getFontStyle(fontStyle), Integer.parseInt(fontSize.trim()));
			properties.setFont(font, _group);
		}
	}

	/**
	 * Reads the same hgis:font elements as setFontProperties but stores only their font-color,
	 * under the same group.
	 */
	protected void setFontColorProperties(String _group) throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:font");
		if (nl == null) return;
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element)nl.item(i);
			String fontColor = XMLUtil.getValue(elem, "hgis:font-color/text()", XMLUtil.getGtsNsContext());
			properties.setFontColor(Utilities.getColor(fontColor), _group);
		}
	}

	/**
	 * Reads a single value rather than a list. getHighLightColor returns the result and falls back
	 * to blue when it is unset.
	 */
	protected void setSelectedColorProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String selectedColor = p.getStyleValue(prefix + "/hgis:selectedColor/text()");
		properties.setSelectedColor(Utilities.getColor(selectedColor));
	}

	protected void setBackgroundColorProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String backgroundColor = p.getStyleValue(prefix + "/hgis:backgroundColor/text()");
		properties.setBackgroundColor(Utilities.getColor(backgroundColor));
	}

	/**
	 * The height is set only when the text is present and not blank, so a style without it keeps
	 * whatever height the properties already hold.
	 */
	protected void setLayerHeightProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String layerHight = p.getStyleValue(prefix + "/hgis:layerHight/text()");
		if(layerHight != null && !layerHight.trim().equals("")) {
			properties.setLayerHeight(Integer.parseInt(layerHight.trim()));
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for the text true in any case. Missing or other text
	 * turns reduction off.
	 */
	protected void setDataReductionProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String dataReduction = p.getStyleValue(prefix + "/hgis:dataReduction/text()");
		properties.setDataReduction(Boolean.parseBoolean(dataReduction));
	}

	/**
	 * The value must be present: a null result makes trim throw NullPointerException.
	 */
	protected void setDataReductionNumProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String dataReductionEnableRecordNum = p.getStyleValue(prefix + "/hgis:dataReductionEnableRecordNum/text()");
		properties.setDataReductionNum(Integer.parseInt(dataReductionEnableRecordNum.trim()));
	}

	/**
	 * Like the record count above, this value must be present, because trim is called on it
	 * directly.
	 */
	protected void setDetailFontNameProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String detailFontName = p.getStyleValue(prefix + "/hgis:detailFontName/text()");
		properties.setDetailFontName(detailFontName.trim());
	}

	/**
	 * A missing or empty value is stored as false rather than left unset.
	 */
	protected void setShowGroupNameProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String showGroupName = p.getStyleValue(prefix + "/hgis:showGroupName/text()");
		if(showGroupName != null && showGroupName.length() > 0) {
			properties.setShowGroupName(Boolean.parseBoolean(showGroupName.trim()));
		} else {
			properties.setShowGroupName(false);
		}
	}

	/**
	 * Builds the polygon style for the main scale from the hgis:scaleMain children. Its width must
	 * be integer text.
	 */
	protected void setScaleMainProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String scaleMainColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:fillColor/text()");
		String scaleMainThin = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:thin/text()");
		String scaleMainLineColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:lineColor/text()");
		PolygonIF scaleMain = new PolygonGts();
		scaleMain.setFillColor(Utilities.getColor(scaleMainColor));
		scaleMain.setThin(Integer.parseInt(scaleMainThin.trim()));
		scaleMain.setLineColor(Utilities.getColor(scaleMainLineColor));
		properties.setScaleMain(scaleMain);
	}

	/**
	 * Same as setScaleMainProperties, but for the hgis:scaleSub children.
	 */
	protected void setScaleSubProperties() throws XPathExpressionException {
		PropertiesIF properties = getProperties();
		T2MapProperties p = getT2MapProperties();
		String prefix = getBasePathForStyleProperties();
		String scaleSubColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:fillColor/text()");
		String scaleSubThin = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:thin/text()");
		String scaleSubLineColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:lineColor/text()");
		PolygonIF scaleSub = new PolygonGts();
		scaleSub.setFillColor(Utilities.getColor(scaleSubColor));
		scaleSub.setThin(Integer.parseInt(scaleSubThin.trim()));
		scaleSub.setLineColor(Utilities.getColor(scaleSubLineColor));
		properties.setScaleSub(scaleSub);
	}
	
	/**
	 * Size at the last full plot. paintComponent compares the current size against these to decide
	 * whether the cached image is stale.
	 */
	private int previouseWidth = 0;
	private int previouseHeight = 0;
	/**
	 * Filled by RecordPlot.addShape while paintLayer runs and cleared before each full plot.
	 * mouseMoved hit-tests against it.
	 */
	protected ArrayList<RecordPlot> shapes = new ArrayList<RecordPlot>();
	/**
	 * Rebuilt on every mouse move with all plots under the pointer, and emptied when the pointer
	 * leaves the layer.
	 */
	private ArrayList<RecordPlot> mouseOveredRecords = new ArrayList<RecordPlot>();
	protected Image highLightImage = null;
	
	public ArrayList<RecordPlot> getMouseOveredRecords() {
		return mouseOveredRecords;
	}
	
	public Image getHighLightImage() {
		return highLightImage;
	}
	
	/**
	 * Uses the style's selected color when the properties and the color are both set, and blue
	 * otherwise.
	 */
	public Color getHighLightColor() {
		PropertiesIF properties = dataset.getProperties();
		if(properties != null) {
			Color hColor = properties.getSelectedColor();
			if(hColor != null) {
				return hColor;
			}
		}
		return Color.BLUE;
	}
	
	private boolean isWidthChanged() {
		if(previouseWidth!=getWidth()) return true;
		return false;		
	}
	
	private boolean isHeightChanged() {
		if(previouseHeight!=getHeight()) return true;
		return false;
	}
	
	/**
	 * The preferred width of 0 and the very large maximum width leave the width to the layout and
	 * pin only the height. The height is also written into the dataset's properties, and
	 * applyStyleChanges is called with this plugin's and style's names.
	 */
	private void resizeHeight(int m) {
		setPreferredSize(new Dimension(0,m));
		setMaximumSize(new Dimension(20000000,m));
		dataset.getProperties().setLayerHeight(m);
		dataset.applyStyleChanges(getPluginName(), getStyleName());
	}
	
	/**
	 * The new height is the pointer's y plus one, but never below MIN_HEIGHT. With a floor of 70,
	 * a drag to y = 50 gives 70 and a drag to y = 120 gives 121.
	 */
	public void mouseDragged(MouseEvent e){
		if(resize && MIN_HEIGHT<e.getY()+1) {
			resizeHeight(e.getY() + 1);
		} else if(resize && MIN_HEIGHT>=e.getY()+1) {
			resizeHeight(MIN_HEIGHT);
		}
	}
	
	/**
	 * Because MIN_HEIGHT is static, the new floor also applies to every other layer, including the
	 * clamps in init and the resize dialog.
	 */
	protected void setMinHeight(int height) {
		MIN_HEIGHT = height;
	}
	
	protected int getMinHeight() {
		return MIN_HEIGHT;
	}
	
	/**
	 * Two jobs: hit-test the registered plot shapes to set the hand cursor and the hovered list,
	 * then decide whether the pointer is near the bottom edge for resizing.
	 */
	public void mouseMoved(MouseEvent e){
		JRootPane root = SwingUtilities.getRootPane(this);
		mouseOveredRecords.clear();
		int x = e.getX();
		int y = e.getY();
		boolean hasMouseOver = false;
		for(int i=0; i<shapes.size(); i++){
			RecordPlot shape = shapes.get(i);
			// Every shape containing the point is collected, so overlapping plots are all
			// reported.
			if(shape.contains(x,y)){
				hasMouseOver = true;
				mouseOveredRecords.add(shape);
			}
		}
		if(hasMouseOver){
			root.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}else{
			root.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		// The band spans 10 px on each side of the bottom edge. For a 100 px layer that is y from
		// 90 to 110, so during a drag the band reaches below the panel. A TimeDurationSelector and
		// a ResizeLine must be registered as motion listeners, or the getters return null here.
		if(getHeight() - 10<=e.getY() && e.getY()<=getHeight() + 10){
			getTimeDurationSelector().setEnabled(false);
			getResizeLine().setEnabled(true);
			getResizeLine().setMinimumHeight(getMinHeight());
			if(isResizable()){
				resize = true;
				// The resize cursor is set only over the default cursor, so the hand cursor over a
				// record takes precedence.
				if(root.getCursor().getType()==Cursor.DEFAULT_CURSOR){
					root.setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
				}
			}
		}else{
			getTimeDurationSelector().setEnabled(true);
			getResizeLine().setEnabled(false);
			resize = false;
			// Only the resize cursor is reset, so a hand cursor chosen above survives.
			if(root.getCursor().getType()==Cursor.N_RESIZE_CURSOR){
				root.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	private TimeDurationSelector timeDurationSelector = null;
	/**
	 * Looks up the first registered motion listener of this type and caches it. When none is found
	 * it returns null and searches again on the next call.
	 */
	public TimeDurationSelector getTimeDurationSelector() {
		if(timeDurationSelector==null){
			MouseMotionListener[] listeners = getMouseMotionListeners();
			for(int i=0; i<listeners.length; i++ ){
				if(listeners[i] instanceof TimeDurationSelector){
					timeDurationSelector = (TimeDurationSelector)listeners[i];
					break;
				}
			}
		}
		return timeDurationSelector;
	}
	
	private ResizeLine resizeLine = null;
	/**
	 * Same lazy lookup as getTimeDurationSelector, but for the ResizeLine listener.
	 */
	private ResizeLine getResizeLine(){
		if(resizeLine==null){
			MouseMotionListener[] listeners = getMouseMotionListeners();
			for(int i=0; i<listeners.length; i++ ){
				if(listeners[i] instanceof ResizeLine){
					resizeLine = (ResizeLine)listeners[i];
					break;
				}
			}
		}
		return resizeLine;
	}	
	
	/**
	 * x of the last popup opening in layer pixels, kept for menu actions that need the clicked
	 * time.
	 */
	public int popupPosX = 0;
	
	public void mouseClicked(MouseEvent e){
		if(SwingUtilities.isRightMouseButton(e)){
			showPopupMenu(e);
		}
		
		log.debug("mouseClicked x="+e.getX()+" y="+e.getY());
	}

	
	/**
	 * fromTree is set to false because this opening comes from the layer itself. The measure item
	 * is shown only when the time under the click, converted with the current range, lies in a
	 * selected duration.
	 */
	public void showPopupMenu(MouseEvent e) {
		popupMenu.fromTree = false;
		popupPosX = e.getX();
		popupMenu.setVisibleMeasureMenuItem(
				getTimeDurationSelector().isOnSelected(pixelToJulian(popupPosX, data.getCurrentMin(), data.getCurrentMax())));
		popupMenu.show(this, e.getX(), e.getY());	
	}
	
	public void mouseEntered(MouseEvent e){
	}
	
	/**
	 * Clears the hovered list and resets the cursor, so a hand or resize cursor does not remain
	 * outside the layer.
	 */
	public void mouseExited(MouseEvent e){
		mouseOveredRecords.clear();
		JRootPane root = SwingUtilities.getRootPane(this);
		root.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	public void mousePressed(MouseEvent e){
		int x = e.getX();
		int y = e.getY();
		log.debug("MouseClicked : "+x+" : "+y);
	}
	
	/**
	 * Ends a resize drag. updateUI makes the new preferred size take effect in the layout.
	 */
	public void mouseReleased(MouseEvent e) {
		JRootPane root = SwingUtilities.getRootPane(this);
		if(root.getCursor().getType()==Cursor.N_RESIZE_CURSOR){
			root.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		if(resize) {
			resize = false;
			updateUI();
		}
	}
	
	
	/**
	 * java.util.Timer runs its tasks on its own background thread, so the delayed redraw below
	 * starts there rather than on the Swing event thread.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask = null;
	/**
	 * With this true, range changes get a quick approximate frame plus a delayed full redraw; with
	 * it false, only the direct hand-off.
	 */
	private boolean delayPaint = true;
	/**
	 * Makes the next repaint-mode paint rebuild the plot image and the shapes even when the size
	 * and properties are unchanged.
	 */
	protected boolean forcePaint = false;
	protected TreeCheckNode node;
	
	public void setForcePaint() {
		forcePaint = true;
	}
	
	/**
	 * forcePaint is set first, and only the repaint-mode branch of paintComponent clears it. The
	 * quick move or resize frames therefore leave it set, so the delayed repaint always rebuilds
	 * the image.
	 */
	public void valueChanged() {
		forcePaint = true;
		// A layer with no visible width does nothing beyond marking itself for a full redraw.
		if(getVisibleRect().getWidth() > 0.0D) {
			TimeAxisIF data = getData();
			
			// Before the first plot there is no previous range, so the current one is used and
			// both comparisons below give 0.
			if(prevStart == null) prevStart = data.getCurrentMin();
			if(prevEnd == null) prevEnd = data.getCurrentMax();
			
			// s and e say whether the visible start and end differ from the range the cached image
			// was drawn for.
			int s = data.getCurrentMin().compareTo(prevStart);
			int e = data.getCurrentMax().compareTo(prevEnd);
			
			if(delayPaint) {
				// Each change cancels the pending task, so a burst of changes, such as a drag,
				// ends in a single full redraw 100 ms after the last one.
				if(timerTask != null) {
					timerTask.cancel();
					timer.purge();
					timerTask = null;
				}
				timerTask = new TimerTask() {
					public void run() {
						paintMode = PAINT_MODE_REPAINT;
						valueChangedWorker();
						cancel();
					}
				};
				timer.schedule(timerTask,100);
				
				// When both ends moved, the cached image is treated as shifted; when only one
				// moved, as stretched. When neither moved, only the delayed redraw runs.
				if(s != 0 && e != 0) {
					//中心位置移動のみ
					paintMode = PAINT_MODE_MOVE;
					valueChangedWorker();
				} else if(s != 0 || e != 0) {
					//時間巾変更にもとづくもの
					paintMode = PAINT_MODE_RESIZE;
					valueChangedWorker();
				}
			} else {
				if(s != 0 || e != 0) {
					valueChangedWorker();
				}
			}
		}
	}
	
	/**
	 * Hands on to TimePanel's own valueChanged, which this class overrides.
	 */
	private void valueChangedWorker() {
		super.valueChanged();
	}
	
	public TreeCheckNode getTreeCheckNode() {
		return node;
	}
	
	/**
	 * The order matters. super.init supplies the time axis, dataset must be set before
	 * setLayerProperties reads it, and the menu items need both dataset and popupMenu. initLayer
	 * runs last so the subclass sees the final menu and sizes.
	 */
	public void init(TimeAxisIF data, TreeCheckNode node) {
		super.init(data);
		dataset = (DatasetIF)node.getUserObject();
		setLayerProperties();
		this.node = node;
		popupMenu = new LayerPopupMenu(this);
		node.getTreeView().addRenameMenuItem(popupMenu, node);
		node.getTreeView().addDeleteNodeMenuItem(popupMenu, node);
		popupMenu.addSeparator();
		addReduceSwitchMenu();
		if(canDrawTimeAxis()) popupMenu.createDrawTimeAxisMenu();
		popupMenu.createZoomLayerMenu();
		popupMenu.createMeasureMenu();
		popupMenu.addSeparator();
		popupMenu.createSaveMenu();
		popupMenu.createSaveExportMenu();
		popupMenu.createExportMenu();
		popupMenu.addSeparator();
		addResizeHeightMenu();
		popupMenu.createPropertiesMenu();
		if(dataset instanceof DatasetGtm) {
			popupMenu.addSeparator();
			popupMenu.createShowMetadaMenu();
		}
		setVisible(node.isSelected());
		// The stored height is clamped up to the floor. With a floor of 70, a stored 50 becomes
		// 70, a stored 150 stays 150, and a missing or non-positive height becomes 70.
		Integer height = dataset.getProperties().getLayerHeight();
		if(height == null || height.intValue() <= 0) {
			height = getMinHeight();
		} else {
			if(getMinHeight() > height.intValue()) {
				height = getMinHeight();
			}
		}
		setMinimumSize(new Dimension(getWidth(), height.intValue()));
		// The maximum height is capped only when a height is stored, so a layer without one can
		// grow taller in the layout.
		if(dataset.getProperties().getLayerHeight() != null) {
			setMaximumSize(new Dimension(20000000,height.intValue()));
		}
		setPreferredSize(new Dimension(getWidth(), height.intValue()));
		initLayer();
	}
	
	/**
	 * Prepares the layer for printing: there is no popup menu and no maximum size, and a layer
	 * without a stored height gets 200 px.
	 */
	public void initForPrint(TimeAxisIF data, TreeCheckNode node) {
		super.init(data);
		dataset = (DatasetIF)node.getUserObject();
		setLayerProperties();
		this.node = node;
		Integer height = dataset.getProperties().getLayerHeight();
		if(height == null || height.intValue() <= 0) {
			// This also resets the shared static floor to 70 for every layer.
			height = 200;
			setMinHeight(70);
		} else {
			if(getMinHeight() > height.intValue()) {
				height = getMinHeight();
			}
		}
		setPreferredSize(new Dimension(getWidth(), height.intValue()));
		setMinimumSize(new Dimension(getWidth(), height.intValue()));
		initLayer();
	}

	/**
	 * Adds a toggle for record reduction whose check icon mirrors the dataset's flag. A click
	 * flips the flag, marks the properties changed and forces a full replot so the plots and the
	 * title note update.
	 */
	protected void addReduceSwitchMenu() {
		final JMenuItem item = new JMenuItem();
		item.setText(rmgr.getString("reduce.record"));
		if(dataset.getProperties().isDataReduction()) {
			item.setIcon(popupMenu.getCheckIcon());
		} else {
			item.setIcon(null);
		}
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PropertiesIF properties = dataset.getProperties();
				if(properties.isDataReduction()) {
					item.setIcon(null);
				} else {
					item.setIcon(popupMenu.getCheckIcon());
				}
				// The icon is switched before the flag flips, so it shows the state the flag is
				// about to take.
				dataset.getProperties().setDataReduction(!properties.isDataReduction());
				dataset.getProperties().setChanged(true);
				setForcePaint();
				repaint();
			}
		});
		popupMenu.add(item);
	}
	
	/**
	 * Added only for resizable layers. After the dialog closes, the returned height is applied
	 * only if it is at least the floor and differs from the current height.
	 */
	protected void addResizeHeightMenu() {
		if(isResizable()) {
			JMenuItem item = new JMenuItem();
			item.setText(rmgr.getString("height.change"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ResizeHeightDialog dialog = new ResizeHeightDialog(getT2Map(), true, getHeight(), getMinHeight());
					dialog.setVisible(true);
					int h = dialog.getChangedHeight();
		            if (h >= getMinHeight() && (h != getHeight())) {
		            	resizeHeight(h);
		            	setForcePaint();
		            	updateUI();
		            }
		            dialog.dispose();
		            dialog = null;
				}
			});
			popupMenu.add(item);
		}
	}
	
	protected boolean isResizable() {
		return true;
	}
	
	protected boolean canDrawTimeAxis() {
		return true;
	}
	
	/**
	 * The measure item is shown only when the duration selector exists and holds at least one
	 * selected duration.
	 */
	public LayerPopupMenu getMenu() {
		if(popupMenu != null) {
			boolean showTimeMeasureMenu = false;
			if(this.getTimeDurationSelector() != null) {
				BigDecimal[][] duls = this.getTimeDurationSelector().getDurations();
				if(duls != null && duls.length > 0) {
					showTimeMeasureMenu = true;
				}
			}
			popupMenu.setVisibleMeasureMenuItem(showTimeMeasureMenu);
		}
		return popupMenu;
	}
	
	private int HEIGHT_INSETS = 30;
	
	protected int getHeightInsets() {
		return HEIGHT_INSETS;
	}
	
	/**
	 * Holds the plots alone, without background, from the last full plot. Move and resize frames
	 * reuse it.
	 */
	private Image offscreen = null;
	/**
	 * Public and reset to repaint after the repaint and no-image modes. The move and resize modes
	 * stay until the delayed task sets repaint again.
	 */
	public int paintMode = PAINT_MODE_REPAINT;
	private final static int PAINT_MODE_REPAINT = 0;
	private final static int PAINT_MODE_MOVE = 1;
	private final static int PAINT_MODE_RESIZE = 2;
	private final static int PAINT_MODE_AS_NOT_IMAGE = 3;
	
	public void setPaintAsNotImage() {
		paintMode = PAINT_MODE_AS_NOT_IMAGE;
	}
	
	/**
	 * The visible range at the last full plot, which the move and resize frames use to place the
	 * cached image.
	 */
	private BigDecimal prevStart = null;
	private BigDecimal prevEnd = null;
	
	/**
	 * ARGB images start fully transparent, so wherever paintLayer draws nothing, the background
	 * painted first shows through.
	 */
	public Image createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * Paints the background color, the time axis if the tree node asks for it, the dataset title
	 * and a bottom border line.
	 */
	public void drawBackground(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		g.setColor(dataset.getProperties().getBackgroundColor());
		g.fillRect(0, 0, w, h);
		
		String fontName = null;
		g.setFont(new Font(fontName,Font.PLAIN,12));
		g.setColor(Color.black);		
		
		if(node.isDrawTimeAxis()) {
			drawAxis(data.getCurrentMin(), data.getCurrentMax(), g);
		}
		
		String title = dataset.getTitle();
		// reduce holds the result of the last getProcRecordPlot, so the note shows only after the
		// records have been gathered.
		if(reduce) {
			title += rmgr.getString("record.deducted.message");
		}
		
		Dimension strSize = stringSize(title, g);
		// The baseline sits at the text height plus one, placing the title just inside the
		// top-left corner, 5 px from the left edge.
		g.drawString(title, 5, strSize.height + 1);
		
		//線は最後に書く
		g.setColor(Color.black);
		g.drawLine(1, h-1, w-1, h-1);
	}
	
	/**
	 * The current range is recorded first, so later move and resize frames know which range the
	 * new image covers.
	 */
	private void paintPlot() {
		int w = getWidth();
		int h = getHeight();
		
		prevStart = data.getCurrentMin();
		prevEnd = data.getCurrentMax();
		
		//プロットだけ描く
		if(offscreen != null) {
			// Releases the old image's resources before it is replaced by one of the current size.
			offscreen.flush();
		}
		offscreen = createImage(w, h);
		Graphics offg = offscreen.getGraphics();
		paintLayer(offg);
	}
	
	/**
	 * Repaint mode redraws the plots only when something invalidates the cache and otherwise
	 * reuses the image. Move and resize mode transform the cached image, and the no-image mode
	 * draws straight onto g.
	 */
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		
		switch(paintMode) {
		case PAINT_MODE_REPAINT:
			PropertiesIF prop = dataset.getProperties();
			boolean propChanged = prop.isChanged();
			// The cache is stale when there is no image yet, when the width or height changed
			// since the last plot, or when the properties are marked changed.
			if(offscreen == null || isWidthChanged() || isHeightChanged() || propChanged) {
				forcePaint = true;
			}

			if(propChanged) {
				// Reads the stored height; an unset height leaves the size as it is.
				Integer h = prop.getLayerHeight();
				if(h != null && h.intValue() >= getMinHeight() && (h.intValue() != getHeight())) {
					setPreferredSize(new Dimension(0,h));
					setMaximumSize(new Dimension(20000000,h));
					updateUI();
				}
			}

			if(forcePaint) {
				shapes.clear();
				// paintPlot runs before drawBackground, so any reduce flag set while the layer is
				// drawn is already in place for the title.
				paintPlot();
				previouseWidth = getWidth();
				previouseHeight = getHeight();
				drawBackground(g);
				g.drawImage(offscreen, 0, 0, this);
			} else {
				drawBackground(g);
				g.drawImage(offscreen, 0, 0, this);
			}
			// Clearing both flags here means the next ordinary repaint reuses the cached image.
			forcePaint = false;
			prop.setChanged(false);
			paintMode = PAINT_MODE_REPAINT;
			break;

		case PAINT_MODE_MOVE:
		{
			// Places the cached image so that the old start lands where that time now falls. The
			// 25 is treated as the image's margin, which matches the width - 50 used in getSubset.
			int x1 = julianToPixel(prevStart, data.getCurrentMin(), data.getCurrentMax()) - 25;
			drawBackground(g);
			g.drawImage(offscreen, x1, 0, this);
		}
			break;
		case PAINT_MODE_RESIZE: 
		{
			// The image is stretched to span from the old start to the old end in the new range,
			// with 25 px added at each side.
			int x1 = julianToPixel(prevStart, data.getCurrentMin(), data.getCurrentMax()) - 25;
			int x2 = julianToPixel(prevEnd, data.getCurrentMin(), data.getCurrentMax()) + 25;
			Image n = offscreen.getScaledInstance(x2 - x1, getHeight(), Image.SCALE_FAST); 
			// This is a margin correction that grows with the stretch. For a 1000 px layer with x1
			// = 75 and x2 = 975, the span is 900, so shift = 25 * (900 - 1000) / 1000 = -2 after
			// integer division, and x1 becomes 73.
			int shift = (25 * ((x2 - x1) - getWidth())) / getWidth();
			if(x1 == 0) {
				x1 = x1 - shift;
			} else {
				x1 = x1 + shift;
			}
			drawBackground(g);
			g.drawImage(n, x1, 0, null);
		}
			break;
		case PAINT_MODE_AS_NOT_IMAGE: 
			// The records are gathered first, so the title's note knows whether they are reduced.
			getProcRecordPlot();
			drawBackground(g);
			// The plots go straight onto g. The offscreen image is untouched, so the next ordinary
			// repaint still has the last full plot.
			paintLayer(g);
			paintMode = PAINT_MODE_REPAINT;
			break;
		// Any other mode value draws only the background.
		default:
			drawBackground(g);
			break;
		}
	}
	
	/**
	 * Wraps a record in this layer's drawable plot. getProcRecordPlot also uses it to build the
	 * two sentinels.
	 */
	protected abstract RecordPlot createRecordPlot(Record record, TimeAxisIF data);

	/**
	 * The buckets for records with both dates, without a start, and without an end. Each set's
	 * comparator is chosen for how getProcRecordPlot selects from it.
	 */
	protected TreeSet<RecordPlot> treeSetStart = new TreeSet<RecordPlot>(new RecordComparatorStart());
	protected TreeSet<RecordPlot> treeSetNullStart = new TreeSet<RecordPlot>(new RecordComparatorNullStart());
	protected TreeSet<RecordPlot> treeSetNullEnd = new TreeSet<RecordPlot>(new RecordComparatorNullEnd());
	/**
	 * Records with neither date cannot be placed in time, so they are always included.
	 */
	protected ArrayList<RecordPlot> treeSetNullBoth = new ArrayList<RecordPlot>();
	
	/**
	 * Title markers that the comparators check to recognise the two sentinels built in
	 * getProcRecordPlot.
	 */
	private final static String COMP_START = "#######FOR COMP. START#######";
	private final static String COMP_END = "#######FOR COMP. END#######";
	
	/**
	 * Routes a plot to a bucket by which of its dates are null. A plot with both dates goes to
	 * treeSetStart.
	 */
	protected void addRecordPlot(RecordPlot rp) {
		JulianDate s = rp.jdStart;
		JulianDate e = rp.jdEnd;
		
		if(s == null && e == null) {
			treeSetNullBoth.add(rp);
		} else if(s == null && e != null) {
			treeSetNullStart.add(rp);
		} else if(s != null && e == null) {
			treeSetNullEnd.add(rp);
		} else {
			treeSetStart.add(rp);
		}
	}

	/**
	 * A record is drawn only when the visible span lies strictly between its minimum and maximum
	 * visible resolutions. Either bound may be null, meaning no limit on that side.
	 */
	protected boolean isPaintResolution(Record record){
		BigDecimal cdul = data.getCurrentMax().subtract(data.getCurrentMin());
		
		if(isPaintResolutionMax(cdul, record) && isPaintResolutionMin(cdul, record)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * With a visible span of 10 and a maximum resolution of 10, the record is hidden because the
	 * test is >=.
	 */
	protected boolean isPaintResolutionMax(BigDecimal cdul, Record record)
	{
		BigDecimal maxres = record.getMaxVisibleTResolution();
		if(maxres != null){
			if(cdul.compareTo(maxres) >= 0){
				return false;
			}			
		}
		return true;
	}

	/**
	 * With a span of 10 and a minimum of 10 the record is hidden as well, because this test is <=.
	 */
	protected boolean isPaintResolutionMin(BigDecimal cdul,Record record){
		BigDecimal minres = record.getMinVisibleTResolution();
		if(minres != null){
			if(cdul.compareTo(minres) <= 0){
				return false;
			}			
		}
		return true;		
	}
	
	/**
	 * Scans the whole set and keeps records whose start-to-end interval overlaps the visible range
	 * widened by a gap of 25 px in time on each side. a.jdEnd is the current min and b.jdStart is
	 * the current max.
	 */
	private SortedSet<RecordPlot> getSubset(TreeSet<RecordPlot> set, RecordPlot a, RecordPlot b) {
		SortedSet<RecordPlot> res = new TreeSet<RecordPlot>(new RecordComparatorStart());
		Iterator<RecordPlot> it = set.iterator();
		int g = getWidth() - 50;
		// The time per pixel over width - 50 pixels, times 25. For a range from 0 to 1000 and a
		// width of 1050, g is 1000 and the gap is 25, so the window is -25 to 1025. A width of
		// exactly 50 makes the divisor zero and throws ArithmeticException.
		BigDecimal gap = ((data.getCurrentMax().subtract(data.getCurrentMin())).divide(BigDecimal.valueOf(g), 10, BigDecimal.ROUND_HALF_EVEN)).multiply(BigDecimal.valueOf(25));
		BigDecimal s = (a.jdEnd.getDatetime()).subtract(gap);
		BigDecimal e = (b.jdStart.getDatetime()).add(gap);
		for( ; it.hasNext(); ) {
			RecordPlot rp = it.next();
			BigDecimal v1 = rp.jdStart.getDatetime();
			BigDecimal v2 = rp.jdEnd.getDatetime();
			if(s.compareTo(v2) <= 0 && v1.compareTo(e) <= 0) {
				res.add(rp);
			}
		}
		return res;
	}

	/**
	 * Gathers the plots to draw: overlapping records with both dates, open-ended records between
	 * the two sentinels, and every dateless record. It returns them group by group rather than in
	 * one global order. Any exception is printed and null is returned, so callers must handle
	 * null.
	 */
	protected Iterator<RecordPlot> getProcRecordPlot() {
		try {
				Record ar = new Record();
				JulianDate ajs = new JulianDate();
				ajs.setDatetime(data.getCurrentMin().subtract(new BigDecimal("1")));
				ar.setStartDatetime(ajs);
				JulianDate aje = new JulianDate();
				aje.setDatetime(data.getCurrentMin());
				ar.setEndDatetime(aje);
				// The start sentinel covers from current min minus one up to current min. The end
				// sentinel below covers current max up to current max plus one.
				RecordPlot a = createRecordPlot(ar, data);
				a.title = COMP_START;
				
				Record br = new Record();
				JulianDate bjs = new JulianDate();
				bjs.setDatetime(data.getCurrentMax());
				br.setStartDatetime(bjs);
				JulianDate bje = new JulianDate();
				bje.setDatetime(data.getCurrentMax().add(new BigDecimal("1")));
				br.setEndDatetime(bje);
				RecordPlot b = createRecordPlot(br, data);
				b.title =COMP_END;
				
				Collection<RecordPlot> procPlots = new ArrayList<RecordPlot>();
				Iterator<RecordPlot> it;
				
				it = getSubset(treeSetStart, a, b).iterator();
				for( ; it.hasNext(); )
				{
					procPlots.add(it.next());
				}
				
				// The start sentinel sorts below and the end sentinel above every record here, so
				// this yields the records without a start whose end is past the view's start.
				it = treeSetNullStart.subSet(a, b).iterator();
				for( ; it.hasNext();){
					procPlots.add(it.next());
				}
				
				// In the same way, this yields the records without an end that start before the
				// view's end.
				it = treeSetNullEnd.subSet(a, b).iterator();
				for( ; it.hasNext(); ) {
					procPlots.add(it.next());
				}
				
				it = treeSetNullBoth.iterator();
				for( ; it.hasNext(); ) {
					procPlots.add(it.next());
				}
				
				// The total count decides whether the subclass reduces the plots, and the result
				// also drives the title note.
				reduce = doReduce(procPlots.size());
				
				return procPlots.iterator();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Decides from the number of gathered plots whether to thin them out; the result is stored in
	 * reduce.
	 */
	protected abstract boolean doReduce(int s);

	/**
	 * Starts as true until the first getProcRecordPlot replaces it.
	 */
	protected boolean reduce = true;
	private static final Color DEFAULT_PLOT_HILIGHT_COLOR = Color.RED; 

	/**
	 * One record's drawable. The dates, location and group are copied from the record at
	 * construction. The shape it draws is registered through addShape, which is what makes the
	 * record hoverable.
	 */
	public abstract class RecordPlot{
		protected TimeAxisIF data = null;

		public Record record = null;
		public String title = null;
		protected Location location = null;
		public JulianDate jdStart = null;
		public JulianDate jdEnd = null;
		private boolean clicked = false;
		private String group = null;
		
		public Color highlightColorx = DEFAULT_PLOT_HILIGHT_COLOR; 
		/**
		 * A clicked plot gets a random opaque color with each channel from 0 to 255, and
		 * unclicking restores red.
		 */
		public void setClicked(boolean clicked) {
			if(clicked) {
				this.highlightColorx = getHighlightColor(100);
			} else {
				highlightColorx = DEFAULT_PLOT_HILIGHT_COLOR;
			}
			this.clicked = clicked;
		}

		public boolean isClicked() {
			return clicked;
		}

		public RecordPlot(
			Record record, 
			TimeAxisIF data
		){
			this.record = record;
			this.data = data;
			// title is still null at this point, so getTitle scans the events for the first one
			// named title. The events array is read without a null check.
			title = getTitle();
			location = record.getLocation();
			group = record.getGroup();
			jdStart = record.getStartDatetime();
			jdEnd = record.getEndDatetime();
		}
		
		/**
		 * A null group is replaced by an empty string and kept that way.
		 */
		public String getGroup()
		{
			if(group == null) group = "";
			return group;
		}
		
		private String getTitle()
		{
			if(title != null) return title;
			
			Event[] events = this.record.getEvents();
			int el = events.length;
			for(int j = 0; j < el; j++) 
			{
				if(events[j].getName().equals("title")) 
				{
					title = events[j].getData();
					break;
				}
			}
			return title;
		}
		
		protected Event[] getEvents() {
			return record.getEvents();
		}
		
		protected UTMPoint[] getUTMpoint(){
			if(location!=null) return location.getPoints();
			return null;
		}
		
		private Color getHighlightColor(int alfa) {
			int r = (int)(Math.random()*256);
			int g = (int)(Math.random()*256);
			int b = (int)(Math.random()*256);
			
			return new Color(r, g, b);
		}
		
		/**
		 * Builds an HTML fragment describing the record. It contains a group header unless the
		 * group is empty or a dash, the start and end dates in Gregorian form (or None when
		 * missing), the UTM points, latitude and longitude, and a list of events.
		 */
		public String getHtml() {
			
			String htmlLi = "";
			String group = getGroup();
			if(group != null && (!group.equals("")) && (!group.equals("-")))
			{
				htmlLi += "<b>[GROUP: " + group + "]</b><br>"; 
			}
			String startStr = "None";
			if(this.jdStart != null)
			{
				// Each date is converted with its own time zone.
				startStr = JulianGregorianDate.toGregorian(jdStart.getDatetime(), jdStart.getTimezone());
			}
			String endStr = "None";
			if(this.jdEnd != null)
			{
				endStr = JulianGregorianDate.toGregorian(jdEnd.getDatetime(), jdEnd.getTimezone());
			}
			
			htmlLi += "<b>" + startStr + " - " + endStr + "</b><br>";
			
			UTMPoint[] utmP = getUTMpoint();
			if(utmP != null)
			{
				for(int i = 0; i < utmP.length; i++)
				{
					htmlLi += "zone: "+utmP[i].getZone() + "<br>";
					htmlLi += "x: " + utmP[i].getX() + "<br>";
					htmlLi += "y: " + utmP[i].getY() + "<br>";
				}
			}
			
			if(record.getLocation() != null)
			{
				TimeMapGeograhicCoordinates[] pointsLongLati = record.getLocation().getPointsLongLaties();
				if(pointsLongLati != null)
				{
					for(int i = 0; i < pointsLongLati.length; i++)
					{
						htmlLi += "Latitude: "+pointsLongLati[i].getLatitude() + "<br>";
						htmlLi += "Longitude: " + pointsLongLati[i].getLongitude() + "<br>";
					}
				}
			}
			
			Event[] events = this.getEvents();
			if(events != null)
			{
				htmlLi += "<ul>";
				for(int i = 0; i < events.length; i++)
				{
					// On numeric layers the event named number is shown in 24 pt, so the value
					// stands out.
					if(events[i].getName().equals("number") && LayerPlugin.this instanceof NumericLayerPlugin)
					{
						htmlLi += "<li>" +
							"<span style=\"font-size:24pt\">" +
							events[i].getName() +
							"）" + 
							events[i].getData() + 
							"</span></li>";
					}
					else
					{
						String contents = events[i].getData();
						htmlLi += "<li>" + 
							events[i].getName() +
							"）" + 
							contents + 
							"</li>";
					}
				}
				htmlLi += "</ul>";
			}
			return htmlLi;
		}
		
		private Shape shape = null;
		
		/**
		 * Records the shape and adds this plot to the layer's shapes list, making it hit-testable.
		 * A full plot clears that list first.
		 */
		protected void addShape(Shape shape){
			this.shape = shape;
			shapes.add(this);
		}
		
		/**
		 * Valid only after addShape has set a shape; before that, shape is null.
		 */
		public boolean contains(int x, int y){
			return shape.contains(x,y);
		}
		
		public Rectangle getBounds(){
			return shape.getBounds();
		}
		
		public T2Map getT2Map() {
			return LayerPlugin.this.getT2Map();
		}
		
		public String getBrowser() {
			return LayerPlugin.this.browser;
		}
	}	

	public String getBrowser() {
		return browser;
	}
	
	/**
	 * Walks up the parent chain to the nearest T2Map and returns null when the layer is not inside
	 * one.
	 */
	public T2Map getT2Map() {
		Container cont = this.getParent();
		while(cont != null) {
			if(cont instanceof T2Map) {
				return (T2Map)cont;
			}
			cont = cont.getParent();
		}
		return null;
	}
	
	/**
	 * Returns the layer's display name, so anything showing the layer as text shows that name.
	 */
	public String toString() {
		return getName();
	}
}
