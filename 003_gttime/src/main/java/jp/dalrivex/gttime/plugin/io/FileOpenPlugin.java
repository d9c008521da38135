/*
 * Opens a project file chosen in a dialog or passed as a File, loads it on a background task
 * behind a progress dialog, and gives the loader streams for project, dataset and record paths.
 * open() picks the file and hands it to open(File), which submits LoadProject. LoadProject sets
 * the shared T2Map project type to 1 and passes this plugin to ProjectGts.loadProject, so the path
 * and stream methods below are called back during loading. Local paths are read directly and http
 * or https paths through URL streams. Files ending in tms or tmm may first be rewritten by an XSLT
 * stylesheet, depending on the project type.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapFileChooser;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.OpenPlugin;
import jp.dalrivex.gttime.plugin.OpenPluginException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileOpenPlugin extends OpenPlugin {

	private static Log log = LogFactory.getLog(FileOpenPlugin.class);
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(FileOpenPlugin.class ,T2Map.LOCALE);
				
	public FileOpenPlugin() {
		super();	
	}

	/**
	 * Returns null when the dialog is not approved; otherwise returns what open(File) yields,
	 * which can also be null.
	 */
	@Override
	public ProjectIF open() throws OpenPluginException {
		ProjectIF project = null;				
		// This is set before the chooser is built so that the chooser is read-only; the key is set
		// back to false once the dialog is done.
		UIManager.put("FileChooser.readOnly", true);
		JFileChooser chooser = new T2MapFileChooser();
		chooser.setFileFilter(new FileOpenPlugin.ProjectFileFilter());
		int returnVal = chooser.showOpenDialog(getParentComponent());
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		    project = open(chooser.getSelectedFile());
		}
		UIManager.put("FileChooser.readOnly", false);
		return project;
	}

    /**
     * Returns null if the file does not exist or the load is cancelled. An interruption, or any
     * exception thrown by LoadProject.call, is rethrown as OpenPluginException with the original
     * as cause.
     */
    public ProjectIF open(final File file) throws OpenPluginException {
	    log.info("open project file: " + file.getName());
	    ProjectIF project = null;			
		if(file.exists()) {
		    log.info("file exists: " + file.getAbsolutePath());
			Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());

			String title = rmgr.getString("progress.title");
	        String message = rmgr.format("progress.message", file.getAbsolutePath());
	        	        
	        T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title, message);
			// The absolute path, since the project's own path is resolved against its folder.
			final Callable<Object> callable = new LoadProject(file.getAbsolutePath(),file.getAbsoluteFile().getParent()); 	
			FutureTask<Object> future = (FutureTask) progress.submit(callable);
			
			progress.setVisible(true);
			try {
				project = (ProjectIF) future.get();
			} catch (InterruptedException e) {
			    throw new OpenPluginException(e.getMessage(), e);
			} catch (ExecutionException e) {
				e.printStackTrace();
			    throw new OpenPluginException(e.getMessage(), e);
			} catch (CancellationException e){}
		}
		else {
		    log.info("not file exists: " + file.getAbsolutePath());
		}
		return project;
	}
	
	/**
	 * The project type must be set before loading, because getProjectInputStream only transforms
	 * tms files under type 1.
	 */
	private class LoadProject implements Callable<Object> {
	    private String filePath;
	    private String parentFilePath;

	    public LoadProject(String filePath, String parentFilePath) {
	        this.filePath = filePath;
	        this.parentFilePath = parentFilePath;
	    }

        public ProjectIF call() throws Exception {
            ProjectIF project = null;
            
            T2Map.setProjectType(1);
			project = new ProjectGts();
			project.loadProject(FileOpenPlugin.this, filePath,parentFilePath);
			
	        return project;
        }	    
	}

    /**
     * Absolute local paths and http or https paths are returned as they are. A relative path under
     * a URL base is resolved by URL rules, and null is returned if no URL can be formed. Any other
     * relative path is joined to the base folder, so d/a.xml with base /x gives /x/d/a.xml.
     */
    @Override
    public String getAbsolutePath(String path, String base) {
        File file = new File(path);
        if(!file.isAbsolute()) {
            if(path.startsWith("http://") || path.startsWith("https://")) return path;
            if(base.startsWith("http://") || base.startsWith("https://")) {
                try {
                    URL url = new URL(new URL(base), path);
                    return url.toString();
                }
                catch(MalformedURLException e) {
                    log.fatal(e.getMessage(), e);
                    return null;
                }
            }
            file = new File(base, path);
        }
        return file.getAbsolutePath();
    }

    /**
     * For a URL this keeps the text up to and including the last slash. For a local path it
     * returns the parent folder with no trailing separator, so /x/p.gts gives /x.
     */
    @Override
    public String getBasePath(String path) {
        if(path.startsWith("http://") || path.startsWith("https://")) {
            return path.substring(0, path.lastIndexOf("/") + 1);
        }
        else {
            return new File(path).getParentFile().getPath();
        }
    }
	
    /**
     * The stylesheet is loaded from the classpath resource named xstFile. The whole transformed
     * document is held in memory before the caller reads it.
     */
    private InputStream getGTMInputStream(String xmlFile, String xstFile) throws OpenPluginException {
        InputStream in = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            TransformerFactory factory = TransformerFactory.newInstance();
            InputStream inXslt = this.getClass().getClassLoader().getResourceAsStream(xstFile);
            Transformer transformer = factory.newTransformer(new StreamSource(inXslt));
            File file = new File(xmlFile);
            String fileName = file.getName();
            // For example, roads.tmm passes FILE as roads.xml. The renamed file no longer ends in
            // tms, so it gets no BASE_PATH.
            if(fileName.endsWith("tmm")) {
                fileName = fileName.replaceAll(".tmm", ".xml");
                transformer.setParameter("FILE", fileName);
            }
            if(fileName.endsWith("tms")) {
                transformer.setParameter("BASE_PATH", file.getParentFile().getAbsolutePath());
            }
            transformer.transform(new StreamSource(new FileInputStream(file)) , new StreamResult(bout));
            in = new ByteArrayInputStream(bout.toByteArray());
        } catch (TransformerConfigurationException e) {
            throw new OpenPluginException(e.getMessage(), e);
        } catch (TransformerException e) {
            throw new OpenPluginException(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            throw new OpenPluginException(e.getMessage(), e);
        }
        return in;
    }

    /**
     * Dataset files ending in tmm are converted with tmm2gtm.xsl while the project type is -1 or
     * 1; any other case is opened unchanged.
     */
    @Override
    public InputStream getDatasetInputStream(String path) throws OpenPluginException {
        if(T2Map.getProjectType() == -1 || T2Map.getProjectType() == 1) {
            if(path.endsWith("tmm")) return getGTMInputStream(path, "tmm2gtm.xsl");
        }
        return getFileInputStream(path);
    }

    @Override
    public InputStream getProjectInputStream(String path) throws OpenPluginException {
        if(T2Map.getProjectType() == 1) {
            if(path.endsWith("tms")) return getGTMInputStream(path, "tms2gts.xsl");
        }
        return getFileInputStream(path);
    }

    @Override
    public InputStream getRecordsInputStream(String path) throws OpenPluginException {
        return getFileInputStream(path);
    }

    /**
     * The caller owns the returned stream. A failed URL read puts the path in the exception
     * message.
     */
    private InputStream getFileInputStream(String path) throws OpenPluginException {
        InputStream is = null;
        if(path.startsWith("http://") || path.startsWith("https://")) {
            try {
                URL url = new URL(path);
                is = url.openStream();
            }
            catch(MalformedURLException e) {
                throw new OpenPluginException(e.getMessage(), e);
            } catch (IOException e) {
                throw new OpenPluginException("Failed connect \"" + path + "\". [MESSAGE]" + e.getMessage(), e);
            }
        }
        else {
            try {
                is = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                throw new OpenPluginException(e.getMessage(), e);
            }
        }
        return is;
    }
    
	/**
	 * Folders are accepted so the user can navigate. Files are accepted when their extension,
	 * ignoring case, is tms or gts.
	 */
	static class ProjectFileFilter extends FileFilter {		
		public boolean accept(File f) {
		    if (f.isDirectory()) return true;
		    String extension  = getExtension(f.getName()).toLowerCase();
		    if (extension != null) {
		    	if (extension.equals("tms")) return true;
		    	if (extension.equals("gts")) return true;
            }
		    return false;
		}
		public String getDescription() { return "GTS / ECAI Project file"; }
		private String getExtension(String filename) {
			// With no dot, lastIndexOf gives -1, so x is 0 and the whole name is returned; readme
			// is therefore rejected.
			int x = filename.lastIndexOf('.') + 1;
		    return filename.substring(x);
		}
	}
}
