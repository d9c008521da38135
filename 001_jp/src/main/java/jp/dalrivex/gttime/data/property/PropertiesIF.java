package jp.dalrivex.gttime.data.property;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

/**
 * Display style of a dataset's layer. Line, polygon, symbol, font and font colour entries are
 * kept per record group ("" is the default group); the other settings apply to the whole layer.
 * A setting that was never set is null.
 */
public interface PropertiesIF {

	public LineIF getLine(String group);

	public void setLine(LineIF line, String group);

	/**
	 * Returns the live map of line styles keyed by group.
	 */
	public Map<String, LineIF> getLines();

	public PolygonIF getPolygon(String group);

	public void setPolygon(PolygonIF polygon, String group);

	/**
	 * Returns the live map of polygon styles keyed by group.
	 */
	public Map<String, PolygonIF> getPolygons();

	public SymbolIF getSymbol(String group);

	public void setSymbol(SymbolIF symbol, String group);

	/**
	 * Returns the live map of symbol styles keyed by group.
	 */
	public Map<String, SymbolIF> getSymbols();

	public Font getFont(String group);

	public void setFont(Font font, String group);

	/**
	 * Returns the live map of fonts keyed by group.
	 */
	public Map<String, Font> getFonts();

	public Color getFontColor(String group);

	public void setFontColor(Color color, String group);

	/**
	 * Returns the live map of font colours keyed by group.
	 */
	public Map<String, Color> getFontColors();

	public Color getSelectedColor();

	public void setSelectedColor(Color color);

	public Color getBackgroundColor();

	public void setBackgroundColor(Color color);

	public String getDetailFontName();

	public void setDetailFontName(String name);

	public Boolean isShowGroupName();

	public void setShowGroupName(boolean show);

	/**
	 * Returns the layer height in pixels, or null if unset.
	 */
	public Integer getLayerHeight();

	public void setLayerHeight(int height);

	/**
	 * Returns the style of the main scale of a time scale layer.
	 */
	public PolygonIF getScaleMain();

	public void setScaleMain(PolygonIF scaleMain);

	/**
	 * Returns the style of the sub scale of a time scale layer.
	 */
	public PolygonIF getScaleSub();

	public void setScaleSub(PolygonIF scaleSub);

	public Boolean isDataReduction();

	public void setDataReduction(boolean dataReduction);

	/**
	 * Returns the number of records from which data reduction applies, or null if unset.
	 */
	public Integer getDataReductionNum();

	public void setDataReductionNum(int num);

	/**
	 * Returns true when the style was changed and the layer must be redrawn.
	 */
	public boolean isChanged();

	public void setChanged(boolean changed);
}
