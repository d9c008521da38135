package jp.dalrivex.gttime.plugin.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes records as KML. Each Placemark is one record:
 * <ul>
 * <li>name is the event "title", description the event "description", and every
 * ExtendedData/Data (value) another event of that name;</li>
 * <li>TimeSpan begin/end are the start and end; a TimeStamp gives both from its when;</li>
 * <li>the coordinates "lon,lat[,alt]" of its Points are the location;</li>
 * <li>the name of the enclosing Folder is the group.</li>
 * </ul>
 * Elements are matched by local name, so any KML namespace is read. Output is KML 2.2.
 */
public class KMLIOFilter extends RecordIOFilter {
	private static Log log = LogFactory.getLog(KMLIOFilter.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(KMLIOFilter.class, T2Map.LOCALE);

	/**
	 * Every written element uses this namespace, with no prefix.
	 */
	private static final String KML_NAMESPACE = "http://www.opengis.net/kml/2.2";

	/**
	 * Matches "-12" and "3.5"; "+1", ".5" and "1e3" do not match.
	 */
	private static String NUMBER_REGEX = "^-?[0-9]+([.][0-9]+)?$";
	/** The same coordinate form as the CSV filter accepts. */
	private static String LON_LAT_REGEX = "^-?[0-9]+([.][0-9]+([E][-]?[0-9]+)?)?$";

	@Override
	public String getPath(String path) throws RecordIOFilterException {
		// The extension is replaced with .kml: "dir/x.gtm" becomes "dir/x.kml", and "data" becomes
		// "data.kml".
		int x = path.lastIndexOf(".");
		if (x != -1) {
			return path.substring(0, x) + ".kml";
		}
		return path + ".kml";
	}

	@Override
	public Record[] read(InputStream in, IOError ioError) throws RecordIOFilterException {
		return read(in, null, ioError);
	}

	/**
	 * Reads the placemarks. encode names the character set of the stream; when it is null (as
	 * from KMLImportPlugin) the parser takes it from the XML declaration.
	 */
	@Override
	public Record[] read(InputStream in, String encode, IOError ioError) throws RecordIOFilterException {
		this.ioError = ioError;
		log.info("##########KML READ START##########");
		Document doc = NIHUTimeSpaceXmlIOFilter.parse(in, encode, "KML");

		List<Record> list = new ArrayList<Record>();
		// "*" matches Placemarks in any namespace and at any depth, in document order, including
		// those nested in Folders.
		NodeList placemarks = doc.getElementsByTagNameNS("*", "Placemark");
		// Placemarks are numbered from 1 in document order; the number is used in error messages.
		for (int i = 0; i < placemarks.getLength(); i++) {
			Record record = readPlacemark((Element) placemarks.item(i), i + 1);
			if (record != null) {
				list.add(record);
			}
		}
		log.info("##########KML READ END##########");
		return list.toArray(new Record[0]);
	}

	/**
	 * Builds one record from a Placemark. Returns null when it has a fatal error, which means it
	 * is skipped. A placemark with problems counts once: as fatal if any error is fatal,
	 * otherwise as a warning.
	 */
	private Record readPlacemark(Element placemark, int num) throws RecordIOFilterException {
		boolean fatal = false;
		boolean warn = false;
		Record record = new Record();

		if (placemark.hasAttribute("id")) {
			record.setId(placemark.getAttribute("id"));
		}

		// The group is the name of the nearest enclosing Folder.
		String group = null;
		// A Folder without a name does not stop the search; the next Folder up is tried.
		for (Node p = placemark.getParentNode(); p != null && group == null; p = p.getParentNode()) {
			if (p.getNodeType() == Node.ELEMENT_NODE && "Folder".equals(p.getLocalName())) {
				Element name = NIHUTimeSpaceXmlIOFilter.getChildElement((Element) p, "name");
				if (name != null) {
					group = name.getTextContent().trim();
				}
			}
		}
		if (group != null) {
			record.setGroup(group);
			// The group of the filter is set for every placemark, and reset to "" when none is
			// found, so the group of one placemark never carries over to the next.
			setGroup(group);
		} else {
			setGroup("");
		}

		// events
		List<Event> events = new ArrayList<Event>();
		Element name = NIHUTimeSpaceXmlIOFilter.getChildElement(placemark, "name");
		if (name != null) {
			// Events keep document order: title, then description, then each Data.
			events.add(createEvent("title", name.getTextContent().trim()));
		}
		Element description = NIHUTimeSpaceXmlIOFilter.getChildElement(placemark, "description");
		if (description != null) {
			events.add(createEvent("description", description.getTextContent().trim()));
		}
		Element extendedData = NIHUTimeSpaceXmlIOFilter.getChildElement(placemark, "ExtendedData");
		if (extendedData != null) {
			for (Element data : NIHUTimeSpaceXmlIOFilter.getChildElements(extendedData, "Data")) {
				Element value = NIHUTimeSpaceXmlIOFilter.getChildElement(data, "value");
				// A Data without a name attribute gives an event named "", as DOM getAttribute
				// returns "" when the attribute is absent.
				events.add(createEvent(data.getAttribute("name"), (value != null) ? value.getTextContent().trim() : ""));
			}
		}
		// A "number" event is kept only when it is empty or numeric, as in the CSV filter.
		for (int i = events.size() - 1; i >= 0; i--) {
			String data = events.get(i).getData();
			if (events.get(i).getName().equals("number") && data.length() != 0 && !data.matches(NUMBER_REGEX)) {
				// procError always returns true, so warn and fatal only ever turn on.
				warn = procError("warn.number.format", data, WARN, num);
				events.remove(i);
			}
		}
		record.setEvents(events.toArray(new Event[0]));

		// TimeSpan begin/end, or TimeStamp when
		String begin = "";
		String end = "";
		Element timeSpan = NIHUTimeSpaceXmlIOFilter.getChildElement(placemark, "TimeSpan");
		Element timeStamp = NIHUTimeSpaceXmlIOFilter.getChildElement(placemark, "TimeStamp");
		// TimeSpan wins when both are present; a TimeStamp makes start and end equal.
		if (timeSpan != null) {
			begin = getChildText(timeSpan, "begin");
			end = getChildText(timeSpan, "end");
		} else if (timeStamp != null) {
			begin = getChildText(timeStamp, "when");
			end = begin;
		}
		if (begin.length() > 0 && !JulianGregorianDate.isValidISO8601(begin)) {
			// Both dates are checked, so a placemark with two bad dates reports both.
			fatal = procError("error.from.date.format", begin, FATAL, num);
		}
		if (end.length() > 0 && !JulianGregorianDate.isValidISO8601(end)) {
			fatal = procError("error.to.date.format", end, FATAL, num);
		}
		// A valid end on its own sets only the end datetime.
		if (!fatal) {
			try {
				if (begin.length() > 0) {
					record.setStartDatetime(getJulianDate(begin));
				}
				if (end.length() > 0) {
					record.setEndDatetime(getJulianDate(end));
				}
			} catch (RecordException e) {
				// The end lies before the start.
				fatal = procError("error.from.date.invalid", FATAL, num);
			} catch (ISO8601Exception e) {
				log.fatal(e.getMessage(), e);
				// Unlike a bad format, this stops the whole read instead of skipping the
				// placemark.
				throw new RecordIOFilterException(e.getMessage(), e);
			}
		}

		// Point coordinates "lon,lat[,alt]"; a Point inside a MultiGeometry counts as well.
		List<TimeMapGeograhicCoordinates> points = new ArrayList<TimeMapGeograhicCoordinates>();
		boolean valid = true;
		NodeList pl = placemark.getElementsByTagNameNS("*", "Point");
		for (int i = 0; i < pl.getLength(); i++) {
			String coordinates = getChildText((Element) pl.item(i), "coordinates");
			if (coordinates.length() == 0) {
				continue;
			}
			// getChildText trims, so no empty leading tuple appears; "135.5,35.0,0 136,36" gives
			// two tuples.
			for (String tuple : coordinates.split("\\s+")) {
				String[] v = tuple.split(",");
				// A third value (altitude) is neither checked nor kept.
				if (v.length < 2 || !Pattern.matches(LON_LAT_REGEX, v[0].trim()) || !Pattern.matches(LON_LAT_REGEX, v[1].trim())) {
					warn = procError("warn.coordinates", tuple, WARN, num);
					valid = false;
					continue;
				}
				double lon = Double.parseDouble(v[0].trim());
				double lat = Double.parseDouble(v[1].trim());
				// The bounds are inclusive, so 90 and 180 are accepted.
				if (lat < -90 || 90 < lat || lon < -180 || 180 < lon) {
					warn = procError("warn.coordinates", tuple, WARN, num);
					valid = false;
					continue;
				}
				points.add(new TimeMapGeograhicCoordinates(lat, lon));
			}
		}
		// A placemark with any bad coordinate gets no location, but the record is kept.
		if (valid && points.size() > 0) {
			Location location = new Location();
			location.setPointsLongLaties(points.toArray(new TimeMapGeograhicCoordinates[0]));
			record.setLocation(location);
		}

		if (fatal) {
			ioError.addFatalNum();
			return null;
		} else if (warn) {
			ioError.addWarnNum();
		}
		return record;
	}

	private Event createEvent(String name, String data) {
		Event event = new Event();
		event.setName(name);
		event.setData(data);
		return event;
	}

	private JulianDate getJulianDate(String iso8601) throws ISO8601Exception {
		JulianDate date = new JulianDate();
		date.setDatetime(JulianGregorianDate.toJulian(iso8601));
		// The time zone is taken from the same string, so write can restore it.
		date.setTimezone(JulianGregorianDate.getTimezone(iso8601));
		return date;
	}

	/**
	 * Writes a KML 2.2 Document with one Placemark per record. Records of a non-empty group go
	 * into a Folder named after the group. The event "title" is the name, "description" the
	 * description, and the other events are written as ExtendedData; only the first point is
	 * written.
	 */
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
		Element kml = doc.createElementNS(KML_NAMESPACE, "kml");
		doc.appendChild(kml);
		Element document = createElement(doc, kml, "Document", null);
		// Insertion order keeps the Folders in the order their groups first appear. Records of one
		// group share one Folder even when they are not adjacent.
		Map<String, Element> folders = new LinkedHashMap<String, Element>();

		for (int i = 0; i < records.length; i++) {
			Record r = records[i];
			Element parent = document;
			String group = r.getGroup();
			// Records of the empty group go straight into the Document.
			if (group.length() > 0) {
				parent = folders.get(group);
				if (parent == null) {
					parent = createElement(doc, document, "Folder", null);
					createElement(doc, parent, "name", group);
					folders.put(group, parent);
				}
			}
			Element placemark = createElement(doc, parent, "Placemark", null);
			if (r.getId() != null) {
				placemark.setAttribute("id", r.getId());
			}

			Event title = null;
			Event description = null;
			List<Event> others = new ArrayList<Event>();
			Event[] events = r.getEvents();
			for (int j = 0; events != null && j < events.length; j++) {
				// Only the first title and the first description become name and description.
				// Later ones are written as Data named "title" or "description" and are read back
				// as events of those names.
				if (title == null && "title".equals(events[j].getName())) {
					title = events[j];
				} else if (description == null && "description".equals(events[j].getName())) {
					description = events[j];
				} else {
					others.add(events[j]);
				}
			}
			if (title != null) {
				createElement(doc, placemark, "name", title.getData());
			}
			if (description != null) {
				createElement(doc, placemark, "description", description.getData());
			}

			JulianDate js = r.getStartDatetime();
			JulianDate je = r.getEndDatetime();
			boolean hasStart = js != null && js.getDatetime() != null;
			boolean hasEnd = je != null && je.getDatetime() != null;
			// The output is always a TimeSpan, so a TimeStamp read in comes back as a TimeSpan
			// with equal begin and end.
			if (hasStart || hasEnd) {
				Element timeSpan = createElement(doc, placemark, "TimeSpan", null);
				if (hasStart) {
					createElement(doc, timeSpan, "begin", JulianGregorianDate.toGregorian(js.getDatetime(), js.getTimezone()));
				}
				if (hasEnd) {
					createElement(doc, timeSpan, "end", JulianGregorianDate.toGregorian(je.getDatetime(), je.getTimezone()));
				}
			}

			if (others.size() > 0) {
				Element extendedData = createElement(doc, placemark, "ExtendedData", null);
				for (Event ev : others) {
					Element data = createElement(doc, extendedData, "Data", null);
					data.setAttribute("name", ev.getName());
					createElement(doc, data, "value", ev.getData());
				}
			}

			Location location = r.getLocation();
			if (location != null && location.getPointsLongLaties() != null && location.getPointsLongLaties().length > 0) {
				TimeMapGeograhicCoordinates p = location.getPointsLongLaties()[0];
				Element point = createElement(doc, placemark, "Point", null);
				// Written as "lon,lat" without altitude. Double.toString may give forms like
				// "1.0E-4", which LON_LAT_REGEX accepts on reading.
				createElement(doc, point, "coordinates", p.getLongitude() + "," + p.getLatitude());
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
	 * Appends a KML element with the given text (none when null) to parent.
	 */
	private Element createElement(Document doc, Element parent, String name, String text) {
		Element elem = doc.createElementNS(KML_NAMESPACE, name);
		if (text != null) {
			elem.setTextContent(text);
		}
		parent.appendChild(elem);
		return elem;
	}

	private String getChildText(Element parent, String localName) {
		Element elem = NIHUTimeSpaceXmlIOFilter.getChildElement(parent, localName);
		return (elem != null) ? elem.getTextContent().trim() : "";
	}

	private boolean procError(String code, String value, int type, int num) {
		// The message is the resource text with the placemark number, followed by " : " and the
		// bad value.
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
		return true;
	}
}
