package jp.dalrivex.gttime.plugin;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Base abstract class for search plugins.</p>
 * 
 *
 */
public abstract class SearchPlugin implements Plugin {
	
	/** Logger. */
	private static Log log = LogFactory.getLog(SearchPlugin.class);
	/** Top view. */
	private T2Map t2map;
	
	/**
	 * <p>Subclass implements this method to specify how to search datasets.</p>
	 * 
	 * @return Available datasets.
	 */
	public abstract DatasetIF[] search();
	
	/**
	 * <p>Initialization. Search plugin must initialize itself here.</p>
	 * 
	 * @param t2map Top view
	 */
	public void init(T2Map t2map){
		this.t2map = t2map;
	}
	
	/**
	 * <p>Get top view.</p>
	 * 
	 * @return Top view.
	 */
	protected T2Map getT2Map(){
		return t2map;
	}

	/**
	 * <p>Add available datasets to project.</p>
	 * 
	 * @param datasets Available datasets.
	 */
	public void setDatasets2Project(DatasetIF[] datasets){
		// A null or empty array leaves the current project untouched.
		if(datasets != null){
			if(datasets.length > 0){
				// Get opened project.
				ProjectIF project = T2Map.getProject();
				if(project != null){
					// Add datasets to current project if there is.
					for(int i = 0; i < datasets.length; i++){
						try {
							// A dataset that fails is logged and skipped, and the rest are still
							// added.
							project.addDataset(datasets[i]);
						} catch (ProjectException e) {
							log.error(e.getMessage(), e);
							e.printStackTrace();
						}
					}
				} else {
					// Create a new project and add datasets.
					project = new ProjectGts(datasets);
				}
				t2map.setProject(project);
			}
		}
	}

}
