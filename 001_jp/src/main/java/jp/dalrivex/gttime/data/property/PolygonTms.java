package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Polygon style read from a dataset's hgis:time element (DatasetGtm).
 */
public class PolygonTms implements PolygonIF {
	private Color fillColor;
	private int thin;
	private Color lineColor;

	public Color getFillColor() {
		return fillColor;
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	public int getThin() {
		return thin;
	}

	public void setThin(int thin) {
		this.thin = thin;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}
}
