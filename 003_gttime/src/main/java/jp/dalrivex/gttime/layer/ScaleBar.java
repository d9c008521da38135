package jp.dalrivex.gttime.layer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Draws a vertical axis with "nice" tick values (1, 2 or 5 times a power of ten) and
 * non-overlapping labels.
 */
public class ScaleBar{
	private static final double LOG10SCALE =  1.0 / Math.log(10.0) ;

	private static double log10 (double val) {
		return Math.log(val) * LOG10SCALE ;
	}
	/**
	 * スケールバーを描く。
	 *
	 * @param maxTics 最大メモリ数
	 * @param ticLength メモリ数の幅
	 * @param lowVal Y軸の最小値
	 * @param highVal Y軸の最大値
	 * @param screenStart Y軸原点座標
	 * @param screenEnd Y軸終点座標
	 * @param screenOffset X軸座標
	 * @param screenHeight Y軸原点
	 * @param screenWidth ScaleBarの幅
	 * @param g グラフィック
	 */

	public static void drawScale(int maxTics, int ticLength, float lowVal, float highVal,
			int screenStart, int screenEnd, int screenOffset, int screenHeight, int screenWidth, 
			Graphics g){
		g.drawLine(screenOffset, screenStart, screenOffset, screenEnd) ;
		if(lowVal != highVal){
			TreeMap<Double, String> tics = computeTicks(lowVal, highVal, maxTics);

			// Starts far below any tick so the first label is always drawn.
			int lastLabelEnd = 88888;
			Iterator<Double> e = tics.keySet().iterator();
			while( e.hasNext() ) {
				Double ticD = e.next();
				String ticStr = tics.get(ticD);

				//limit the number of extra digits we show...
				if (ticStr.contains(".") && !ticStr.contains("E") && (ticStr.length() > 5)) {
					// Long decimal labels are cut to five characters, for example "0.123456"
					// becomes "0.123".
					ticStr = ticStr.substring(0, 5);
				}

				//Get the width of this string
				//assume we are using a horizontal label!
				Font font = new Font("SansSerif", Font.PLAIN, 9);
				g.setFont(font);

				BigDecimal bd = new BigDecimal(ticD.doubleValue());
				float ticVal = bd.floatValue();
				int ticCoord = screenStart ;
				Dimension strSize = stringSize(ticStr, g);
				ticCoord += plotValue(ticVal, lowVal, highVal, screenStart, screenEnd, screenHeight);

				// Flips the offset so larger values are drawn higher on screen.
				ticCoord = screenHeight - ticCoord;
				g.drawLine(screenOffset-ticLength, ticCoord, screenWidth, ticCoord);
				// Ticks go upward, so a label is drawn only if it sits above the bottom of the
				// last drawn label; others keep their line but lose their text.
				if ((ticCoord - strSize.height/3) < lastLabelEnd) {
					g.setColor(Color.black);
					g.drawString(ticStr, screenOffset - ticLength - strSize.width - 1,
							ticCoord + strSize.height/3);
					g.setColor(Color.lightGray);
					//remember where this label ends so labels do not overlap
					lastLabelEnd = ticCoord - strSize.height;
				}
			}
		}else{
			// With lowVal equal to highVal the value range would be zero and plotValue would
			// divide by it, so a single label is drawn at screenStart.
			String ticStr = Float.toString(lowVal) ;
			if (ticStr.contains(".") && !ticStr.contains("E") && (ticStr.length() > 5)) {
				ticStr = ticStr.substring(0, 5);
			}
			Font font = new Font("SansSerif", Font.PLAIN, 9);
			g.setFont(font);
			int ticCoord = screenStart ;
			Dimension strSize = stringSize(ticStr, g);
			g.drawLine(screenOffset-ticLength, ticCoord, screenWidth, ticCoord);
			g.setColor(Color.black);
			g.drawString(ticStr, screenOffset - ticLength - strSize.width - 1,
					ticCoord + strSize.height/3);
			g.setColor(Color.lightGray);
		}
	}

	/**
	 * ticMinVal 最小値, ticMaxVal 最大値, maxTics 最大メモリ数
	 * 
	 * @param ticMinVal
	 * @param ticMaxVal
	 * @param maxTicks
	 * @return メモリ値とそのラベル
	 */
	private static TreeMap<Double, String> computeTicks(double ticMinVal, double ticMaxVal, int maxTicks){
		// Example: range 0 to 37 with 5 ticks gives 7.4, rounded up to a step of 10, so ticks are
		// at 0, 10, 20 and 30.
		double xStep = roundUp((ticMaxVal - ticMinVal)/maxTicks);
		int numfracdigits = numFracDigits(xStep);
		// First tick is the smallest multiple of the step not below the minimum.
		double xStart = xStep * Math.ceil(ticMinVal/xStep);

		TreeMap<Double, String> labels = new TreeMap<Double, String>();

		// The end is inclusive; repeated float adds can make the last key drift slightly from an
		// exact multiple.
		for (double xpos=xStart; xpos <= ticMaxVal; xpos+= xStep) {
			labels.put(xpos, formatNum(xpos, numfracdigits));
		}

		return labels;
	}


	/**
	 * Plot a value onto the virtual coordinates.
	 *
	 * @param val Data to be converted to pixel coordinates
	 * @param lowVal Lowest data value possible to display
	 * @param highVal Highest data value possible to display
	 * @param screenStart Pixel coordinate of lowest virtual data value
	 * @param screenEnd Pixel coordinate of highest virtual data value
	 * @param screenHeight Total Pixel range of screen
	 * @return int  Pixel coordinate of data point
	 */
	private static int plotValue(float val, float lowVal, float highVal,
			int screenStart, int screenEnd, int screenHeight){
		int screenRange = (screenEnd - screenStart);
		//This routine assumes that lowVal and highVal are all set. This should be taken care of by their resepective set routines.
		float valueRange =  highVal - lowVal;
		float pixelsPerUnit = (screenRange)/valueRange;
		// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative results.
		return (int)((val - lowVal) * pixelsPerUnit + 0.5);
	}

	/**
	 * Computes the "nice number" which is in the spirit of one-two-five.
	 *
	 * @param val double
	 * @return double
	 */
	private static double roundUp (double val) {
		// Scales into the range 1 to 10 and rounds up to 1, 2, 5 or 10; for example 0.037 gives
		// exponent -2 and 3.7 becomes 5, so 0.05.
		int exponent = (int)Math.floor(ScaleBar.log10(val));
		val *= Math.pow(10, -exponent);
		if (val > 5)
			val = 10;
		else if (val > 2)
			val = 5;
		else if (val > 1)
			val = 2;
		val *= Math.pow(10, exponent);
		return val;
	}

	/**
	 * Computes the number of digits after the decimal point are required for all the numbers in the ticks. Note that the largest included number of digits is 16.
	 *
	 * @param num double
	 */
	private static int numFracDigits(double num) {
		int numdigits=0;
		//Presumably the double value can only represent 15 decimal digits accurately.
		while (numdigits <= 15) {
			if (num == Math.floor(num)) {
				break;
			}
			// Counts the places needed to make the step whole, for example 0.05 gives 2; it stops
			// at 16.
			num = 10 * num;
			numdigits++;
		}
		return numdigits;
	}

	/**
	 * The minimum part of the axis label. This string is then formatted in some way. In our case with the computed number of required digits after the decimal point.
	 *
	 * @param num double
	 * @param numfracdigits int
	 * @return java.lang.String
	 */
	private static String formatNum(double num, int numfracdigits) {
		// Very large, very small nonzero, or clearly negative values use scientific notation, for
		// example 12000 as "1.2E4".
		if (num>=10000 || (num<.001 && num>-.001 && num!=0) || num <= -1000) {
			DecimalFormat df = new DecimalFormat();
			//The "#" symbol means that the exponent will contain only one digit
			//in most cases. EXCEPT when it contains more than one.
			df.applyPattern("0.#E0");
			return df.format(num);
		}else{
			NumberFormat numberFormat =  NumberFormat.getInstance();
			// Grouping is off so labels carry no thousands separators.
			numberFormat.setGroupingUsed(false);
			numberFormat.setMinimumFractionDigits(numfracdigits);
			numberFormat.setMaximumFractionDigits(numfracdigits);
			return numberFormat.format(num);
		}
	}
	/**
	 * Returns the size of a string with the given graphics context in the current font.
	 *
	 * @param str java.lang.String
	 * @param g java.awt.Graphics
	 * @return java.awt.Dimension
	 */
	private static Dimension stringSize(String str, Graphics g) {
		if(g instanceof Graphics2D){
			Rectangle2D bounds = g.getFont().getStringBounds(str,
					((Graphics2D)g).getFontRenderContext());
			return new Dimension((int)(bounds.getWidth()+.5),
					(int)(bounds.getHeight()+.5));
		}else {
			return new Dimension(g.getFontMetrics().stringWidth(str),
					g.getFontMetrics().getHeight());
		}
	}

}
