package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Style of a line (line chart layers): thickness and colour.
 */
public interface LineIF {

	/**
	 * Returns the line thickness in pixels.
	 */
	public int getThin();

	/**
	 * Sets the line thickness in pixels.
	 */
	public void setThin(int thin);

	/**
	 * Returns the line colour.
	 */
	public Color getLineColor();

	/**
	 * Sets the line colour.
	 */
	public void setLineColor(Color lineColor);
}
