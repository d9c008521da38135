package jp.dalrivex.gttime.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JFileChooser;

import jp.dalrivex.gttime.utility.ExtensionFileFilter;
import jp.dalrivex.gttime.utility.ExtensionFileSaveChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects import error messages as a list of strings, alongside separate fatal and warning
 * counters. processError shows a summary dialog, then optionally a detail dialog listing the
 * messages, and can prompt to save them. Callers bump the counters independently of add, so the
 * list size and the counter totals can differ. Nothing is shown when both counters are zero, even
 * if messages were added.
 */
public class IOError extends ArrayList<String> {

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(IOError.class);
    private int fatalNum;

    public void addFatalNum() {
        this.fatalNum++;
    }

    private int warnNum;

    public IOError() {
        this.fatalNum = 0;
        this.warnNum = 0;
    }

    public void addWarnNum() {
        this.warnNum++;
    }

    public int getFatalNum() {
        return fatalNum;
    }

    public int getWarnNum() {
        return warnNum;
    }

    public void processError() {
        if (this.fatalNum != 0 || this.warnNum != 0) {
            // The total shown is fatal plus warning; for example, 2 fatal and 3 warnings display
            // as 5.
            ImportErrorDialog errorDialog = new ImportErrorDialog(null, true,
                    this.fatalNum + this.warnNum, this.fatalNum, this.warnNum);

            errorDialog.setVisible(true);
            int next = errorDialog.getNextProc();
            // Both dialogs are created modal, so setVisible(true) blocks until a button hides them
            // and getNextProc can then be read. If the user closes without choosing, getNextProc
            // is 0 and neither branch runs.
            if (next == ImportErrorDialog.SAVE_ERROR) {
                saveError();
            } else if (next == ImportErrorDialog.SHOW_ERROR) {
                ImportErrorDetailDialog errorDetailDialog = new ImportErrorDetailDialog(
                        null, true, this);
                errorDetailDialog.setVisible(true);
                // The detail dialog can also request a save, which is checked against that
                // dialog's own SAVE_ERROR constant.
                next = errorDetailDialog.getNextProc();
                if (next == ImportErrorDetailDialog.SAVE_ERROR) {
                    saveError();
                }
                errorDetailDialog.dispose();
            }
            errorDialog.dispose();
        }
    }

    private void saveError() {
        ExtensionFileSaveChooser chooser = new ExtensionFileSaveChooser("error_log");
        ExtensionFileFilter filter = new ExtensionFileFilter("txt");
        chooser.addChoosableFileFilter(filter);
        int returnVal = chooser.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            Writer out = null;
            try {
                // Each message is written as UTF-8 followed by a single newline, in list order.
                out = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), "UTF-8"));
                int el = this.size();
                for (int i = 0; i < el; i++) {
                    out.write(this.get(i));
                    out.write("\n");
                }
                log.debug("save file to : " + file.getAbsolutePath());
            } catch (IOException e) {
                // A write failure is printed, and the stream is still flushed and closed below.
                e.printStackTrace();
            }
            // out is null only when the stream could not be opened, in which case there is nothing
            // to close.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
