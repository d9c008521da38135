/*
 * Holds one time-placed record: an id, level, location, start and end JulianDate, an array of
 * Event objects and the DOM Node it was read from. The start and end setters check their order
 * through compare, which reads each JulianDate's BigDecimal datetime, and throw RecordException
 * when start would come after end. createRdfSameAsEvent uses both the DOM node and the events
 * array together. For an id without a file/http/https prefix, it appends an owl:sameAs item under
 * each "event" child of the node and adds a matching Event. The visible resolution bounds are
 * parsed from duration strings through Utilities.getDurationVal.
 */
package jp.dalrivex.gttime.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dalrivex.gttime.utility.Utilities;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Record {
	private String id = null;
	private int level = -1;
	private Location location;
	private JulianDate startDatetime;
	private JulianDate endDatetime;
	private Event[] events = new Event[0];
	private Node node = null;

	public void setNode(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	private boolean hit = false;

	/**
	 * Counts as open unless the end date carries the edge "close"; a null end date or a null edge
	 * also counts as open.
	 */
	public boolean isEndEdgeOpen() {
		if(this.endDatetime != null && this.endDatetime.getEdge() != null && this.endDatetime.getEdge().equals("close") ){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Uses the opposite default to isEndEdgeOpen: the start is closed unless its edge is exactly
	 * "open".
	 */
	public boolean isStartEdgeOpen() {
		if(this.startDatetime != null && this.startDatetime.getEdge() != null && this.startDatetime.getEdge().equals("open") ){
			return true;
		}else{
			return false;
		}
	}

	private BigDecimal resolutionMin = null;

	private BigDecimal resolutionMax = null;

	private BigDecimal maxVisibleTResolution = null;

	private BigDecimal minVisibleTResolution = null;

	public void setMaxVisibleTResolution(String maxVisibleTResolution) {
		this.maxVisibleTResolution = Utilities.getDurationVal(maxVisibleTResolution);
	}

	public BigDecimal getMaxVisibleTResolution() {
		return maxVisibleTResolution;
	}

	public void setMinVisibleTResolution(String minVisibleTResolution) {
		this.minVisibleTResolution = Utilities.getDurationVal(minVisibleTResolution);
	}

	public BigDecimal getMinVisibleTResolution() {
		return minVisibleTResolution;
	}

	public BigDecimal getResolutionMin() {
		return resolutionMin ;
	}

	public void setResolutionMin(BigDecimal resolutionMin) {
		this.resolutionMin = resolutionMin;
	}

	public BigDecimal getResolutionMax() {
		return resolutionMax;
	}

	public void setResolutionMax(BigDecimal resolutionMax) {
		this.resolutionMax = resolutionMax;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public boolean isHit(){
		return this.hit;
	}

	public JulianDate getEndDatetime() {
		return endDatetime;
	}

	/**
	 * The check runs only when both dates are set, and equal datetimes pass because compare
	 * returns 0.
	 */
	public void setEndDatetime(JulianDate endDatetime) throws RecordException {
		this.endDatetime = endDatetime;
		if(this.startDatetime != null && this.endDatetime != null){
			if(compare(this.startDatetime, this.endDatetime) > 0){
				throw new RecordException("invalid end date value.");
			}
		}
	}

	public Event[] getEvents() {
		return this.events;
	}

	public void setEvents(Event[] events) {
		this.events = events;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public JulianDate getStartDatetime() {
		return startDatetime;
	}

	public void setStartDatetime(JulianDate startDatetime) throws RecordException {
		this.startDatetime = startDatetime;

		if(this.startDatetime != null && this.endDatetime != null){
			if(compare(this.startDatetime, this.endDatetime) > 0){
				throw new RecordException("invalid start date value.");
			}
		}
	}

	/**
	 * Orders by BigDecimal compareTo, which ignores scale, so 1.0 and 1.00 compare equal; both
	 * dates and their datetimes must be non-null.
	 */
	private int compare(JulianDate startDatetime2, JulianDate endDatetime2) {
		BigDecimal start = startDatetime2.getDatetime();
		BigDecimal end = endDatetime2.getDatetime();
		return start.compareTo(end);
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getId(){
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private String group;

	/**
	 * Replaces a null group with "" and stores it back, so callers never receive null.
	 */
	public String getGroup() {
		if(group == null){
			group = "";
		}
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * When the id qualifies, setNode must have been called first. The sameAs id is uri + "#" + id,
	 * so uri "a.xml" and id "r1" give "a.xml#r1". One item and one Event are added per "event"
	 * child, so two event children yield two Same As events.
	 */
	public void createRdfSameAsEvent(String uri) {
		if(isIdWithoutProtocol()){
			NodeList nl = this.node.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node cn = nl.item(i);
				if(cn.getNodeName().equals("event")){
					try {
						 String sameAsId = uri + "#" + id;
						 Element item = this.node.getOwnerDocument().createElementNS("http://www.dalrivex.jp/ns/spacetime/2006/11", "item");
						 item.setAttribute("property", "owl:sameAs");
						 item.setAttribute("resource", sameAsId);
						 item.setAttribute("name", "Same As");
						 item.setTextContent(sameAsId);
						 cn.appendChild(item);

						 // Arrays have a fixed length, so the events are copied into a list,
						 // extended, and turned back into a new array that replaces the field.
						 List<Event>es = new ArrayList<Event>(Arrays.asList(this.getEvents()));
						 Event ev = new Event();
						 ev.setName("Same As");
						 ev.setData(sameAsId);
						 es.add(ev);
						 this.setEvents(es.toArray(new Event[0]));
					} catch (DOMException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Copies each attribute of currentRoot onto newRoot unless newRoot already has one with the
	 * same name and value; a same-named attribute with a different value gets overwritten.
	 */
	public void setAttributeToRootElement(Element currentRoot, Element newRoot) {
		NamedNodeMap attrs = currentRoot.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr)attrs.item(i);
			if(!hasAttribute(newRoot, attr)){
				newRoot.setAttribute(attr.getName(), attr.getValue());
			}
		}
	}

	private boolean hasAttribute(Element elem, Attr attr) {
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr thisAttr = (Attr)attrs.item(i);
			if(thisAttr.getName().equals(attr.getName()) && thisAttr.getValue().equals(attr.getValue())){
				return true;
			}
		}
		return false;
	}

	public boolean isIdWithoutProtocol(){
		if(getId() != null &&
				getId().length() > 0 &&
				(!getId().startsWith("file:/") && !getId().startsWith("http://") && !getId().startsWith("https://"))){
			return true;
		}else{
			return false;
		}
	}

}
