package jp.dalrivex.gttime.plugin;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.math.BigDecimal;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.layer.TimeDurationSelector;

/**
 * <p>Base abstract class for numeric measurement plugins.</p>
 * 
 *
 */
public abstract class NumericMeasurePlugin implements Plugin {

	/** Resource manager. */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(NumericMeasurePlugin.class, T2Map.LOCALE);
	/** Dialog to show measurement results. */
	protected T2MapDialog dialog = null;
	/** Panel to hold measurement results. */
	protected JPanel resultPanel = null;
	/** Flag for current measurement. 
	 *  Only "all" measurement or not. */
	protected boolean onlyAll = false;

	/**
	 * <p>SubClass implements this method to specify measurement of gas records.</p>
	 * 
	 * @param records Gas records to measure.
	 * @param startPoint Start point.
	 * @param endPoint End point.
	 * @param durations Area duration specified by user.
	 */
	protected abstract void measure(Record[] records, BigDecimal startPoint, BigDecimal endPoint, BigDecimal[][] durations);

	/**
	 * <p>SubClass implements this method to specify measurement of gas records.</p>
	 * 
	 * @param records Gas records to measure.
	 * @param durations Area duration specified by user.
	 */
	protected abstract void measure(Record[] records, BigDecimal[][] durations);

	/**
	 * <p>Measure numeric gas records in between specified 2 points ("between" mode).</p>
	 * 
	 * @param records Gas records to measure.
	 * @param itemName Calculated item name of Record gas data.
	 * @param startPoint Start point.
	 * @param endPoint End point.
	 * @param parent Parent component.
	 * @param timeDurationSelector Time duration selector specified by user.
	 */
	public void showDialog(Record[] records, JMenuItem itemName, BigDecimal startPoint, BigDecimal endPoint, Component parent, TimeDurationSelector timeDurationSelector){
		// If you make calculated item by "all" measurement data, this flag should be true.
		onlyAll = false;
		// Initialization of result dialog.
		dialog = new T2MapDialog((T2Map)SwingUtilities.getRoot(parent), false);
		// The dialog is made modal here so setVisible below blocks until it is disposed; anything
		// placed after setVisible runs only once the dialog has closed.
		dialog.setModal(true);
		dialog.getContentPane().setLayout(new FlowLayout());
		dialog.setLocationRelativeTo(null);
		// Make result panel.
		resultPanel = new JPanel();
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		// Subclasses fill resultPanel during this call, so the panel must exist first and the
		// close button is added after, keeping it at the bottom.
		measure(records, startPoint, endPoint, timeDurationSelector.getDurations());
		// close button
		JButton closeButton = new JButton(rmgr.getString("dialog.close"));
		closeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent ae) {
				// Disposing ends the modal wait in setVisible; the selection focus is cleared so
				// the measured area no longer stays highlighted.
				dialog.dispose();
		    	timeDurationSelector.clearFocus();
			}

		});
		closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		resultPanel.add(closeButton);
		// Show result dialog.
		dialog.add(resultPanel);
		// This call blocks while the modal dialog is open, so the focus listener below is attached
		// only after the dialog has already been disposed.
		dialog.setVisible(true);
    	dialog.addWindowFocusListener(new WindowFocusListener(){

    		public void windowGainedFocus(WindowEvent e) {
    			// This method is blank.
    		}

    		// Losing focus closes the dialog the same way the close button does, including
    		// clearing the selector focus.
    		public void windowLostFocus(WindowEvent arg0) {
    			dialog.dispose();
		    	timeDurationSelector.clearFocus();
    		}

    	});
	}
	
	/**
	 * <p>Measure numeric gas records in "all measurement" mode.</p>
	 * 
	 * @param records Gas records to measure.
	 * @param itemName Calculated item name of Record gas data.
	 * @param parent Parent component.
	 * @param timeDurationSelector Time duration selector specified by user. 
	 */
	public void showDialog(Record[] records, JMenuItem itemName, Component parent, TimeDurationSelector timeDurationSelector){
		// If you make calculated item by "all" measurement data, this flag should be true.
		onlyAll = true;
		// Initialization of result dialog.
		dialog = new T2MapDialog((T2Map)SwingUtilities.getRoot(parent), false);
		// Same modal setup as the "between" mode: setVisible blocks until the dialog is disposed.
		dialog.setModal(true);
		dialog.getContentPane().setLayout(new FlowLayout());
		dialog.setLocationRelativeTo(null);
		// Make result panel.
		resultPanel = new JPanel();
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		// The "all" mode passes no start or end point; subclasses read onlyAll, set just above, to
		// tell the two modes apart.
		measure(records, timeDurationSelector.getDurations());
		// close button
		JButton closeButton = new JButton(rmgr.getString("dialog.close"));
		closeButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
		    	timeDurationSelector.clearFocus();
			}

		});
		closeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		resultPanel.add(closeButton);
		// Show result dialog.
		dialog.add(resultPanel);
		// Blocks until the dialog is disposed, so the listener added next never sees this dialog
		// open.
		dialog.setVisible(true);
    	dialog.addWindowFocusListener(new WindowFocusListener(){

    		public void windowGainedFocus(WindowEvent e) {
    			// This method is blank.
    		}

    		public void windowLostFocus(WindowEvent arg0) {
    			dialog.dispose();
		    	timeDurationSelector.clearFocus();
    		}

    	});
	}

}
