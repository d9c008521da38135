/*
 * Holds only a static version string, returned by getVersion.
 */
package jp.dalrivex.gttime.utility;

public class GTS {

	public static String getVersion(){
		return "1.1";
	}
}
