/*
 * Shows a project's hierarchy in a scrollable checkbox tree and keeps the layer list of the
 * enclosing T2Map's layer panel in step with it. load builds a fresh tree from a ProjectIF and
 * adds one layer per dataset node while doing so. rebuildLayerList later walks the tree
 * depth-first, moving or adding layer components so their order follows the tree's dataset order,
 * then drops every component past that position. The count field is the shared cursor for that
 * walk: it is reset at the start of each rebuild, advanced per placed layer, and read by
 * removeLayer. The layer panel and map are found through the Swing parent chain, so this component
 * must sit inside a T2Map.
 */
package jp.dalrivex.gttime.tree;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tree component.
 * 
 */
public class TreeViewPart extends JScrollPane {

	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * log
	 */
	private static final Log log = LogFactory.getLog(TreeViewPart.class);

	/**
	 * Null until load runs init; rebuildLayerList(), checkAll and uncheckAll check for null, the
	 * other public methods do not.
	 */
	private TreeDragDrop treeView;

	
	/**
	 * tree initialization
	 */
	private void init() {
		//tree
		treeView = new TreeDragDrop(this);
		
		// An empty placeholder root keeps the model non-null; it stays hidden until load installs
		// the real model.
		TreeCheckNode node = new TreeCheckNode();
		DefaultTreeModel mod = new DefaultTreeModel(node);
		treeView.setModel(mod);
		treeView.setShowsRootHandles(false);
		treeView.setRootVisible(false);
		treeView.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeView.putClientProperty("JTree.lineStyle", "Angled");

		// manage this componet
		setViewportView(treeView);
	}

	/**
	 * Each call makes a new tree component through init, so all state held by the previous tree is
	 * discarded before the project's tree and layers are built.
	 */
	public void load(final ProjectIF project) {
		init();
		
		treeView.setShowsRootHandles(true);
		treeView.setRootVisible(true);
		
		// layer 作成
		createLayers(project);
	}

	/**
	 * Layerリストを再構築する
	 * 
	 * もし、reload()などで、レイヤリストが二重に登録されてしまった場合は、このメソッド
	 * を呼び出すことで再構築できる。
	 * 
	 */
	public void rebuildLayerList() {
		// Restarts the layer cursor so the walk places layers from slot 0.
		count = 0;
		if (null != treeView) {
			TreeModel model = treeView.getModel();
			TreeCheckNode node = (TreeCheckNode) model.getRoot();
			rebuildLayerList(node);
			// Must follow the walk: count then equals the number of slots kept, and everything
			// from that index on is removed.
			removeLayer();
			
			// UIの再構築
			JPanel layerList = getLayerList();
			if (null != layerList)
				layerList.updateUI();
			treeView.updateUI();
		}
	}

	/**
	 * Unlike the no-argument overload, first merges entries newly added to the project into the
	 * existing tree, and does not check treeView for null.
	 */
	public void rebuildLayerList(ProjectIF project) {
		count = 0;
		TreeModel model = treeView.getModel();
		TreeCheckNode node = (TreeCheckNode) model.getRoot();

		/* project情報に基づいてNodeを再構築 */
		node = updateTree(project, node);
		/* rootになる TreeCheckNode 上の ProjectIFから再帰的に層構造を探索して、レイヤリストを再構築する */
		rebuildLayerList(node);
		/* 不要なレイヤを削除する */
		removeLayer();

		// UIの再構築
		JPanel layerList = getLayerList();
		layerList.updateUI();
		treeView.updateUI();

	}
	
	/**
	 * Layerからremoveする。
	 */
	private void removeLayer() {
		JPanel layerList = getLayerList();
		Component[] comps = layerList.getComponents();
		int cl = comps.length;
		// Removes at the fixed index count each time, because every removal shifts the tail left;
		// with 5 components and count 3 the loop runs twice, each time removing index 3, leaving 3
		// components.
		for (int i = this.count; i < cl; i++) {
			layerList.remove(this.count);
		}
	}

	/**
	 * Layerリストを再構築する。<br>
	 * 再帰的にNodeの構造をたどり、visibleなLayer(Dataset)をinterfaceギャラリーのリスト上に置く。
	 * 
	 * @param node
	 *            TreeCheckNode
	 */
	private void rebuildLayerList(TreeCheckNode node) {
		// Only project and dataset nodes are handled; any other user object is skipped along with
		// its subtree.
		Object nodeObj = node.getUserObject();
		if (nodeObj instanceof ProjectIF) {
			for (int i = 0; i < node.getChildCount(); i++) {
				rebuildLayerList((TreeCheckNode) node.getChildAt(i));
			}
		}
		// Datasetの場合はvisibleな設定にする
		else if (nodeObj instanceof DatasetIF) {
			setLayerToVisible(node);
		}
	}

	/**
	 * getLayerPanel().addLayer()で使うためのカウンタ
	 */
	private int count = 0;

	/**
	 * Checks every layer component for ones bound to this node; each match advances count, and
	 * when the parent is enabled it is also moved to slot count. If none match, a new layer is
	 * added at count.
	 */
	private void setLayerToVisible(TreeCheckNode node) {
		boolean flag = true;
		JPanel layerList = getLayerList();
		Component[] comps = layerList.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof LayerPlugin) {
				if (((LayerPlugin) comps[i]).getTreeCheckNode().equals(node)) {
					flag = false;  // 同じノードのLayerが見つかった
					if (node.isParentEnabled()) {
					
						// Removing then adding at count moves the component; comps is a snapshot,
						// so the loop still walks the old order.
						Component com = comps[i];
						layerList.remove(com);
						layerList.add(com, count);

						// Layer visibility follows the node's check state.
						com.setVisible(node.isSelected());
					} else {
						// 親ノードが無効なら見えなくする
						comps[i].setVisible(false);
					}
					// 重複チェックのため、一番最後に該当するCheckNodeが見つかった
					// 位置を覚えておく
					count++;
				}
			}
		}
		
		//same Layer is not found (Layer)
		if (flag) {
			LayerViewPart layerView = getLayerPanel();
			layerView.addLayer(node, count);
			count++;
		}

	}

	/**
	 * レイヤPluginを変更する
	 * TreeCheckNode のLayerを ddsを元に、layerClass付きで再構成する。
	 * @param dds DatasetIF
	 * @param node TreeCheckNode
	 * @param stylePlugin String
	 * @param layerClass String
	 * 
	 */
	public void changeLayerPlugin(final DatasetIF dds, TreeCheckNode node, String stylePlugin, String layerClass) {
		// A new plugin is created by class name, initialised with the map's time axis and the
		// node, and swapped in at the same index for each layer bound to node. If a
		// PluginManagerException occurs it is logged, but the layer type and user object set above
		// stay changed and the UI is still refreshed.
		LayerViewPart layerViewPart = getLayerPanel();
		JPanel layerList = getLayerList();
		Component[] comps = layerList.getComponents();
		try {
			dds.setLayerType(stylePlugin);
			
			node.setUserObject(dds);

			// Pluginを生成する
			PluginManager pluginManager = T2Map.getPluginManager();
			LayerPlugin layer = (LayerPlugin) pluginManager.newInstance(layerClass);
			layer.init(getT2Map().getTimeAxisData(), node);

			/* スタイルの変更によって生じたlayerの変更を、階層・ツリーに反映させる */
			for (int j = 0; j < comps.length; j++) {
				if (comps[j] instanceof LayerPlugin) {

					LayerPlugin prev = (LayerPlugin) comps[j];

					if (prev.getTreeCheckNode().equals(node)) {
						layerViewPart.removeLayer(j);
						layerViewPart.addLayer(layer, j);
						node.setLayer(layer);
						dds.applyStyleChanges(layer.getPluginName(), layer.getStyleName());
						// Leaves count at the last replaced index; both rebuild methods reset it
						// before use.
						count = j;

					}

				}
			}
			
			// The icon is taken from the new plugin even when no existing layer was bound to node.
			node.setIcon(layer.getIcon());

		} catch (PluginManagerException e) {
			log.fatal(e.getMessage(), e);

		}

		layerList.updateUI();
		treeView.updateUI();

	}

	/**
	 * Layer作成
	 */
	private void createLayers(final ProjectIF project) {
		// Layerリストの再設定
		getLayerPanel().createLayerList();
		// 新Treeの作成
		TreeCheckNode node = createTree(project);
		// load DefaultTreeModel
		DefaultTreeModel mod = new DefaultTreeModel(node);
		treeView.setModel(mod);
		// Runs after the model is set, since expandAll works on the tree's current rows.
		expandAll();
	}

	/**
	 * プロジェクトに基づいてツリーを作成する。Datasetを検出した場合、展開したNodeを Layerに追加してInterfaceウィンドウに追加する。
	 * @param project
	 * @return TreeCheckNode
	 */
	private TreeCheckNode createTree(final ProjectIF project) {
		TreeCheckNode node = new TreeCheckNode(project, true);
		Object[] objs = project.getNodes();

		if (null != objs) {
			LayerViewPart layerView = getLayerPanel();
	
			for (int i = 0; i < objs.length; i++) {
				if (objs[i] instanceof DatasetIF) {
					DatasetIF ds = (DatasetIF) objs[i];
					TreeCheckNode cnode = new TreeCheckNode(objs[i], false);
					createNode(node, cnode);
					
					log.debug("Store Dataset HashCode: " + ds.hashCode() + ", Record #:" + ds.getRecords().length);
					cnode.setTreeView(treeView); // set tree to tree node
					// Layers are added in the order datasets are met, so a nested project's
					// datasets take their place as the recursion reaches them.
					layerView.addLayer(cnode);  //treeとlayerが一対一対応する.
					
				} else if (objs[i] instanceof ProjectIF) {
					ProjectIF p = (ProjectIF) objs[i];
					TreeCheckNode cnode = createTree(p);
					createNode(node, cnode);
				}
			}
			return node;
		} else {
			// childの無いプロジェクト
			return node;
		}
	
	}

	/**
	 * Merges by position: the i-th existing child is taken to match the i-th project entry, and
	 * only entries past the current child count create nodes; existing children are never replaced
	 * or removed. New dataset nodes get no layer here; setLayerToVisible adds one on the following
	 * rebuild.
	 */
	private TreeCheckNode updateTree(final ProjectIF project, TreeCheckNode node) {
		Object[] objs = project.getNodes();
		int nodeLen = node.getChildCount();

		for (int i = 0; objs != null && i < objs.length; i++) {
			if (i >= nodeLen) {
				if (objs[i] instanceof DatasetIF) {
					DatasetIF ds = (DatasetIF) objs[i];
					TreeCheckNode cnode = new TreeCheckNode(ds, false);
					createNode(node, cnode);
					log.debug("Store Dataset HashCode: " + ds.hashCode() + ", Record #:" + ds.getRecords().length);
					cnode.setTreeView(treeView); // set tree to tree node
				} else if (objs[i] instanceof ProjectIF) {
					ProjectIF p = (ProjectIF) objs[i];
					// サブツリーの構築
					TreeCheckNode cnode = createTree(p);
					// The subtree from createTree is already complete, so updateTree on it appends
					// nothing but still walks its nested projects.
					createNode(node, updateTree(p, cnode));
				}
			}
			
			// After the append step child i exists, so getChildAt(i) works for new and old project
			// entries alike.
			if (objs[i] instanceof ProjectIF) {
				ProjectIF p = (ProjectIF) objs[i];
				// 子プロジェクトのノードを更新
				updateTree(p, (TreeCheckNode) node.getChildAt(i));
			}
		}
		return node;
	}

	private void createNode(TreeCheckNode node, TreeCheckNode cnode) {
		node.add(cnode);
	}

	/**
	 * ツリー全体を展開状態にする
	 */
	private void expandAll() {
		// getRowCount is re-read each pass because expanding a row adds rows for its children, so
		// nested levels are reached too.
		for (int j = 0; j < treeView.getRowCount(); j++) {
			treeView.expandRow(j);
		}
	}

	/**
	 * @return the t2map
	 */
	private T2Map getT2Map() {
		// Returns null when no ancestor is a T2Map, and getLayerPanel then throws a
		// NullPointerException.
		for (Container cont = getParent(); cont != null; cont = cont
				.getParent()) {
			if (cont instanceof T2Map)
				return (T2Map) cont;
		}
		return null;
	}

	/**
	 * @return if found, return LayerPanel
	 */
	private LayerViewPart getLayerPanel() {
		return getT2Map().getLayerPanel();
	}

	/**
	 * @return if found, return layerList
	 */
	private JPanel getLayerList() {
		return getLayerPanel().getLayerList();
	}

	/**
	 * Recurses depth-first, setting the flag on the node and every descendant.
	 */
	private void setSelectedAll(TreeCheckNode node, boolean selected) {
		node.setSelected(selected);
		for (int i = 0; i < node.getChildCount(); i++) {
			setSelectedAll((TreeCheckNode) node.getChildAt(i), selected);
		}
	}

	/**
	 * TreeCheckNodeを全選択状態にする
	 * 
	 */
	public void checkAll() {
		if (null != treeView) {

			// Every node in the model is visited, including those under collapsed parents.
			setSelectedAll((TreeCheckNode) treeView.getModel().getRoot(), true);
			// Rebuilds so each layer's visibility follows the new check states.
			rebuildLayerList();
			updateUI();
		}
	}

	/**
	 * TreeCheckNodeの未選択状態にする
	 * 
	 */
	public void uncheckAll() {
		if (null != treeView) {

			setSelectedAll((TreeCheckNode) treeView.getModel().getRoot(), false);
			rebuildLayerList();
			updateUI();
		}
	}

}
