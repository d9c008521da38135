package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Style of a plot symbol: shape name, size, fill colour, outline thickness and outline colour.
 */
public interface SymbolIF {

	/**
	 * Returns the shape name of the symbol.
	 */
	public String getSymbol();

	/**
	 * Sets the shape name of the symbol.
	 */
	public void setSymbol(String symbol);

	/**
	 * Returns the symbol size in pixels.
	 */
	public int getSize();

	/**
	 * Sets the symbol size in pixels.
	 */
	public void setSize(int size);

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
