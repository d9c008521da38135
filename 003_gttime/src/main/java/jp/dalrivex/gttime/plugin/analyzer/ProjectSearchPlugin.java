/*
 * Searches the event data of a project tree for a regular expression. It either flags matching
 * records as hits or gathers them into one new dataset. analize builds an input dialog whose radio
 * buttons set howProcess through actionPerformed, fills a layer-type combo box from the registered
 * LayerPlugin entries, and shows the dialog. The OK handler runs searchNode and the Cancel handler
 * stores an empty result in ds, which analize returns. searchNode walks datasets, records and
 * events and recurses into child projects, while vecRecord collects matches across those calls for
 * createDataset.
 */
package jp.dalrivex.gttime.plugin.analyzer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapDialog;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetGtm;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Event;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.plugin.AnalizePlugin;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.time.TimeAxisIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ノード（project），レイヤ（dataset）を文字列検索プラグイン
 */
public class ProjectSearchPlugin extends AnalizePlugin implements ActionListener {
    private static Log log = LogFactory.getLog(ProjectSearchPlugin.class);
    
    private static PluginResourceManager rmgr = PluginResourceManager.getManager(ProjectSearchPlugin.class, T2Map.LOCALE);

    private String searchKey = null  ;
    
    private String layerType = "";


    /**
     * Result handed back by analize. The OK or Cancel handler replaces it, and it is not reset
     * between calls, so if OK runs with a null project the array left by an earlier run stays.
     */
    private  DatasetIF[] ds = null;

    JComboBox layerSelect = new JComboBox();
    /**
     * Maps each LayerPlugin's getName() to its registered "name" entry; being a TreeMap, it yields
     * the combo box items in sorted name order.
     */
    Map<String, String> vecLayerName = new TreeMap<String, String>();

    
    
    /**
     * Returns ds as it stands once dialog.setVisible(true) returns. With HIGHLIGHT that is a
     * one-element array holding null, because hits are marked on the records themselves; with
     * NEWLAYER slot 0 holds the dataset built by searchNode.
     */
    protected DatasetIF[] analize(ProjectIF project){

      	final JDialog dialog = new T2MapDialog( this.getT2Map(),true);
    	JLabel searchLabel = new JLabel(rmgr.getString("search.title"));
    	final TextField searchText  =   new TextField(25);
    	JRadioButton rb1 = new JRadioButton( rmgr.getString("highlight.title") );
    	    rb1.addActionListener(this);
            rb1.setFont( new Font("Dialog", Font.PLAIN, 12)  );
            rb1.setActionCommand(String.valueOf(HIGHLIGHT));
            // doClick fires actionPerformed, so the dialog opens in HIGHLIGHT mode with the layer
            // combo box disabled.
            rb1.doClick();
            
            JRadioButton rb2 = new JRadioButton( rmgr.getString("new.layer.title") );
            rb2.addActionListener(this);
            rb2.setFont( new Font("Dialog", Font.PLAIN, 12)  );
            rb2.setActionCommand(String.valueOf(NEWLAYER));
            

            PluginManager pm = getPluins();
        	ArrayList<Hashtable<String, String>> plugins = pm.getPlugins("LayerPlugin");
        	for (int j = 0; j < plugins.size(); j++) {
    			try {
    				// An instance is created only to read its getName(); a plugin that fails to
    				// load is logged and left out of the combo box.
    				LayerPlugin p = (LayerPlugin)pm.newInstance(plugins.get(j).get("class"));
    				vecLayerName.put(p.getName(), plugins.get(j).get("name"));
    				p = null;
    			} catch (PluginManagerException e) {
    		        log.fatal(e.getMessage(), e);
    			}
    		}
    		Iterator<String> vecI = vecLayerName.keySet().iterator();
    		while (vecI.hasNext()) {
    			String name = vecI.next();
    			layerSelect.addItem(name);
    			// Preselects the entry registered as "DefaultLayer". This and addItem run before
    			// the listener below is attached, so layerType keeps its current value until the
    			// user picks an entry.
    			if (vecLayerName.get(name).equals("DefaultLayer")) {
    				layerSelect.setSelectedItem(name);
    			}
    		}
    		
            layerSelect.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				JComboBox cb = (JComboBox)e.getSource();
    				String layerName = (String)cb.getSelectedItem();
    				log.debug("選択レイヤ： "+ layerType);
    				setLayerType(vecLayerName.get(layerName));
    			}
    		});
    		

    	//okボタン
    	JButton btn_ok  =   new JButton(rmgr.getString("find.button"));
    	btn_ok.addActionListener(new ActionListener(){
    			public void actionPerformed(ActionEvent   ae   ){
					searchKey  = searchText.getText();
					// An empty key only logs, leaving the dialog open for another try.
					if( searchKey.length() == 0 ){
						log.info("検索文字列は未入力です");
					}else{
						if( searchKey  == null ){
							dialog.dispose();
						}else{
							 log.info("検索文字列："+searchKey);
							 if( project != null ){
								  // A fresh one-element array for each search; slot 0 receives
								  // searchNode's result.
								  ds  =  new  DatasetGtm[1];
								  try {
									  ds[0] =   searchNode(project,searchKey);
								  } catch (PatternSyntaxException e) {
									  // An invalid expression is shown and the dialog stays open.
									  JOptionPane.showMessageDialog(dialog, e.getMessage(), rmgr.getString("search.condition.input.title"), JOptionPane.ERROR_MESSAGE);
									  return;
								  }
								  if( getHowProcess() == HIGHLIGHT){
									  // In highlight mode the hits live in each record's hit flag,
									  // so no dataset is returned.
									  ds[0] = null ;
								  }else if( getHowProcess() == NEWLAYER){
								  }
							 }
						   }
							// Reached for any non-empty key that compiles, including when project
							// is null, which leaves ds untouched.
							dialog.dispose();
					}



    			}
    	});

    	JButton btn_no   =   new JButton( rmgr.getString("cancel.button"));
    	btn_no.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent   ae   ){
    			// Cancel yields a one-element array holding null, the same shape as a highlight
    			// search.
    			ds  =  new  DatasetGtm[1];
    			ds[0] = null;
    			dialog.dispose();
    		}
    	});


    	ButtonGroup bg  = new ButtonGroup();
    	bg.add( rb1 );
    	bg.add( rb2 );

    	JPanel headPanel   =   new   JPanel();
    	headPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	headPanel.add( searchLabel);
    	headPanel.add(searchText);

    	JPanel centerPanel  =   new JPanel();
    	    centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
			TitledBorder  optionBoder = new  TitledBorder(new  LineBorder(Color.black),   rmgr.getString("display.option")  );
			optionBoder.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
			optionBoder.setTitleColor(Color.black);
    	    centerPanel.setBorder( optionBoder );
    	JPanel innerPanel = new JPanel();
    	    innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
    	    innerPanel.add(rb1);
    	    innerPanel.add(rb2);
    	    innerPanel.add(layerSelect);
    	centerPanel.add(innerPanel);

    	JPanel underPanel  = new JPanel();
    	  underPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    	  underPanel.add(btn_ok);
    	  underPanel.add(btn_no);


    	  JPanel mainPanel = new JPanel();
    	  // GridLayout(3,0) gives three equal-height rows: key field, mode options, buttons.
    	  mainPanel.setLayout( new GridLayout(3,0) );
    	  mainPanel.add( headPanel );
    	  mainPanel.add( centerPanel);
    	  mainPanel.add( underPanel );


    	  dialog.add( mainPanel  );
    	  dialog.setSize( new  Dimension(320,170) );
    	  dialog.setLocation(this.getT2Map().getX(),this.getT2Map().getY());
    	  dialog.setTitle( rmgr.getString("search.condition.input.title") );

    	  dialog.setVisible(true);
    	  return  ds;
      }

    	 /**
    	  * Receives both radio buttons. Each action command is the HIGHLIGHT or NEWLAYER constant
    	  * as text, parsed back into howProcess, and the layer combo box is enabled only for
    	  * NEWLAYER.
    	  */
    	 public void actionPerformed(ActionEvent  e ){
				  log.debug("検索機能選択： " + e.getActionCommand() + " です");
				  this.setHowProcess(Integer.parseInt(e.getActionCommand()));
				  if( getHowProcess() == NEWLAYER ){
					  layerSelect.setEnabled(true);
				  }else if( getHowProcess() == HIGHLIGHT){
					  layerSelect.setEnabled(false);
				  }

    	  }

    	  private  void  setLayerType( String layerType ){
    		  this.layerType = layerType ;
    	  }

    	  //新しくレイヤを作成する場合の検索結果
    	  private ArrayList<Record>  vecRecord   =  new ArrayList<Record>();

    	  private static final int HIGHLIGHT = 0 ;
    	  private static final int NEWLAYER = 1 ;

	      /**
	       * Matching uses Matcher.find, so the key may occur anywhere in an event's data: key "ab"
	       * hits data "xaby", while "^ab" does not. Only records within the time axis min and max
	       * are searched, and a PatternSyntaxException from compile propagates to the OK handler.
	       */
	      private DatasetIF searchNode(ProjectIF project    ,      String  searchKey ){
	    	  int matchNum = 0 ;
	          log.debug("Search Key : "+ searchKey);
	          DatasetIF ds = null ;
	          //表示範囲
	  		 TimeAxisIF data  =   this.getT2Map().getTimeAxisData();
	  		 BigDecimal  sd   =    data.getMin();
	  		 BigDecimal  ed   =    data.getMax();

	          DatasetIF[]  dss  = project.getDatasets();
	          Pattern  p  = Pattern.compile(searchKey);
	          for( int i   =  0   ;   i <  dss.length  ;  i++){
		          log.debug("Layer Title : "+ dss[i].getTitle() );

		    	  Record[]  records = dss[i].getRecords(sd, ed);
		    	  for( int j  =  0  ;   j  < records.length   ;    j++){
		    		  Event[]   event  = records[j].getEvents();
		    		  for( int k   =    0    ;  k  <   event.length    ;     k++){
		    			  Matcher  m  = p.matcher(event[k].getData()  );
		    			  if( m.find() ){
		    				  // Counts records, not events, because the break below stops at a
		    				  // record's first matching event. The count is not reset per dataset,
		    				  // so each logged number is cumulative within this call.
		    				  matchNum++;
		    				  if( getHowProcess() == HIGHLIGHT){
		    					  records[j].setHit(true);
			    				  break ;
		    				  }else if( getHowProcess() == NEWLAYER ){
		    					  vecRecord.add(records[j]);
		    					  break;
		    				  }
		    			  }
		    		  }
		    	  }
		    	  log.debug("Number of Hit Records : "+matchNum);
	          }
        	  ProjectIF[]  projects = project.getProjects();
        	  if( projects != null){
        		  for(int projectIndex  =  0  ;  projectIndex  <  projects.length ;   projectIndex++  ){
        			  // Child results are discarded; in NEWLAYER mode their matches still reach
        			  // the top-level dataset through the shared vecRecord.
        			  searchNode(projects[projectIndex],searchKey);
        		  }
        	  }
        	  if( getHowProcess() == NEWLAYER ){
        		  try {
					// A dataset is built at each recursion level, but only the outermost call's
					// reaches the caller. A DatasetException is logged and null is returned.
					ds =  createDataset();
				} catch (DatasetException e) {
			        log.fatal(e.getMessage(), e);
				}
        	  }
             return ds ;
	      }
	      private DatasetIF createDataset() throws DatasetException{
				Record[]  arrRecord = new Record[vecRecord.size()];
				arrRecord = vecRecord.toArray(arrRecord);
				DatasetIF ds  = null ;
				// Uses the searchKey field, which the OK handler set to the same text passed to
				// searchNode, and layerType from the combo box selection.
				ds =  new DatasetGtm(searchKey,layerType,arrRecord);
				return  ds ;
	      }

	      private   void    setHowProcess( int   howProcess    ){
	    	  this.howProcess =  howProcess;
	      }

	      private  int  getHowProcess(){
	    	  return  howProcess;
	      }

	      /**
	       * Starts as HIGHLIGHT, matching the radio button analize clicks first.
	       */
	      private  int    howProcess = HIGHLIGHT  ;

}
