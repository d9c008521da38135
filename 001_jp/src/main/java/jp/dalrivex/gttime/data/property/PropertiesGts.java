package jp.dalrivex.gttime.data.property;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory holder of a layer's display style. The group maps keep insertion order; a null group
 * is treated as the default group "".
 */
public class PropertiesGts implements PropertiesIF {
	private Map<String, LineIF> lines = new LinkedHashMap<String, LineIF>();
	private Map<String, PolygonIF> polygons = new LinkedHashMap<String, PolygonIF>();
	private Map<String, SymbolIF> symbols = new LinkedHashMap<String, SymbolIF>();
	private Map<String, Font> fonts = new LinkedHashMap<String, Font>();
	private Map<String, Color> fontColors = new LinkedHashMap<String, Color>();
	private Color selectedColor;
	private Color backgroundColor;
	private String detailFontName;
	private Boolean showGroupName;
	private Integer layerHeight;
	private PolygonIF scaleMain;
	private PolygonIF scaleSub;
	private Boolean dataReduction;
	private Integer dataReductionNum;
	private boolean changed = false;

	private static String key(String group) {
		return group == null ? "" : group;
	}

	public LineIF getLine(String group) {
		return lines.get(key(group));
	}

	public void setLine(LineIF line, String group) {
		lines.put(key(group), line);
	}

	public Map<String, LineIF> getLines() {
		return lines;
	}

	public PolygonIF getPolygon(String group) {
		return polygons.get(key(group));
	}

	public void setPolygon(PolygonIF polygon, String group) {
		polygons.put(key(group), polygon);
	}

	public Map<String, PolygonIF> getPolygons() {
		return polygons;
	}

	public SymbolIF getSymbol(String group) {
		return symbols.get(key(group));
	}

	public void setSymbol(SymbolIF symbol, String group) {
		symbols.put(key(group), symbol);
	}

	public Map<String, SymbolIF> getSymbols() {
		return symbols;
	}

	public Font getFont(String group) {
		return fonts.get(key(group));
	}

	public void setFont(Font font, String group) {
		fonts.put(key(group), font);
	}

	public Map<String, Font> getFonts() {
		return fonts;
	}

	public Color getFontColor(String group) {
		return fontColors.get(key(group));
	}

	public void setFontColor(Color color, String group) {
		fontColors.put(key(group), color);
	}

	public Map<String, Color> getFontColors() {
		return fontColors;
	}

	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(Color color) {
		this.selectedColor = color;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
	}

	public String getDetailFontName() {
		return detailFontName;
	}

	public void setDetailFontName(String name) {
		this.detailFontName = name;
	}

	public Boolean isShowGroupName() {
		return showGroupName;
	}

	public void setShowGroupName(boolean show) {
		this.showGroupName = Boolean.valueOf(show);
	}

	public Integer getLayerHeight() {
		return layerHeight;
	}

	public void setLayerHeight(int height) {
		this.layerHeight = Integer.valueOf(height);
	}

	public PolygonIF getScaleMain() {
		return scaleMain;
	}

	public void setScaleMain(PolygonIF scaleMain) {
		this.scaleMain = scaleMain;
	}

	public PolygonIF getScaleSub() {
		return scaleSub;
	}

	public void setScaleSub(PolygonIF scaleSub) {
		this.scaleSub = scaleSub;
	}

	public Boolean isDataReduction() {
		return dataReduction;
	}

	public void setDataReduction(boolean dataReduction) {
		this.dataReduction = Boolean.valueOf(dataReduction);
	}

	public Integer getDataReductionNum() {
		return dataReductionNum;
	}

	public void setDataReductionNum(int num) {
		this.dataReductionNum = Integer.valueOf(num);
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
