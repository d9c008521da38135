/*
 * Base dialog for the application, with a fixed size of 450 by 385 and an ESC key listener that
 * disposes the dialog.
 */
package jp.dalrivex.gttime;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;

/**
 * クラス名： T2MapDialog
 * 
 * クラス概要： T2Mapのダイアログのベースクラス。ESCキー用のアダプタを追加
 */
public class T2MapDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	protected KeyAdapter ka = new T2MapDialog.ExitKey();

	/**
	 * コンストラクター
	 * 
	 * @param owner
	 *            親のウィンドウ
	 * @param modal
	 *            モーダルか否か
	 */
	public T2MapDialog(Frame owner, boolean modal) {
		super(owner, modal);
		// Key events go to the focused component, so this listener fires only while the dialog
		// itself has focus. ka is protected, which lets subclasses add it to their own components.
		this.addKeyListener(ka);

		this.setSize(new Dimension(450, 385));
	}

	/**
	 * クラス名： ExitKey
	 * 
	 * クラス概要： ESCキーが押された場合、ダイアログをキャンセルするアダプタ
	 * 
	 */
	public class ExitKey extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				T2MapDialog.this.dispose();
			}
		}
	}

}
