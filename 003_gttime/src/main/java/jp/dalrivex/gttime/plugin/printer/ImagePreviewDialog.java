/*
 * Shows an image at its natural size inside a modal dialog with a fixed-size scroll pane and a
 * single close button. Both constructors differ only in the owner type and share initDialog.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.PluginResourceManager;

/**
 * 印刷プレビューダイアログ。
 */
public class ImagePreviewDialog extends JDialog implements ActionListener {
    private static PluginResourceManager rmgr =
	PluginResourceManager.getManager(ImagePreviewDialog.class, T2Map.LOCALE);
    
    /**
     * ダイアログを構築する。
     *
     * @param owner 親フレーム
     */
    public ImagePreviewDialog(Frame owner, Image image) {
	super(owner, true);
	initDialog(image);
    }
    
    /**
     * ダイアログを構築する。
     *
     * @param owner 親ダイアログ
     */
    public ImagePreviewDialog(Dialog owner, Image image) {
	super(owner, true);
	initDialog(image);
    }
    
    /**
     * ダイアログを構築する。
     */
    private void initDialog(Image image) {
	/* 各コンポーネントを生成 */
	JLabel    lab = new JLabel(new ImageIcon(image));	// イメージ表示ラベル
	JButton   btn = new JButton(rmgr.getString("button.close"));	// 実行ボタン
	// The label takes the image's own size; if AWT does not know the size yet, getWidth and
	// getHeight return -1.
	Dimension  d  = new Dimension(image.getWidth(this), image.getHeight(this));
	
	/* 各コンポーネントを設定 */
	lab.setPreferredSize(d);
	// Anchors the image at the top-left corner, so a small image sits in the corner against the
	// dark gray viewport.
	lab.setVerticalAlignment(SwingConstants.TOP);
	lab.setHorizontalAlignment(SwingConstants.LEFT);
	btn.addActionListener(this);
	
	/* レイアウトを設定 */
	JScrollPane  scrollPane = new  JScrollPane();
	JPanel         buttonPane = new  JPanel();
	
	scrollPane.getViewport().setBackground(Color.DARK_GRAY);
	// The viewport size comes from resources whatever the image size, so a larger image scrolls.
	scrollPane.setPreferredSize(new Dimension(rmgr.getInt("scroll.width"), rmgr.getInt("scroll.height")));
	scrollPane.getViewport().add(lab);
	
	buttonPane.add(btn);
	
	getContentPane().add (scrollPane, BorderLayout.CENTER);
	getContentPane().add (buttonPane, BorderLayout.SOUTH);
	
	setTitle(rmgr.getString("dialog.title"));
	pack();
	setLocationRelativeTo(getOwner());
    }
    
    /**
     * 釦操作実行。
     *
     * @param evt 釦の操作に応じて発生するイベント
     */
    public void actionPerformed(ActionEvent evt) {
	// The close button is the only action source, so any action closes the dialog.
	dispose();
    }
}
