/*
 * Preferences panel for the line-chart layer. It takes its name from the localized "layer.title"
 * resource and hands each setting group (line, symbol, selected and background colour, detail
 * font, group name, layer height, data reduction) to inherited helpers. initValue and save work
 * against the shared "LineChartLayer.type" key. initValueForLayer and saveForLayer read and write
 * one layer's PropertiesIF instead.
 */
package jp.dalrivex.gttime.plugin.layer;

import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LineChartLayerPluginPreferences extends
		BaseLayerPluginPreferences {
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(LineChartLayerPluginPreferences.class,T2Map.LOCALE);
	
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(LineChartLayerPluginPreferences.class);

	protected void init() {
		// Base initialization runs before the localized title is applied.
		super.init();
		
		setName(rmgr.getString("layer.title"));
	}

	public void initValue() {
		super.initValue();
		
		// The first step that throws XPathExpressionException skips every later step; the error is
		// only logged, so the caller never sees it and later settings keep their previous values.
		try {
			String type = "LineChartLayer.type";
			initLine(type);
			initSymbol(type);
			initSelectedColor(type);
			initBackgroundColor(type);
			initDetailFontName(type);
			initShowGroupName(type);
			initLayerHeight(type);
			initDataReduction(type);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}
	}

	public void save() {
		try {
			// Same key and same order as initValue, so each saved group matches the one loaded
			// there.
			String type = "LineChartLayer.type";
			saveLine(type);
			saveSymbol(type);
			saveSelectedColor(type);
			saveBackgroundColor(type);
			saveDetailFontName(type);
			saveShowGroupName(type);
			saveLayerHeight(type);
			saveDataReduction(type);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}
	}
	
	/**
	 * These per-layer calls declare no checked exception, so no try block is needed; the order
	 * mirrors saveForLayer.
	 */
	public void initValueForLayer(PropertiesIF properties) {
		initLineForLayer(properties);
		initSymbolForLayer(properties);
		initSelectedColorForLayer(properties);
		initBackgroundColorForLayer(properties);
		initDetailFontNameForLayer(properties);
		initShowGroupNameForLayer(properties);
		initLayerHeightForLayer(properties);
		initDataReductionForLayer(properties);
	}

	public void saveForLayer(PropertiesIF properties) {
		saveLineForLayer(properties);
		saveSymbolForLayer(properties);
		saveSelectedColorForLayer(properties);
		saveBackgroundColorForLayer(properties);
		saveDetailFontNameForLayer(properties);
		saveShowGroupNameForLayer(properties);
		saveLayerHeightForLayer(properties);
		saveDataReductionForLayer(properties);
	}
}
