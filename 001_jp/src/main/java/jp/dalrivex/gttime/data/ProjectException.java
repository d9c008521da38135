package jp.dalrivex.gttime.data;

/**
 * Thrown when a project (.gts/.tms) cannot be read or a child cannot be added.
 */
public class ProjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProjectException(String message) {
		super(message);
	}

	public ProjectException(String message, Throwable cause) {
		super(message, cause);
	}
}
