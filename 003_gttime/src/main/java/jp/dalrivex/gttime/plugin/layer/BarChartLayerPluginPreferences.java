/*
 * Preferences panel for the bar chart layer. It loads and saves the same seven settings in the
 * same order: group polygon colours, selected colour, background colour, annotation font,
 * group-name display, layer height and data reduction. initValue and save work against the stored
 * defaults under the key "BarChartLayer.type". initValueForLayer and saveForLayer work against one
 * layer's PropertiesIF.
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
 * 棒グラフレイヤの設定
 */
public class BarChartLayerPluginPreferences extends BaseLayerPluginPreferences {
	
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(BarChartLayerPluginPreferences.class, T2Map.LOCALE);
	
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/** For logging */
	private static Log log = LogFactory.getLog(BarChartLayerPluginPreferences.class);
	
	@Override
	protected void init() {
		super.init();
		// The panel title comes from the "layer.title" resource.
		setName(rmgr.getString("layer.title"));
	}

	/**
	 * 保存されている設定値を読み込み、GUIの初期値に設定する
	 */
	@Override
	public void initValue() {
	    super.initValue();
	    try {
		// A fixed literal key, not derived from BarChartLayerPlugin.getStyleName.
		String type = "BarChartLayer.type";
		//グループカラー
		initPolygon(type);
		// 選択色
		initSelectedColor(type);
		// 背景色
		initBackgroundColor(type);
		// 注釈用フォント
		initDetailFontName(type);
		// グループ名
		initShowGroupName(type);
		// レイヤの高さ
		initLayerHeight(type);
		// データリダクション
		initDataReduction(type);
	    } catch (XPathExpressionException e) {
	    	// A failure in one step skips the settings that follow it.
	    	log.fatal(e.getMessage(),e);
	    }
	}
	
	/**
	 * 設定値を保存する
	 */
	@Override
	public void save() {

	    try {
		// Must match the key used in initValue, or saved values will not be read back.
		String type = "BarChartLayer.type";
		//グループカラー
		savePolygon(type);
		// 選択色
		saveSelectedColor(type);
		// 背景色
		saveBackgroundColor(type);
		// 注釈用フォント
		saveDetailFontName(type);
		// グループ名
		saveShowGroupName(type);
		// レイヤの高さ
		saveLayerHeight(type);
		// データリダクション
		saveDataReduction(type);
			
	    } catch (XPathExpressionException e) {
	    	log.fatal(e.getMessage(),e);
	    }
	}

	
	/**
	 * Used by BarChartLayerPlugin.getLayerPluginPreferencesDialog to show the values of one layer
	 * rather than the stored defaults.
	 */
	@Override
	public void initValueForLayer(PropertiesIF properties) {
			//グループカラー
			initPolygonForLayer(properties);
			// 選択色
			initSelectedColorForLayer(properties);
			// 背景色
			initBackgroundColorForLayer(properties);
			// 注釈用フォント
			initDetailFontNameForLayer(properties);
			// グループ名
			initShowGroupNameForLayer(properties);
			// レイヤの高さ
			initLayerHeightForLayer(properties);
			// データリダクション
			initDataReductionForLayer(properties);
	}

	/**
	 * Writes the panel values back into the given layer properties; this path raises no XPath
	 * error.
	 */
	@Override
	public void saveForLayer(PropertiesIF properties) {
			//グループカラー
			savePolygonForLayer(properties);
			// 選択色
			saveSelectedColorForLayer(properties);
			// 背景色
			saveBackgroundColorForLayer(properties);
			// 注釈用フォント
			saveDetailFontNameForLayer(properties);
			// グループ名
			saveShowGroupNameForLayer(properties);
			// レイヤの高さ
			saveLayerHeightForLayer(properties);
			// データリダクション
			saveDataReductionForLayer(properties);

	}

}
