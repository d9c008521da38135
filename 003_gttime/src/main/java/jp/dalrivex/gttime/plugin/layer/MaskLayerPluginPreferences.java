/*
 * Preferences panel for the mask layer, limited to three setting groups: polygon, background
 * colour and data reduction. initValue and save use the "MaskLayer.type" key. The per-layer
 * variants read from and write to a given PropertiesIF, which is how MaskLayerPlugin's
 * getLayerPluginPreferencesDialog fills a new dialog.
 */
package jp.dalrivex.gttime.plugin.layer;

import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaskLayerPluginPreferences extends BaseLayerPluginPreferences {

	/**
	 * Localized resource manager.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(MaskLayerPluginPreferences.class,T2Map.LOCALE);
	
	private static final long serialVersionUID = 1L;

	/**
	 * Log category...
	 */
	private static Log log = LogFactory.getLog(MaskLayerPluginPreferences.class);

	protected void init() {
		super.init();
		
		setName(rmgr.getString("layer.title"));
	}

	public void initValue() {

		super.initValue();

		// The first step that throws XPathExpressionException skips the rest; the error is only
		// logged.
		try {
			String type = "MaskLayer.type";

			initPolygon(type);
			initBackgroundColor(type);
			initDataReduction(type);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}
	}

	public void save() {
		try {
			String type = "MaskLayer.type";

			// Same order as initValue, so each saved group matches the one loaded.
			savePolygon(type);
			saveBackgroundColor(type);
			saveDataReduction(type);
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}
	}
	
	public void initValueForLayer(PropertiesIF properties) {
		initPolygonForLayer(properties);
		initBackgroundColorForLayer(properties);
		// Logs the layer's data-reduction value before it is loaded into the panel.
		log.debug(properties.isDataReduction());
		initDataReductionForLayer(properties);
	}

	public void saveForLayer(PropertiesIF properties) {
		savePolygonForLayer(properties);
		saveBackgroundColorForLayer(properties);
		saveDataReductionForLayer(properties);
	}
}
