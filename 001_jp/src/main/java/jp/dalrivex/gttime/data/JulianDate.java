package jp.dalrivex.gttime.data;

import java.math.BigDecimal;

/**
 * One edge (start or end) of a record: a Julian day value, the time zone it was written in,
 * and whether the edge is "open" or "close".
 */
public class JulianDate {

	private BigDecimal datetime = null;

	private String timezone = null;

	private String edge = null;

	public BigDecimal getDatetime() {
		return datetime;
	}

	public void setDatetime(BigDecimal datetime) {
		this.datetime = datetime;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getEdge() {
		return edge;
	}

	public void setEdge(String edge) {
		this.edge = edge;
	}
}
