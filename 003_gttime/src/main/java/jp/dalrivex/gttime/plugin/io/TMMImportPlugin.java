/*
 * Import plugin that loads one TMM file as a dataset on a background task behind a progress
 * dialog. open() lets the user pick a file in a read-only chooser and passes it to open(File,
 * ProjectIF). That method submits a LoadProject task and waits for its result. It then either adds
 * the dataset to the given project or wraps it in a new ProjectGts that becomes the main window's
 * project. LoadProject reads the file through a FileOpenPlugin, passing a target name in which
 * .tmm is swapped for .gtm.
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

public class TMMImportPlugin extends ImportPlugin {
    /** For logging */
    private static Log log = LogFactory.getLog(TMMImportPlugin.class);

    private static PluginResourceManager rmgr = PluginResourceManager
            .getManager(TMMImportPlugin.class, T2Map.LOCALE);

    @Override
    public ProjectIF open() throws OpenPluginException {
	log.debug("Import Records from TMM file.");

	ProjectIF project = null;
	// The read-only flag is set before the chooser is built and cleared at the end, so only this
	// chooser is affected.
	UIManager.put("FileChooser.readOnly", Boolean.TRUE);
	JFileChooser chooser = new T2MapFileChooser();

	// ファイルフィルタを生成する
	ExtensionFileFilter filter = new ExtensionFileFilter(rmgr.getString("file.filter"));
	// ファイルチューザにフィルタを追加
	chooser.setFileFilter(filter);

	// ファイルチューザを表示
	int returnVal = chooser.showOpenDialog(getParentComponent());
	// 承認ボタンが押された場合
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	    // Passing null makes the import create a new project instead of adding to an existing one.
	    project = open(chooser.getSelectedFile(), null);
	}

	UIManager.put("FileChooser.readOnly", Boolean.FALSE);
	// Null when the user cancels the chooser or the load.
	return project;
    }

    @Override
    public InputStream getRecordsInputStream(String path) throws OpenPluginException {
	return null;
    }

    @Override
    public ExtensionFileFilter getExtensionFileFilter() {
	return new ExtensionFileFilter(rmgr.getString("file.filter"));
    }

    @Override
    public JPanel getJPanel() {
	return null;
    }

    @Override
    public ProjectIF open(File file, ProjectIF insertToProject) throws OpenPluginException {
	// The progress dialog is owned by the root window of the parent component, which must be a
	// Frame.
	Frame frame = (Frame) SwingUtilities.getRoot(getParentComponent());

	String dtitle = rmgr.getString("progress.title");
	String dmessage = rmgr.format("progress.message", file.getAbsolutePath());

	T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, dtitle, dmessage);

	Callable<Object> callable = new LoadProject(file);

	// The returned future is cast to FutureTask.
	FutureTask<Object> future = (FutureTask<Object>) progress.submit(callable);

	progress.setVisible(true);

	DatasetIF ds = null;
	ProjectIF project = null;
	T2Map tmap = getParentComponent();
	try {
	    // get() blocks until LoadProject finishes. Anything that call() throws arrives here
	    // wrapped in an ExecutionException.
	    ds = (DatasetIF) future.get();
	    if (insertToProject != null) {
		project = insertToProject;
		try {
		    // A ProjectException is only printed, and the view is refreshed anyway.
		    project.addDataset(ds);
		} catch (ProjectException e) {
		    e.printStackTrace();
		}
		tmap.updateView();
	    } else {
		DatasetIF[] datasets = null;
		// The array is typed DatasetGtm; this works because LoadProject always creates a
		// DatasetGtm.
		datasets = new DatasetGtm[1];
		datasets[0] = ds;
		project = new ProjectGts(datasets);
		tmap.setProject(project);
	    }
	} catch (InterruptedException e) {
	    throw new OpenPluginException(e.getMessage(), e);
	} catch (ExecutionException e) {
	    throw new OpenPluginException(e.getMessage(), e);
	} catch (CancellationException e) {
	    // キャンセル時は何もしない
	}

	return project;
    }

    private class LoadProject implements Callable<Object> {
	private File file;

	public LoadProject(File file) {
	    this.file = file;
	}

	@Override
	public Object call() throws Exception {
	    DatasetIF ds = null;

	    ds = new DatasetGtm();
	    try {

		OpenPlugin fileOpenPLiugin = new FileOpenPlugin();
		fileOpenPLiugin.init(getParentComponent(), getPlugins());
		// The fourth argument is the source path with a trailing ".tmm" replaced by ".gtm", so
		// "a.tmm" becomes "a.gtm". Any other suffix is left unchanged.
		ds.loadDataset(fileOpenPLiugin, file.getAbsolutePath(), null, file.getAbsolutePath().replaceAll("\\.tmm$",
			".gtm"));
		// Runs only if loadDataset returned normally.
		fileOpenPLiugin.processError();

		return ds;
	    } catch (DatasetException e) {
		// A DatasetException is logged and wrapped; other exceptions are printed and rethrown
		// unchanged.
		log.fatal("File Import Error", e);
		throw new OpenPluginException("File Import Error", e);
	    } catch (Exception e) {
		e.printStackTrace();
		throw e;
	    }

	}

    }
}
