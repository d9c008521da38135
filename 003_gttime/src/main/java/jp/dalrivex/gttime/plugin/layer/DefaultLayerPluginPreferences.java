/*
 * Provides the configuration pane for the default layer type. `init` names the pane from the
 * localized "layer.title" string. `initValue` and `save` load and store eight setting sections
 * under the "DefaultLayer.type" key. `initValueForLayer` and `saveForLayer` do the same against
 * one layer's `PropertiesIF`. An `XPathExpressionException` is logged as fatal, and the sections
 * after the failing one are not processed.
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
 * デフォルト型レイヤープラグイン用のコンフィグクラスです。
 */
public class DefaultLayerPluginPreferences extends BaseLayerPluginPreferences {

	private static final long serialVersionUID = 1L;

	/**
	 * One resource manager, looked up with `T2Map.LOCALE`, is shared by all instances of this pane
	 * for its localized strings.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultLayerPluginPreferences.class, T2Map.LOCALE);

	private static Log log = LogFactory.getLog(DefaultLayerPluginPreferences.class);

	@Override
	protected void init() {
		super.init();
		// Set after `super.init()` so this title replaces any name set by the base class.
		setName(rmgr.getString("layer.title"));
	}

	@Override
	public void initValue() {
		super.initValue();
		try {
			// The same key is written by `save`, so the values stored there are the ones loaded
			// here.
			String type = "DefaultLayer.type";
			initPolygon(type);
			initFont(type);
			initSelectedColor(type);
			initBackgroundColor(type);
			initDetailFontName(type);
			initShowGroupName(type);
			initLayerHeight(type);
			initDataReduction(type);
		} catch (XPathExpressionException e) {
			// Because the exception is only logged, the dialog still opens with whatever sections
			// were loaded before the failure.
			log.fatal(e.getMessage(), e);
		}
	}
	
	@Override
	public void save() {
		try {
			String type = "DefaultLayer.type";
			savePolygon(type);
			saveFont(type);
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

	/* (非 Javadoc)
	 * @see jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences#initValueForLayer(jp.dalrivex.gttime.data.property.PropertiesIF)
	 */
	public void initValueForLayer(PropertiesIF properties) {
		// Reads from the given layer's properties, as used by
		// `DefaultLayerPlugin.getLayerPluginPreferencesDialog`, instead of from the style
		// defaults.
		initPolygonForLayer(properties);
		initFontForLayer(properties);
		initSelectedColorForLayer(properties);
		initBackgroundColorForLayer(properties);
		initDetailFontNameForLayer(properties);
		initShowGroupNameForLayer(properties);
		initLayerHeightForLayer(properties);
		initDataReductionForLayer(properties);
	}

	/* (非 Javadoc)
	 * @see jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences#saveForLayer(jp.dalrivex.gttime.data.property.PropertiesIF)
	 */
	public void saveForLayer(PropertiesIF properties) {
		// Stores the pane's values back into that layer's properties in the same section order.
		savePolygonForLayer(properties);
		saveFontForLayer(properties);
		saveSelectedColorForLayer(properties);
		saveBackgroundColorForLayer(properties);
		saveDetailFontNameForLayer(properties);
		saveShowGroupNameForLayer(properties);
		saveLayerHeightForLayer(properties);
		saveDataReductionForLayer(properties);
	}
}
