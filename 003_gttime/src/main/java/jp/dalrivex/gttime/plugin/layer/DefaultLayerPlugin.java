/*
 * Draws each dataset record as a horizontal bar, or as a small dot when the bar is too narrow, on
 * wrapping rows of a layer. `initLayer` creates one `DefaultRecordPlot` per record and numbers it
 * by its array index. `paintLayer` walks the processed plots, maps each number to a row with
 * `getPositionY`, draws a group legend on a group's first visible plot, and then draws the plot.
 * Colors and fonts come from the dataset's per-group properties, and `setLayerProperties` fills in
 * any missing sections with defaults. Hit or clicked records use `highlightColorx` instead.
 */
package jp.dalrivex.gttime.plugin.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デフォルトのレイヤープラグイン
 */
public class DefaultLayerPlugin extends LayerPlugin {

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(DefaultLayerPlugin.class, T2Map.LOCALE);
	private static final long serialVersionUID = 1L;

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
		// Derived from the plugin name by appending ".type", so a plugin named X gets the style
		// X.type.
		return getPluginName() + ".type";
	}

	private static Log log = LogFactory.getLog(DefaultLayerPlugin.class);

	/**
	 * parseRecordを呼び出してレコードを順次登録し、ポップアップメニューを設定します。
	 */
	public void initLayer() {
		log.debug("Init Default Layer.");
		// Reads the inherited `dataset` and `data` fields, so both must be set before `initLayer`
		// is called.
		parseRecord(dataset, data);
		popupMenu = getMenu();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.dalrivex.gttime.plugin.LayerPlugin#getLayerPluginPreferencesDialog()
	 */
	public BaseLayerPluginPreferences getLayerPluginPreferencesDialog() {
		BaseLayerPluginPreferences prep = new DefaultLayerPluginPreferences(); 
		// The dialog starts from this layer's current properties rather than the style-wide
		// defaults.
		prep.initValueForLayer(dataset.getProperties());
		return prep;
	}

	/**
	 * レイヤーの描画情報を設定します。グループごとの色の設定もここで行います。
	 */
	protected void setLayerProperties() {
		// プロパティを読み込み
		PropertiesIF properties = dataset.getProperties();
		// A dataset without properties gets a fresh `PropertiesGts` attached, so the getters below
		// and later painting never run on null.
		if (properties == null) {
			// プロパティがない場合初期化
			properties = new PropertiesGts();
			dataset.setProperties(properties);
		}

		try {
			List<String> groups = dataset.getGroups();
			// Each per-group section is filled only when it is missing, so existing user settings
			// are kept and only groups without settings get defaults.
			for (int i = 0; i < groups.size(); i++) {
				String group = groups.get(i);
				// polygonセクション設定
				if (properties.getPolygon(group) == null) {
					setPolygonProperties(group);
				}
				// fontセクション設定
				if (properties.getFont(group) == null) {
					setFontProperties(group);
				}
				// fontColorセクション設定
				if (properties.getFontColor(group) == null) {
					setFontColorProperties(group);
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
			// An XPath failure stops the filling here, leaving the remaining sections null.
			log.fatal(e.getMessage(), e);
		}

	}

	/**
	 * レイヤーを描画します。
	 * 
	 * @param g
	 *            描画コンテキスト
	 */
	public void paintLayer(Graphics g) {
		// Holds the groups whose legend has already been drawn in this paint pass, so each group's
		// label appears once, above its first visible plot.
		Set<String> group = new HashSet<String>();
		Iterator<RecordPlot> it = getProcRecordPlot();
		while (it.hasNext()) {
			DefaultRecordPlot plot = (DefaultRecordPlot) it.next();
			// Plots rejected by `isPaintResolution` are skipped entirely, including the chance to
			// draw their group's legend.
			if (isPaintResolution(plot.record)) {
				int y = getPositionY(plot.getNumber());
				if (!group.contains(plot.getGroup())) {
					plot.printLegend(g, y);
					group.add(plot.getGroup());
				}
				plot.paint(g, y);
			}
		}
	}
	/**
	 * Returns true only when data reduction is on and `ps` exceeds the threshold; with a threshold
	 * of 100, a `ps` of 150 gives true and 100 gives false. It unboxes both properties, so it
	 * relies on `setLayerProperties` having filled them.
	 */
	protected boolean doReduce(int ps) {
		if (dataset.getProperties().getDataReductionNum().intValue() < ps && dataset.getProperties().isDataReduction()) {
			return true;
		}
		return false;
	}

	/**
	 * レコードの解析を行い、<code>RecordPlot</code> に順次登録します。
	 * 
	 * @param dataset
	 *            仮想データセット
	 * @param data
	 *            対象データを持つオブジェクト
	 */
	protected void parseRecord(DatasetIF dataset, TimeAxisIF data) {
		// The array index becomes the plot number, which `getPositionY` turns into a row.
		Record records[] = dataset.getRecords();

		int rl = records.length;
		for (int i = 0; i < rl; i++) {
			// The cast holds because `createRecordPlot` here returns a `DefaultRecordPlot`; an
			// override returning another type would fail at this line.
			DefaultRecordPlot rp = (DefaultRecordPlot) createRecordPlot(records[i], data);
			rp.setNumber(i);
			addRecordPlot(rp);
		}
	}

	/**
	 * <code>RecordPlot</code> を作成します。 本クラスでは <code>DefaultRecordPlot</code>
	 * インスタンスが作成されます。
	 * 
	 * @param record
	 *            レコード
	 * @param data
	 *            対象データを持つオブジェクト
	 * @return <code>RecordPlot</code> インスタンス
	 */
	protected LayerPlugin.RecordPlot createRecordPlot(Record record,
			TimeAxisIF data) {
		return new DefaultRecordPlot(record, data);
	}

	/**
	 * 表示するバーの描画位置を取得します
	 * 
	 * @param position
	 *            レコード番号
	 * @return バーの描画位置
	 */
	protected int getPositionY(int position) {
		// レイヤーの高さから描画可能な行数を算出
		int itemCnt = (getHeight() - 40) / 30;
		// Rows are 30 px apart after 40 px is reserved, and numbers wrap over the rows that fit.
		// With a height of 200 there are 5 rows: position 0 gives y=30, position 4 gives 150, and
		// position 5 wraps back to 30. With a height under 70 every plot gets y=30.
		int ypos = 1;
		if (itemCnt > 0) {
			ypos = (position + 1) % itemCnt;
			if (ypos == 0) {
				ypos = itemCnt;
			}
		}
		return ypos * 30;
	}

	/**
	 * デフォルトレイヤープラグイン用の <code>RecordPlot</code> です。
	 */
	public class DefaultRecordPlot extends LayerPlugin.RecordPlot {

		private static final long serialVersionUID = 1L;

		/**
		 * Reset on every `paint` call, and true only when the last call drew a dot instead of a
		 * bar.
		 */
		private boolean isCircle = false;
		
		public boolean isCircle() {
			return isCircle;
		}
		
		/**
		 * Stays -1 until `parseRecord` assigns the record's index.
		 */
		private int number = -1;

		public void setNumber(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}
	
		/**
		 * コンストラクタ
		 * 
		 * @param record
		 *            存在を管理するレコードインスタンス
		 * @param data
		 *            対象データを持つオブジェクト
		 */
		public DefaultRecordPlot(Record record, TimeAxisIF data) {
			super(record, data);

		}

		public void printLegend(Graphics g, int yy) {
			
			log.debug(dataset.getProperties());
			log.debug(dataset.getProperties().isShowGroupName());
			
			// A label is shown only for a named group and only when the show-group-name setting is
			// on.
			if (!getGroup().equals("") && dataset.getProperties().isShowGroupName()) {
				// The text is drawn at `y - strSize.height`, which puts it above the row's bar.
				// Its x is the start date's pixel, or 0 when the record has no start.
				int y = yy + 20 - 2;
				
				BigDecimal csd = data.getCurrentMin();
				BigDecimal ced = data.getCurrentMax();

				int x = 0;
				if (jdStart != null) {
					BigDecimal sd = jdStart.getDatetime();
					x = julianToPixel(sd, csd, ced);
				}
				String fontName = null;
				// A null family name makes AWT fall back to its default logical font.
				g.setFont(new Font(fontName, Font.PLAIN, 12));
				Dimension strSize = stringSize(getGroup(), g);
				// プロパティからグループの設定情報を読み込み
				
				g.setColor(dataset.getProperties().getPolygon(getGroup()).getFillColor());
				g.drawString(getGroup(), x, y - strSize.height);
			}

		}

		/**
		 * 提供されたグラフィックコンテキストに、このデータを描画します。
		 * 
		 * @param g
		 *            描画コンテキスト
		 * @param yy
		 *            Y軸位置
		 */
		public void paint(Graphics g, int yy) {

			// プロパティからグループの設定情報を読み込み
			PropertiesIF properties = dataset.getProperties();
			
			
			BigDecimal csd = data.getCurrentMin();
			BigDecimal ced = data.getCurrentMax();
			// `diff` is one tenth of the visible span. Ends beyond the view are clamped to one
			// `diff` outside it, so bars that run off screen map to nearby pixels instead of huge
			// coordinates. For a view from 100 to 200, `diff` is 10, and a start of 0 is clamped
			// to 90.
			BigDecimal diff = ced.subtract(csd).divide(BigDecimal.valueOf(10L),
					10, BigDecimal.ROUND_HALF_EVEN);
			// 描画開始位置
			int xStart = 0;
			if (jdStart != null) {
				BigDecimal sd = jdStart.getDatetime();
				if (sd.compareTo(csd.subtract(diff)) < 0) {
					sd = csd.subtract(diff);
				}
				xStart = julianToPixel(sd, csd, ced);
			}
			// 描画終了位置
			int xEnd = getWidth();
			if (jdEnd != null) {
				BigDecimal ed = jdEnd.getDatetime();
				if (ed.compareTo(ced.add(diff)) > 0) {
					ed = ced.add(diff);
				}

				xEnd = julianToPixel(ed, csd, ced);
			}
			
			// Chooses how the plot is drawn: -1 skips it, 1 draws a dot and 0 draws a bar. With
			// reduction on, a width of 1 or less is skipped. Otherwise a width of 2 or less
			// becomes a dot, but only when the plugin name is "DefaultLayer", so other plugin
			// names still draw thin bars.
			int paintIt = 0;
			
			if (reduce && xEnd - xStart <= 1) {
				paintIt = -1;
			}
			if (xEnd - xStart <= 2 && paintIt != -1 && getPluginName().equals("DefaultLayer")) {
				paintIt = 1;
			}
			

			// Cleared first so that a skipped or bar-drawn plot does not keep an earlier dot
			// state.
			isCircle = false;

			if (paintIt == 1) {
				isCircle = true;
				int y = yy;
				int rx = xStart;
				int ry = y;
				int rw = xEnd - xStart;

				Color fillColor = null;
				Color drawColor = null;

				// Normal records use their group's polygon colors, which requires that group's
				// polygon section to exist.
				if (!record.isHit() && !isClicked()) {
					
					log.debug(getGroup());
					log.debug(properties);
					log.debug(properties.getPolygon(getGroup()));

					fillColor = properties.getPolygon(getGroup()).getFillColor();
					drawColor = properties.getPolygon(getGroup()).getLineColor();
				} else {
					// ヒットしている場合の色設定
					fillColor = highlightColorx;
					drawColor = highlightColorx;
				}
				
				final int plotSize = 6;
				// `cal` is 3, so the 6 px dot is centred horizontally on `xStart`; its top edge
				// sits at the row's y.
				final int cal = plotSize/2;
				// 点描画時の記号を描画
				g.setColor(fillColor);
				g.fillOval(rx - cal, y, plotSize, plotSize);
				// 境界線描画
				g.setColor(drawColor);
				g.drawOval(rx - cal, y, plotSize, plotSize);
				
				
							
				// テキストの描画
				if (title != null) {
					Font pfont = properties.getFont(getGroup());
					Font prevFont = null;
					if (pfont != null) {
						prevFont = g.getFont();
						g.setFont(pfont);
					}
					Color pfclor = properties.getFontColor(getGroup());
					if (pfclor != null) {
						g.setColor(pfclor);
					} else {
						g.setColor(Color.black);
					}
					g.drawString(title, rx, y + 20);
					if (pfont != null) {
						g.setFont(prevFont);
					}
				}
				// Registers the dot's 6x6 bounds with the base class as this plot's drawn shape.
				addShape(new Rectangle(rx - cal, y, plotSize, plotSize));
			} else if (paintIt == 0) {
				int y = yy;
				int rx = xStart;
				int ry = y;
				int rw = xEnd - xStart;
				int rh = 5;
				
				Color fillColor = null;
				Color drawColor = null;

				if (!record.isHit() && !isClicked()) {
					
					log.debug(getGroup());
					log.debug(properties);
					log.debug(properties.getPolygon(getGroup()));

					fillColor = properties.getPolygon(getGroup()).getFillColor();
					drawColor = properties.getPolygon(getGroup()).getLineColor();
				} else {
					// ヒットしている場合の色設定
					fillColor = highlightColorx;
					drawColor = highlightColorx;
				}

				// バーの描画
				g.setColor(fillColor);
				// An open end fades into the background color. With both ends open, a cyclic
				// gradient runs over half the width; with only the start open, it fades in over
				// the first quarter; with only the end open, it fades out over the last quarter.
				// Setting a paint replaces the plain fill color set just above.
				if (jdStart == null && jdEnd == null) {
					((Graphics2D) g).setPaint(new GradientPaint(0, 0,
							getBackground(), getWidth() / 2, 0, g.getColor(),
							true));
				} else if (jdStart == null) {
					((Graphics2D) g).setPaint(new GradientPaint(0, 0,
							getBackground(), getWidth() / 4, 0, g.getColor()));
				} else if (jdEnd == null) {
					((Graphics2D) g).setPaint(new GradientPaint(
							(getWidth() / 4) * 3, 0, g.getColor(), getWidth(),
							0, getBackground()));
				}
				
				// Open-ended bars are 6 px tall instead of 5.
				if (jdStart == null || jdEnd == null) {
					// 端が開いている場合は高さを1増やす
					rh++;
				}
				
				g.fillRect(rx, ry, rw, rh);

				// 境界線描画
				g.setColor(drawColor);
				// 境界線描画
				if (jdStart != null && jdEnd != null) {
					// Only bars with both dates get an outline.
					g.drawRect(rx, ry, rw, rh);
				}

				// Edge markers need a bar wider than 10 px and the global SHOW_OPEN_CLOSE flag.
				// Each closed end gets a 5 px black box and each open end a white box, both
				// outlined in the fill color; the outline is one pixel shorter when the other end
				// is open.
				if (xEnd - xStart > 10 && T2Map.properties.getBoolean("jp.dalrivex.gttime.T2Map.SHOW_OPEN_CLOSE")) {
					if (jdStart != null) {
						if (record.isStartEdgeOpen()) {
							g.setColor(Color.WHITE);
						} else {
							g.setColor(Color.BLACK);
						}
						g.fillRect(rx, ry, 5, rh);
						g.setColor(fillColor);
						if (jdEnd == null) {
							g.drawRect(rx, ry, 5, rh-1);							
						} else {
							g.drawRect(rx, ry, 5, rh);							
						}
					}
					if (jdEnd != null) {
						if (record.isEndEdgeOpen()) {
							g.setColor(Color.WHITE);
						} else {
							g.setColor(Color.BLACK);
						}
						g.fillRect(rx + rw - 5, ry, 5, rh);
						g.setColor(fillColor);
						if (jdStart == null) {
							g.drawRect(rx + rw - 5, ry, 5, rh-1);							
						} else {
							g.drawRect(rx + rw - 5, ry, 5, rh);
						}
					}
				}

				int strPos = xStart;
				if (xStart < 0) {
					// The title is kept at x=0 so it stays visible when the bar starts left of the
					// view.
					strPos = 0;
				}

				// テキストの描画
				if (title != null) {
					// A group font is applied only for the title and restored afterwards; a
					// missing font color falls back to black.
					Font pfont = properties.getFont(getGroup());
					Font prevFont = null;
					if (pfont != null) {
						prevFont = g.getFont();
						g.setFont(pfont);
					}
					Color pfclor = properties.getFontColor(getGroup());
					if (pfclor != null) {
						g.setColor(pfclor);
					} else {
						g.setColor(Color.black);
					}
					g.drawString(title, strPos, y + 20);
					if (pfont != null) {
						g.setFont(prevFont);
					}
				}
				// Registers the bar's full rectangle, including any extra open-end pixel, as this
				// plot's drawn shape.
				addShape(new Rectangle(rx, ry, rw, rh));
			}
		}

	}

	/**
	 * Loaded from the classpath when the plugin is constructed, and shared by every `getIcon`
	 * call.
	 */
	private ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("DefaultLayer.gif"));

	@Override
	public ImageIcon getIcon() {
		return icon;
	}
}
