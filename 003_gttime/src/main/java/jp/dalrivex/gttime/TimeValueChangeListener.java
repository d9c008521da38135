package jp.dalrivex.gttime;

/**
 * Listener notified by TimeAxisIF.fireValueChanged() after the ranges of the time axis changed.
 */
public interface TimeValueChangeListener {

	/**
	 * Called after the min/max or current values of the time axis changed.
	 */
	void valueChanged();
}
