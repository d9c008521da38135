package jp.dalrivex.gttime;

/**
 * Thrown when the settings of the program cannot be read or written.
 */
public class T2MapPropertiesException extends Exception {

	private static final long serialVersionUID = 1L;

	public T2MapPropertiesException(String message) {
		super(message);
	}

	/**
	 * Use this form when wrapping another exception, so its stack trace is kept.
	 */
	public T2MapPropertiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
