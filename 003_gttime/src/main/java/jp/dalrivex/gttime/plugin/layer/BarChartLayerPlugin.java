/*
 * Draws each numeric record as a bar running from its start time to its end time across the layer,
 * and from the zero line to its value vertically. setMinHandMaxH keeps the value range wide enough
 * to include zero. RecordPlot.paint maps times to x through julianToPixel and the value to y
 * through getPositionY, between the top and bottom insets. setLayerProperties fills in missing
 * style properties with defaults, and doReduce enables data reduction when it is switched on and
 * the plot count exceeds the threshold.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.math.BigDecimal;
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
 * 棒グラフレイヤクラス
 */
public class BarChartLayerPlugin extends NumericLayerPlugin {

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(BarChartLayerPlugin.class, T2Map.LOCALE);

	/** Logger */
	private static Log log = LogFactory.getLog(BarChartLayerPlugin.class);

	private static final long serialVersionUID = 1L;

    /** アイコン */
    @SuppressWarnings("hiding")
    protected ImageIcon icon = new ImageIcon(
	    getClass().getClassLoader().getResource("BarChartLayer.gif"));
    /**
     * レイヤ名
     */
    @SuppressWarnings("hiding")
    protected String name = rmgr.getString("name");
    

    @Override
    public ImageIcon getIcon() {
        // Returns the icon and name fields declared here, which hide the superclass fields of the
        // same names.
        return  icon;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getPluginName() {
    	return  rmgr.getString("plugin.name");
    }
    @Override
    public String getStyleName() {
        // The style key is the localised plugin name followed by ".type".
        return getPluginName()+".type";
    }
    
	public class RecordPlot extends NumericRecordPlot {

		public RecordPlot(Record record, TimeAxisIF data) {
			super(record, data);
		}

		/**
		 * Bars draw no legend.
		 */
		@Override
		public void printLegend(Graphics g,  float minH, float maxH) {
        }

		@Override
		public void paint(Graphics g, float minH, float maxH) {

			int y = getPositionY(numberVal,  minH, maxH, getHeightInsets(), BarChartLayerPlugin.this.getHeight() - getHeightInsets());

			// 開始時間，終了時間
			BigDecimal sd = jdStart.getDatetime();
			BigDecimal ed = jdEnd.getDatetime();

			// 現在の最大最小時間を取得
			BigDecimal csd = data.getCurrentMin();
			BigDecimal ced = data.getCurrentMax();

			// 開始時刻比較
			int xStart = julianToPixel(sd, csd, ced);
			// A bar whose start maps to pixel 0 or further left is not drawn at all, even if its
			// end is visible.
			if (xStart > 0) {
				// 終了時刻をXピクセル値に変換
				int xEndX = julianToPixel(ed, csd, ced);

				// Java座標では0に近い方が上のため、見た目と逆の関係となる
				int screenRange = BarChartLayerPlugin.this.getHeight() - getHeightInsets() - getHeightInsets();
				float valueRange = (maxH - minH);
				float pixelsPerUnit = ((float) screenRange) / valueRange;
				
				// mainasu is the y pixel of the zero line and purasu that of minH. With height
				// 100, insets 10, minH -10 and maxH 30: 80 pixels over 40 units gives 2 per unit,
				// so mainasu is 70 and purasu is 90.
				int mainasu = (int) ((maxH -  0F) * pixelsPerUnit + .5) + getHeightInsets();
				int purasu = (int) ((maxH -  minH) * pixelsPerUnit + .5) + getHeightInsets();

				int ax = xStart;
				int ay = y ;
				int aw = xEndX - xStart;
				// 高さを計算する際、マイナスの場合にはエラーが起きるため判断する。
				int ah =BarChartLayerPlugin.this.getHeight() - (y + getHeightInsets()); 
				// Only a range with negative values puts the zero line above the bottom.
				// Continuing the example with y 30: a value of 0 or more gets ah 40 (from 30 down
				// to 70); for a negative value with y 80, the bar starts at 70 with height 10.
				if(mainasu < purasu){
					if(numberVal >=0){
						ah = mainasu - y ;
					}else{
						ay = mainasu;					
						ah = y - mainasu;
					}	
				}
				// A bar is highlighted when its record is hit or the plot is clicked.
				if(record.isHit() || isClicked()){
					//強調色
					g.setColor(highlightColorx);
					g.fillRect(ax,ay, aw, ah);
					g.drawRect(ax,ay, aw, ah);
				}else{
					//通常色
					
					// 背景色
					g.setColor(dataset.getProperties().getPolygon(getGroup()).getFillColor());
					g.fillRect(ax,ay, aw, ah);

					// 線色を設定する
					g.setColor(dataset.getProperties().getPolygon(getGroup()).getLineColor());
					g.drawRect(ax,ay, aw, ah);

				}
				
				// 描画エリアを記録
				addShape(new Rectangle(ax, ay, aw, ah));

			}
		}
	}

	@Override
	protected RecordPlot createRecordPlot(Record record, TimeAxisIF timeAxis) {
		return new RecordPlot(record, timeAxis);
	}

	@Override
	protected int getPlotSize(String group) {
		// Bars report a plot size of 0.
		return 0;
	}

	/**
	 * Position 0 resets the range to the first value, and later values extend it. The final clamps
	 * force minH at most 0 and maxH at least 0, so values 4, -3, 7 give [-3, 7]. The equal branch
	 * only fires on repeated zeros: 0, 0 gives [0, 1.1].
	 */
	@Override
	protected void setMinHandMaxH(int numberPos, float numberVal) {
		if (numberPos == 0) {
			minH = numberVal;
			maxH = numberVal;
		} else if (numberVal > maxH) {
			maxH = numberVal;
		} else if (numberVal < minH) {
			minH = numberVal;
		} else if (numberVal == maxH && numberVal == minH) {
			minH = numberVal;
			maxH = minH + 1.1F;
		}   
		if (maxH < 0) {
			maxH = 0;
		}	    
		if (minH > 0) {
			minH = 0;
		}
		
	}

	@Override
	public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
		BaseLayerPluginPreferences prep = new BarChartLayerPluginPreferences();
		prep.initValueForLayer(dataset.getProperties());
		return prep;
	}

	@Override
	protected void setLayerProperties() {
	    // Creates properties when the dataset has none, then sets defaults only for values that
	    // are missing, so stored settings survive. An XPath error stops the remaining defaults
	    // from being set.
	    PropertiesIF properties = dataset.getProperties();
	    if (properties == null ){
		properties = new PropertiesGts();
		dataset.setProperties(properties);
	    }
	    try {
		    List<String> groups = dataset.getGroups();
			for (int i = 0; i < groups.size(); ++i) {
				if (properties.getPolygon(groups.get(i)) == null) {
					setPolygonProperties(groups.get(i));
				}
			}
		if (properties.getSelectedColor() == null) {
		    setSelectedColorProperties();
		}
		if (properties.getBackgroundColor() == null) {
		    setBackgroundColorProperties();
		}
		if (properties.getDetailFontName() == null) {
		    setDetailFontNameProperties();
		}
		if (properties.isShowGroupName() == null) {
		    setShowGroupNameProperties();
		}
		if (properties.getLayerHeight() == null) {
		    setLayerHeightProperties();
		}
		if (properties.isDataReduction() == null) {
		    setDataReductionProperties();
		}
		if (properties.getDataReductionNum() == null) {
		    setDataReductionNumProperties();
		}
	    } catch (XPathExpressionException e) {
		log.fatal(e.getMessage(),e);
	    }
	}

	/**
	 * Returns preferred unless it is null, in which case it returns fallback.
	 */
	protected Color getColor(Color preferred, Color fallback) {
		if (preferred != null) {
			return preferred;
		} else {
			return fallback;
		}
	}
	@Override
	protected boolean doReduce(int plotSize) {
	    // With reduction enabled and a threshold of 500, 600 plots return true and 500 return
	    // false.
	    if (dataset.getProperties().getDataReductionNum()<plotSize && dataset.getProperties().isDataReduction()) {
		return true;
	    }
	    return false;
	}
}
