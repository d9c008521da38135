package jp.dalrivex.gttime.layer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.tree.TreeCheckNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Layer area of the main window.
 * <p>
 * Holds one LayerPlugin per shown dataset, top to bottom in tree order, in a list that contains
 * nothing but layers. A JLayeredPane stacks the TimeDurationSelector (selected time ranges) and the
 * ResizeLine (height drag guide) over that list; both are attached to every layer as mouse
 * listeners. The order of the list is decided by TreeViewPart.
 */
public class LayerViewPart extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(LayerViewPart.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(LayerViewPart.class, T2Map.LOCALE);

	/** Layer type used when a dataset has none or an unknown one. */
	private static final String LAYER_DEFAULT_TYPE = rmgr.getString("layer.default.type");

	/** The layers only, vertical BoxLayout. */
	private JPanel layerList = null;

	/** Layers at the bottom, overlays above. */
	private LayerPane layerPane = null;

	private TimeDurationSelector timeDurationSelector = null;

	private ResizeLine resizeLine = null;

	/** Shows the records under a click. */
	private RecordClickListener recordClickListener = new RecordClickListener();

	/**
	 * Builds the empty layer area. The time axis is taken from the T2Map when the first layers are
	 * made, since this panel is not yet inside the window here.
	 */
	public LayerViewPart() {
		layerList = new JPanel();
		layerList.setLayout(new BoxLayout(layerList, BoxLayout.Y_AXIS));

		timeDurationSelector = new TimeDurationSelector();
		resizeLine = new ResizeLine();

		layerPane = new LayerPane();
		// Higher layers paint above lower ones: the layers at the bottom, then the selector, then
		// the resize line on top.
		layerPane.add(layerList, JLayeredPane.DEFAULT_LAYER);
		layerPane.add(timeDurationSelector, JLayeredPane.PALETTE_LAYER);
		layerPane.add(resizeLine, JLayeredPane.DRAG_LAYER);

		setViewportView(layerPane);
		// No border, so the layers start at x 0 like the time axis below them.
		setBorder(BorderFactory.createEmptyBorder());
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		getVerticalScrollBar().setUnitIncrement(10);
	}

	/**
	 * @return the container holding only the layers, in on-screen order
	 */
	public JPanel getLayerList() {
		return layerList;
	}

	/**
	 * Starts a fresh layer list: removes every layer.
	 */
	public void createLayerList() {
		// Called here as well, so the selector gets the time axis once this pane is inside the
		// T2Map.
		initSelector();
		layerList.removeAll();
		layerList.revalidate();
		layerList.repaint();
	}

	/**
	 * Makes the layer of a dataset node and appends it.
	 * @param node tree node of the dataset
	 */
	public void addLayer(TreeCheckNode node) {
		addLayer(node, -1);
	}

	/**
	 * Makes the layer of a dataset node and inserts it at index.
	 * @param node tree node of the dataset
	 * @param index position in the layer list, -1 to append
	 */
	public void addLayer(TreeCheckNode node, int index) {
		LayerPlugin layer = createLayer(node);
		// When no plugin exists for the type, nothing is added and the node gets no layer.
		if (layer == null) {
			return;
		}
		attach(layer);
		layer.init(getTimeAxisData(), node);
		node.setLayer(layer);
		node.setIcon(layer.getIcon());
		insert(layer, index);
	}

	/**
	 * Inserts a layer that the caller has already initialised.
	 * @param layer the layer
	 * @param index position in the layer list
	 */
	public void addLayer(LayerPlugin layer, int index) {
		// Unlike the other addLayer, this one neither calls init nor touches a tree node.
		attach(layer);
		insert(layer, index);
	}

	/**
	 * Removes the layer at index.
	 * @param index position in the layer list
	 */
	public void removeLayer(int index) {
		// Indices count layers only, since layerList holds nothing else.
		layerList.remove(index);
		layerList.revalidate();
		layerList.repaint();
	}

	/**
	 * Returns the selected time durations.
	 * @return [number of durations][0:start, 1:end]; empty when nothing is selected
	 */
	public BigDecimal[][] getDurations() {
		return timeDurationSelector.getDurations();
	}

	/**
	 * Makes every layer redraw its plot on the next paint.
	 */
	public void setForcePaint() {
		for (Component c : layerList.getComponents()) {
			if (c instanceof LayerPlugin) {
				((LayerPlugin) c).setForcePaint();
			}
		}
		repaint();
	}

	private LayerPlugin createLayer(TreeCheckNode node) {
		DatasetIF ds = (DatasetIF) node.getUserObject();
		String type = ds.getLayerType();
		PluginManager pm = T2Map.getPluginManager();
		Hashtable<String, String> h = null;
		// A blank or unknown type falls back to LAYER_DEFAULT_TYPE. If both fail, the error is
		// only logged and null is returned.
		if (type != null && type.trim().length() > 0) {
			h = pm.getPlugins("LayerPlugin", type);
		}
		if (h == null) {
			h = pm.getPlugins("LayerPlugin", LAYER_DEFAULT_TYPE);
		}
		if (h == null) {
			log.error("Can't get LayerPlugin: " + type);
			return null;
		}
		try {
			// The "class" value of the plugin entry names the class to create.
			return (LayerPlugin) pm.newInstance(h.get("class"));
		} catch (PluginManagerException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The overlays must be listeners of the layer before its first mouse event: LayerPlugin finds
	 * them among its mouse motion listeners.
	 */
	private void attach(LayerPlugin layer) {
		initSelector();
		layer.addMouseListener(timeDurationSelector);
		layer.addMouseMotionListener(timeDurationSelector);
		layer.addMouseListener(resizeLine);
		layer.addMouseMotionListener(resizeLine);
		layer.addMouseListener(recordClickListener);
	}

	private void insert(LayerPlugin layer, int index) {
		if (index < 0) {
			layerList.add(layer);
		} else {
			layerList.add(layer, index);
		}
		layerList.revalidate();
		layerList.repaint();
	}

	private void initSelector() {
		TimeAxisIF data = getTimeAxisData();
		// init registers the selector as a listener of the axis, so it runs again only for a
		// different axis object.
		if (data != null && timeDurationSelector.getData() != data) {
			timeDurationSelector.init(data);
		}
	}

	private T2Map getT2Map() {
		// Returns null until this pane has been added under the T2Map window.
		for (Container cont = getParent(); cont != null; cont = cont.getParent()) {
			if (cont instanceof T2Map) {
				return (T2Map) cont;
			}
		}
		return null;
	}

	private TimeAxisIF getTimeAxisData() {
		T2Map t2map = getT2Map();
		if (t2map == null) {
			return null;
		}
		return t2map.getTimeAxisData();
	}

	/**
	 * Opens a link with the configured browser, or with the desktop's browser when none is set.
	 * @param browser path of the browser program, may be null
	 * @param url the link
	 */
	static void openLink(String browser, String url) {
		try {
			if (browser != null && browser.trim().length() > 0) {
				// The array form passes the URL as one argument, without shell splitting.
				Runtime.getRuntime().exec(new String[] {browser, url});
			} else if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * A single left click on records of a layer marks them as clicked and shows their details.
	 */
	private class RecordClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			final LayerPlugin layer = (LayerPlugin) e.getSource();
			// Only single left clicks that hit records open the dialog.
			if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1 || layer.getMouseOveredRecords().isEmpty()) {
				return;
			}
			StringBuffer sb = new StringBuffer("<html>");
			for (LayerPlugin.RecordPlot rp : layer.getMouseOveredRecords()) {
				// A second click on a record unmarks it again.
				rp.setClicked(!rp.isClicked());
				sb.append("<h3>").append(rp.title != null ? rp.title : "").append("</h3>").append(rp.getHtml());
			}
			// Forces a replot so the changed clicked state is drawn.
			layer.setForcePaint();
			layer.repaint();
			JEditorPane pane = new JEditorPane("text/html", sb.toString());
			pane.setEditable(false);
			pane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent he) {
					if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						openLink(layer.getBrowser(), he.getDescription());
					}
				}
			});
			// The dialog is modal, so this returns only when the user closes it.
			JOptionPane.showMessageDialog(layer.getT2Map(), new JScrollPane(pane), rmgr.getString("record.dialog.title"), JOptionPane.PLAIN_MESSAGE);
		}
	}

	/**
	 * Stacks the layer list and the overlays. The list gets the full width and its preferred
	 * height; the TimeDurationSelector covers the whole pane. The ResizeLine places itself.
	 */
	private class LayerPane extends JLayeredPane implements Scrollable {
		private static final long serialVersionUID = 1L;

		public void doLayout() {
			int w = getWidth();
			// The list keeps its preferred height, while the selector spans the whole pane, which
			// may be taller.
			layerList.setBounds(0, 0, w, layerList.getPreferredSize().height);
			timeDurationSelector.setBounds(0, 0, w, getHeight());
		}

		public Dimension getPreferredSize() {
			// Only the layers decide the scroll size; the overlays add nothing.
			return layerList.getPreferredSize();
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 10;
		}

		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return visibleRect.height;
		}

		public boolean getScrollableTracksViewportWidth() {
			// The pane follows the viewport width, so there is never horizontal scrolling and the
			// layers are as wide as the view.
			return true;
		}

		/**
		 * Fills the viewport when the layers are lower than it, so the selected ranges are drawn
		 * down to the bottom.
		 */
		public boolean getScrollableTracksViewportHeight() {
			Container p = getParent();
			// Otherwise the pane keeps the height of the layers and scrolls.
			return (p instanceof JViewport) && p.getHeight() > getPreferredSize().height;
		}
	}
}
