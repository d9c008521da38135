/*
 * A Swing dialog that builds a record search from layer, area, date-range and event-attribute
 * inputs, then runs it. The constructor creates every widget in initComponent, lays them out in
 * initDialog and shows the dialog. Inner listeners keep widgets consistent: a layer selection
 * enables search, the option radios enable the layer combo and mask, and picking "number" in an
 * attribute combo swaps the text field for an operator and a number field. The search listener
 * validates the fields, fills a Query, runs SearchService and passes the result to the plugin. The
 * timeTF list is shared state: time rows added or removed in the panel are added to or removed
 * from it, and validation and query building both read it.
 */
package jp.dalrivex.gttime.plugin.analyzer.searchrecord;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerData;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.analyzer.AnalyzeConstants;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.utility.TextValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各種イベントクエリの問い合わせのためのダイアログ.
 */
public class SearchRecordDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(SearchRecordDialog.class);
    protected SearchRecordPlugin plugin = null;
    /**
     * Static and shared by every dialog; it supplies all labels, default field values and the size
     * numbers used in layout.
     */
    protected static PluginResourceManager rmgr = PluginResourceManager.getManager(SearchRecordPlugin.class, T2Map.LOCALE);
    
    /**
     * Its selection becomes the query's layers, and an empty selection keeps the search button
     * disabled.
     */
    protected JList layerList = null;
    /**
     * Its items are the keys of layers; it is enabled only while the non-highlight option is
     * selected.
     */
    protected JComboBox layerCmb = null;
    /**
     * The three attribute combos hold the same event names, and each has its own action command so
     * one shared listener type can tell their rows apart.
     */
    protected JComboBox attrCmb1 = null;
    protected JComboBox attrCmb2 = null;
    protected JComboBox attrCmb3 = null;
    /**
     * Hidden until "number" is chosen in the matching attribute combo; at search time its
     * visibility decides between a numeric and a string condition.
     */
    protected JComboBox assignCmb1 = null;
    protected JComboBox assignCmb2 = null;
    protected JComboBox assignCmb3 = null;
    /**
     * Each condition row holds both a string field and a number field, and only one of them is
     * visible at a time.
     */
    protected final JTextField strTF1 = new JTextField(25);
    protected final JTextField strTF2 = new JTextField(25);
    protected final JTextField strTF3 = new JTextField(25);
    protected final JTextField numTF1 = new JTextField(15);
    protected final JTextField numTF2 = new JTextField(15);
    protected final JTextField numTF3 = new JTextField(15);
    /**
     * Each element is a {start, end} pair in the order the rows appear. initComponent always
     * leaves at least one pair, but the "-" buttons can remove every pair.
     */
    protected List<JTextField[]> timeTF = new ArrayList<JTextField[]>();
    /**
     * The TF1 fields give point 1 and the TF2 fields give point 2; a point is set only when both
     * of its fields are non-empty.
     */
    protected final JTextField latTF1  = new JTextField(5);
    protected final JTextField longTF1 = new JTextField(5);
    protected final JTextField latTF2  = new JTextField(5);
    protected final JTextField longTF2 = new JTextField(5);
    protected ButtonGroup optBGrp = new ButtonGroup();
    protected JRadioButton hlRB = null;
    protected JRadioButton nlRB = null;
    protected JCheckBox maskCB = new JCheckBox();
    protected JButton searchBtn = null;
    protected JButton cancelBtn = null;
    /**
     * Maps each name shown in layerCmb to the value passed to Query.setCreateLayer.
     */
    Map<String,String> layers = null;
    /**
     * Each row is a {start, end} pair of numeric times that become the initial date rows.
     */
    BigDecimal[][] durations = null;
    
    /**
     * Builds and shows the dialog. initDialog ends with setVisible(true), so for a modal dialog
     * the constructor returns only after the dialog closes.
     */
    public SearchRecordDialog(Frame frame, boolean isModal, SearchRecordPlugin plugin, BigDecimal[][] durations){
	super(frame, isModal);
	this.plugin = plugin;
	this.durations = durations;
	// Must come first, because the panels built in initDialog add the widgets that are created
	// here.
	initComponent(); 
	initDialog();
    }
    
    /**
     * Creates and presets the widgets and fills timeTF. It adds nothing to the dialog.
     */
    protected void initComponent(){
	
	// The attribute combos get their items before their listener is attached, so filling them does
	// not trigger the string/number swap.
	this.attrCmb1 = createComboBox(SearchService.getEventNames(T2Map.getProject()), "attrCmb1", new EventNameSelectActionListener());
	this.attrCmb2 = createComboBox(SearchService.getEventNames(T2Map.getProject()), "attrCmb2", new EventNameSelectActionListener());
	this.attrCmb3 = createComboBox(SearchService.getEventNames(T2Map.getProject()), "attrCmb3", new EventNameSelectActionListener());
	
	this.assignCmb1 = createComboBox(SearchService.getNumberAssigns(), "assignCombo1", null);
	this.assignCmb2 = createComboBox(SearchService.getNumberAssigns(), "assignCombo2", null);
	this.assignCmb3 = createComboBox(SearchService.getNumberAssigns(), "assignCombo3", null);
	assignCmb1.setVisible(false);
	assignCmb2.setVisible(false);
	assignCmb3.setVisible(false);

	hlRB  = createRadioButton(rmgr.getString("label.hl"), new OptionSelectActionListener());
	nlRB  = createRadioButton(rmgr.getString("label.nl"), new OptionSelectActionListener());
	// layers must be filled before layerCmb, which lists its keys.
	layers = SearchService.getLayerNames(plugin);
	layerCmb = createComboBox(layers.keySet(), "layerCombo", null);
	layerCmb.setEnabled(false);
	
	// Preselects the item that matches the default layer name, ignoring case. If none matches, the
	// combo keeps its first item.
	for(int i=0; i< layerCmb.getItemCount(); i++){
	    String s = layerCmb.getItemAt(i).toString();
	    if(rmgr.getString("default.value.layer").equalsIgnoreCase(s)){
		layerCmb.setSelectedIndex(i);
		break;
	    }
	}
	optBGrp.add(hlRB);
	optBGrp.add(nlRB);
	// Highlight is the default, which is why layerCmb and the mask box start disabled.
	optBGrp.setSelected(hlRB.getModel(), true);
	maskCB.setEnabled(false);
	
	searchBtn = createButton(rmgr.getString("label.button.search"), new SearchActionListener());
	// Stays disabled until ListChangedActionListener sees a layer selected.
	searchBtn.setEnabled(false);
	cancelBtn = createButton(rmgr.getString("label.button.cancel"), new CancelActionListener());

	// Each time is rounded half up to a whole number before conversion, so for example 2451545.5
	// becomes 2451546 and 2451545.4 becomes 2451545.
	for(int i=0; i<durations.length; i++){
	    JTextField startTF  = new JTextField(10);
	    JTextField endTF   = new JTextField(10);
	    startTF.setText(JulianGregorianDate.toGregorian(durations[i][0].setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
	    endTF.setText(JulianGregorianDate.toGregorian(durations[i][1].setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
	    JTextField[] pair = {startTF, endTF};
	    this.timeTF.add(pair);
	}
	// With no durations, a single row is made from the time axis's initial min and max, so there
	// is always one row to start with.
	if(timeTF.size() <= 0){
	    BigDecimal ds  =  plugin.getT2Map().getTimeAxisData().getInitialMin();
	    BigDecimal de = plugin.getT2Map().getTimeAxisData().getInitialMax();
	    JTextField startTF  = new JTextField(10);
	    JTextField endTF   = new JTextField(10);
	    startTF.setText(JulianGregorianDate.toGregorian(ds.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
	    endTF.setText(JulianGregorianDate.toGregorian(de.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger()));
	    JTextField[] pair = {startTF, endTF};
	    this.timeTF.add(pair);
	}
	
	latTF1.setText(rmgr.getString("default.value.lat1"));
	latTF2.setText(rmgr.getString("default.value.lat2"));
	longTF1.setText(rmgr.getString("default.value.long1"));
	longTF2.setText(rmgr.getString("default.value.long2"));
    }
    
    /**
     * Wraps the top panel in a scroll pane, stacks it above the option and button panels, then
     * sizes, titles and shows the dialog.
     */
    protected void initDialog(){
	logger.debug("start");
	
	JScrollPane spane   = new JScrollPane();
	JPanel top  = new JPanel();
	top.add(spane);
	spane.getViewport().add(createTopPanel());
	JPanel middle =createMiddlePanel();
	JPanel bottom =createBottomPanel();
	JPanel main = createMainPanel(top, middle, bottom);
	add(main);
	setSize(new Dimension(rmgr.getInt("dialog.dimension.x"),rmgr.getInt("dialog.dimension.y")));
	setLocation(plugin.getT2Map().getX(),plugin.getT2Map().getY());
	setTitle(rmgr.getString("label.title"));
	pack();
	setResizable(false);
	setLocationRelativeTo(getOwner());
	setVisible(true);
    }

    /**
     * Uses a two-column grid: each label sits right-aligned in column 0 and its controls sit
     * left-aligned in column 1. gridy goes up by one for each row: layers, area, time ranges and
     * the three conditions.
     */
    protected JPanel createTopPanel(){
	
	JLabel  layerLbl = new JLabel(rmgr.getString("label.layerselect"));
	JLabel  spaceLbl = new JLabel(rmgr.getString("label.spacerange"));
	JLabel  latLbl1 = new JLabel(rmgr.getString("label.lat1"));
	JLabel  latLbl2 = new JLabel(rmgr.getString("label.lat2"));
	JLabel longLbl1 = new JLabel(rmgr.getString("label.long1"));
	JLabel longLbl2 = new JLabel(rmgr.getString("label.long2"));
	JLabel  timeLbl = new JLabel(rmgr.getString("label.timerange"));
	JLabel  strLbl1 = new JLabel(rmgr.getString("label.string"));
	JLabel  strLbl2 = new JLabel(rmgr.getString("label.string"));
	JLabel  strLbl3 = new JLabel(rmgr.getString("label.string"));
	JLabel  andLbl1 = new JLabel(rmgr.getString("label.and"));
	JLabel  andLbl2 = new JLabel(rmgr.getString("label.and"));
	
	JPanel top  = new JPanel();
	top.setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
   	c.gridy	= 0;
    	c.gridx = 0;
	c.ipady = 2;
	c.ipadx = 2;
	top.setBorder(BorderFactory.createTitledBorder(rmgr.getString("label.searchquery")));
	
	c.anchor = GridBagConstraints.EAST;
	top.add(layerLbl,c);
	c.gridx++;
	LayerData[] datas = SearchService.getLayerDatas(T2Map.getProject());
	
	JPanel layerPanel = new JPanel();
	JScrollPane layerScroll = new JScrollPane();
	layerList = createJList(datas, new ListChangedActionListener());
	layerScroll.getViewport().add(layerList);
	layerScroll.setPreferredSize(new Dimension(
		    rmgr.getInt("scroll.dimension.x"), rmgr.getInt("scroll.dimension.y")));	
	layerPanel.add(layerScroll);
	c.anchor = GridBagConstraints.WEST;
	top.add(layerPanel,c);
	
	c.gridy++;
	c.gridx = 0;
	c.anchor = GridBagConstraints.EAST;
	top.add(spaceLbl,c);
	c.gridx++;
	JPanel spacePanel1 = new JPanel();
	spacePanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
	
	JPanel spacePanel2 = new JPanel();
	spacePanel2.setLayout(new BoxLayout(spacePanel2, BoxLayout.Y_AXIS));
	
	JPanel spacePanel3 = new JPanel();
	spacePanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
	spacePanel3.add(latLbl1);
	spacePanel3.add(longLbl1);
	spacePanel3.add(latLbl2);
	spacePanel3.add(longLbl2);
	spacePanel2.add(spacePanel3);
	
	JPanel spacePanel4 = new JPanel();
	spacePanel4.setLayout(new FlowLayout(FlowLayout.LEFT));
	spacePanel4.add(latTF1);
	spacePanel4.add(longTF1);
	spacePanel4.add(latTF2);
	spacePanel4.add(longTF2);
	spacePanel2.add(spacePanel4);
	spacePanel1.add(spacePanel2);
	
	// A small diagram puts "1" level with the top of a bordered square and "2" level with its
	// bottom, to show which corner each numbered lat/long pair sets.
	JPanel figure = new JPanel();
	JLabel lbl1 = new JLabel("1");
	lbl1.setPreferredSize(new Dimension(10,50));
	lbl1.setVerticalAlignment(SwingConstants.TOP);
	JLabel lbl2 = new JLabel("2");
	lbl2.setPreferredSize(new Dimension(10,50));
	lbl2.setVerticalAlignment(SwingConstants.BOTTOM);
	figure.add(lbl1);
	JPanel square = new JPanel();
	square.setPreferredSize(new Dimension(50,50));
	square.setLayout(new BoxLayout(square, BoxLayout.X_AXIS));
	TitledBorder border = new TitledBorder(new LineBorder(Color.black), "");
	border.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
	border.setTitleColor(Color.black);
	square.setBorder(border);
	figure.add(square);
	figure.add(lbl2);
	spacePanel1.add(figure);
	c.anchor = GridBagConstraints.WEST;
	top.add(spacePanel1,c);
	
	c.gridy++;
	c.gridx = 0;
	c.anchor = GridBagConstraints.EAST;
	top.add(timeLbl,c);
	c.gridx++;
	
	// Holds one row per timeTF pair followed by the "+" row. The add listener relies on the "+"
	// row always being last.
	timePanelTop = new JPanel();
	timePanelTop.setLayout(new BoxLayout(timePanelTop, BoxLayout.Y_AXIS));
	Iterator<JTextField[]> it = timeTF.iterator();
	while(it.hasNext()){
	    JTextField[] fields = it.next();
	    JLabel hyphenLbl = new JLabel(rmgr.getString("label.hyphen"));
	    JPanel rowPanel = new JPanel();
	    rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	    // Each delete button is bound to its own row panel, which it removes.
	    rowPanel.add(createDeleteTimeFormButton(timePanelTop, rowPanel));
	    rowPanel.add(fields[0]);
	    rowPanel.add(hyphenLbl);
	    rowPanel.add(fields[1]);
	    timePanelTop.add(rowPanel);
	}
	
	JPanel timePanel3 = new JPanel();
	timePanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
	JButton addButton = new JButton("+");
	// Adds an empty start/end row and registers its pair in timeTF, so the new row is validated
	// and searched like the initial ones.
	addButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    JLabel hyphenLbl = new JLabel(rmgr.getString("label.hyphen"));
		    JTextField startTF  = new JTextField(10);
		    JTextField endTF    = new JTextField(10);
		    JPanel rowPanel = new JPanel();
		    rowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		    rowPanel.add(createDeleteTimeFormButton(timePanelTop,rowPanel));
		    rowPanel.add(startTF);
		    rowPanel.add(hyphenLbl);
		    rowPanel.add(endTF);
		    timeTF.add(new JTextField[] {startTF, endTF});
		    // insert the new row just above the "+" button row
		    timePanelTop.add(rowPanel,timePanelTop.getComponentCount()-1);
		    // Forces the panel to redraw so the inserted row appears at once.
		    timePanelTop.updateUI();
		}
	    });
	timePanel3.add(addButton);
	timePanelTop.add(timePanel3);
	c.anchor = GridBagConstraints.WEST;
	top.add(timePanelTop,c);
	
	c.gridy++;
	c.gridx = 0;
	// number formation setting   	
	numTF1.setVisible(false);
	numTF2.setVisible(false);
	numTF3.setVisible(false);
	
	JPanel strPanel1 = new JPanel();
	strPanel1.setLayout(new FlowLayout(FlowLayout.LEFT));
	strPanel1.add(attrCmb1);
	strPanel1.add(assignCmb1);
	strPanel1.add(strTF1);
	strPanel1.add(numTF1);
	// An "and" label ends the first two rows, so the third condition row has none.
	strPanel1.add(andLbl1);
	c.anchor = GridBagConstraints.EAST;
	top.add(strLbl1,c);
	c.gridx++;
	c.anchor = GridBagConstraints.WEST;
	top.add(strPanel1,c);
	
	c.gridy++;
	c.gridx = 0;
	JPanel strPanel2 = new JPanel();
	strPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));
	strPanel2.add(attrCmb2);
	strPanel2.add(assignCmb2);
	strPanel2.add(strTF2);
	strPanel2.add(numTF2);
	strPanel2.add(andLbl2);
	c.anchor = GridBagConstraints.EAST;
	top.add(strLbl2,c);
	c.gridx++;
	c.anchor = GridBagConstraints.WEST;
	top.add(strPanel2,c);	
	
	c.gridy++;
	c.gridx = 0;
	JPanel strPanel3 = new JPanel();
	strPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));
	strPanel3.add(attrCmb3);
	strPanel3.add(assignCmb3);
	strPanel3.add(strTF3);
	strPanel3.add(numTF3);
	c.anchor = GridBagConstraints.EAST;
	top.add(strLbl3,c);
	c.gridx++;
	c.anchor = GridBagConstraints.WEST;
	top.add(strPanel3,c);
	return top;
    }
    /**
     * Set in createTopPanel and used by the add and delete listeners, so it must not be replaced
     * after layout.
     */
    private JPanel timePanelTop = null;
    /**
     * Returns a "-" button that removes one time row. The pair to drop is found by checking which
     * start field sits inside panel, because a row keeps no index that would stay valid as other
     * rows are removed.
     */
    private JButton createDeleteTimeFormButton(final JPanel parent, final JPanel panel) {
	JButton button = new JButton("-");
	button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // The row's pair of fields leaves the searched ranges with it. The shared parent is
		    // refreshed so the layout closes the gap.
		    timeTF.removeIf(fields -> fields[0].getParent() == panel);
		    parent.remove(panel);
		    parent.updateUI();
		}
	    });
	return button;
    }
    
    
    /**
     * Holds the highlight and new-layer radios, the target-layer combo and the mask check box on
     * one horizontal line.
     */
    protected JPanel createMiddlePanel(){
	JLabel  maskLbl = new JLabel(rmgr.getString("label.mask"));
	JPanel middle  = new JPanel();
	middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
	middle.setBorder(BorderFactory.createTitledBorder(rmgr.getString("label.opt")));
	middle.add(hlRB);
	middle.add(nlRB);
	middle.add(layerCmb);
	middle.add(maskCB);
	middle.add(maskLbl);
	return middle;
    }
    
    protected JPanel createBottomPanel(){
	JPanel bottom = new JPanel();
	bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
	bottom.add(searchBtn);
	bottom.add(cancelBtn);
	return bottom;
    }
    
    /**
     * Stacks the query, option and button panels from top to bottom.
     */
    private JPanel createMainPanel(JPanel top, JPanel middle, JPanel bottom){
	JPanel main = new JPanel();
	main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
	main.add(top);
	main.add(middle);
	main.add(bottom);
	return main;
    }
    
    protected JButton createButton(String name, ActionListener listener){
	JButton btn = new JButton(name);
	btn.addActionListener(listener);
	return btn;
    }
    
    /**
     * Created unselected; initComponent puts the radios in optBGrp and selects the highlight radio
     * there.
     */
    protected JRadioButton createRadioButton(String name, ActionListener listener){
	JRadioButton radio = new JRadioButton(name, false);
	radio.addActionListener(listener);
	radio.setFont(new Font("dialog", Font.PLAIN, 12));
	return radio;
    }
    
    /**
     * Items are added before the listener, so filling the combo fires no action. A null cmd leaves
     * the action command unset, and a null listener adds nothing. The width grows by a resource
     * increment after the items are in: a preferred width of 120 with an increment of 20 gives
     * 140.
     */
    protected JComboBox createComboBox(Collection<?> items, String cmd, ActionListener listener){
	
	JComboBox combo = new JComboBox();
	if(cmd != null)
	    combo.setActionCommand(cmd);
	combo.setFont(new Font("dialog", Font.PLAIN, 12));
	for(Object item : items)
	    combo.addItem(item);
	combo.addActionListener(listener);
	Dimension d = combo.getPreferredSize();
	d.width += rmgr.getInt("combo.width.inc");
	combo.setPreferredSize(d);
	return combo;
    }
    
    /**
     * The selection listener is attached before the data is set.
     */
    protected JList createJList(LayerData[] datas, ListSelectionListener listener){
	JList list = new JList();
	list.addListSelectionListener(listener);
	list.setListData(datas);
	return list;
    }
    
    /**
     * Turns the dialog fields into a Query and runs it.
     */
    class SearchActionListener implements ActionListener{
	
	public void actionPerformed(ActionEvent ae) {
	    // Nothing is parsed unless every field passes validation first.
	    if(!validateText()) return;
	    Query query = new Query();
	    query.setLayers(layerList.getSelectedValues());
	    
	    String lat1  = latTF1.getText();
	    String long1 = longTF1.getText();
	    String lat2  = latTF2.getText();
	    String long2 = longTF2.getText();
		
	    // Coordinates are passed longitude first, then latitude.
	    if((lat1 != null && !lat1.equals(""))  && (long1 != null && !long1.equals("")))
		query.setPoint1(Double.parseDouble(long1), Double.parseDouble(lat1));
	    if((lat2 != null && !lat2.equals(""))  && (long2 != null && !long2.equals("")))
		query.setPoint2(Double.parseDouble(long2), Double.parseDouble(lat2));
	    
	    // A date error ends the search quietly and leaves the dialog open.
	    try {
			query.setTime(timeTF);
	    } catch (ISO8601Exception e) {
			return;
	    }
	    
	    // A visible assign combo means a numeric condition made of an operator and the number
	    // text. Otherwise the condition uses a null operator and the string text.
	    if(assignCmb1.isVisible()) query.setEventQuery1(new EventQuery((String)attrCmb1.getSelectedItem(),
		    (AnalyzeConstants.Operator)assignCmb1.getSelectedItem(),numTF1.getText()));
	    else query.setEventQuery1(new EventQuery((String)attrCmb1.getSelectedItem(), null,strTF1.getText()));
	    
	    if(assignCmb2.isVisible()) query.setEventQuery2(new EventQuery((String)attrCmb2.getSelectedItem(),
		    (AnalyzeConstants.Operator)assignCmb2.getSelectedItem(), numTF2.getText()));
	    else query.setEventQuery2(new EventQuery((String)attrCmb2.getSelectedItem(), null, strTF2.getText()));	

	    if(assignCmb3.isVisible()) query.setEventQuery3(new EventQuery((String)attrCmb3.getSelectedItem(),
		    (AnalyzeConstants.Operator)assignCmb3.getSelectedItem(), numTF3.getText()));
	    else query.setEventQuery3(new EventQuery((String)attrCmb3.getSelectedItem(), null, strTF3.getText()));		
	
	    // Highlight is true only when the highlight radio is selected. The target layer and mask
	    // are read either way.
	    query.setHighlight(optBGrp.isSelected(hlRB.getModel()));
	    query.setCreateLayer(layers.get((String)layerCmb.getSelectedItem()));
	    query.setCreateMask(maskCB.isSelected());
	    // Without a project, nothing is searched and the dialog stays open.
	    if(T2Map.getProject() != null){
		SearchService service = new SearchService();
		int count;
		try {
		    count = service.search(query);
		} catch (PatternSyntaxException e) {
		    // An invalid expression is shown and the dialog stays open.
		    JOptionPane.showMessageDialog(plugin.getT2Map(), e.getMessage(), rmgr.getString("function.title"),
			JOptionPane.ERROR_MESSAGE);
		    return;
		}
		// The result goes to the plugin even when nothing matched.
		plugin.setResult(service.getResult());
		logger.debug("count=" + count);
		// The dialog closes only when at least one record matched. Otherwise a warning is shown
		// and the inputs stay for editing.
		if(count > 0)
		    dispose();
		else
		    JOptionPane.showMessageDialog(plugin.getT2Map(), rmgr.getString("warn.norecord.message"), rmgr.getString("function.title"),
			JOptionPane.WARNING_MESSAGE);
	    }
	}
	
	/**
	 * Collects validators for every field that will be parsed and returns TextValidator.validate's
	 * verdict. Latitudes must be in -90..90 and longitudes in -180..180 with up to four decimals.
	 * Both dates of every timeTF row must match y-MM-dd. A number field is checked only while it
	 * is visible.
	 */
	private boolean validateText(){
	    List<TextValidator> vs = new ArrayList<TextValidator>();
	    vs.add(new TextValidator.NUMBER(latTF1,"##0.####",-90,90));
	    vs.add(new TextValidator.NUMBER(longTF1,"##0.####",-180,180));
	    vs.add(new TextValidator.NUMBER(latTF2,"##0.####",-90,90));
	    vs.add(new TextValidator.NUMBER(longTF2,"##0.####",-180,180));
	    Iterator<JTextField[]> it = timeTF.iterator();
	    while(it.hasNext()){
		JTextField[] fields = it.next();
		vs.add(new TextValidator.DATE(fields[0], "y-MM-dd"));
		vs.add(new TextValidator.DATE(fields[1], "y-MM-dd"));
	    }
	    if(numTF1.isVisible()) vs.add(new TextValidator.NUMBER(numTF1,"#####0.####"));
	    if(numTF2.isVisible()) vs.add(new TextValidator.NUMBER(numTF2,"#####0.####"));
	    if(numTF3.isVisible()) vs.add(new TextValidator.NUMBER(numTF3,"#####0.####"));
	    return TextValidator.validate(vs);
	}
    }
    
    class CancelActionListener implements ActionListener{
	
	public void actionPerformed(ActionEvent ae) {
	    dispose();
	}
    }

    /**
     * Shared by both radios. The layer combo and mask box turn on only when the highlight radio is
     * not selected, for example after clicking the new-layer radio.
     */
    class OptionSelectActionListener implements ActionListener{

	public void actionPerformed(ActionEvent e) {
	    boolean on = !optBGrp.isSelected(hlRB.getModel());
	    layerCmb.setEnabled(on);
	    maskCB.setEnabled(on);
	}
    }
    /**
     * Swaps a condition row between string and number input based on the chosen event name. The
     * row is picked by action command, and any command other than attrCmb1 or attrCmb2 is treated
     * as the third row.
     */
    class EventNameSelectActionListener implements ActionListener{

	public void actionPerformed(ActionEvent e) {
	    
	    Object o = e.getSource();
	    String cmd = e.getActionCommand();
	    // Events whose source is not a combo, or that have no action command, are ignored.
	    if(!(o instanceof JComboBox) || (cmd == null || cmd.equals("") )) return;
	    JComboBox cb = (JComboBox)e.getSource();
	    String name = (String)cb.getSelectedItem();
	    // For example, choosing "number" in attrCmb2 hides strTF2 and shows assignCmb2 and numTF2
	    // with a white background. Choosing any other name reverses this.
	    if(name != null && name.equals("number")){
		if(cmd.equals("attrCmb1")){
		    strTF1.setVisible(false);
		    assignCmb1.setVisible(true);
		    numTF1.setVisible(true);
		    numTF1.setBackground(Color.WHITE);
		}
		else if(cmd.equals("attrCmb2")){
		    strTF2.setVisible(false);
		    assignCmb2.setVisible(true);
		    numTF2.setVisible(true);
		    numTF2.setBackground(Color.WHITE);
		}
		else{
		    strTF3.setVisible(false);
		    assignCmb3.setVisible(true);
		    numTF3.setVisible(true);
		    numTF3.setBackground(Color.WHITE);
		}
	    } else {
		if(cmd.equals("attrCmb1")){
		    strTF1.setVisible(true);
		    assignCmb1.setVisible(false);
		    numTF1.setVisible(false);	
		}
		else if(cmd.equals("attrCmb2")){
		    strTF2.setVisible(true);
		    assignCmb2.setVisible(false);
		    numTF2.setVisible(false);
		}
		else{
		    strTF3.setVisible(true);
		    assignCmb3.setVisible(false);
		    numTF3.setVisible(false);		
		}
	    }
	}
    }
    
    /**
     * Enables the search button whenever the layer list has a selection.
     */
    class ListChangedActionListener implements ListSelectionListener{
	
	public void valueChanged(ListSelectionEvent e) {
	    // The search button is updated only for the final (non-adjusting) event.
	    if(!e.getValueIsAdjusting()){
		Object o = e.getSource();
		if(!(o instanceof JList)) return;
		//選択されていれば有効にする。
		searchBtn.setEnabled(!((JList)o).isSelectionEmpty()); 
	    }
	}
    }
}
