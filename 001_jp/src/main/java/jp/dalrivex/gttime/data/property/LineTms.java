package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Line style read from a dataset's hgis:time element (DatasetGtm).
 */
public class LineTms implements LineIF {
	private int thin;
	private Color lineColor;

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
