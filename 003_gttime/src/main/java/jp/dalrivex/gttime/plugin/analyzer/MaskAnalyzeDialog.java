/*
 * Builds a modal Swing dialog in one of three layouts, chosen by the Type given at construction,
 * that collects layer selections and options and passes them to the plugin's varargs analyze call.
 * initDialog fills the layer lists from the plugin, builds the item panel for the type, and adds
 * an execute button and a cancel button. Resource keys are prefixed with the type's enum name.
 * List and combo events feed listValueChanged, which enables execute only when the required lists
 * have a selection; actionPerformed dispatches on the type to one of the analize methods and
 * closes the dialog only on cancel or a positive record count.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Operator;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants.Query;
import jp.dalrivex.gttime.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マスク解析ダイアログ<br>
 * 
 * 
 */
public class MaskAnalyzeDialog extends JDialog implements ActionListener,
		ItemListener, ListSelectionListener {

	/**
	 * ログ出力用
	 */
	private static Log log = LogFactory.getLog(MaskAnalyzeDialog.class);

	/**
	 * リソースマネージャ
	 */
	private static PluginResourceManager rmgr = PluginResourceManager
			.getManager(MaskAnalyzeDialog.class, T2Map.LOCALE);

	/**
	 * 数値編集総数
	 */
	private static final int NUMERIC_ITEM_SIZE = 2;

	/**
	 * プラグイン
	 */
	private AbstractMaskAnalyzePlugin plugin;

	/**
	 * ダイアログタイプ
	 */
	private Type dialogType;

	/**
	 * ボタンリスト
	 */
	private List<JButton> btnList;

	/**
	 * テキストリスト
	 */
	private List<JTextField> textList;

	/**
	 * コンボボックスリスト
	 */
	private List<JComboBox> comboList;

	/**
	 * レイヤーリスト１
	 */
	private JList layer1List;

	/**
	 * レイヤーリスト２
	 */
	private JList layer2List;

	/**
	 * ボタングループ１
	 */
	private ButtonGroup unionGrp;

	/**
	 * クエリコンボボックス
	 */
	private JComboBox queryCmb;

	/**
	 * 数値演算子リスト
	 */
	private List<Operator> numOpeList;

	/**
	 * 数値リスト
	 */
	private List<Double> numValList;

	/**
	 * コンストラクタ
	 * 
	 * @param owner
	 *            オーナーフレーム
	 * @param plugin
	 *            プラグイン
	 * @param type
	 *            ダイアログタイプ
	 */
	public MaskAnalyzeDialog(Frame owner, AbstractMaskAnalyzePlugin plugin,
			MaskAnalyzeDialog.Type type) {
		// true makes the dialog modal, so the code that shows it blocks until it is disposed.
		super(owner, true);
		initDialog(plugin, type);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param owner
	 *            オーナーダイアログ
	 * @param plugin
	 *            プラグイン
	 * @param type
	 *            ダイアログタイプ
	 */
	public MaskAnalyzeDialog(Dialog owner, AbstractMaskAnalyzePlugin plugin,
			MaskAnalyzeDialog.Type type) {
		super(owner, true);
		initDialog(plugin, type);
	}

	/**
	 * ダイアログ初期化
	 * 
	 * @param plugin
	 *            プラグイン
	 * @param type
	 *            ダイアログタイプ
	 */
	private void initDialog(AbstractMaskAnalyzePlugin plugin,
			MaskAnalyzeDialog.Type type) {

		// The plugin and type must be stored before the item panes are built, because those panes
		// read layer data from the plugin and build resource keys through getAnalyzeType.
		setPlugin(plugin);
		setType(type);

		btnList = new ArrayList<JButton>();
		textList = new ArrayList<JTextField>();
		comboList = new ArrayList<JComboBox>();

		layer1List = new JList();
		layer2List = new JList();
		unionGrp = new ButtonGroup();
		queryCmb = new JComboBox();

		numOpeList = new ArrayList<Operator>();
		numValList = new ArrayList<Double>();

		// Both lists report to valueChanged; layer2List is created for every type even though only
		// DEFAULT and LOGICAL place it on screen.
		layer1List.addListSelectionListener(this);
		layer2List.addListSelectionListener(this);

		layer1List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layer2List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel itemPane = new JPanel();
		JPanel buttonPane = new JPanel();

		// Keys are built from the enum name, e.g. NUMERIC gives the key NUMERIC.border.title.
		itemPane.setBorder(BorderFactory.createTitledBorder(rmgr.getString(type
				+ ".border.title")));

		switch (type) {
		case DEFAULT:
			setDefaultItemPane(itemPane);
			break;
		case LOGICAL:
			setLogicalItemPane(itemPane);
			break;
		case NUMERIC:
			setNumericItemPane(itemPane);
			break;
		default:
			break;
		}

		// Only the execute button goes into btnList, so setButtonEnabled toggles it alone and
		// cancel always stays usable.
		JButton btn = getButton(type + ".button", "exec");
		buttonPane.add(btn);
		btnList.add(btn);

		btn = getButton("button", "cancel");
		buttonPane.add(btn);

		// Execute starts disabled because no layer is selected yet.
		setButtonEnabled(false);

		setTitle(rmgr.getString(type + ".dialog.title"));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(itemPane, BorderLayout.CENTER);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// pack must come after every pane is added so the fixed, non-resizable size fits them;
		// centering on the owner then uses that packed size.
		pack();
		setResizable(false);

		this.setLocationRelativeTo(getOwner());

	}

	/**
	 * プラグインの取得
	 * 
	 * @return plugin プラグイン
	 */
	private AbstractMaskAnalyzePlugin getPlugin() {
		return plugin;
	}

	/**
	 * プラグインの設定
	 * 
	 * @param plugin
	 *            プラグイン
	 */
	private void setPlugin(AbstractMaskAnalyzePlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * ダイアログタイプを取得
	 * 
	 * @return dialogType ダイアログタイプ
	 */
	private Type getAnalyzeType() {
		return dialogType;
	}

	/**
	 * タイプ文字列の取得
	 * 
	 * @param keySuffix
	 *            キーサフィックス
	 * @return タイプ文字列
	 */
	private String getTypeString(String keySuffix) {
		// Builds type-scoped keys, e.g. the suffix item.layer1.label under LOGICAL reads
		// LOGICAL.item.layer1.label.
		return rmgr.getString(getAnalyzeType() + "." + keySuffix);
	}

	/**
	 * ダイアログタイプの設定
	 * 
	 * @param type
	 *            ダイアログタイプ
	 */
	private void setType(MaskAnalyzeDialog.Type type) {
		dialogType = type;
	}

	/**
	 * 解析タイプにデフォルト解析を設定する
	 * 
	 * @param pane
	 *            アイテムパネル
	 */
	private void setDefaultItemPane(JPanel pane) {
		// DEFAULT pairs a normal layer from the first list with a mask layer from the second.
		layer1List.setListData(getPlugin().getNomalLayerDatas());
		layer2List.setListData(getPlugin().getMaskLayerDatas());

		JPanel layerPane = new JPanel();
		JPanel radioPane = new JPanel();

		layerPane.setLayout(new FlowLayout());
		radioPane.setLayout(new FlowLayout());

		layerPane.add(getLayerScroll(layer1List,
				getTypeString("item.layer1.label")));
		layerPane.add(getLayerScroll(layer2List,
				getTypeString("item.layer2.label")));

		radioPane.add(new JLabel(getTypeString("item.union.label")));
		JRadioButton radioBtn;

		// The action commands true and false are later turned back into the union flag with
		// Boolean.valueOf in analizeDefaultMask.
		radioBtn = getRadioButton("item.union", "true");
		radioPane.add(radioBtn);
		unionGrp.add(radioBtn);

		radioBtn = getRadioButton("item.union", "false");
		radioPane.add(radioBtn);
		unionGrp.add(radioBtn);

		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add(layerPane);
		pane.add(radioPane);
	}

	/**
	 * 解析タイプに論理解析を設定する
	 * 
	 * @param pane
	 *            アイテムパネル
	 */
	private void setLogicalItemPane(JPanel pane) {
		// LOGICAL combines two mask layers, so both lists show the same mask layer data.
		layer1List.setListData(getPlugin().getMaskLayerDatas());
		layer2List.setListData(getPlugin().getMaskLayerDatas());

		pane.setLayout(new FlowLayout());

		pane.add(getLayerScroll(layer1List, getTypeString("item.layer1.label")));

		// The listener is registered before getQueryCombo adds the items, so the selection made by
		// adding the first item already reaches itemStateChanged and sets layer2List's enabled
		// state.
		queryCmb.addItemListener(this);
		pane.add(getQueryCombo(queryCmb));
		pane.add(getLayerScroll(layer2List, getTypeString("item.layer2.label")));

	}

	/**
	 * 解析タイプに数値解析を設定する
	 * 
	 * @param pane
	 *            アイテムパネル
	 */
	private void setNumericItemPane(JPanel pane) {
		// NUMERIC uses only layer1List; layer2List stays off screen, and listValueChanged then
		// requires a selection in the first list only.
		layer1List.setListData(getPlugin().getNomalLayerDatas());

		JPanel layerPane = getLayerScroll(layer1List, null);

		JPanel numPane = new JPanel();
		numPane.setLayout(new BoxLayout(numPane, BoxLayout.Y_AXIS));

		// Each row holds an operator combo and a value field at the same index in comboList and
		// textList, which setNumericParameter relies on to pair them; the joining label follows
		// every row but the last.
		for (int i = 0; i < NUMERIC_ITEM_SIZE; i++) {
			comboList.add(getOperatorCombo());
			textList.add(new JTextField(8));

			JPanel p = new JPanel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT));

			p.add(((JComboBox) comboList.get(i)));
			p.add(textList.get(i));
			if (i + 1 != NUMERIC_ITEM_SIZE) {
				p.add(new JLabel(getTypeString("item.num.query.name")));
			}

			numPane.add(p);
		}

		// Column 0 holds right-aligned labels and column 1 the left-aligned layer list and value
		// rows, on grid rows 0 and 1.
		pane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridy = 0;
		c.gridx = 0;
		c.ipady = 2;
		c.ipadx = 2;
		c.anchor = GridBagConstraints.EAST;

		pane.add(new JLabel(getTypeString("item.layer1.label")), c);
		c.gridy++;
		pane.add(new JLabel(getTypeString("item.num.label")), c);

		c.gridx++;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;

		pane.add(layerPane, c);
		c.gridy++;
		pane.add(numPane, c);
	}

	/**
	 * 選択リストタイトル付きスクロールペインの取得
	 * 
	 * @param list
	 *            選択リスト
	 * @param label
	 *            ラベル文字列
	 * @return 選択リストタイトル付きスクロールペイン
	 */
	private JPanel getLayerScroll(JList list, String label) {
		JScrollPane layerScrll = new JScrollPane();
		JPanel scrollPane = new JPanel();

		layerScrll.getViewport().add(list);
		layerScrll.setPreferredSize(new Dimension(rmgr
				.getInt("item.layer.width"), rmgr.getInt("item.layer.height")));
		// A null label, as passed by the numeric pane, leaves the panel without a title border.
		if (label != null) {
			TitledBorder border = BorderFactory.createTitledBorder(BorderFactory
					.createEmptyBorder(), label);
			border.setTitleJustification(TitledBorder.LEFT);
			border.setTitleColor(Color.BLACK);
			scrollPane.setBorder(border);
		}

		scrollPane.add(layerScrll);

		return scrollPane;
	}

	/**
	 * 演算子コンボボックスの生成
	 * 
	 * @return 演算子コンボボックス
	 */
	private JComboBox getOperatorCombo() {
		JComboBox combo = new JComboBox();
		for (Operator o : Operator.values()) {
			combo.addItem(o);
		}
		Dimension d = combo.getPreferredSize();
		// Widens the combo by a configured amount beyond its natural preferred width.
		d.width += rmgr.getInt("item.combo.width.inc");
		combo.setPreferredSize(d);

		return combo;
	}

	/**
	 * クエリコンボボックスの生成
	 * 
	 * @param combo
	 *            クエリコンボボックス
	 * @return 編集済みクエリコンボボックス
	 */
	private JComboBox getQueryCombo(JComboBox combo) {
		// A null argument gets a fresh combo; a passed combo keeps any items it already has and
		// gains every Query value after them.
		if (combo == null) {
			combo = new JComboBox();
		}
		for (Query q : Query.values()) {
			combo.addItem(q);
		}
		Dimension d = combo.getPreferredSize();
		d.width += rmgr.getInt("item.combo.width.inc");
		combo.setPreferredSize(d);

		return combo;
	}

	/**
	 * ラジオボタンの生成
	 * 
	 * @param keyPrefix
	 *            キー接頭辞
	 * @param cmd
	 *            アクションコマンド
	 * @return ラジオボタン
	 */
	private JRadioButton getRadioButton(String keyPrefix, String cmd) {
		JRadioButton btn = new JRadioButton();

		StringBuffer buf = new StringBuffer(keyPrefix);
		buf.append(".").append(cmd).append(".name");
		btn.setText(getTypeString(buf.toString()));
		btn.setActionCommand(cmd);
		btn.setSelected(Boolean.getBoolean(cmd));
		// The button whose command equals the type's keyPrefix.selected resource string ends up
		// selected; the other is not selected.
		btn.setSelected(getTypeString(keyPrefix + ".selected").equals(cmd));

		return btn;
	}

	/**
	 * ボタンの生成
	 * 
	 * @param keyPrefix
	 *            キー接頭辞
	 * @param cmd
	 *            アクションコマンド
	 * @return ボタン
	 */
	private JButton getButton(String keyPrefix, String cmd) {
		JButton btn = new JButton();

		StringBuffer buf = new StringBuffer(keyPrefix);
		buf.append(".").append(cmd);
		btn.setText(rmgr.getString(buf.toString()));
		btn.setActionCommand(cmd);
		btn.addActionListener(this);

		return btn;
	}

	/**
	 * ActionListener implementation
	 * 
	 * @param evt
	 *            アクションイベント
	 */
	public void actionPerformed(ActionEvent evt) {
		boolean b = false;

		// Cancel sets b and skips analysis. Otherwise, a count of 0 shows the no-record message
		// and keeps the dialog open. A negative count from rejected numeric input also keeps it
		// open, without the message. Only a positive count closes it.
		if (!(b = "cancel".equals(evt.getActionCommand()))) {
			int count = 0;
			switch (getAnalyzeType()) {
			case DEFAULT:
				count = analizeDefaultMask();
				break;
			case LOGICAL:
				count = analizeLogicalMask();
				break;
			case NUMERIC:
				count = analizeNumericMask();
				break;
			default:
				break;
			}
			if (count == 0) {
				JOptionPane.showMessageDialog(this, getTypeString("norecord.message"), getTypeString("dialog.title"),
						JOptionPane.INFORMATION_MESSAGE);
			}
			b = count > 0;
		}
		if (b) {
			this.dispose();
		}
	}

	/**
	 * 選択レイヤー #1 と #2 に従いデフォルト解析を実行する
	 * 
	 * @return 解析レコード数
	 */
	private int analizeDefaultMask() {
		// Either value is null when its list has no selection.
		LayerData data1 = getLayerData(layer1List);
		LayerData data2 = getLayerData(layer2List);

		// With no radio button chosen, the union flag defaults to FALSE.
		Boolean b = Boolean.FALSE;

		if (unionGrp.getSelection() != null) {
			b = Boolean.valueOf(unionGrp.getSelection().getActionCommand());
		}

		return getPlugin().analyze(data1, data2, b);
	}

	/**
	 * 選択レイヤー #1 と #2 に従い論理解析を実行する
	 * 
	 * @return 解析レコード数
	 */
	private int analizeLogicalMask() {
		// After Query.NOT is chosen, layer2List is disabled and cleared, so data2 reaches the
		// plugin as null.
		LayerData data1 = getLayerData(layer1List);
		LayerData data2 = getLayerData(layer2List);

		Query query = (Query) queryCmb.getSelectedItem();

		return getPlugin().analyze(data1, data2, query);
	}

	/**
	 * 選択レイヤー #1 と テキストフィールド(数値編集)に従い数値解析を実行する
	 * 
	 * @return 解析レコード数
	 */
	private int analizeNumericMask() {
		// -1 marks input that failed validation or held no value, which actionPerformed treats as
		// neither success nor an empty result.
		int count = -1;

		List<TextValidator> list = new ArrayList<TextValidator>();

		for (JTextField txt : textList) {
			list.add(new TextValidator.NUMBER(txt, "#.#"));
		}

		if (TextValidator.validate(list)) {
			// Runs only after every field passes the number check; e.g. operator '>' with 10 and a
			// blank second row sends one operator and the value 10.0.
			if (setNumericParameter()) {
				LayerData data = getLayerData(layer1List);
				Operator[] opes = numOpeList.toArray(new Operator[0]);
				Double[] vals = numValList.toArray(new Double[0]);

				count = getPlugin().analyze(data, opes, vals);
			} else if (!(textList.isEmpty())) {
				// When every field is blank, the first field is run through the required check so
				// the missing input is reported.
				new TextValidator.REQUIRED(textList.get(0)).validate();
			}
		}

		return count;
	}

	/**
	 * 指定されたリストの選択レイヤを取得する
	 * 
	 * @param list
	 *            選択レイヤーリスト
	 * @return レイヤデータ
	 */
	private LayerData getLayerData(JList list) {
		LayerData data = null;
		// Returns null for no selection or for an entry that is not LayerData.
		if (!(list.isSelectionEmpty())) {

			Object o = list.getSelectedValue();

			if (o instanceof LayerData) {
				data = (LayerData) o;
			}
		}
		return data;
	}

	/**
	 * 数値解析に渡すパラメーターを設定する
	 * 
	 * @return 設定可否
	 */
	private boolean setNumericParameter() {
		// Both lists are cleared on each call so a later execute does not keep values from an
		// earlier attempt.
		numOpeList.clear();
		numValList.clear();

		for (int i = 0; i < comboList.size() && i < textList.size(); i++) {
			String s = textList.get(i).getText();
			// Blank and unparsable fields are skipped together with their operator, keeping the
			// two lists the same length and in row order.
			if (s != null && s.trim().length() > 0) {
				try {
					numValList.add(Double.parseDouble(s));
					numOpeList.add((Operator) comboList.get(i).getSelectedItem());
				} catch (Exception e) {
					log.warn("Not numeric value. [" + s + "]");
				}
			}
		}

		// False means no row supplied a usable value.
		return !numValList.isEmpty();
	}

	/**
	 * リスト選択変更遷移
	 * 
	 * @param evt
	 *            リスト選択変更イベント
	 */
	public void valueChanged(ListSelectionEvent evt) {
		// Only final (non-adjusting) events trigger the button update.
		if (!evt.getValueIsAdjusting()) {
			Object o = evt.getSource();
			// Both registered lists route here; the type check ignores any other source.
			if (o instanceof JList) {
				listValueChanged();
			}
		}
	}

	/**
	 * Applies IF combination from event state.
	 * 
	 * @param evt
	 *            ItemEvent
	 */
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			Object o = evt.getItem();
			if (o instanceof Query) {
				// Every Query except NOT needs a second layer. The list is toggled only when its
				// state really changes, and disabling also clears its selection before the button
				// state is recomputed.
				boolean b = !o.equals(Query.NOT);
				if (b != layer2List.isEnabled()) {
					layer2List.setEnabled(b);
					if (!b) {
						layer2List.clearSelection();
					}
					listValueChanged();
				}
			}
		}
	}

	/**
	 * リストボックス内容変更時の処理
	 */
	synchronized private void listValueChanged() {
		// Execute needs a first-list selection, and a second-list selection only when layer2List
		// is laid out and enabled; a list never added to the dialog, as in NUMERIC, stays invalid
		// and is not required.
		boolean b = !layer1List.isSelectionEmpty();
		if (layer2List.isValid() && layer2List.isEnabled()) {
			b &= !layer2List.isSelectionEmpty();
		}
		setButtonEnabled(b);
	}

	/**
	 * Turn on/off buttons.
	 * 
	 * @param b
	 *            true / false
	 */
	private void setButtonEnabled(boolean b) {
		for (JButton button : btnList) {
			button.setEnabled(b);
		}
	}

	/**
	 * ダイアログタイプ定数<br>
	 * 
	 * 
	 */
	public enum Type {
		/**
		 * デフォルト解析
		 */
		DEFAULT,
		/**
		 * 論理解析
		 */
		LOGICAL,
		/**
		 * 数値解析
		 */
		NUMERIC
	};
}
