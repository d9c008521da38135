/*
 * Draws a time scale layer: a grey base line and, for each record, a tick at the record's start
 * time, labelled with its title where the label fits and otherwise shown as a shorter sub tick.
 * paintLayer walks the plots in iterator order, tracking the next free x for labels and the last
 * tick position. parseRecord wraps every record in a TimeLinePlot, which holds the cached half
 * width of its title. The layer has a fixed height of 70 pixels, cannot be resized and switches
 * the time axis off for its node on every paint.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.property.PropertiesGts;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.tree.TreeCheckNode;
import jp.dalrivex.gttime.utility.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <P>
 * TimeScaleLayerPlugin class instance is a time scale layer plugin.
 * This handles parsing and print(draw) methods of the scale ticks and their titles.
 * </P>
 */

public class TimeScaleLayerPlugin extends DefaultLayerPlugin {
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeScaleLayerPlugin.class, T2Map.LOCALE);   
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
		return rmgr.getString("name"); 
	}

	@Override
	public String getStyleName() { 
		return "TimeScaleLayer.type"; 
	} 

	@Override
    public String getPluginName() {
		return rmgr.getString("plugin.name");
    }
	

    private static Log log = LogFactory.getLog(TimeScaleLayerPlugin.class);
	@Override
	public void init( TimeAxisIF data, TreeCheckNode node ) {
        log.debug("Initialize TimeChartLayerPlugin.");
        super.init(data, node);
        // The height is forced to 70 before the sizes below read it back, which replaces any
        // stored value.
        dataset.getProperties().setLayerHeight(70);
		// A maximum width of 20000000 leaves the width to the layout while the height stays fixed;
		// a preferred width of 0 asks for no particular width.
		this.setMaximumSize(new Dimension(20000000, dataset.getProperties().getLayerHeight().intValue()));
		this.setPreferredSize(new Dimension(0, dataset.getProperties().getLayerHeight().intValue()));
	}
    @Override
    public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
        BaseLayerPluginPreferences prep = new TimeScaleLayerPluginPreferences();
        prep.initValueForLayer(dataset.getProperties());
        return prep;        
    }
	@Override
	protected void setLayerProperties() {
        // Missing properties get a new PropertiesGts. Then only the settings still null are
        // filled: each group's font and font colour first, then the scale, background and
        // reduction settings; an XPath failure stops at that setting and is only logged.
        PropertiesIF properties = dataset.getProperties();
        if (properties == null) {
            properties = new PropertiesGts();
            dataset.setProperties(properties);
        }
        try {
            
             List<String> groups = dataset.getGroups();
            for (int i=0; i<groups.size(); i++) {
                String group = groups.get(i);
                if (properties.getFont(group) == null)
                    this.setFontProperties(group);
                if (properties.getFontColor(group) == null)
                    this.setFontColorProperties(group);
            }
            if (properties.getScaleMain() == null)
                    this.setScaleMainProperties();
            if (properties.getScaleSub() == null)
                    this.setScaleSubProperties();
            if (properties.getBackgroundColor() == null)
                this.setBackgroundColorProperties();
            if (properties.isDataReduction() == null)
                this.setDataReductionProperties();
            if (properties.getDataReductionNum() == null)
                this.setDataReductionNumProperties();
        } catch (XPathExpressionException e) {
            log.fatal(e.getMessage(), e);
        }
    }
    @Override
    protected boolean isResizable() {
        return false;
    }
    @Override
    protected boolean canDrawTimeAxis() {
        return false;
    }
    @Override
    public void drawBackground( Graphics g ) {
        super.drawBackground(g);
        // Uses the same y as paintLayer, so the line at y+10 meets the lower ends of both main and
        // sub ticks; a height of 70 gives y 45 and a line at 55.
        int y = getHeight()/2+10;
        g.setColor(Color.LIGHT_GRAY);
        g.drawLine(0, y+10, 10000, y+10);
    }
	
	@Override
    public void paintLayer(Graphics g) {	
        int y = getHeight()/2+10;
        // nextFreeX is the first x where a new label may start; prevX is the last tick position,
        // used to thin out sub ticks.
        int nextFreeX = 0;
        int prevX = 0;
        Iterator<LayerPlugin.RecordPlot> it = getProcRecordPlot();        
        BigDecimal csd = data.getCurrentMin();
		BigDecimal ced = data.getCurrentMax();
		
        while (it.hasNext()) {
            TimeLinePlot plot = (TimeLinePlot) it.next();
            if (isPaintResolution(plot.record)) {
                BigDecimal sd  = plot.jdStart.getDatetime(); 
                int posX = julianToPixel(sd, csd, ced);
                // Half the title width is measured once, with the font g has at this point, and
                // then cached; -1 means it has not been measured yet.
                if (plot.titleWidth < 0)
                    plot.titleWidth = (int) (Utilities.stringSize (plot.title, g).getWidth() / 2.);
                // A label spans from posX-titleWidth to posX+titleWidth, with a 10-pixel gap kept
                // after it. For example, posX 100 with half width 20 gives a label from 80 to 120
                // and nextFreeX 130; a next record at 140 with half width 15 would start at 125,
                // so it gets only a sub tick.
                if (nextFreeX <= posX - plot.titleWidth) {
                    plot.paint(g, y, posX);                
                    nextFreeX = posX + plot.titleWidth + 10;
                    // With reduction on, later ticks closer than five pixels are skipped; without
                    // it, prevX is just the position of the last labelled tick.
                    if (reduce)
                        prevX = posX + 5;
                    else
                        prevX = posX;
                } else if (prevX < posX){
                    plot.paintLine(g, y, posX);
                    if (reduce)
                        prevX = posX + 5;
                }
            }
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
        // The comparison is strict: with a threshold of 500, ps 501 reduces and ps 500 does not.
        // isDataReduction is unboxed, so it must already be set.
        if (dataset.getProperties().getDataReductionNum().intValue() < ps && 
                dataset.getProperties().isDataReduction()) {
            return true;
        }
        return false;
    }
    @Override
    public void paintComponent(Graphics g) {
        // The time axis is switched off for the node before every paint.
        node.setDrawTimeAxis(false);
        super.paintComponent(g);
    }
    
    protected JMenuItem createDrawTimeAxisMenu() {
        return null;
    }
    @Override
    protected void parseRecord( DatasetIF dataset, TimeAxisIF data ) {
		// Every record becomes a TimeLinePlot, which paintLayer relies on when it casts each plot.
		Record[] records = dataset.getRecords();
		int rl = records.length;
		for (int i=0; i<rl; i++) {
			LayerPlugin.RecordPlot rp = new TimeLinePlot(records[i], data);
			this.addRecordPlot(rp);
		} 
    }
    public class TimeLinePlot extends DefaultLayerPlugin.DefaultRecordPlot {
        /**
         * Half of the title's pixel width; it stays -1 until paintLayer first measures it.
         */
        public int titleWidth = -1;
        public TimeLinePlot(Record record, TimeAxisIF data) {
 		        super(record, data);
		}
        /**
         * Draws the main tick from y-5 to y+10 in the main scale colour, then the title centred on
         * x with its baseline at y-10, in the group's font and colour. The colour is left black
         * afterwards, and the previous font is restored when there was one.
         */
        public void paint(Graphics g, int y, int x) {
			g.setColor(dataset.getProperties().getScaleMain().getFillColor());
			g.drawLine(x, y-5, x, y+10);
            g.setColor(dataset.getProperties().getFontColor(getGroup()));
            Font prevFont = g.getFont();
            g.setFont(dataset.getProperties().getFont(getGroup()));
            g.drawString( title, x-titleWidth, y-10);
            g.setColor(Color.black);
            if (prevFont != null)
                g.setFont(prevFont);                
        }
        public void paintLine(Graphics g, int y, int x) {
			// The sub tick runs from y to y+10, shorter than a main tick, and uses the sub scale
			// colour.
			g.setColor(dataset.getProperties().getScaleSub().getFillColor());
			g.drawLine(x, y, x, y+10);
        }
    } 
    
    /**
     * The icon is loaded from the class path resource TimeChartLayer.gif when the layer is
     * created.
     */
    private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("TimeChartLayer.gif"));
    @Override
    public ImageIcon getIcon() {
        return this.icon;
    }
}
