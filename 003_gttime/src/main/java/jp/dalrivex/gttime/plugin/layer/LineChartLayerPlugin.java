/*
 * Draws a line chart on top of `PlotChartLayerPlugin`: each point is joined by a line to the
 * previous point of the same group, and then the base class draws the point itself. Each group's
 * last point is kept in the inherited `groups` map as a `LineChartGroupInfo`. The fields
 * `previouseX` and `previouseY` mirror the last point drawn and are cleared after every
 * `paintLayer`. `setLayerProperties` fills the line and symbol sections per group plus the shared
 * sections.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

import javax.swing.ImageIcon;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.property.PropertiesGts;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 折れ線グラフを描画するレイヤープラグイン
 *
 */
public class LineChartLayerPlugin extends PlotChartLayerPlugin {
	
	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(LineChartLayerPlugin.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(LineChartLayerPlugin.class, T2Map.LOCALE);

	/**
	 * 名前を取得します。各レイヤープラグインは、一意に認識できる名前をもつ必要があります。
	 * 
	 * @return 名前
	 */
	public String getName() {
		return rmgr.getString("name");
	}

	/**
	 * プラグイン自体を示す名前を取得します。 [注]
	 * 現在の設定では同一のプラグインクラスを読み込むことはできないため、プラグイン自体を示す名前が
	 * 必要になります。
	 * 本メソッドでは、プラグインの表す用途・種類（つまり、プラグインがどのクラスかで定義可能）
	 * を返します。
	 * 
	 * @return プラグイン自体を示す名前
	 */
	public String getPluginName() {
		return rmgr.getString("plugin.name");
	}

	/**
	 * 表示設定スタイル名を取得します。
	 * 
	 * @return 表示設定スタイル名
	 */
	public String getStyleName() {
		return getPluginName() + ".type";
	}
	
	protected RecordPlot createRecordPlot(Record record, TimeAxisIF data) {
		// This resolves to the inner `LineChartLayerPlugin.RecordPlot`, which adds the line
		// drawing.
		return new RecordPlot(record, data);
	}

	public void paintLayer(Graphics g) {
		super.paintLayer(g);
		// Clears the shared previous coordinates after each paint pass.
		initXY();
	}

	/* (非 Javadoc)
	 * @see jp.dalrivex.gttime.plugin.LayerPlugin#getLayerPluginPreferencesDialog()
	 */
	public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
		BaseLayerPluginPreferences prep = new LineChartLayerPluginPreferences();
		prep.initValueForLayer(dataset.getProperties());
		return prep;
	}

	/* (non-Javadoc)
	 * @see jp.dalrivex.gttime.plugin.LayerPlugin#setLayerProperties()
	 */
	protected void setLayerProperties() {
		// プロパティを読み込み
		PropertiesIF properties = dataset.getProperties();
		// A missing properties object is replaced and attached, so the per-group lookups in
		// `paintPlot` have something to read.
		if (properties == null) {
			// プロパティがない場合初期化
			properties = new PropertiesGts();
			dataset.setProperties(properties);
		}

		try {
			List<String> groups = dataset.getGroups();
			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);
				// lineセクション設定
				if (properties.getLine(group) == null) {
					setLineProperties(group);
				}
				// symbolセクション設定
				if (properties.getSymbol(group) == null) {
					setSymbolProperties(group);
				}
			}
			// selectedColorセクション設定
			if (properties.getSelectedColor() == null) {
				setSelectedColorProperties();
			}
			// backgroundColorセクション設定
			if (properties.getBackgroundColor() == null) {
				setBackgroundColorProperties();
			}
			// detailFontNameセクション設定
			if (properties.getDetailFontName() == null) {
				setDetailFontNameProperties();
			}
			// showGroupNameセクション設定
			if (properties.isShowGroupName() == null) {
				setShowGroupNameProperties();
			}
			// layerHeightセクション設定
			if (properties.getLayerHeight() == null) {
				setLayerHeightProperties();
			}
			// dataReductionセクション設定
			if (properties.isDataReduction() == null) {
				setDataReductionProperties();
			}
			// dataReductionNumセクション設定
			if (properties.getDataReductionNum() == null) {
				setDataReductionNumProperties();
			}
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}

	}

	public class RecordPlot extends PlotChartLayerPlugin.RecordPlot  {
		public RecordPlot(Record record, TimeAxisIF data) {
			super(record, data);
		}
		
		/**
		 * Used as the key into the `groups` map, so each group keeps its own chain of points.
		 */
		protected String getGroupName() {
			return getGroup();
		}
		
		/**
		 * Holds a group's last point, where 0 means there is no earlier point to join.
		 */
		private class LineChartGroupInfo {
			protected int prevx = 0;
			protected int prevy = 0;
		}
		
		protected void paintPlot(Graphics g, int x, int y) {
			String group = getGroupName();
			// The cast assumes every value stored in `groups` is a `LineChartGroupInfo`; a group
			// seen for the first time starts at 0,0.
			LineChartGroupInfo info = (LineChartGroupInfo) groups.get(group);
			if (info == null) {
				info = new LineChartGroupInfo();
				previouseX = info.prevx;
				previouseY = info.prevy;
			} else {
				previouseX = info.prevx;
				previouseY = info.prevy;
			}
			// A line is drawn only when an earlier point exists and the new point lies to its
			// right, so points out of x order are not joined.
			if (previouseX != 0&&  x > previouseX) {
				Color lineColor = null;
				try {
					lineColor = dataset.getProperties().getLine(getGroup()).getLineColor();
				} catch (NullPointerException e) {
					setLayerProperties();
				}
				int lineThick = dataset.getProperties().getLine(getGroup()).getThin();
				
				g.setColor(lineColor);
				// Thickness comes from stacking one-pixel lines upward, so a thickness of 3 draws
				// at y, y-1 and y-2.
				for (int i=0; i<lineThick; i++) {
					g.drawLine(x, y-i, previouseX, previouseY-i);
				}
			}

			// When the next value is null, the chain is reset to 0, so the next point starts a new
			// line instead of bridging the gap.
			if (isNextValueNull) {
				info.prevx = 0;
				info.prevy = 0;
				previouseX = 0;
				previouseY = 0;
			} else {
				info.prevx = x;
				info.prevy = y;
				previouseX = x;
				previouseY = y;
			}
			// Stored every time because a new `info` object is not yet in the map.
			groups.put(group, info);
			// The base class draws the point after the line, so the point appears on top of it.
			super.paintPlot(g, x, y);
		}

	}

	/**
	 * Shared by every `RecordPlot` of this layer, these track the last point drawn across all
	 * groups.
	 */
	private int previouseX = 0;
	private int previouseY = 0;
	private void initXY() {
		previouseX = 0;
		previouseY = 0;
	}
	
	/**
	 * Loaded from the classpath when the plugin is constructed and returned by `getIcon`.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("LineChartLayer.gif"));

	/* (非 Javadoc)
	 * @see jp.dalrivex.gttime.plugin.LayerPlugin#getIcon()
	 */
	public ImageIcon getIcon() {
		return icon;
	}


}
