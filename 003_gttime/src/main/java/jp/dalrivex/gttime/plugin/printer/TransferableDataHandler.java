/*
 * Wraps one object together with exactly one DataFlavor so it can be placed on a clipboard. The
 * static factories build instances for a file list, an image or a string. getTransferData returns
 * the object only when asked for that flavor and throws UnsupportedFlavorException otherwise.
 */
package jp.dalrivex.gttime.plugin.printer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * クリップボード操作用データTransferable。<br>
 */

public class TransferableDataHandler implements Transferable {
    private Object obj;
    private DataFlavor flavors[];
    
    /**
     * クリップボード操作用データを生成する。
     */
    private TransferableDataHandler(Object obj, DataFlavor flavor) {
        this.obj = obj;
	
	// Each instance supports exactly one flavor, the one given at creation.
	this.flavors = new DataFlavor[1];
	this.flavors[0] = flavor;
    }
    
    /* 転送データとしてオブジェクトを取得 */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
	// The stored object is returned only for the stored flavor; any other request throws.
	boolean    b = isDataFlavorSupported(flavor);
	
        if(b) return obj;
        else  throw new UnsupportedFlavorException(flavor);
    }
    
    /* 対応するデータフレーバーを取得 */
    public DataFlavor[] getTransferDataFlavors() {
        // Returns the internal array itself rather than a copy.
        return this.flavors;
    }
    
    /* 対応可否を返す */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
	boolean b = false;
	
	for( DataFlavor f : getTransferDataFlavors() ) {
	    // The assignment records whether this flavor matches, and the loop stops at the first
	    // match.
	    if(b = f.equals(flavor)) break;
	}
	return b;
    }

    /* クリップボードデータ取得 */
    public static Transferable get(Object obj, DataFlavor flavor) {
	// The object is not checked against the flavor's representation class; the factories below
	// pair matching types.
	return new TransferableDataHandler(obj, flavor);
    }
    
    /* クリップボードファイルリスト */
    public static Transferable getFileList(List<File> list) {
	return get(list, DataFlavor.javaFileListFlavor);
    }
    
    /* クリップボードイメージ */
    public static Transferable getImage(Image image) {
	return get(image, DataFlavor.imageFlavor);
    }

    /* クリップボード文字列 */
    public static Transferable getString(String s) {
	return get(s, DataFlavor.stringFlavor);
    }
}
