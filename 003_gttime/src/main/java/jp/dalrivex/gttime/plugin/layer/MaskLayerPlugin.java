/*
 * Draws each record as a horizontal band on a time axis, in a layer fixed at 60 pixels high. init
 * sizes the layer, and setLayerProperties fills any missing per-group polygon, background and
 * data-reduction settings into the dataset's properties. createRecordPlot wraps each record in a
 * MaskPlot. paintLayer walks the processed plots and has each one paint its band at a shared
 * vertical position. A record with no start or end is drawn with a gradient that fades toward the
 * layer background on the open side.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.xml.xpath.XPathExpressionException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.property.PropertiesGts;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.preferences.BaseLayerPluginPreferences;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MaskLayerPlugin extends DefaultLayerPlugin {
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(MaskLayerPlugin.class,T2Map.LOCALE);
	private static final long serialVersionUID = 1L;

	public String getName() {
		return rmgr.getString("name");
	}

	public String getPluginName() {
		return rmgr.getString("plugin.name");
	}

	@Override
	public String getStyleName() {
		return getPluginName() + ".type";
	}

	private static Log log = LogFactory.getLog(MaskLayerPlugin.class);

	/**
	 * 初期化。
	 */
	public void init(TimeAxisIF data, TreeCheckNode node) {
		log.debug("Initialize MaskLayerPlugin.");

		super.init(data, node);

		// The property, minimum, maximum and preferred heights all use the same 60 pixels; the
		// huge maximum width and zero preferred width leave the width to the container.
		setMinHeight(60);
		dataset.getProperties().setLayerHeight(60);
		setMaximumSize(new Dimension(20000000, dataset.getProperties()
				.getLayerHeight().intValue()));
		setPreferredSize(new Dimension(0, dataset.getProperties()
				.getLayerHeight().intValue()));
	}

	/**
	 * Set and Return BaseLayerPluginPreferences
	 */
	public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
		// Each call builds a new dialog preloaded with this layer's current properties, so edits
		// start from them.
		BaseLayerPluginPreferences prep = new MaskLayerPluginPreferences();
		prep.initValueForLayer(this.dataset.getProperties());
		return prep;
	}

	
	protected void setLayerProperties() {
		log.debug("setLayerProperties()");

		PropertiesIF properties = dataset.getProperties();
		// When the dataset has no properties, an empty PropertiesGts is attached first, so the
		// checks below never dereference null.
		if ( properties == null ) {
			properties = new PropertiesGts();
			dataset.setProperties(properties);
		}

		try {
			List<String> groups = dataset.getGroups();
			
			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);

				// Only groups still lacking a polygon get defaults, so styles already set survive
				// a repeat call.
				if (properties.getPolygon(group) == null) {
					setPolygonProperties(group);
				}
			}

			// Each remaining setting is likewise filled only while it is still null.
			if ( properties.getBackgroundColor() == null ) {
				setBackgroundColorProperties();
			}

			if ( properties.isDataReduction() == null ) {
				log.debug("isDataReduction()");
				setDataReductionProperties();
			}
			
			if ( properties.getDataReductionNum() == null ) {
				setDataReductionNumProperties();
			}

			log.debug(dataset.getProperties().isDataReduction());
		} catch (XPathExpressionException e) {
			log.fatal(e.getMessage(), e);
		}
	}

	protected boolean isResizable() {
		return false;
	}
	
	public void paintLayer(Graphics g) {
		// With the 60-pixel height, y is 40, and each band fills rows y-5 to y+10, that is 35 to
		// 50.
		int y = getHeight() / 2 + 10;

		g.setColor(Color.LIGHT_GRAY);
		// A null iterator draws nothing; each element is cast to MaskPlot, the type
		// createRecordPlot returns.
		Iterator<LayerPlugin.RecordPlot> it = getProcRecordPlot();
		while ( it != null && it.hasNext() ) {
			MaskPlot plot = (MaskPlot)it.next();
			plot.paint(g, y);

		}
	}

	/**
	 * Create MaskPlot
	 */
	protected LayerPlugin.RecordPlot createRecordPlot(Record record, TimeAxisIF data) {
		return new MaskPlot(record, data);
	}

	public class MaskPlot extends DefaultRecordPlot {
		private static final long serialVersionUID = 1L;

		public MaskPlot(Record record, TimeAxisIF data) {
			super(record, data);
		}

		public void paint(Graphics g, int y) {
			BigDecimal csd = data.getCurrentMin();

			BigDecimal ced = data.getCurrentMax();

			// A missing start maps to the left edge (0) and a missing end to the right edge (the
			// width), so an open-ended record runs to the layer border.
			int xStart = 0;
			if (jdStart != null) {
				BigDecimal sd = jdStart.getDatetime();
				xStart = MaskLayerPlugin.this.julianToPixel(sd, csd, ced);
			}

			int xEnd = MaskLayerPlugin.this.getWidth();
			if (jdEnd != null) {
				BigDecimal ed = jdEnd.getDatetime();
				xEnd = MaskLayerPlugin.this.julianToPixel(ed, csd, ced);
			}

			boolean paintIt = true;
			// With data reduction on, bands at most one pixel wide are skipped; for example,
			// xStart 100 and xEnd 101 give width 1, so nothing is drawn.
			if ( MaskLayerPlugin.this.reduce && xEnd - xStart <= 1 ) {
				paintIt = false;
			}
			
			if ( paintIt ) {
				g.setColor(MaskLayerPlugin.this.dataset.getProperties().getPolygon(getGroup()).getFillColor());
				// With both ends missing, a cyclic gradient runs from the background at x=0 to the
				// fill colour at half width and back, so the band fades in and out. With both ends
				// known, the plain fill colour set just above is used.
				if ((jdStart == null) && (jdEnd == null)) {
					((Graphics2D) g).setPaint(new GradientPaint(0, 0, MaskLayerPlugin.this.getBackground(), (MaskLayerPlugin.this.getWidth() / 2), 0, g.getColor(), true));
				} else {
					// A missing start fades in from the background over the first quarter of the
					// width; a missing end fades out over the last quarter.
					if (jdStart == null) {
						((Graphics2D) g).setPaint(new GradientPaint(0, 0, MaskLayerPlugin.this.getBackground(), (MaskLayerPlugin.this.getWidth() / 4), 0,g.getColor()));
					} else if (jdEnd == null) {
						((Graphics2D) g).setPaint(new GradientPaint((MaskLayerPlugin.this.getWidth() / 4) * 3, 0, g.getColor(), MaskLayerPlugin.this.getWidth(), 0, MaskLayerPlugin.this.getBackground()));
					}
				}
	
				// A zero-width or reversed span (xEnd below xStart) still draws a one-pixel sliver
				// at xStart.
				if (xEnd - xStart < 1) {
					g.fillRect(xStart, y - 5, 1, 15);
				} else {
					g.fillRect(xStart, y - 5, xEnd - xStart, 15);
				}
	
				// Edge markers are drawn only on bands wider than 10 pixels when the
				// SHOW_OPEN_CLOSE flag is set. Each marker is a 5-pixel box at a known end, white
				// for an open edge and black for a closed one, outlined in the fill colour.
				if ((xEnd - xStart > 10) && T2Map.properties.getBoolean("jp.dalrivex.gttime.T2Map.SHOW_OPEN_CLOSE")) {
					// Draw Start Edge Figure
					if (jdStart != null) {
						if (record.isStartEdgeOpen()) {
							g.setColor(Color.WHITE);
						} else {
							g.setColor(Color.BLACK);
						}
						g.fillRect(xStart, y - 5, 5, 15);
	
						g.setColor(MaskLayerPlugin.this.dataset.getProperties().getPolygon(getGroup()).getFillColor());
						g.drawRect(xStart, y - 5, 5, 14);
					}
	
					// Draw End Edge Figure
					if (jdEnd != null) {
						if (record.isEndEdgeOpen()) {
							g.setColor(Color.WHITE);
						} else {
							g.setColor(Color.BLACK);
						}
						g.fillRect(xEnd - 5, y - 5, 5, 15);
	
						g.setColor(MaskLayerPlugin.this.dataset.getProperties().getPolygon(getGroup()).getFillColor());
						g.drawRect(xEnd - 5, y - 5, 5, 14);
					}
				}
			}
		}
	}

	/**
	 * Loaded through the class loader from "MaskLayer.gif" on the classpath each time an instance
	 * is created.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("MaskLayer.gif"));

	public ImageIcon getIcon() {
		return icon;
	}
}
