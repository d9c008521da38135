package jp.dalrivex.gttime.data;

/**
 * A point in UTM coordinates: zone, easting (x) and northing (y).
 */
public class UTMPoint {

	private String zone;

	private double x;

	private double y;

	public UTMPoint(String zone, double x, double y) {
		this.zone = zone;
		this.x = x;
		this.y = y;
	}

	public String getZone() {
		return zone;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
