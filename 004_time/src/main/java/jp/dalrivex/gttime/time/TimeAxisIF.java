package jp.dalrivex.gttime.time;

import java.io.Serializable;
import java.math.BigDecimal;

import jp.dalrivex.gttime.TimeValueChangeListener;

/**
 * The ranges of a time axis, as Julian day values: the application range, the data range
 * (min/max) inside it, and the current (shown) range inside that, with their initial values.<br>
 * The setters do not notify the listeners; call fireValueChanged() after a change.
 */
public interface TimeAxisIF extends Serializable {

	/**
	 * TimeSquarePart registers itself here and redraws on each notification.
	 */
	void addTimeValueChangeListener(TimeValueChangeListener listener);

	/**
	 * The only way listeners learn of setter changes. Call it once after a batch of setters so
	 * they redraw once.
	 */
	void fireValueChanged();

	BigDecimal getApplicationMax();

	BigDecimal getApplicationMin();

	BigDecimal getCurrentMax();

	BigDecimal getCurrentMin();

	BigDecimal getMax();

	BigDecimal getMin();

	void setApplicationMax(BigDecimal applicationMax);

	void setApplicationMin(BigDecimal applicationMin);

	void setCurrentMax(BigDecimal currentMax);

	void setCurrentMin(BigDecimal currentMin);

	void setMax(BigDecimal max);

	void setMin(BigDecimal min);

	void setApplicationMinMax(BigDecimal min, BigDecimal max);

	/**
	 * Callers in TimeSquarePart keep current inside min/max by widening min/max first.
	 */
	void setCurrentMinMax(BigDecimal min, BigDecimal max);

	void setMinMax(BigDecimal min, BigDecimal max);

	void setInitialCurrentMinMax(BigDecimal min, BigDecimal max);

	void setInitialMinMax(BigDecimal min, BigDecimal max);

	BigDecimal getInitialMax();

	BigDecimal getInitialMin();

	void setInitialMax(BigDecimal max);

	void setInitialMin(BigDecimal min);

	BigDecimal getInitialCurrentMax();

	void setInitialCurrentMax(BigDecimal initialCurrentMax);

	BigDecimal getInitialCurrentMin();

	void setInitialCurrentMin(BigDecimal initialCurrentMin);

	/**
	 * The reset button calls fireValueChanged() right after this.
	 */
	void reset();

}
