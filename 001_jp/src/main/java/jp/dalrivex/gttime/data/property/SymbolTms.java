package jp.dalrivex.gttime.data.property;

/**
 * Symbol style of a layer read from a .tms project; the same values as SymbolGts.
 */
public class SymbolTms extends SymbolGts {
}
