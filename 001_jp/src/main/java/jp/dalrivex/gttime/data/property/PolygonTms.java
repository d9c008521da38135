package jp.dalrivex.gttime.data.property;

/**
 * Polygon style of a layer read from a .tms project; the same values as PolygonGts.
 */
public class PolygonTms extends PolygonGts {
}
