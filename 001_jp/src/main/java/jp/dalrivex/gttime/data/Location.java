package jp.dalrivex.gttime.data;

import jp.dalrivex.gttime.TimeMapGeograhicCoordinates;

/**
 * The place of a record: its points as latitude/longitude and, where given, as UTM points.
 */
public class Location {

	private UTMPoint[] points = null;

	private TimeMapGeograhicCoordinates[] pointsLongLaties = null;

	public UTMPoint[] getPoints() {
		return points;
	}

	public TimeMapGeograhicCoordinates[] getPointsLongLaties() {
		return pointsLongLaties;
	}

	public void setPointsLongLaties(TimeMapGeograhicCoordinates[] pointsLongLaties) {
		this.pointsLongLaties = pointsLongLaties;
	}
}
