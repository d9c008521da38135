/*
 * A tree node whose user object is a ProjectIF or DatasetIF; its checked state is not stored in
 * the node but is read from and written to that object's visibility. A node counts as enabled only
 * when it and every ancestor are visible, which is found by walking up the parents. It also
 * carries per-node display settings for a layer (plugin, icon, tree view, scale range, input
 * range, scale button state, border and time axis flags, selected scale) and a clicked flag. All
 * of these are held as plain fields with no checks between them.
 */
package jp.dalrivex.gttime.tree;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;

/**
 * 階層型リスト表示の共通ノードのためのクラス。
 */
public class TreeCheckNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;
	
	/** 描画イメージ表示用のプラグイン */
	private LayerPlugin layer = null;
	
	/** TreeDragDrop */
	private TreeDragDrop treeView = null;
	
	/** drawTimeAxis */
	private boolean drawTimeAxis = false;
	
	/** selectScale */
	private String selectScale = "DefaultScale";
	
	/** minTextH */
	private float minTextH = 0;
	
	/** maxTextH */
	private float maxTextH = 0;
	
	/** buttonScaleSts */
	private int buttonScaleSts = 0;
	
	/** 境界線を描画するか */
	private boolean borderDrow = true;
	
	/** スケールの最大値 */
	private float scaleMax = 0;

	/** スケールの最小値 */
	private float scaleMin = 0;

	/** ノードのアイコン */
	private ImageIcon icon = null;

	/**
	 * ImageIcon
	 * @param ico
	 */
	public void setIcon(ImageIcon ico) {
		icon = ico;
	}
	
	/**
	 * ImageIcon
	 * @return
	 */
	public ImageIcon getIcon() {
		return icon;
	}
	
	/**
	 * TreeDragDrop
	 * @param td
	 */
	public void setTreeView(TreeDragDrop td) {
		treeView = td;
	}
	
	/**
	 * TreeDragDrop
	 * @return
	 */
	public TreeDragDrop getTreeView() {
		return treeView;
	}
	
	/**
	 * LayerPlugin
	 * @param layerPlugin
	 */
	public void setLayer(LayerPlugin layerPlugin) {
		layer = layerPlugin;
	}
	
	/**
	 * LayerPlugin
	 * @return
	 */
	public LayerPlugin getLayer() {
		return layer;
	}
	
	/**
	 * scaleMin
	 * @param scaleMin
	 */
	public void setScaleMin(float scaleMin) {
		// Stored as given; nothing here keeps scaleMin at or below scaleMax.
		this.scaleMin = scaleMin;
	}

	/**
	 * scaleMin
	 * @return
	 */
	public float getScaleMin() {
		return scaleMin;
	}
	
	/**
	 * scaleMax
	 * @param scaleMax
	 */
	public void setScaleMax(float scaleMax) {
		this.scaleMax = scaleMax;
	}
	
	/**
	 * scaleMax
	 * @return
	 */
	public float getScaleMax() {
		return scaleMax;
	}
	
	/**
	 * borderDrow
	 * @return
	 */
	public boolean isBorderDrow() {
		return borderDrow;
	}
	
	/**
	 * borderDrow
	 * @param borderDrow
	 */
	public void setBorderDrow(boolean borderDrow) {
		this.borderDrow = borderDrow;
	}
	
	/**
	 * minTextH
	 * @param minTextH
	 */
	public void setInputMin(float minTextH) {
		// Stored as given, with no check against the input maximum.
		this.minTextH = minTextH;
	}

	/**
	 * minTextH
	 * @return
	 */
	public float getInputMin() {
		return minTextH;
	}
	
	/**
	 * maxTextH
	 * @param maxTextH
	 */
	public void setInputMax(float maxTextH) {
		this.maxTextH = maxTextH;
	}
	
	/**
	 * maxTextH
	 * @return
	 */
	public float getInputMax() {
		return maxTextH;
	}
	
	/**
	 * buttonScaleSts
	 * @param btnScaleSts
	 */		
	public void setButtonScaleSts(int btnScaleSts) {
		this.buttonScaleSts = btnScaleSts;
	}
	
	/**
	 * buttonScaleSts
	 * @return
	 */		
	public int getButtonScaleSts() {
		return this.buttonScaleSts;
	}
	
	/**
	 * drawTimeAxis
	 * @return
	 */	
	public boolean isDrawTimeAxis() {
		return drawTimeAxis;
	}

	/**
	 * drawTimeAxis
	 * @param drawaxis
	 */	
	public void setDrawTimeAxis(boolean drawaxis) {
		this.drawTimeAxis = drawaxis;
	}
	
	/**
	 * selectScale
	 * @return
	 */	
	public String getSelectScale() {
		return selectScale;
	}

	/**
	 * selectScale
	 * @param sc
	 */	
	public void setSelectScale(String sc) {
		this.selectScale = sc;
	}
	
	/**
	 * コンストラクタ
	 */	
	public TreeCheckNode() {
		super();
	}
	
	/**
	 * コンストラクタ
	 * @param nodeObj
	 * @param allowsChildren
	 */
	public TreeCheckNode(Object nodeObj, boolean allowsChildren) {
		super(nodeObj, allowsChildren);
	}

	/**
	 * isLeaf
	 * @return
	 */
	@Override
	public boolean isLeaf() {
		// Projects are never leaves even without children, and datasets always are. Any other or
		// null user object is treated as not a leaf, and an object implementing both interfaces
		// counts as a project.
		boolean leaf = false;
		Object nodeObj = this.getUserObject();
		if(nodeObj instanceof ProjectIF)  {
			leaf = false;
		} else if(nodeObj instanceof DatasetIF ) {
			leaf = true;
		}
		
		return leaf;
	}
	
	/**
	 * setSelected
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		// Has no effect for user objects that are neither projects nor datasets, which therefore
		// always read as unselected.
		Object obj = this.getUserObject();
		if (obj instanceof ProjectIF) {
			((ProjectIF)obj).setVisible(selected);
		} else if(obj instanceof DatasetIF) {
			((DatasetIF)obj).setVisible(selected);
		}
	}

	/**
	 * isEnabled
	 * @return
	 */
	protected boolean isEnabled() {
		// Example: a visible dataset sits under a hidden project, which sits under a visible root
		// project. The dataset is selected but its parent is not, so the dataset is disabled.
		boolean enabled = true;
		if (!isSelected()) {
			enabled = false;
		} else {
			enabled = isParentEnabled();
		}
		return enabled;
	}

	/**
	 * isParentEnabled
	 * @return
	 */
	protected boolean isParentEnabled() {
		// Every parent must be a TreeCheckNode or the cast throws; the root has no parent and so
		// counts as enabled.
		TreeCheckNode parent = (TreeCheckNode) this.getParent();
		if ((parent != null) && (!parent.isEnabled())) { 
			return false;
		}
		return true;
	}

	/**
	 * isSelected
	 * @return
	 */
	public boolean isSelected() {
		Object obj = this.getUserObject();
		if ( obj instanceof ProjectIF) {
			return ((ProjectIF) obj).isVisible();
		} else if ( obj instanceof DatasetIF ) {
			return ((DatasetIF)obj).isVisible();
		}
		return false;
	}
	
	/** クリックされたかどうか */
	private boolean clicked = false;
	
	/**
	 * setClicked
	 * @param clicked
	 */
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
	
	/**
	 * isClicked
	 * @return
	 */
	public boolean isClicked() {
		// Only reports the flag last set by setClicked; the node never changes it itself.
		return clicked;
	}

}
