package jp.dalrivex.gttime.data.property;

/**
 * Line style of a layer read from a .tms project; the same values as LineGts.
 */
public class LineTms extends LineGts {
}
