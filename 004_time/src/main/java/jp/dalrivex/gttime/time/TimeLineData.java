package jp.dalrivex.gttime.time;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.dalrivex.gttime.TimeValueChangeListener;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

/**
 * Class holds the application, data and current min/max values of a time axis.<br>
 * Implements TimeAxisIF interface.
 */
public class TimeLineData implements TimeAxisIF {

	private static final long serialVersionUID = 1L;

	

	
	/**
	 * Values nest as applicationMin <= min <= currentMin (and the same for the max side) when set
	 * through the single setters, which clamp to the enclosing level. The pair setters check only
	 * that min < max.
	 */
	private BigDecimal applicationMax = null;	
	private BigDecimal applicationMin = null;
	private BigDecimal currentMax = null;
	private BigDecimal currentMin = null;
	private BigDecimal max = null;
	private BigDecimal min = null;
	private BigDecimal initialMax = null;
	private BigDecimal initialMin = null;
	private BigDecimal initialCurrentMax = null;
	private BigDecimal initialCurrentMin = null;

	private ArrayList<TimeValueChangeListener> listeners = new ArrayList<TimeValueChangeListener>();


	public TimeLineData() {
		BigDecimal init = null;
		try {
			// Lower default bound is year 1 expressed as a Julian value. If parsing fails, the
			// fields stay null and later compareTo calls will throw.
			init = JulianGregorianDate.toJulian("1-01-01T00:00:00Z");
			
		} catch (ISO8601Exception e) {
			e.printStackTrace();
		}

		this.applicationMin = init;
		this.min = init;
		this.initialMin = init;
		this.currentMin = init;
		this.initialCurrentMin = init;

		Date current = new Date();
		DateFormat df = null;
		df = new SimpleDateFormat("yyyy-MM-dd");
		
		init = null;
		try {
			// The upper default is today at midnight, formatted in the JVM default time zone but
			// tagged as UTC.
			init = JulianGregorianDate.toJulian(df.format(current) + "T00:00:00Z");
			
		} catch (ISO8601Exception e) {
			e.printStackTrace();
		}

		this.applicationMax = init;
		this.max = init;
		this.initialMax = init;
		this.currentMax = init;
		this.initialCurrentMax = init;
	}


	/**
	 * Constructor provides original definition for axis data with max and min at the limits for the axis.
	 * <br>Initial values are the same as application max and min values.
 	 * @param min The minimum data value for the panel object.
	 * @param max The maximum data value for the panel object.
	 * @throws TimeAxisException Time axis error if initial arguments are invalid (start greater
	 * than end values).
	 */
	public TimeLineData(BigDecimal min, BigDecimal max) throws TimeAxisException{
		// Assuring that start is not greater than end value.
		if(isValid(min,max)){
			this.applicationMin = min;
			this.min = min;
			this.initialMin = min;
			this.currentMin = min;
			this.initialCurrentMin = min;
			this.applicationMax = max;
			this.max = max;
			this.initialMax = max;
			this.currentMax = max;
			this.initialCurrentMax = max;
		}
		else{
			// isValid also rejects equal values and nulls, so min == max ends up here too.
			String message = "start value (" + min + ")" + " must be smaller than end vale (" + max + ")";
			TimeAxisException tae = new TimeAxisException(message);
			throw tae;
		}
	}

	/**
	 * Validator checks for null and whether start value is smaller than end value
	 * @param starValue Start value of range
	 * @param endValue End value of range
	 * @return Returns true if no null values and range between start and end is valid.</br>False otherwise.
	 */
	private boolean isValid(BigDecimal starValue, BigDecimal endValue) {
		// A range must be strictly increasing; an empty range (start == end) is rejected.
		if(starValue == null || endValue == null || starValue.compareTo(endValue) >= 0){
			return false;
		}
		else{
			return true;
		}
	}
	
	public void addTimeValueChangeListener(TimeValueChangeListener listener){
		listeners.add(listener);
	}

	public void fireValueChanged(){		
		// Listeners are called in registration order. Nothing in this class calls this method, so
		// setters do not notify anyone.
		for(int i = 0 ; i < listeners.size(); i++){
			TimeValueChangeListener listener = listeners.get(i);
			listener.valueChanged();
		}
	}

	public BigDecimal getApplicationMax() {
		return applicationMax;
	}

	public BigDecimal getApplicationMin() {
		return applicationMin;
	}

	public BigDecimal getCurrentMax() {
		return currentMax;
	}

	public BigDecimal getCurrentMin() {
		return currentMin;
	}

	public BigDecimal getMax() {
		return max;
	}

	public BigDecimal getMin() {
		return min;
	}

	public void setApplicationMax(BigDecimal applicationMax) {
		this.applicationMax = applicationMax;
	}

	public void setApplicationMin(BigDecimal applicationMin) {
		this.applicationMin = applicationMin;
	}

	public void setCurrentMax(BigDecimal currentMax) {
		// Clamp to max. A null argument throws NullPointerException from compareTo.
		if(this.getMax().compareTo(currentMax) < 0){
			this.currentMax = this.getMax();
		}
		else{
			this.currentMax = currentMax;
		}
	}

	public void setCurrentMin(BigDecimal currentMin) {
		// Clamp to min, so currentMin is never below min.
		if(this.getMin().compareTo(currentMin) > 0){
			this.currentMin = this.getMin();
		}
		else{
			this.currentMin = currentMin;
		}
	}

	public void setMax(BigDecimal max) {
		// Clamp to applicationMax.
		if(this.getApplicationMax().compareTo(max) < 0){
			this.max = this.getApplicationMax();
		}
		else{
			this.max = max;
		}
	}

	public void setMin(BigDecimal min) {
		// Clamp to applicationMin.
		if(this.getApplicationMin().compareTo(min) > 0){
			this.min = this.getApplicationMin();
		}
		else{
			this.min = min;
		} 
	} 

	public void setApplicationMinMax(BigDecimal min, BigDecimal max) {
		// An invalid pair is silently ignored and the old values are kept. Unlike the single
		// setters, this does not clamp to the enclosing range.
		if(isValid(min,max)){
			this.applicationMin = min;
			this.applicationMax = max;
		}
	}

	public void setCurrentMinMax(BigDecimal min, BigDecimal max) {
		if(isValid(min,max)){
			this.currentMax = max;
			this.currentMin = min;
		}
	}

	public void setMinMax(BigDecimal min, BigDecimal max) {
		if(isValid(min,max)){
			this.max = max;
			this.min = min;
		}
	}

	/**
	 * This is not validated; a later reset() copies these values as they are.
	 */
	public void setInitialCurrentMinMax(BigDecimal min, BigDecimal max) {
		this.initialCurrentMin = min;
		this.initialCurrentMax = max;
	}

	public void setInitialMinMax(BigDecimal min, BigDecimal max) {
		this.initialMin = min;
		this.initialMax = max;
	}
	
	public BigDecimal getInitialMax() {
		return initialMax;
	}

	public BigDecimal getInitialMin() {
		return initialMin;
	}
	
	public void setInitialMax(BigDecimal max) {		
		this.initialMax = max;
	}
	
	public void setInitialMin(BigDecimal min) {				
		this.initialMin = min;
	}

	public BigDecimal getInitialCurrentMax() {
		return initialCurrentMax;
	}

	public void setInitialCurrentMax(BigDecimal initialCurrentMax) {
		this.initialCurrentMax = initialCurrentMax;
	}

	public BigDecimal getInitialCurrentMin() {
		return initialCurrentMin;
	}

	public void setInitialCurrentMin(BigDecimal initialCurrentMin) {
		this.initialCurrentMin = initialCurrentMin;
	}

	public void reset() {
		// Restores all four working bounds from the initial values. Application bounds are left
		// unchanged, and listeners are not notified.
		this.min = this.initialMin;
		this.max = this.initialMax;
		this.currentMin = this.initialCurrentMin;
		this.currentMax = this.initialCurrentMax;		
	}

}
