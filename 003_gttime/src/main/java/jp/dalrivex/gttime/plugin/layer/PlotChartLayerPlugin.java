/*
 * Draws a numeric dataset as one symbol per record, placed horizontally at the midpoint of the
 * record's start and end times and vertically by its value. paintLayer first builds a cached
 * symbol image per group in plotImages, plus one highlight image, and then calls the inherited
 * paintLayer. Each RecordPlot decides whether it should be drawn, paints a highlight, a directly
 * drawn symbol or the cached image, and records its bounds. setLayerProperties fills in any
 * missing settings with defaults, and doReduce together with isIntersect thins out overlapping
 * plots when data reduction is on.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * <P>
 * PlotChartLayerPlugin class instance is a plot layer plugin.
 * This handles parsing and print(draw) methods of a plot graphic.
 * </P>
 */
public class PlotChartLayerPlugin extends NumericLayerPlugin {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(PlotChartLayerPlugin.class);
	/**
	 * Resources for this class in T2Map.LOCALE; they supply the strings returned by getName and
	 * getPluginName.
	 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(PlotChartLayerPlugin.class, T2Map.LOCALE);   

	@Override
	public String getName() {
		return rmgr.getString("name"); 
	}

	@Override
    public String getPluginName() {
		return rmgr.getString("plugin.name");
	}
 
	@Override
    public String getStyleName() {
		// The style key is the localized plugin name with ".type" appended; for example, a plugin
		// name of "Plot" gives "Plot.type".
		return getPluginName() + ".type";
	}
    
    /**
     * Cached symbol image per group name. setPlotStyle(String) fills it and RecordPlot.paintPlot
     * reads it; an entry is redrawn whenever the dataset properties report a change.
     */
    protected Map<String, Image> plotImages = new HashMap<String, Image>();
    
    @Override
    public void paintLayer(Graphics g) {
        // The caches must be current before the inherited painting runs, because paintPlot reads
        // plotImages.
        setPlotStyle();
        super.paintLayer(g);
    }
    
    private void setPlotStyle() {
        // Refreshes the cached images for every group of the dataset.
        List<String> groups = dataset.getGroups();
        for (int i=0; i<groups.size(); i++) {
            setPlotStyle(groups.get(i));
        }
    }
    /**
     * Builds the highlight image and this group's plot image when they are missing or the
     * properties report a change; otherwise the cached images are kept as they are.
     */
    private void setPlotStyle(String group) {
        Image plotImage;
        int           plotSize     = dataset.getProperties().getSymbol(group).getSize();
        // One highlight image serves all groups. It is created on the first call and redrawn only
        // when the properties are marked changed, using the symbol and size of the group being
        // processed at that moment.
        if ((this.highLightImage == null) || dataset.getProperties().isChanged()) {
            // The image is two pixels larger than the symbol because drawOval and drawRect with
            // width plotSize cover plotSize+1 pixels; for example, size 8 uses pixels 0 to 8,
            // which fit in a 10-pixel image.
            this.highLightImage = createImage(plotSize+2, plotSize+2);
            Graphics2D highLightGraphics = (Graphics2D) this.highLightImage.getGraphics(); 
            highLightGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            highLightGraphics.setColor(getHighLightColor());
            String symbol = dataset.getProperties().getSymbol(group).getSymbol();
    
            // Fill and outline use the same highlight colour, so the extra edge pixels that the
            // outline adds are covered too. Symbol names other than circle or triangle fall back
            // to a rectangle here.
            if (symbol.equals("circle")) {
                highLightGraphics.fillOval(0, 0, plotSize, plotSize);
                highLightGraphics.drawOval(0, 0, plotSize, plotSize);
            } else if (symbol.equals("rectangle")) {
                highLightGraphics.fillRect(0, 0, plotSize, plotSize);
                highLightGraphics.drawRect(0, 0, plotSize, plotSize);
            } else if (symbol.equals("triangle")) {
                int pointNum = 3;
                int[] xpoints = new int[pointNum];
                int[] ypoints = new int[pointNum];
                // Triangle points are bottom-left, bottom-right and an apex at half the width,
                // rounded down by integer division; size 7 gives an apex x of 3.
                xpoints[0] = 0;
                ypoints[0] = 0+plotSize;
                xpoints[1] = 0+plotSize;
                ypoints[1] = 0+plotSize;
                xpoints[2] = 0+plotSize/2;
                ypoints[2] = 0;
                Polygon polygon = new Polygon(xpoints, ypoints, pointNum);
                highLightGraphics.fillPolygon(polygon);
                highLightGraphics.drawPolygon(polygon);
            }
            else {
                highLightGraphics.fillRect(0, 0, plotSize, plotSize);
                highLightGraphics.drawRect(0, 0, plotSize, plotSize);
            }
        } 
        plotImage     = plotImages.get(group);
        // A missing entry for the group, or changed properties, forces the image to be redrawn and
        // stored under the group name.
        if ((plotImage == null) || dataset.getProperties().isChanged()) {
            plotImage     = createImage(plotSize+2, plotSize+2);
            Graphics2D plotGraphics = (Graphics2D) plotImage.getGraphics();
            
            plotGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            // Draws at the image origin; paintPlot later offsets the image by half the symbol size
            // so that it is centred on the data point.
            this.drawPlot(plotGraphics, 0, 0, plotSize, group);
            
            this.plotImages.put(group, plotImage);
        }   
    }
    /**
     * Draws the group's symbol with its top-left corner at x, y: the fill colour first, then the
     * outline colour on top so the edge stays visible. It produces the cached images and is called
     * directly in paint mode 3; any symbol name other than rectangle or triangle draws a circle.
     */
    private void drawPlot(Graphics2D g, int x, int y, int plotSize, String group) {
        Color         plotColorIn  = dataset.getProperties().getSymbol(group).getFillColor();
        Color         plotColorOut = dataset.getProperties().getSymbol(group).getLineColor();
		String    symbol    = dataset.getProperties().getSymbol(group).getSymbol();
  		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		if (symbol.equals("circle")) {
			g.setColor(plotColorIn);
			g.fillOval(x, y, plotSize, plotSize);
			g.setColor(plotColorOut);
			g.drawOval(x, y, plotSize, plotSize);
		} else if (symbol.equals("rectangle")) {
			g.setColor(plotColorIn);
			g.fillRect(x, y, plotSize, plotSize);
			g.setColor(plotColorOut);
			g.drawRect(x, y, plotSize, plotSize);
		} else if (symbol.equals("triangle")) {
			int pointNum = 3;
			int[] xpoints = new int[pointNum];
			int[] ypoints = new int[pointNum];
			xpoints[0] = x;
			ypoints[0] = y+plotSize;
			xpoints[1] = x+plotSize;
			ypoints[1] = y+plotSize;
			xpoints[2] = x+plotSize/2;
			ypoints[2] = y;
			Polygon polygon = new Polygon(xpoints, ypoints, pointNum);
    		g.setColor(plotColorIn);
			g.fillPolygon(polygon);
    		g.setColor(plotColorOut);
			g.drawPolygon(polygon);
		} else {
			g.setColor(plotColorIn);
			g.fillOval(x, y, plotSize, plotSize);
			g.setColor(plotColorOut);
			g.drawOval(x, y, plotSize, plotSize);
		}
    }
    
    /**
     * <P>
     * If datasets is reduced return true.
     * </P>
     * @param ps count compared with the data reduction threshold
     * @return true if data reduction is enabled and ps exceeds the threshold
     */
	@Override
    protected boolean doReduce(int ps) {
        // The comparison is strict: with a threshold of 1000, ps 1000 gives false and ps 1001
        // gives true. isDataReduction is unboxed here, so setLayerProperties must have filled it
        // first.
        if (dataset.getProperties().getDataReductionNum().intValue() < ps && 
                dataset.getProperties().isDataReduction()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * <P>
     * this method acquire the parameters of a plot graphics.
     * </P>
     * @return The parameters of a plot graphics.
     */
	@Override
    public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
        // Builds a new preferences panel on each call and seeds it from this layer's current
        // properties.
        BaseLayerPluginPreferences prep = new PlotChartLayerPluginPreferences();
		prep.initValueForLayer(dataset.getProperties());
        return prep;
    }
	@Override
    protected void setLayerProperties() {
        // A dataset without properties gets a fresh PropertiesGts, so the null checks below have
        // an object to fill.
        PropertiesIF properties = dataset.getProperties();
        if (properties == null) {
            properties = new PropertiesGts();
            dataset.setProperties(properties);
        }
        try {
            // Only settings that are still null get defaults, so values already loaded are kept;
            // per-group symbols are filled first, then the layer-wide settings.
            List<String> groups = dataset.getGroups();
            for (int i=0; i<groups.size(); i++) {
                if (properties.getSymbol(groups.get(i)) == null)
                    this.setSymbolProperties(groups.get(i));
            }
			if (properties.getSelectedColor() == null) {
				this.setSelectedColorProperties();
			}
			if (properties.getBackgroundColor() == null) {
				this.setBackgroundColorProperties();
			}
			if (properties.getDetailFontName() == null) {
				this.setDetailFontNameProperties();
			}
            if (properties.isShowGroupName() == null) {
                this.setShowGroupNameProperties();
            }
			if (properties.getLayerHeight() == null) {
				this.setLayerHeightProperties();
			}
			if (properties.isDataReduction() == null) {
				this.setDataReductionProperties();
			}
			if (properties.getDataReductionNum() == null) {
				this.setDataReductionNumProperties();
			}
            
        } catch (XPathExpressionException e) {
            // An XPath failure stops at the failing setting; the settings after it stay null and
            // the error is only logged.
            log.fatal(e.getMessage(), e);
        }
    }
    /**
     * <P>
     * set parameter to graphics object when the drawing paint is performed. 
     * If parameter isn't specified, set with default parameter.
     * </P>
     * @param color the specified color 
     * @param defaultColor default color
     * @return If color variable is not null,
     * parameters to be set to the graphics object are returned
     *         If color variable is null,
     * default color is returned
     */
    protected Color getColor(Color color, Color defaultColor) {
        if (color != null)
            return color;
        else
            return defaultColor;
    }
    /**
     * <P>
     * set parameter to graphics object when the drawing paint is performed. 
     * If parameter isn't specified, set with default parameter.
     * </P>
     * @param size the plot size to be specified. 
     * @param defaultSize the default plot size
     * @return If size variable is not null or empty,
     * parameters to be set to the graphics object are returned.
     *        If size variable is null or empty,
     * default size is returned.
     */
    protected int getSize(String size, int defaultSize) {
        // Only null and empty strings select the default; non-numeric text such as "12px" makes
        // Integer.parseInt throw NumberFormatException.
        if (size != null && size.length() > 0)
            return Integer.parseInt(size);
        else
            return defaultSize;        
    }
	@Override
    protected int getPlotSize(String group) {
        // Reads the size from the group's symbol settings, the same value used when the cached
        // images are drawn.
        return dataset.getProperties().getSymbol(group).getSize();
	}
    
    /**
     * Bounds of the last plot kept by isIntersect. Every RecordPlot of this layer shares it, so
     * overlap is checked against the previously kept plot whatever its record or group.
     */
    private Shape prevPlotShape = null;
    /**
     * Plot for one record: it places a symbol at the record's mid-time and draws the symbol, its
     * highlight and its group label.
     */
    public class RecordPlot extends NumericLayerPlugin.NumericRecordPlot {
        
        public RecordPlot( Record record, TimeAxisIF data) {
            super(record, data);
        }
        
        /**
         * <P>
         * draw the plot legend into graphics.
         * <P>
         * @param g the graphics in which to draw.
         * @param minH top side of the Y axis.
         * @param maxH bottom side of the Y axis.
         */
		@Override
		public void printLegend( Graphics g, float minH, float maxH ) {
            log.debug(dataset.getProperties());
            log.debug(dataset.getProperties().isShowGroupName());
            // The label is drawn only for named groups, and only when showing group names is on;
            // isShowGroupName is unboxed, so it must not be null.
            if (!getGroup().equals("") && dataset.getProperties().isShowGroupName()) {
                int y = getPositionY( numberVal, minH, maxH, getHeightInsets(), getHeight()-getHeightInsets()) ;
                BigDecimal sd  = jdStart.getDatetime(); 
                BigDecimal ed  = jdEnd.getDatetime(); 
                BigDecimal csd = data.getCurrentMin();
                BigDecimal ced = data.getCurrentMax();
                // Midpoint of the record's start and end. Dividing by two always gives a
                // terminating result, so divide without a MathContext cannot throw; for example,
                // 2451545.0 and 2451546.0 give 2451545.5.
                BigDecimal plotPoint = 
                    sd.add(ed)
                    .divide(new BigDecimal(2.0));
                int x = julianToPixel( plotPoint, csd, ced );
                String fontName = null;
                // A null font name makes Font use the default logical font, here at 12 points.
                g.setFont(new Font(fontName, Font.PLAIN, 12));
                Dimension strSize = stringSize(getGroup(), g);
                g.setColor(dataset.getProperties().getSymbol(getGroup()).getFillColor());
                // The string's baseline sits one text height above the plot's centre, so the label
                // appears above the symbol, starting at the centre x.
                g.drawString(getGroup(), x, y-strSize.height);
            }
        }
		
		@Override
		public void paint( Graphics g, float minH, float maxH ) {
            // Vertical position of the value within the layer
            int   y      = getPositionY( numberVal, minH, maxH, getHeightInsets(), getHeight()-getHeightInsets()) ;
            BigDecimal sd  = jdStart.getDatetime(); 
            BigDecimal ed  = jdEnd.getDatetime(); 
            BigDecimal csd = data.getCurrentMin();
            BigDecimal ced = data.getCurrentMax();
            BigDecimal plotPoint = 
                sd.add(ed)
                .divide(new BigDecimal(2.0));
            int x = julianToPixel( plotPoint, csd, ced );
            // && binds tighter than ||, so clicked or hit records are always drawn, and other
            // records only when x is not negative and they don't overlap the last kept plot.
            // Because of short-circuiting, isIntersect, which updates prevPlotShape, is not called
            // for clicked or hit records.
            if (isClicked() || record.isHit() || x >= 0 && !isIntersect(x, y))
                paintPlot(g, x, y);
		}
        
        /**
         * Centres the symbol on x, y by shifting it up and left by half its size, then records
         * that rectangle through addShape. For example, size 9 at x 100 gives half 4 and a symbol
         * starting at 96.
         */
        protected void paintPlot(Graphics g, int x, int y) {
            String group = getGroup();
            int plotSize    = dataset.getProperties().getSymbol(group).getSize();
            int half        = plotSize / 2;
            
            // Hit or clicked records are drawn directly in highlightColorx, in the group's symbol
            // shape, instead of from the cached image.
            if (record.isHit() || isClicked()) {
                String    symbol    = dataset.getProperties().getSymbol(group).getSymbol();
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                if (symbol.equals("circle")) {
                    g.setColor(highlightColorx);
                    g.fillOval(x-half, y-half, plotSize, plotSize);
                    g.setColor(highlightColorx);
                    g.drawOval(x-half, y-half, plotSize, plotSize);
                } else if (symbol.equals("rectangle")) {
                    g.setColor(highlightColorx);
                    g.fillRect(x-half, y-half, plotSize, plotSize);
                    g.setColor(highlightColorx);
                    g.drawRect(x-half, y-half, plotSize, plotSize);
                } else if (symbol.equals("triangle")) {
                    int pointNum = 3;
                    int[] xpoints = new int[pointNum];
                    int[] ypoints = new int[pointNum];
                    xpoints[0] = x-half;
                    ypoints[0] = y-half+plotSize;
                    xpoints[1] = x-half+plotSize;
                    ypoints[1] = y-half+plotSize;
                    xpoints[2] = x-half+plotSize/2;
                    ypoints[2] = y-half;
                    Polygon polygon = new Polygon(xpoints, ypoints, pointNum);
                    g.setColor(highlightColorx);
                    g.fillPolygon(polygon);
                    g.setColor(highlightColorx);
                    g.drawPolygon(polygon);
                } else {
                    g.setColor(highlightColorx);
                    g.fillOval(x-half, y-half, plotSize, plotSize);
                    g.setColor(highlightColorx);
                    g.drawOval(x-half, y-half, plotSize, plotSize);
                }
            } else {
                // Paint mode 3 draws the symbol directly instead of using the cached image
                if (PlotChartLayerPlugin.this.paintMode == 3) {
                    PlotChartLayerPlugin.this.drawPlot((Graphics2D) g , x - half, y - half, plotSize, group);
                } else {
                    Image plotImage = plotImages.get(group);
                    // A group that appeared after the last paintLayer has no cached image yet; the
                    // image is built on demand and then read again from the map.
                    if (plotImage == null) {
                        setPlotStyle(group);
                    }
                    plotImage     = plotImages.get(group);
                    g.drawImage(plotImage, x-half, y-half, PlotChartLayerPlugin.this);
                }
            }
            this.addShape(new Rectangle(x-half, y-half, plotSize, plotSize));
        }
        /**
         * Returns false and leaves prevPlotShape untouched when reduction is off. Otherwise it
         * compares this plot's rectangle with the last kept one and stores the new rectangle only
         * when they don't overlap, so a run of crowded plots is measured against the first one
         * kept. Size 6 at x 100 and then at x 104 gives six-wide rectangles from 97 and 101, which
         * overlap, so the second plot is skipped.
         */
        protected boolean isIntersect(int x, int y) {
            if (!reduce)
                return false;
            int plotSize    = dataset.getProperties().getSymbol(getGroup()).getSize();
            int half        = plotSize / 2;
            boolean intersect = false;
            Rectangle shape = new Rectangle(x-half, y-half, plotSize, plotSize);            
            if (reduce && prevPlotShape != null)
                intersect = prevPlotShape.intersects(shape);
            if (!intersect)
                prevPlotShape = shape;    
            return intersect;
        }
    }
	@Override
	protected RecordPlot
    createRecordPlot( Record record, TimeAxisIF data ) 
	{
		// Overrides the factory so that records are wrapped in this class's RecordPlot.
		return new RecordPlot( record, data );
	}
    /**
     * The icon is loaded from the class path resource PlotChartLayer.gif when the layer is
     * created.
     */
    private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("PlotChartLayer.gif"));
    @Override
    public ImageIcon getIcon() {
        return this.icon;
    }
}
