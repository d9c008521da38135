/*
 * Summary dialog for import errors that shows the total, fatal and warning counts, each through a
 * formatted resource message. Its buttons offer to save the error list, show it in detail, or
 * close. The dialog itself neither saves nor shows anything: each button records a choice in
 * nextProc and hides the dialog, and a caller that opened it modally reads getNextProc afterwards.
 * The three counts are displayed as given, and nothing checks that the total equals fatal plus
 * warn.
 */
package jp.dalrivex.gttime.plugin;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import jp.dalrivex.gttime.T2Map;

public class ImportErrorDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = 1L;
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(
            ImportErrorDialog.class, T2Map.LOCALE);

    /** Creates new form ImportErrorDialog */
    public ImportErrorDialog(java.awt.Frame parent, boolean modal, int totalNum,
            int fatalNum, int warnNum) {
        super(parent, modal);
        initComponents(totalNum, fatalNum, warnNum);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents(int totalNum, int fatalNum, int warnNum) {
        this.setTitle(rmgr.getString("title"));
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        jPanel2.setName("jPanel2"); // NOI18N
        // Labels are stacked vertically in a PAGE_AXIS box at the top, and the buttons sit
        // right-aligned below them.
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2,
                javax.swing.BoxLayout.PAGE_AXIS));

        // rmgr.format inserts the count into the text found under the key; for example, a totalNum
        // of 5 goes into message.text.total.
        jLabel1.setText(rmgr.format("message.text.total", totalNum));
        jLabel1.setName("jLabel1"); // NOI18N
        jPanel2.add(jLabel1);

        jLabel2.setText(rmgr.format("message.text.fatal", fatalNum));
        jLabel2.setName("jLabel2"); // NOI18N
        jPanel2.add(jLabel2);

        jLabel3.setText(rmgr.format("message.text.warn", warnNum));
        jLabel3.setName("jLabel3"); // NOI18N
        jPanel2.add(jLabel3);

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_START);

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new java.awt.FlowLayout(
                java.awt.FlowLayout.RIGHT));

        jButton1.setText(rmgr.getString("button.save.error"));
        jButton1.setName("button.save.error"); // NOI18N
        jButton1.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Save records SAVE_ERROR before hiding; hiding a modal dialog returns control
                // from the caller's setVisible(true).
                nextProc = SAVE_ERROR;
                setVisible(false);
            }
        });
        jPanel1.add(jButton1);

        jButton2.setText(rmgr.getString("button.show.error"));
        jButton2.setName("button.show.error"); // NOI18N
        jButton2.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Show records SHOW_ERROR, which tells the caller to open the detail list.
                nextProc = SHOW_ERROR;
                setVisible(false);
            }
        });
        jPanel1.add(jButton2);

        jButton3.setText(rmgr.getString("button.close"));
        jButton3.setName("button.close"); // NOI18N
        jButton3.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Close hides without recording a code, so getNextProc stays 0. The window's own
                // close control disposes the dialog and also leaves 0.
                setVisible(false);
            }
        });
        jPanel1.add(jButton3);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // Centred the same way as the detail dialog; for example, a 400x150 dialog on a 1280x1024
        // screen is placed at (440, 437).
        pack();
        Toolkit tk = getToolkit();
        Dimension screenSize =tk.getScreenSize();
        int posX = screenSize.width /2-this.getWidth()/2;
        int posY = screenSize.height /2-this.getHeight()/2;
        this.setLocation(posX, posY);
    }

    /**
     * 0 means no action, and 1 and 2 match the save and show buttons; callers compare against the
     * constants below.
     */
    private int nextProc = 0;
    public static final int SAVE_ERROR = 1;
    public static final int SHOW_ERROR = 2;

    public int getNextProc() {
        return nextProc;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Preview with sample counts of 1, 2 and 3, which are not required to add up;
                // closing the window exits the JVM.
                ImportErrorDialog dialog = new ImportErrorDialog(
                        new javax.swing.JFrame(), true, 1, 2, 3);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;

}
