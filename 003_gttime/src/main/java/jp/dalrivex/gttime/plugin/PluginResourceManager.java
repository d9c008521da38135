package jp.dalrivex.gttime.plugin;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Plugin resource manager.</p>
 * 
 *
 */
public class PluginResourceManager {

	/** Logger. */
	private static Log log = LogFactory.getLog(PluginResourceManager.class);
	/** Resource bundle. */
	private ResourceBundle bundle;
	
	/**
	 * <p>Constructor for PluginResourceManager.</p>
	 * 
	 * @param bundle Resource bundle.
	 */
	private PluginResourceManager(ResourceBundle bundle){
		this.bundle = bundle;
	}
	
	/**
	 * <p>Get resource manager belonging to specified base name.</p>
	 * 
	 * @param baseName Base name for resource bundle.
	 * @return Resource manager belonging to specified base name.
	 * 
	 * @throws MissingResourceException when specified base name was invalid.
	 */
	public static PluginResourceManager getManager(String baseName){
		try{
		// Failures are logged as fatal and then rethrown; the caller still receives the exception.
		return new PluginResourceManager(XMLResourceBundle.getXMLBundle(baseName));
		}catch(MissingResourceException e){
			log.fatal(baseName + " resource not found.", e);
			throw e;
		}
	}
	/**
	 * <p>Get resource manager belonging to specified base name at specified locale.</p>
	 * 
	 * @param baseName Base name for resource bundle.
	 * @param locale Desired locale.
	 * @return Resource manager belonging to specified base name at specified locale.
	 */
	public static PluginResourceManager getManager(String baseName, Locale locale){
		// Unlike the one-argument form, a missing bundle here is not logged before the exception
		// propagates.
		return new PluginResourceManager(XMLResourceBundle.getXMLBundle(baseName, locale));
	}
	
	/**
	 * <p>Get resource manager belonging to specified class at specified locale.</p>
	 * 
	 * @param clazz Class for resource bundle.
	 * @param locale Desired locale.
	 * @return Resource manager belonging to specified class at specified locale.
	 */
	public static PluginResourceManager getManager(Class<?> clazz, Locale locale){
		return getManager(clazz.getName(), locale);
	}

	/**
	 * <p>Accessor method to resoure bundle.</p>
	 * 
	 * @return Resource bundle.
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}
	
	/**
	 * <p>Get object belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Object.
	 */
	public Object getObject(String key){
		Object val = getBundle().getObject(key);
		// With a standard ResourceBundle, a missing key throws MissingResourceException rather
		// than returning null, so this warning is not reached for missing keys.
		if(val == null){
			log.warn("No resouce for " + key);
		}
		return val;
	}

	/**
	 * <p>Get string belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return String item.
	 */
	public String getString(String key){
		String val = getBundle().getString(key);
		if(val == null){
			log.warn("No resouce for " + key);
		}
		return val;
	}

	/**
	 * <p>Get string array belonging to specified key.</p>
	 * 
	 * <p>Uses default delimiter to split.</p>
	 * 
	 * @param key Specified key.
	 * @return String array item.
	 */
	public String[] getStrings(String key){
		return getStrings(key, ",");
	}

	/**
	 * <p>Get string array belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @param delimiter Delimiter of split.
	 * @return String array item.
	 */
	public String[] getStrings(String key, String delimiter){
		// The delimiter is a regular expression; for example "a,b,c" split on "," gives
		// {"a","b","c"}.
		return getString(key).split(delimiter);
	}
	
	/**
	 * <p>Get short belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Short item.
	 */
	public short getShort(String key){
		// A malformed value throws NumberFormatException to the caller; the other numeric getters
		// below behave the same way.
		return Short.parseShort(getString(key));
	}

	/**
	 * <p>Get integer belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Integer item.
	 */
	public int getInt(String key){
		return Integer.parseInt(getString(key));
	}

	/**
	 * <p>Get long belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Long item.
	 */
	public long getLong(String key){
		return Long.parseLong(getString(key));
	}

	/**
	 * <p>Get float belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Float item.
	 */
	public float getFloat(String key){
		return Float.parseFloat(getString(key));
	}

	/**
	 * <p>Get double belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * @return Double item.
	 */
	public double getDouble(String key){
		return Double.parseDouble(getString(key));
	}

	/**
	 * <p>Format formatted item belonging to specified key and arguments.</p>
	 * 
	 * @param key Specified key.
	 * @param arguments Formatted arguments.
	 * @return Formatted item.
	 */
	public String format(String key, Object... arguments){
		// Uses MessageFormat syntax, so the text "{0}" takes the first argument and single quotes
		// must be doubled.
		return MessageFormat.format(getString(key), arguments);
	}
	
	/**
	 * <p>Returns if there is a resource belonging to specified key.</p>
	 * 
	 * @param key Specified key.
	 * 
	 * @return if there is a resource belonging to specified key.
	 */
	public boolean hasResource(String key){
		// A key counts as present only if lookup does not throw MissingResourceException.
		boolean b = false;
		try{
			getBundle().getObject(key);
			b = true;
		}catch(MissingResourceException e){
			b = false;
		}
		return b;
	}

}
