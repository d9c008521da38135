package jp.dalrivex.gttime.plugin;

/**
 * <p>Exception for plugin manager.</p>
 * 
 *
 */
public class PluginManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * <p>Constructor for PluginManagerException.</p>
	 * 
	 * @param message Error message for this exception.
	 * @param e Wrapped exception occurred in previous phase.
	 */
	public PluginManagerException(String message, Exception e) {
		// Keeps the cause, so the underlying failure's stack trace stays available.
		super(message, e);
	}

}
