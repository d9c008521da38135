/*
 * Searches the records of a query's layers, keeping those whose location meets the query area,
 * whose time span meets one of its time ranges and whose events satisfy all three event
 * conditions. In highlight mode matches are only flagged in place. Otherwise clones of them are
 * gathered into one new records document, turned into a dataset plus an optional mask dataset, and
 * stored for getResult. Static helpers supply the layer names, event names, operators and layer
 * data a query form offers.
 */
package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Location;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants;
import jp.dalrivex.gttime.plugin.analyzer.DatasetList;
import jp.dalrivex.gttime.plugin.analyzer.LogicalMaskAnalyzePlugin;
import jp.dalrivex.gttime.plugin.analyzer.RecordCloner;
import jp.dalrivex.gttime.plugin.analyzer.RecordComparator;
import jp.dalrivex.gttime.utility.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SearchService {
	private static Log logger = LogFactory.getLog(SearchService.class);
	protected static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);

	private List<DatasetIF> resultList = new ArrayList<DatasetIF>();
	/**
	 * Maps (lon, lat) to (lon, -lat); search corners and record points both pass through it, so
	 * their rectangles stay comparable.
	 */
	private AffineTransform geoAf = AffineTransform.getScaleInstance(1.0, -1.0);

	public SearchService() {
	}

	/**
	 * Returns null rather than an empty array; the array type is DatasetGtm, so each stored
	 * element must be a DatasetGtm or null.
	 */
	public DatasetIF[] getResult() {
		return (!resultList.isEmpty()) ? resultList.toArray(new DatasetGtm[0]) : null;
	}

	private void setResult(final Collection<DatasetIF> c) {
		resultList.clear();
		if ((c != null) && !c.isEmpty()) {
			resultList.addAll(c);
		}
	}

	/**
	 * Returns the number of matches over all query layers; with no layers it returns 0 and keeps
	 * the earlier results.
	 */
	public int search(final Query query) {
		List<Object[]> list = new ArrayList<Object[]>();
		Rectangle2D[] rects = getSearchArea(query);

		LayerData[] layers = query.getLayers();
		if (layers == null) {
			return 0;
		}

		for (LayerData layer:layers) {
			Record[] records = layer.getDataset().getRecords(layer.getGroup());
			if (records == null) {
				continue;
			}
			String uri = null;
			try {
				uri = Utilities.getUri(layer.getDataset().getRdfBase());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			for (Record r:records) {
				// Every record of a searched layer has its hit flag cleared first, so highlights
				// from an earlier search do not linger.
				r.setHit(false);
				if (checkSpace(r, rects) && checkTime(r, query) && checkEvent(r, query)) {
					// Each match is paired with its layer's RDF base URI, or null if that URI was
					// malformed; highlight mode keeps the original record so it can be flagged.
					list.add(new Object[] {(query.isHighlight() ? r : RecordCloner.clone(r)), uri});
				}
			}
		}
		List<DatasetIF> dataList = new ArrayList<DatasetIF>();
		if (query.isHighlight()) {
			for (Object[] r:list) {
				((Record)r[0]).setHit(true);
			}
		} else {
			List<Record> results = new ArrayList<Record>();
			if (list.size() > 0) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = null;
				try {
					builder = dbf.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				Document doc = builder.newDocument();
				Element root = doc.createElementNS("http://www.dalrivex.jp/ns/spacetime/2006/11", "records");
				doc.appendChild(root);
				for (Object[] os:list) {
					Record r = (Record)os[0];
					results.add(r);
					Node n = r.getNode();
					if (n == null) {
						continue;
					}
					Element root0 = n.getOwnerDocument().getDocumentElement();
					r.setAttributeToRootElement(root0, root);
					n = doc.adoptNode(n);
					r.setNode(n);
					root.appendChild(n);
					r.createRdfSameAsEvent((String)os[1]);
				}
			}
			dataList.add(createDataset(query.getQuery(), query.getCreateLayer(), results.toArray(new Record[0])));
			//マスクの作成
			if (query.isCreateMask()) {
				// The mask comes from LogicalMaskAnalyzePlugin's OR mask over the results and an
				// empty array, typed as its mask layer.
				dataList.add(createMask(query.getQuery(), results.toArray(new Record[0])));
				logger.debug("query.isCreated == true");
			}
			setResult(dataList);
		}
		return list.size();
	}

	/**
	 * Starts true whenever rects is non-null, so with no search points (an empty array) or a
	 * record without location the record passes; otherwise it passes once its box meets a
	 * rectangle.
	 */
	private boolean checkSpace(final Record record, final Rectangle2D[] rects) {
		boolean b = false;
		if (b = (rects != null)) {
			Shape s = getRecordArea(record);
			if (s != null) {
				for (Rectangle2D r:rects) {
					if (b = s.intersects(r)) {
						break;
					} else if (b = s.contains(r.getX(), r.getY())) {
						break;
					}
				}
			}
		}
		return b;
	}

	/**
	 * Builds one to four rectangles in flipped coordinates, splitting at the ±180 and ±90 borders
	 * when the second corner has a smaller x or y than the first; no corners gives an empty array.
	 */
	private Rectangle2D[] getSearchArea(final Query query) {
		List<Rectangle2D> list = new ArrayList<Rectangle2D>();
		Point2D p1 = query.getPoint1();
		Point2D p2 = query.getPoint2();
		if ((p1 != null) || (p2 != null)) {
		//座標系の変換を行う
			p1 = geoAf.transform((p1 != null) ? p1 : p2, new Point2D.Double());
			p2 = (p2 != null) ? geoAf.transform(p2, new Point2D.Double()) : p1;
			boolean b1 = p1.getX() <= p2.getX();
			boolean b2 = p1.getY() <= p2.getY();
			Rectangle2D r = new Rectangle2D.Double(p1.getX(), p1.getY(), 0, 0);
			if (!b1 || !b2) {
				// Example: flipped corners (170, -10) and (-170, 10) give b1 false, so this
				// rectangle spans x 170..180 and the next x -180..-170, both over y -10..10.
				r.add((b1 ? p2.getX() : 180), (b2 ? p2.getY() : 90));
				list.add(r);
				r = new Rectangle2D.Double((b1 ? p1.getX() : -180), (b2 ? p1.getY() : -90), 0, 0);
			}
			r.add(p2);
			list.add(r);
		
			if (!b1 && !b2) {
				r = new Rectangle2D.Double(p1.getX(), p2.getY(), 0, 0);
				r.add(180, -90);
				list.add(r);
	
				r = new Rectangle2D.Double(p2.getX(), p1.getY(), 0, 0);
				r.add(-180, 90);
				list.add(r);
			}
		}
		return list.toArray(new Rectangle2D[0]);
	}

	/**
	 * Returns the bounding box of all location points after flipping, or null when the record has
	 * no location or no points.
	 */
	private Shape getRecordArea(final Record record) {
		Rectangle2D r2d = null;
		Location loc = record.getLocation();
		if (loc != null) {
			TimeMapGeograhicCoordinates[] tmgs = loc.getPointsLongLaties();
			if (tmgs != null) {
				for (TimeMapGeograhicCoordinates tmg:tmgs) {
					Point2D p = new Point2D.Double(tmg.getLongitude(), tmg.getLatitude());
					p = geoAf.transform(p, new Point2D.Double());
					if (r2d == null) {
						r2d = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
					} else {
						r2d.add(p);
					}
				}
			}
		}
		//座標が一点だったら拡張させる
		if (r2d != null) {
			// A single point or a straight line has zero width or height, which intersects would
			// reject; point (135, -35) grows to x 135..135.1, y -35..-34.9.
			if (r2d.getWidth() == 0) {
				r2d.add(r2d.getX() + 0.1, r2d.getY());
			}
			if (r2d.getHeight() == 0) {
				r2d.add(r2d.getX(), r2d.getY() + 0.1);
			}
		}
		return r2d;
	}

	/**
	 * Passes when any of the query's time ranges matches; an empty range list fails every record,
	 * a range with both ends null matches every record, and a missing end becomes DATE_MIN or
	 * DATE_MAX.
	 */
	private boolean checkTime(final Record record, final Query query) {
		boolean b = false;
		for (BigDecimal[] x:query.getTime()) {
			BigDecimal qs = x[0];
			BigDecimal qe = x[1];
			if (b = ((qs == null) && (qe == null))) {
				break;
			}
			JulianDate rs = record.getStartDatetime();
			JulianDate re = record.getEndDatetime();
			qs = (qs != null) ? qs : Query.DATE_MIN;
			qe = (qe != null) ? qe : Query.DATE_MAX;
	
			// Open record edges make the comparisons strict. Example with closed record 100..200:
			// query 50..90 starts first and fails as 90 < 100; query 150..300 starts later and
			// passes as 150 <= 200.
			if ((rs != null) && (record.isStartEdgeOpen() ? (qs.compareTo(rs.getDatetime()) < 0) : (qs.compareTo(rs.getDatetime()) <= 0))) {
				b = (record.isStartEdgeOpen() ? (qe.compareTo(rs.getDatetime()) > 0) : (qe.compareTo(rs.getDatetime()) >= 0));
			} else if (re != null) {
				b = (record.isEndEdgeOpen() ? (qs.compareTo(re.getDatetime()) < 0) : (qs.compareTo(re.getDatetime()) <= 0));
			} else {
				// Reached when the record has no end and either has no start or starts before the
				// query, so its span runs on open-ended.
				b =true;
			}
			if (b) {
				break;
			}
		}
		return b;
	}

	private boolean checkEvent(final Record record, final Query query) {
		Event[] events = record.getEvents();
		if (events == null) {
			return false;
		}
		if (!checkHitString(events, query.getEventQuery1())) {
			return false;
		} else if (!checkHitString(events, query.getEventQuery2())) {
			return false;
		} else if (!checkHitString(events, query.getEventQuery3())) {
			return false;
		} else {
			return true;
		}
	}
	private boolean checkHitString(final Event[] events, final EventQuery eq) {
		boolean b = false;
		if (events != null) {
			for (Event evt:events) {
				if (b = checkHitString(evt, eq)) {
					break;
				}
			}
		}
		return b;
	}

	/**
	 * An empty or blank key matches any event; otherwise only events whose name equals the query
	 * type, or all events for type all, are tested.
	 */
	private boolean checkHitString(final Event event, final EventQuery eq) {
		String eventName= event.getName();
		String eventData = event.getData();
		String type = eq.getType();
		String key = eq.getKey();
		AnalyzeConstants.Operator ope = eq.getAssign();
		
		//空の場合
		boolean b = (key == null) || (key.trim().length() == 0);
		
		//タイプが一致する場合のみ判定する
		if (!b && (type.equals("all") || type.equals(eventName))) {
			if (ope != null) {
				try {
					// With an operator, event data and key are both parsed as floats, and a parse
					// failure leaves the event unmatched.
					float num = Float.parseFloat(eventData);
					float val = Float.parseFloat(key);
					b = AnalyzeConstants.compare(ope, num, val);
				} catch (Exception e) {
				}
			} else {
				// Without an operator the key is a regular expression that may be found anywhere
				// in the event data.
				Pattern p = Pattern.compile(key);
				Matcher m = p.matcher(eventData);
				b = m.find();
			}
		}
		return b;
	}

	/**
	 * Maps each registered layer plugin's getName to its registry name entry, sorted by the
	 * former; a plugin that cannot be instantiated is skipped.
	 */
	public static Map<String, String> getLayerNames(final SearchRecordPlugin plugin) {
		Map<String, String> layerNames = new TreeMap<String, String>();
		PluginManager pm = plugin.getPluginManager();
		ArrayList<Hashtable<String,String>> plugins = pm.getPlugins("LayerPlugin");
		Iterator<Hashtable<String,String>> iter = plugins.iterator();
		while (iter.hasNext()) {
			Hashtable<String,String> m = iter.next();
			String cname = m.get("class");
			try {
				Object o = pm.newInstance(cname);
				LayerPlugin lyr = (LayerPlugin)o;
				layerNames.put(lyr.getName(), m.get("name"));
			} catch (PluginManagerException e) {
				e.printStackTrace();
			}
		}
		return layerNames;
	}

	/**
	 * Collects event names from the records of the project's datasets and, recursively, its
	 * subprojects, sorted and always including all.
	 */
	public static Set<String> getEventNames(final ProjectIF project) {
		Set<String> attributes = new TreeSet<String>();
		DatasetIF[] sets = project.getDatasets();
		attributes.add("all");
		for (DatasetIF s:sets) {
			Record[] rs = s.getRecords();
			for (Record r:rs) {
				Event[] es = r.getEvents();
				if (es != null) {
					for (Event e:es) {
						attributes.add(e.getName());
					}
				}
			}
		}
		ProjectIF[] ps = project.getProjects();
		if (ps != null) {
			for (ProjectIF p:ps) {
				attributes.addAll(getEventNames(p));
			}
		}
		return attributes;
	}

	public static List<AnalyzeConstants.Operator> getNumberAssigns() {
		return Arrays.asList(AnalyzeConstants.Operator.values());
	}

	public static LayerData[] getLayerDatas(final ProjectIF project) {
		return DatasetList.getArray(project);
	}

	private DatasetIF createDataset(final String title, final String type, final Record[] rs) {
		DatasetIF dataset = null;
		try {
			Arrays.sort(rs, new RecordComparator());
			dataset = new DatasetGtm(title, type, rs);
		} catch (DatasetException e) {
			logger.error("Dataset [" + title + ":" +  type + "] create error.", e);
		}
		return dataset;
	}

	private DatasetIF createMask(final String title, final Record[] records) {
		LogicalMaskAnalyzePlugin lm = new LogicalMaskAnalyzePlugin();
		return createDataset(rmgr.format("query.format.mask", title), lm.getMaskLayerType(), lm.analyzeOrMask(records, new Record[0]));
	}
}
