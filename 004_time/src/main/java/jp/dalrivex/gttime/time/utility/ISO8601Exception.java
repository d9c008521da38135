package jp.dalrivex.gttime.time.utility;

/**
 * Thrown when a text is not a valid ISO 8601 date and time.
 */
public class ISO8601Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ISO8601Exception(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the DateTimeException of an impossible date.
	 */
	public ISO8601Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
