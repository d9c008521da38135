package jp.dalrivex.gttime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * About Dialog
 */
public class AboutDialog extends T2MapDialog {
    private static final long serialVersionUID = 1L;
    /** Copyright information */
    private String copyright = null;
    /** Version informaion */
    private String version = null;
    /** Third party information */
    private String thirdParty = null;

    /**
     * Constructor
     * 
     * @param owner Frame of owner 
     * @param modal Ignored; the dialog is always modal.
     */
    public AboutDialog(Frame owner, boolean modal) {
        super(owner, true);

        Toolkit tk = getToolkit();
        Dimension screenSize = tk.getScreenSize();
        // The dialog is centred using the size it has at this moment: for a 1920x1080 screen and a
        // 400x300 dialog, the location is (760, 390).
        int posX = screenSize.width / 2 - this.getWidth() / 2;
        int posY = screenSize.height / 2 - this.getHeight() / 2;

        this.setLocation(posX, posY);

    }

    /**
     * Set Copyright information
     * @param copyright
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * Set Version information
     * @param version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Set Third Party information
     * @param thirdParty
     */
    public void setThirdParty(String thirdParty) {
        this.thirdParty = thirdParty;
    }

    /**
     * Builds the dialog contents from the version, copyright and third party information, then shows or hides it.
     */
    @Override
    public void setVisible(boolean visible) {

        JPanel p = new JPanel();
        JLabel v = new JLabel(version);
        v.setHorizontalAlignment(SwingConstants.LEFT);

        JTextArea c = new JTextArea(copyright);
        c.setBackground(p.getBackground());
        c.setEditable(false);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(5, 10, 5, 10);
        gbc.anchor = GridBagConstraints.WEST;
        layout.setConstraints(v, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(5, 10, 5, 10);
        layout.setConstraints(c, gbc);

        p.setLayout(layout);
        p.add(v);
        p.add(c);

        this.add(p, BorderLayout.NORTH);

        JTextPane t = new JTextPane();
        // With the HTML kit, setText parses the third-party text as HTML. Resetting the caret to 0
        // keeps the scroll view at the top.
        t.setEditorKit(new HTMLEditorKit());
        t.setText(thirdParty);
        t.setCaretPosition(0);
        t.setEditable(false);
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JScrollPane scrPane = new JScrollPane();
        this.add(scrPane, BorderLayout.CENTER);
        scrPane.getViewport().setView(t);

        super.setVisible(visible);
    }

}
