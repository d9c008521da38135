/*
 * Lets the user pick a file and an RDF serialization format, then writes a Jena Model to that file
 * in a background task while a modal progress dialog is shown. save drives the whole flow: it sets
 * up the chooser, maps the chosen filter back to an RDFFormat, submits a SaveRdf task to the
 * dialog, waits on its future, and then stores the shared T2Map properties. SaveRdf passes its
 * captured arguments on to saveModel, which does the actual file write.
 */
package jp.dalrivex.gttime.rdf;

import com.hp.hpl.jena.rdf.model.Model;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.ExtensionFileSaveChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFFormat;

/**
 * RDFをセーブするクラスです。
 * 
 */
public class RDFSave {
	/** ロガー */
	private static Log log = LogFactory.getLog(RDFSave.class);

	/** リソースマネージャー */
	private static PluginResourceManager rmgr = 
		PluginResourceManager.getManager(RDFSave.class, T2Map.LOCALE);
	

	/** T2Map */
	private T2Map t2map = null;
	
	/**
	 * コンストラクタです。
	 * @param t2map T2Map
	 */
	public RDFSave(T2Map t2map) {
		// Kept so that dialogs can find the root window that contains this component and use it as
		// their parent.
		this.t2map = t2map;
	}
	
	/**
	 * Modelをセーブする。
	 * 
	 * @param model Model
	 * @param defaultFileName デフォルトのファイル名
	 */
	public void save(final Model model, final String defaultFileName) {
		// The chooser opens on the default file name inside the directory held in the shared
		// properties.
		String currentDirPath = T2Map.properties.getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR");
		ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(currentDirPath + File.separator + defaultFileName);

		//  拡張子と説明とRDFFormatの対応リスト
		Object[][] exts = {
				{"ttl", "Turtle", RDFFormat.TURTLE}, 
				{"nt", "N-Triple", RDFFormat.NTRIPLES}, 
				{"nq", "N-Quads", RDFFormat.NQUADS}, 
				{"trig", "TriG", RDFFormat.TRIG}, 
				{"rdf", "RDF/XML", RDFFormat.RDFXML}, 
				{"rdf", "RDF/XML Abbrev.", RDFFormat.RDFXML_ABBREV}, 
				{"rj", "RDF/JSON", RDFFormat.RDFJSON}, 
				{"jsonld", "JSON-LD", RDFFormat.JSONLD},
		};
		
		// Two entries share the "rdf" extension, so the filters differ only by their description,
		// which is the value the later lookup matches on.
		for (Object[] ext : exts) {
			chooser.addChoosableFileFilter(new ExtensionFileFilter((String)ext[0], (String)ext[1]));			
		}
		
		int returnVal = chooser.showSaveDialog(SwingUtilities.getRoot(t2map));
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			FileFilter filter = chooser.getFileFilter();

			// デフォルトはRDF/XML
			RDFFormat format = RDFFormat.RDFXML; 
			for (Object[] ext : exts) {
				// Matching on the description is what separates RDF/XML from RDF/XML Abbrev. For
				// example, picking "TriG" gives RDFFormat.TRIG. A filter not in the table, such as
				// an accept-all filter, leaves the RDFXML default.
				if (filter.getDescription().equals((String)ext[1])) {
					format = (RDFFormat) ext[2];
					break;
				}
			}
			// プログレスバーを作成
			Frame parent = (Frame) SwingUtilities.getRoot(t2map);
			String title = rmgr.getString("progress.title");
			String message = rmgr.format("progress.message", file.getAbsolutePath());

			T2MapProgressBarDialog<Object> dlg = new T2MapProgressBarDialog<Object>(
					parent, true, title, message
					);

			// 処理を設定
			Callable<Object> call = new SaveRdf(model, format, file.getParentFile(), file.getName());

			// 実行
			@SuppressWarnings("unchecked")
			FutureTask<Object> future = (FutureTask<Object>) dlg.submit(call);
			// The dialog was created modal, so setVisible returns only after it closes, and the
			// future is read after that.
			dlg.setVisible(true);

			// 結果を待つ
			try {
				// A cancel surfaces as CancellationException and is ignored; write failures from
				// saveModel arrive wrapped in ExecutionException and are logged and shown to the user.
				future.get();
			} catch (CancellationException e) {
				// Ignore
			} catch (InterruptedException e) {
				log.fatal(e.getMessage(), e);				
			} catch (ExecutionException e) {
				log.fatal(e.getMessage(), e);				
				// The cause is the exception thrown inside the task, for example an IOException
				// from saveModel. String.valueOf guards against a null cause.
				JOptionPane.showMessageDialog(parent, String.valueOf(e.getCause()), title, JOptionPane.ERROR_MESSAGE);
			}

			try {
				// The properties are stored whether the write succeeded, failed or was cancelled.
				T2Map.properties.store();
			} catch (FileNotFoundException e) {
				log.fatal(e.getMessage(), e);				
			} catch (IOException e) {
				log.fatal(e.getMessage(), e);				
			}

		}
		else {
			// This branch runs whenever the chooser returns anything other than approve, including
			// a plain user cancel.
			log.fatal("エクスポートするオブジェクトがDatasetではありません。");
		}
	}

	/**
	 * Modelをセーブする。
	 */
	private class SaveRdf implements Callable<Object> {
		/** RDF */
		private Model model;

		/** フォーマット */
		private RDFFormat format;

		/** ディレクトリ */
		private File base;

		/** ファイル名 */
		private String fileName;

		/**
		 * コンストラクタです。
		 * 
		 * @param model Model
		 * @param format フォーマット
		 * @param base ディレクトリ
		 * @param fileName ファイル名 
		 */
		public SaveRdf(Model model, RDFFormat format, File base, String fileName) {
			this.model = model;
			this.format = format;
			this.base = base;
			this.fileName = fileName;
		}

		@Override
		public Object call() throws Exception {
			saveModel(model, format, base, fileName);
			// The returned model is only used to complete the future; save discards it.
			return model;
		}
	}

	/**
	 * Modelをセーブする。
	 * 
	 * @param model RDFのModel
	 * @param format フォーマット
	 * @param base ディレクトリ
	 * @param fileName ファイル名 
	 * @throws IOException 
	 */
	private void saveModel(Model model, RDFFormat format, File base, String fileName) throws IOException {
		// The file is created or truncated before writing starts. Try-with-resources closes the
		// stream even if the write throws.
		try (FileOutputStream out = new FileOutputStream(new File(base, fileName))) {
			RDFDataMgr.write(out, model, format);
		}
	}
}
