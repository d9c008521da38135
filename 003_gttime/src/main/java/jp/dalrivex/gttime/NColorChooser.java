/*
 * Shows a modal dialog for picking an RGBA colour, with one slider and one spinner per channel
 * (red, green, blue, alpha), a preview swatch and apply and cancel buttons. The constructor seeds
 * every control from the given colour. After that, listeners keep each slider and its spinner in
 * step, rebuild the color field from all four values and repaint the swatch. A caller builds the
 * dialog and shows it; because it is modal, showing blocks until a button disposes it. The caller
 * then reads getColor: apply keeps the last edited colour, and cancel puts back the starting one.
 */
package jp.dalrivex.gttime;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * カラーセレクタ<br>
 */
public class NColorChooser extends JDialog{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance; supplies the localised title, the four channel label texts and
	 * both button captions by key.
	 */
	private static PluginResourceManager rmgr = 
		PluginResourceManager.getManager(NColorChooser.class, T2Map.LOCALE);

	private JPanel jContentPane = null;
	/**
	 * The sliders and spinners are paired by order: jSlider and jSpinner1 are red, jSlider1 and
	 * jSpinner2 green, jSlider2 and jSpinner3 blue, jSlider3 and jSpinner4 alpha.
	 */
	private JSlider jSlider = null;
	private JSlider jSlider1 = null;
	private JSlider jSlider2 = null;
	private JSlider jSlider3 = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	/**
	 * Despite the name, this holds the plain JPanel that serves as the colour swatch; only its
	 * background is ever changed.
	 */
	private JComponent jLabel4 = null;
	private JPanel jPanel = null;
	private JSpinner jSpinner1 = null;
	private JSpinner jSpinner2 = null;
	private JSpinner jSpinner3 = null;
	private JSpinner jSpinner4 = null;
	/**
	 * jButton applies and jButton1 cancels.
	 */
	private JButton jButton = null;
	private JButton jButton1 = null;
	/**
	 * Rewritten by every slider or spinner change, so getColor returns the latest setting while
	 * the dialog is open and after the apply button closes it; cancel restores the initial colour.
	 */
	private Color color = null;

	/**
	 * Replaces only the stored value: once the controls exist, calling this moves no slider or
	 * spinner and does not repaint the swatch.
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Until a control changes, this returns the very object passed to the constructor.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Ｄｉｐｌａｙ　ｃｏｎｓｔｒｕｃｔ
	 */
	public NColorChooser(Color ocolor){
		super();
		this.setLocale(T2Map.LOCALE);
		// Must come before getJContentPane, because every slider and spinner builder reads the
		// channels of getColor; a null ocolor therefore fails there with a NullPointerException.
		// The cancel button also captures this value as the one to restore.
		this.setColor(ocolor);
		this.setContentPane(getJContentPane());
		this.setResizable(false);
		// pack sizes the dialog from its children's preferred sizes, and the centring below relies
		// on that; before pack, getWidth and getHeight are 0.
		this.pack();
		this.setModal(true);
		this.setTitle(rmgr.getString("title"));
		final Toolkit tk = this.getToolkit();
		final Dimension screenSize = tk.getScreenSize();
		// Centres the dialog on the screen: for a 1920x1080 screen and a 400x200 dialog, posX =
		// 960 - 200 = 760 and posY = 540 - 100 = 440.
		final int posX = screenSize.width / 2 - this.getWidth() / 2;
		final int posY = screenSize.height / 2 - this.getHeight() / 2;
		this.setLocation(posX, posY);
	}

	/**
	 * This method initializes jContentPane
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Builds the grid once and returns the same panel on later calls. Column 0 holds the
		// channel labels in rows 0 to 3, column 1 the sliders, column 2 the spinners and column 3
		// the swatch. Row 4 holds the button panel, spanning columns 0 to 2 and pushed to the
		// right.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints131 = new GridBagConstraints();
			gridBagConstraints131.gridx = 0;
			gridBagConstraints131.gridwidth = 3;
			gridBagConstraints131.gridy = 4;
			gridBagConstraints131.anchor = GridBagConstraints.EAST;
			// A panel is used rather than a label because a JPanel paints its background by
			// default, and that background is the colour preview.
			jLabel4 = new JPanel();
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.anchor = GridBagConstraints.EAST;
			gridBagConstraints5.gridwidth = 1;
			gridBagConstraints5.gridy = 3;
			jLabel3 = new JLabel();
			jLabel3.setText(rmgr.getString("label.alfa"));
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			gridBagConstraints4.gridy = 2;
			jLabel2 = new JLabel();
			jLabel2.setText(rmgr.getString("label.blue"));
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.anchor = GridBagConstraints.EAST;
			gridBagConstraints3.gridy = 1;
			jLabel1 = new JLabel();
			jLabel1.setText(rmgr.getString("label.green"));
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.anchor = GridBagConstraints.EAST;
			gridBagConstraints2.gridy = 0;
			jLabel = new JLabel();
			jLabel.setText(rmgr.getString("label.red"));
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			// Slider constraints in column 1 fill their cell; the spinner constraints further down
			// set no fill, so the spinners keep their preferred three-column width.
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.gridy = 3;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.ipady = 5;
			gridBagConstraints12.gridx = 1;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.gridy = 2;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.ipady = 5;
			gridBagConstraints11.gridx = 1;
			GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
			gridBagConstraints31.fill = GridBagConstraints.BOTH;
			gridBagConstraints31.gridy = 1;
			gridBagConstraints31.weightx = 1.0;
			gridBagConstraints31.ipady = 5;
			gridBagConstraints31.gridx = 1;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.ipady = 5;
			gridBagConstraints1.gridx = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.anchor = GridBagConstraints.CENTER;
			// The swatch constraints place it in column 3, spanning rows 0 to 3 with fill BOTH, so
			// it is as tall as the four slider rows together.
			gridBagConstraints.gridx = 3;
			gridBagConstraints.gridheight = 4;
			gridBagConstraints.gridy = 0;
			GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
			gridBagConstraints15.gridy = 3;
			gridBagConstraints15.weightx = 1.0;
			gridBagConstraints15.ipady = 5;
			gridBagConstraints15.gridx = 2;
			GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
			gridBagConstraints14.gridy = 2;
			gridBagConstraints14.weightx = 1.0;
			gridBagConstraints14.ipady = 5;
			gridBagConstraints14.gridx = 2;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.gridy = 1;
			gridBagConstraints13.weightx = 1.0;
			gridBagConstraints13.ipady = 5;
			gridBagConstraints13.gridx = 2;
			GridBagConstraints gridBagConstraints121 = new GridBagConstraints();
			gridBagConstraints121.gridy = 0;
			gridBagConstraints121.weightx = 1.0;
			gridBagConstraints121.ipady = 5;
			gridBagConstraints121.gridx = 2;
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(getJSlider(), gridBagConstraints1);
			jContentPane.add(getJSlider1(), gridBagConstraints31);
			jContentPane.add(getJSlider2(), gridBagConstraints11);
			jContentPane.add(getJSlider3(), gridBagConstraints12);
			jContentPane.add(getJSpinner1(), gridBagConstraints121);
			jContentPane.add(getJSpinner2(), gridBagConstraints13);
			jContentPane.add(getJSpinner3(), gridBagConstraints14);
			jContentPane.add(getJSpinner4(), gridBagConstraints15);
			jContentPane.add(jLabel, gridBagConstraints2);
			jContentPane.add(jLabel1, gridBagConstraints3);
			jContentPane.add(jLabel2, gridBagConstraints4);
			jContentPane.add(jLabel3, gridBagConstraints5);
			jContentPane.add(getJPanel(), gridBagConstraints131);
			jContentPane.add(jLabel4, gridBagConstraints);
			// Paints the initial colour into the swatch; after this, only the listeners repaint
			// it, and only after a change.
			jLabel4.setBackground(color);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jSpinner1
	 * @return javax.swing.JSpinner
	 */
	private JSpinner getJSpinner1() {
		if (jSpinner1 == null) {
			jSpinner1 = new JSpinner();
			// Pattern "0" shows a plain integer without grouping separators, and three text
			// columns are enough to fit 255.
			JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jSpinner1, "0");
			SpinnerNumberModel model = new SpinnerNumberModel();
			editor.getTextField().setColumns(3);
			editor.getTextField().setEditable(true);
			editor.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
			// The text field and the model both get the starting red value so the first display
			// matches the red slider.
			editor.getTextField().setValue(getColor().getRed());
			model.setValue(getColor().getRed());
			// Bounds 0 to 255 match the slider range and the per-channel range that the Color
			// constructor accepts.
			model.setMinimum(0);
			model.setMaximum(255);
			model.setStepSize(1);
			jSpinner1.setEditor(editor);
			jSpinner1.setModel(model);
			// Each spinner gets its own listener instance, but every instance reads all four
			// spinners, so it does not matter which spinner fired.
			jSpinner1.addChangeListener(new SValueChangeListener());
		}
		return jSpinner1;
	}

	/**
	 * This method initializes jSpinner2
	 * @return javax.swing.JSpinner
	 */
	private JSpinner getJSpinner2() {
		// Same set-up as getJSpinner1, but seeded from the green channel.
		if (jSpinner2 == null) {
			jSpinner2 = new JSpinner();
			JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jSpinner2, "0");
			SpinnerNumberModel model = new SpinnerNumberModel();
			editor.getTextField().setColumns(3);
			editor.getTextField().setEditable(true);
			editor.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
			editor.getTextField().setValue(getColor().getGreen());
			model.setValue(getColor().getGreen());
			model.setMinimum(0);
			model.setMaximum(255);
			model.setStepSize(1);
			jSpinner2.setEditor(editor);
			jSpinner2.setModel(model);
			jSpinner2.addChangeListener(new SValueChangeListener());
		}
		return jSpinner2;
	}

	/**
	 * This method initializes jSpinner3
	 * @return javax.swing.JSpinner
	 */
	private JSpinner getJSpinner3() {
		// Same set-up as getJSpinner1, but seeded from the blue channel.
		if (jSpinner3 == null) {
			jSpinner3 = new JSpinner();
			JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jSpinner3, "0");
			SpinnerNumberModel model = new SpinnerNumberModel();
			editor.getTextField().setColumns(3);
			editor.getTextField().setEditable(true);
			editor.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
			editor.getTextField().setValue(getColor().getBlue());
			model.setValue(getColor().getBlue());
			model.setMinimum(0);
			model.setMaximum(255);
			model.setStepSize(1);
			jSpinner3.setEditor(editor);
			jSpinner3.setModel(model);
			jSpinner3.addChangeListener(new SValueChangeListener());
		}
		return jSpinner3;
	}

	/**
	 * This method initializes jSpinner4
	 * @return javax.swing.JSpinner
	 */
	private JSpinner getJSpinner4() {
		// Same set-up as getJSpinner1, but seeded from alpha, where 0 is fully transparent and 255
		// fully opaque.
		if (jSpinner4 == null) {
			jSpinner4 = new JSpinner();
			JSpinner.NumberEditor editor = new JSpinner.NumberEditor(jSpinner4, "0");
			SpinnerNumberModel model = new SpinnerNumberModel();
			editor.getTextField().setColumns(3);
			editor.getTextField().setEditable(true);
			editor.getTextField().setHorizontalAlignment(SwingConstants.LEFT);
			editor.getTextField().setValue(getColor().getAlpha());
			model.setValue(getColor().getAlpha());
			model.setMinimum(0);
			model.setMaximum(255);
			model.setStepSize(1);
			jSpinner4.setEditor(editor);
			jSpinner4.setModel(model);
			jSpinner4.addChangeListener(new SValueChangeListener());
		}
		return jSpinner4;
	}

	/**
	 * This method initializes jSlider
	 * @return javax.swing.JSlider
	 */
	private JSlider getJSlider() {
		if (jSlider == null) {
			// Range 0 to 255, starting at the red channel. Major ticks every 85 put labels at 0,
			// 85, 170 and 255, and minor ticks every 15 split the track into 17 steps.
			jSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, getColor().getRed());
			jSlider.setMajorTickSpacing(85);
			jSlider.setMinorTickSpacing(15);
			jSlider.setPaintTicks(true);
			jSlider.setPaintLabels(true);
			// There are two update paths. Dragging calls exec on every mouse movement so the
			// preview follows the drag. The change listener covers the release, keyboard input and
			// programmatic setValue, once the value is no longer adjusting.
			jSlider.addMouseMotionListener(new CMouseLitener());
			jSlider.addChangeListener(new CMouseLitener());
		}
		return jSlider;
	}

	/**
	 * This method initializes jSlider1
	 * @return javax.swing.JSlider
	 */
	private JSlider getJSlider1() {
		// Same as getJSlider, for the green channel.
		if (jSlider1 == null) {
			jSlider1 = new JSlider(JSlider.HORIZONTAL, 0, 255, getColor().getGreen());
			jSlider1.setMajorTickSpacing(85);
			jSlider1.setMinorTickSpacing(15);
			jSlider1.setPaintTicks(true);
			jSlider1.setPaintLabels(true);
			jSlider1.addMouseMotionListener(new CMouseLitener());
			jSlider1.addChangeListener(new CMouseLitener());
		}
		return jSlider1;
	}

	/**
	 * This method initializes jSlider2
	 * @return javax.swing.JSlider
	 */
	private JSlider getJSlider2() {
		// Same as getJSlider, for the blue channel.
		if (jSlider2 == null) {
			jSlider2 = new JSlider(JSlider.HORIZONTAL, 0, 255, getColor().getBlue());
			jSlider2.setMajorTickSpacing(85);
			jSlider2.setMinorTickSpacing(15);
			jSlider2.setPaintTicks(true);
			jSlider2.setPaintLabels(true);
			jSlider2.addMouseMotionListener(new CMouseLitener());
			jSlider2.addChangeListener(new CMouseLitener());
		}
		return jSlider2;
	}

	/**
	 * This method initializes jSlider3
	 * @return javax.swing.JSlider
	 */
	private JSlider getJSlider3() {
		// Same as getJSlider, for the alpha channel.
		if (jSlider3 == null) {
			jSlider3 = new JSlider(JSlider.HORIZONTAL, 0, 255, getColor().getAlpha());
			jSlider3.setMajorTickSpacing(85);
			jSlider3.setMinorTickSpacing(15);
			jSlider3.setPaintTicks(true);
			jSlider3.setPaintLabels(true);
			jSlider3.addMouseMotionListener(new CMouseLitener());
			jSlider3.addChangeListener(new CMouseLitener());
		}
		return jSlider3;
	}

	/**
	 * This method initializes jPanel
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 0;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			// The 7-pixel right inset on the apply button is the gap between it and the cancel
			// button.
			gridBagConstraints6.insets = new Insets(0, 0, 0, 7);
			gridBagConstraints6.gridy = 0;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(getJButton(), gridBagConstraints6);
			jPanel.add(getJButton1(), gridBagConstraints7);
		}
		return jPanel;
	}

	/**
	 * This method initializes jButton
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText(rmgr.getString("button.apply"));
			jButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Apply only disposes the dialog: color already holds the last edited value,
					// so getColor returns it once the dialog closes.
					NColorChooser.this.dispose();
				}
			});
		}
		return jButton;
	}

	/**
	 * This method initializes jButton1
	 * @return javax.swing.JButton
	 */
	private JButton getJButton1() {
		if (jButton1 == null) {
			jButton1 = new JButton();
			jButton1.setText(rmgr.getString("button.cancel"));
			// This runs inside getJContentPane during construction, while color is still the
			// constructor argument, so it captures the starting colour for cancel to write back.
			final Color initialColor = getColor();
			jButton1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					NColorChooser.this.setColor(initialColor);
					NColorChooser.this.dispose();
				}
			});
		}
		return jButton1;
	}

	/**
	 * スピンナーが動いた時の処理を行う<br>
	 */
	class SValueChangeListener implements ChangeListener{
		/**
		 * Copies all four spinner values into the sliders, then rebuilds color from the spinners
		 * and repaints the swatch. Setting a slider fires its change listener, whose exec writes
		 * the sliders back to the spinners. This settles because setValue with an unchanged value
		 * fires no further event. For example, changing green from 10 to 20 fires only slider1,
		 * whose exec sets spinner2 to 20, which it already is.
		 */
		public void stateChanged(ChangeEvent arg0) {
			NColorChooser.this.jSlider.setValue((Integer)NColorChooser.this.jSpinner1.getValue());
			NColorChooser.this.jSlider1.setValue((Integer)NColorChooser.this.jSpinner2.getValue());
			NColorChooser.this.jSlider2.setValue((Integer)NColorChooser.this.jSpinner3.getValue());
			NColorChooser.this.jSlider3.setValue((Integer)NColorChooser.this.jSpinner4.getValue());
			NColorChooser.this.color = new Color(
				(Integer)NColorChooser.this.jSpinner1.getValue(), 
				(Integer)NColorChooser.this.jSpinner2.getValue(), 
				(Integer)NColorChooser.this.jSpinner3.getValue(),
				(Integer)NColorChooser.this.jSpinner4.getValue());
			NColorChooser.this.setBGColor();
		}
	}
	
	/**
	 * スライダーが動いた時に処理を行う<br>
	 */
	class CMouseLitener implements MouseMotionListener, ChangeListener {
		/**
		 * Dragging calls exec directly, because stateChanged ignores events while the value is
		 * adjusting.
		 */
		public void mouseDragged(MouseEvent e) {exec();}
		public void mouseMoved(MouseEvent e) {}
		public void stateChanged(ChangeEvent ce){
			JSlider slider = (JSlider)ce.getSource();  
			// Adjusting events are skipped so that a drag step is not handled twice, once here and
			// once by mouseDragged.
			if(!slider.getValueIsAdjusting()){  
				exec();  
			}  
		}

		/**
		 * Mirrors SValueChangeListener with the sliders as the source. Each spinner is set to its
		 * paired slider's value; a changed spinner triggers SValueChangeListener, which writes the
		 * same values back to the sliders and stops there. color is then rebuilt from the sliders.
		 */
		private void exec(){
			NColorChooser.this.jSpinner1.setValue(NColorChooser.this.jSlider.getValue());
			NColorChooser.this.jSpinner2.setValue(NColorChooser.this.jSlider1.getValue());
			NColorChooser.this.jSpinner3.setValue(NColorChooser.this.jSlider2.getValue());
			NColorChooser.this.jSpinner4.setValue(NColorChooser.this.jSlider3.getValue());
			
			NColorChooser.this.color = new Color(
				NColorChooser.this.jSlider.getValue(), 
				NColorChooser.this.jSlider1.getValue(), 
				NColorChooser.this.jSlider2.getValue(),
				NColorChooser.this.jSlider3.getValue());
			NColorChooser.this.setBGColor();
		}
	}


	/**
	 * サンプル色の表示の背景に設定する<br>
	 */
	private void setBGColor(){
		// Called after every rebuild of color. Repainting the dialog schedules a redraw of it and
		// its children, so the swatch shows its new background.
		this.jLabel4.setBackground(this.color);
		this.repaint();
	}
}
