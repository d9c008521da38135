package jp.dalrivex.gttime.time;

/**
 * Thrown when a time axis range is invalid.
 */
public class TimeAxisException extends Exception {

	/**
	 * Fixed serial version. Change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public TimeAxisException(String message) {
		super(message);
	}

	public TimeAxisException(String message, Throwable cause) {
		super(message, cause);
	}
}
