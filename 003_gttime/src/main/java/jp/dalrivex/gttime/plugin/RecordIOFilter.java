package jp.dalrivex.gttime.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.dalrivex.gttime.data.Record;

/**
 * <p>Base class for record input/output filter plugins.</p>
 * 
 *
 */
public abstract class RecordIOFilter implements Plugin {
	
	/** Error object for IO. */
	protected IOError ioError = null;
	/** Group list for data. */
	private List<String> groups = new ArrayList<String>();
	
	/** Fatal level. */
	protected final static int FATAL = 0;
	/** Warning level. */
	protected final static int WARN = 1;
	
	/**
	 * <p>Returns group list for data.</p>
	 * @return Group list for data.
	 */
	public List<String> getGroups(){
		return groups;
	}
	
	/**
	 * <p>Add group to group list for data if given group does not exist yet.</p>
	 * 
	 * @param group Group.
	 */
	public void setGroup(String group){
		// Duplicate groups are skipped, and the first-seen order is kept.
		if(!(groups.contains(group))){
			groups.add(group);
		}
	}

	/**
	 * <p>Returns absolute file path of given path.</p>
	 * 
	 * @param path Relative path.
	 * @return Absolute file path of given path.
	 * @throws RecordIOFilterException
	 */
	public abstract String getPath(String path) throws RecordIOFilterException;
	
	/**
	 * <p>Subclass implements this method to specify how to read record data.</p>
	 * 
	 * @param in Input stream for read target.
	 * @param ioError Error object for IO.
	 * @return Available record data.
	 * @throws RecordIOFilterException
	 */
	public abstract Record[] read(InputStream in, IOError ioError) throws RecordIOFilterException;
	
	/**
	 * <p>Subclass implements this method to specify how to read record data.</p>
	 * 
	 * @param in Input stream for read target.
	 * @param name Name of record.
	 * @param ioError Error object for IO.
	 * @return Available record data.
	 * @throws RecordIOFilterException
	 */
	public abstract Record[] read(InputStream in, String name, IOError ioError) throws RecordIOFilterException;
	
	/**
	 * <p>Subclass implements this method to specify how to write record data.</p>
	 * 
	 * @param records Recprd data to write.
	 * @return Bytes of data to write.
	 * @throws RecordIOFilterException
	 */
	public abstract byte[] write(Record[] records) throws RecordIOFilterException;

}
