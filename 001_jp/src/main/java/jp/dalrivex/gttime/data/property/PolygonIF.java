package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Style of a filled shape: fill colour, outline thickness and outline colour.
 */
public interface PolygonIF {

	/**
	 * Returns the fill colour.
	 */
	public Color getFillColor();

	/**
	 * Sets the fill colour.
	 */
	public void setFillColor(Color fillColor);

	/**
	 * Returns the outline thickness in pixels.
	 */
	public int getThin();

	/**
	 * Sets the outline thickness in pixels.
	 */
	public void setThin(int thin);

	/**
	 * Returns the outline colour.
	 */
	public Color getLineColor();

	/**
	 * Sets the outline colour.
	 */
	public void setLineColor(Color lineColor);
}
