/*
 * Builds a modal dialog that collects the output settings for an AbstractImageOutputPlugin and
 * hands them back to that plugin. The settings are the layers to include, a time range, whether to
 * draw the time axis, the output target and file format, and the image width. Construction reads
 * the plugin's layers, current time axis, view size and writer suffixes to prefill the controls,
 * and the plugin's concrete class decides which target buttons, rows and title appear. On Output
 * or Preview the dates are validated and converted to Julian days in a new TimeLineData. The
 * selected LayerData entries get the width and axis flag, then the plugin method matching the
 * command runs. Layer selection changes enable or disable the Output and Preview buttons.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeLineData;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 印刷／画像ファイル出力設定ダイアログ。
 */
public class ImageOutputDialog extends JDialog
	implements ActionListener, ListSelectionListener {
    /**
     * Used by the date conversion and width parsing to record failures instead of passing them on.
     */
    private static Log log = LogFactory.getLog(ImageOutputDialog.class);
    /**
     * Supplies every label text, component size and width limit by key for the configured locale.
     */
    private static PluginResourceManager rmgr =
	PluginResourceManager.getManager(ImageOutputDialog.class,
					 T2Map.LOCALE);
    /* 処理クラス */
    private AbstractImageOutputPlugin plugin;
    
    /**
     * Holds only the Output and Preview buttons, which are enabled only while a layer is selected;
     * Cancel is never added, so it always stays usable.
     */
    private List<JButton> btnList;	// ボタンリスト
    private JList layerList;		// レイヤリスト
    private JTextField timeFromField;	// 出力開始時刻
    private JTextField timeToField;	// 出力終了時刻
    /**
     * Its buttons carry the action commands "true" and "false", which isDrawScale parses back into
     * a boolean.
     */
    private ButtonGroup scaleBtnGrp;	// 時間軸表示選択
    /**
     * The selected button's action command ("print", "clip" or "file") replaces "output" in
     * actionPerformed.
     */
    private ButtonGroup targetBtnGrp;	// 出力先選択
    private JComboBox   targetFileCmb;  // 出力ファイル形式選択
    private JSpinner    widthSp;	// 画像サイズ(幅)選択
    
    /**
     * ダイアログを構築する。
     *
     * @param owner 親フレーム
     */
    public ImageOutputDialog(Frame owner, AbstractImageOutputPlugin plugin) {
	// The dialog is modal, so showing it blocks the caller until dispose is called.
	super(owner, true);
	initDialog(plugin);
    }
    
    /**
     * ダイアログを構築する。
     *
     * @param owner 親ダイアログ
     */
    public ImageOutputDialog(Dialog owner, AbstractImageOutputPlugin plugin) {
	super(owner, true);
	initDialog(plugin);
    }
    
    /**
     * 処理クラスを取得する。
     *
     * @return 処理クラス
     */
    private AbstractImageOutputPlugin getPlugin() {
	return this.plugin;
    }
    
    /**
     * 処理クラスを設定する。
     *
     * @param v 処理クラス
     */
    private void setPlugin(AbstractImageOutputPlugin v) {
	this.plugin = v;
    }
    
    /**
     * ダイアログを構築する。
     *
     * @param plugin 処理クラス
     */
    private void initDialog(AbstractImageOutputPlugin plugin) {
	// The plugin must be stored first because the getPlugin calls below read the initial data from
	// it.
	setPlugin(plugin);
	
	/* 各コンポーネントを生成 */
	this.btnList       = new ArrayList<JButton>();	// ボタンリスト
	this.layerList     = new JList();			// レイヤリスト
	this.timeFromField = new JTextField(8);		// 開始時刻入力欄
	this.timeToField   = new JTextField(8);		// 終了時刻入力欄
	this.scaleBtnGrp   = new ButtonGroup();		// 時間軸有無選択
	this.targetBtnGrp  = new ButtonGroup();		// 印刷先選択
	this.targetFileCmb = new JComboBox();		// 出力ファイル選択
	this.widthSp	   = new JSpinner();		// 画像サイズ(幅)選択
	
	JPanel    itemPane = new JPanel();		// 項目選択
	JPanel  buttonPane = new JPanel();		// ボタン群
	JPanel   scalePane = new JPanel();		// 時間軸有無選択
	JPanel  targetPane = new JPanel();		// 出力先選択
	
	/* レイヤリストコンポーネントを生成 */
	JScrollPane layerScrll = new JScrollPane();
	layerScrll.getViewport().add(this.layerList);
	layerScrll.setPreferredSize(new Dimension(rmgr.getInt("item.layer.width"),
						  rmgr.getInt("item.layer.height")));
	
	/* 各コンポーネントを設定 */
	// 現在のデータを設定
	LayerData[] datas = getPlugin().getLayerDatas();
	TimeAxisIF  axis  = getPlugin().getTimeAxisData();
	Dimension   lsize = getPlugin().getLayerViewSize();
	String[] sfxes =  getPlugin().getWriterFileSuffixes();

	// データリスト表示領域設定
	setLayerList(this.layerList, datas);

	// 出力開始・終了時刻の表示領域設定
	this.timeFromField.setText(toGregorianDate(axis.getCurrentMin()));
	// Both ends of the current axis range are rounded to whole Julian days before they are
	// formatted as dates.
	this.timeToField.setText(toGregorianDate(axis.getCurrentMax()));
    
	// 出力ファイル形式の表示領域設定
	setTargetFileSuffixes(this.targetFileCmb, sfxes);
	
	// 画像サイズの表示領域設定
	setWidthSpinner(this.widthSp, (lsize.width / 10) * 10);
	
	// 時間軸有無ラジオボタンを作成
	JRadioButton radio = getRadioButton("item.scale", "true", false);
	// The "true" button starts unselected and gets no listener, because the axis choice is only
	// read when output runs.
	this.scaleBtnGrp.add(radio);
	scalePane.add(radio);
	
	radio = getRadioButton("item.scale", "false", false);
	// Selecting the "false" button makes no time axis the default.
	radio.setSelected(true);
	this.scaleBtnGrp.add(radio);
	scalePane.add(radio);
	
	// 出力先ラジオボタンを作成
	if( plugin instanceof DefaultPrintOutputPlugin){
	    // getRadioButton preselects "print", so a print plugin always has a selection that
	    // actionPerformed maps "output" to, even though this row is never laid out.
	    radio = getRadioButton("item.target", "print", true);
	    this.targetBtnGrp.add(radio);
	    targetPane.add(radio);
	}else if( plugin instanceof DefaultImageOutputPlugin ){
	    radio = getRadioButton("item.target", "clip", true);
	    this.targetBtnGrp.add(radio);
	    targetPane.add(radio);

	    // "file" comes out of getRadioButton already selected, so after both adds the group has
	    // "file" chosen and the format combo, enabled earlier, matches that choice.
	    radio = getRadioButton("item.target", "file", true);
	    this.targetBtnGrp.add(radio);
	    targetPane.add(radio);
	}
	
	/* レイアウトを設定 */
	// 項目選択
	itemPane.setLayout(new GridBagLayout());
	itemPane.setBorder(BorderFactory.createTitledBorder(rmgr.getString("border.title")));
	GridBagConstraints c = new GridBagConstraints();
	// setGridBag raises gridy after each row, so rows appear in the order of the calls below.
	c.gridy = 0;
	c.ipady = 2;
	c.ipadx = 2;
	setGridBag(c, "item.layer.label",  itemPane, layerScrll);
	setGridBag(c, "item.time.label",   itemPane, this.timeFromField, new JLabel(rmgr.getString("item.time.delim")), this.timeToField);
	setGridBag(c, "item.scale.label",  itemPane, scalePane);

	if( plugin instanceof DefaultImageOutputPlugin ){
	    // Only the image plugin shows the target row; for the print plugin the target panel and
	    // format combo stay out of the layout.
	    setGridBag(c, "item.target.label", itemPane, targetPane, this.targetFileCmb);
	}

	setGridBag(c, "item.width.label",  itemPane, this.widthSp, new JLabel(rmgr.getString("item.width.unit")));
	
	// 実行ボタンパネル
	JButton btn = getButton("button", "output");
	buttonPane.add(btn);
	// Buttons in btnList follow the layer selection through setButtonEnabled.
	this.btnList.add(btn);
	
	btn = getButton("button", "preview");
	buttonPane.add(btn);
	this.btnList.add(btn);
	
	btn = getButton("button", "cancel");
	// Cancel stays out of btnList so the dialog can always be closed.
	buttonPane.add(btn);
	
	// 実行ボタンの活性／不活性を設定
	setButtonEnabled(! this.layerList.isSelectionEmpty());
	
	// 自身の設定
	if( plugin instanceof DefaultPrintOutputPlugin ){
	    setTitle(rmgr.getString("dialog.title.print"));
	}else if( plugin instanceof DefaultImageOutputPlugin ){
	    setTitle(rmgr.getString("dialog.title.image"));
	}
	
	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(itemPane, "Center");
	getContentPane().add(buttonPane, "South");
	
	// pack must run after all rows and buttons are added, because the window size comes from their
	// preferred sizes.
	pack();
	setResizable(false);
	setLocationRelativeTo(getOwner());
	
    }
    
    /**
     * レイヤリストのコンポーネントを設定する。
     *
     * @param list  設定対象のリスト
     * @param datas レイヤデータの配列
     */
    private void setLayerList(JList list, LayerData[] datas) {
	// The listener is attached before the data is loaded, but btnList is still empty here, so
	// selection events from this method change nothing. initDialog sets the button state after the
	// buttons exist.
	list.addListSelectionListener(this);
	list.setListData(datas);
	
	// With a null or empty array no row is selected, so the output buttons start disabled.
	if(datas == null || datas.length <= 0) return;
	
	list.setListData(datas);
	
	/* チェックされているレイヤを選択する */
	List<Integer> indexList = new ArrayList<Integer>();
	// Visible layers are preselected; for example, if only layers 0 and 2 are visible, the indices
	// {0, 2} are selected.
	for( int i=0; i < datas.length; i++ ) {
	    if( datas[i].isVisible() ) indexList.add(Integer.valueOf(i));
	}
	if( indexList.size() > 0 ) {
	    int[] indices = new int[indexList.size()];
	    for( int i=0; i < indexList.size(); i++ ) {
		indices[i] = indexList.get(i).intValue();
	    }
	    list.setSelectedIndices(indices);
	}
    }

    /**
     * 出力ファイル形式の選択肢を設定する。
     *
     * @param cb       設定対象のコンボボックス
     * @param suffixes ファイル形式の配列
     */
    private void setTargetFileSuffixes(JComboBox cb, String[] suffixes) {

	// suffixes must not be null; an empty array leaves the combo empty, and getFileType then
	// returns null.
	for( String s : suffixes ){
	    cb.addItem(s);
	}
	Dimension d = cb.getPreferredSize();
	// Adds 12 pixels to the preferred width that Swing computes for the longest item.
	d.width += 12;
	cb.setPreferredSize(d);
	
	cb.setEditable(false);
	cb.setEnabled(true);
    }

    /**
     * 幅指定コンポーネントを設定する。
     */
    private void setWidthSpinner(JSpinner sp, int width) {
	// The "0" pattern shows whole numbers without grouping separators.
	JSpinner.NumberEditor editor = new JSpinner.NumberEditor(sp, "0");
	SpinnerNumberModel    model  = new SpinnerNumberModel();

	editor.getTextField().setColumns(5);
	editor.getTextField().setEditable(true);
	editor.getTextField().setHorizontalAlignment(JTextField.LEFT);
	editor.getTextField().setValue(width);

	// The starting width is set on both the editor field and the model; it is not clamped here to
	// the limits below.
	model.setValue(width);
	// The limits come from resources, and getImageWidth applies the same keys again when output
	// runs.
	model.setMinimum(rmgr.getInt("item.width.min"));
	model.setMaximum(rmgr.getInt("item.width.max"));
	model.setStepSize(rmgr.getInt("item.width.stepsize"));
	
	sp.setEditor(editor);
	sp.setModel(model);
    }

    /**
     * ボタンを生成して返す。
     *
     * @param keyPrefix メッセージキーの接頭辞
     * @param cmd 操作名
     */
    private JButton getButton(String keyPrefix, String cmd) {
	JButton btn = new JButton();
	
	// Builds the resource key, for example "button.output"; the bare cmd becomes the action
	// command that actionPerformed tests.
	StringBuffer buf = new StringBuffer(keyPrefix);
	buf.append(".").append(cmd);
	
	btn.setText(rmgr.getString(buf.toString()));
	btn.setActionCommand(cmd);
	btn.addActionListener(this);
	
	return btn;
    }
    
    /**
     * ラジオボタンを生成して返す。
     *
     * @param keyPrefix メッセージキーの接頭辞
     * @param cmd 操作名
     * @param addListener 操作実行時リスナーを設定
     */
    private JRadioButton getRadioButton(String keyPrefix, String cmd, boolean addListener) {
	JRadioButton btn = new JRadioButton();
	
	StringBuffer buf = new StringBuffer(keyPrefix);
	// Builds a key such as "item.target.file.name".
	buf.append(".").append(cmd).append(".name");
	
	btn.setText(rmgr.getString(buf.toString()));
	btn.setActionCommand(cmd);
	// "print" and "file" are selected whatever the caller passes; addListener only decides whether
	// clicks reach actionPerformed.
	if( "print".equals(cmd) || "file".equals(cmd) ) btn.setSelected(true);
	
	if(addListener) btn.addActionListener(this);
	
	return btn;
    }

    /**
     * GridBagLayoutに要素をセットする。
     */
    private void setGridBag(GridBagConstraints gbc, String labelKey, Container parent, Component... compornents) {
	// A JPanel argument replaces the row panel, and later components are added into it. For the
	// target row, targetPane becomes the panel and targetFileCmb is placed inside it; non-panel
	// components that come before a panel end up in a discarded panel.
	JPanel panel = new JPanel();
	for( Component c : compornents ){
	    if( c instanceof JPanel ) panel = (JPanel)c;
	    else panel.add(c);
	}
	
        // 見出しラベル
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.EAST;
        parent.add(new JLabel(rmgr.getString(labelKey)), gbc);
        
        // 値コンポーネント
        gbc.gridx  = 1;
        gbc.anchor = GridBagConstraints.WEST;
        parent.add(panel, gbc);

        // Moves to the next row so the next call does not overlap this one.
        gbc.gridy++;
    }
    
    /**
     * ISO 8601形式からユリウス日を算出して返す。
     */
    private static BigDecimal toJulianDate(String s) {
	// On a parse error the exception is logged and zero is returned, so callers get a number
	// instead of an exception.
	BigDecimal val = BigDecimal.valueOf(0);
	try {
	    val = JulianGregorianDate.toJulian(s);
	} catch(ISO8601Exception e) {
	    log.error(e, e);
	}
	
	return val;
    }
    
    /**
     * ユリウス日をISO 8601形式に変換して返す。
     */
    private static String toGregorianDate(BigDecimal d) {
	// Rounds half up to a whole day before formatting, so 2451545.5 becomes 2451546.
	return JulianGregorianDate.toGregorian(d.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
    }
    
    /**
     * 釦操作実行。
     *
     * @param evt 釦の操作に応じて発生するイベント
     */
    public void actionPerformed(ActionEvent evt) {
	Object o = evt.getSource();	// 操作された釦
	String cmd = evt.getActionCommand();	// 操作名
	
	// Target radio buttons only toggle the format combo, which is enabled only while "file" is
	// chosen.
	if( o instanceof JRadioButton ){
	    this.targetFileCmb.setEnabled("file".equals(cmd));
	}else{
	    boolean b = false;
	    // Cancel closes without validating the inputs.
	    if("cancel".equals(cmd)){
		b = true;
	    }else if( validateText() ){
		if( "output".equals(cmd) &&
		    this.targetBtnGrp.getSelection() != null ){
		    // "output" is replaced by the chosen target's command, while "preview" passes through
		    // unchanged.
		    cmd = this.targetBtnGrp.getSelection().getActionCommand();
		}
		b = outputImage(cmd);
	    }
	    // The dialog stays open when validation fails, when the plugin reports failure, or after a
	    // preview.
	    if(b) dispose();
	}
    }
    
    /**
     * 操作を実行して成否を返す。
     *
     * @param cmd 操作名
     * @return 処理結果
     */
    private boolean outputImage(String cmd) {
	boolean b = false;

	TimeAxisIF   axis  = getTimeAxisData();	// 時間軸設定
	LayerData[]  datas = getSelectedLayer();	// レイヤ設定
		
	// The preview result is not used; b stays false, so the settings dialog remains open after a
	// preview.
	if( "preview".equals(cmd) ){
	    getPlugin().previewImage(axis, datas);
	}else if( "print".equals(cmd)){
	    b = getPlugin().printImage(axis, datas);
	}else if( "clip".equals(cmd)){
	    b = getPlugin().copyToClipboard(axis, datas);
	}else if( "file".equals(cmd)){
	    b = getPlugin().writeImageFile(axis, datas, getFileType());
	}
	return b;
    }
    
    /**
     * 指定されている時間軸情報を設定して返す。
     *
     * @return 時間軸設定
     */
    private TimeAxisIF getTimeAxisData() {
	// The application, full and current ranges are all set to the same from/to pair, so the output
	// covers exactly the entered span.
	TimeAxisIF axis = new TimeLineData();
	
	BigDecimal from = toJulianDate(this.timeFromField.getText());
	BigDecimal to   = toJulianDate(this.timeToField.getText());
	
	axis.setApplicationMin(from);
	axis.setApplicationMax(to);
	
	axis.setMin(from);
	axis.setMax(to);
	
	axis.setCurrentMin(from);
	axis.setCurrentMax(to);
	
	return axis;
    }

    /**
     * 指定されているレイヤデータを設定して返す。
     *
     * @return データレイヤ設定
     */
    private LayerData[] getSelectedLayer() {
	List<LayerData> list = new ArrayList<LayerData>();
	
	/* レイヤ設定 */
	Object[] objs = this.layerList.getSelectedValues();
	if( objs != null ) {
	    int width = getImageWidth();
	    boolean scale = isDrawScale();
	    for( Object o : objs ) {
		if( o instanceof LayerData ) {
		    LayerData d = (LayerData)o;
		    // Sets the width and axis flag on the list's own LayerData entries, which are the
		    // array elements passed to setListData.
		    d.setWidth(width);
		    d.setDrawTimeAxis(scale);
		    list.add(d);
		}
	    }
	}
	return list.toArray(new LayerData[0]);
    }

    /**
     * 値を設定して返す。
     *
     * @return 画像幅
     */
    private int getImageWidth() {
	int width = 0;
	try{
	    // If the value cannot be parsed, the error is logged and width stays 0, so the minimum
	    // below applies.
	    width = Integer.parseInt(this.widthSp.getValue().toString());
	}catch(Exception e){
	    log.error(e,e);
	}
	// Clamps to the resource limits; with limits of 100 and 2000, for example, 50 becomes 100 and
	// 5000 becomes 2000.
	width = Math.max(width, rmgr.getInt("item.width.min"));
	width = Math.min(width, rmgr.getInt("item.width.max"));
	// The clamped value is written back so the spinner shows the width that was actually used.
	this.widthSp.setValue(width);
	return width;
    }

    /**
     * 値を設定して返す。
     *
     * @return ボタン選択状態
     */
    private boolean isDrawScale() {
	boolean b = false;
	if( this.scaleBtnGrp.getSelection() != null ){
	    String s = this.scaleBtnGrp.getSelection().getActionCommand();
	    // Boolean.valueOf is true only for "true" without regard to case, so the "false" button
	    // yields false.
	    b = Boolean.valueOf(s).booleanValue();
	}
	return b;
    }

    /**
     * ファイル形式を取得する。
     *
     * @return ファイル形式
     */
    private String getFileType() {
	// Returns null when the combo has no items.
	return (String)targetFileCmb.getSelectedItem();
    }

    /**
     * レイヤリスト選択イベントを処理する。
     *
     * @param evt レイヤリストの操作に応じて発生するイベント
     */
    public void valueChanged(ListSelectionEvent evt) {
	// Acts only on the final event, where getValueIsAdjusting is false; events while the
	// selection is still changing are ignored.
	if( ! evt.getValueIsAdjusting() ) {
	    Object o = evt.getSource();
	    // Disables Output and Preview whenever the last layer is deselected.
	    if( o instanceof JList ) setButtonEnabled(! ((JList)o).isSelectionEmpty());
	}
    }
    
    /**
     * 印刷を実行するボタンの活性／不活性を設定する。
     *
     * @param b true:有効化 false:無効化
     */
    private void setButtonEnabled(boolean b) {
	for( JButton button : this.btnList ) {
	    button.setEnabled(b);
	}
    }
    
    /**
     * 入力項目の内容をチェックし、結果を返す。
     */
    private boolean validateText(){
	TextValidator[] vs = {
	    new TextValidator.DATE(this.timeFromField, "y-MM-dd", true),
	    new TextValidator.DATE(this.timeToField,   "y-MM-dd", true),
	};

	// If either date fails the format check, false is returned and the dialog stays open.
	boolean b = TextValidator.validate(vs);	    // 範囲チェック

	if( b ){
	    // Equal dates are rejected because the start must be strictly earlier than the end; on
	    // failure both fields are marked with the NG background.
	    BigDecimal d1 = toJulianDate(this.timeFromField.getText());
	    BigDecimal d2 = toJulianDate(this.timeToField.getText());
	    // 開始時刻 < 終了時刻 
	    b = d1.compareTo(d2) < 0;

	    if( ! b ){
		this.timeFromField.setBackground(TextValidator.NG);
		this.timeToField.setBackground(TextValidator.NG);
	    }
	}
	return b;
    }

}
