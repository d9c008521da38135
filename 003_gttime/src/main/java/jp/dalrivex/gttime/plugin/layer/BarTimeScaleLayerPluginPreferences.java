/*
 * Provides the settings pane for a bar-time-scale layer. `init` names the pane from the localized
 * "layer.title" string. `initValue` and `save` read and write eight setting sections under one
 * style key, using helpers from `BaseLayerPluginPreferences`. `initValueForLayer` and
 * `saveForLayer` do the same against one layer's `PropertiesIF`. An `XPathExpressionException` is
 * logged as fatal rather than thrown, so the sections after the failing one are left unread or
 * unsaved.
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
 * BarTimeScale型レイヤープラグイン用の設定ダイアログペイン
 */
public class BarTimeScaleLayerPluginPreferences extends
		BaseLayerPluginPreferences {

	private static final long serialVersionUID = 1L;

	/**
	 * Looked up once for the class with `T2Map.LOCALE` and shared by every pane instance; it
	 * supplies the localized pane title.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(BarTimeScaleLayerPluginPreferences.class, T2Map.LOCALE);

	private static Log log = LogFactory
			.getLog(BarTimeScaleLayerPluginPreferences.class);

	@Override
	protected void init() {
		super.init();
		// Runs after `super.init()`, so this localized title is the pane's final name.
		setName(rmgr.getString("layer.title"));
	}

	@Override
	public void initValue() {
		super.initValue();
		try {
			// The same key is used in `save`, so values written there are the ones read back here.
			String type = "BarTimeScaleLayer.type";
			initPolygon(type);
			initFont(type);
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

	@Override
	public void save() {
		try {
			String type = "BarTimeScaleLayer.type";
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

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences#initValueForLayer(jp.dalrivex.gttime.data.property.PropertiesIF)
	 */
	public void initValueForLayer(PropertiesIF properties) {
		// Fills the controls from the given layer's own properties instead of the style-key
		// defaults, in the same section order as `initValue`.
		initPolygonForLayer(properties);
		initFontForLayer(properties);
		initSelectedColorForLayer(properties);
		initBackgroundColorForLayer(properties);
		initDetailFontNameForLayer(properties);
		initShowGroupNameForLayer(properties);
		initLayerHeightForLayer(properties);
		initDataReductionForLayer(properties);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences#saveForLayer(jp.dalrivex.gttime.data.property.PropertiesIF)
	 */
	public void saveForLayer(PropertiesIF properties) {
		// Writes the same eight sections from the controls back into the given properties object,
		// mirroring `initValueForLayer`.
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
