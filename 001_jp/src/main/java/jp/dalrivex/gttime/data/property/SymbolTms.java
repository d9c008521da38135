package jp.dalrivex.gttime.data.property;

import java.awt.Color;

/**
 * Symbol style read from a dataset's hgis:time element (DatasetGtm).
 */
public class SymbolTms implements SymbolIF {
	private String symbol;
	private int size;
	private Color fillColor;
	private int thin;
	private Color lineColor;

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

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
