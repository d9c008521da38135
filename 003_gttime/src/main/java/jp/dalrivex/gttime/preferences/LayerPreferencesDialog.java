/*
 * Shows one layer plugin's preference panel in a modal dialog and, on OK, writes its values into
 * the layer's dataset properties and applies them as style changes. The constructor takes the
 * panel from the plugin, wraps it in a scroll pane, sizes it from its children and centers the
 * window. The T2Map given through setT2Map is used only to rebuild the tree's layer list after OK.
 * Cancel closes without saving, and the default button only asks the panel to reload defaults for
 * the layer's style.
 */
package jp.dalrivex.gttime.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.property.PropertiesIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * レイヤ単位のプリファレンスの共通ダイアログ.
 * プラグイン毎のプリファレンスを<code>LayerPlugin.getLayerPluginPreferencesDialog()</code>
 * が返すのでそれを画面中央に表示して設定させる。
 */
public class LayerPreferencesDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static Log log = LogFactory.getLog(LayerPreferencesDialog.class);
	
	/** ローカライズ用リソースの取得 */
	private static PluginResourceManager rmgr = PluginResourceManager.getManager(LayerPreferencesDialog.class, T2Map.LOCALE);
	
	/**
	 * Panel being edited; set once in the constructor and read by the OK and default actions.
	 */
	private BaseLayerPluginPreferences prep = null;
	private LayerPlugin layer = null;

	/**
	 * コンストラクタ<br>
	 * @param layer LayerPlugin
	 */
	public LayerPreferencesDialog(LayerPlugin layer) {
		//親クラスのメソッド呼び出し
		super();
		
		log.debug("Initialize PreferencesDialog.");
		
		//LayerPlugin を設定
		this.layer = layer;

		//LayerPluginPreferencesDialog を取得して設定
		BaseLayerPluginPreferences pref = 
			layer.getLayerPluginPreferencesDialog();
		setLayerPluginPreferencesDialog(pref);
		
		//モーダルに設定
		setModal(true);
		
		setTitle(rmgr.getString("dialog.title"));
		
		//サイズの変更
		Component[] comps = pref.getComponents();
		// Preferred width is the widest child plus 20, and height is the sum of child heights plus
		// 50. Children of 100x30 and 200x40 give 220x120, and the dialog becomes 260 wide with a
		// fixed height of 500, so taller panels scroll.
		int h = 0;
		int w = 0;
		for(int i=0;i<comps.length;i++){
			Dimension d = comps[i].getPreferredSize();
			if(d.width>w){
				w = d.width;
			}
			h += d.height;
		}
		w = w+20;
		h = h+50;
		pref.setPreferredSize(new Dimension(w,h));
		setSize(new Dimension(w+40,500));
		
		//ボタンパネル
		JPanel bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add("South",bottom);
		
		//OK ボタン
		JButton button = new JButton();
		Action okAction = new AbstractAction() {
	        private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {

				//properties を取得 
				PropertiesIF properties = 
					 LayerPreferencesDialog.this.layer.getDataset().getProperties();
				
				//値の保存
				prep.saveForLayer(properties);
				// Marks the properties as modified after the panel has written into them and
				// before the style is applied from them.
				properties.setChanged(true);
				
				//反映
				store();
				// Does nothing unless setT2Map was called and the map has a tree.
				refresh();
				
				//ダイアログを破棄
				LayerPreferencesDialog.this.setVisible(false);
				LayerPreferencesDialog.this.dispose();
			}
		};
		button.setText(rmgr.getString("ok.button"));
		button.addActionListener(okAction);
		bottom.add(button);
				
		//CANCEL ボタン
		button = new JButton();
		Action cancelAction = new AbstractAction() {
	        private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				
				//ダイアログを破棄
				LayerPreferencesDialog.this.setVisible(false);
				LayerPreferencesDialog.this.dispose();

			}
		};
		button.setText(rmgr.getString("cancel.button"));
		button.addActionListener(cancelAction);
		bottom.add(button);
		
		//DEFAULT ボタン
		button = new JButton();
		Action applyAction = new AbstractAction() {
	        private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				
				// The dialog itself stores nothing here; values reach the dataset only through a
				// later OK.
				setDefault();
				repaint();
			}
		};
		button.setText(rmgr.getString("default.button"));
		button.addActionListener(applyAction);
		bottom.add(button);


		//センターに表示
		Toolkit tk = getToolkit();
		Dimension screenSize = tk.getScreenSize();
		// Uses the size set above, so sizing must come first; a 260x500 dialog on a 1920x1080
		// screen lands at (830, 290).
		int posX = screenSize.width/2 - this.getWidth()/2;
		int posY = screenSize.height/2 - this.getHeight()/2;
		this.setLocation(posX, posY);
		
		
	}

	/**
	 * T2Map をセットする.
	 * @param t2map T2Map 
	 */
	public void setT2Map(T2Map t2map) {
		this.t2map = t2map;
	}
	
	private T2Map t2map = null;

	
	
	/**
	 * プラグインをリフレッシュする.<br>
	 */
	private void refresh() {
		if (this.t2map != null && t2map.getTree() != null) {
			t2map.getTree().rebuildLayerList();
		}
	}

	
	/**
	 * プラグインの値をデータセットのスタイルに反映させる.
	 */
	private void store() {
		
		// The style is applied by plugin name and style name, after the OK action has already
		// saved the panel values into the dataset properties.
		layer.getDataset().applyStyleChanges(
				layer.getPluginName(), layer.getStyleName());
		
	}
	
	
	/**
	 * 表示パネルを設定する.<br>
	 * @param prep BaseLayerPluginPreferences
	 */
	private void setLayerPluginPreferencesDialog(BaseLayerPluginPreferences prep){ 
		this.prep = prep;
		JScrollPane sc = new JScrollPane(prep);
		getContentPane().add(sc,"Center");
	}

	
	//デフォルトのプリファレンスを読み込む
	private void setDefault() {
		prep.setDefault(layer.getStyleName());
	}
	
	
}
