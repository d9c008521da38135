/*
 * Builds a Swing preferences page for a time-axis layer's drawing style and moves values between
 * its editor panels and two stores: a PropertiesIF object held by a layer, and the shared XML
 * style document in T2Map.properties, addressed by XPath under the hgis:time element of a given
 * xsi:type. Subclasses call the init methods they need, and each one builds an inner editor panel.
 * Per-group line, polygon, symbol and font panels go into maps keyed by group name and into one
 * tab per group, while single-value panels append themselves straight onto this panel, so call
 * order sets their vertical order. The matching save methods write panel values back to the same
 * store, setDefault reloads panel contents from the XML style, and initValue clears the tabs and
 * child components before a rebuild.
 */
package jp.dalrivex.gttime.preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.NColorChooser;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProperties;
import jp.dalrivex.gttime.data.property.LineIF;
import jp.dalrivex.gttime.data.property.PolygonIF;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.data.property.SymbolIF;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseLayerPluginPreferences extends PluginPreferences {

	private static final long serialVersionUID = 1L;
	
	private static Log log = LogFactory.getLog(BaseLayerPluginPreferences.class);

	/**
	 * Preferred and fixed width in pixels of every item panel. Heights are set per panel: 60 for
	 * one-row panels, 90 or 98 for panels with a second row.
	 */
	public static final int PARTS_WIDTH = 400;
	
	/**
	 * Supplies every label shown by the inner panels, looked up by key for T2Map.LOCALE, so the
	 * visible texts depend on the resource bundle behind this manager.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(BaseLayerPluginPreferences.class, T2Map.LOCALE); 

	/**
	 * 円形シンボル
	 */
	public static final int SYMBOL_TYPE_CIRCLE = 0;
	/**
	 * 三角形シンボル
	 */
	public static final int SYMBOL_TYPE_TRIANGLE = 1;
	/**
	 * 四角形シンボル
	 */
	public static final int SYMBOL_TYPE_RECTANGLE = 2;

	/**
	 * ラインモード
	 */
	protected Map<String, LinePreferencePanel> linePreferencePanel = new HashMap<String, LinePreferencePanel>();
	/**
	 * ポリゴンモード
	 */
	protected Map<String, PlotPreferencePanel> plotPreferencePanel = new HashMap<String, PlotPreferencePanel>();
	/**
	 * シンボルモード
	 */
	protected Map<String, SymbolPreferencePanel> symbolPreferencePanel = new HashMap<String, SymbolPreferencePanel>();
	/**
	 * フォントのパネル
	 */
	protected Map<String, FontPreferencePanel> fontPreferencePanel = new HashMap<String, FontPreferencePanel>();
	/**
	 * 選択時の色Panel
	 */
	protected SelectedColorPreferencePanel selectedColorPreferencePanel = null;
	/**
	 * バックグラウンドカラーのパネル
	 */
	protected BackgroundPreferencePanel backgroundPreferencePanel = null;
	/**
	 * プロパティ編集パネルの説明フォント名パネル
	 */
	protected DetailFontNamePreferencePanel detailFontNamePreferencePanel = null;
	/**
	 * グループ名表示設定
	 */
	protected ShowGroupNamePreferencePanel showGroupNamePreferencePanel = null;
	/**
	 * 時間軸の高さのパネル
	 */
	protected HeightPreferencePanel heightPreferencePanel = null;
	/**
	 * 空間縮尺のパネル
	 */
	protected ScaleMainPreferencePanel scaleMainPreferencePanel = null;
	/**
	 * 空間縮尺表示用
	 */
	protected ScaleSubPreferencePanel scaleSubPreferencePanel = null;
	/**
	 * データ間引き表示設定
	 */
	protected RecordReducePreferencePanel recordReducePreferencePanel = null;
	/**
	 * タブ表示用のパネル
	 */
	protected JTabbedPane tabbedpane = null;
	/**
	 * パネルを保持するオブジェクト
	 */
	protected Map<String, JPanel> tabPanels = new HashMap<String, JPanel>();
	
	/**
	 * タブパネルにアイテムを追加する。
	 * @param group
	 * @param comp
	 */
	private void addItemToTabPanel(String group, JComponent comp) {
		// Places comp on the tab that belongs to group, creating the tab pane and the group's tab
		// when they do not exist yet. Every line, polygon, symbol and font panel built with
		// addToTab set to true arrives here from its constructor.
		log.debug("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 0");
		// The tab pane is created lazily on the first grouped item and appended to this panel
		// after any single-value panels that were already added, so it lands below them. initValue
		// sets the field back to null to force a new pane on the next rebuild.
		if (tabbedpane == null) {
			this.tabbedpane = new JTabbedPane();
			this.add(this.tabbedpane, BorderLayout.CENTER);
			log.debug("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 1");
		}
		// Each group gets one vertical BoxLayout panel, kept in tabPanels, and items of that group
		// stack top to bottom in the order they are added.
		JPanel panel = tabPanels.get(group);
		if (panel == null) {
			log.debug("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA 2");
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			tabPanels.put(group, panel);
			// The empty group name marks entries without a group attribute, and an empty tab title
			// would give an unreadable tab, so those entries sit on a tab titled "--".
			if (group.length() == 0) {
				this.tabbedpane.addTab("--", panel);
			} else {
				this.tabbedpane.addTab(group, panel);
			}
		}
		panel.add(comp);
		
		// The tab pane's preferred height is the sum of the preferred heights of comp's direct
		// children plus 5 pixels each. For example, children of 20 and 30 pixels give 25 + 35 =
		// 60. Each call overwrites the size using only the item just added.
		Component[] comps = comp.getComponents();
		int h = 0;
		int w = 0;
		for (int i = 0; i < comps.length; i++) {
			Dimension d = comps[i].getPreferredSize();
			if (d.width > w) {
				w = d.width;
			}
			h += d.height + 5;
		}
		this.tabbedpane.setPreferredSize(new Dimension(comp.getWidth(), h));
	}
	
	
	@Override
	protected void init() {
		// Fixes a 200 by 200 starting size and stacks children vertically, which is what places
		// the single-value panels and the tab pane one under another.
		this.setPreferredSize(new Dimension(200, 200));
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/**
	 * Empties the page before a rebuild: the tab pane and its group panels are discarded and all
	 * children of this panel are removed. The item panel maps and single panel fields keep their
	 * entries, and later init calls overwrite them by key or reassign them.
	 */
	public void initValue() {
		if (this.tabbedpane != null) {
			this.tabbedpane.removeAll();
			this.tabbedpane = null;
		}
		this.tabPanels.clear();
		this.removeAll();
	}
	
	/**
	 * Implemented by subclasses to choose which init...ForLayer methods run, and in which order,
	 * for the given layer properties. The order decides where the self-adding panels appear on the
	 * page.
	 */
	public abstract void initValueForLayer(PropertiesIF properties);
	
	/**
	 * スタイル設定の基準となるXPathを返す。
	 * @param type
	 * @return
	 */
	private String getBasePath(String type) {
		// Root of every XPath used here. For type "T" the result is
		// /gt:gtm/hgis:hgisApplications/hgis:time[@xsi:type='T'], and callers append element steps
		// such as /hgis:line to it.
		return new StringBuilder("/gt:gtm/hgis:hgisApplications/hgis:time[@xsi:type='").append(
				type).append("']").toString();
	}
	
	/**
	 * T2MapPropertiesを取得する。
	 * @return
	 */
	private T2MapProperties getT2MapProperties() {
		// All XML reads and writes go through this one static properties object, so every instance
		// of this page edits the same style document.
		return T2Map.properties;
	}

	

	/**
	 * Builds one line panel per entry of the layer's line map, using the map key as the group and
	 * tab name. A key already present in linePreferencePanel is replaced by the new panel.
	 */
	protected void initLineForLayer(PropertiesIF properties) {
		Map<String, LineIF> lines = properties.getLines();
		for (Iterator<String> it = lines.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			LineIF line = lines.get(key);
			linePreferencePanel.put(key, 
					new LinePreferencePanel(
							line.getLineColor(), 
							line.getThin(), 
							key, true));
		}
	}
	
	/**
	 * Builds one symbol panel per entry of the layer's symbol map. The symbol's shape string is
	 * passed through unchanged, and the panel maps any unknown shape to circle.
	 */
	protected void initSymbolForLayer(PropertiesIF properties) {
		Map<String, SymbolIF> symbols = properties.getSymbols();
		for (Iterator<String> it = symbols.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			SymbolIF symbol = symbols.get(key);
			symbolPreferencePanel.put(key, 
					new SymbolPreferencePanel(
							symbol.getFillColor(), 
							symbol.getLineColor(), 
							symbol.getThin(), 
							symbol.getSize(),
							symbol.getSymbol(),
							key, true));
		}
	}

	/**
	 * Polygons are edited with PlotPreferencePanel, taking fill colour, outline colour and outline
	 * thickness from each PolygonIF, keyed by group.
	 */
	protected void initPolygonForLayer(PropertiesIF properties) {
		Map<String, PolygonIF> polygons = properties.getPolygons();
		for (Iterator<String> it = polygons.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			PolygonIF polygon = polygons.get(key);
			plotPreferencePanel.put(key, 
					new PlotPreferencePanel(
							polygon.getFillColor(), 
							polygon.getLineColor(), 
							polygon.getThin(), key, true));
		}
	}

	/**
	 * Font entries come from two parallel maps keyed by group. The family, style and size come
	 * from the Font object, and the colour comes from fontColors, which gives null for a group
	 * that has no colour entry.
	 */
	protected void initFontForLayer(PropertiesIF properties) {
		Map<String, Font> fonts = properties.getFonts();
		Map<String, Color> fontColors = properties.getFontColors();
		for (Iterator<String> it = fonts.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			Font font = fonts.get(key);
			fontPreferencePanel.put(key, 
					new FontPreferencePanel(
							font.getFamily(), font.getStyle(), font.getSize(), 
							fontColors.get(key), key, true));
		}
	}
	
	/**
	 * The single-value panels below add themselves to this page when constructed, so each call
	 * appends one more bordered panel in call order.
	 */
	protected void initSelectedColorForLayer(PropertiesIF properties) {
		this.selectedColorPreferencePanel = new SelectedColorPreferencePanel(
				properties.getSelectedColor());
	}

	protected void initBackgroundColorForLayer(PropertiesIF properties) {
		this.backgroundPreferencePanel = new BackgroundPreferencePanel(
				properties.getBackgroundColor());
	}
	
	protected void initDetailFontNameForLayer(PropertiesIF properties) {
		this.detailFontNamePreferencePanel = new DetailFontNamePreferencePanel(
				properties.getDetailFontName());
	}
	
	protected void initShowGroupNameForLayer(PropertiesIF properties) {
		this.showGroupNamePreferencePanel = new ShowGroupNamePreferencePanel(properties.isShowGroupName());
	}

	protected void initLayerHeightForLayer(PropertiesIF properties) {
		this.heightPreferencePanel = new HeightPreferencePanel(properties.getLayerHeight());
	}
	
	protected void initDataReductionForLayer(PropertiesIF properties) {
		this.recordReducePreferencePanel = new RecordReducePreferencePanel(
				properties.isDataReduction(), properties.getDataReductionNum());
	}

	/**
	 * ScaleMainPreferencePanel takes the outline colour first and the fill colour second, which is
	 * why getLineColor precedes getFillColor here.
	 */
	protected void initScaleMainForLayer(PropertiesIF properties) {
		PolygonIF scaleMain = properties.getScaleMain();
		this.scaleMainPreferencePanel = new ScaleMainPreferencePanel(
				scaleMain.getLineColor(),
				scaleMain.getFillColor(), 
				scaleMain.getThin());
	}

	protected void initScaleSubForLayer(PropertiesIF properties) {
		PolygonIF scaleSub = properties.getScaleSub();
		this.scaleSubPreferencePanel = new ScaleSubPreferencePanel(
				scaleSub.getLineColor(),
				scaleSub.getFillColor(), 
				scaleSub.getThin());
	}
	
	/**
	 * Implemented by subclasses to write the panels back through the save...ForLayer methods that
	 * match the init calls they made, since each save reads a panel that only its init creates.
	 */
	public abstract void saveForLayer(PropertiesIF properties);
	
	/**
	 * Iterates the panel map rather than the layer's map, so each panel key must exist in
	 * properties.getLines(); the LineIF objects are updated in place and no entries are added.
	 */
	protected void saveLineForLayer(PropertiesIF properties) {
		Map<String, LineIF> lines = properties.getLines();
		for (Iterator<String> it = linePreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			LinePreferencePanel p = linePreferencePanel.get(key);
			LineIF line = lines.get(key);
			line.setLineColor(p.getColor());
			line.setThin(p.getThickness());
		}
	}
	
	/**
	 * Copies every symbol panel back into the matching SymbolIF. The shape is written as "circle",
	 * "triangle" or "rectangle" by the panel's getType.
	 */
	protected void saveSymbolForLayer(PropertiesIF properties) {
		Map<String, SymbolIF> symbols = properties.getSymbols();
		for (Iterator<String> it = symbolPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			SymbolPreferencePanel s = symbolPreferencePanel.get(key);
			SymbolIF symbol = symbols.get(key);
			symbol.setFillColor(s.getColor());
			symbol.setLineColor(s.getOutLineColor());
			symbol.setThin(s.getOutLineThickness());
			symbol.setSize(s.getSymbolSize());
			symbol.setSymbol(s.getType());
		}
	}
	
	/**
	 * Writes fill colour, outline colour and outline thickness from each polygon panel into the
	 * PolygonIF of the same group, which must already exist in properties.getPolygons().
	 */
	protected void savePolygonForLayer(PropertiesIF properties) {
		Map<String, PolygonIF> polygons = properties.getPolygons();
		for (Iterator<String> it = plotPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			PlotPreferencePanel p = plotPreferencePanel.get(key);
			PolygonIF polygon = polygons.get(key);
			polygon.setFillColor(p.getColor());
			polygon.setLineColor(p.getOutLineColor());
			polygon.setThin(p.getOutLineThickness());
		}
	}
	
	/**
	 * java.awt.Font is immutable, so a new Font is built from the panel's family name, style and
	 * size and stored under the group key. The colour map entry is replaced the same way, and both
	 * maps gain entries for groups they lacked.
	 */
	protected void saveFontForLayer(PropertiesIF properties) {
		Map<String, Font> fonts = properties.getFonts();
		Map<String, Color> colors = properties.getFontColors();
		for (Iterator<String> it = fontPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String key = it.next();
			FontPreferencePanel f = fontPreferencePanel.get(key);
			if (fonts.keySet().contains(key)) {
				fonts.remove(key);
			}
			fonts.put(key, new Font(f.getName(), f.getStyle(), f.getFontSize()));
			if (colors.keySet().contains(key)) {
				colors.remove(key);
			}
			colors.put(key, f.getColor());
		}
	}
	
	/**
	 * Each of these single-value saves needs its panel to have been built by the matching init
	 * call first. Otherwise the field is null.
	 */
	protected void saveSelectedColorForLayer(PropertiesIF properties) {
		properties.setSelectedColor(this.selectedColorPreferencePanel.getColor());
	}

	protected void saveBackgroundColorForLayer(PropertiesIF properties) {
		properties.setBackgroundColor(this.backgroundPreferencePanel.getColor());
	}

	protected void saveLayerHeightForLayer(PropertiesIF properties) {
		properties.setLayerHeight(this.heightPreferencePanel.getLayerHeight());
	}
	
	/**
	 * Saves the on/off flag and the record count together. The count is saved even when reduction
	 * is off, so a value entered earlier is kept.
	 */
	protected void saveDataReductionForLayer(PropertiesIF properties) {
		properties.setDataReduction(this.recordReducePreferencePanel.isRecordReduceEnable());
		properties.setDataReductionNum(this.recordReducePreferencePanel.getNumberOfRecord());
	}
	
	protected void saveShowGroupNameForLayer(PropertiesIF properties) {
		properties.setShowGroupName(this.showGroupNamePreferencePanel.isShow());
	}
	
	/**
	 * getName here is the panel's own override of Component.getName and returns the chosen font
	 * family, not a component name.
	 */
	protected void saveDetailFontNameForLayer(PropertiesIF properties) {
		properties.setDetailFontName(this.detailFontNamePreferencePanel.getName());
	}

	/**
	 * The scale bars are stored as PolygonIF objects fetched from the properties and changed in
	 * place. getScaleMain must return the same object each time for these edits to stick.
	 */
	protected void saveScaleMainForLayer(PropertiesIF properties) {
		PolygonIF scaleMain = properties.getScaleMain();
		scaleMain.setFillColor(this.scaleMainPreferencePanel.getColor());
		scaleMain.setLineColor(this.scaleMainPreferencePanel.getOutLineColor());
		scaleMain.setThin(this.scaleMainPreferencePanel.getOutLineThickness());
	}

	protected void saveScaleSubForLayer(PropertiesIF properties) {
		PolygonIF scaleSub = properties.getScaleSub();
		scaleSub.setFillColor(this.scaleSubPreferencePanel.getColor());
		scaleSub.setLineColor(this.scaleSubPreferencePanel.getOutLineColor());
		scaleSub.setThin(this.scaleSubPreferencePanel.getOutLineThickness());
	}

	
	/**
	 * スタイル設定からラインの初期値を設定する。
	 * @param type
	 */
	protected void initLine(String type) throws XPathExpressionException {
		// Reads every hgis:line element under the type's root from the shared style document and
		// builds a tab-visible line panel for each. Called by subclasses when initialising from
		// the XML style instead of from layer properties.
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:line");
		// A null node list from getStyleValues leaves the line panels as they were.
		if (nl == null) {
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			// DOM getAttribute yields the empty string when the attribute is absent, so ungrouped
			// elements share the "" key that saveLine later turns back into [not(@group)].
			String group = elem.getAttribute("group");
			if (group == null) {
				group = "";
			}
			String _thin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String _lineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());

			// The thickness text is trimmed before Integer.parseInt so that whitespace around it
			// is accepted. Any non-integer text throws NumberFormatException, which this method
			// does not catch.
			LinePreferencePanel lpp = new LinePreferencePanel(
					Utilities.getColor(_lineColor), Integer.parseInt(_thin.trim()), 
					group, true);
			// A later element with the same group replaces the earlier one's entry in the map, so
			// the last element per group wins.
			if (this.linePreferencePanel.containsKey(group)) {
				this.linePreferencePanel.remove(group);
			}
			this.linePreferencePanel.put(group, lpp);
		}
	}
	
	/**
	 * スタイル設定からシンボルの初期値を設定する。
	 * @param type
	 */
	protected void initSymbol(String type) throws XPathExpressionException {
		// Like initLine, but reads five child values per hgis:symbol element: shape, size, fill
		// colour, outline thickness and outline colour. Size and thickness must parse as integers.
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:symbol");
		if (nl == null) {
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String group = elem.getAttribute("group");
			if (group == null) {
				group = "";
			}
			String _symbol = XMLUtil.getValue(elem, "hgis:symbol/text()", XMLUtil.getGtsNsContext());
			String _size = XMLUtil.getValue(elem, "hgis:size/text()", XMLUtil.getGtsNsContext());
			String _fillColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
			String _thin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String _lineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());

			// Argument order is fill, outline, thickness, size, shape. The shape string goes
			// through getTypeIndex, so unknown names become circle.
			SymbolPreferencePanel spp = new SymbolPreferencePanel(
					Utilities.getColor(_fillColor), Utilities.getColor(_lineColor), 
					Integer.parseInt(_thin.trim()), Integer.parseInt(_size.trim()),
					_symbol, group, true);
			if (this.symbolPreferencePanel.containsKey(group)) {
				this.symbolPreferencePanel.remove(group);
			}
			this.symbolPreferencePanel.put(group, spp);
		}
	}
	
	/**
	 * スタイル設定からポリゴンの初期値を設定する。
	 * @param type
	 */
	protected void initPolygon(String type) throws XPathExpressionException {
		// Reads hgis:polygon elements into PlotPreferencePanels keyed by group, with fill colour,
		// outline colour and integer thickness taken from child elements.
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:polygon");
		if (nl == null) {
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String group = elem.getAttribute("group");
			if (group == null) {
				group = "";
			}
			String _polygonColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
			String _polygonThin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
			String _polygonLineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());

			PlotPreferencePanel ppp = new PlotPreferencePanel(
					Utilities.getColor(_polygonColor), Utilities.getColor(_polygonLineColor), 
					Integer.parseInt(_polygonThin.trim()), 
					group, true);
			if (this.plotPreferencePanel.containsKey(group)) {
				this.plotPreferencePanel.remove(group);
			}
			this.plotPreferencePanel.put(group, ppp);
		}
	}
	
	/**
	 * スタイル設定からフォントの初期値を設定する。
	 * @param type
	 */
	protected void initFont(String type) throws XPathExpressionException {
		// Reads hgis:font elements into FontPreferencePanels. The family text becomes the panel's
		// name, the style text is converted by Utilities.getFontStyle, and the size must be an
		// integer.
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		NodeList nl = p.getStyleValues(prefix + "/hgis:font");
		if (nl == null) {
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Element elem = (Element) nl.item(i);
			String group = elem.getAttribute("group");
			if (group == null) {
				group = "";
			}
			String _family = XMLUtil.getValue(elem, "hgis:font-family/text()", XMLUtil.getGtsNsContext());
			@SuppressWarnings("unused")
			String _name = XMLUtil.getValue(elem, "hgis:font-name/text()", XMLUtil.getGtsNsContext());
			String _size = XMLUtil.getValue(elem, "hgis:font-size/text()", XMLUtil.getGtsNsContext());
			String _color = XMLUtil.getValue(elem, "hgis:font-color/text()", XMLUtil.getGtsNsContext());
			String _style = XMLUtil.getValue(elem, "hgis:font-style/text()", XMLUtil.getGtsNsContext());
			
			// A family missing from the installed fonts still becomes the panel's name, but its
			// combo box shows Dialog instead.
			FontPreferencePanel fpp = new FontPreferencePanel(
					_family, 
					Utilities.getFontStyle(_style),
					Integer.parseInt(_size.trim()), 
					Utilities.getColor(_color), group, true);
			if (this.fontPreferencePanel.containsKey(group)) {
				this.fontPreferencePanel.remove(group);
			}
			this.fontPreferencePanel.put(group, fpp);
		}
	}
	
	/**
	 * Reads a single text value and builds the highlight colour panel, which appends itself to
	 * this page.
	 */
	protected void initSelectedColor(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String selectedColor = p.getStyleValue(prefix + "/hgis:selectedColor/text()");
		this.selectedColorPreferencePanel =
			new SelectedColorPreferencePanel(Utilities.getColor(selectedColor));
	}

	protected void initBackgroundColor(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String backgroundColor = p.getStyleValue(prefix + "/hgis:backgroundColor/text()");
		this.backgroundPreferencePanel = new BackgroundPreferencePanel(
				Utilities.getColor(backgroundColor));
	}

	protected void initDetailFontName(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String detailFontName = p.getStyleValue(prefix + "/hgis:detailFontName/text()");
		this.detailFontNamePreferencePanel = new DetailFontNamePreferencePanel(
				detailFontName);
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case. Any other text,
	 * including a missing value given as null, turns the option off.
	 */
	protected void initShowGroupName(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String showGroupName = p.getStyleValue(prefix + "/hgis:showGroupName/text()");
		this.showGroupNamePreferencePanel = new ShowGroupNamePreferencePanel(
				Boolean.parseBoolean(showGroupName));
	}
	
	/**
	 * The element name hgis:layerHight is used exactly as written both here and in saveLayerHeight
	 * and setDefault, so all of them have to change together to match the style document.
	 */
	protected void initLayerHeight(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String layerHight = p.getStyleValue(prefix + "/hgis:layerHight/text()");
		// The parsed height must lie within the panel spinner's range of 70 to 1000, because
		// SpinnerNumberModel rejects an initial value outside its bounds with
		// IllegalArgumentException.
		this.heightPreferencePanel = new HeightPreferencePanel(Integer.parseInt(layerHight.trim()));
	}
	
	/**
	 * Two separate elements drive the reduction panel: a boolean switch and the record count,
	 * which must be an integer between 0 and 1000000 for the spinner model.
	 */
	protected void initDataReduction(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String dataReduction = p.getStyleValue(prefix + "/hgis:dataReduction/text()");
		String dataReductionEnableRecordNum = p.getStyleValue(prefix + "/hgis:dataReductionEnableRecordNum/text()");
		this.recordReducePreferencePanel = new RecordReducePreferencePanel(
				Boolean.parseBoolean(dataReduction),
				Integer.parseInt(dataReductionEnableRecordNum.trim()));
	}
	
	/**
	 * Reads fill colour, thickness and outline colour from the hgis:scaleMain child and passes the
	 * outline colour first to match the panel constructor's parameter order.
	 */
	protected void initScaleMain(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String scaleMainColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:fillColor/text()");
		String scaleMainThin = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:thin/text()");
		String scaleMainLineColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:lineColor/text()");
		this.scaleMainPreferencePanel = new ScaleMainPreferencePanel(
				Utilities.getColor(scaleMainLineColor),
				Utilities.getColor(scaleMainColor), 
				Integer.parseInt(scaleMainThin.trim()));
	}
	
	protected void initScaleSub(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		String scaleSubColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:fillColor/text()");
		String scaleSubThin = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:thin/text()");
		String scaleSubLineColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:lineColor/text()");
		this.scaleSubPreferencePanel = new ScaleSubPreferencePanel(
				Utilities.getColor(scaleSubLineColor),
				Utilities.getColor(scaleSubColor), 
				Integer.parseInt(scaleSubThin.trim()));
	}

	
	/**
	 * Writes each line panel back to the XML element it came from. The group decides the
	 * predicate: a named group matches on its attribute, and the empty group matches the element
	 * without one.
	 */
	protected void saveLine(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		for (Iterator<String> it = linePreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String group = it.next();
			// For group "roads" and type "T" the colour path becomes
			// .../hgis:time[@xsi:type='T']/hgis:line[@group='roads']/hgis:lineColor, and for the
			// empty group .../hgis:line[not(@group)]/hgis:lineColor.
			String groupAttr = "";
			if (group.length() > 0) {
				groupAttr = new StringBuilder("[@group='").append(group).append("']").toString();
			} else {
				groupAttr = "[not(@group)]";
			}
			
			LinePreferencePanel lpp = linePreferencePanel.get(group);
			
			// Colours are turned back into text by Utilities.getColor(Color), the counterpart of
			// the parsing overload used when reading.
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:line").
					append(groupAttr).append("/hgis:lineColor").toString(),
					Utilities.getColor(lpp.getColor()));	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:line").
					append(groupAttr).append("/hgis:thin").toString(),
					Integer.toString(lpp.getThickness()));
		}
	}
	

	/**
	 * Writes the five symbol values to the hgis:symbol element of each group, using the same group
	 * predicate scheme as saveLine.
	 */
	protected void saveSymbol(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		for (Iterator<String> it = symbolPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String group = it.next();
			String groupAttr = "";
			if (group.length() > 0) {
				groupAttr = new StringBuilder("[@group='").append(group).append("']").toString();
			} else {
				groupAttr = "[not(@group)]";
			}
			
			SymbolPreferencePanel spp = symbolPreferencePanel.get(group);
			
			// The shape element is itself named hgis:symbol, so its path reads
			// hgis:symbol[...]/hgis:symbol.
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:symbol").
					append(groupAttr).append("/hgis:symbol").toString(),
					spp.getType());	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:symbol").
					append(groupAttr).append("/hgis:size").toString(),
					Integer.toString(spp.getSymbolSize()));
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:symbol").
					append(groupAttr).append("/hgis:fillColor").toString(),
					Utilities.getColor(spp.getColor()));	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:symbol").
					append(groupAttr).append("/hgis:thin").toString(),
					Integer.toString(spp.getOutLineThickness()));
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:symbol").
					append(groupAttr).append("/hgis:lineColor").toString(),
					Utilities.getColor(spp.getOutLineColor()));	
		}
	}
	
	/**
	 * Writes fill colour, outline thickness and outline colour to each group's hgis:polygon
	 * element.
	 */
	protected void savePolygon(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		for (Iterator<String> it = plotPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String group = it.next();
			String groupAttr = "";
			if (group.length() > 0) {
				groupAttr = new StringBuilder("[@group='").append(group).append("']").toString();
			} else {
				groupAttr = "[not(@group)]";
			}
			
			PlotPreferencePanel ppp = plotPreferencePanel.get(group);
			
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:polygon").
					append(groupAttr).append("/hgis:fillColor").toString(),
					Utilities.getColor(ppp.getColor()));	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:polygon").
					append(groupAttr).append("/hgis:thin").toString(),
					Integer.toString(ppp.getOutLineThickness()));
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:polygon").
					append(groupAttr).append("/hgis:lineColor").toString(),
					Utilities.getColor(ppp.getOutLineColor()));	
		}
	}


	/**
	 * Writes each font panel back to its group's hgis:font element.
	 */
	protected void saveFont(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		for (Iterator<String> it = fontPreferencePanel.keySet().iterator(); it.hasNext(); ) {
			String group = it.next();
			String groupAttr = "";
			if (group.length() > 0) {
				groupAttr = new StringBuilder("[@group='").append(group).append("']").toString();
			} else {
				groupAttr = "[not(@group)]";
			}
			
			FontPreferencePanel fpp = fontPreferencePanel.get(group);
			
			// The panel keeps only one name, so the same family string is written to both
			// font-family and font-name.
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:font").
					append(groupAttr).append("/hgis:font-family").toString(),
					fpp.getName());	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:font").
					append(groupAttr).append("/hgis:font-name").toString(),
					fpp.getName());	
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:font").
					append(groupAttr).append("/hgis:font-size").toString(),
					Integer.toString(fpp.getFontSize()));
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:font").
					append(groupAttr).append("/hgis:font-color").toString(),
					Utilities.getColor(fpp.getColor()));	
			// The style is written as the numeric java.awt.Font constant, for example 3 for bold
			// italic, while reading goes through Utilities.getFontStyle.
			p.setStyleValue(new StringBuilder(prefix).append("/hgis:font").
					append(groupAttr).append("/hgis:font-style").toString(),
					Integer.toString(fpp.getStyle()));	
		}
	}

	/**
	 * The single-value saves need no group predicate because each of these elements occurs once
	 * under the type's root.
	 */
	protected void saveSelectedColor(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:selectedColor").
			toString(),	Utilities.getColor(
					this.selectedColorPreferencePanel.getColor()));	
	}

	protected void saveBackgroundColor(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:backgroundColor").
			toString(),	Utilities.getColor(
					this.backgroundPreferencePanel.getColor()));
	}

	protected void saveDetailFontName(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:detailFontName").
			toString(),	this.detailFontNamePreferencePanel.getName());	
	}

	protected void saveShowGroupName(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:showGroupName").
			toString(),	Boolean.toString(this.showGroupNamePreferencePanel.isShow()));	
	}

	protected void saveLayerHeight(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:layerHight").
			toString(),	Integer.toString(this.heightPreferencePanel.getLayerHeight()));	
	}

	/**
	 * The flag and the count go to two sibling elements and match the two values read by
	 * initDataReduction.
	 */
	protected void saveDataReduction(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:dataReduction").
			toString(),	Boolean.toString(this.recordReducePreferencePanel.isRecordReduceEnable()));	
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:dataReductionEnableRecordNum").
				toString(),	Integer.toString(this.recordReducePreferencePanel.getNumberOfRecord()));	
	}
	
	/**
	 * Writes the main scale bar's fill colour, thickness and outline colour under hgis:scaleMain,
	 * in the same element layout that initScaleMain reads.
	 */
	protected void saveScaleMain(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleMain/hgis:fillColor").
				toString(),	Utilities.getColor(this.scaleMainPreferencePanel.getColor()));
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleMain/hgis:thin").
				toString(),	Integer.toString(this.scaleMainPreferencePanel.getOutLineThickness()));	
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleMain/hgis:lineColor").
				toString(),	Utilities.getColor(this.scaleMainPreferencePanel.getOutLineColor()));	
	}

	protected void saveScaleSub(String type) throws XPathExpressionException {
		String prefix = getBasePath(type);
		T2MapProperties p = getT2MapProperties();
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleSub/hgis:fillColor").
				toString(),	Utilities.getColor(this.scaleSubPreferencePanel.getColor()));
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleSub/hgis:thin").
				toString(),	Integer.toString(this.scaleSubPreferencePanel.getOutLineThickness()));	
		p.setStyleValue(new StringBuilder(prefix).append("/hgis:scaleSub/hgis:lineColor").
				toString(),	Utilities.getColor(this.scaleSubPreferencePanel.getOutLineColor()));	
	}
	
	/**
	 * Resets panel values to the XML style's values for type without building new visible panels.
	 * Values are pushed through each panel's setters, so the widgets update and the panels stay in
	 * their tabs.
	 */
	public void setDefault(String type) {
		try {
			String prefix = getBasePath(type);
			T2MapProperties p = getT2MapProperties();
			if (linePreferencePanel.size() >= 0) {
				NodeList nl = p.getStyleValues(prefix + "/hgis:line");
				if (nl != null) {
					// The defaults are parsed into temporary panels built with addToTab set to
					// false, which keeps them off the page and only uses them as value holders
					// keyed by group.
					Map<String, LinePreferencePanel> map = new HashMap<String, LinePreferencePanel>();
					for (int i = 0; i < nl.getLength(); i++) {
						Element elem = (Element) nl.item(i);
						String group = elem.getAttribute("group");
						if (group == null) {
							group = "";
						}
						String _thin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
						String _lineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			
						LinePreferencePanel lpp = new LinePreferencePanel(
								Utilities.getColor(_lineColor), Integer.parseInt(_thin.trim()), 
								group, false);
						map.put(group, lpp);
					}
					// Each existing group takes the default of the same group, or else the
					// ungrouped default under "". For example, with XML entries for "" and
					// "roads", a panel for "rivers" gets the "" values. Groups with neither
					// default keep their current values.
					for (String group : linePreferencePanel.keySet()) {
						LinePreferencePanel def = map.get(group);
						if (def == null) {
							def = map.get("");
						}
						if (def != null) {
							LinePreferencePanel c = linePreferencePanel.get(group);
							c.setColor(def.getColor());
							c.setThickness(def.getThickness());
						}
					}
				}
			}
			if (plotPreferencePanel.size() >= 0) {
				NodeList nl = p.getStyleValues(prefix + "/hgis:polygon");
				if (nl != null) {
					Map<String, PlotPreferencePanel> map = new HashMap<String, PlotPreferencePanel>();
					for (int i = 0; i < nl.getLength(); i++) {
						Element elem = (Element) nl.item(i);
						String group = elem.getAttribute("group");
						if (group == null) {
							group = "";
						}
						String _polygonColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
						String _polygonThin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
						String _polygonLineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			
						PlotPreferencePanel ppp = new PlotPreferencePanel(
								Utilities.getColor(_polygonColor), Utilities.getColor(_polygonLineColor), 
								Integer.parseInt(_polygonThin.trim()), 
								group, false);
						map.put(group, ppp);
					}
					for (String group : plotPreferencePanel.keySet()) {
						PlotPreferencePanel def = map.get(group);
						if (def == null) {
							def = map.get("");
						}
						if (def != null) {
							PlotPreferencePanel c = plotPreferencePanel.get(group);
							c.setColor(def.getColor());
							c.setOutLineColor(def.getOutLineColor());
							c.setOutLineThickness(def.getOutLineThickness());
						}
					}
				}
			}
			if (symbolPreferencePanel.size() >= 0) {
				NodeList nl = p.getStyleValues(prefix + "/hgis:symbol");
				if (nl != null) {
					Map<String, SymbolPreferencePanel> map = new HashMap<String, SymbolPreferencePanel>();
					for (int i = 0; i < nl.getLength(); i++) {
						Element elem = (Element) nl.item(i);
						String group = elem.getAttribute("group");
						if (group == null) {
							group = "";
						}
						String _symbol = XMLUtil.getValue(elem, "hgis:symbol/text()", XMLUtil.getGtsNsContext());
						String _size = XMLUtil.getValue(elem, "hgis:size/text()", XMLUtil.getGtsNsContext());
						String _fillColor = XMLUtil.getValue(elem, "hgis:fillColor/text()", XMLUtil.getGtsNsContext());
						String _thin = XMLUtil.getValue(elem, "hgis:thin/text()", XMLUtil.getGtsNsContext());
						String _lineColor = XMLUtil.getValue(elem, "hgis:lineColor/text()", XMLUtil.getGtsNsContext());
			
						SymbolPreferencePanel spp = new SymbolPreferencePanel(
								Utilities.getColor(_fillColor), Utilities.getColor(_lineColor), 
								Integer.parseInt(_thin.trim()), Integer.parseInt(_size.trim()),
								_symbol, group, false);
						map.put(group, spp);
					}
					for (String group : symbolPreferencePanel.keySet()) {
						SymbolPreferencePanel def = map.get(group);
						if (def == null) {
							def = map.get("");
						}
						if (def != null) {
							SymbolPreferencePanel c = symbolPreferencePanel.get(group);
							// setType takes the shape name string, so the default's getType result
							// goes through getTypeIndex again.
							c.setSymbolSize(def.getSymbolSize());
							c.setType(def.getType());
							c.setColor(def.getColor());
							c.setOutLineColor(def.getOutLineColor());
							c.setOutLineThickness(def.getOutLineThickness());
						}
					}
				}
			}
			if (fontPreferencePanel.size() >= 0) {
				NodeList nl = p.getStyleValues(prefix + "/hgis:font");
				if (nl != null) {
					Map<String, FontPreferencePanel> map = new HashMap<String, FontPreferencePanel>();
					for (int i = 0; i < nl.getLength(); i++) {
						Element elem = (Element) nl.item(i);
						String group = elem.getAttribute("group");
						if (group == null) {
							group = "";
						}
						String _family = XMLUtil.getValue(elem, "hgis:font-family/text()", XMLUtil.getGtsNsContext());
						@SuppressWarnings("unused")
						String _name = XMLUtil.getValue(elem, "hgis:font-name/text()", XMLUtil.getGtsNsContext());
						String _size = XMLUtil.getValue(elem, "hgis:font-size/text()", XMLUtil.getGtsNsContext());
						String _color = XMLUtil.getValue(elem, "hgis:font-color/text()", XMLUtil.getGtsNsContext());
						String _style = XMLUtil.getValue(elem, "hgis:font-style/text()", XMLUtil.getGtsNsContext());
						
						FontPreferencePanel fpp = new FontPreferencePanel(
								_family, 
								Utilities.getFontStyle(_style),
								Integer.parseInt(_size.trim()), 
								Utilities.getColor(_color), group, false);
						map.put(group, fpp);
					}
					for (String group : fontPreferencePanel.keySet()) {
						FontPreferencePanel def = map.get(group);
						if (def == null) {
							def = map.get("");
						}
						if (def != null) {
							FontPreferencePanel c = fontPreferencePanel.get(group);
							c.setName(def.getName());
							c.setFontSize(def.getFontSize());
							c.setColor(def.getColor());
							c.setStyle(def.getStyle());
						}
					}
				}
			}
			// Single-value panels are reset only when their init method has run, because a null
			// field means the panel was never built.
			if (this.selectedColorPreferencePanel != null) {
				String selectedColor = p.getStyleValue(prefix + "/hgis:selectedColor/text()");
				this.selectedColorPreferencePanel.setColor(Utilities.getColor(selectedColor));
			}
			if (this.backgroundPreferencePanel != null) {
				String backgroundColor = p.getStyleValue(prefix + "/hgis:backgroundColor/text()");
				this.backgroundPreferencePanel.setColor(Utilities.getColor(backgroundColor));
			}
			if (this.detailFontNamePreferencePanel != null) {
				String detailFontName = p.getStyleValue(prefix + "/hgis:detailFontName/text()");
				// An empty or missing detail font name falls back to the Dialog family before the
				// panel's selection is updated.
				if (detailFontName == null || detailFontName.length() == 0) {
					detailFontName = "Dialog";
				}
				this.detailFontNamePreferencePanel.setName(detailFontName);
			}
			if (this.showGroupNamePreferencePanel != null) {
				String showGroupName = p.getStyleValue(prefix + "/hgis:showGroupName/text()");
				this.showGroupNamePreferencePanel.setShow(Boolean.parseBoolean(showGroupName));
			}
			if (this.heightPreferencePanel != null) {
				String layerHight = p.getStyleValue(prefix + "/hgis:layerHight/text()");
				// Integer fields parsed here throw NumberFormatException on bad text, and that
				// exception escapes, since only XPathExpressionException is caught below.
				this.heightPreferencePanel.setLayerHeight(Integer.parseInt(layerHight.trim()));
			}
			if (this.scaleMainPreferencePanel != null) {
				String scaleMainColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:fillColor/text()");
				String scaleMainThin = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:thin/text()");
				String scaleMainLineColor = p.getStyleValue(prefix + "/hgis:scaleMain/hgis:lineColor/text()");
				this.scaleMainPreferencePanel.setColor(Utilities.getColor(scaleMainColor));
				this.scaleMainPreferencePanel.setOutLineThickness(Integer.parseInt(scaleMainThin.trim()));
				this.scaleMainPreferencePanel.setOutLineColor(Utilities.getColor(scaleMainLineColor));
			}
			if (this.scaleSubPreferencePanel != null) {
				String scaleSubColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:fillColor/text()");
				String scaleSubThin = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:thin/text()");
				String scaleSubLineColor = p.getStyleValue(prefix + "/hgis:scaleSub/hgis:lineColor/text()");
				this.scaleSubPreferencePanel.setColor(Utilities.getColor(scaleSubColor));
				this.scaleSubPreferencePanel.setOutLineThickness(Integer.parseInt(scaleSubThin.trim()));
				this.scaleSubPreferencePanel.setOutLineColor(Utilities.getColor(scaleSubLineColor));
			}
			if (this.recordReducePreferencePanel != null) {
				String dataReduction = p.getStyleValue(prefix + "/hgis:dataReduction/text()");
				String dataReductionEnableRecordNum = p.getStyleValue(prefix + "/hgis:dataReductionEnableRecordNum/text()");
				this.recordReducePreferencePanel.setRecordReduceEnable(Boolean.parseBoolean(dataReduction));
				this.recordReducePreferencePanel.setNumberOfRecord(Integer.parseInt(dataReductionEnableRecordNum.trim()));
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Shared helpers for the editor panels: colour swatch buttons, titled item rows, spinners, and
	 * a setPreferredSize that pins the size so BoxLayout cannot stretch or shrink a panel.
	 */
	private class BasePreferencePanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		protected JButton getColorButton(Color color) {
			JButton button = new JButton();
			Insets insets = button.getMargin();
			// The horizontal margin is narrowed by 10 pixels on each side so the button hugs its
			// swatch icon.
			button.setMargin(new Insets(
					insets.top, insets.left - 10, insets.bottom, insets.right - 10));
			setColorIcon(button, color);
			return button;
		}
		protected void setColorIcon(JButton button, Color color) {
			// The swatch is 30 pixels wide and as tall as the button font's point size, filled
			// with the colour. Callers run this again from their setColor methods, so the icon
			// always shows the current colour.
			int w = 30;
			int h = button.getFont().getSize();
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics g = image.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, w, h);
			g.drawRect(0, 0, w, h);
			button.setIcon(new ImageIcon(image));
		}
		/**
		 * Gives a plain FlowLayout JPanel with the title label first, so the control added after
		 * it sits to the label's right.
		 */
		protected JPanel getItemPanel(String title) {
			JPanel panel = getItemPanel();
			JLabel label = new JLabel(title);
		    
		    panel.add(label);
			
			return panel;
		}
		protected JPanel getItemPanel() {
			return new JPanel();
		}
		protected JSpinner getSpinner(int val, int min, int max, int step, boolean editable) {
			// SpinnerNumberModel throws IllegalArgumentException when val lies outside min and
			// max, so callers must pass values in range.
			JSpinner spinner = new JSpinner(new SpinnerNumberModel(val, min, max, step));
			spinner.setMaximumSize(new Dimension(50, spinner.getPreferredSize().height));
			// A read-only text field leaves the arrow buttons as the only way to change the value,
			// which keeps it inside the model's range.
			if (!editable) {
				((JSpinner.NumberEditor) spinner.getEditor())
						.getTextField().setEditable(false);
			}
			return spinner;
		}
		
	    /**
	     * Pinning the minimum and maximum to the preferred size keeps every item panel at
	     * PARTS_WIDTH in the vertical BoxLayouts.
	     */
	    public void setPreferredSize(Dimension preferredSize) {
	        super.setPreferredSize(preferredSize);
	        this.setMaximumSize(preferredSize);
	        this.setMinimumSize(preferredSize);
	    }
	}
	
	
	
	/**
	 * ライン関連のプロパティーパネル
	 */
	protected class LinePreferencePanel extends BasePreferencePanel {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * 線の太さ
		 */
		private int thickness = 1;
		/**
		 * 線の色
		 */
		private Color color = Color.BLACK;
		
		JButton button;
		
		JSpinner spinner;

		public int getThickness() {
			return thickness;
		}

		/**
		 * Setting the spinner's value also fires its change listener, which writes the same number
		 * back into thickness.
		 */
		public void setThickness(int thickness) {
			this.thickness = thickness;
			this.spinner.setValue(thickness);
		}

		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button, color);
		}

		public Color getColor() {
			return color;
		}

		/**
		 * Colour and thickness are stored before the controls are built, because the button and
		 * spinner take their first values from these fields.
		 */
		public LinePreferencePanel(Color color, int thickness, String group, boolean addToTab) {
			super();
			this.color = color;
			this.thickness = thickness;
			setBorder(new TitledBorder(rmgr.getString("line.label")));
			
			this.setLayout(new GridBagLayout());
			
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
			
			addColorPreference(rmgr.getString("line.color.label"));
			addLineThicknessPreference(rmgr.getString("line.thickness.label"));
			if (addToTab) {
				addItemToTabPanel(group, this);
			}
		}

		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button = getColorButton(color);
			// A new chooser starts from the current colour. Its getColor result is read as soon as
			// setVisible returns and is applied through setColor, which also redraws the swatch.
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

		protected void addLineThicknessPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			
			// Thickness is limited to whole values from 1 to 5, so an initial thickness outside
			// that range throws from the spinner model.
			spinner = getSpinner(this.thickness, 1, 5, 1, false);
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					thickness = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 1;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}
	}
	
	
	/**
	 * ポリゴン関連のプロパティーパネル
	 */
	protected class PlotPreferencePanel extends BasePreferencePanel {

		private static final long serialVersionUID = 1L;
		/**
		 * アウトラインの太さ
		 */
		private int outLineThickness = 1;
		/**
		 * アウトラインの色
		 */
		private Color outLineColor = Color.RED;
		/**
		 * ポリゴンの色
		 */
		private Color color = Color.BLACK;
		
		/**
		 * button1 shows the fill colour and button2 the outline colour, matching setColor and
		 * setOutLineColor.
		 */
		JButton button1;
		JButton button2;
		
		JSpinner spinner;

		public void setOutLineThickness(int outLineThickness) {
			this.outLineThickness = outLineThickness;
			this.spinner.setValue(outLineThickness);
		}

		public void setOutLineColor(Color outLineColor) {
			this.outLineColor = outLineColor;
			this.setColorIcon(button2, outLineColor);
		}

		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button1, color);
		}

		public int getOutLineThickness() {
			return outLineThickness;
		}

		public Color getOutLineColor() {
			return outLineColor;
		}

		public Color getColor() {
			return color;
		}

		/**
		 * Uses the polygon label as the border title, while SymbolPreferencePanel calls the other
		 * constructor with its own title.
		 */
		public PlotPreferencePanel(Color color, Color outLineColor, int outLineThickness, String group, boolean addToTab) {
			this(rmgr.getString("plot.label"), color, outLineColor, outLineThickness, group, addToTab);
		}

		/**
		 * Fields are set before the add... calls because each control reads its starting value
		 * from them.
		 */
		public PlotPreferencePanel(String title, Color color, Color outLineColor, int outLineThickness, String group, boolean addToTab) {
			super();
			this.color = color;
			this.outLineColor = outLineColor;
			this.outLineThickness = outLineThickness;
			setBorder(new TitledBorder(title));
			
			this.setLayout(new GridBagLayout());
			
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
			
			addColorPreference(rmgr.getString("plot.color.label"));
			addOutLineColorPreference(rmgr.getString("plot.outline.color.label"));
			addOutLineThicknessPreference(rmgr.getString("plot.outline.thickness.label"));
			if (addToTab) {
				addItemToTabPanel(group, this);
			}
		}

		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button1 = getColorButton(color);
			button1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button1);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

		protected void addOutLineColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button2 = getColorButton(outLineColor);
			button2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(outLineColor);
					ncc.setVisible(true);
					setOutLineColor(ncc.getColor());
				}
			});
			
			panel.add(button2);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 1;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

		protected void addOutLineThicknessPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			
			// Outline thickness has the same 1 to 5 range as line thickness.
			spinner = getSpinner(this.outLineThickness, 1, 5, 1, false);
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					outLineThickness = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
		}
	}


	/**
	 * シンボル関連のプロパティーパネル
	 */
	protected class SymbolPreferencePanel extends PlotPreferencePanel {
		
		private static final long serialVersionUID = 1L;
		/**
		 * シンボルの太さ
		 */
		private int size = 1;
		/**
		 * Holds an index matching the SYMBOL_TYPE constants and the combo box item order; it is
		 * converted to a name only in getType.
		 */
		private int type = SYMBOL_TYPE_CIRCLE;
		
		/**
		 * This field hides the inherited spinner: setSymbolSize drives this size spinner, while
		 * setOutLineThickness still drives PlotPreferencePanel's thickness spinner.
		 */
		JSpinner spinner;
		JComboBox combobox;
		
		public void setSymbolSize(int size) {
			this.size = size;
			this.spinner.setValue(size);
		}

		/**
		 * Converts the name through getTypeIndex, so an unknown name selects circle, index 0.
		 */
		public void setType(String type) {
			this.type = getTypeIndex(type);
			this.combobox.setSelectedIndex(this.type);
		}

		public int getSymbolSize() {
			return size;
		}

		public String getType() {
			return getType(type);
		}

		public SymbolPreferencePanel(Color color, Color outLineColor, int outLineThickness, int size, String type, 
				String group, boolean addToTab) {
			// The superclass builds the fill, outline and thickness controls in row 0 before this
			// constructor adds size and shape in row 1. A taller preferred size of 98 makes room
			// for the second row.
			super(rmgr.getString("symbol.label"), color, outLineColor, outLineThickness, group, addToTab);
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 98));
			// size and type are assigned after super returns, because the superclass constructor
			// runs first, and they must be set before addSizePreference and addTypePreference read
			// them.
			this.size = size;
			this.type = getTypeIndex(type);
			
			addSizePreference(rmgr.getString("symbol.size.label"));
			addTypePreference(rmgr.getString("symbol.shape.label"));
			if (addToTab) {
				addItemToTabPanel(group, this);
			}
		}

		protected void addSizePreference(String title) {
			JPanel panel = getItemPanel(title);
			// Symbol size ranges from 1 to 10 pixels in steps of 1.
			spinner = getSpinner(this.size, 1, 10, 1, false);
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					size = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			panel.add(spinner);

			JLabel unit = new JLabel(" px");
			panel.add(unit);
			
		    GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 1;
		    constraints.gridwidth = 2;
			
		    this.add(panel, constraints);
		}

		protected void addTypePreference(String title) {
			JPanel panel = getItemPanel(title);
			// Item order must match the SYMBOL_TYPE constants, because the selected index is
			// stored directly as type.
			String[] types = new String[3];
			types[0] = rmgr.getString("symbol.shape.circle");
			types[1] = rmgr.getString("symbol.shape.triangle");
			types[2] = rmgr.getString("symbol.shape.rectangle");
			combobox = new JComboBox(types);
			combobox.setMaximumSize(new Dimension(50, combobox.getPreferredSize().height));
			combobox.setSelectedIndex(this.type);
			combobox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					type = ((JComboBox) e.getSource()).getSelectedIndex();
				}
			});
			panel.add(combobox);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 2;
			constraints.gridy = 1;
			
			this.add(panel, constraints);
		}
		
		/**
		 * Maps "circle", "triangle" and "rectangle" to 0, 1 and 2. Matching is case-sensitive, and
		 * any other string gives circle.
		 */
		private int getTypeIndex(String type) {
			if (type.equals("circle")) {
				return SYMBOL_TYPE_CIRCLE;
			} else if (type.equals("triangle")) {
					return SYMBOL_TYPE_TRIANGLE;
			} else if (type.equals("rectangle")) {
				return SYMBOL_TYPE_RECTANGLE;
			}
			return SYMBOL_TYPE_CIRCLE;
		}
		
		/**
		 * Inverse of getTypeIndex. An index outside 0 to 2 gives "circle".
		 */
		private String getType(int index) {
			switch(index) {
			case SYMBOL_TYPE_CIRCLE:
				return "circle";
			case SYMBOL_TYPE_TRIANGLE:
				return "triangle";
			case SYMBOL_TYPE_RECTANGLE:
				return "rectangle";
			}
			return "circle";
		}
	}


	/**
	 * フォント関連のプロパティーパネル
	 */
	protected class FontPreferencePanel extends BasePreferencePanel {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * フォント名
		 */
		private String name = "Dialog";
		/**
		 * フォントサイズ
		 */
		private int size = 10;
		/**
		 * 文字色
		 */
		private Color color = Color.BLACK;
		/**
		 * スタイル
		 */
		private int style = Font.PLAIN;
		
		/**
		 * Sorted, duplicate-free list of installed font family names. It is built once per panel,
		 * and its indices line up with combobox1's items.
		 */
		private List<String> fs = null;
		
		JComboBox combobox1;
		JButton button;
		JSpinner spinner;
		JComboBox combobox2;
		
		public void setFontSize(int size) {
			this.size = size;
			this.spinner.setValue(size);
		}

		/**
		 * Unlike the constructor, this has no Dialog fallback: a name missing from fs gives index
		 * -1, which JComboBox takes as clearing the selection.
		 */
		public void setName(String name) {
			this.name = name;
			this.combobox1.setSelectedIndex(this.fs.indexOf(name));
		}

		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button, color);
		}
		
		/**
		 * The style is stored as a Font constant and shown through getStyleIndex, because the
		 * combo box order differs from the constant values.
		 */
		public void setStyle(int style) {
			this.style = style;
			combobox2.setSelectedIndex(getStyleIndex(this.style));
		}

		public String getName() {
			return name;
		}

		public int getFontSize() {
			return size;
		}

		public Color getColor() {
			return color;
		}

		public int getStyle() {
			return style;
		}

		/**
		 * This overload of setName and getName also overrides java.awt.Component's name accessors,
		 * so those calls read and set the chosen family instead of a component name.
		 */
		public FontPreferencePanel(String name, int style, int size, Color color, String group, boolean addToTab) {
			super();
			this.name = name;
			this.size = size;
			this.style = style;
			this.color = color;
			setBorder(new TitledBorder(rmgr.getString("font.label")));
			
			this.setLayout(new GridBagLayout());
			
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 98));
			
			addNamePreference(rmgr.getString("font.family.name.label"));
			addSizePreference(rmgr.getString("font.size.label"));
			addColorPreference(rmgr.getString("font.color.label"));
			addStylePreference(rmgr.getString("font.style.label"));
			
			if (addToTab) {
				addItemToTabPanel(group, this);
			}
		}

		protected void addNamePreference(String title) {
			JPanel panel = getItemPanel(title);
			// Families are collected from every installed font, since getAllFonts lists one entry
			// per face, then deduplicated and sorted so the list order is stable across runs.
			if (fs == null) {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				Font[] fonts = ge.getAllFonts();
				fs = new ArrayList<String>();
				for (int i = 0; i < fonts.length; i++) {
					if (!fs.contains(fonts[i].getFamily())) {
						fs.add(fonts[i].getFamily());
					}
				}
				Collections.sort(fs);
			}
			combobox1 = new JComboBox(fs.toArray());
			combobox1.setMaximumSize(new Dimension(200, combobox1.getPreferredSize().height));
			// A name missing from the list shows Dialog, but the name field keeps the given value
			// until the user picks an entry.
			int index = fs.indexOf(name);
			if (index >= 0) {
				combobox1.setSelectedIndex(index);
			} else {
				combobox1.setSelectedIndex(fs.indexOf("Dialog"));
			}
			combobox1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					name = fs.get(((JComboBox) e.getSource()).getSelectedIndex());
				}
			});
			panel.add(combobox1);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			
			this.add(panel, constraints);
		}

		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button = getColorButton(color);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 2;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

		protected void addSizePreference(String title) {
			
			JPanel panel = getItemPanel(title);
			
			// Font size ranges from 6 to 18 points, so an initial size outside it throws from the
			// spinner model.
			spinner = getSpinner(this.size, 6, 18, 1, false);
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					size = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
			JLabel unit = new JLabel(" pt");
			panel.add(unit);
		    
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 1;
			
		    this.add(panel, constraints);
		}

		protected void addStylePreference(String title) {
			JPanel panel = getItemPanel(title);
			// Item order is plain, bold, bold italic, italic. getStyleIndex and getStyle translate
			// between these indices and the Font constants.
			String[] styles = { 
					rmgr.getString("font.plain.label"), 
					rmgr.getString("font.bold.label"), 
					rmgr.getString("font.bold.italic.label"), 
					rmgr.getString("font.italic.label") };
			combobox2 = new JComboBox(styles);
			combobox2.setMaximumSize(new Dimension(100, combobox2.getPreferredSize().height));
			combobox2.setSelectedIndex(getStyleIndex(style));
			combobox2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					style = getStyle(((JComboBox) e.getSource()).getSelectedIndex());
				}
			});
			panel.add(combobox2);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 1;
			constraints.gridy = 1;
			
			this.add(panel, constraints);
		}
		
		/**
		 * Font.PLAIN is 0, BOLD 1, ITALIC 2, and BOLD+ITALIC 3. So style 3 maps to index 2, style
		 * 2 to index 3, and any other value to plain.
		 */
		private int getStyleIndex(int style) {
			switch(style) {
			case Font.PLAIN:
				return 0;
			case Font.BOLD:
				return 1;
			case Font.ITALIC + Font.BOLD:
				return 2;
			case Font.ITALIC:
				return 3;
			}
			return 0;
		}
		
		/**
		 * Reverse of getStyleIndex. For example, index 2 gives Font.ITALIC + Font.BOLD = 3, and an
		 * unknown index gives Font.PLAIN.
		 */
		private int getStyle(int index) {
			switch(index) {
			case 0:
				return Font.PLAIN;
			case 1:
				return Font.BOLD;
			case 3:
				return Font.ITALIC;
			case 2:
				return Font.ITALIC + Font.BOLD;
			}
			return Font.PLAIN;
		}

	}

	
	/**
	 * バックグランドの色関連のプロパティーパネル
	 */
	protected class BackgroundPreferencePanel extends BasePreferencePanel {
	
		private static final long serialVersionUID = 1L;
		/**
		 * 色
		 */
		private Color color = Color.BLACK;
		
		JButton button;
		
		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button, color);
		}
	
		public Color getColor() {
			return color;
		}
	
		public BackgroundPreferencePanel(Color color) {
			super();
			this.color = color;
			setBorder(new TitledBorder(rmgr.getString("background.label")));
			
			this.setLayout(new GridBagLayout());

			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
		
			addColorPreference(rmgr.getString("background.color.label"));
			
			// Unlike the grouped panels, this one is appended directly to the outer page, below
			// whatever was added before it.
			BaseLayerPluginPreferences.this.add(this);
		}
	
		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button = getColorButton(color);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

	}

	
	/**
	 * Selected時の色のプロパティーパネル
	 */
	protected class SelectedColorPreferencePanel extends BasePreferencePanel {
	
		private static final long serialVersionUID = 1L;
		/**
		 * 色
		 */
		private Color color = Color.BLACK;
		
		JButton button;
		
		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button, color);
		}
	
		public Color getColor() {
			return color;
		}
	
		public SelectedColorPreferencePanel(Color color) {
			super();
			this.color = color;
			setBorder(new TitledBorder(rmgr.getString("highlight.label")));
			
			this.setLayout(new GridBagLayout());

			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
		
			addColorPreference(rmgr.getString("highlight.color.label"));
			
			// The highlight colour panel also appends itself directly to the outer page, in the
			// order its init method is called.
			BaseLayerPluginPreferences.this.add(this);
		}
	
		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button = getColorButton(color);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

	}
	
	
	/**
	 * フォント関連のプロパティーパネル
	 */
	protected class DetailFontNamePreferencePanel extends BasePreferencePanel {
		
		private static final long serialVersionUID = 1L;
		/**
		 * The family list is built once per instance from the installed fonts, and combo box
		 * indices map into it.
		 */
		private List<String> fs = null;
		/**
		 * Property Dialog Paneのフォント名
		 */
		private String name ="Dialog";
		
		JComboBox combobox1;
		
		/**
		 * Overrides Component.setName. A name that is not installed gives index -1 and clears the
		 * combo box selection instead of falling back to Dialog.
		 */
		public void setName(String name) {
			this.name = name;
			this.combobox1.setSelectedIndex(this.fs.indexOf(name));
		}

		public String getName() {
			return name;
		}

		/**
		 * A font name not installed on this machine is kept in name while the combo box shows
		 * Dialog, so saving writes the given name back unchanged unless the user picks another.
		 */
		public DetailFontNamePreferencePanel(String name) {
			super();
			this.name = name;
			setBorder(new TitledBorder(rmgr.getString("detail.font.label")));
			
			this.setLayout(new GridBagLayout());
			
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 90));
			
			addNamePreference(rmgr.getString("font.family.name.label"));
			
			BaseLayerPluginPreferences.this.add(this);
		}

		protected void addNamePreference(String title) {
			JPanel panel = getItemPanel(title);
			if (fs == null) {
				GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
				Font[] fonts = ge.getAllFonts();
				fs = new ArrayList<String>();
				for (int i = 0; i < fonts.length; i++) {
					if (!fs.contains(fonts[i].getFamily())) {
						fs.add(fonts[i].getFamily());
					}
				}
				Collections.sort(fs);
			}
			combobox1 = new JComboBox(fs.toArray());
			combobox1.setMaximumSize(new Dimension(200, combobox1.getPreferredSize().height));
			int index = fs.indexOf(name);
			if (index >= 0) {
				combobox1.setSelectedIndex(index);
			} else {
				combobox1.setSelectedIndex(fs.indexOf("Dialog"));
			}
			combobox1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					name = fs.get(((JComboBox) e.getSource()).getSelectedIndex());
				}
			});
			panel.add(combobox1);
			
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = 2;
			
			this.add(panel, constraints);
		}

	}
	
	/**
	 * Edits the boolean controlling whether group names are shown, with two radio buttons in one
	 * ButtonGroup so exactly one is selected.
	 */
	protected class ShowGroupNamePreferencePanel extends BasePreferencePanel {

		private static final long serialVersionUID = 1L;
		/**
		 * グループ名表示on/off
		 */
		private boolean show = false;
		
		JRadioButton on;
		JRadioButton off;
		
		/**
		 * Both buttons are set explicitly, and the ButtonGroup keeps them exclusive, but
		 * setSelected does not fire the action listeners, so show is assigned here directly.
		 */
		public void setShow(boolean show) {
			this.show = show;
			this.on.setSelected(show);
			this.off.setSelected(!show);
		}

		public boolean isShow() {
			return show;
		}

		public ShowGroupNamePreferencePanel(boolean show) {
			super();
			this.show = show;
			setBorder(new TitledBorder(rmgr.getString("show.group.name.label")));
			
			this.setLayout(new GridBagLayout());

			this.setPreferredSize(new Dimension(PARTS_WIDTH, 98));
		
			addShowPreference();
			
			BaseLayerPluginPreferences.this.add(this);
		}
	
		protected void addShowPreference() {
			
			JPanel panel = getItemPanel();
			
			ButtonGroup group = new ButtonGroup();
			log.debug(show);
			on = new JRadioButton(rmgr.getString("show.group.name.on.label"), show);
			on.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Each listener acts only when its own button ends up selected, so show
					// follows whichever button the user clicks.
					if (((JRadioButton)e.getSource()).isSelected()) {
						show = true;
					}
				}
			});
			group.add(on);
			panel.add(on);
			off = new JRadioButton(rmgr.getString("show.group.name.off.label"), !show);
			off.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (((JRadioButton)e.getSource()).isSelected()) {
						show = false;
					}
				}
			});
			group.add(off);
			panel.add(off);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

	}
	
	
	/**
	 * 時間軸レイヤーの高さ
	 */
	protected class HeightPreferencePanel extends BasePreferencePanel {
	
		private static final long serialVersionUID = 1L;
		/**
		 * レイヤーの高さ
		 */
		private int height = 100;
		
		JSpinner spinner;
		
		/**
		 * setValue on the spinner fires its change listener, which copies the same value back into
		 * height.
		 */
		public void setLayerHeight(int height) {
			this.height = height;
			spinner.setValue(height);
		}

		public int getLayerHeight() {
			return height;
		}

		public HeightPreferencePanel(int height) {
			super();
			this.height = height;
			setBorder(new TitledBorder(rmgr.getString("layer.height.label")));
			
			this.setLayout(new GridBagLayout());

			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
		
			addHeightPreference(rmgr.getString("height.label"));
			
			BaseLayerPluginPreferences.this.add(this);
		}

		protected void addHeightPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			
			// The height spinner is editable and allows 70 to 1000 pixels. Typed values are
			// committed by the spinner's editor, and its change listener updates height.
			spinner = getSpinner(this.height, 70, 1000, 1, true);
			spinner.setMaximumSize(new Dimension(100, spinner.getPreferredSize().height));
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					height = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
			JLabel unit = new JLabel(" px");
			panel.add(unit);
            
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		}

	}

	/**
	 * 空間縮尺表示
	 */
	protected class ScaleMainPreferencePanel extends BasePreferencePanel {

		private static final long serialVersionUID = 1L;
		/**
		 * アウトラインの太さ
		 */
		private int outLineThickness = 1;
		/**
		 * アウトラインの色
		 */
		private Color outLineColor = Color.RED;
		/**
		 * 縮尺の塗りつぶし色
		 */
		private Color color = Color.BLACK;
		
		JButton button1;
		JButton button2;
		
		JSpinner spinner;

		public void setOutLineThickness(int outLineThickness) {
			this.outLineThickness = outLineThickness;
			this.spinner.setValue(outLineThickness);
		}

		public void setOutLineColor(Color outLineColor) {
			this.outLineColor = outLineColor;
			this.setColorIcon(button2, outLineColor);
		}

		public void setColor(Color color) {
			this.color = color;
			this.setColorIcon(button1, color);
		}

		public int getOutLineThickness() {
			return outLineThickness;
		}

		public Color getOutLineColor() {
			return outLineColor;
		}

		public Color getColor() {
			return color;
		}

		/**
		 * The outline colour comes before the fill colour in this constructor, unlike
		 * PlotPreferencePanel, so callers must keep this order.
		 */
		public ScaleMainPreferencePanel(Color outLineColor, Color color, 
				int outLineThickness) {
			this(rmgr.getString("scale.main.label"),
					outLineColor, color, outLineThickness);
		}

		public ScaleMainPreferencePanel(String title, Color outLineColor, Color color, 
				int outLineThickness) {
			super();
			// Fields are set before the controls are built, because the buttons and spinner read
			// their starting values from them.
			this.outLineThickness = outLineThickness;
			this.outLineColor = outLineColor;
			this.color = color;
			setBorder(new TitledBorder(title));
			
			this.setLayout(new GridBagLayout());
			
			this.setPreferredSize(new Dimension(PARTS_WIDTH, 60));
			
			addColorPreference(rmgr.getString("scale.color.label"));
			addOutLineThicknessPreference(rmgr.getString("scale.thickness.label"));
			addOutLineColorPreference(rmgr.getString("scale.outline.color.label"));
			
			BaseLayerPluginPreferences.this.add(this);
		}

		protected void addColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button1 = getColorButton(color);
			button1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(color);
					ncc.setVisible(true);
					setColor(ncc.getColor());
				}
			});
			
			panel.add(button1);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		    
		}

		protected void addOutLineColorPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			button2 = getColorButton(outLineColor);
			button2.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					NColorChooser ncc = new NColorChooser(outLineColor);
					ncc.setVisible(true);
					setOutLineColor(ncc.getColor());
				}
			});
			
			panel.add(button2);
		}

		protected void addOutLineThicknessPreference(String title) {
			
			JPanel panel = getItemPanel(title);
			
			// Scale bar outline thickness uses the same read-only 1 to 5 spinner as the line and
			// polygon panels.
			spinner = getSpinner(this.outLineThickness, 1, 5, 1, false);
			spinner.setMaximumSize(new Dimension(50, spinner.getPreferredSize().height));
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					outLineThickness = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
		}

	}

	/**
 	 * 空間縮尺表示
	 */
	protected class ScaleSubPreferencePanel extends ScaleMainPreferencePanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Same controls and storage as the main scale panel, with only the border title taken from
		 * a different resource key.
		 */
		public ScaleSubPreferencePanel(Color outLineColor, Color color,
				int outLineThickness) {
			super(rmgr.getString("scale.sub.label"), outLineColor, color, outLineThickness);
		}
	}
	
	/**
	 * データ削減設定
	 */
	protected class RecordReducePreferencePanel extends BasePreferencePanel {

		private static final long serialVersionUID = 1L;
		/**
		 * 有効化
		 */
		private boolean enable = true;
		/**
		 * The count defaults to 100, and the value passed to the constructor replaces it before
		 * the spinner is built.
		 */
		private int numberOfRecord= 100;
		private JSpinner spinner;
		
		JRadioButton on;
		JRadioButton off;
		
		/**
		 * Keeps the radio buttons and spinner in step with the flag. The count spinner is enabled
		 * only while reduction is on.
		 */
		public void setRecordReduceEnable(boolean enable) {
			this.enable = enable;
			this.on.setSelected(enable);
			this.off.setSelected(!enable);
			this.spinner.setEnabled(enable);
		}
		public void setNumberOfRecord(int numberOfRecord) {
			this.numberOfRecord = numberOfRecord;
			this.spinner.setValue(numberOfRecord);
		}


		public boolean isRecordReduceEnable() {
			return enable;
		}
		public int getNumberOfRecord() {
			return numberOfRecord;
		}


		public RecordReducePreferencePanel(boolean enable, int numberOfRecord) {
			super();
			this.enable = enable;
			this.numberOfRecord = numberOfRecord;
			setBorder(new TitledBorder(rmgr.getString("data.reduction.label")));
			
			this.setLayout(new GridBagLayout());

			this.setPreferredSize(new Dimension(PARTS_WIDTH, 98));
		
			addEnablePreference();
			addNumberOfRecordPreference(rmgr.getString("data.reduction.apply.number.label"));
			
			BaseLayerPluginPreferences.this.add(this);
		}
	
		
		protected void addEnablePreference() {
			JPanel panel = getItemPanel();
			
			ButtonGroup group = new ButtonGroup();
			log.debug(enable);
			// The on/off listeners also enable or disable the count spinner, so spinner must exist
			// before either button is clicked; the constructor builds it right after this method
			// returns.
			on = new JRadioButton(rmgr.getString("data.reduction.on.label"), enable);
			on.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (((JRadioButton)e.getSource()).isSelected()) {
						enable = true;
						spinner.setEnabled(enable);
					}
				}
			});
			group.add(on);
			panel.add(on);
			off = new JRadioButton(rmgr.getString("data.reduction.off.label"), !enable);
			off.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (((JRadioButton)e.getSource()).isSelected()) {
						enable = false;
						spinner.setEnabled(enable);
					}
				}
			});
			group.add(off);
			panel.add(off);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 0;
			
		    this.add(panel, constraints);
		}

		protected void addNumberOfRecordPreference(String title) {
			JPanel panel = getItemPanel(title);
			
			// The count is editable from 0 to 1000000, with the arrows stepping by 100. For
			// example, one up-arrow click from 100 gives 200.
			spinner = getSpinner(this.numberOfRecord, 0, 1000000, 100, true);
			spinner.setMaximumSize(new Dimension(150, spinner.getPreferredSize().height));
			// The spinner starts enabled only when reduction is on, matching the state the radio
			// buttons produce.
			spinner.setEnabled(this.enable);
			spinner.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					numberOfRecord = (Integer) ((JSpinner) e.getSource()).getValue();
				}
			});
			
			panel.add(spinner);
			
			GridBagConstraints constraints = new GridBagConstraints();
		    constraints.gridx = 0;
		    constraints.gridy = 1;
			
		    this.add(panel, constraints);
		    
		}

	}

}
