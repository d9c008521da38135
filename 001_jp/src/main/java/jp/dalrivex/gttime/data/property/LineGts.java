package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Line style read from the style defaults (LayerPlugin).
 */
public class LineGts implements LineIF {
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
