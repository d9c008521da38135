/*
 * Provides NIHUTimeSpaceXmlIOFilter's behaviour unchanged under another class name.
 */
package jp.dalrivex.gttime.plugin.io;

public class GTTimeSpaceXmlIOFilter extends NIHUTimeSpaceXmlIOFilter {
}
