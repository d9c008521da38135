/*
 * Exports a dataset layer as an XML data file and, if the user asks, a GTM metadata file beside
 * it, doing the writing in a task run by a progress dialog. save packs the dataset, target
 * directory, file name and radio choice into a SaveDataset callable, submits it to the dialog and
 * waits on its future. The task calls saveDataset, which, when metadata is wanted, builds it with
 * GTM.createForSaveAs from a cloned DOM and writes it with saveFile, then has
 * NIHUTimeSpaceXmlIOFilter turn the records into bytes. getJPanel must have built the options
 * panel before save runs, because save reads the radio button field it fills.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.ExportPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.GTM;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class GTMXMLSave extends ExportPlugin {

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(GTMXMLSave.class);
    /**
     * Localized texts for this plugin come from this manager, chosen by the application locale
     * when the class is initialized.
     */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(GTMXMLSave.class, T2Map.LOCALE);
    private JPanel jPanel = null;
    private JLabel jTextPane = null;
    /**
     * The "yes" choice, selected by default; its state at save time decides whether the metadata
     * file is written.
     */
    private JRadioButton jRadioButton = null;
    private JRadioButton jRadioButton1 = null;

    /**
     * レイヤをファイルに保存する.
     *
     * @param data
     *            保存するレイヤ
     * @param file
     *            保存先
     */
    @Override
    public void save(final Object data, final File file) {
        if (data instanceof DatasetIF) {
            DatasetIF dataset = (DatasetIF) data;
            // The root of the parent component must be a Frame; it owns both the progress dialog
            // and the error message dialog.
            Frame dparent = (Frame) SwingUtilities.getRoot(getParentComponent());
            String title = rmgr.getString("progress.title");
            String message = rmgr.format("progress.message", file.getAbsolutePath());
            T2MapProgressBarDialog<Object> progressBar = new T2MapProgressBarDialog<Object>(dparent, true, title,
                    message);
            // Reading jRadioButton here needs getJPanel to have run first; only the directory and
            // the bare name go to the task, which derives the file names from the name.
            Callable<Object> callable = new SaveDataset(dataset, file.getParentFile(), file.getName(),
                    jRadioButton.isSelected());
            // The task is submitted before the dialog is shown, and the cast relies on submit
            // returning a FutureTask.
            FutureTask<Object> future = (FutureTask<Object>) progressBar.submit(callable);
            progressBar.setVisible(true);
            try {
                // Cancellation and interruption are logged or ignored, and a task failure is also
                // shown to the user. Nothing is rethrown, so save always returns normally.
                future.get();
            } catch (CancellationException cex) {
                // キャンセルされた
            } catch (InterruptedException e) {
                log.fatal(e.getMessage(), e);
            } catch (ExecutionException e) {
                log.fatal(e.getMessage(), e);
                // String.valueOf shows the cause's class name followed by its message, if any, so
                // the user sees what kind of failure happened.
                JOptionPane.showMessageDialog(dparent, String.valueOf(e.getCause()), title,
                        JOptionPane.ERROR_MESSAGE);
            }
            try {
                // The application properties are stored once the wait ends, whatever the outcome
                // of the export; a failure to store is only logged.
                T2Map.properties.store();
            } catch (FileNotFoundException e) {
                log.fatal(e.getMessage(), e);
            } catch (IOException e) {
                log.fatal(e.getMessage(), e);
            }
        } else {
            log.fatal("エクスポートするオブジェクトがDatasetではありません。");
        }
    }

    /**
     * Callable run by the progress dialog; it carries values captured on the calling thread, and
     * its result, the dataset, is not used by save.
     */
    private class SaveDataset implements Callable<Object> {
        private DatasetIF dataset;
        private File base;
        private String fileName;
        private boolean saveMetadata;

        public SaveDataset(DatasetIF dataset, File base, String relative, boolean saveMetadata) {
            this.dataset = dataset;
            this.base = base;
            this.fileName = relative;
            this.saveMetadata = saveMetadata;
        }

        @Override
        public Object call() throws Exception {
            saveDataset(dataset, base, fileName, saveMetadata);
            return dataset;
        }
    }

    private void saveDataset(DatasetIF dataset, File base, String fileName, boolean saveMetadata)
            throws RecordIOFilterException {
        boolean doit = true;
        if (doit) {
            // Every ".xml" in the chosen name becomes ".gtm", e.g. "roads.xml" gives "roads.gtm";
            // a name without ".xml" stays as it is.
            String metadataFileName = fileName.replace(".xml", ".gtm");

            File file = new File(base, metadataFileName);
            log.info("SAVE : " + file.getAbsolutePath());
            try {
                if (saveMetadata) {
                    // The metadata document is built only when it will be saved, from a copy of
                    // the layer's metadata, so the layer keeps naming its own files.
                    Document own = dataset.getDomDataset();
                    dataset.setDomDataset((Document) own.cloneNode(true));
                    // createForSaveAs works on the clone set just above and receives the metadata
                    // file name together with the format label.
                    Document doc = GTM.createForSaveAs(dataset.getTitle(), dataset.getLayerType(), dataset,
                            "NIHU TIMESPACE XML", metadataFileName);
                    dataset.setDomDataset(own);
                    // The metadata file is written before the records, and saveFile creates its
                    // parent directory when missing.
                    saveFile(doc, file);
                }

                {
                    Record[] records = dataset.getRecords();
                    NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
                    // The data path comes from the filter's getPath applied to the metadata path,
                    // not directly from the name the user typed.
                    file = new File(filter.getPath(file.getAbsolutePath()));
                    if (doit) {
                        log.info("SAVE : " + file.getAbsolutePath());
                        // The whole XML output is held in memory as one byte array before writing;
                        // unlike the CSV export, no encoding is set on this filter.
                        byte[] csv = filter.write(records);
                        saveBytedata(csv, file);
                    }
                }
            } catch (IOException e) {
                log.fatal(e.getMessage(), e);
                // Wrapping IO failures keeps RecordIOFilterException the only checked exception
                // leaving the task; save receives it as the cause of an ExecutionException.
                throw new RecordIOFilterException(e.getMessage(), e);
            } catch (RecordIOFilterException e) {
                log.fatal(e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * バイトデータをファイルに保存する
     *
     * @param data
     *            保存するバイトデータ
     * @param file
     *            保存先
     * @throws IOException
     */
    private void saveBytedata(byte[] data, File file) throws IOException {
        // Creates or overwrites the file; unlike saveFile it makes no parent directories.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        out.write(data);
        out.close();
    }

    /**
     * Dom型のドキュメントをファイルに保存する.
     *
     * @param doc
     *            保存するdomドキュメント
     * @param file
     *            保存先
     * @throws IOException
     */
    private void saveFile(Document doc, File file) throws IOException {
        File parent = file.getParentFile();
        // A missing parent directory is created first; if that fails, the document is skipped with
        // no error.
        if (parent.exists() || parent.mkdirs()) {
            DOMImplementation domImpl = new DOMImplementationImpl();
            // The Xerces DOM implementation supplies the DOM Level 3 Load and Save feature, used
            // to get a serializer writing to the raw file stream.
            DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
            LSOutput lsOutput = domImplLS.createLSOutput();
            LSSerializer lsSerializer = domImplLS.createLSSerializer();
            FileOutputStream fos = new FileOutputStream(file);
            lsOutput.setByteStream(fos);
            lsSerializer.write(doc, lsOutput);
            fos.close();
        }
    }

    /**
     * This method initializes jPanel
     *
     * @return javax.swing.JPanel
     */
    @Override
    public JPanel getJPanel() {
        // Built once; later calls return the same panel, so the radio choice carries over between
        // saves.
        if (jPanel == null) {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.ipadx = 15;
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.gridy = 1;
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 2;
            gridBagConstraints3.gridwidth = 2;
            gridBagConstraints3.fill = GridBagConstraints.BOTH;
            GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
            gridBagConstraints4.gridx = 0;
            gridBagConstraints4.gridy = 3;
            gridBagConstraints4.gridwidth = 2;
            gridBagConstraints4.fill = GridBagConstraints.BOTH;
            jPanel = new JPanel();
            jPanel.setLayout(new GridBagLayout());
            // The description label takes row 0 across both columns, and the two radio buttons
            // share row 1.
            jPanel.add(getJLabel(), gridBagConstraints);
            JRadioButton jRadioButton = getJRadioButton();
            JRadioButton jRadioButton1 = getJRadioButton1();
            ButtonGroup group = new ButtonGroup();
            // "Yes" is the default here, so metadata is written unless the user picks "no".
            jRadioButton.setSelected(true);
            group.add(jRadioButton);
            group.add(jRadioButton1);
            jPanel.add(jRadioButton, gridBagConstraints1);
            jPanel.add(jRadioButton1, gridBagConstraints2);
        }

        return jPanel;
    }

    /**
     * This method initializes jTextPane
     *
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel() {
        if (jTextPane == null) {
            jTextPane = new JLabel();
            // The label text is formatted with the type name "gtm" from getDatasetType.
            jTextPane.setText(rmgr.format("tmmfile.output.title", getDatasetType()));
            jTextPane.setBackground(new Color(0, 0, 0, 0));
        }
        return jTextPane;
    }

    private String getDatasetType() {
        return "gtm";
    }

    /**
     * This method initializes jRadioButton
     *
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getJRadioButton() {
        if (jRadioButton == null) {
            jRadioButton = new JRadioButton();
            jRadioButton.setText(rmgr.getString("tmmfile.output.yes"));
        }
        return jRadioButton;
    }

    /**
     * This method initializes jRadioButton1
     *
     * @return javax.swing.JRadioButton
     */
    private JRadioButton getJRadioButton1() {
        if (jRadioButton1 == null) {
            jRadioButton1 = new JRadioButton();
            jRadioButton1.setText(rmgr.getString("tmmfile.output.no"));
        }
        return jRadioButton1;
    }

    @Override
    public ExtensionFileFilter getExtensionFileFilter() {
        // The chooser filter is built from the "file.filter" resource entry.
        return new ExtensionFileFilter(rmgr.getString("file.filter"));
    }
}
