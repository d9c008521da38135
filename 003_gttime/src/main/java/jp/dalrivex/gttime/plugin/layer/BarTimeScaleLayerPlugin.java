/*
 * Layer plugin with a fixed height that uses the style key "BarTimeScaleLayer.type" and the
 * TimeChartLayer2.gif icon; drawing is inherited from DefaultLayerPlugin. init first runs the
 * superclass setup, then forces the layer height to 70 and sizes the component to it.
 * setLayerProperties fills in missing defaults, both per group (polygon, font, font colour) and
 * for the whole layer. Unlike the bar chart layer it sets no layer height default, because init
 * overwrites the height anyway.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Dimension;
import java.util.List;

import javax.swing.ImageIcon;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesGts;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BarTimeScaleLayerPlugin extends DefaultLayerPlugin {

    /**
     * SerialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /** For logging */
    private static Log log = LogFactory.getLog(BarTimeScaleLayerPlugin.class);

    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(BarTimeScaleLayerPlugin.class, T2Map.LOCALE);

    @Override
    public String getName() {
	return rmgr.getString("name");
    }

    @Override
    public String getStyleName() {
	// A literal key, not built from the plugin name as in BarChartLayerPlugin.
	return "BarTimeScaleLayer.type";
    }

    @Override
    public String getPluginName() {
	return rmgr.getString("plugin.name");
    }

    @Override
    public void init(TimeAxisIF timeAxis, TreeCheckNode node) {
	log.debug("Initialize BarTimeScaleLayerPlugin.");
	super.init(timeAxis, node);

	// レイヤの高さ
	dataset.getProperties().setLayerHeight(70);
	// The very large maximum width lets layouts stretch the layer horizontally, while both maximum
	// and preferred height are held at the 70 just set.
	setMaximumSize(new Dimension(20000000, dataset.getProperties().getLayerHeight()));
	setPreferredSize(new Dimension(getWidth(), dataset.getProperties().getLayerHeight()));
    }

    @Override
    public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {

	BaseLayerPluginPreferences prep = new BarTimeScaleLayerPluginPreferences();
	// The dialog starts from this layer's current properties, not from stored defaults.
	prep.initValueForLayer(dataset.getProperties());

	return prep;
    }

    @Override
    protected void setLayerProperties() {
	// プロパティ
	PropertiesIF properties = dataset.getProperties();

	// まだ無い場合
	if (properties == null) {
	    properties = new PropertiesGts();
	    dataset.setProperties(properties);
	}
	try {

	    // グループごとの設定
	    List<String> groups = dataset.getGroups();
	    // Each group gets only the defaults it is missing; existing polygon, font and colour
	    // settings are kept.
	    for (int i = 0; i < groups.size(); ++i) {
		String group = groups.get(i);
		// ポリゴン
		if (properties.getPolygon(group) == null) {
		    setPolygonProperties(group);
		}
		// フォント
		if (properties.getFont(group) == null) {
		    setFontProperties(group);
		}
		// 文字色
		if (properties.getFontColor(group) == null) {
		    setFontColorProperties(group);
		}
	    }

	    // 選択色
	    if (properties.getSelectedColor() == null) {
		setSelectedColorProperties();
	    }

	    // 背景色
	    if (properties.getBackgroundColor() == null) {
		setBackgroundColorProperties();
	    }
	    // 注釈用フォント
	    if (properties.getDetailFontName() == null) {
		setDetailFontNameProperties();
	    }
	    // グループ名
	    if (properties.isShowGroupName() == null) {
		setShowGroupNameProperties();
	    }
	    // データリダクション
	    if (properties.isDataReduction() == null) {
		setDataReductionProperties();
	    }
	    if (properties.getDataReductionNum() == null) {
		setDataReductionNumProperties();
	    }
	} catch (XPathExpressionException e) {
	    // An XPath error is logged and stops the remaining defaults from being set.
	    log.fatal(e.getMessage(), e);
	}
    }

    /**
     * Loaded from the class loader when the instance is created.
     */
    private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(
	    "TimeChartLayer2.gif"));

    @Override
    public ImageIcon getIcon() {
	return icon;
    }

}
