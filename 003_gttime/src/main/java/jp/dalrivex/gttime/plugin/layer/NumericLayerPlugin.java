/*
 * Draws a time-series layer of numeric values, with a scale bar and a popup menu for scale and
 * graph settings. initLayer reads each record's "number" events into NumericRecordPlot objects and
 * stores the overall minimum and maximum on the node as the default scale. paintLayer then draws
 * the plots between minH and maxH, which may hold the dataset range, the range of the plots being
 * processed ("RangeScale"), or user input ("InputScale"). minH and maxH are shared mutable state
 * written by parsing, menu actions, drawScale and paintLayer, so whichever runs last before a
 * paint decides the scale used.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.layer.LayerPopupMenu;
import jp.dalrivex.gttime.layer.ScaleBar;
import jp.dalrivex.gttime.layer.TimeDurationSelector;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.NumericMeasurePlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply getPlotSize and concrete NumericRecordPlot implementations through
 * createRecordPlot, whose results are cast to NumericRecordPlot here.
 */
public abstract class NumericLayerPlugin extends LayerPlugin {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(NumericLayerPlugin.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(
			NumericLayerPlugin.class, T2Map.LOCALE);

	@Override
	public void initLayer() {

		// Parsing must come first, because it sets minH/maxH and the node's scale range that the
		// menu actions and the first paint read.
		parseRecord(dataset, data);

		if (getMenu() != null) {
			// With no layer menu, yMeasure stays null and no scale submenu is built.
			popupMenu = createScaleMenu(getMenu());
		}

	}

	@Override
	public void showPopupMenu(MouseEvent e) {
		/* 時間範囲が選択されている場合はそのサブメニューも表示する */
		yMeasure.setVisible(getTimeDurationSelector().isOnSelected(
				pixelToJulian(e.getX(), //
						data.getCurrentMin(), //
						data.getCurrentMax())));
		// The measure submenu is shown only when the clicked x, converted to a Julian date in the
		// current view, lies inside the selected time range.
		super.showPopupMenu(e);
	}

	/**
	 * Vertical bounds used by every paint and by drawScale.
	 */
	protected float minH = 0;

	protected float maxH = 0;

	/**
	 * Written only by setSelectMaxMinH.
	 */
	private float selectMax = 0;

	private float selectMin = 0;

	/**
	 * Recomputes minH/maxH from the plots returned by getProcRecordPlot, so the scale fits only
	 * those plots; with no plots the previous bounds stay.
	 */
	private void rangeScaleFileter() {

		int numberNum = 0;

		Iterator<RecordPlot> it = getProcRecordPlot();
		while (it.hasNext()) {
			NumericRecordPlot plot = (NumericRecordPlot) it.next();

			float cnum = plot.numberVal;

			setMinHandMaxH(numberNum, cnum);

			numberNum++;

		}
	}

	/**
	 * Running min/max where numberNum == 0 resets both bounds. For example, 3, 7, 5 gives 3..7,
	 * and 5, 5 gives 5..6.1, because the last branch widens a flat range by 1.1.
	 */
	protected void setMinHandMaxH(int numberNum, float cnum) {
		if (numberNum == 0) {
			minH = cnum;
			maxH = cnum;
		} else {
			if (cnum > maxH) {
				maxH = cnum;
			} else if (cnum < minH) {
				minH = cnum;
			} else if (cnum == maxH && cnum == minH) {
				minH = cnum;
				maxH = minH + (float) 1.1;
			}
		}
	}

	/**
	 * Same running min/max as setMinHandMaxH, but equal values leave selectMin == selectMax
	 * without widening.
	 */
	public void setSelectMaxMinH(int numberNum, float cnum) {
		if (numberNum == 0) {
			selectMax = cnum;
			selectMin = cnum;
		} else {
			if (cnum > selectMax) {
				selectMax = cnum;
			} else if (cnum < selectMin) {
				selectMin = cnum;
			} else if (cnum == selectMax && cnum == selectMin) {
				selectMin = cnum;
				selectMax = selectMin;
			}
		}
	}

	/**
	 * Builds one plot per "number" event, counting only values that pass the regex towards the
	 * min/max, then records that range on the node.
	 */
	private void parseRecord(DatasetIF dataset, TimeAxisIF rtime) {

		Record[] records = dataset.getRecords();
		int numberNum = 0;
		NumericRecordPlot previousePlot = null;
		Map<String, NumericRecordPlot> previousePlotMap = new HashMap<String, NumericRecordPlot>();

		NumericRecordPlot rp = null;

		for (int i = 0; i < records.length; i++) { // for each Record

			Event[] events = records[i].getEvents();
			String group = records[i].getGroup(); // グループ定義

			for (int j = 0; j < events.length; j++) {
				if (events[j] != null && events[j].getName() != null
						&& events[j].getName().equals("number")) {
					// Accepts an optional leading minus, digits and an optional fraction, so
					// "-2.5" counts while "+2", ".5" and "1e3" go to the non-numeric branch.
					if (events[j].getData().matches("^-?[0-9]+([.][0-9]+)?$")) {

						float cnum = Float.parseFloat(events[j].getData());
						setMinHandMaxH(numberNum, cnum);

						numberNum++;

						rp = (NumericRecordPlot) createRecordPlot(records[i],
								rtime);
						// When the map holds a plot for this group, the two plots swap values so
						// doPaint can compare each point with its neighbours.
						previousePlot = previousePlotMap.get(group);
						if (previousePlot != null) {
							rp.setPreviouseNumberVal(previousePlot.getNumberVal());
							previousePlot.setNextNumberVal(rp.getNumberVal());
							rp.previouseEnd = previousePlot.jdEnd.getDatetime();
						}
						rp.setNumberValIsNull(false);
						previousePlot = rp;
						addRecordPlot(rp);
					} else {

						// A non-numeric value still gets a plot, flagged as null so doPaint skips
						// it; the group's earlier plot, if any, is told that its next value is
						// missing.
						rp = (NumericRecordPlot) createRecordPlot(records[i],
								rtime);
						previousePlot = previousePlotMap.get(group);
						if (previousePlot != null) {
							previousePlot.setNextNumberValIsNull(true);
						}
						rp.setNumberValIsNull(true);

						// 数値以外のレコードがある場合
						if (previousePlotMap.containsKey(group)) {
							previousePlot = rp;
						} else {
							// The group is absent here, so previousePlot is null and the stored
							// entry is null.
							previousePlotMap.put(group, previousePlot);
						}

					}

				}
			}

		} // for each Record

		// 直前のrecordPlot
		Iterator<RecordPlot> it = treeSetStart.iterator();
		// Walks treeSetStart in its own order and gives each plot the end time of the one before
		// it, across groups, overwriting the values set above; the first plot keeps its earlier
		// value.
		NumericRecordPlot pp = null;
		while (it.hasNext()) {
			NumericRecordPlot p = (NumericRecordPlot) it.next();
			if (pp != null) {
				p.previouseEnd = pp.jdEnd.getDatetime();
			}
			pp = p;
		}

		// The node keeps the dataset-wide range, which "all data" restores and the input dialog
		// falls back on.
		node.setScaleMin(minH);
		node.setScaleMax(maxH);

	}

	protected abstract int getPlotSize(String type);

	private void drawScale(Graphics g) {

		g.setColor(Color.lightGray);

		int ww = 15;
		int hh = 0;

		// The plot area runs from x = 25 to 25 pixels short of the width, and from the top inset
		// to the height minus the inset.
		int w = getWidth() - 25;
		int h = getHeight() - getHeightInsets();

		// The two drawScale calls differ only in the ninth argument: 25 without guide lines, the
		// right edge w with them.
		if (!node.isBorderDrow()) {

			/* スケール 最小値と最大値 */
			ScaleBar.drawScale(ww, hh, minH, maxH, getHeightInsets(), h, 25,
					getHeight(), 25, g);
		} else {

			// Input bounds override minH/maxH only after Apply has set the button status to 1;
			// Cancel sets it to 2 and leaves the bounds as they were.
			if (node.getSelectScale().equals("InputScale")
					&& node.getButtonScaleSts() == 1) {
				minH = node.getInputMin();
				maxH = node.getInputMax();
			}

			/* スケール 最小値と最大値 */
			ScaleBar.drawScale(ww, hh, minH, maxH, getHeightInsets(), h, 25,
					getHeight(), w, g);

		}
		/* スケール 上限線 */
		g.drawLine(25, getHeightInsets(), w, getHeightInsets());
		/* スケール 下限線 */
		g.drawLine(25, h, w, h);
		/* スケール 右端線 */
		g.drawLine(w, getHeightInsets(), w, h);

	}

	private JMenu yMeasure = null;

	private LayerPopupMenu createScaleMenu(LayerPopupMenu rmenu) {

		JMenu menu;

		menu = new JMenu(rmgr.getString("graph.settings.name"));

		// Puts the new submenu before the last two entries of the layer menu.
		rmenu.insert(menu, rmenu.getComponentCount() - 2);

		/* Menu */

		PluginManager pluginManager = T2Map.getPluginManager();
		ArrayList<Hashtable<String, String>> plugins = null;

		/* 縦計測メニュー */
		yMeasure = new JMenu(rmgr.getString("numeric.measure"));
		// One item per registered NumericMeasurePlugin; each click builds a fresh plugin instance
		// by class name.
		plugins = pluginManager.getPlugins("NumericMeasurePlugin");
		for (int i = 0; i < plugins.size(); i++) {
			Hashtable<String, String> plugin = plugins.get(i);
			final String name = plugin.get("name");
			final String clazz = plugin.get("class");
			JMenuItem measureHeightItem = new JMenuItem(name);
			measureHeightItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					TimeDurationSelector timeDurationSelector = getTimeDurationSelector();

					if (!popupMenu.fromTree) {
						// マウスイベント
						BigDecimal[] se = timeDurationSelector.setFocus(popupPosX);
						timeDurationSelector.repaint();
						// setFocus returns the start and end of the selection at the popup x; null
						// means no selection, so no dialog opens.
						if (se != null) {

							Record[] records = dataset.getRecords();

							NumericMeasurePlugin plugin = null;
							try {
								plugin = (NumericMeasurePlugin) T2Map.pluginManager
										.newInstance(clazz);
							} catch (PluginManagerException e1) {
								log.fatal(e1.getMessage(), e1);
							}
							plugin.showDialog(records, null, se[0], se[1],
									getParent(), timeDurationSelector);

						}
					} else {
						// ツリーからの呼び出し
						timeDurationSelector.repaint();
						// When the menu was opened from the tree, the dialog gets no time bounds.
						Record[] records = dataset.getRecords();

						NumericMeasurePlugin plugin = null;
						try {
							plugin = (NumericMeasurePlugin) T2Map.pluginManager.newInstance(clazz);
						} catch (PluginManagerException e1) {
							log.fatal(e1.getMessage(), e1);
						}
						plugin.showDialog(records, null, getParent(),
								timeDurationSelector);
					}

				}
			});
			yMeasure.add(measureHeightItem);

		}
		menu.add(yMeasure);

		/* 補助線表示 */
		final JMenuItem borderScale = new JMenuItem();
		menu.add(borderScale);
		borderScale.setText(rmgr.getString("supplementary.line"));

		// The check icon mirrors the node's guide-line flag when the menu is built; the listener
		// keeps both in step afterwards.
		if (node.isBorderDrow()) {
			borderScale.setIcon(popupMenu.getCheckIcon());
		} else {
			borderScale.setIcon(null);
		}

		borderScale.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (node.isBorderDrow()) {
					node.setBorderDrow(false);
					borderScale.setIcon(null);
				} else {
					node.setBorderDrow(true);
					borderScale.setIcon(popupMenu.getCheckIcon());
				}
				setForcePaint();
				paintComponent(getGraphics());
			}
		});

		menu.add(borderScale);

		/* スケール */
		JMenu menuScale = new JMenu(rmgr.getString("scale.name"));

		/* 全データ */
		JMenuItem menuall = new JMenuItem(rmgr.getString("all.data"));
		menuall.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Restores the dataset-wide bounds that parseRecord stored on the node.
				node.setSelectScale("DefaultScale");

				minH = node.getScaleMin();
				maxH = node.getScaleMax();

				setForcePaint();
				paintComponent(getGraphics());
			}
		});
		menuScale.add(menuall);

		JMenuItem menunowtime = new JMenuItem(rmgr.getString("time.range"));
		menunowtime.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Only the mode changes here; paintLayer recomputes the bounds from the processed
				// plots on each paint.
				node.setSelectScale("RangeScale");

				setForcePaint();
				paintComponent(getGraphics());

			}
		});
		menuScale.add(menunowtime);

		JMenuItem menuInput = new JMenuItem(rmgr.getString("arbitrary.input"));
		menuInput.addActionListener(new ActionListener() {

			private JTextField minTextH = null;
			private JTextField maxTextH = null;

			@Override
			public void actionPerformed(ActionEvent e) {
				node.setSelectScale("InputScale");
				/* ダイアログ生成 */
				final T2MapDialog dialog = new T2MapDialog(
						(Frame) SwingUtilities.getRoot(getParent()), false);
				dialog.setBackground(Color.white);
				dialog.setSize(new Dimension(200, 100));
				int curPanelX = (int) getLocationOnScreen().getX();
				int curPanelY = (int) getLocationOnScreen().getY();
				// Puts the 200-pixel-wide dialog flush with the layer's top-right corner on
				// screen.
				dialog.setLocation(curPanelX + getWidth() - 200, curPanelY);

				maxTextH = new JTextField();
				minTextH = new JTextField();

				JLabel maxLabel = new JLabel(rmgr.getString("max.value"));
				JLabel minLabel = new JLabel(rmgr.getString("min.value"));

				JButton btn_ok = new JButton(rmgr.getString("apply.button"));

				btn_ok.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {

						// Empty fields fall back to the node's dataset min or max through
						// formatChkNumber.
						float fmin = formatChkNumber("min", minTextH.getText());
						float fmax = formatChkNumber("max", maxTextH.getText());

						// Inverted input reverts to the dataset range, and equal input is widened
						// by 0.1, so 4 and 4 become 4..4.1.
						if (fmin > fmax) {
							node.setInputMin(node.getScaleMin());
							node.setInputMax(node.getScaleMax());
						} else if (fmin == fmax) {
							node.setInputMin(fmin);
							node.setInputMax(fmin + (float) 0.1);
						} else {
							node.setInputMin(fmin);
							node.setInputMax(fmax);
						}

						minH = node.getInputMin();
						maxH = node.getInputMax();

						node.setButtonScaleSts(1);

						setForcePaint();
						repaint();

					}
				});

				JButton btn_no = new JButton(rmgr.getString("cancel.button"));

				btn_no.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						node.setButtonScaleSts(2);
						repaint();
						dialog.dispose();
					}
				});

				dialog.setLayout(new GridLayout(0, 2));
				dialog.add(maxLabel);
				dialog.add(maxTextH);
				dialog.add(minLabel);
				dialog.add(minTextH);
				dialog.add(btn_ok);
				dialog.add(btn_no);

				dialog.setTitle(rmgr.getString("scale.value.input"));

				dialog.setVisible(true);

			}
		});
		menuScale.add(menuInput);

		menu.add(menuScale);

		/* グラフの種類を変更 */
		JMenu graphChange = new JMenu(rmgr.getString("graph.change.name"));
		plugins = pluginManager.getPlugins("LayerPlugin");
		// Each LayerPlugin class is loaded and instantiated only to read its names; only
		// NumericLayerPlugin subclasses become menu items, and classes that fail to load are
		// logged and skipped.
		for (int i = 0; i < plugins.size(); i++) {
			Hashtable<String, String> plugin = plugins.get(i);
			try {
				Object obj = getClass().getClassLoader().loadClass(
						plugin.get("class")).newInstance();
				if (obj instanceof NumericLayerPlugin) {
					NumericLayerPlugin lyr = (NumericLayerPlugin) obj;
					String name = lyr.getName();
					String pluginTypeName = lyr.getPluginName();
					String clazz = plugin.get("class");
					JMenuItem changeLayerItem = new JMenuItem(name);
					changeLayerItem.addActionListener(new GraphChangeListener(
							clazz, pluginTypeName));
					graphChange.add(changeLayerItem);
				} else {
					// NumericLayerPlugin 以外のプラグインはメニューに加えない
					obj = null;
				}
			} catch (InstantiationException e) {
				log.fatal(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				log.fatal(e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				log.fatal(e.getMessage(), e);
			}
		}
		menu.add(graphChange);

		return rmenu;
	}

	@Override
	public void drawBackground(Graphics g) {

		super.drawBackground(g);

		/* スケール */
		drawScale(g);

	}

	@Override
	public void paintLayer(Graphics g) {

		if (groups != null)
			groups.clear();

		/* 時間範囲スケールでは表示中のプロットから最小値と最大値を求める */
		if (node.getSelectScale().equals("RangeScale")) {
			// Must run before the loop below so that both the legend and the plots use the bounds
			// of the visible data.
			rangeScaleFileter();
		}

		try {

			// The loop index is compared with this size so that the first and last plots are
			// always drawn.
			int ps = treeSetStart.size();
			int i = 0;

			Set<String> group = new HashSet<String>();

			Iterator<RecordPlot> it = getProcRecordPlot();
			while (it.hasNext()) {
				NumericRecordPlot plot = (NumericRecordPlot) it.next();
				if (isPaintResolution(plot.record)) {

					// Plots that pass the resolution check are drawn if doPaint allows it or if
					// they are first or last, so a reduced line keeps both of its ends.
					if (plot.doPaint() || i == 0 || i == ps - 1) {
						// A legend is printed once per group in each paint, for the first plot of
						// that group to be drawn.
						if (!group.contains(plot.getGroup())) { // 重複させて描画しない
							plot.printLegend(g, minH, maxH);
							group.add(plot.getGroup());
						}
						plot.paint(g, minH, maxH);

					}
				}
				i++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a scale bound, returning the node's dataset min or max for the "min" or "max" flag
	 * when the text is empty or not a number. Any other flag returns 0 on bad input, and "abc" for
	 * "max" gives getScaleMax().
	 */
	public Float formatChkNumber(String valueFlag, String value) {
		if (valueFlag.equals("min") && (value == null || value.length() == 0)) {
			return node.getScaleMin();
		}
		if (valueFlag.equals("max") && (value == null || value.length() == 0)) {
			return node.getScaleMax();
		}

		try {
			// Float parsing also accepts forms such as "1e3" or "NaN" that the parseRecord regex
			// rejects.
			return new Float(value).floatValue();

		} catch (NumberFormatException e) {

			log.error("Invalid datatye: " + value);
			if (valueFlag.equals("min")) {
				return node.getScaleMin();
			} else if (valueFlag.equals("max")) {
				return node.getScaleMax();
			}
			return (float) 0.0;
		}
	}

	/**
	 * One drawable point holding its own value and, when linked, the values of its group
	 * neighbours, for reduced drawing.
	 */
	public abstract class NumericRecordPlot extends RecordPlot {
		private static final long serialVersionUID = 1L;
		protected float numberVal = 0;
		private float previouseNumberVal = 0;
		public BigDecimal previouseEnd = null;

		private float nextNumberVal = 0;
		protected boolean isValueNull = false;
		protected boolean isNextValueNull = false;

		public void setNumberValIsNull(boolean isNull) {
			isValueNull = isNull;
		}

		public void setNextNumberValIsNull(boolean isNull) {
			isNextValueNull = isNull;
		}

		/**
		 * A missing value is never drawn. In reduced mode only local peaks or troughs are drawn:
		 * 1, 3, 2 draws the 3, but 1, 2, 3 skips the 2.
		 */
		protected boolean doPaint() {
			if (isValueNull) {
				return false;
			}
			if (reduce) {
				if ((previouseNumberVal < numberVal && numberVal > nextNumberVal)
						|| (previouseNumberVal > numberVal && numberVal < nextNumberVal)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		public void setNextNumberVal(float num) {
			nextNumberVal = num;
		}

		public void setPreviouseNumberVal(float num) {
			previouseNumberVal = num;
		}

		public NumericRecordPlot(Record record, TimeAxisIF rtime) {
			super(record, rtime);

			setNumber();

		}

		public float getNumberVal() {
			return numberVal;
		}

		/**
		 * Takes the first "number" event; an empty or non-numeric value leaves 0.
		 */
		private void setNumber() {

			Event[] events = record.getEvents();
			float number = 0;

			for (int j = 0, el = events.length; j < el; j++) {

				// Uses Float.valueOf, which accepts wider syntax than the regex in parseRecord, so
				// the two can disagree on values such as "1e3".
				if (events[j].getName().equals("number")) {
					if (!events[j].getData().equals("")) {
						try {
							number = Float.valueOf(events[j].getData())
									.floatValue();
						} catch (NumberFormatException e) {
							number = 0;
						}
					}
					break;

				}
			}
			numberVal = number;
		}

		public abstract void paint(Graphics g, float rMin, float rMax);

		public abstract void printLegend(Graphics g, float rMin, float rMax);

	}

	/**
	 * Maps a value to a pixel row with maxH at the top. For start 0, end 100, min 0, max 50 and
	 * value 20, per = 2, so y = 60 plus the top inset.
	 */
	protected int getPositionY(float item_y, float minH, float maxH, int start,
			int end) {
		int length = end - start;
		float disH = maxH - minH;
		float per = length / disH;
		int y = (int) ((maxH - item_y) * per);
		return y + getHeightInsets();
	}

	/**
	 * Switches this node to another numeric layer plugin: it reloads the dataset properties for
	 * the target plugin type, then asks the tree to replace the layer.
	 */
	class GraphChangeListener implements ActionListener {

		private String clazz = null;
		private String pluginTypeName = null;

		public GraphChangeListener(String clazz, String pluginTypeName) {
			this.clazz = clazz;
			this.pluginTypeName = pluginTypeName;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			dataset.reloadProperties(pluginTypeName);
			T2Map t2map = getT2Map();
			log.debug("t2map " + t2map);
			getT2Map().getTree().changeLayerPlugin(dataset, node,
					pluginTypeName, clazz);
		}
	}

	/**
	 * The icon is loaded from the class-path resource "NumericLayer.gif" when each instance is
	 * created.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getClassLoader()
			.getResource("NumericLayer.gif"));

	@Override
	public ImageIcon getIcon() {
		return icon;
	}

}
