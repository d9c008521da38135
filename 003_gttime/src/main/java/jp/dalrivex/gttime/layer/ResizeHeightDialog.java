/*
 * Shows a small dialog with a spinner for a height in pixels. The spinner is bounded below by a
 * minimum from the caller and above by 1000, and the caller reads the chosen value through
 * getChangedHeight once the dialog closes. OK only disposes, so whatever the spinner holds is
 * kept. Cancel and loss of window focus both put the constructor's height back before disposing,
 * so a later read returns the original value. The spinner's custom editor ignores text that is not
 * all digits, and its formatter clamps out-of-range typed numbers to the model bounds.
 */
package jp.dalrivex.gttime.layer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

public class ResizeHeightDialog extends T2MapDialog {
	private static final long serialVersionUID = 1L;

	private static PluginResourceManager rmgr 
		= PluginResourceManager.getManager(ResizeHeightDialog.class, T2Map.LOCALE);
	private JSpinner spinner;
	/**
	 * Height given to the constructor; Cancel and focus loss write it back into the spinner so
	 * getChangedHeight reports no change.
	 */
	private int currentValue = -1;
	
	public ResizeHeightDialog(Frame owner, boolean modal, int currentHeight, int minHeight) {
		super(owner, modal);
		this.currentValue = currentHeight;
		this.setResizable(false);
		this.setSize(new Dimension(200, 100));
		this.setTitle(rmgr.getString("dialog.title"));
		// A null argument centres the dialog on the screen rather than on the owner.
		this.setLocationRelativeTo(null);
		init(currentHeight, minHeight);
	}
	
	private void init(int current, int min) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		JPanel spanel = new JPanel();
		spanel.setLayout(new GridBagLayout());
		GridBagConstraints spinnerConstraints = new GridBagConstraints();
		spinnerConstraints.gridx = 0;
		spinnerConstraints.gridy = 0;
		spinnerConstraints.anchor = GridBagConstraints.WEST;
		GridBagConstraints unitConstraints = new GridBagConstraints();
		unitConstraints.gridx = 1;
		unitConstraints.gridy = 0;
		unitConstraints.anchor = GridBagConstraints.WEST;
		
		// SpinnerNumberModel throws IllegalArgumentException unless min <= current <= 1000, so
		// callers must pass a current height inside that range.
		spinner = new JSpinner(new SpinnerNumberModel(current, min, 1000, 1));
		// Pattern "0" shows whole numbers with no grouping and no fraction digits.
		spinner.setEditor(new DigitsOnlyNumberEditor(spinner, "0"));
		spanel.add(spinner, spinnerConstraints);
		JLabel unit = new JLabel(" px");
		spanel.add(unit, unitConstraints);

		panel.add(spanel);
		
		JPanel bpanel = new JPanel();
		bpanel.setLayout(new BoxLayout(bpanel, BoxLayout.X_AXIS));
		JButton okButton = new JButton(rmgr.getString("ok.button"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ResizeHeightDialog.this.dispose();
			}
		});
		okButton.setAlignmentX(0.5f);
		bpanel.add(okButton);
		JButton closeButton = new JButton(rmgr.getString("cancel.button"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Restores the original height before closing so the caller sees the value it
				// passed in.
				spinner.setValue(currentValue);
				ResizeHeightDialog.this.dispose();
			}
		});
		closeButton.setAlignmentX(0.5f);
		bpanel.add(closeButton);
		panel.add(bpanel);
		
		this.add(panel);
		
		
		// Clicking outside the dialog is treated like Cancel: the original height is restored and
		// the dialog is closed.
		this.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
			}
			public void windowLostFocus(WindowEvent e) {
				spinner.setValue(currentValue);
				ResizeHeightDialog.this.dispose();
			}
		});
			
	}
	
	public int getChangedHeight() {
		// The cast holds because the model was built from int arguments, so its values are
		// Integer.
		return (Integer)spinner.getValue();
	}
	
	  /**
     * Subclass of InternationalFormatter that limits its values to be
     * between the minimum and maximum values of <code>SpinnerNumberModel</code>.
     */
    private static class MyNumberEditorFormatter extends InternationalFormatter {
        private static final long serialVersionUID = 1L;
		private final SpinnerNumberModel model;

        MyNumberEditorFormatter(SpinnerNumberModel model, NumberFormat format) {
            super(format);
            this.model = model;
            // Parsed results are converted to the class of the model's value, Integer here, so the
            // spinner always receives Integer values.
            setValueClass(model.getValue().getClass());
        }
        public Comparable getMaximum() {
            return model.getMaximum();
        }

        public Comparable getMinimum() {
            return model.getMinimum();
        }

        public void setMaximum(Comparable max) {
            model.setMaximum(max);
        }

        public void setMinimum(Comparable min) {
            model.setMinimum(min);
        }

        /**
         * Normal parsing rejects values outside getMinimum and getMaximum with a ParseException.
         * The text is then parsed again without bounds, and a number is clamped: with min 70 and
         * max 1000, "1500" gives 1000 and "20" gives 70. Non-numeric text, or a number that is in
         * range but still failed, rethrows the first exception.
         */
        public Object stringToValue(String text) throws ParseException {
            try {
                return super.stringToValue(text);
            } catch (ParseException pe) {
                Object object = getFormat().parseObject(text);
                Integer d;

                if (object instanceof Integer) {
                    d = (Integer)object;
                } else if (object instanceof Number) {
                    // DecimalFormat may return a Long or a Double, which is narrowed to int with
                    // intValue before the bound checks.
                    d = new Integer(((Number)object).intValue());
                }
                else {
                    throw pe;
                }
                if (((Comparable)getMaximum()).compareTo(d) < 0) {
                    return getMaximum();
                }
                else if (((Comparable)getMinimum()).compareTo(d) > 0) {
                    return getMinimum();
                }
                throw pe;
            }
        }
    }
	
	private static class DigitsOnlyNumberEditor extends JSpinner.NumberEditor {
		private static final long serialVersionUID = 1L;

		public DigitsOnlyNumberEditor(JSpinner spinner, String decimalFormatPattern) {
			super(spinner, decimalFormatPattern);
			// Swaps the formatter factory installed by NumberEditor for one built on the clamping
			// formatter, sharing the same model and pattern.
			MyNumberEditorFormatter formatter = new MyNumberEditorFormatter((SpinnerNumberModel)spinner.getModel(), new DecimalFormat(decimalFormatPattern));
			DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
			getTextField().setFormatterFactory(factory);
		}
		/**
		 * Text that is not made only of ASCII digits is replaced with the current model value,
		 * formatted, and the commit is skipped so the value stays as it was. This covers empty
		 * text, a minus sign and a decimal point. Digit-only text goes on to the normal commit,
		 * where the formatter clamps it. If the old value cannot be formatted, the error is
		 * printed and the commit still goes ahead.
		 */
		public void commitEdit() throws ParseException {
			Object old = getModel().getValue();
			final String newStr = getTextField().getText();
			try{
				final JFormattedTextField.AbstractFormatter formatter = getTextField().getFormatter();
				final String oldStr = formatter.valueToString(old);
			
				if(!newStr.matches("^[0-9]+")){
					getTextField().setText(oldStr);
					return;
				}
			}catch (ParseException e) {
				e.printStackTrace();
			}
			super.commitEdit();
		}
	
	}
	
}
