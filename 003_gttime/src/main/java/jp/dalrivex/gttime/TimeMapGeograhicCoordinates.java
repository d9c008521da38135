package jp.dalrivex.gttime;

/**
 * A point given by latitude and longitude in degrees.
 */
public class TimeMapGeograhicCoordinates {

	private double latitude;

	private double longitude;

	/**
	 * There is no range check here; latitude comes first, the reverse of the "lon,lat" order of
	 * KML text.
	 */
	public TimeMapGeograhicCoordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
