package jp.dalrivex.gttime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * Dialog for displaying error messages
 */
public class ErrorDialog extends T2MapDialog {

    private static final long serialVersionUID = 1L;

    /** Resource Manager */
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(ErrorDialog.class, T2Map.LOCALE);
    
    /** Display the detail information of the exception */
    private JTextArea jta = null;
    /** Message of exception */
    private JLabel jl = null;
    
    /**
     * Constructor
     * 
     * @param owner Frame of owner
     * @param modal Whether the dialog is modal
     */
    public ErrorDialog(Frame owner, boolean modal) {

        super(owner, modal);
        
        // Title and button text come from the resource bundle for T2Map.LOCALE.
        this.setTitle(rmgr.getString("title"));
        this.setSize(new Dimension(450, 385));

        // to display error message
        this.jl = new JLabel();
        // The label holds the one-line exception message; the text area below holds the full stack
        // trace.
        this.getContentPane().add(BorderLayout.NORTH, this.jl);

        // to display details of exception
        JScrollPane jsp = new JScrollPane();
        this.jta = new JTextArea();
        jsp.getViewport().add(this.jta);
        this.getContentPane().add(BorderLayout.CENTER, jsp);

        JPanel bottom = new JPanel();
        bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // OK button
        this.getContentPane().add(BorderLayout.SOUTH, bottom);
        JButton button = new JButton();
        
        Action okAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog, so the same instance can be reused by later calls to
                // show.
                ErrorDialog.this.setVisible(false);                
            };
        };
        
        button.setText(rmgr.getString("button.ok"));
        button.addActionListener(okAction);
        bottom.add(button);
    }

    /**
     * Display an exception.
     * 
     * @param e Exceptions of error messages to display
     */
    public void show(Exception e) {

        // getMessage may be null, which leaves the label empty.
        this.jl.setText(e.getMessage());

        StringWriter sout = new StringWriter();
        // Writing the trace into a StringWriter turns it into text for the text area.
        e.printStackTrace(new PrintWriter(sout));
        this.jta.setText(sout.toString());

        // When the dialog is modal this call blocks until OK is pressed.
        this.setVisible(true);
    }
}
