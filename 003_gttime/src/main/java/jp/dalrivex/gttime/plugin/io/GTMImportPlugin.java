/*
 * Imports one dataset from a file, either adding it to an existing project or wrapping it in a new
 * ProjectGts that becomes the T2Map's current project. LoadProject reads the dataset on a
 * background task behind a progress dialog, using a fresh FileOpenPlugin to resolve paths and
 * streams. open(File, ProjectIF) waits for that task and then decides where the dataset goes.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapFileChooser;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.ImportPlugin;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GTMImportPlugin extends ImportPlugin  {

	private static Log log = LogFactory.getLog(GTMImportPlugin.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(GTMImportPlugin.class, T2Map.LOCALE);
	
	/**
	 * Passing null as the target means the imported dataset always becomes a new project. Returns
	 * null if the dialog is not approved.
	 */
	@Override
	public ProjectIF open() throws OpenPluginException {
		log.debug("Import Records from GTM file.");
		ProjectIF project = null;		
		
		
		UIManager.put("FileChooser.readOnly", true);
		final JFileChooser chooser = new T2MapFileChooser();

		ExtensionFileFilter filter = new ExtensionFileFilter(rmgr.getString("file.filter"));
		chooser.setFileFilter(filter);
		final int returnVal = chooser.showOpenDialog(getParentComponent());
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			project = open(chooser.getSelectedFile(), null);
		}
		UIManager.put("FileChooser.readOnly", false);
		
		return project;
	}

	@Override
    public ExtensionFileFilter getExtensionFileFilter() {
        return new ExtensionFileFilter(rmgr.getString("file.filter"));
    }
	
	/**
	 * A cancelled load returns null and changes nothing. A failure to add the dataset to the
	 * target is only printed; the view is still refreshed and the target is returned.
	 */
	@Override
	public ProjectIF open(final File file, ProjectIF insertToProject) throws OpenPluginException {
		
        Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());

		String dtitle = rmgr.getString("progress.title");
        String dmessage = rmgr.format("progress.message", file.getAbsolutePath());
        
        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, dtitle, dmessage);
		final Callable<Object> callable = new LoadProject(file);
		
		FutureTask<Object> future = (FutureTask) progress.submit(callable);
		
		progress.setVisible(true);
		
		DatasetIF ds = null;
		ProjectIF project = null;
		
		T2Map tmap = getParentComponent();
        
		try {
			ds = (DatasetIF) future.get();

			// an empty root project (no layers, no sub-projects) is replaced by a new one
			if(insertToProject != null && insertToProject.isRoot()) {
				DatasetIF[] existing = insertToProject.getDatasets();
				ProjectIF[] subs = insertToProject.getProjects();
				if((existing == null || existing.length == 0) && (subs == null || subs.length == 0)) insertToProject = null;
			}

			if(insertToProject != null) {
			    project = insertToProject;
			    try {
                    project.addDataset(ds);
                } catch (ProjectException e) {
                    e.printStackTrace();
                }
				tmap.updateView();
			}
			else {
				DatasetIF[] datasets = null;
				// The array element type is DatasetGtm, which holds because LoadProject always
				// builds a DatasetGtm.
				datasets = new DatasetGtm[1];
				datasets[0] = ds;
				project = new ProjectGts(datasets);
				tmap.setProject(project);
			}
		} catch (InterruptedException e) {
			throw new OpenPluginException(e.getMessage(), e);
		} catch (ExecutionException e) {
			throw new OpenPluginException(e.getMessage(), e);
		}catch (CancellationException e){
		}
		
		return project;
	}
	
	/**
	 * Reads through a new FileOpenPlugin that is initialised with this plugin's parent and
	 * plugins, so tmm files are converted while the project type is -1 or 1. A DatasetException is
	 * logged and rethrown as OpenPluginException, which open receives as the cause of an
	 * ExecutionException.
	 */
	private class LoadProject implements Callable<Object> {

	    private File file;
	    
	    
	    public LoadProject(File file) {
	        this.file = file;	        
	    }
	    
        public Object call() throws Exception {
            DatasetIF ds = null;
            ds = new DatasetGtm();
            try {
                OpenPlugin fileOpenPLiugin = new FileOpenPlugin();
                fileOpenPLiugin.init(getParentComponent(), getPlugins());
                ds.loadDataset(fileOpenPLiugin, file.getAbsolutePath(), null);
                fileOpenPLiugin.processError();
            } catch (DatasetException e) {
                log.fatal("File Import Error", e);
                throw new OpenPluginException("File Import Error", e);
            }
            
            return ds;
        }

	}

	/**
	 * Returns null: no option panel is offered for this import.
	 */
	@Override
	public JPanel getJPanel() {
		return null;
	}

    /**
     * Records are not read through this plugin, so this returns null.
     */
    @Override
    public InputStream getRecordsInputStream(String path) throws OpenPluginException {
        return null;
    }
}
