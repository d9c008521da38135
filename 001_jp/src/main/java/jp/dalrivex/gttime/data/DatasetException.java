package jp.dalrivex.gttime.data;

/**
 * Thrown when a dataset (.gtm/.tmm) or its record file cannot be read.
 */
public class DatasetException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatasetException(String message) {
		super(message);
	}

	public DatasetException(String message, Throwable cause) {
		super(message, cause);
	}
}
