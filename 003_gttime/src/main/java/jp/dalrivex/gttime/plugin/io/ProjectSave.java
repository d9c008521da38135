/*
 * Writes a project and, recursively, its child projects and datasets to disk as XML. saveProject
 * chooses the TMS form when the target name ends in "tms": it runs the project DOM through the
 * classpath stylesheet gts2tms.xsl and renames child paths to .tms and .tmm. Otherwise it writes
 * the DOM as is and keeps child paths. Each dataset is written as a header document (TMM or GTM)
 * plus a separate records file produced by NIHUTimeSpaceXmlIOFilter. The done list, shared by
 * every call on one instance, stops any dataset header or records file from being written twice.
 */
package jp.dalrivex.gttime.plugin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.utility.GTM;
import jp.dalrivex.gttime.utility.TMM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * プロジェクトとデータセットの保存
 */
public class ProjectSave {
	private static Log log = LogFactory.getLog(ProjectSave.class);

	/**
	 * Absolute paths already written by saveDataset. Project files are not recorded here, and
	 * nothing shown clears the list, so reusing an instance skips paths it saved earlier.
	 */
	private ArrayList<String> done = new ArrayList<String>();

	public ProjectSave() {

	}

	/**
	 * Turns a project DOM into its TMS form by applying gts2tms.xsl, loaded from the class loader,
	 * and returns the root node of the resulting DOM. Transformer errors are logged, not thrown.
	 */
	private Document getTMSDocument(Document gts) {
		DOMResult res = null;
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			InputStream inXslt = getClass().getClassLoader().getResourceAsStream("gts2tms.xsl");
			Transformer transformer = factory.newTransformer(new StreamSource(inXslt));
			res = new DOMResult();
			transformer.transform(new DOMSource(gts), res);
		} catch (TransformerConfigurationException e) {
			log.fatal(e.getMessage(),e);
		} catch (TransformerException e) {
			log.fatal(e.getMessage(),e);
		}
		return (Document) res.getNode();
	}

	/**
	 * プロジェクトの保存
	 * 
	 * @param project
	 * @param base
	 * @param relative
	 */
	public void saveProject(ProjectIF project, File base, String relative) {
		File file = new File(base, relative);
		log.info("SAVE : " + file.getAbsolutePath());
		
		boolean isTms = false;
		// The suffix test has no dot, so "a.tms" selects TMS mode while "a.gts" keeps the project
		// document unchanged.
		if (file.getName().endsWith("tms")) {
			isTms = true;
		}
		Document doc = project.getDomProject();
		try {
			if (isTms) {
				Document tmsDoc = getTMSDocument(doc);
				saveXml(tmsDoc, file);
			} else {
				saveXml(doc, file);
			}

			// Node objects that are neither ProjectIF nor DatasetIF are skipped.
			Object[] objs = project.getNodes();
			if (objs != null) {
				for (int i = 0; i < objs.length; ++i) {

					if (objs[i] instanceof ProjectIF) {
						ProjectIF p = (ProjectIF) objs[i];
						String path = p.getPath();
						File cpf = new File(path);
						// An absolute child path is used as is; a relative one, such as
						// "sub/a.gts", resolves against the directory of the file just written,
						// not against the original base.
						if (cpf.isAbsolute()) {
							base = cpf.getParentFile();
							relative = cpf.getName();
						} else {
							base = file.getParentFile();
							relative = path;
						}
						if (isTms) {
							// Replaces the file name from its first dot, as gts2tms.xsl does:
							// "sub.d/a.b.gts" becomes "sub.d/a.tms", "../x.gts" "../x.tms".
							relative = relative.replaceAll("\\.[^/\\\\]*$", ".tms");
						}
						// The recursive call repeats the suffix test on the child's own name, so
						// in TMS mode every renamed child project is converted too.
						saveProject(p, base, relative);
					} else if (objs[i] instanceof DatasetIF) {
						DatasetIF d = (DatasetIF) objs[i];
						String path = d.getPath();
						File cdf = new File(path);
						if (cdf.isAbsolute()) {
							base = cdf.getParentFile();
							relative = cdf.getName();
						} else {
							base = file.getParentFile();
							relative = path;
						}
						if (isTms) {
							// Same rule as for projects: "data.v1.gtm" becomes "data.tmm".
							relative = relative.replaceAll("\\.[^/\\\\]*$", ".tmm");
						}
						saveDataset((DatasetIF) objs[i], base, relative);
					}
				}
			}
		} catch (IOException e) {
		    // An I/O failure ends the loop, so the remaining children of this project are not
		    // saved.
		    log.fatal(e.getMessage(),e);
		}
	}

	/**
	 * データセットを保存
	 * 
	 * @param dataset
	 * @param base
	 * @param relative
	 */
	private void saveDataset(DatasetIF dataset, File base, String relative) {
		try {
			File file = new File(base, relative);
			// Skips a header that has already been written, for example when two projects share
			// one dataset.
			if(done.contains(file.getAbsolutePath())) return;
			done.add(file.getAbsolutePath());
					
			log.info("SAVE : " + file.getAbsolutePath());

			Document doc = null;
			NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();

			// The records file path comes from the filter's getPath applied to the header's path.
			// The GTM header stores only its file name.
			File filer = new File(filter.getPath(file.getAbsolutePath()));

			// A "tmm" suffix selects TMM.create; any other name gets a GTM header.
			if (file.getName().endsWith("tmm")) {
				doc = TMM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "NIHU TIMESPACE XML");
			} else {
				doc = GTM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "XML for HuTime", filer.getName());

			}

			saveXml(doc, file);

			Record[] records = dataset.getRecords();
			// The records file is tracked separately, so two headers that resolve to the same
			// records file write it only once.
			if (!done.contains(filer.getAbsolutePath())) {
				done.add(filer.getAbsolutePath());
				log.info("SAVE : " + filer.getAbsolutePath());
				byte[] xml = filter.write(records);
				saveBytedata(xml, filer);
			}

				
		} catch (IOException e) {
		    // Errors are logged, not thrown, so saveProject goes on with the next child.
		    log.fatal(e.getMessage(),e);
		} catch (RecordIOFilterException e) {
		    log.fatal(e.getMessage(),e);
		}
	}

	/**
	 * Replaces any existing file with the given bytes.
	 */
	private void saveBytedata(byte[] data, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/**
	 * Imple Saver
	 * 
	 * @param doc
	 * @param file
	 * @throws IOException 
	 */
	private  void saveXml(Document doc, File file) throws IOException {
		File parent = file.getParentFile();
		// Creates missing parent directories; if they cannot be created, the method returns
		// without writing anything.
		if(parent.exists() || parent.mkdirs()) {
			DOMImplementation domImpl = new DOMImplementationImpl();
			// Serialises through the DOM Level 3 Load and Save API of the Xerces implementation,
			// writing to the file's byte stream.
			DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
			LSOutput lsOutput = domImplLS.createLSOutput();
			LSSerializer lsSerializer = domImplLS.createLSSerializer();
			FileOutputStream fos = new FileOutputStream(file);
			lsOutput.setByteStream(fos);
			lsSerializer.write(doc, lsOutput);
			fos.close();
		}
	}

}
