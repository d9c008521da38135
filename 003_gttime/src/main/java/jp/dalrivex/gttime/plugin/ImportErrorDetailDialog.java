/*
 * Dialog that lists error messages in a scrollable list and offers save and close buttons. After
 * the dialog hides itself, the caller reads getNextProc to learn whether a save was requested. The
 * list model reads the given ArrayList directly, so it shows whatever that list holds when it is
 * drawn. Each row is drawn by a JTextArea-based renderer that shades alternate rows and marks the
 * focused row with a dashed border.
 */
package jp.dalrivex.gttime.plugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import jp.dalrivex.gttime.T2Map;

public class ImportErrorDetailDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(
            ImportErrorDetailDialog.class, T2Map.LOCALE);
    /**
     * The list is held by reference and read by the model on every size and element request, so it
     * must be non-null by the time the list is shown.
     */
    ArrayList<String> strings = null;

    /** Creates new form ImportErrorDetailDialog */
    public ImportErrorDetailDialog(java.awt.Frame parent, boolean modal,
            ArrayList<String> strings) {
        super(parent, modal);
        this.strings = strings;
        // strings must be assigned before initComponents, because the model built there reads it.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // The title and button texts come from the plugin resource bundle, under keys such as
        // title and button.save.error.
        this.setTitle(rmgr.getString("title"));
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        // A custom renderer is installed so that messages containing line breaks can span several
        // lines in one row.
        jList1.setCellRenderer(new TextAreaRenderer());
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        // The anonymous model exposes the list without copying it.
        jList1.setModel(new javax.swing.AbstractListModel() {

            private static final long serialVersionUID = 1L;

            public int getSize() {
                return strings.size();
            }

            public Object getElementAt(int i) {
                return strings.get(i);
            }
        });
        jList1.setName("jList1"); // NOI18N
        jScrollPane1.setViewportView(jList1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setName("buttonPanel"); // NOI18N
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton1.setText(rmgr.getString("button.save.error"));
        jButton1.setName("button.save.error"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Save sets nextProc before hiding, so the modal caller resumes and sees
                // SAVE_ERROR.
                nextProc = SAVE_ERROR;
                setVisible(false);
            }
        });
        jPanel1.add(jButton1);

        jButton2.setText(rmgr.getString("button.close"));
        jButton2.setName("button.close"); // NOI18N
        jButton2.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog and leaves nextProc at 0, so the caller does nothing
                // further.
                setVisible(false);
            }
        });
        jPanel1.add(jButton2);

        getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

        // pack must run first so that getWidth and getHeight hold the packed size used for
        // centring. For example, a 300x200 dialog on a 1920x1080 screen is placed at (810, 440).
        pack();
        Toolkit tk = getToolkit();
        Dimension screenSize =tk.getScreenSize();
  int posX = screenSize.width /2-this.getWidth()/2;
  int posY = screenSize.height /2-this.getHeight()/2;
 
  this.setLocation(posX, posY);
    }

    /**
     * 0 means no follow-up; only the save button changes it.
     */
    private int nextProc = 0;
    public static final int SAVE_ERROR = 1;

    public int getNextProc() {
        return nextProc;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Stand-alone preview with sample messages; closing the window ends the JVM.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                ArrayList<String> dummy = new ArrayList<String>();
                dummy.add("5行目のnumber属性(7カラム目)に数値以外が入力されています。");
                dummy.add("6行目のカラム数が合ってません。");
                dummy.add("11行目の終了日時(3カラム目)のフォーマットが違います。");
                dummy.add("13行目のカラム数が合ってません。");
                dummy.add("14行目のカラム数が合ってません。");
                dummy.add("16行目のカラム数が合ってません。");
                dummy.add("20行目の終了日時(3カラム目)のフォーマットが違います。");
                ImportErrorDetailDialog dialog = new ImportErrorDetailDialog(
                        new javax.swing.JFrame(), true, dummy);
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
    private javax.swing.JList jList1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;


    /**
     * A single JTextArea is reconfigured and returned for every row. Each call must therefore set
     * the text, border and colours in full, or values from the previous row would carry over.
     */
    class TextAreaRenderer extends JTextArea implements ListCellRenderer {

        private static final long serialVersionUID = 1L;
        private final Color evenColor = new Color(230, 255, 230);

        private final Border border;

        TextAreaRenderer() {
            border = new DotBorder(Color.WHITE, 2);
        }

        public Component getListCellRendererComponent(JList list,
                Object object, int index, boolean isSelected,
                boolean cellHasFocus) {

            // A null row renders as empty text.
            setText(object == null ? "" : object.toString());

            // The focused row gets the dashed border; other rows get a 2-pixel empty border, which
            // keeps the text from shifting when focus moves.
            setBorder(cellHasFocus ? border : BorderFactory.createEmptyBorder(2, 2, 2, 2));

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                // Odd indexes (1, 3, ...) get the light green tint, and even ones use the list
                // background.
                setBackground(index % 2 != 0 ? evenColor : list.getBackground());
                setForeground(list.getForeground());
            }

            return this;
        }

    }

    /**
     * LineBorder subclass whose paint draws a dashed rectangle in the line colour. The thickness
     * is passed to LineBorder, which sets the insets from it, while drawDashedRect draws the
     * dashes.
     */
    class DotBorder extends LineBorder {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean isBorderOpaque() {
            return true;
        }

        public DotBorder(Color color, int thickness) {
            super(color, thickness);
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int w,
                int h) {
            Graphics2D g2 = (Graphics2D) g;

            // Translating to the border's origin lets the rectangle be drawn from (0, 0). The
            // reverse translate restores the Graphics for the rest of the painting.
            g2.translate(x, y);

            g2.setPaint(getLineColor());
            BasicGraphicsUtils.drawDashedRect(g2, 0, 0, w, h);

            g2.translate(-x, -y);
        }

    }

}
