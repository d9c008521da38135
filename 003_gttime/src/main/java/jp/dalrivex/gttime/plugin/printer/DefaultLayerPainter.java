/*
 * Renders a vertical stack of map layers onto one Graphics for printing or image export. The
 * constructor turns each LayerData into an initialized LayerPlugin through the plugin manager. It
 * takes the widest layer's width and the sum of all heights as the total size. Painting runs on a
 * worker submitted to a progress dialog. Each layer paints at the current origin, then shifts the
 * Graphics down by its height, with an optional black line at the boundary. Cancelling lets the
 * layer in progress finish and skips the remaining layers.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.LayerPainter;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultLayerPainter implements LayerPainter {
	
	private static Log log = LogFactory.getLog(DefaultLayerPainter.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultLayerPainter.class, T2Map.LOCALE);

	/**
	 * Layer plugin type used when a LayerData has no type or only whitespace.
	 */
	private static final String LAYER_DEFAULT_TYPE = rmgr.getString("layer.default.type");
	
	private PluginManager manager;
	private List<LayerPlugin> list;
	private Dimension size;
	private boolean drawBorder;
	
	public DefaultLayerPainter(TimeAxisIF axis, LayerData[] datas, PluginManager manager) {
		// The manager must be stored first because getLayerPlugins looks it up through
		// getPluginManager; the size is computed only after every layer has been sized.
		setPluginManager(manager);
		list = getLayerPlugins(axis, datas);
		size = getLayerSize(list);
		setDrawBorder(true);
	}

	@Override
	public void paint(Graphics g, boolean repaintLayer) {

		String title   = rmgr.getString("progress.title");
		String message = rmgr.getString("progress.message");
		T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(null, true, title, message);
		
		PaintImage callable = new PaintImage(g, repaintLayer);

		@SuppressWarnings("unchecked")
		FutureTask<Object> f = (FutureTask<Object>)progress.submit(callable);
		progress.setVisible(true);

		try {
			// Blocks until the worker ends; a cancellation or the worker's own failure surfaces as
			// one of the exceptions caught below.
			f.get();
		} catch (CancellationException e) {
			// wait for the layer being painted, then keep the worker from painting further layers
			callable.stop();
		} catch (InterruptedException e) {
			// Interrupted and failed paints are only logged and the method returns normally, so
			// the Graphics may hold only some of the layers.
			log.fatal(e.getMessage(), e);
		} catch (ExecutionException e) {
			log.fatal(e.getMessage(), e);
		}
	}
	
    private class PaintImage implements Callable<Object> {

    	private Graphics g;
    	private boolean repaintLayer;
    	/**
    	 * Set by stop and read in call, both under this object's lock.
    	 */
    	private boolean stopped;
    	
    	public PaintImage(Graphics g, boolean repaintLayer) {
    		this.g = g;
    		this.repaintLayer = repaintLayer;
    	}

		public Object call() throws Exception {
    		for (LayerPlugin layer : getLayerPlugins()) {
    			// The lock is held for the whole of each layer, so stop blocks until that layer is
    			// done, and the flag is checked before the next layer starts.
    			synchronized (this) {
    				if (stopped) {
    					break;
    				}
    				paint(g, layer, repaintLayer);
    			}
    		}
    		return null;
		}

		private synchronized void stop() {
			stopped = true;
		}

    }
	
	@Override
	public void paint(Graphics g, LayerPlugin layer, boolean repaintLayer) {
		// getImage passes false here and the EMF writer passes true, which makes each layer call
		// setPaintAsNotImage before painting.
		if (repaintLayer) {
			layer.setPaintAsNotImage();
		}
		layer.paintComponent(g);
		log.debug(layer.getName() + " :: " + layer.getHeight());
		// Translation accumulates on the shared Graphics, so the next layer paints directly below
		// this one; heights 100 and 50 put the second layer at y=100 and leave the origin at
		// y=150.
		g.translate(0, layer.getHeight());
		drawBorder(g);
	}
	
	private void drawBorder(Graphics g) {
		if (isDrawBorder()) {
			g.setColor(Color.BLACK);
			// The line spans the whole painter width, not just this layer's width, along the new
			// origin, which is this layer's bottom edge.
			g.drawLine(0, 0, getSize().width, 0);
		}
	}

	@Override
	public BufferedImage getImage() {
		return getImage(BufferedImage.TYPE_INT_RGB);
	}

	@Override
	public BufferedImage getImage(int imageType) {
		// BufferedImage rejects a zero width or height, so this needs at least one layer of
		// positive size.
		BufferedImage image = new BufferedImage(getSize().width, getSize().height, imageType);
		Graphics g = image.createGraphics();
		// The image is returned whether or not every layer was painted, because paint swallows
		// cancellation and worker failures.
		paint(g, false);
		g.dispose();
		return image;
	}

	@Override
	public LayerPlugin[] getLayerPlugins() {
		// A new array is built on each call, so callers cannot change the painter's own list.
		return list.toArray(new LayerPlugin[0]);
	}

	@Override
	public Dimension getSize() {
		return size;
	}
	

	@Override
	public boolean isDrawBorder() {
		return drawBorder;
	}

	@Override
	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
	}

	private PluginManager getPluginManager() {
		return this.manager;
	}

	private void setPluginManager(PluginManager manager) {
		this.manager = manager;
	}
	
	private List<LayerPlugin> getLayerPlugins(TimeAxisIF axis, LayerData[] datas) {

		List<LayerPlugin> list = new ArrayList<LayerPlugin>();

		// Null datas yields an empty list; a LayerData whose plugin can't be resolved is logged
		// and skipped, so the result may be shorter than datas.
		if (datas != null) {
			for (LayerData d : datas) {
				LayerPlugin layer = getLayerPlugin(d);
				if (layer != null) {
					// A fresh tree node wraps the dataset, with false as its second argument, and
					// carries the LayerData's time-axis flag.
					TreeCheckNode node = new TreeCheckNode(d.getDataset(), false);
					node.setDrawTimeAxis(d.isDrawTimeAxis());
					// The dataset's stored layer height and the layer size both come from the
					// LayerData and are set before initForPrint receives the axis and node.
					d.getDataset().getProperties().setLayerHeight(d.getSize().height);
					layer.setSize(d.getSize());
					layer.initForPrint(axis, node);
					list.add(layer);
				} else {
					log.warn("Can't get LayerPlugin object.");
				}
			}
		}
		
		return list;
	}
	
	private LayerPlugin getLayerPlugin(LayerData data) {
		LayerPlugin layer = null;
		String type = data.getType();
		// A null, empty or all-space type falls back to the default type.
		if (type == null || type.trim().length() == 0) {
			type = LAYER_DEFAULT_TYPE;
		}
		PluginManager pm = getPluginManager();
		// Looks up the entry registered under category LayerPlugin for this type; a missing entry
		// or a failed instantiation leaves the result null.
		Hashtable<?,?> h = pm.getPlugins("LayerPlugin", type);
		if (h != null) {
			try {
				layer = (LayerPlugin)pm.newInstance(h.get("class").toString());
			} catch (PluginManagerException e) {
				log.error(e, e);
			}
		}
		return layer;
	}
	
	private Dimension getLayerSize(List<LayerPlugin> list) {
		// Width is the largest layer width and height the sum of heights, so layers of 400x100 and
		// 300x50 give 400x150.
		Dimension d = new Dimension();
		if (list != null) {
			for (LayerPlugin l : list) {
				if (d.width < l.getWidth()) d.width = l.getWidth();
				d.height += l.getHeight();
			}
		}
		return d;
	}

}
