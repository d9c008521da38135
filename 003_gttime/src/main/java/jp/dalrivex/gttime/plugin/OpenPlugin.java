package jp.dalrivex.gttime.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;

/**
 * <p>Base abstract class for open plugins.</p>
 * 
 *
 */
public abstract class OpenPlugin implements Plugin {
	
	/** Parent Top view of application. */
	private T2Map parent;

	/** Plugin manager of application. */
	private PluginManager plugins;
	/** Error object for IO. */
	private IOError ioError = null;
	/** Resource manager. */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(OpenPlugin.class, T2Map.LOCALE);
	/** Group list of gas record data. */
	private List<String> groups;

	/**
	 * <p>Default initialization for OpenPlugin.</p>
	 * 
	 * @param parent Top view of application.
	 * @param plugins Plugin manager.
	 */
	public void init(T2Map parent, PluginManager plugins){
		// getRecords depends on these fields, so init must be called before any records are read.
		this.parent = parent;
		this.plugins = plugins;
		ioError = new IOError();
	}
	
	/**
	 * <p>Default error process for OpenPlugin.</p>
	 */
	public void processError(){
		// Delegate error process to IOError object.
		ioError.processError();
	}
	
	/**
	 * <p>Accessor method to the parent Top view.</p>
	 * 
	 * @return Parent Top view.
	 */
	protected T2Map getParentComponent(){
		return parent;
	}

	/**
	 * <p>Get available gas records from specified path.</p>
	 * 
	 * @param path Specified path(URI) to gas records.
	 * @param format File format of gas records.
	 * 
	 * @return Available gas records.
	 * @throws OpenPluginException If there are problems in reading gas records.
	 */
	public Record[] getRecords(String path, String format) throws OpenPluginException {
		// Initialization of gas records.
		Record[] records = null;

		// Find filter plugin according to specified file format.
		RecordIOFilter filter = getRecordIOFilter(format);
		// With no filter matching the format, records stays null and groups keeps its previous
		// value, yet the null array is still passed on to changeInitialMinMax.
		if(filter != null){
			// Starts empty so the exception message can still be built if getPath itself throws.
			String rpath = "";
			try {
				// Get absolute path arcing to specified path.
				rpath = filter.getPath(path);
				// Read gas records using absolute path.
				records = filter.read(getRecordsInputStream(rpath), ioError);
				// Accord group list to read filter.
				groups = filter.getGroups();
			} catch (RecordIOFilterException e) {
				// throw new OpenPluginExceptoion if there are any problems in reading gas records.
				throw new OpenPluginException(e.getMessage() + "(" + rpath + ")", e);
			}
		}
		// Change min/max value matching to read gas timestamp.
		getParentComponent().changeInitialMinMax(records);
		// Returns null when no filter matched the format.
		return records;
	}
	
	/**
	 * <p>Get group list.</p>
	 * 
	 * @return Group list.
	 */
	public List<String> getGroups(){
		// Holds the groups from the last successful getRecords call, or null if none has completed
		// yet.
		return groups;
	}

	/**
	 * <p>Get appropriate read filter plugin according to specified file format.</p>
	 * 
	 * @param format File format of gas records.
	 * @return Appropriate read filter plugin.
	 * @throws OpenPluginException If there are any problems in plugin initialization.
	 */
	private RecordIOFilter getRecordIOFilter(String format) throws OpenPluginException{
		RecordIOFilter f = null;
		// Get all read filter plugin.
		ArrayList<Hashtable<String, String>> filters = plugins.getPlugins("RecordIOFilter");
		// Every entry is checked, so when several filters share the name, the last match is the
		// instance returned.
		for(int i = 0; i < filters.size(); i++){
			// if name of filter is equal to specified file format, 
			// return its plugin as appropriate filter.
			if(filters.get(i).get("name").equals(format)){
				try {
					// Get instance of filter plugin.
					f = (RecordIOFilter)plugins.newInstance(filters.get(i).get("class"));
				} catch (PluginManagerException e) {
					// throw new OpenPluginException if there are any problems in plugin initialization.
					throw new OpenPluginException(e.getMessage(), e);
				}
			}
		}
		// Returns null when no filter's name equals format; getRecords handles that by skipping
		// the read.
		return f;
	}
	
	/**
	 * <p>Returns absolute path arcing to specified base path and relative path.</p>
	 * 
	 * @param base Base path of application.
	 * @param path Relative path to know.
	 * @return Absolute path arcing to specified base path and relative path.
	 */
	public abstract String getAbsolutePath(String base, String path);

	/**
	 * <p>Returns absolute path arcing to specified path.</p>
	 * 
	 * @param path Base path of application.
	 * @return Absolute path arcing to specified path.
	 */
	public abstract String getBasePath(String path);

	/**
	 * <p>Subclass implements this method to specify how to open project.</p>
	 * 
	 * @return Project contains datasets to open.
	 * @throws OpenPluginException
	 */
	public abstract ProjectIF open() throws OpenPluginException;
	
	/**
	 * <p>Subclass implements this method to specify how to get project input stream.</p>
	 * 
	 * @param relPath Relative path to project file.
	 * @return Project input stream.
	 * @throws OpenPluginException
	 */
	public abstract InputStream getProjectInputStream(String relPath) throws OpenPluginException;
	
	/**
	 * <p>Subclass implements this method to specify how to get dataset input stream.</p>
	 * 
	 * @param relPath Relative path to dataset file.
	 * @return Dataset input stream.
	 * @throws OpenPluginException
	 */
	public abstract InputStream getDatasetInputStream(String relPath) throws OpenPluginException;
	
	/**
	 * <p>Subclass implements this method to specify how to get gas records input stream.</p>
	 * 
	 * @param relPath Relative path to gas records.
	 * @return Gas records input stream.
	 * @throws OpenPluginException
	 */
	public abstract InputStream getRecordsInputStream(String relPath) throws OpenPluginException;

}
