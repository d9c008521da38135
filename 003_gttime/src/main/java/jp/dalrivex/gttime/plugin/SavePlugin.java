package jp.dalrivex.gttime.plugin;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;

/**
 * <p>Base abstract class for save plugins.</p>
 * 
 *
 */
public abstract class SavePlugin implements Plugin {

	/**
	 * <p>Subclass implements this method to specify how to save-as plugin.</p>
	 * 
	 * @param parent Parent component.
	 * @param project Project object to save.
	 */
	public abstract void saveAs(T2Map parent, ProjectIF project);
	
	/**
	 * <p>Subclass implements this method to specify how to save dataset plugin.</p>
	 * 
	 * @param parent Parent component.
	 * @param dataset Dataset object to save.
	 */
	public abstract void save(T2Map parent, DatasetIF dataset);
	
	/**
	 * <p>Subclass implements this method to specify how to save project plugin.</p>
	 * 
	 * @param parent Parent component.
	 * @param project Project object to save.
	 */
	public abstract void save(T2Map parent, ProjectIF project);

}
