/*
 * Collects the preference panels of several plugins into one modal dialog with one tab per panel
 * on the left side, and saves them all together on OK. Callers construct the dialog, register
 * panels with addPreference and optionally set a T2Map; addPreference needs the tab pane built by
 * the constructor. OK calls save on each registered panel in registration order, writes the shared
 * T2Map properties, rebuilds the tree's layer list and closes. Cancel only closes.
 */
package jp.dalrivex.gttime.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.PluginPreferences;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プリファレンスの共通ダイアログ.<br>
 * プラグイン毎のプリファレンスは<code>PluginPreferences</code>
 * を利用して登録する.<br>
 * @see PluginPreferences
 */
public class PreferencesDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static Log log = LogFactory.getLog(PreferencesDialog.class);

	/** ローカライズ用リソースの取得 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(PreferencesDialog.class, T2Map.LOCALE);
	
	/** タブパネル */
	private JTabbedPane tabbedPane;
	
	/** プリファレンスコンポーネントリスト */
	private ArrayList<PluginPreferences> pluginPreferences = new ArrayList<PluginPreferences>();

	/**
	 * コンストラクタ<br>
	 * プリファレンスはタブに張り付けられる。<br>
	 * <p>for PreferencesDialog<br>
	 * |- tabbedPane<br>
	 *        |- p1<br>
	 *        |- p2<br>
	 *        ...<br>
	 * </p>
	 */		
	public PreferencesDialog() {
		//親クラスのメソッド呼び出し
		super();
		
		//リストを生成
		pluginPreferences = new ArrayList<PluginPreferences>();
		
		log.debug("Initialize PreferencesDialog.");
		
		//モーダルに設定
		setModal(true);

		//タイトル
		setTitle(rmgr.getString("dialog.title"));
		
		//サイズは650x520(固定)
		setSize(new Dimension(650,520));
		
		//ボタンパネル
		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add("South",bottom);
		
		//OK ボタン
		JButton button = new JButton();
		Action okAction = new AbstractAction() {
	        private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {

				//値の保存をさせる
				for(int i=0;i<pluginPreferences.size();i++) {
					// Panels are saved in the order they were added; a panel added twice is saved
					// twice.
					PluginPreferences p = (PluginPreferences)pluginPreferences.get(i);
					p.save();
				}
				
				//プロパティを保存
				store();
				//再描画
				refresh();
				//ダイアログを破棄
				PreferencesDialog.this.setVisible(false);
				PreferencesDialog.this.dispose();
			}
		};
		button.setText(rmgr.getString("ok.button"));
		button.addActionListener(okAction);
		bottom.add(button);
				
		//CANCEL ボタン
		button = new JButton();
		Action cancelAction = new AbstractAction() {
	        private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				
				//ダイアログを破棄
				PreferencesDialog.this.setVisible(false);
				PreferencesDialog.this.dispose();

			}
		};
		button.setText(rmgr.getString("cancel.button"));
		button.addActionListener(cancelAction);
		bottom.add(button);
		
		//タブシートを生成
		tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		getContentPane().add("Center",tabbedPane);

		//センターに表示
		Toolkit tk = getToolkit();
		Dimension screenSize = tk.getScreenSize();
		// Centering uses the fixed 650x520 size, which on a 1920x1080 screen puts the dialog at
		// (635, 280).
		int posX = screenSize.width/2 - this.getWidth()/2;
		int posY = screenSize.height/2 - this.getHeight()/2;
		this.setLocation(posX, posY);
		
		
	}

	
	/**
	 * T2Mapをセットする.<br>
	 * @param t2map
	 */
	public void setT2Map(T2Map t2map) {
		this.t2map = t2map;
	}
	
	private T2Map t2map = null;

	
	
	/**
	 * プラグインをリフレッシュする.<br>
	 */
	private void refresh() {
		// Runs only when setT2Map was called and the map has a tree.
		if (this.t2map != null && t2map.getTree() != null) {
			t2map.getTree().rebuildLayerList();
		}
	}

	
	/**
	 * プリファレンスの値をプロパティとして保存させる.<br>
	 */
	private void store() {
		try {
			// Writes the shared T2Map properties after every panel's save. On an I/O error the
			// trace is printed and the OK action still closes the dialog.
			T2Map.properties.store();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * プリファレンスを追加する.<br>
	 * @param panel プリファレンスパネル
	 */
	public void addPreference(PluginPreferences panel) {
		//リストに登録
		pluginPreferences.add(panel);
		//プリファレンス名の編集
		if(panel instanceof BaseLayerPluginPreferences){
			// Layer panels get the default label appended to their name once; the endsWith check
			// keeps a panel that is added again from getting the suffix twice. The tab title uses
			// the edited name.
			if (!panel.getName().endsWith(rmgr.getString("label.default"))) {
				panel.setName(panel.getName() + rmgr.getString("label.default"));
			}
		}
		//サイズの変更
		Component[] comps = panel.getComponents();
		// Same sizing rule as the layer dialog: the widest child plus 20 by the total child height
		// plus 50. For example, children of 300x25 and 150x25 give 320x100, and the scroll pane
		// absorbs anything larger than the fixed dialog.
		int h = 0;
		int w = 0;
		for(int i=0;i<comps.length;i++){
			Dimension d = comps[i].getPreferredSize();
			int width = d.width;
			if(width>w){
				w = width;
			}
			h += d.height;
		}
		w = w+20;
		h = h+50;
		panel.setPreferredSize(new Dimension(w,h));
		//スクロール可能とする
		JScrollPane sc = new JScrollPane(panel);
		//スクロールバーは常に表示
		sc.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Both scroll bars always stay visible, even when the panel fits.
		sc.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		//タブに表示
		tabbedPane.add(panel.getName(),sc);
		log.debug(panel.getLayout().toString());

	}
	
}
