/*
 * Static helpers: path to URI text, DOM Document to string, colors and font styles to and from
 * their stored text forms, time-stamp strings that differ between calls, file-name character
 * replacement, drawn-text size, and time-precision values to and from names. The paired converters
 * round-trip: getColor(Color) writes four numbers that getColor(String) reads back, and the two
 * getDurationVal methods share the same table of day fractions. The only state is the static
 * prevDate, the last time getUniqueString returned.
 */
package jp.dalrivex.gttime.utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

public class Utilities {
	/**
	 * 文字列からURIへ変換
	 * @param path
	 * @return
	 * @throws MalformedURLException
	 */
	public static String getUri(String path) throws MalformedURLException{
		// Null or empty input gives an empty string rather than a URI.
		if(path == null || path.equals("")){
			return "";
		}
		if(path.startsWith("http://") || path.startsWith("https://")){
			return path;
		}
		else{
			return new File(path).toURI().toURL().toString();
		}
	}
	
	/**
	 * Document(XMLドキュメント)を文字列に変換
	 * @param doc
	 * @return
	 * @throws IOException
	 */
	public static String toXmlString(Document doc) throws IOException{
        // Uses the Xerces DOM implementation and its Load and Save feature ("LS", "3.0") to obtain
        // a serializer.
        DOMImplementation domImpl = new DOMImplementationImpl();
		DOMImplementationLS domImplLS = (DOMImplementationLS)domImpl.getFeature("LS", "3.0");
		LSSerializer lsSerializer = domImplLS.createLSSerializer();
		return lsSerializer.writeToString(doc);
	}
	
	/**
	 * String RGBAプロパティ => Color RGBA値変換
	 * @param rgba, 例:"0,0,0,0" (R,G,B,A)
	 * @return
	 */
	public static Color getColor(String rgba){
		Color color = null;
		int red = 0, green = 0, blue = 0, alpha = 0;
		String[] vals = rgba.split(",");
		// Four or more parts set alpha from the fourth; three give an opaque color. For example,
		// "0,0,0,128" is half-transparent black and "255, 0, 0" is opaque red. Fewer than three
		// parts or a non-number throws, and values outside 0 to 255 make Color throw.
		if(vals.length > 3){
			red = Integer.parseInt(vals[0].trim());
			green = Integer.parseInt(vals[1].trim());
			blue = Integer.parseInt(vals[2].trim());
			alpha = Integer.parseInt(vals[3].trim());
			color = new Color(red, green, blue, alpha);
		}
		else{
			red = Integer.parseInt(vals[0].trim());
			green = Integer.parseInt(vals[1].trim());
			blue = Integer.parseInt(vals[2].trim());
			color = new Color(red, green, blue);
		}
		return  color;
	}
	
	/**
	 * Color RGBA値 => String RGBAプロパティ 変換
	 * プロパティ保存等に使用
	 * @param rgba
	 * @return
	 */
	public static String getColor(Color rgba){
		int red = rgba.getRed();
		int green = rgba.getGreen();
		int blue = rgba.getBlue();
		int alpha = rgba.getAlpha();
		// Always writes four parts, so getColor(String) restores the alpha as well.
		return "" + red + "," + green + "," + blue + "," + alpha;
	}
	
	/**
	 * String フォントスタイル => int フォントスタイル値
	 * @param style
	 * @return
	 */
	public static int getFontStyle(String style){
		int result = 0;
		// Matching ignores case; any other text, "italic|bold" included, leaves 0, which equals
		// Font.PLAIN.
		style = style.toLowerCase();
		if(style.equals("plain")) result = Font.PLAIN;
		else if(style.equals("bold")) result = Font.BOLD;
		else if(style.equals("italic")) result = Font.ITALIC;
		else if(style.equals("bold|italic")) result = Font.BOLD|Font.ITALIC;
		return result;
	}
	
	/**
	 * int フォントスタイル => String フォントスタイル文字列
	 * プロパティ保存等に使用
	 * @param style
	 * @return
	 */
	public static String getFontStyle(int style){
		switch(style){
		case Font.PLAIN: return "plain";
		case Font.BOLD: return "bold";
		case Font.ITALIC: return "italic";
		case Font.BOLD|Font.ITALIC: return "bold|italic";
		}
		
		// Style values other than the four combinations fall back to "plain".
		return "plain";
	}
	
	/**
	 * 現在の時間情報を精度ミリ秒までで取得して文字列に格納して返す
	 * 同じ時間で実行された場合、時間をずらせてIDが被らないようにする
	 * @return 現時刻のYYYYMMddhhmmssSSSで表される文字列
	 */
	public static String getUniqueString(){
		//取得した現在時刻が前回の実行の時刻と一致した場合一致しなくするために待つ
		Date date = new Date();
		// Date equality is per millisecond, so this spins until the clock passes the millisecond
		// of the previous result, making successive results differ.
		while(prevDate != null && date.equals(prevDate)){
			date = new Date();
		}
		
		prevDate = date;
		// Gives 17 digits: four for the year, two each for month, day, hour (hh, counted 1 to 12),
		// minute and second, then three for milliseconds.
		SimpleDateFormat uniqName = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		return uniqName.format(date);
	}

	/**
	 * getUniqueString実行時の日付
	 */
	private static Date prevDate = null;

	/**
	 * ファイルのパス名に使用できない文字を変換
	 */
	public static String escapeFileName(String name){
		// Each of / : * ? \ " < > | becomes an underscore, so "a/b:c" turns into "a_b_c".
		return name.replaceAll("[/:\\*\\?\\\\\"<>\\|]","_");
	}
	
	// 文字列の描画サイズを取得
	public static Dimension stringSize(String text, Graphics g) {
		if (g instanceof Graphics2D) {
			// The Graphics2D path measures with the font's render context and rounds each size to
			// the nearest pixel by adding 0.5 before truncating; other Graphics fall back to
			// FontMetrics width and line height.
			Rectangle2D bounds = g.getFont().getStringBounds(text, ((Graphics2D) g).getFontRenderContext());
			return new Dimension((int) (bounds.getWidth() + 0.5), (int) (bounds.getHeight() + 0.5));
		} else {
			return new Dimension(g.getFontMetrics().stringWidth(text), g
					.getFontMetrics().getHeight());
		}
	}

	/**
	 * 時間精度に該当する文字列を取得する
	 * @param val 時間精度
	 * @return 時間精度に該当する文字列
	 */
	public static String getDurationVal(BigDecimal val){
		if(val == null) return null;
		
		// Values are fractions of a day, cut after 30 decimal places. BigDecimal.equals also
		// compares scale, so only the exact 30-place values that getDurationVal(String) produces
		// match. Hour, 1/24, is 0.041666...6 with 30 places, while 0.0416 or 0.04166666 gives no
		// name.
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(1000000)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.000001second";
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(100000)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.00001second";
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(10000)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.0001second";
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(1000)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.001second";
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(100)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.01second";
		if(new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(10)), 30, BigDecimal.ROUND_DOWN).equals(val)) return "0.1second";

		if(new BigDecimal(1).divide(new BigDecimal(86400), 30, BigDecimal.ROUND_DOWN).equals(val)) return "second";
		if(new BigDecimal(1).divide(new BigDecimal(1440), 30, BigDecimal.ROUND_DOWN).equals(val)) 	return "minute";
		if(new BigDecimal(1).divide(new BigDecimal(24), 30, BigDecimal.ROUND_DOWN).equals(val))		return "hour";
		// Whole-day values are compared at scale 0, so 7 gives "week" while 7.0 gives null.
		if(new BigDecimal( 1).equals(val)) 		return "day";
		if(new BigDecimal( 7).equals(val)) 		return "week";
		if(new BigDecimal( 31).equals(val)) 		return "month";
		if(new BigDecimal( 92).equals(val)) 	return "quarter";
		if(new BigDecimal( 365).equals(val)) 	return "year";
		if(new BigDecimal( 3650).equals(val)) 	return "10year";
		if(new BigDecimal( 36500).equals(val)) 	return "100year";
		if(new BigDecimal( 365000).equals(val)) return "1000year";
		if(new BigDecimal( 3650000).equals(val)) 	return "10000year";
		if(new BigDecimal( 36500000).equals(val)) 	return "100000year";
		if(new BigDecimal( 365000000).equals(val)) 	return "1000000year";
		
		return null;
		
	}

	public static BigDecimal getDurationVal(String val){
		// Each name maps back to the value the BigDecimal overload tests, so a name converts to a
		// value and back to the same name.
		if("0.000001second".equals(val)) 	return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(1000000)), 30, BigDecimal.ROUND_DOWN);
		if("0.00001second".equals(val)) 	return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(100000)), 30, BigDecimal.ROUND_DOWN);
		if("0.0001second".equals(val)) 		return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(10000)), 30, BigDecimal.ROUND_DOWN);
		if("0.001second".equals(val)) 		return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(1000)), 30, BigDecimal.ROUND_DOWN);
		if("0.01second".equals(val)) 		return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(100)), 30, BigDecimal.ROUND_DOWN);
		if("0.1second".equals(val)) 		return new BigDecimal(1).divide(new BigDecimal(86400).multiply(new BigDecimal(10)), 30, BigDecimal.ROUND_DOWN);

		if("second".equals(val))			return new BigDecimal(1).divide(new BigDecimal(86400), 30, BigDecimal.ROUND_DOWN); 
		if("minute".equals(val))			return new BigDecimal(1).divide(new BigDecimal(1440), 30, BigDecimal.ROUND_DOWN);
		if("hour".equals(val))				return new BigDecimal(1).divide(new BigDecimal(24), 30, BigDecimal.ROUND_DOWN);
		if("day".equals(val))				return new BigDecimal(1);
		if("week".equals(val))				return new BigDecimal(7);
		if("month".equals(val))				return new BigDecimal(31);
		if("quarter".equals(val))			return new BigDecimal(92);
		if("year".equals(val))				return new BigDecimal(365);
		if("10year".equals(val))			return new BigDecimal(3650);
		if("100year".equals(val))			return new BigDecimal(36500);
		if("1000year".equals(val))			return new BigDecimal(365000);
		if("10000year".equals(val))			return new BigDecimal(3650000);
		if("100000year".equals(val))		return new BigDecimal(36500000);
		if("1000000year".equals(val))		return new BigDecimal(365000000);
		
		// Otherwise a positive decimal with no leading zero and no trailing fractional zero is
		// accepted: "2" and "1.5" pass, while "0.5", "1.50" and "-2" give null.
		if(val.matches("^[1-9][0-9]*(\\.[0-9]*[1-9])?$")) return new BigDecimal(val);
		
		return null;
	}
}
