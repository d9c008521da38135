package jp.dalrivex.gttime.plugin.io;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.JulianDate;
import jp.dalrivex.gttime.data.Location;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.data.RecordException;
import jp.dalrivex.gttime.plugin.IOError;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.RecordIOFilter;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads and writes records as XML in the namespace http://www.dalrivex.jp/ns/spacetime/2006/11.
 * The root "records" holds one "record" per record:
 * <pre>
 * &lt;records xmlns="http://www.dalrivex.jp/ns/spacetime/2006/11"&gt;
 *   &lt;record id="r1" group="A" level="1" minVisibleTResolution="day" maxVisibleTResolution="year"&gt;
 *     &lt;datetime resolutionMin="day" resolutionMax="month"&gt;
 *       &lt;from edge="close"&gt;2000-01-01T00:00:00Z&lt;/from&gt;
 *       &lt;to edge="open"&gt;2000-06-30T00:00:00+09:00&lt;/to&gt;
 *     &lt;/datetime&gt;
 *     &lt;location&gt;&lt;x&gt;35.0&lt;/x&gt;&lt;y&gt;135.75&lt;/y&gt;&lt;/location&gt;
 *     &lt;event&gt;&lt;item name="title"&gt;First event&lt;/item&gt;&lt;/event&gt;
 *   &lt;/record&gt;
 * &lt;/records&gt;
 * </pre>
 * x is the latitude and y the longitude; several x/y pairs give several points. Every attribute
 * and child is optional. Each record read keeps its element as its node, so the RDFa attributes
 * of the file stay available to the RDF model, search and mask analysis.
 */
public class NIHUTimeSpaceXmlIOFilter extends RecordIOFilter {
	/**
	 * Resources and log are shared by every instance; only the ioError field is set per read.
	 */
	private static Log log = LogFactory.getLog(NIHUTimeSpaceXmlIOFilter.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(NIHUTimeSpaceXmlIOFilter.class, T2Map.LOCALE);

	/** Namespace of the record file. */
	private static final String NAMESPACE = "http://www.dalrivex.jp/ns/spacetime/2006/11";

	/**
	 * A "number" item must match this: "-12" and "3.5" pass, "+1", ".5" and "1." do not.
	 */
	private static String NUMBER_REGEX = "^-?[0-9]+([.][0-9]+)?$";
	/** The same coordinate form as the CSV filter accepts. */
	private static String LON_LAT_REGEX = "^-?[0-9]+([.][0-9]+([E][-]?[0-9]+)?)?$";

	@Override
	public String getPath(String path) throws RecordIOFilterException {
		// The extension is replaced with .xml: "dir/x.gtm" becomes "dir/x.xml", and "data" becomes
		// "data.xml".
		int x = path.lastIndexOf(".");
		if (x != -1) {
			return path.substring(0, x) + ".xml";
		}
		return path + ".xml";
	}

	@Override
	public Record[] read(InputStream in, IOError ioError) throws RecordIOFilterException {
		return read(in, null, ioError);
	}

	/**
	 * Reads the records. encode names the character set of the stream; when it is null the
	 * parser takes it from the XML declaration.
	 */
	@Override
	public Record[] read(InputStream in, String encode, IOError ioError) throws RecordIOFilterException {
		this.ioError = ioError;
		log.info("##########XML READ START##########");
		Document doc = parse(in, encode, "XML");

		List<Record> list = new ArrayList<Record>();
		List<Element> elements = getChildElements(doc.getDocumentElement(), "record");
		// Records are numbered from 1 in document order; the number is used in error messages.
		for (int i = 0; i < elements.size(); i++) {
			Record record = readRecord(elements.get(i), i + 1);
			if (record != null) {
				list.add(record);
			}
		}
		log.info("##########XML READ END##########");
		return list.toArray(new Record[0]);
	}

	/**
	 * Builds one record from its element. Returns null when the record has a fatal error, which
	 * means it is skipped. A record with problems counts once: as fatal if any error is fatal,
	 * otherwise as a warning.
	 */
	private Record readRecord(Element elem, int num) throws RecordIOFilterException {
		// Both flags only ever go from false to true, since procError always returns true; one
		// fatal error anywhere marks the whole record.
		boolean fatal = false;
		boolean warn = false;
		Record record = new Record();

		if (elem.hasAttribute("id")) {
			record.setId(elem.getAttribute("id"));
		}
		if (elem.hasAttribute("group")) {
			record.setGroup(elem.getAttribute("group"));
			setGroup(elem.getAttribute("group"));
		} else {
			// Records with no group reset the group through setGroup(""), as the CSV filter does.
			setGroup("");
		}
		if (elem.hasAttribute("level")) {
			try {
				record.setLevel(Integer.parseInt(elem.getAttribute("level").trim()));
			} catch (NumberFormatException e) {
				warn = procError("warn.level.format", elem.getAttribute("level"), WARN, num);
			}
		}
		if (elem.hasAttribute("minVisibleTResolution")) {
			record.setMinVisibleTResolution(elem.getAttribute("minVisibleTResolution").trim());
		}
		if (elem.hasAttribute("maxVisibleTResolution")) {
			record.setMaxVisibleTResolution(elem.getAttribute("maxVisibleTResolution").trim());
		}

		// datetime/from, datetime/to
		Element datetime = getChildElement(elem, "datetime");
		if (datetime != null) {
			if (datetime.hasAttribute("resolutionMin")) {
				record.setResolutionMin(Utilities.getDurationVal(datetime.getAttribute("resolutionMin").trim()));
			}
			if (datetime.hasAttribute("resolutionMax")) {
				record.setResolutionMax(Utilities.getDurationVal(datetime.getAttribute("resolutionMax").trim()));
			}
			Element from = getChildElement(datetime, "from");
			Element to = getChildElement(datetime, "to");
			String fromStr = (from != null) ? from.getTextContent().trim() : "";
			String toStr = (to != null) ? to.getTextContent().trim() : "";
			// Both dates are checked before either is converted, so a record with two bad dates
			// reports both.
			if (fromStr.length() > 0 && !JulianGregorianDate.isValidISO8601(fromStr)) {
				fatal = procError("error.from.date.format", fromStr, FATAL, num);
			}
			if (toStr.length() > 0 && !JulianGregorianDate.isValidISO8601(toStr)) {
				fatal = procError("error.to.date.format", toStr, FATAL, num);
			}
			if (!fatal) {
				try {
					if (fromStr.length() > 0) {
						record.setStartDatetime(getJulianDate(from, fromStr));
					}
					if (toStr.length() > 0) {
						record.setEndDatetime(getJulianDate(to, toStr));
					}
				} catch (RecordException e) {
					// The end lies before the start.
					fatal = procError("error.from.date.invalid", FATAL, num);
				} catch (ISO8601Exception e) {
					// A failure after the format check stops the whole read, unlike a format
					// error, which only skips the record.
					log.fatal(e.getMessage(), e);
					throw new RecordIOFilterException(e.getMessage(), e);
				}
			}
		}

		// location/x (latitude), location/y (longitude)
		Element location = getChildElement(elem, "location");
		if (location != null) {
			List<Element> xs = getChildElements(location, "x");
			List<Element> ys = getChildElements(location, "y");
			List<TimeMapGeograhicCoordinates> points = new ArrayList<TimeMapGeograhicCoordinates>();
			// A location with any bad value gets no points at all, but the record is kept.
			boolean valid = true;
			// Runs to the longer list, so every unmatched x or y is reported: 3 x and 2 y warn
			// once with warn.long.null at index 2.
			for (int i = 0; i < Math.max(xs.size(), ys.size()); i++) {
				if (i >= xs.size()) {
					warn = procError("warn.lati.null", WARN, num);
					valid = false;
					continue;
				}
				if (i >= ys.size()) {
					warn = procError("warn.long.null", WARN, num);
					valid = false;
					continue;
				}
				String lat = xs.get(i).getTextContent().trim();
				String lon = ys.get(i).getTextContent().trim();
				// Both values are parsed before checking, so one point can report a latitude and a
				// longitude error together.
				Double la = parseDouble(lat);
				Double lo = parseDouble(lon);
				if (la == null) {
					warn = procError("warn.lati.number", lat, WARN, num);
					valid = false;
				} else if (la < -90 || 90 < la) {
					warn = procError("warn.lati.max.min", lat, WARN, num);
					valid = false;
				}
				if (lo == null) {
					warn = procError("warn.long.number", lon, WARN, num);
					valid = false;
				} else if (lo < -180 || 180 < lo) {
					warn = procError("warn.long.max.min", lon, WARN, num);
					valid = false;
				}
				if (valid) {
					points.add(new TimeMapGeograhicCoordinates(la, lo));
				}
			}
			// A location element with no x or y gives the record no location.
			if (valid && points.size() > 0) {
				Location loc = new Location();
				loc.setPointsLongLaties(points.toArray(new TimeMapGeograhicCoordinates[0]));
				record.setLocation(loc);
			}
		}

		// event/item[@name]
		List<Event> events = new ArrayList<Event>();
		for (Element event : getChildElements(elem, "event")) {
			for (Element item : getChildElements(event, "item")) {
				Event ev = new Event();
				// A missing name attribute gives "" rather than null, so the equals test below
				// always has a string.
				ev.setName(item.getAttribute("name"));
				ev.setData(XMLUtil.getElementContentsAsString(item));
				// A "number" item is kept only when it is empty or numeric, as in the CSV filter.
				if (ev.getName().equals("number") && ev.getData().length() != 0 && !ev.getData().matches(NUMBER_REGEX)) {
					warn = procError("warn.number.format", ev.getData(), WARN, num);
					continue;
				}
				events.add(ev);
			}
		}
		record.setEvents(events.toArray(new Event[0]));
		// Set even on records about to be dropped as fatal; write uses this node to carry RDFa
		// attributes and item markup.
		record.setNode(elem);

		// Counted once per record, so a record with several errors adds one to the fatal or
		// warning count.
		if (fatal) {
			ioError.addFatalNum();
			return null;
		} else if (warn) {
			ioError.addWarnNum();
		}
		return record;
	}

	/**
	 * The time zone is the one written in the value ("Z", "+09:00"), or null when it has none. The
	 * edge attribute ("open" or "close") is kept as it is.
	 */
	private JulianDate getJulianDate(Element elem, String iso8601) throws ISO8601Exception {
		JulianDate date = new JulianDate();
		date.setDatetime(JulianGregorianDate.toJulian(iso8601));
		date.setTimezone(JulianGregorianDate.getTimezone(iso8601));
		if (elem.hasAttribute("edge")) {
			date.setEdge(elem.getAttribute("edge").trim());
		}
		return date;
	}

	private Double parseDouble(String value) {
		if (!Pattern.matches(LON_LAT_REGEX, value)) {
			return null;
		}
		return Double.valueOf(value);
	}

	@Override
	public byte[] write(Record[] records) throws RecordIOFilterException {
		Document doc = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			doc = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			log.fatal(e.getMessage(), e);
			throw new RecordIOFilterException(e.getMessage(), e);
		}
		Element root = doc.createElementNS(NAMESPACE, "records");
		doc.appendChild(root);

		for (int i = 0; i < records.length; i++) {
			Record r = records[i];
			Node node = r.getNode();
			// Records read from an XML file bring the attributes of their root (namespace and RDFa
			// prefix declarations) along.
			if (node != null && node.getOwnerDocument() != null && node.getOwnerDocument().getDocumentElement() != null) {
				copyRootAttributes(node.getOwnerDocument().getDocumentElement(), root);
			}
			Element elem = doc.createElementNS(NAMESPACE, "record");
			root.appendChild(elem);
			if (r.getId() != null) {
				elem.setAttribute("id", r.getId());
			}
			if (r.getGroup().length() > 0) {
				elem.setAttribute("group", r.getGroup());
			}
			// -1 means no level; it is left out.
			if (r.getLevel() != -1) {
				elem.setAttribute("level", String.valueOf(r.getLevel()));
			}
			if (r.getMinVisibleTResolution() != null) {
				elem.setAttribute("minVisibleTResolution", getDurationString(r.getMinVisibleTResolution()));
			}
			if (r.getMaxVisibleTResolution() != null) {
				elem.setAttribute("maxVisibleTResolution", getDurationString(r.getMaxVisibleTResolution()));
			}
			// The record element's other attributes (the RDFa subject "about", ...) are kept too.
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				copyRootAttributes((Element) node, elem);
			}

			JulianDate js = r.getStartDatetime();
			JulianDate je = r.getEndDatetime();
			// A date object without a datetime counts as absent.
			boolean hasStart = js != null && js.getDatetime() != null;
			boolean hasEnd = je != null && je.getDatetime() != null;
			if (hasStart || hasEnd || r.getResolutionMin() != null || r.getResolutionMax() != null) {
				Element datetime = doc.createElementNS(NAMESPACE, "datetime");
				elem.appendChild(datetime);
				if (r.getResolutionMin() != null) {
					datetime.setAttribute("resolutionMin", getDurationString(r.getResolutionMin()));
				}
				if (r.getResolutionMax() != null) {
					datetime.setAttribute("resolutionMax", getDurationString(r.getResolutionMax()));
				}
				if (hasStart) {
					datetime.appendChild(createDateElement(doc, "from", js));
				}
				if (hasEnd) {
					datetime.appendChild(createDateElement(doc, "to", je));
				}
			}

			Location location = r.getLocation();
			if (location != null && location.getPointsLongLaties() != null && location.getPointsLongLaties().length > 0) {
				Element loc = doc.createElementNS(NAMESPACE, "location");
				elem.appendChild(loc);
				TimeMapGeograhicCoordinates[] points = location.getPointsLongLaties();
				// Each point is written as an adjacent x then y, which read pairs up again by
				// index.
				for (int j = 0; j < points.length; j++) {
					Element x = doc.createElementNS(NAMESPACE, "x");
					x.setTextContent(String.valueOf(points[j].getLatitude()));
					loc.appendChild(x);
					Element y = doc.createElementNS(NAMESPACE, "y");
					y.setTextContent(String.valueOf(points[j].getLongitude()));
					loc.appendChild(y);
				}
			}

			Event[] events = r.getEvents();
			if (events != null && events.length > 0) {
				// The items of the record's own element, in order. An event whose item is at the
				// same position with the same name and data is written as a copy of that item,
				// which keeps its RDFa attributes and markup.
				List<Element> items = new ArrayList<Element>();
				if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
					for (Element ev : getChildElements((Element) node, "event")) {
						items.addAll(getChildElements(ev, "item"));
					}
				}
				Element event = doc.createElementNS(NAMESPACE, "event");
				elem.appendChild(event);
				for (int j = 0; j < events.length; j++) {
					Node item = null;
					// Items are matched by position only; an event inserted or removed earlier
					// shifts every later event onto a fresh item.
					if (j < items.size() && items.get(j).getAttribute("name").equals(events[j].getName())
							&& (XMLUtil.getElementContentsAsString(items.get(j)).equals(events[j].getData())
									|| items.get(j).getTextContent().equals(events[j].getData()))) {
						// The old item belongs to another document, so it must be imported (deep,
						// with children) before it can be appended.
						item = doc.importNode(items.get(j), true);
					} else {
						Element newItem = doc.createElementNS(NAMESPACE, "item");
						newItem.setAttribute("name", events[j].getName());
						newItem.setTextContent(events[j].getData());
						item = newItem;
					}
					event.appendChild(item);
				}
			}
		}

		try {
			return XMLUtil.getByteXml(doc);
		} catch (IOException e) {
			log.fatal(e.getMessage(), e);
			throw new RecordIOFilterException(e.getMessage(), e);
		}
	}

	/**
	 * The date is written in the zone it was read in (UTC when it had none), with its edge.
	 */
	private Element createDateElement(Document doc, String name, JulianDate date) {
		Element elem = doc.createElementNS(NAMESPACE, name);
		elem.setTextContent(JulianGregorianDate.toGregorian(date.getDatetime(), date.getTimezone()));
		if (date.getEdge() != null) {
			elem.setAttribute("edge", date.getEdge());
		}
		return elem;
	}

	/**
	 * Durations are written under their unit name ("day", "year", ...) when they have one,
	 * otherwise as a number of days.
	 */
	private String getDurationString(BigDecimal val) {
		String s = Utilities.getDurationVal(val);
		if (s == null) {
			// toPlainString avoids exponent notation: 1E+1 is written as "10".
			s = val.toPlainString();
		}
		return s;
	}

	/**
	 * Copies the attributes of a source root (or record) that the new one lacks. Unlike
	 * Record.setAttributeToRootElement this goes through setAttributeNS, so a namespace
	 * declaration is not written twice.
	 */
	private void copyRootAttributes(Element src, Element root) {
		NamedNodeMap attrs = src.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String name = attr.getName();
			String ns = attr.getNamespaceURI();
			// Namespace declarations must be set under the XMLNS namespace, and xml: attributes
			// under the XML namespace; setAttributeNS rejects them otherwise.
			if (name.equals("xmlns") || name.startsWith("xmlns:")) {
				ns = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			} else if (name.startsWith("xml:")) {
				ns = XMLConstants.XML_NS_URI;
			}
			// Checks the qualified name, so "xmlns:dc" on both sides counts as present even if the
			// URIs differ.
			if (!root.hasAttribute(name)) {
				root.setAttributeNS(ns, name, attr.getValue());
			}
		}
	}

	/**
	 * Parses a record file namespace-aware, without external entities. encode names the character
	 * set of the stream; when it is null the parser takes it from the XML declaration.
	 * @param kind "XML" or "KML", for the messages
	 */
	static Document parse(InputStream in, String encode, String kind) throws RecordIOFilterException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities and external DTDs are not loaded; a parser lacking one of these
			// features fails here with ParserConfigurationException.
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource(in);
			if (encode != null) {
				source.setEncoding(encode);
			}
			Document doc = builder.parse(source);
			// The stream is closed here once the parse has succeeded.
			in.close();
			return doc;
		} catch (ParserConfigurationException e) {
			log.fatal(e.getMessage(), e);
			throw new RecordIOFilterException(e.getMessage(), e);
		} catch (SAXException e) {
			log.fatal(kind + " File parse error.", e);
			throw new RecordIOFilterException(kind + " File parse error. " + e.getMessage(), e);
		} catch (IOException e) {
			log.fatal(kind + " File read error.", e);
			throw new RecordIOFilterException(kind + " File read error.", e);
		}
	}

	static Element getChildElement(Element parent, String localName) {
		List<Element> list = getChildElements(parent, localName);
		return (list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * Child elements with the given local name, in document order.
	 */
	static List<Element> getChildElements(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Matches the local name in any namespace; nodes without a local name, such as those
			// from a non-namespace-aware parse, never match.
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private boolean procError(String code, String value, int type, int num) {
		// num is the 1-based record number; the offending value follows after " : ".
		String message = rmgr.format(code, String.valueOf(num));
		message += " : " + value;
		return procError(message, type);
	}

	private boolean procError(String code, int type, int num) {
		String message = rmgr.format(code, String.valueOf(num));
		return procError(message, type);
	}

	private boolean procError(String message, int type) {
		ioError.add(message);
		if (type == FATAL) {
			log.error(message);
		} else {
			log.warn(message);
		}
		// Always true, so callers can assign the result straight to their fatal or warn flag.
		return true;
	}
}
