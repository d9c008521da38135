/*
 * Preference panel for plot layers that loads and stores the symbol, selected colour, background
 * colour, detail font, group-name display, layer height and data-reduction settings through the
 * inherited helpers. initValue and save work on the defaults stored under the PlotChartLayer.type
 * key, while initValueForLayer and saveForLayer read and write the PropertiesIF of a single layer.
 */
package jp.dalrivex.gttime.plugin.layer;

import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PlotChartLayerPluginPreferences Class instance is a setting tab of a plot graphic.<br>
 * Performed acquisition and saving of parameters for a plot graphic.<br>
 * 
 */
public class PlotChartLayerPluginPreferences extends BaseLayerPluginPreferences {

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(PlotChartLayerPluginPreferences.class, T2Map.LOCALE);
	private static final long serialVersionUID = 1L;
    
	private static Log log = LogFactory.getLog(PlotChartLayerPluginPreferences.class);
    @Override
    protected void init() {
        super.init();
		// The tab title comes from this class's resources for T2Map.LOCALE and is set after the
		// inherited setup has run.
		setName(rmgr.getString("layer.title"));
    }
	@Override
	public void initValue() { 
        super.initValue();
		try {   
			String type = "PlotChartLayer.type";
			this.initSymbol(type);
			this.initSelectedColor(type);
			this.initBackgroundColor(type);
			this.initDetailFontName(type);
			this.initShowGroupName(type);
			this.initLayerHeight(type);
			this.initDataReduction(type);
		} catch (XPathExpressionException ex) {
			// An XPath failure ends loading at that setting; the settings after it keep their
			// earlier values and the error is only logged.
			log.fatal(ex.getMessage(), ex);
		}
	}
	@Override
	public void save() {
        try {
			String type = "PlotChartLayer.type";
			this.saveSymbol(type);
			this.saveSelectedColor(type);
			this.saveBackgroundColor(type);
			this.saveDetailFontName(type);
			this.saveShowGroupName(type);
			this.saveLayerHeight(type);
			this.saveDataReduction(type);
		} catch (XPathExpressionException ex) {
			// A failing step stops the save, so the settings after it are not written; the error
			// is only logged.
			log.fatal(ex.getMessage(), ex);
		}
    }
	@Override
	public void initValueForLayer(PropertiesIF properties) {
		// Runs the same setting order as initValue, but reads from the given layer properties
		// instead of the stored defaults.
		this.initSymbolForLayer(properties);
		this.initSelectedColorForLayer(properties);
		this.initBackgroundColorForLayer(properties);
		this.initDetailFontNameForLayer(properties);
		this.initShowGroupNameForLayer(properties);
		this.initLayerHeightForLayer(properties);
		this.initDataReductionForLayer(properties);
	}	

	@Override
	public void saveForLayer(PropertiesIF properties) {
		this.saveSymbolForLayer(properties);
		this.saveSelectedColorForLayer(properties);
		this.saveBackgroundColorForLayer(properties);
		this.saveDetailFontNameForLayer(properties);
		this.saveShowGroupNameForLayer(properties);
		this.saveLayerHeightForLayer(properties);
		this.saveDataReductionForLayer(properties);
    }
}
