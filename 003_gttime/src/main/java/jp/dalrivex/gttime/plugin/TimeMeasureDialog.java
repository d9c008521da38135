/*
 * Shows a dialog that reports one or two elapsed day counts and lets the user view each one in
 * years, months, weeks, days or hours. A constructor turns each BigDecimal range into a whole day
 * count and puts it in a ResultPanel on its own GridBag row. It then adds an empty explanation
 * label and a close button below the panels and shows the dialog. Each ResultPanel keeps its day
 * count and a result label, and its five grouped radio buttons rewrite that label from the count
 * when clicked, starting with the day view. All texts come from the shared static resource
 * manager.
 */
package jp.dalrivex.gttime.plugin;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;

/** 任意のペアにおける指定期間を計算するためのダイアログです。
 * 
 *
 */
public class TimeMeasureDialog extends T2MapDialog {
	private static final long serialVersionUID = 1L;
	
	/** リソースマネージャです。 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TimeMeasureDialog.class, T2Map.LOCALE);
	
	/** メインとなるウィンドウを構成するパネルです。 */
	private JPanel mainPanel = null;
	/** メインとなるウィンドウを閉じるボタンです。 */
	private JButton closeButton = null;
	/** 説明書きです。 */
	private JLabel explanation = null;
	
	/**
	 * Only sets up the base dialog; the other constructors chain here and then build the content
	 * themselves.
	 */
	public TimeMeasureDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}
	
	/**
	 * Shows the focused range and, when allRangeBD is not null, a second panel for the whole
	 * selection; mainRangeBD must not be null because it is converted in every case.
	 */
	public TimeMeasureDialog(Frame owner, boolean modal, BigDecimal mainRangeBD, BigDecimal allRangeBD) {
		this(owner, modal);
		// 第4引数が入力されている場合は、全て選択時の結果も表示するようにする。
		boolean showAllSelected = false;
		if (allRangeBD != null) {
			showAllSelected = true;
		}
		getContentPane().setLayout(new FlowLayout());
		setTitle(rmgr.getString("time.measure"));
		// ウィンドウをディスプレイの中央に持ってくる。
		setLocationRelativeTo(null);
		if (showAllSelected) // 全行選択の結果を表示する場合のウィンドウサイズのみ大きくする。
			setSize(300, 280);
		else
			setSize(300, 180);
		setResizable(false);
		
		// メインの構成
		int ypos = 0;
		// Rows are taken in order from ypos: with the second panel the main panel is row 0, the
		// all-range panel row 1, the explanation row 2 and close row 3; without it, explanation
		// and close move up to rows 1 and 2.
		GridBagConstraints mainConstraints = new GridBagConstraints();
		mainConstraints.gridx = 0;
		mainConstraints.gridy = ypos++;
		GridBagConstraints allConstraints = new GridBagConstraints();
		if (showAllSelected) {
			allConstraints.gridx = 0;
			allConstraints.gridy = ypos++;
		}
		GridBagConstraints explanationConstraints = new GridBagConstraints();
		explanationConstraints.gridx = 0;
		explanationConstraints.gridwidth = 5;
		explanationConstraints.gridy = ypos++;
		GridBagConstraints closeConstraints = new GridBagConstraints();
		closeConstraints.gridx = 0;
		closeConstraints.gridwidth = 5;
		closeConstraints.anchor = GridBagConstraints.CENTER;
		closeConstraints.gridy = ypos++;
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		mainPanel.setSize(new Dimension(366, 82));
		
		// 日数を int で扱うために int に変換する。
		int mainRange = mainRangeBD.setScale(100, BigDecimal.ROUND_HALF_UP).intValue();
		// setScale(100) keeps the fraction and intValue then drops it, so the day count is the
		// integer part, e.g. 12.7 becomes 12 and -1.5 becomes -1.
		mainPanel.add(new TimeMeasureDialog.ResultPanel(mainRange
				, rmgr.getString("title.selected.focus.range"))
				, mainConstraints);
		if (showAllSelected) {
			// こちらも int に変換する
			int allRange = allRangeBD.setScale(100, BigDecimal.ROUND_HALF_UP).intValue();
			mainPanel.add(new TimeMeasureDialog.ResultPanel(allRange
					, rmgr.getString("title.selected.all.range"))
					, allConstraints);
		}
		// Nothing in this class sets text on this label.
		explanation = new JLabel();
		mainPanel.add(explanation, explanationConstraints);
		
		// ウィンドウを閉じるためのボタン
		initCloseButton();
		// initCloseButton must run first, because it assigns the closeButton field that is added
		// here.
		mainPanel.add(closeButton, closeConstraints);
		
		add(mainPanel);
		
		// Shown last, after every component is in place; for a modal dialog this call returns only
		// once the dialog is disposed.
		setVisible(true);
	}
	
	/**
	 * Shows only the whole-selection range at the smaller fixed size; allRangeBD must not be null.
	 */
	public TimeMeasureDialog(Frame owner, boolean modal, BigDecimal allRangeBD) {
		this(owner, modal);
		getContentPane().setLayout(new FlowLayout());
		setTitle(rmgr.getString("time.measure"));
		// ウィンドウをディスプレイの中央に持ってくる。
		setLocationRelativeTo(null);
		setSize(300, 180);
		setResizable(false);
		
		// メインの構成
		int ypos = 0;
		GridBagConstraints mainConstraints = new GridBagConstraints();
		mainConstraints.gridx = 0;
		mainConstraints.gridy = ypos++;
		GridBagConstraints explanationConstraints = new GridBagConstraints();
		explanationConstraints.gridx = 0;
		explanationConstraints.gridwidth = 5;
		explanationConstraints.gridy = ypos++;
		GridBagConstraints closeConstraints = new GridBagConstraints();
		closeConstraints.gridx = 0;
		closeConstraints.gridwidth = 5;
		closeConstraints.anchor = GridBagConstraints.CENTER;
		closeConstraints.gridy = ypos++;
		
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		
		// 日数を int で扱うために int に変換する。
		int allRange = allRangeBD.setScale(100, BigDecimal.ROUND_HALF_UP).intValue();
		// Same integer-part conversion as above; this single panel takes row 0, and the
		// explanation and close button take rows 1 and 2.
		mainPanel.add(new TimeMeasureDialog.ResultPanel(allRange
				, rmgr.getString("title.selected.all.range"))
				, mainConstraints);
		explanation = new JLabel();
		mainPanel.add(explanation, explanationConstraints);
		
		// ウィンドウを閉じるためのボタン
		initCloseButton();
		mainPanel.add(closeButton, closeConstraints);
		
		add(mainPanel);
		
		setVisible(true);
	}
	
	/**
	 * Creates a new button and stores it in closeButton; clicking it disposes this dialog, which
	 * also ends a blocking modal setVisible call.
	 */
	private void initCloseButton() {
		closeButton = new JButton();
		closeButton.setText(rmgr.getString("measure.exit"));
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}
			
		});
	}
	
	/**
	 * One titled block: a large result label above a row of five unit buttons, all converting the
	 * same stored day count.
	 */
	private class ResultPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		// 結果表示ラベルと、経過時間を表示する単位を選択するラジオボタン
		private JLabel resultLabel = null;
		private JRadioButton rbYear = null;
		private JRadioButton rbMonth = null;
		private JRadioButton rbWeek = null;
		private JRadioButton rbDay = null;
		private JRadioButton rbHour = null;
		
		/**
		 * Whole days shown by this panel; each unit is computed from this value alone, so
		 * switching units back and forth never adds up rounding.
		 */
		private int mainRange;
		
		public ResultPanel(int mainRange, String title) {
			this.mainRange = mainRange;
			setBorder(new TitledBorder(title));
			initRadioButtonPanel();
		}
		
		private void initRadioButtonPanel() {
			initResultLabel();
			initCloseButton();
			// 経過時間を年ベースで表示するラジオボタン
			initYearRadioButton();
			
			// 経過時間を月ベースで表示するラジオボタン
			initMonthRadioButton();
			
			// 経過時間を週ベースで表示するラジオボタン
			initWeekRadioButton();
			
			// 経過時間を日ベースで表示するラジオボタン
			initDayRadioButton();
			
			// 経過時間を時間ベースで表示するラジオボタン
			initHourRadioButton();
			
			// ラジオボタンのパーツをひとまとめにするための GridBagLayout.
			GridBagConstraints labelConstraints = new GridBagConstraints();
			// The label spans row 0 across the five button columns, and the buttons sit in row 1
			// from year at column 0 to hour at column 4.
			labelConstraints.gridx = 0;
			labelConstraints.gridwidth = 5;
			labelConstraints.gridy = 0;
			GridBagConstraints hourConstraints = new GridBagConstraints();
			hourConstraints.gridx = 4;
			hourConstraints.gridy = 1;
			GridBagConstraints dayConstraints = new GridBagConstraints();
			dayConstraints.gridx = 3;
			dayConstraints.gridy = 1;
			GridBagConstraints weekConstraints = new GridBagConstraints();
			weekConstraints.gridx = 2;
			weekConstraints.gridy = 1;
			GridBagConstraints monthConstraints = new GridBagConstraints();
			monthConstraints.gridx = 1;
			monthConstraints.gridy = 1;
			GridBagConstraints yearConstraints = new GridBagConstraints();
			yearConstraints.gridx = 0;
			yearConstraints.gridy = 1;
			
			setLayout(new GridBagLayout());
			add(resultLabel, labelConstraints);
			add(rbYear, yearConstraints);
			add(rbMonth, monthConstraints);
			add(rbWeek, weekConstraints);
			add(rbDay, dayConstraints);
			add(rbHour, hourConstraints);
			
			// ラジオボタンを一つのグループにまとめる。
			ButtonGroup bg = new ButtonGroup();
			// In one ButtonGroup, selecting a button clears the others, so only one unit is
			// selected at a time.
			bg.add(rbYear);
			bg.add(rbMonth);
			bg.add(rbWeek);
			bg.add(rbDay);
			bg.add(rbHour);
		}
		
		private void initResultLabel() {
			resultLabel = new JLabel();
			// Starts in days to match rbDay, the only button created already selected.
			resultLabel.setText(rmgr.format("day", Integer.toString(this.mainRange))); // 日表示で初期化
			// リザルトを見やすさのために大きくしおく。
			resultLabel.setFont(new Font("Serif", Font.PLAIN, 26));
		}
		
		// 経過時間を年ベースで表示するラジオボタン
		private void initYearRadioButton() {
			rbYear = new JRadioButton();
			rbYear.setText(rmgr.getString("title.year"));
			rbYear.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// 年ベースで表示する。
					float yearValue = (float) (mainRange / 365.25);
					
					// 小数点以下第3位までで四捨五入して表示
					BigDecimal bd = BigDecimal.valueOf(yearValue);
					// 365.25 is the average year length with leap days; e.g. 730 days gives
					// 1.99863..., shown as "1.999", and toString keeps all three decimals.
					resultLabel.setText(rmgr.format("year", bd.setScale(3, BigDecimal.ROUND_HALF_UP).toString()));
					repaint();
				}
				
			});
		}
		
		// 経過時間を月ベースで表示するラジオボタン
		private void initMonthRadioButton() {
			rbMonth = new JRadioButton();
			rbMonth.setText(rmgr.getString("title.month"));
			rbMonth.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// ひと月ベースで表示
					float monthValue = (float )(mainRange / 30.4375); // 月平均日数で算出。
					
					// 小数点以下第3位までで四捨五入して表示
					BigDecimal bd = BigDecimal.valueOf(monthValue);
					// 30.4375 is 365.25 / 12; e.g. 61 days gives 2.00410..., rounded to 2.004.
					// Going back to float and Float.toString drops trailing zeros, so 0 days shows
					// "0.0" where the year and week views show "0.000".
					float scaledValue = bd.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
					resultLabel.setText(rmgr.format("month", Float.toString(scaledValue)));
					repaint();
				}
				
			});
		}
		
		// 経過時間を週ベースで表示するラジオボタン
		private void initWeekRadioButton() {
			rbWeek = new JRadioButton();
			rbWeek.setText(rmgr.getString("title.week"));
			rbWeek.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// 1週間ベースで表示
					float weekValue = mainRange / 7.0f;
					
					// 小数点表示となるので、小数点以下第3位まで表示させる。(四捨五入)
					BigDecimal bd = BigDecimal.valueOf(weekValue);
					// e.g. 10 days gives the float 1.4285715, shown as "1.429".
					resultLabel.setText(rmgr.format("week", bd.setScale(3, BigDecimal.ROUND_HALF_UP).toString()));
					repaint();
				}
				
			});
		}
		
		// 経過時間を日ベースで表示するラジオボタン
		private void initDayRadioButton() {
			// Created selected so that it agrees with the initial day text; setText below sets the
			// same label again.
			rbDay = new JRadioButton(rmgr.getString("title.day"), true);
			rbDay.setText(rmgr.getString("title.day"));
			rbDay.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// 日ベースで表示する。
					resultLabel.setText(rmgr.format("day", Integer.toString(mainRange)));
					repaint();
				}
				
			});
		}
		
		// 経過時間を時間ベースで表示するラジオボタン
		private void initHourRadioButton() {
			rbHour = new JRadioButton();
			rbHour.setText(rmgr.getString("title.hour"));
			rbHour.addActionListener(new ActionListener() {
	
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Plain int arithmetic: 3 days gives 72, and counts above 89,478,485 days
					// overflow and wrap.
					int hourValue = mainRange * 24;
					resultLabel.setText(rmgr.format("hour", Integer.toString(hourValue)));
					repaint();
				}
				
			});
		}

	}
}
