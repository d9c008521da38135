/*
 * Builds the right-click menu of one layer. A new instance is empty, and callers choose which
 * create methods to call; each one appends an item or submenu whose listener acts on the
 * LayerPlugin given to the constructor. Export items load their plugin classes by type when the
 * menu is built. On click they show a save chooser with one filter per plugin, then dispatch to
 * the plugin whose filter description matches the chosen one. Image and clipboard output render
 * through getPrintLayer, and the measure item reads durations from the layer's
 * TimeDurationSelector.
 */
package jp.dalrivex.gttime.layer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapMenuBar;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.image.ImageExporter;
import jp.dalrivex.gttime.plugin.ExportPlugin;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.SavePlugin;
import jp.dalrivex.gttime.plugin.TimeMeasureDialog;
import jp.dalrivex.gttime.preferences.LayerPreferencesDialog;
import jp.dalrivex.gttime.rdf.RDFSave;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeLineData;
import jp.dalrivex.gttime.tree.TreeCheckNode;
import jp.dalrivex.gttime.tree.TreeDragDrop;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.ExtensionFileSaveChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.semarglproject.rdf.ParseException;

public class LayerPopupMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;
	/**
	 * Log output is filed under the TreeDragDrop category rather than this class.
	 */
	private static Log log = LogFactory.getLog(TreeDragDrop.class);
	/**
	 * rmgr supplies this menu's own labels, and rmgrmb supplies the menu-bar labels reused by
	 * createSaveMenu.
	 */
	private static PluginResourceManager rmgr =
			PluginResourceManager.getManager(LayerPopupMenu.class, T2Map.LOCALE);
	private static PluginResourceManager rmgrmb =
			PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);

	private LayerPlugin layer = null;
	private PluginManager pluginManager = null;

	public LayerPopupMenu(LayerPlugin layer) {
		this.layer = layer;
		// The plugin manager is fetched once here and shared by every builder and listener below.
		pluginManager = T2Map.getPluginManager();
	}

	// Zoom view to this layer
	public void createZoomLayerMenu(){
		JMenuItem item = new JMenuItem(rmgr.getString("menu.zoom.layer"));
		// Both datetimes are read before the axis is touched, so a DatasetException leaves the
		// axis unchanged; fireValueChanged runs only after both bounds are in place.
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					DatasetIF d = layer.getDataset();
					BigDecimal sd = d.getStartDatetime();
					BigDecimal ed = d.getEndDatetime();
					TimeAxisIF data = layer.getT2Map().getTimeAxisData();
					data.setCurrentMin(sd);
					data.setCurrentMax(ed);
					data.fireValueChanged();
				} catch (DatasetException e) {
					log.error(e.getMessage(), e);
				}
			}
		});
		add(item);
	}

	/**
	 * Creates and initialises each plugin registered under type once, when the menu is built. A
	 * class that fails to load is reported through procError and skipped, so the chooser offers
	 * only the plugins that loaded.
	 */
	private JMenuItem getExportMenuItem(String title, String type){
		ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins(type);
		final ArrayList<ExportPlugin>ps = new ArrayList<ExportPlugin>();
		for (int i = 0; i < plugins.size(); i++) {
			try {
				ExportPlugin plugin = (ExportPlugin)pluginManager.newInstance(plugins.get(i).get("class"));
				plugin.init(layer.getT2Map(), pluginManager);
				ps.add(plugin);
			} catch (PluginManagerException e1) {
				layer.getT2Map().procError(e1);
			}
		}

		JMenuItem item0 = new JMenuItem(title);
		item0.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DatasetIF dataset = layer.getDataset();
				String currentDirPath = T2Map.properties.getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR");
				// The default file name is the dataset title inside the remembered current
				// directory; for example, directory "/data" and title "roads" give "/data/roads"
				// on Unix.
				String path = currentDirPath + File.separator + dataset.getTitle();
				ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(path);
				// After this loop the last plugin's filter is the current one, with its panel as
				// the accessory, or an empty panel when it has none.
				for (int i = 0; i < ps.size(); i++) {
			        ExportPlugin plugin = ps.get(i);
					chooser.setFileFilter(plugin.getExtensionFileFilter());
					JPanel panel = plugin.getJPanel();
					if (panel != null){
						chooser.setAccessory(panel);
					}else{
						chooser.setAccessory(new JPanel());
					}
				}
				// Keeps the accessory in step with the filter the user picks. Plugins are matched
				// by filter description, so if two plugins share a description, the last match
				// sets the panel.
				chooser.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						String prop = evt.getPropertyName();
						if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop)) {
							Object o = evt.getNewValue();
							if (o != null && o instanceof ExtensionFileFilter) {
								ExtensionFileFilter f = (ExtensionFileFilter) evt.getNewValue();
								for (int i = 0; i < ps.size(); i++) {
									ExportPlugin plugin = ps.get(i);
									if (plugin.getExtensionFileFilter().getDescription().equals(f.getDescription())) {
										JPanel panel = plugin.getJPanel();
										if (panel != null) {
											chooser.setAccessory(panel);
										} else {
											chooser.setAccessory(new JPanel());
										}
										chooser.getAccessory().updateUI();
									}
								}
							}
						}
					}
				});
				// On approve, the first plugin whose filter description matches is re-initialised
				// and saves the dataset to the chosen file; on any other result, the chooser's
				// directory becomes the remembered current directory.
				int returnVal = chooser.showSaveDialog(layer.getT2Map());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					String ext = chooser.getFileFilter().getDescription();
					for (int i = 0; i < ps.size(); i++) {
						if (ps.get(i).getExtensionFileFilter().getDescription().equals(ext)) {
					        ExportPlugin plugin = ps.get(i);
							plugin.init(layer.getT2Map(), pluginManager);
							plugin.save(dataset, chooser.getSelectedFile());
							break;
						}
					}
				}else{
					T2Map.properties.setProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR", chooser.getCurrentDirectory().toString());
				}
				// Runs after every dialog, whichever button closed it.
				UIManager.put("FileChooser.readOnly", Boolean.FALSE);
			}
		});
		return item0;
	}

	// Save/Export 保存/エクスポート
	public void createSaveExportMenu() {
			JMenuItem item0 = getExportMenuItem(rmgr.getString("data.save.export"), "ExportSavePlugin");
			add(item0);
	}

	// Save
	public void createSaveMenu() {
		JMenuItem item = new JMenuItem(rmgrmb.getString("menu.file.save"));
        // The SavePlugin class is fixed when the menu is built, taking the first registered entry,
        // so at least one must be registered. A fresh instance is created on every click.
        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("SavePlugin");
        final String clazz = plugins.get(0).get("class");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
	 	        log.debug(clazz);
				try {
	    			SavePlugin plugin = (SavePlugin)pluginManager.newInstance(clazz);
	    			plugin.save(layer.getT2Map(), layer.getDataset());
	    		} catch (PluginManagerException ex) {
	    			log.error(ex.getMessage(), ex);
	    		}
			}
		});
		add(item);
	}

	/**
	 * Nothing in this class sets this to false, so getPrintLayer takes the full-range branch.
	 */
	private boolean printFullTimerange = true;

	/**
	 * Builds a separate layer for output: a new instance of the same plugin type with the current
	 * layer's size. It gets a TreeCheckNode over the same dataset with the same draw-time-axis
	 * flag, and an axis whose application, overall and current bounds all equal the dataset's
	 * start and end. Returns null when that plugin type cannot be found or created.
	 */
	private LayerPlugin getPrintLayer(){
		LayerPlugin player = null;
		if(!printFullTimerange){
			player = this.layer;
		}else{
	        String type = this.layer.getPluginName();
			PluginManager pm = T2Map.getPluginManager();
			Hashtable<?, ?> h = pm.getPlugins("LayerPlugin", type);
			 if(h != null){
				try {
					player = (LayerPlugin)pm.newInstance(h.get("class").toString());
				} catch (PluginManagerException ex) {
					log.error(ex.getMessage(), ex);
				}
			}
			if(player != null){
				TreeCheckNode node = new TreeCheckNode(this.layer.getDataset(), false);
				node.setDrawTimeAxis(this.layer.getTreeCheckNode().isDrawTimeAxis());
				// Stores the on-screen layer height in the dataset properties before the copy is
				// initialised.
				this.layer.getDataset().getProperties().setLayerHeight(this.layer.getSize().height);
				player.setSize(this.layer.getSize());
				TimeAxisIF axis = new TimeLineData();
				// Both datetimes are read before any setter runs, so a DatasetException leaves the
				// new axis with no bounds set.
				try {
					BigDecimal from = this.layer.getDataset().getStartDatetime();
					BigDecimal to = this.layer.getDataset().getEndDatetime();
					axis.setApplicationMin(from);
					axis.setApplicationMax(to);
					axis.setMin(from);
					axis.setMax(to);
					axis.setCurrentMin(from);
					axis.setCurrentMax(to);
				} catch (DatasetException e1) {
					log.error(e1.getMessage(), e1);
				}
				player.initForPrint(axis, node);
			} else{
				log.error("Can't get LayerPlugin object.");
			}
		}
		return player;
	}

	// Export アウトプット
	public void createExportMenu() {

		JMenu outMenu = new JMenu(rmgr.getString("data.export"));
		add(outMenu);

		// Output Data
		JMenuItem item0 = getExportMenuItem(rmgr.getString("data.output"), "ExportPlugin");

		outMenu.add(item0);

		// Output Image イメージ
		JMenuItem item2 = new JMenuItem(rmgr.getString("image.output"));
        item2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A missing title falls back to "layer" as the base name of the image.
				String title = layer.getDataset().getTitle();
				if (title == null) {
					title = "layer";
				}
				LayerPlugin player = getPrintLayer();
				ImageExporter exp = new ImageExporter(player, title);
				exp.imageSave();
			}
		});
		outMenu.add(item2);

		// Output clipboard クリップボード
		JMenuItem item31 = new JMenuItem(rmgr.getString("clipboard.copy"));
		item31.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LayerPlugin player = getPrintLayer();
			    // Paints the print layer into an RGB image of its own size and puts it on the
			    // system clipboard, with the root T2Map window as clipboard owner.
			    BufferedImage image = new BufferedImage(player.getWidth(),
			                                            player.getHeight(),
			                                            BufferedImage.TYPE_INT_RGB);
			   Graphics graphics = image.createGraphics();
			   player.paint(graphics);
			   ImageSelection ims = new ImageSelection(image);
			   Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ims, (T2Map)SwingUtilities.getRoot(LayerPopupMenu.this.getParent()));
			}
		});
		outMenu.add(item31);

		// Output RDF
		JMenuItem item41 = new JMenuItem(rmgr.getString("rdf.output"));
        item41.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Writes the dataset's model as RDF under the dataset title; parse and I/O
					// failures are only printed to standard error.
					RDFSave rdf = new RDFSave(layer.getT2Map());
					rdf.save(layer.getDataset().getModel(), layer.getDataset().getTitle());
				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
		outMenu.add(item41);
	}

	/**
	 * Loads CheckIcon.jpg from the classpath on every call.
	 */
	public Icon getCheckIcon(){
    	return new ImageIcon(getClass().getClassLoader().getResource("CheckIcon.jpg"));
	}

	// DrawTimeAxis カレンダーのみの表示
	public void createDrawTimeAxisMenu() {
		// The label never changes; only the check icon shows whether the node draws the time axis.
		// Each click flips the flag and the icon, then refreshes the layer.
		final JMenuItem item = new JMenuItem();
		final TreeCheckNode node = this.layer.getTreeCheckNode();

		if(node.isDrawTimeAxis()){
			item.setText(rmgr.getString("calendar.display"));
			item.setIcon(getCheckIcon());
		}else{
			item.setText(rmgr.getString("calendar.display"));
			item.setIcon(null);
		}

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(node.isDrawTimeAxis()){
					item.setText(rmgr.getString("calendar.display"));
					item.setIcon(null);
					node.setDrawTimeAxis(false);
				}else{
					item.setText(rmgr.getString("calendar.display"));
					item.setIcon(getCheckIcon());
					node.setDrawTimeAxis(true);
				}
				LayerPopupMenu.this.layer.updateUI();
			}
		});
		add(item);
	}

	// Properties プロパティ
	public void createPropertiesMenu(){
		JMenuItem item = new JMenuItem();
		item.setText(rmgr.getString("layer.preferences"));

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LayerPreferencesDialog pref = new LayerPreferencesDialog(LayerPopupMenu.this.layer);
				pref.setVisible(true);
				// The layer is refreshed once setVisible returns, so any changes made in the
				// dialog show up.
				LayerPopupMenu.this.layer.updateUI();
			}
		});
		add(item);
	}

	// Metadata メタデータ
	public void createShowMetadaMenu(){
		JMenuItem item = new JMenuItem();
		item.setText(rmgr.getString("layer.metadata"));

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DatasetIF d = layer.getDataset();
				// Only GTM datasets have a metadata dialog, so for any other dataset type this
				// item does nothing.
				if(d instanceof DatasetGtm){
					DatasetGtm gtm = (DatasetGtm)d;
					log.debug("GTM Version : " + gtm.getGtmVersion());
					GtmMetadataDialog dialog = new GtmMetadataDialog(layer.getT2Map(), false, layer);
					dialog.showDialog();
					LayerPopupMenu.this.layer.updateUI();
				}
			}
		});
		add(item);
	}

	/**
	 * Selects the measure mode. False measures the span focused at the popup's x position and adds
	 * a total when there are several durations; true shows only the total of all durations.
	 */
	public boolean fromTree = false;

	// Measure 計測
	public void createMeasureMenu(){
		this.measureMenuItem = new JMenuItem(rmgr.getString("time.axis.measure"));
		add(this.measureMenuItem);
		this.measureMenuItem.setText(rmgr.getString("time.axis.measure"));
		this.measureMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TimeDurationSelector timeDurationSelector = layer.getTimeDurationSelector();
				// Each row is a [start, end] pair, and a null or empty list makes the click do
				// nothing.
				BigDecimal[][] duls = timeDurationSelector.getDurations();
				if(duls == null || duls.length <= 0) return;
				if(!fromTree){
					BigDecimal[] se = timeDurationSelector.setFocus(layer.popupPosX);
					timeDurationSelector.repaint();
					BigDecimal all = null;
					// The total is built only for two or more durations, so a single duration
					// leaves it null. For example, spans [0,5] and [10,12] give 5 + 2 = 7.
					if(duls.length > 1){
						for (int i = 0; i < duls.length; i++) {
							if(all == null) all = new BigDecimal(0);
							all  = all.add(duls[i][1].subtract(duls[i][0]));
						}
					}
					// The focused length is se[1] minus se[0], and the focus is cleared once the
					// dialog constructor returns.
					new TimeMeasureDialog((T2Map)SwingUtilities.getRoot(LayerPopupMenu.this.getParent()), true,
							se[1].subtract(se[0]), all);
					timeDurationSelector.clearFocus();
				}else{

					timeDurationSelector.repaint();
					BigDecimal all = null;
					// Unlike the focused mode, a single duration is totalled here, so [3,8] alone
					// gives 5.
					if(duls.length > 0){
						for (int i = 0; i < duls.length; i++) {
							if(all == null) all = new BigDecimal(0);
							all = all.add(duls[i][1].subtract(duls[i][0]));
						}
					}
					new TimeMeasureDialog((T2Map)SwingUtilities.getRoot(LayerPopupMenu.this.getParent()), true, all);
					timeDurationSelector.clearFocus();
				}
			}
		});
	}

	/**
	 * Assigned only by createMeasureMenu, which must run before setVisibleMeasureMenuItem.
	 */
	private JMenuItem measureMenuItem = null;

	public void setVisibleMeasureMenuItem(boolean visible){
		this.measureMenuItem.setVisible(visible);
	}

	 //This class is used to hold an image while on the clipboard.
    static class ImageSelection implements Transferable {
        private Image image;

        public ImageSelection(Image image) {
            this.image = image;
        }

        // Returns supported flavors
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        // Returns true if flavor is supported
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        // Returns image
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
