package jp.dalrivex.gttime.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.dalrivex.gttime.T2Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Plugin manager.</p>
 * 
 *
 */
public class PluginManager {
	
	/** Resource manager. */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(PluginManager.class, T2Map.LOCALE);
	/** Class loader. */
	private URLClassLoader loader; 

	/** List to hold all plugins. */
	private ArrayList<Hashtable<String, String>> plugins = new ArrayList<Hashtable<String, String>>();

	/**
	 * <p>Constructor. </p>
	 * 
	 * @param dirs Plugins directory to search plugins.
	 * @throws PluginManagerException
	 */
	public PluginManager(String[] dirs) throws PluginManagerException{
		// Built-in plugins from plugins.xml on the class path are registered before any directory
		// plugins.
		readConfig(getClass().getClassLoader().getResourceAsStream("plugins.xml"));
		// Use plugins directory.
		ArrayList<URL> jars = new ArrayList<URL>();
		if(dirs != null){
			for(int i = 0; i < dirs.length; i++){
				// jars accumulates across directories, so each new loader sees every jar found so
				// far.
				loadPlugins(jars, new File(dirs[i]));
				if(jars.size() > 0){
					URL[] urls = new URL[jars.size()];
					urls = jars.toArray(urls);
					// Set URL to load with.
					loader = new URLClassLoader(urls, getClass().getClassLoader());
				}
			}
			// Initialize preferences, once for all directories.
			for(int j = 0; j < plugins.size(); j++){
				if(plugins.get(j).get("preferences") != null){
					PluginPreferences prep = (PluginPreferences)newInstance(plugins.get(j).get("preferences"));
					T2Map.preferences.add(prep);
				}
			}
		}
	}

	/**
	 * <p>Accessor method to all plugins.</p>
	 * 
	 * @return All plugins.
	 */
	public ArrayList<Hashtable<String, String>> getPlugins(){
		return plugins;
	}

	/**
	 * According to the specified type, returns all plugins that are in accord with type.
	 * 
	 * @param type Plugin type.
	 * @return All plugins belonging to specified type.
	 */
	public ArrayList<Hashtable<String, String>> getPlugins(String type){
		ArrayList<Hashtable<String, String>> v = new ArrayList<Hashtable<String, String>>();
		for(int i = 0; i < plugins.size(); i++){
			Hashtable<String, String> plugin = plugins.get(i);
			// Every plugin entry must have a "type", or this throws NullPointerException.
			if(plugin.get("type").equals(type)){
				v.add(plugin);
			}
		}
		return v;
	}
	
	/**
	 * According to the specified type and name, returns all plugin that are in accord with specified
	 * type and name.
	 * 
	 * @param type Plugin type.
	 * @param name Plugin name.
	 * @return All plugins belonging to specified type and name.
	 */
	public Hashtable<String, String> getPlugins(String type, String name){
		for(int i = 0; i < plugins.size(); i++){
			Hashtable<String, String> plugin = plugins.get(i);
			if(plugin.get("type").equals(type) &&
					plugin.get("name").equals(name)){
				return plugin;
			}
		}
		// Returns null when no plugin matches both type and name.
		return null;
	}

	/**
	 * <p>Create a new instance object according to the specfied class name.</p>
	 * 
	 * @param className Plugin class name.
	 * @return Instance object of specified class name.
	 * @throws PluginManagerException 
	 */
	public Object newInstance(String className) throws PluginManagerException {
		Object obj = null;
		try {
			Class<?> clazz = null;
			// Create a interface class according to a class loader.
			if(loader != null){
				clazz = loader.loadClass(className);
			} else {
				clazz = getClass().getClassLoader().loadClass(className);
			}
			// Create instance object of plugin.
			if(clazz != null){
				obj = clazz.newInstance();
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new PluginManagerException(rmgr.format("instantiation.exception", className), e);
		} catch (IllegalAccessException e) {
			throw new PluginManagerException(rmgr.format("illegal.access.exception", className), e);
		} catch (ClassNotFoundException e) {
			throw new PluginManagerException(rmgr.format("class.not.found.exception", className), e);
		}
		return obj;
	}


	/**
	 * <p>Load plugins from different directory.</p>
	 * 
	 * @param jars Jar file containing plugin of different directory.
	 * @param dir Plugin files in target plugin directory.
	 * @throws PluginManagerException 
	 */
	private void loadPlugins(ArrayList<URL> jars, File dir) throws PluginManagerException{

		// Get files in target plugin directory.
		File[] child = dir.listFiles();
		// listFiles returns null for a missing or unreadable path, which is skipped without error.
		if(child != null){
			for(int i = 0; i < child.length; i++){
				// If this file is directory, laod plugin in this directory forcibly.
				if(child[i].isDirectory()){
					// Subdirectories are scanned recursively; their jars and configs join the same
					// lists.
					loadPlugins(jars, child[i]);
				} else {
					// Get file name for process division.
					String name = child[i].getName();
					if(name.equals("plugins.xml")){
						// If given file is plugins.xml, read its config file.
						readConfig(child[i]);
					} else if(name.endsWith(".jar")){
						// If given file is jar file, add it to the class path list.
						try {
							jars.add(child[i].toURI().toURL());
						} catch (MalformedURLException e) {
							throw new PluginManagerException(rmgr.format("malformed.url.exception", child[i].getPath()), e);
						}
					}
				}
			}
		}
	}

	/**
	 * <p>Read plugin config file.</p>
	 * 
	 * @param in Input stream of target plugin config file.
	 * @throws PluginManagerException 
	 */
	private void readConfig(InputStream in) throws PluginManagerException{
		// SAX Parser modules.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new PluginManagerException(rmgr.getString("parser.error"), e);
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.getString("parser.error"), e);
		}
		try {
			// Start parsing plugin config.
			parser.parse(in, new ConfigParser());
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.getString("plugin.input.error"), e);
		} catch (IOException e) {
			throw new PluginManagerException(rmgr.getString("plugin.input.error"), e);
		}
	}
	
	/**
	 * <p>Read plugin config file.</p>
	 * 
	 * @param file Target plugin config file.
	 * @throws PluginManagerException 
	 */
	private void readConfig(File file) throws PluginManagerException{
		// SAX Parser modules.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = null;
		try {
			// Do not resolve external entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new PluginManagerException(rmgr.getString("parser.initialization.error"), e);
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.getString("parser.initialization.error"), e);
		}
		try {
			// Start parsing plugin config.
			parser.parse(file, new ConfigParser());
		} catch (SAXException e) {
			throw new PluginManagerException(rmgr.format("file.analysis.error", file.getPath()), e);
		} catch (IOException e) {
			throw new PluginManagerException(rmgr.format("file.acquisition", file.getPath()), e);
		}
	}

	/**
	 * <p>Parser for plugin config file.</p>
	 * 
	 *
	 */
	class ConfigParser extends DefaultHandler {

		/** Parsed value to each tag. */
		private StringBuffer value = new StringBuffer();
		/** Plugin config to currently parsing. */
		private Hashtable<String, String> conf = null;
		/** Already parsed configs. */
		private ArrayList<Hashtable<String, String>> confs = new ArrayList<Hashtable<String, String>>();

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			value.append(ch, start, length);
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Each plugin entry is only staged in confs here; it is copied into plugins when the
			// closing "plugins" tag arrives.
			if(qName.equals("plugin")){
				confs.add(conf);
				conf = null;
			} else if(qName.equals("type")){
				// These child tags are only valid inside a plugin element; outside one, conf is
				// null and this throws NullPointerException.
				conf.put("type", value.toString().trim());
			} else if(qName.equals("class")){
				// The display name comes from that class's own resource bundle key "plugin.name",
				// so every plugin class needs such a bundle.
				String className = value.toString().trim();
				conf.put("class", className);
				PluginResourceManager rm = PluginResourceManager.getManager(className, T2Map.LOCALE);
				conf.put("name", rm.getString("plugin.name").trim());
				rm = null;
			} else if(qName.equals("description")){
				conf.put("description", value.toString().trim());
			} else if(qName.equals("preferences")){
				conf.put("preferences", value.toString().trim());
			} else if(qName.equals("plugins")){
				// A config with no closing "plugins" element registers none of its entries.
				for(int i = 0; i < confs.size(); i++){
					plugins.add(confs.get(i));
				}
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(qName.equals("plugin")){
				conf = new Hashtable<String, String>();
			}
			// Text is reset on every start tag, so each end tag sees only the text that follows
			// the last opened element.
			value.delete(0, value.length());
		}
		
	}
	
}
