package jp.dalrivex.gttime.data;

/**
 * Thrown when a record gets an invalid value, such as a start after its end.
 */
public class RecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public RecordException(String message) {
		super(message);
	}

	public RecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
