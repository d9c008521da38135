package jp.dalrivex.gttime.plugin;

import javax.swing.JPanel;

/**
 * <p>A panel that can be inserted into preference dialog.</p>
 * 
 *
 */
public abstract class PluginPreferences extends JPanel  {
	
	/** Prefer width of a appearance parts of configuration. */
	public final static int PARTS_WIDTH= 400;

	/**
	 * <p>Constructor. Call init() subclass method.</p>
	 * 
	 */
	public PluginPreferences(){
		// init runs from the superclass constructor before subclass field initializers, so init
		// must not rely on fields set in their declarations.
		init();
	}

	/**
	 * <p>Call in constructor and app must initialize panel appearance and config here</p>
	 * 
	 */
	protected abstract void init();
	
	/**
	 * <p>App must account stored config and update value of subclass appearance here.</p>
	 * 
	 */
	public abstract void initValue();
	
	/**
	 * <p>This method is called when ok button of preference dialog was pushed. App must store config and
	 * value of subclass appearance here.</p>
	 * 
	 */
	public abstract void save() ;
	

}
