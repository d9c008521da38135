/*
 * Writes projects (.gts or .tms) and datasets (.gtm or .tmm metadata plus a record XML file) to
 * disk from the DOM documents the project and dataset objects hold, walking each project's child
 * nodes recursively. Overwrite saves write back to each item's own absolute path and offer to copy
 * remote (http/https) children next to the parent. First saves and Save As pick a target through a
 * chooser, then run the recursive save as a task behind a progress dialog. The instance-wide done
 * list records every absolute path already handled, so each path is written at most once for the
 * life of the instance, and yesAll carries a "yes to all" overwrite answer into later prompts.
 * Save As renames clashing sibling files with a "(n)" suffix and uses a SHA-256 digest of a child
 * project's XML tree to reuse one directory for identical subtrees.
 */
package jp.dalrivex.gttime.plugin.io;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapMenuBar;
import jp.dalrivex.gttime.T2MapProgressBarDialog;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.ExportPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.RecordIOFilterException;
import jp.dalrivex.gttime.plugin.SavePlugin;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.ExtensionFileSaveChooser;
import jp.dalrivex.gttime.utility.GTM;
import jp.dalrivex.gttime.utility.TMM;
import jp.dalrivex.gttime.utility.Utilities;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * ファイル出力処理プラグイン.
 */
public class FileSavePlugin extends SavePlugin {
    /** ロガー. */
    private static Log log = LogFactory.getLog(FileSavePlugin.class);

    /** リソース. */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(FileSavePlugin.class, T2Map.LOCALE);
    /**
     * Resource manager keyed to the menu bar class, used here only to title the migration alert
     * with the menu's save label.
     */
    private static PluginResourceManager rmgrmb = PluginResourceManager.getManager(T2MapMenuBar.class, T2Map.LOCALE);

    /** T2Map. */
    private T2Map t2map = null;

    /** 既に保存処理を行ったファイルのパスのリスト. */
    private ArrayList<String> done = new ArrayList<String>();

    /**
     * GTMファイルを保存します。内部でXMLとレコードデータを保存します。
     * @param t2map T2Mapのインスタンス
     * @param dataset 対象となるデータセット
     */
    @Override
    public void save(T2Map t2map, DatasetIF dataset) {
        // Chooses one of three paths. If a file exists at the absolute path, it is overwritten in
        // place. If there is an absolute path but no file yet, the migration alert is shown for
        // non-URL paths and the dataset is written there too. With no absolute path, a dataset
        // without a parent project gets the export chooser; otherwise it is saved relative to the
        // parent project's directory.
        log.debug("save gtm.");

        log.debug("---------------------------------------------------------------> " + dataset.getPath());
        log.debug("---------------------------------------------------------------:> " + dataset.getAbsolutePath());
        try {
            XMLUtil.printXml(dataset.getDomDataset());

            if (dataset.getAbsolutePath() != null) {
                // A URL string names no local file, so remote datasets also reach the else branch.
                if (new File(dataset.getAbsolutePath()).exists()) {
                    // save over write
                    saveOverWriteDataset(dataset, dataset.getAbsolutePath());
                } else {
                    // new save
                    String p = dataset.getAbsolutePath().toLowerCase();
                    if (!p.startsWith("http://") && !p.startsWith("https://")) {
                        showSaveNewMetadataAlert(rmgr.getString("alert.tmm.to.gtm"));
                    }
                    // The alert only informs; the same overwrite save follows whether or not it
                    // was shown.
                    saveOverWriteDataset(dataset, dataset.getAbsolutePath());
                }
            } else {
                // info. save gtm.
                if (parentProject == null) {
                    // new dataset.
                    showSaveAsDataset(dataset);
                } else {
                    // existence parent project.
                    saveDataset(dataset, new File(parentProject.getAbsolutePath()).getParentFile(), dataset.getPath());
                }
            }
        } catch (IOException ioe) {
            // IO failures are logged and not passed on to the caller, which cannot tell that the
            // save failed.
            log.error(ioe.getMessage(), ioe);
        }
    }

    /**
     * 初めてGTMを保存する場合に呼ばれます。
     * @param dataset 対象となるデータセット
     */
    private void showSaveAsDataset(DatasetIF dataset) {
        // Builds one ExportPlugin for each registered "ExportSavePlugin" entry. A plugin that
        // fails to instantiate is reported through procError and left out, so the chooser offers
        // only the plugins that loaded.
        PluginManager pluginManager = T2Map.getPluginManager();
        ArrayList<Hashtable<String, String>> plugins = pluginManager.getPlugins("ExportSavePlugin");
        ArrayList<ExportPlugin> ps = new ArrayList<ExportPlugin>();
        for (int i = 0; i < plugins.size(); i++) {
            // 出力プラグインの設定
            try {
                ExportPlugin plugin = (ExportPlugin) pluginManager.newInstance(plugins.get(i).get("class"));
                plugin.init(t2map, pluginManager);
                ps.add(plugin);
            } catch (PluginManagerException e) {
                t2map.procError(e);
            }
        }

        String currentDirPath = T2Map.properties.getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR");
        // The default name is the current directory plus the dataset path with its last four
        // characters cut, e.g. "layer.gtm" becomes "<dir>/layer"; the path needs at least four
        // characters.
        String path = currentDirPath + File.separator
                + dataset.getPath().substring(0, dataset.getPath().length() - 4);

        ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(path);

        // Each plugin's filter is set in turn, so the filter set last is the one selected when the
        // dialog opens, and its panel (or an empty panel) becomes the accessory. The listener is
        // added only after this loop, so these calls do not trigger it.
        for (int index = 0; index < ps.size(); index++) {
            ExportPlugin plugin = ps.get(index);
            chooser.setFileFilter(plugin.getExtensionFileFilter());
            JPanel panel = plugin.getJPanel();
            if (panel != null) {
                chooser.setAccessory(panel);
            } else {
                chooser.setAccessory(new JPanel());
            }
        }

        // Whenever the user switches filter, the accessory is replaced by the panel of the plugin
        // whose filter description matches the new filter. Matching is by description, not by
        // identity, so plugins with equal descriptions are all applied in list order and the last
        // one's panel remains.
        chooser.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                String prop = evt.getPropertyName();
                if (JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(prop)) {
                    Object o = evt.getNewValue();
                    // A cleared filter, or one that is not an ExtensionFileFilter, leaves the
                    // current accessory in place.
                    if (o == null || !(o instanceof ExtensionFileFilter)) return;

                    ExtensionFileFilter f = (ExtensionFileFilter) evt.getNewValue();

                    for (int i = 0; i < ps.size(); i++) {
                        ExportPlugin plugin = ps.get(i);
                        if (plugin.getExtensionFileFilter().getDescription().equals(f.getDescription())) {
                            JPanel panel = plugin.getJPanel();
                            if (panel != null) {
                                chooser.setAccessory(panel);
                            } else {
                                chooser.setAccessory(new JPanel());
                            }
                            // updateUI refreshes the freshly set accessory so it is drawn in the
                            // current look and feel.
                            chooser.getAccessory().updateUI();
                        }
                    }
                }
            }
        });

        // showSaveDialog blocks until the user approves or cancels, and returns which of the two
        // happened.
        int returnVal = chooser.showSaveDialog(t2map);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // The plugin is found again by the selected filter's description and initialised once
            // more before its save; if no plugin's description matches, nothing is written. Only
            // the first match is used because of the break.
            String ext = chooser.getFileFilter().getDescription();
            for (int index = 0; index < ps.size(); index++) {
                if (ps.get(index).getExtensionFileFilter().getDescription().equals(ext)) {
                    ExportPlugin plugin = ps.get(index);
                    plugin.init(t2map, pluginManager);
                    plugin.save(dataset, chooser.getSelectedFile());
                    break;
                }
            }
        } else {
            // Only a cancelled dialog stores the browsed directory as the current directory; an
            // approved save does not update it here.
            T2Map.properties.setProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR", chooser.getCurrentDirectory().toString());
        }
        // Resets a global UIManager default, so the value applies to every file chooser created
        // afterwards, not only this one.
        UIManager.put("FileChooser.readOnly", Boolean.FALSE);
    }

    /**
     * 新しいメタデータ保存に移行する旨のメッセージを表示します。
     * @param message 表示するメッセージ文字列
     */
    private void showSaveNewMetadataAlert(String message) {
        // The alert appears only while the SHOW_ALERT_ON_SAVE property reads false. The checkbox
        // value written back decides later saves: ticking it stores true, which suppresses the
        // alert from then on.
        if (!T2Map.properties.getBoolean("jp.dalrivex.gttime.T2Map.SHOW_ALERT_ON_SAVE")) {
            JCheckBox cb = new JCheckBox(rmgr.getString("alert.switch.off"));
            Object[] option = {message, cb};
            JOptionPane.showMessageDialog(t2map, option, rmgrmb.getString("menu.file.save"),
                    JOptionPane.WARNING_MESSAGE);

            // Stored as the string "true" or "false" so that getBoolean can read it back; it
            // reaches disk only when properties.store() runs, as it does at the end of both
            // chooser-based project saves.
            T2Map.properties.put("jp.dalrivex.gttime.T2Map.SHOW_ALERT_ON_SAVE", Boolean.toString(cb.isSelected()));
        }
    }

    /** 親プロジェクトファイルです。 */
    private ProjectIF parentProject = null;

    /**
     * GTSファイルを保存します。内部で新しく作られたディレクトリ、GTSファイル、TMSファイルといった生産されたファイル一式を保存します。<br>
     * 親子関係からTMS、GTSをすべて保存する場合もこのメソッドを使用して保存します。
     * @param t2map T2Mapのインスタンス
     * @param project 対象となるプロジェクト
     */
    @Override
    public void save(T2Map t2map, ProjectIF project) {
        // Mirrors the dataset save. An existing file is overwritten; an absolute path with no file
        // shows the TMS-to-GTS alert and is then written; with no absolute path, a project without
        // a parent goes through the chooser and otherwise is saved beside the parent. Unlike the
        // dataset branch, the alert here is not skipped for URL paths.
        log.debug("save gts.");

        log.debug("=========================================> " + project.getPath());
        log.debug("=========================================:> " + project.getAbsolutePath());

        try {
            XMLUtil.printXml(project.getDomProject());

            if (project.getAbsolutePath() != null) {
                // 既読込みファイルの場合は上書き保存
                if (new File(project.getAbsolutePath()).exists()) {
                    // overwrite
                    saveOverWriteProject(project, project.getAbsolutePath());
                } else {
                    // TMS to GTS
                    showSaveNewMetadataAlert(rmgr.getString("alert.tms.to.gts"));
                    saveOverWriteProject(project, project.getAbsolutePath());
                }
            } else {
                // 新規のプロジェクトファイル
                if (parentProject == null) {
                    // new project
                    saveAsForOverWriteSave(t2map, project);
                    // saveAsForOverWriteSave waits on the save task with f.get() and sets the
                    // absolute path through SaveAsProject, so on an approved save the title
                    // already shows the newly written path.
                    t2map.setTitle(T2Map.APPLICATION_NAME + ":" + project.getAbsolutePath());
                } else {
                    // save child project
                    saveProject(project, new File(parentProject.getAbsolutePath()).getParentFile(), project.getPath());
                }
            }
        } catch (IOException ioe) {
            log.error(ioe.getMessage(), ioe);
        }
    }

    /**
     * リモートのファイルを上書き保存を防ぐために通知します。
     * @param title ファイルのタイトル
     * @param url ファイルのURL文字列
     * @param path ファイルの保存先文字列
     * @return dialog#showConfirmDialog()のOPTIONの値
     */
    private int saveRemoteFile(String title, String url, String path) {
        // Defaults to YES, so when the always-save property is true the remote copy proceeds
        // without asking.
        int option = JOptionPane.YES_OPTION;

        // 常に保存する設定でない場合は確認する
        if (!T2Map.properties.getBoolean("jp.dalrivex.gttime.T2Map.SAVE_REMOTE_FILE_ALWAYS")) {
            String dtitle = rmgr.getString("title.save.remote.file");
            // Fills the {TITLE}, {URL} and {PATH} placeholders of the localized template. Every
            // occurrence is replaced, so a template may use each one more than once.
            String message = rmgr.getString("alert.save.remote.file").replace("{TITLE}", title).replace("{URL}", url)
                    .replace("{PATH}", path);

            JCheckBox cb = new JCheckBox(rmgr.getString("save.remote.faile.always"));
            Object[] options = {message, cb};
            // Closing the dialog returns CLOSED_OPTION; callers act only on YES_OPTION, so closing
            // it skips the copy just like No.
            option = JOptionPane.showConfirmDialog(t2map, options, dtitle, JOptionPane.YES_NO_OPTION);

            // The checkbox value is stored whatever the answer, so ticking it and answering No
            // still makes later remote copies proceed without asking.
            T2Map.properties.put("jp.dalrivex.gttime.T2Map.SAVE_REMOTE_FILE_ALWAYS", Boolean.toString(cb.isSelected()));
        }

        return option;
    }

    /**
     * GTSファイルを保存します。内部で新しく作られたディレクトリ、GTSファイル、TMSファイルといった生産されたファイル一式を保存します。<br>
     * 親子関係からTMS、GTSをすべて保存する場合もこのメソッドを使用して保存します。
     * @param project 対象となるプロジェクト
     * @param path ファイルパス
     */
    private void saveOverWriteProject(ProjectIF project, String path) {
        // Writes the project back to its own absolute path. A file already in done is skipped,
        // which also stops the recursion when the same project is reached twice through the tree.
        // Children are saved first and the project's own DOM last, so any links rewritten for
        // local copies of remote children are included in the written file.
        File file = new File(project.getAbsolutePath());

        if (!done.contains(file.getAbsolutePath())) {
            done.add(file.getAbsolutePath());

            log.info("SAVE : " + file.getAbsolutePath());

            Document doc = project.getDomProject();

            try {
                // Node order is used as the index of the resourceFileName element to rewrite, so
                // the i-th node must match the i-th such element in the document.
                Object[] objs = project.getNodes();
                if (objs != null) {
                    for (int i = 0; i < objs.length; i++) {
                        // 子プロジェクトは別途ファイルに出力
                        if (objs[i] instanceof ProjectIF) {
                            ProjectIF p = (ProjectIF) objs[i];

                            // プロジェクトのファイル保存
                            String pt = p.getPath();
                            // A remote child project is copied to <parentDir>/<title>/<title>.gts,
                            // e.g. parent /data/a.gts and title "River" give
                            // /data/River/River.gts; local children go back through save and so
                            // through the done guard.
                            if (pt.startsWith("http://") || pt.startsWith("https://")) {
                                // リモートメタファイルの保存

                                String title = Utilities.escapeFileName(p.getTitle().trim());
                                // escapeFileName may leave nothing usable (e.g. a blank title), so
                                // NO_TITLE keeps the directory and file names non-empty.
                                title = (title.equals("")) ? "NO_TITLE" : title;

                                String fname = title + ".gts";

                                File base = new File(file.getParentFile(), title);

                                String np = base.getAbsolutePath() + "/" + fname;

                                int option = saveRemoteFile(title, pt, np);

                                // On YES, the parent's link is rewritten first, then the child is
                                // written, then the child's in-memory paths move to the local
                                // copy. On No, nothing is written for the child and it keeps its
                                // URL.
                                if (option == JOptionPane.YES_OPTION) {
                                    // ローカルに保存し、パスを差し替える
                                    updateProjectFile(doc, i, np);

                                    // saveProject may still ask before overwriting if the target
                                    // already exists, because done is never empty at this point.
                                    saveProject(p, base, fname);

                                    p.setPath(np);
                                    p.setAbsolutePath(np);
                                }

                            } else {
                                // ローカルファイルの保存
                                save(t2map, p);
                            }
                        } else if (objs[i] instanceof DatasetIF) {
                            DatasetIF d = (DatasetIF) objs[i];

                            String pt = d.getPath();

                            // Same handling as for remote child projects, but the copy becomes
                            // <parentDir>/<title>/<title>.gtm and is written by saveDataset, which
                            // rebuilds its metadata from the dataset.
                            if (pt.startsWith("http://") || pt.startsWith("https://")) {
                                // リモートメタファイルの保存

                                String title = Utilities.escapeFileName(d.getTitle().trim());
                                title = (title.equals("")) ? "NO_TITLE" : title;

                                String fname = title + ".gtm";

                                File base = new File(file.getParentFile(), title);

                                String np = base.getAbsolutePath() + "/" + fname;

                                int option = saveRemoteFile(title, pt, np);

                                if (option == JOptionPane.YES_OPTION) {
                                    // ローカルに保存し、パスを差し替える
                                    updateProjectFile(doc, i, np);

                                    saveDataset(d, base, fname);

                                    d.setPath(np);
                                    d.setAbsolutePath(np);
                                }
                            } else {
                                // ローカルファイルの保存
                                save(t2map, d);
                            }
                        }
                    }
                }

                // GTSの保存
                saveXml(doc, file);
            } catch (IOException ioe) {
                // Child saves catch their own IO errors, so only the final write of this project's
                // file fails here; its path is already in done.
                log.fatal(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * GTMファイルを保存します。内部でXMLとレコードデータを保存します。
     * @param dataset 対象となるデータセット
     * @param path ファイルのパス
     */
    private void saveOverWriteDataset(DatasetIF dataset, String path) {
        // Writes the dataset's held DOM back to its absolute path. If the record file is remote
        // and the user agrees, the records are first written locally beside the metadata as
        // <title>.xml and the DOM's filename element is pointed at that name.
        try {
            File file = new File(dataset.getAbsolutePath());

            if (!done.contains(file.getAbsolutePath())) {
                done.add(file.getAbsolutePath());

                log.info("SAVE Dataset : " + file.getAbsolutePath());

                Document doc = dataset.getDomDataset();

                // リモートのレコードファイルの保存
                String recordPath = dataset.getRecordPath();
                // The record path must not be null, because startsWith is called on it directly.
                if (recordPath.startsWith("http://") || recordPath.startsWith("https://")) {
                    String title = Utilities.escapeFileName(dataset.getTitle().trim());
                    title = (title.equals("")) ? "NO_TITLE" : title;

                    String fname = title + ".xml";

                    // E.g. metadata /data/layer.gtm with title "Sites" puts the records at
                    // /data/Sites.xml.
                    String filePath = file.getParentFile().getAbsolutePath() + "/" + fname;

                    int option = saveRemoteFile(title, recordPath, filePath);

                    if (option == JOptionPane.YES_OPTION) {
                        // Two datasets with the same title in one directory resolve to the same
                        // record path. The second one's records are not written, yet its metadata
                        // still names that file.
                        if (!done.contains(filePath)) {
                            done.add(filePath);

                            log.info("SAVE : " + filePath);

                            NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
                            // The records are serialized to bytes by the same filter used for
                            // local record files and written without any overwrite prompt.
                            byte[] xml = filter.write(dataset.getRecords());
                            saveBytedata(xml, new File(filePath));
                        }

                        try {
                            XPathFactory factory = XPathFactory.newInstance();
                            XPath xpath = factory.newXPath();
                            xpath.setNamespaceContext(XMLUtil.getGtsNsContext());
                            // The document must hold this element under the gts namespace context.
                            // It gets the bare file name, relative to the metadata file's
                            // directory.
                            XPathExpression expr = xpath.compile("/gt:gtm/gt:resource/gt:filename");
                            Element e = (Element) expr.evaluate(doc, XPathConstants.NODE);
                            e.setTextContent(fname);
                        } catch (XPathExpressionException pathex) {
                            log.fatal("not valid xpath.", pathex);
                        }
                    }
                }

                // メタデータの保存
                saveXml(doc, file);
            }
        } catch (IOException ioe) {
            // Either failure ends the save with a log entry. If writing the records fails, the
            // metadata is not written either, because saveBytedata throws before saveXml runs.
            log.fatal(ioe.getMessage(), ioe);
        } catch (RecordIOFilterException rifioe) {
            log.fatal(rifioe.getMessage(), rifioe);
        }
    }

    /**
     * 新規のGTSファイルの保存先を選択して保存処理を行います。
     * @param t2map T2Mapのインスタンス
     * @param project 対象となるプロジェクト
     */
    public void saveAsForOverWriteSave(T2Map t2map, ProjectIF project) {
        // Used for the first save of a project that has no file yet. The task is built with
        // needSetAbsolutepath true, so the project and its children are repointed at the files
        // written; otherwise it matches saveAs step for step.
        if (project != null) {
            // set t2map.
            this.t2map = t2map;

            // The suggested name is the current directory plus the raw project title; the chooser
            // adds the gts and tms filters.
            ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(T2Map.properties
                    .getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR")
                    + File.separator + project.getTitle());
            chooser.addChoosableFileFilter(new ExtensionFileFilter("gts"));
            chooser.addChoosableFileFilter(new ExtensionFileFilter("tms"));
            int returnVal = chooser.showSaveDialog(SwingUtilities.getRoot(t2map));
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();

                Frame frame = (Frame) SwingUtilities.getRoot(t2map);
                String title = rmgr.getString("progress.title");
                String message = rmgr.format("progress.message", file.getAbsolutePath());

                T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title,
                        message);

                // The selected file is split into its directory and file name, e.g.
                // /data/out/proj.gts gives base /data/out and relative proj.gts. TMS output is
                // chosen later only if that name ends in "tms".
                Callable<Object> callable = new SaveAsProject(project, file.getParentFile(), file.getName(), true);

                // The cast assumes the dialog's submit returns a FutureTask; the unchecked warning
                // comes from the generic cast.
                @SuppressWarnings("unchecked")
                FutureTask<Object> f = (FutureTask<Object>) progress.submit(callable);

                // The task is submitted before the dialog is shown, so the save may already be
                // running when the dialog appears.
                progress.setVisible(true);

                try {
                    // タスクの終了を待つ
                    f.get();
                } catch (CancellationException cancel) {
                    // キャンセルボタン押下時にはこのエラーが発生する
                } catch (InterruptedException intetexp) {
                    log.fatal(intetexp.getMessage(), intetexp);
                } catch (ExecutionException execexp) {
                    log.fatal(execexp.getMessage(), execexp);
                }
            } else {
                // Only a cancelled chooser updates the current directory property.
                T2Map.properties.setProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR", chooser.getCurrentDirectory().toString());
            }
            try {
                // store() runs after both approve and cancel, which also persists the alert
                // checkbox values put earlier.
                T2Map.properties.store();
            } catch (FileNotFoundException fne) {
                log.fatal(fne.getMessage(), fne);
            } catch (IOException ioe) {
                log.fatal(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * プロジェクトの別名保存ファイル作成処理を行います。
     * @param t2map T2Mapのインスタンス
     * @param project 対象となるプロジェクト
     */
    @Override
    public void saveAs(T2Map t2map, ProjectIF project) {
        // Save As with needSetAbsolutepath false: saveAsProject edits deep copies of the DOMs, and
        // the in-memory project and its children keep their current paths.
        if (project != null) {
            // set t2map.
            this.t2map = t2map;

            ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser(T2Map.properties
                    .getProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR")
                    + File.separator + project.getTitle());
            chooser.addChoosableFileFilter(new ExtensionFileFilter("gts"));
            chooser.addChoosableFileFilter(new ExtensionFileFilter("tms"));
            int returnVal = chooser.showSaveDialog(SwingUtilities.getRoot(t2map));

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();

                Frame frame = (Frame) SwingUtilities.getRoot(t2map);
                String title = rmgr.getString("progress.title");
                String message = rmgr.format("progress.message", file.getAbsolutePath());

                T2MapProgressBarDialog<Object> progress = new T2MapProgressBarDialog<Object>(frame, true, title,
                        message);

                // false keeps the project's absolute path unchanged, so the open project still
                // refers to its original file after the copy is written.
                Callable<Object> callable = new SaveAsProject(project, file.getParentFile(), file.getName(), false);

                @SuppressWarnings("unchecked")
                FutureTask<Object> f = (FutureTask<Object>) progress.submit(callable);

                progress.setVisible(true);

                try {
                    // タスクの終了を待つ
                    f.get();
                } catch (CancellationException cancel) {
                    // キャンセルボタン押下時にはこのエラーが発生する
                } catch (InterruptedException intetexp) {
                    log.fatal(intetexp.getMessage(), intetexp);
                } catch (ExecutionException execexp) {
                    log.fatal(execexp.getMessage(), execexp);
                }
            } else {
                T2Map.properties.setProperty("jp.dalrivex.gttime.T2Map.CURRENT_DIR", chooser.getCurrentDirectory().toString());
            }
            try {
                T2Map.properties.store();
            } catch (FileNotFoundException fne) {
                log.fatal(fne.getMessage(), fne);
            } catch (IOException ioe) {
                log.fatal(ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * GTSファイルを保存します。内部で新しく作られたディレクトリ、GTSファイル、TMSファイルといった生産されたファイル一式を保存します。
     * @param project 対象となるプロジェクト
     * @param base 相対パスの基準となるベースパス
     * @param relative 相対パス
     */
    private void saveProject(ProjectIF project, File base, String relative) {
        // 未保存のプロジェクトの期間の更新
        if (project.getAbsolutePath() == null) {
            // Only a never-saved project gets its begin and end elements filled from its records
            // before writing.
            setPeriod(project);
        }

        boolean doit = true;

        File file = new File(base, relative);

        if (!done.contains(file.getAbsolutePath())) {
            done.add(file.getAbsolutePath());

            // done is never cleared, so only the first file this instance ever handles skips the
            // overwrite prompt; every later file that already exists is asked about.
            if (done.size() > 1 && file.exists()) {
                doit = doOverWrite(file);
            } else {
                doit = true;
            }

            if (doit) {

                log.info("SAVE : " + file.getAbsolutePath());

                boolean isTms = false;
                // The test is case-sensitive and ignores the dot: "a.tms" matches, "a.TMS" does
                // not.
                if (file.getName().endsWith("tms")) {
                    isTms = true;
                }

                Document doc = project.getDomProject();

                try {
                    // データファイルの保存
                    Object[] objs = project.getNodes();
                    if (objs != null) {
                        for (int i = 0; i < objs.length; i++) {
                            // 子プロジェクトは別途ファイルに出力
                            if (objs[i] instanceof ProjectIF) {
                                ProjectIF p = (ProjectIF) objs[i];

                                // base and relative are reused as per-child variables. file was
                                // fixed before the loop, so the parent's own target is unaffected.
                                String path = p.getPath();

                                // 子プロジェクトのパスが絶対パスの場合は、ベースパスを書き変える
                                File cpf = new File(path);
                                // An absolute child path is written where it points, e.g.
                                // /x/y/c.gts gives base /x/y and relative c.gts. A relative one
                                // such as sub/c.gts is resolved against the parent file's
                                // directory.
                                if (cpf.isAbsolute()) {
                                    base = cpf.getParentFile();
                                    relative = cpf.getName();
                                } else {
                                    base = file.getParentFile();
                                    relative = path;
                                }

                                // ファイル拡張子をtmsに変更して保存する
                                if (isTms) {
                                    // Replaces everything from the first dot to the end: "c.gts"
                                    // becomes "c.tms", and "a.b.gts" becomes "a.tms" because the
                                    // match starts at the first dot.
                                    relative = relative.replaceAll("\\..+$", ".tms");
                                }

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

                                // ファイル拡張子をtmmに変更して保存する
                                if (isTms) {
                                    relative = relative.replaceAll("\\..+$", ".tmm");
                                }

                                // Datasets use the same base and relative resolution as child
                                // projects, with ".tmm" for TMS output.
                                saveDataset(d, base, relative);
                            }
                        }
                    }

                    // 更新したプロジェクトファイルを保存する
                    if (isTms) {
                        // ファイル拡張子をtmsの場合は、DOM構造を書き換えて保存する
                        saveXml(getTMSDocument(doc), file);
                    } else {
                        // The held DOM is written as it is. For a TMS target, getTMSDocument
                        // converts it first, and the project's own document stays in GTS form.
                        saveXml(doc, file);
                    }
                } catch (IOException ioe) {
                    log.fatal(ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * GTMファイルを保存します。内部でXMLとレコードデータを保存します。
     * @param dataset 対象となるデータセット
     * @param base 相対パスの基準となるベースパス
     * @param relative 相対パス
     */
    private void saveDataset(DatasetIF dataset, File base, String relative) {
        // Does not write the dataset's held DOM: the metadata is rebuilt by TMM.create for a name
        // ending in "tmm", and otherwise by GTM.create with the record file's name. The records
        // then go to the path the filter derives from the metadata path.
        try {
            boolean doit = true;

            File file = new File(base, relative);

            if (!done.contains(file.getAbsolutePath())) {
                done.add(file.getAbsolutePath());

                // ファイルが存在しない場合は無条件に保存を行う
                // ファイルが存在する場合は、上書きの確認を行う
                if (file.exists()) {
                    // Unlike saveProject, this prompt has no first-file exemption, so any existing
                    // metadata file is asked about.
                    doit = doOverWrite(file);
                }

                if (doit) {

                    log.info("SAVE Dataset : " + file.getAbsolutePath());

                    Document doc = null;

                    // メタデータファイルの保存
                    NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
                    // The record file's location comes from the filter's getPath applied to the
                    // metadata path, so it always sits where the filter expects to read it.
                    File filer = new File(filter.getPath(file.getAbsolutePath()));

                    if (file.getName().endsWith("tmm")) {
                        doc = TMM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "NIHU TIMESPACE XML");
                    } else {
                        doc = GTM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "XML for HuTime", filer
                                .getName());
                    }

                    saveXml(doc, file);

                    // レコードの保存
                    if (!done.contains(filer.getAbsolutePath())) {
                        done.add(filer.getAbsolutePath());

                        // ファイルが存在しない場合は無条件に保存を行う
                        // ファイルが存在する場合は、上書きの確認を行う
                        if (filer.exists()) {
                            // doit is asked again for the record file. If the record path is
                            // already in done from earlier in this instance, its records are not
                            // rewritten.
                            doit = doOverWrite(filer);
                        }

                        if (doit) {
                            log.debug("SAVE Records : " + filer.getAbsolutePath());

                            Record[] records = dataset.getRecords();

                            log.info("SAVE : " + filer.getAbsolutePath());

                            byte[] xml = filter.write(records);
                            saveBytedata(xml, filer);
                        }
                    }
                }
            }

        } catch (IOException ioe) {
            log.fatal(ioe.getMessage(), ioe);
        } catch (RecordIOFilterException rifioe) {
            log.fatal(rifioe.getMessage(), rifioe);
        }
    }

    /**
     * GTSファイルをTMSファイル形式に変換します。
     * @param gts GTSファイルを指すオブジェクト
     * @return 変換後のDocumentオブジェクト
     */
    private Document getTMSDocument(Document gts) {
        // Runs gts2tms.xsl, loaded from the classpath, over the GTS DOM into a new DOMResult; the
        // input document is not modified, and the stylesheet must be on the classpath.
        DOMResult res = null;
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            InputStream inXslt = getClass().getClassLoader().getResourceAsStream("gts2tms.xsl");
            Transformer transformer = factory.newTransformer(new StreamSource(inXslt));
            res = new DOMResult();
            transformer.transform(new DOMSource(gts), res);
        } catch (TransformerConfigurationException e) {
            log.fatal(e.getMessage(), e);
        } catch (TransformerException e) {
            log.fatal(e.getMessage(), e);
        }

        // A DOMResult created without a node holds the Document the transform built.
        return (Document) res.getNode();
    }

    /**
     * プロジェクト保存のためのCallableクラス。
     */
    private class SaveAsProject implements Callable<Object> {
        /** 保存するプロジェクトオブジェクト */
        private ProjectIF project = null;
        /** 保存時のベースパス */
        private File base = null;
        /** 保存時の相対パス */
        private String relative = null;
        /** プロジェクトに保存先の絶対パスを設定するかどうかのフラグ。 */
        private boolean needSetAbsolutepath = false;

        /**
         * コンストラクタ。
         * @param project 保存するプロジェクトオブジェクト
         * @param base 保存時のベースパス
         * @param relative 保存時の相対パス
         * @param needSetAbsolutepath プロジェクトに保存先の絶対パスを設定するかどうかのフラグ。
         */
        public SaveAsProject(ProjectIF project, File base, String relative, boolean needSetAbsolutepath) {
            this.project = project;
            this.base = base;
            this.relative = relative;
            this.needSetAbsolutepath = needSetAbsolutepath;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object call() throws Exception {
            // Runs inside the progress dialog's task. The project is returned as the Future's
            // value, but both callers only wait on it.
            saveAsProject(project, base, relative, needSetAbsolutepath);
            return project;
        }
    }

    /**
     * プロジェクトに含まれている最も古い記録サンプルの日時を自動検出してJULIAN通算日で返します。
     * 検出できなかった場合はnullを返します。
     * @param p 検出するプロジェクトオブジェクト
     * @return 検出できたJULIAN通算日。
     */
    private BigDecimal getRecordsBeginDate(ProjectIF p) {
        // Depth-first minimum: child projects recurse first, then this project's datasets give
        // their start datetimes. Null dates and datasets that throw DatasetException are skipped,
        // so the result is null only if none gives a date. E.g. child results 10 and 5 and a
        // dataset at 7 give 5.
        BigDecimal jdate = null;

        // 子プロジェクトを検索
        ProjectIF[] projects = p.getProjects();
        if (projects != null) {
            for (int i = 0; i < projects.length; i++) {
                BigDecimal date = getRecordsBeginDate(projects[i]);
                if (date != null && (jdate == null || date.compareTo(jdate) < 0)) {
                    jdate = date;
                }
            }
        }

        // データセットを検索
        DatasetIF[] datasets = p.getDatasets();
        if (datasets != null) {
            for (int i = 0; i < datasets.length; i++) {
                try {
                    BigDecimal date = datasets[i].getStartDatetime();
                    if (date != null) {
                        if (jdate == null) {
                            jdate = date;
                        } else if (date.compareTo(jdate) == -1) {
                            jdate = date;
                        }
                    }
                } catch (DatasetException datasetexp) {
                    log.error(datasetexp.getMessage(), datasetexp);
                }
            }
            // Both branches return the minimum found so far, so a project without datasets still
            // returns its children's result.
            return jdate;
        } else {
            return jdate;
        }
    }

    /**
     * プロジェクトに含まれている最も新しい記録サンプルの日時を自動検出してJULIAN通算日で返します。
     * 検出できなかった場合はnullを返します。
     * @param p 検出するプロジェクトオブジェクト
     * @return 検出できたJULIAN通算日。
     */
    private BigDecimal getRecordsEndDate(ProjectIF p) {
        // Mirror of getRecordsBeginDate: a depth-first maximum of the datasets' end datetimes,
        // where e.g. child results 10 and 5 and a dataset at 7 give 10.
        BigDecimal jdate = null;

        // 子プロジェクトを検索
        ProjectIF[] projects = p.getProjects();
        if (projects != null) {
            for (int i = 0; i < projects.length; i++) {
                BigDecimal date = getRecordsEndDate(projects[i]);
                if (date != null && (jdate == null || date.compareTo(jdate) > 0)) {
                    jdate = date;
                }
            }
        }

        // データセットを検索
        DatasetIF[] datasets = p.getDatasets();
        if (datasets != null) {
            for (int i = 0; i < datasets.length; i++) {
                try {
                    BigDecimal date = datasets[i].getEndDatetime();
                    if (date != null) {
                        if (jdate == null) {
                            jdate = date;
                        } else if (date.compareTo(jdate) == 1) {
                            jdate = date;
                        }
                    }
                } catch (DatasetException datasetexp) {
                    log.error(datasetexp.getMessage(), datasetexp);
                }
            }
            return jdate;
        } else {
            return jdate;
        }
    }

    /**
     * プロジェクトに含まれている最も古い記録サンプルと最も新しい記録サンプルの期間を自動検出してXML構造に設定します。
     * @param project プロジェクトオブジェクト
     */
    private void setPeriod(ProjectIF project) {
        // 最も古い記録サンプルを検索
        Document doc = project.getDomProject();
        // getElementsByTagNameNS searches the whole document in document order, so item(0) is the
        // first hgis begin element anywhere in the document, nested ones included.
        NodeList nl = doc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "begin");
        if (nl.getLength() > 0) {
            Element elem = (Element) nl.item(0);
            BigDecimal jdate = getRecordsBeginDate(project);
            if (jdate != null) {
                // Written as Gregorian text with the "Z" zone argument. If no records give a date,
                // the element keeps its old text.
                elem.setTextContent(JulianGregorianDate.toGregorian(jdate, "Z"));
            }
        }

        // 最も新しい記録サンプルを検索
        nl = doc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "end");
        if (nl.getLength() > 0) {
            Element elem = (Element) nl.item(0);
            BigDecimal jdate = getRecordsEndDate(project);
            if (jdate != null) {
                elem.setTextContent(JulianGregorianDate.toGregorian(jdate, "Z"));
            }
        }
    }

    /**
     * プロジェクトファイルを保存します。
     * @param project 対象となるプロジェクト
     * @param base 相対パスの基準となるベースパス
     * @param relative 相対パス
     * @param needSetAbsolutepath プロジェクトに保存先の絶対パスを設定するかどうかのフラグ。
     */
    private void saveAsProject(ProjectIF project, File base, String relative, boolean needSetAbsolutepath) {
        // 未保存のプロジェクトの期間の更新
        if (project.getAbsolutePath() == null) {
            // As in saveProject, only a never-saved project has its period filled in before
            // writing.
            setPeriod(project);
        }

        // 必要な場合は保存先の絶対パスを設定する
        if (needSetAbsolutepath) {
            // On a first save the project's absolute path becomes the target, e.g. base /out and
            // relative p.gts give /out/p.gts.
            File f = new File(base, relative);
            project.setAbsolutePath(f.getAbsolutePath());
        }

        // ファイル名と元ファイルパスを保存
        Map<String, String> fileNameAndOriginPathMap = new TreeMap<String, String>();

        // ファイルパスと親子関係を含めてプロジェクトを構成する元になる実ファイルのハッシュ値
        Map<String, Set<String>> filePathAndHash = new TreeMap<String, Set<String>>();

        // Directory name used for each child tree, keyed by title, origin path and hash
        Map<String, String> hashAndDirName = new TreeMap<String, String>();

        // The three maps are local to this call, so name clashes are resolved only among siblings
        // of one project; each child's recursive call starts with empty maps for its own
        // directory.
        boolean doit = true;

        File file = new File(base, relative);

        if (!done.contains(file.getAbsolutePath())) {
            done.add(file.getAbsolutePath());

            // The same first-file rule as saveProject: done is never cleared, so only the very
            // first path this instance handles skips the prompt.
            if (done.size() > 1 && file.exists()) {
                doit = doOverWrite(file);
            } else {
                doit = true;
            }

            if (doit) {

                log.info("SAVE AS : " + file.getAbsolutePath());

                boolean isTms = false;
                if (file.getName().endsWith("tms")) {
                    isTms = true;
                }

                // Save As edits a deep copy, so rewriting resourceFileName entries leaves the
                // in-memory project pointing at its original files. A first save edits the project
                // itself, which then names the files just written.
                Document doc = needSetAbsolutepath ? project.getDomProject()
                        : (Document) project.getDomProject().cloneNode(true);

                try {
                    // データファイルの保存
                    Object[] objs = project.getNodes();
                    if (objs != null) {
                        for (int i = 0; i < objs.length; i++) {
                            // 子プロジェクトは別途ファイルに出力
                            if (objs[i] instanceof ProjectIF) {
                                ProjectIF p = (ProjectIF) objs[i];

                                // Each child project gets its own directory: <parentDir>/<escaped
                                // title>/<title>.gts, e.g. parent /out/p.gts and child "River"
                                // give /out/River/River.gts and the link "River/River.gts".
                                String t = Utilities.escapeFileName(p.getTitle());
                                String dname = t;
                                File childProjectDir = new File(file.getParent(), t);
                                String childProjectFileName = t + ".gts";

                                // 親子関係をまとめてハッシュを算出
                                String hash = getProjectHash(p);

                                boolean proc = false;

                                // 同じファイル名の判定
                                if (fileNameAndOriginPathMap.containsKey(childProjectFileName)) {
                                    // 元のパスが同じ場合は、既に保存が行われているのどうかの判定をする
                                    if (fileNameAndOriginPathMap.get(childProjectFileName).equals(p.getPath())) {
                                        // Same file name and same origin path: if this hash was
                                        // already seen under that title and path, the saved
                                        // directory is reused and nothing is written again.
                                        // Otherwise the next free "(n)" name is used.
                                        boolean same = false;

                                        // パスが同じものがあるかどうかのチェック
                                        if (filePathAndHash.containsKey(t + p.getPath())) {
                                            // ファイルが同じものがあるかどうかのチェック
                                            Set<String> s = filePathAndHash.get(t + p.getPath());
                                            same = s.contains(hash);
                                            if (same) {
                                                // The key joins title, origin path and hash, so only
                                                // an identical subtree from the same origin shares a
                                                // directory. E.g. two "A" children from x.gts with
                                                // equal content both link to "A/A.gts".
                                                dname = hashAndDirName.get(t + p.getPath() + hash);
                                                childProjectFileName = dname + ".gts";
                                            }
                                        }

                                        if (!same) {
                                            // getNewFileNameNum gives the smallest free n, e.g.
                                            // with "A.gts" taken the new child becomes
                                            // A(1)/A(1).gts.
                                            int num = getNewFileNameNum(t, "gts", fileNameAndOriginPathMap);
                                            dname = t + "(" + num + ")";
                                            childProjectDir = new File(file.getParent(), dname);
                                            childProjectFileName = dname + ".gts";

                                            fileNameAndOriginPathMap.put(childProjectFileName, p.getPath());

                                            // 未保存だったのでこれから親子関係の保存を行う
                                            proc = true;
                                        }
                                    } else {
                                        // 元のパスが異なる場合は、新しく名前を付け保存
                                        int num = getNewFileNameNum(t, "gts", fileNameAndOriginPathMap);
                                        // A different origin with the same title always gets a new
                                        // "(n)" name, even when the content is identical.
                                        dname = t + "(" + num + ")";
                                        childProjectDir = new File(file.getParent(), dname);
                                        childProjectFileName = dname + ".gts";

                                        fileNameAndOriginPathMap.put(childProjectFileName, p.getPath());

                                        // 未保存だったのでこれから親子関係の保存を行う
                                        proc = true;
                                    }
                                } else {
                                    // これから親子関係の保存を行う
                                    proc = true;

                                    // First use of this file name: it is claimed for the child's
                                    // origin path and the child is saved under its plain title.
                                    fileNameAndOriginPathMap.put(childProjectFileName, p.getPath());
                                }

                                // ファイルパスのマップに登録
                                if (filePathAndHash.containsKey(t + p.getPath())) {
                                    // ハッシュ値をtreeset型で保存
                                    Set<String> s = filePathAndHash.get(t + p.getPath());
                                    // Every hash seen for this title and origin is kept, so a
                                    // later identical sibling can find it whether or not this one
                                    // was written.
                                    s.add(hash);
                                } else {
                                    Set<String> s = new TreeSet<String>();
                                    s.add(hash);

                                    filePathAndHash.put(t + p.getPath(), s);
                                }

                                // ファイル拡張子をtmsに変更して保存する
                                if (isTms) {
                                    // The name keeps the ".gts" form up to this point, so it
                                    // stays in step with the map keys. Both the file written and
                                    // the link are switched to ".tms".
                                    childProjectFileName = childProjectFileName.replaceAll("\\..+$", ".tms");
                                }

                                if (proc) {
                                    // The directory is recorded before the recursion so later
                                    // identical siblings reuse exactly this name.
                                    hashAndDirName.put(t + p.getPath() + hash, dname);

                                    // needSetAbsolutepath is passed down, so on Save As every
                                    // level edits a copy and on a first save every level is
                                    // repointed.
                                    saveAsProject(p, childProjectDir, childProjectFileName, needSetAbsolutepath);
                                }

                                // The link is relative to the parent's directory and uses "/",
                                // e.g. "A(1)/A(1).gts", or "A(1)/A(1).tms" for TMS output.
                                String np = dname + "/" + childProjectFileName;

                                // Node i's link is the i-th resourceFileName element in the
                                // (possibly copied) document, so node and element order must
                                // agree.
                                updateProjectFile(doc, i, np);
                                if (needSetAbsolutepath) {
                                    p.setPath(np);
                                    // A first save moves the child's paths to the new file: the
                                    // relative link plus the absolute path under the parent's
                                    // directory.
                                    p.setAbsolutePath(new File(file.getParent(), np).getAbsolutePath());
                                }

                            } else if (objs[i] instanceof DatasetIF) {
                                DatasetIF d = (DatasetIF) objs[i];

                                String t = Utilities.escapeFileName(d.getTitle());
                                if (isTms) {
                                    // A .tms names its layers up to the first dot (gts2tms.xsl),
                                    // so name clashes are checked on that part.
                                    t = t.replaceAll("\\..*$", "");
                                }
                                // Escaped titles are not trimmed here, unlike the remote copies,
                                // so surrounding spaces stay in the file name.
                                String childDatasetFileName = t + ".gtm";

                                boolean proc = false;

                                // 同じファイル名の判定
                                if (fileNameAndOriginPathMap.containsKey(childDatasetFileName)) {
                                    // Datasets have no hash reuse: any name clash gets a new "(n)"
                                    // name, so two "A" layers become A.gtm and A(1).gtm even when
                                    // they come from the same file.
                                    int num = getNewFileNameNum(t, "gtm", fileNameAndOriginPathMap);
                                    childDatasetFileName = t + "(" + num + ")" + ".gtm";

                                    fileNameAndOriginPathMap.put(childDatasetFileName, d.getPath());

                                    // 未保存だったのでこれから保存を行う
                                    proc = true;
                                } else {
                                    // これから保存を行う
                                    proc = true;

                                    fileNameAndOriginPathMap.put(childDatasetFileName, d.getPath());
                                }

                                if (proc) {
                                    // ファイル拡張子をtmmに変更して保存する
                                    if (isTms) {
                                        // The map keys keep ".gtm", and only the name written and
                                        // linked switches to ".tmm", e.g. "A(1).gtm" becomes
                                        // "A(1).tmm".
                                        childDatasetFileName = childDatasetFileName.replaceAll("\\..+$", ".tmm");
                                    }

                                    // データセットの保存
                                    // Save As writes from a copy of the layer's metadata, so the
                                    // layer keeps naming its own files.
                                    Document own = d.getDomDataset();
                                    if (!needSetAbsolutepath) {
                                        d.setDomDataset((Document) own.cloneNode(true));
                                    }
                                    // Datasets are written in the parent's own directory, not in a
                                    // subdirectory as child projects are.
                                    saveAsDataset(d, new File(file.getParent()), childDatasetFileName);
                                    // Puts back the layer's own document; on a first save it was
                                    // never replaced, so this leaves it as it was.
                                    d.setDomDataset(own);
                                    log.debug("Save Dataset: " + new File(file.getParent()).getAbsolutePath());
                                }

                                // The link for a dataset is the bare file name, since it sits
                                // beside the project file.
                                String nd = childDatasetFileName;
                                updateProjectFile(doc, i, nd);
                                if (needSetAbsolutepath) {
                                    d.setPath(nd);
                                    // On a first save the dataset's paths follow its new file,
                                    // e.g. /out plus "A(1).gtm" gives /out/A(1).gtm.
                                    d.setAbsolutePath(new File(file.getParent(), nd).getAbsolutePath());
                                }

                            }
                        }
                    }

                    // 更新したプロジェクトファイルを保存する
                    if (isTms) {
                        // ファイル拡張子をtmsの場合は、DOM構造を書き換えて保存する
                        saveXml(getTMSDocument(doc), file);
                    } else {
                        saveXml(doc, file);
                    }
                    log.debug("Save Project: " + file.getAbsolutePath());
                } catch (IOException ioe) {
                    log.fatal(ioe.getMessage(), ioe);
                }
            }
        }
    }

    /**
     * プロジェクトとその子プロジェクト、データセットのXMLをダイジェストに追加します。
     * @param md MessageDigestオブジェクト
     * @param p プロジェクトオブジェクト
     */
    private void appendChildProject(MessageDigest md, ProjectIF p) {
        // Adds the project's serialized XML, then recursively each child project and each
        // dataset's XML, in node order. Any change of content or order in the subtree therefore
        // changes the hash. An IO failure stops adding at this level, and the digest then covers
        // only what was added before it.
        try {
            byte[] pbyte = XMLUtil.getByteXml(p.getDomProject());
            md.update(pbyte);

            Object[] os = p.getNodes();
            for (int i = 0; os != null && i < os.length; i++) {
                if (os[i] instanceof ProjectIF) {
                    appendChildProject(md, (ProjectIF) os[i]);
                } else if (os[i] instanceof DatasetIF) {
                    byte[] dbyte = XMLUtil.getByteXml(((DatasetIF) os[i]).getDomDataset());
                    md.update(dbyte);
                }
            }
        } catch (IOException e) {
            log.fatal(e.getMessage(), e);
        }
    }

    /**
     * プロジェクトの親子関係に基づいてハッシュ値を生成します。
     * @param p プロジェクトオブジェクト
     * @return 生成されたハッシュ値の文字列
     */
    private String getProjectHash(ProjectIF p) {
        StringBuffer s = new StringBuffer();
        try {
            // SHA-256 gives 32 bytes, which become a 64-character lowercase hex string used as a
            // map key.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            appendChildProject(md, p);

            byte[] digest = md.digest();
            for (int i = 0; i < digest.length; i++) {
                // Java bytes are signed, so adding 256 maps e.g. -1 to 255. Values below 16 get a
                // leading zero so that every byte takes two characters, e.g. 10 gives "0a".
                int d = digest[i];
                if (d < 0) {
                    d += 256;
                }
                if (d < 16) {
                    s.append("0");
                }
                s.append(Integer.toString(d, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            // If the algorithm cannot be found, the error is logged and an empty string is
            // returned as the hash.
            log.fatal(e.getMessage(), e);
        }
        return s.toString();
    }

    /**
     * 既存のファイル名マップに含まれない連番付きファイル名の番号を求めます。
     * @param name ファイル名
     * @param ext 拡張子名
     * @param names 既存のファイル名マップ
     * @return 使用されていない連番
     */
    private int getNewFileNameNum(String name, String ext, Map<String, String> names) {
        // Returns the smallest j of 1 or more for which "name(j).ext" is not a key. E.g. with
        // "A.gts" and "A(1).gts" taken it returns 2. ext is given without the dot, and "A(1).gts"
        // does not block "A(1).gtm".
        int j = 1;
        String newFileName = name + "(" + j + ")" + "." + ext;
        while (true) {
            if (names.containsKey(newFileName)) {
                j++;
                newFileName = name + "(" + j + ")" + "." + ext;
            } else {
                break;
            }
        }
        return j;
    }

    /**
     * hgis名前空間のresourceFileName要素を更新します。
     * @param doc Documentオブジェクト
     * @param pos 更新要素の位置
     * @param newFilePath 新しいパス
     */
    private void updateProjectFile(Document doc, int pos, String newFilePath) {
        // Counts resourceFileName elements in document order across the whole document, so pos
        // must be the child's node index.
        NodeList nl = doc.getElementsByTagNameNS("http://www.h-gis.org/hgis", "resourceFileName");
        ((Element) nl.item(pos)).setTextContent(newFilePath);

        log.debug("Update Project File: " + newFilePath);
    }

    /**
     * データセットを保存します。
     * @param dataset データセットオブジェクト
     * @param base 保存時の相対パスの基準となるベースパス
     * @param relative 保存時の相対パス
     */
    private void saveAsDataset(DatasetIF dataset, File base, String relative) {
        // Same steps as saveDataset, except that the records are read from the dataset before the
        // done check, so they are loaded even when the record file is skipped.
        try {
            boolean doit = true;

            File file = new File(base, relative);

            if (!done.contains(file.getAbsolutePath())) {
                done.add(file.getAbsolutePath());

                // ファイルが存在しない場合は無条件に保存を行う
                // ファイルが存在する場合は、上書きの確認を行う
                if (file.exists()) {
                    doit = doOverWrite(file);
                }

                if (doit) {

                    log.info("SAVE AS : " + file.getAbsolutePath());

                    Document doc = null;

                    // メタデータファイルの保存
                    NIHUTimeSpaceXmlIOFilter filter = new NIHUTimeSpaceXmlIOFilter();
                    // The record path comes from the filter's getPath on the metadata path,
                    // exactly as in saveDataset.
                    File filer = new File(filter.getPath(file.getAbsolutePath()));

                    if (file.getName().endsWith("tmm")) {
                        doc = TMM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "NIHU TIMESPACE XML");
                    } else {
                        doc = GTM.create(dataset.getTitle(), dataset.getLayerType(), dataset, "XML for HuTime", filer
                                .getName());
                    }
                    saveXml(doc, file);

                    // レコードの保存

                    Record[] records = dataset.getRecords();

                    if (!done.contains(filer.getAbsolutePath())) {
                        done.add(filer.getAbsolutePath());

                        // ファイルが存在しない場合は無条件に保存を行う
                        // ファイルが存在する場合は、上書きの確認を行う
                        if (filer.exists()) {
                            // doit carries the metadata answer. An existing record file is asked
                            // about again, and one already in done is not rewritten.
                            doit = doOverWrite(filer);
                        }

                        if (doit) {
                            log.info("SAVE : " + filer.getAbsolutePath());

                            byte[] xml = filter.write(records);
                            saveBytedata(xml, filer);
                        }
                    }
                }
            }

        } catch (IOException ioe) {
            log.fatal(ioe.getMessage(), ioe);
        } catch (RecordIOFilterException rifioe) {
            log.fatal(rifioe.getMessage(), rifioe);
        }
    }

    /** すべての上書きをするかどうかのフラグ。 */
    private boolean yesAll = false;

    /**
     * ファイルの上書きを問うダイアログを表示します。
     * @param file 上書きの対象となるファイル
     * @return 上書きが許されている場合はtrue、許されていない場合はfalse。
     */
    private boolean doOverWrite(File file) {
        // With yesAll set, every overwrite is allowed without asking. showOptionDialog returns the
        // index of the pressed button: 0 (yes) is YES_OPTION, 1 (no) is NO_OPTION and 2 ("yes
        // all") is CANCEL_OPTION.
        if (!yesAll) {
            String message = rmgr.getString("superscription.message1") + file.getAbsolutePath();
            Object[] options = {rmgr.getString("progress.yes"), rmgr.getString("progress.no"),
                    rmgr.getString("progress.yes.all")};
            int answer = JOptionPane.showOptionDialog(t2map, message,
                    rmgr.getString("superscription.message2"), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

            // Closing the dialog returns CLOSED_OPTION, which is treated like No and does not
            // allow the overwrite.
            if (answer == JOptionPane.YES_OPTION) {
                log.debug("JOptionPane.YES_OPTION");
            } else if (answer == JOptionPane.NO_OPTION) {
                log.debug("JOptionPane.NO_OPTION");
                return false;
            } else if (answer == JOptionPane.CANCEL_OPTION) {
                log.debug("JOptionPane.CANCEL_OPTION");
                // The third button allows this overwrite and, because yesAll is never reset, every
                // later one for the life of this instance.
                yesAll = true;
            } else if (answer == JOptionPane.CLOSED_OPTION) {
                return false;
            }
        }

        return true;
    }

    /**
     * Byte配列で指定されたdataをファイルとして出力します。
     * @param data 出力するデータ
     * @param file 出力先ファイル
     * @throws IOException 入出力例外
     */
    private void saveBytedata(byte[] data, File file) throws IOException {
        // Creates or truncates the file; its directory must already exist, since nothing here
        // creates it.
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * 与えられたDocumentオブジェクトを書き出します。
     * @param doc Documentオブジェクト
     * @param file 書き出し先のファイル
     * @throws IOException 入出力例外
     */
    private void saveXml(Document doc, File file) throws IOException {

        // 出力先のディレクトリを作る
        File parent = file.getParentFile();
        // Missing parent directories are created first. If they cannot be created, nothing is
        // written and no error is raised.
        if (parent.exists() || parent.mkdirs()) {

            DOMImplementation domImpl = new DOMImplementationImpl();
            // Uses the Xerces DOM implementation's Load and Save 3.0 feature to get a serializer
            // and an output target.
            DOMImplementationLS domImplLS = (DOMImplementationLS) domImpl.getFeature("LS", "3.0");
            LSOutput lsOutput = domImplLS.createLSOutput();
            LSSerializer lsSerializer = domImplLS.createLSSerializer();

            FileOutputStream fos = new FileOutputStream(file);
            lsOutput.setByteStream(fos);

            // Serializes the whole document to the file's byte stream with the serializer's
            // default settings.
            lsSerializer.write(doc, lsOutput);
            fos.close();
        }
    }
}
