package jp.dalrivex.gttime.plugin;

/**
 * <p>Exception for RecordIOFilter.</p>
 * 
 *
 */
public class RecordIOFilterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * <p>Constructor for RecordIOFilterException.</p>
	 * 
	 * @param message Error message for this exception.
	 * @param e Wrapped exception occurred in previous phase.
	 */
	public RecordIOFilterException(String message, Exception e) {
		// Keeps the cause, so the underlying failure's stack trace stays available.
		super(message, e);
	}

}
