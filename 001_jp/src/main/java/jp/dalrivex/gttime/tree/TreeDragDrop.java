/*
 * A JTree with check-box rows that shows a hierarchy of ProjectIF and DatasetIF objects and
 * listens to its own mouse, drag-source and drop-target events. A left click in a row's check-box
 * area toggles that node. A right-button release opens either the node's layer menu or a project
 * menu that is built on demand, with rename, delete, zoom, new project, import, save and export. A
 * drag hands the pressed node over as a local object reference, dragOver keeps dropTargetNode
 * current, and drop detaches the node from both the project data and the tree model, then
 * reinserts it under the target, putting it back if a step throws. Changes to the tree end with
 * treeViewPart.rebuildLayerList so the layer list follows the tree.
 */
package jp.dalrivex.gttime.tree;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import jp.dalrivex.gttime.FileImportMenu;
import jp.dalrivex.gttime.FileSaveMenu;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.T2MapMenuBar;
import jp.dalrivex.gttime.data.DatasetException;
import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.ProjectException;
import jp.dalrivex.gttime.data.ProjectGts;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.layer.LayerPopupMenu;
import jp.dalrivex.gttime.plugin.PluginManager;
import jp.dalrivex.gttime.plugin.PluginManagerException;
import jp.dalrivex.gttime.plugin.PluginResourceManager;
import jp.dalrivex.gttime.plugin.SavePlugin;
import jp.dalrivex.gttime.rdf.RDFSave;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.utility.ISO8601Exception;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.semarglproject.rdf.ParseException;
import org.w3c.dom.Node;

public class TreeDragDrop
	extends JTree
	implements DragSourceListener, DropTargetListener, DragGestureListener,MouseListener {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(TreeDragDrop.class);

	private static PluginResourceManager rmgr = PluginResourceManager.getManager(TreeDragDrop.class,T2Map.LOCALE);

	private static PluginResourceManager mbrmgr = PluginResourceManager.getManager(T2MapMenuBar.class,T2Map.LOCALE);
	
	/**
	 * The JVM-local object MIME type passes the node reference itself rather than a serialized
	 * copy, so the data can only be read inside this JVM.
	 */
	private static DataFlavor flavorLocalObject;
	static {
		try {
			flavorLocalObject = new DataFlavor(
					"application/x-java-jvm-local-objectref");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

    /**
     * Static initializers run in text order, so the static block above has already assigned
     * flavorLocalObject when this array is built; moving this line above that block would store
     * null here.
     */
    static DataFlavor[] supportFlavors = {flavorLocalObject};

	//ノードをドラッグした時のソース
	private DragSource dragSrc = null;

	//ノードをドロップできるノード
	protected DefaultMutableTreeNode dropTargetNode = null;

	//ドラッグされているノード
	private DefaultMutableTreeNode draggedNode = null;

	//ドラッグエンター時のパス
	private TreePath enterPath = null;

	/**
	 * Receives rebuildLayerList after every toggle, rename, completed drop and delete attempt, so
	 * the layer list is rebuilt from the tree's current state.
	 */
	private TreeViewPart treeViewPart = null ;

	/**
	 * The renderer gets this tree, drags are recognized only as moves, and the DropTarget
	 * registers this object as its listener, so all drag and drop callbacks below run on the same
	 * instance and share its fields.
	 */
	public TreeDragDrop(TreeViewPart treeViewPart){
		TreeCheckRenderer renderer = new TreeCheckRenderer(this);
		setCellRenderer(renderer);

		setRowHeight(20);

		this.treeViewPart = treeViewPart ;

		dragSrc = new DragSource();
		dragSrc.createDefaultDragGestureRecognizer(this,
			DnDConstants.ACTION_MOVE, this);
		new DropTarget(this, this);
		addMouseListener(this);

		//ダブルクリックによる開閉を無効化
		setToggleClickCount(0);
	}

	/**
	 * Holds the node under the pointer as of the last dragOver; it is null when the pointer was
	 * off every row or after dragDropEnd has cleared it.
	 */
	public TreeNode getDropTargetNode() {
        return dropTargetNode;
    }


    @Override
    public void mouseClicked(MouseEvent e) { }


	@Override
	public void mousePressed(MouseEvent e) { }


    @Override
    public void mouseEntered(MouseEvent e) { }


    @Override
    public void mouseExited(MouseEvent e) { }


    @Override
	public void mouseReleased(MouseEvent e) {
    	int x = e.getX();
    	int y = e.getY();
    	TreePath path = getPathForLocation(x, y);
    	if (path==null) return;
    	// The cast assumes every node in the model is a TreeCheckNode; any other node type would
    	// throw ClassCastException here.
    	TreeCheckNode node = (TreeCheckNode)path.getLastPathComponent();


    	if(SwingUtilities.isLeftMouseButton(e)){
    		if(path !=null && node.isParentEnabled()){
    			Rectangle r = getPathBounds(path);
    			// m is the click's x offset from the row's left edge, and only 4 to 16 counts as
    			// the check box: with bounds at x=100, a click at x=110 gives m=10 and toggles,
    			// while x=120 gives m=20, lands on the label and does nothing.
    			int m = e.getX()-r.x;
    			// チェックボックス部分のクリック
    			if(3<m && m<17){
	    			//レイヤーの表示／非表示
	        		node.setSelected(!node.isSelected());
	        		// The layer list is rebuilt before updateUI so the repaint shows the new check
	        		// state.
	        		treeViewPart.rebuildLayerList();
	        		updateUI();
    			}
    		}

    	}else if(SwingUtilities.isRightMouseButton(e)){
    		if(node.isParentEnabled()){
    			showPopup(e);
    		}
    	}
	}


    /**
     * Builds a new menu on every right click; the zoom, new, import, save and export items cast
     * the node's user object to ProjectIF, so this menu only works for project nodes.
     */
    private JPopupMenu getPopUpItem(final TreeCheckNode node){
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item;

        addRenameMenuItem(popup, node);
        addDeleteNodeMenuItem(popup, node);
        popup.addSeparator();

        // The top-level window is cast to T2Map, so the tree must be hosted inside a T2Map window.
        final T2Map t2map= (T2Map) SwingUtilities.getRoot(TreeDragDrop.this);

        item = new JMenuItem(rmgr.getString("menu.zoom.project"));
        item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Zooming copies the project's start and end into the time axis's current range,
				// then fires one change so listeners redraw once with both bounds set.
				try {
					ProjectIF d = (ProjectIF) node.getUserObject();
					BigDecimal sd = d.getStartDatetime();
					BigDecimal ed = d.getEndDatetime();
					TimeAxisIF data = t2map.getTimeAxisData();
					data.setCurrentMin(sd);
					data.setCurrentMax(ed);
					data.fireValueChanged();
				} catch (ISO8601Exception e) {
					log.error(e.getMessage(),e);
				} catch (DatasetException e) {
					log.error(e.getMessage(), e);
				}

			}
		});
        popup.add(item);

        popup.addSeparator();
        JMenu menux = new JMenu(rmgr.getString("menu.new"));
        item = new JMenuItem(rmgr.getString("menu.new.project"));
        item.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				log.debug("New Project");
				try {
					// The new child project gets the whole global project's time span, converted
					// to Gregorian strings with zone "Z". updateView below runs even when one of
					// these calls fails and is only logged.
					BigDecimal sb = T2Map.getProject().getStartDatetime();
					String sartdate = JulianGregorianDate.toGregorian(sb, "Z");
					BigDecimal eb = T2Map.getProject().getEndDatetime();
					String enddate = JulianGregorianDate.toGregorian(eb, "Z");
					ProjectIF p = new ProjectGts(sartdate, enddate);
					((ProjectIF) node.getUserObject()).addProject(p);
				} catch (ISO8601Exception e) {
					log.error(e.getMessage(),e);
				} catch (DatasetException e) {
					log.error(e.getMessage(),e);
				} catch (ProjectException e) {
					log.error(e.getMessage(),e);
				}
				t2map.updateView();

			}
		});
        menux.add(item);
        popup.add(menux);

        FileImportMenu fim = new FileImportMenu(t2map,(ProjectIF)node.getUserObject(), false);
		popup.add(fim.getOpenImportMenu());
		popup.add(fim.getImportMenu());

		item = new JMenuItem(mbrmgr.getString("menu.file.save"));
	    // The save item always uses the first registered SavePlugin, looked up while the menu is
	    // built; if none is registered, get(0) throws IndexOutOfBoundsException and no popup
	    // appears.
	    PluginManager pluginManager = T2Map.getPluginManager();
		ArrayList<Hashtable<String,String>> plugins = pluginManager
		.getPlugins(SavePlugin.class.getSimpleName());
		final String clazz = plugins.get(0).get("class");

		item.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				log.debug(clazz);
				try {
					// A new plugin instance is created on each click and given the window and this
					// node's project.
					SavePlugin plugin  = (SavePlugin)pluginManager.newInstance(clazz);
					ProjectIF p = (ProjectIF)node.getUserObject();
					plugin.save(t2map, p);
				} catch (PluginManagerException ex) {
					log.error(ex.getMessage(),ex);
				}
			}});
		popup.add(item);

		FileSaveMenu fsm = new FileSaveMenu(t2map,(ProjectIF)node.getUserObject());
		JMenuItem menu = fsm.getSaveAsMenu();
		// The save-as item is explicitly enabled, so it can be used from this menu.
		menu.setEnabled(true);

		popup.add(menu);

		JMenu outMenu = new JMenu(rmgr.getString("menu.data.export"));
		popup.add(outMenu);

		JMenuItem item41 = new JMenuItem(rmgr.getString("menu.rdf.output"));
		item41.addActionListener(new ActionListener() {


			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// RDF export saves the project's model under the project's title; parse and
					// I/O errors are only printed.
					ProjectIF p = (ProjectIF) node.getUserObject();
					RDFSave rdf = new RDFSave(t2map);
					rdf.save(p.getModel(), p.getTitle());

				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		});
		outMenu.add(item41);

		return popup;
	}

	public void addRenameMenuItem(JPopupMenu popup,
			final TreeCheckNode node) {
		JMenuItem item;


		item = new JMenuItem(rmgr.getString("menu.change.name"));
		item.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				renameNode(node);
			}
		});
		popup.add(item);

	}

	/**
	 * Delete is offered only for nodes with a parent, so the root row never shows it.
	 */
	public void addDeleteNodeMenuItem(JPopupMenu popup,
			final TreeCheckNode node) {
		JMenuItem item;
		// dsにしたいところだけれどもノードはツリーなので区別ができない
		if(node.getParent()!= null){
			item = new JMenuItem(rmgr.getString("menu.delete"));
			item.addActionListener(new ActionListener(){

				@Override
				public void actionPerformed(ActionEvent e) {
					deleteNode(node);
				}
			});
			popup.add(item);
		}

	}

	/**
	 * Asks for confirmation, then removes the object from the parent project's data before
	 * removing the node from the tree model. Parents that are not projects and user objects of
	 * other types are only logged.
	 */
	private void deleteNode(TreeCheckNode node) {
		Object userObject = node.getUserObject();
		DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)node.getParent();
		if(dmt != null){
			Object parentUserObject = dmt.getUserObject();
			if (parentUserObject instanceof ProjectIF) {
				ProjectIF parentProject = (ProjectIF) parentUserObject;
				// Node is a project
				if (userObject instanceof ProjectIF) {
					ProjectIF project = (ProjectIF) userObject;

					if(doDelete(project.getTitle())){
						parentProject.removeProject(parentProject.removeProject(project));
						((DefaultTreeModel) getModel()).removeNodeFromParent(node);
					}
					// Node is a dataset
				} else if (userObject instanceof DatasetIF) {
					DatasetIF dataset = (DatasetIF) userObject;
					if(doDelete(dataset.getTitle())){
						parentProject.removeDataset(parentProject.removeDataset(dataset));
						((DefaultTreeModel) getModel()).removeNodeFromParent(node);
					}
				} else {
					log.debug("userObject Error!!!!!!!!!!!!!!!!!");
				}
			} else {
				log.debug("parentUserObject Error!!!!!!!!!!!!!!!!!");
			}
			node = null;
			// This rebuild runs whether or not the user confirmed the delete.
			treeViewPart.rebuildLayerList();
		}
	}

	/**
	 * Only an explicit Yes returns true; No, or closing the dialog (CLOSED_OPTION), keeps the
	 * node.
	 */
	private boolean doDelete(String title) {

		int res = JOptionPane.showConfirmDialog(null, rmgr.format("menu.delete.message", title), rmgr.getString("menu.delete"), JOptionPane.YES_NO_OPTION);

		if (res == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}

	/**
	 * The dataset check comes before the project check, and other user object types are ignored.
	 * The entered text is stored unchanged, including an empty string.
	 */
	private void renameNode(TreeCheckNode node) {
		// ノードのオブジェクトが
		// プロジェクトか
		// データセットか
		Object o = node.getUserObject();

		JTextField textField;
		int res;
		if(o instanceof DatasetIF){
			// データセット名の変更

			DatasetIF d = (DatasetIF)o;
			textField = new JTextField(d.getTitle());
			res = showChangeNameDialog(textField);
			// OK_OPTION and YES_OPTION are both 0, so pressing Yes in the YES_NO dialog applies
			// the new name.
			if(res == JOptionPane.OK_OPTION){
				d.setTitle(textField.getText());
				treeViewPart.rebuildLayerList();
				updateUI();
			}
		}else if(o instanceof ProjectIF){
			// プロジェクト名の変更
			ProjectIF p = (ProjectIF)o;
			textField = new JTextField(p.getTitle());
			res = showChangeNameDialog(textField);
			if(res == JOptionPane.OK_OPTION){
				p.setTitle(textField.getText());
				treeViewPart.rebuildLayerList();
				updateUI();
			}
		}

	}

	private int showChangeNameDialog(JTextField textField) {
		// Message type -1 is JOptionPane.PLAIN_MESSAGE, so the dialog shows only the text field,
		// with no icon.
		return JOptionPane.showConfirmDialog(null,
				textField,
				rmgr.getString("menu.change.name"),
				JOptionPane.YES_NO_OPTION,
				-1, null);
	}

	private void showPopup(MouseEvent e) {
		// A right-button release opens the menu on every platform (on X11 the trigger is the press);
		// nodes that carry a layer show that layer's own menu instead of the project menu.
		if( SwingUtilities.isRightMouseButton(e)){
			// Off any row, getRowForLocation returns -1, getPathForRow then gives null, and no
			// menu is shown.
			int  row = getRowForLocation(e.getX(), e.getY());
			TreePath path = getPathForRow(row);
	    	if(path!=null ){
	    		TreeCheckNode node = (TreeCheckNode)path.getLastPathComponent();

	    		if(node.getLayer() != null){
	    			LayerPopupMenu menu = node.getLayer().getMenu();
	    			menu.fromTree = true;
	    			menu.show(e.getComponent(), e.getX(), e.getY());
	    		}else{
	    			getPopUpItem((TreeCheckNode)path.getLastPathComponent()).show(e.getComponent(),e.getX(), e.getY());
	    		}
	    	}
		}
	}



    @Override
	public void dragGestureRecognized(DragGestureEvent e) {
		// A drag that starts away from every row is ignored, so draggedNode stays null and drop
		// later rejects the gesture.
		Point clickPoint = e.getDragOrigin();
		TreePath path = getPathForLocation(clickPoint.x, clickPoint.y);
		if (path == null) {
			log.debug("not on a node");
			return;
		}

		//ドラッグされるノードを決定
		draggedNode = (DefaultMutableTreeNode) path.getLastPathComponent();

		// The transferable carries the tree node itself; drop reads draggedNode directly instead
		// of unpacking it.
		Transferable trans = new DataTransferable(draggedNode);

		//デフォルトのカーソルでドラッグを開始
		dragSrc.startDrag(e, Cursor.getDefaultCursor(), trans, this);
	}

    /**
     * Both shared fields are cleared whether or not the drop succeeded, so a later drag starts
     * clean; the repaint redraws the tree without the old target.
     */
    @Override
	public void dragDropEnd(DragSourceDropEvent e) {

		dropTargetNode   = null;
		draggedNode = null;
		repaint();
	}

	//DragSourceListenerのメソッド


    @Override
	public void dragEnter(DragSourceDragEvent e) {
	}


    @Override
	public void dragExit(DragSourceEvent dse) {
	}

    @Override
	public void dragOver(DragSourceDragEvent e) {

	}

    @Override
	public void dropActionChanged(DragSourceDragEvent e) {
	}



	//DropTargetListenerメソッド


    @Override
	public void dragEnter(DropTargetDragEvent e) {
		// enterPath is only recorded and logged; drop uses the pressed node, not this path.
		Point dropPoint = e.getLocation();
		enterPath = getPathForLocation(dropPoint.x, dropPoint.y);
		log.debug("drag path is "+enterPath);
		// Copy-or-move is accepted on entry, but drop always carries out a move.
		e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

    @Override
	public void dragExit(DropTargetEvent dte) {
	}

    /**
     * Called repeatedly while the pointer moves; it repaints only when the drag started in this
     * tree, that is, when draggedNode is set.
     */
    @Override
    public void dragOver(DropTargetDragEvent e) {
		Point dragPoint = e.getLocation();

		TreePath path = getPathForLocation(dragPoint.x, dragPoint.y);
		if (path == null)
		    dropTargetNode = null;   //ドロップできない場所
		else
		    dropTargetNode = (DefaultMutableTreeNode) path.getLastPathComponent();

		//ドロップ先が変化したので表示を更新
		if (draggedNode != null)
			repaint();
    }


    @Override
	public void drop(DropTargetDropEvent e) {
		Point dropPoint = e.getLocation();
		TreePath dropPath = getPathForLocation(dropPoint.x, dropPoint.y);
		log.debug("drop path is "+dropPath);

		// The pressed row is moved, not the row under the pointer when the drag entered.
		TreePath dragPath = (draggedNode == null) ? null : new TreePath(draggedNode.getPath());

		//ドロップ不正
		if (dropPath == null || dragPath == null){
		    return;
		}
		//親ノードは移動できない
		if(dragPath.isDescendant(dropPath)){
			return;
		}

		boolean dropped = false;
		DefaultMutableTreeNode srcParent = (DefaultMutableTreeNode) draggedNode.getParent();
		// The original parent and index are captured before anything is detached, so
		// restoreDragged can put the node back where it was.
		int srcIndex = (srcParent == null) ? -1 : srcParent.getIndex(draggedNode);
		Node movedNode = null;
		try {
		    //ドロップを受け入れる
		    e.acceptDrop(DnDConstants.ACTION_MOVE);
		    DefaultMutableTreeNode droppedNode = null;

		    Object userObject = null;


			// Both the data model and the tree model are detached first and then reinserted
			// below.
			droppedNode = draggedNode;
			userObject = droppedNode.getUserObject();

			// When the root is dragged, its parent is null and this line throws
			// NullPointerException; the catch then calls restoreDragged, which returns at once
			// because srcParent is null.
			Object parentUserObject = ((DefaultMutableTreeNode) droppedNode
					.getParent()).getUserObject();

			if (parentUserObject instanceof ProjectIF) {
				ProjectIF parentProject = (ProjectIF) parentUserObject;
				// Dragged node is a project
				if (userObject instanceof ProjectIF) {
					ProjectIF project = (ProjectIF) userObject;
					movedNode = parentProject.removeProject(project);
					((DefaultTreeModel) getModel())
							.removeNodeFromParent(droppedNode);
					// Dragged node is a dataset
				} else if (userObject instanceof DatasetIF) {
					DatasetIF dataset = (DatasetIF) userObject;
					movedNode = parentProject.removeDataset(dataset);
					((DefaultTreeModel) getModel())
							.removeNodeFromParent(droppedNode);
				} else {
					log.debug("userObject Error!!!!!!!!!!!!!!!!!");
				}
			}else {
					log.debug("parentUserObject Error!!!!!!!!!!!!!!!!!");
				}



			// The target's index is read after the dragged node was removed, so shifts caused by
			// that removal are already counted. A leaf target places the node just before it: for
			// a target at index 2, the node goes in at 2 and the target moves to 3.
			DefaultMutableTreeNode p = null;
			if(getDropTargetNode().isLeaf()){
				// 位置合わせでノードの子どもの一つ前に追加
			    p = (DefaultMutableTreeNode) getDropTargetNode().getParent();
			    int index = p.getIndex(getDropTargetNode());
				if (userObject instanceof DatasetIF) {
					((ProjectIF) p.getUserObject()).moveDataset((DatasetIF) userObject,movedNode, index);
					((DefaultTreeModel) getModel()).insertNodeInto(droppedNode, p, index);
				} else if (userObject instanceof ProjectIF) {
					((ProjectIF) p.getUserObject()).moveProject((ProjectIF) userObject,movedNode, index);
					((DefaultTreeModel) getModel()).insertNodeInto(droppedNode, p, index);
				}
			}else{
				// ノードの最後に追加
				p = (DefaultMutableTreeNode) getDropTargetNode();
				// A branch target gets the node as its last child: with 4 children, the index is
				// 4.
				int count = p.getChildCount() ;
				int index = count;

				if (userObject instanceof DatasetIF) {
					((ProjectIF) p.getUserObject()).moveDataset((DatasetIF) userObject, movedNode, index);
				} else if (userObject instanceof ProjectIF) {
					((ProjectIF) p.getUserObject()).moveProject((ProjectIF) userObject, movedNode, index);
				}
				((DefaultTreeModel) getModel()).insertNodeInto(droppedNode, p, index);
			}
		    // Set only after the data model and the tree model have both been updated, so
		    // dropComplete reports failure for any exception above.
		    dropped = true;
		} catch (Exception err) {
		    err.printStackTrace();
		    // Puts the node back at its captured position, undoing whichever of the two removals
		    // took place before the failure.
		    restoreDragged(srcParent, srcIndex, movedNode);
		}

		//ドロップ処理が終わったことを通知
		e.dropComplete(dropped);

		// The layer list is rebuilt after both successful and failed drops, but not after the
		// early returns above.
		treeViewPart.rebuildLayerList();
		log.debug("Tree Move Complete");
    }

    /**
     * Returns early when the node is still attached, which means the failure happened before it
     * was removed. The data model is repaired only when removeProject or removeDataset has already
     * returned a Node. The tree node then goes back at its old index, and any exception here is
     * only logged.
     */
    private void restoreDragged(DefaultMutableTreeNode parent, int index, Node moved) {
		if (parent == null || draggedNode == null || draggedNode.getParent() != null) return;
		Object user = draggedNode.getUserObject();
		try {
			if (moved != null && parent.getUserObject() instanceof ProjectIF) {
				ProjectIF pp = (ProjectIF) parent.getUserObject();
				if (user instanceof DatasetIF) {
					pp.moveDataset((DatasetIF) user, moved, index);
				} else if (user instanceof ProjectIF) {
					pp.moveProject((ProjectIF) user, moved, index);
				}
			}
			((DefaultTreeModel) getModel()).insertNodeInto(draggedNode, parent, index);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

    @Override
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	/**
	 * Offers exactly one flavor and returns the wrapped object for it; asking for any other flavor
	 * throws UnsupportedFlavorException.
	 */
	static class DataTransferable implements Transferable {

	    Object object;
	    public DataTransferable(Object o){
		object=o;
	    }

	    @Override
	    public Object getTransferData(DataFlavor df)
		throws UnsupportedFlavorException,IOException{
		if(isDataFlavorSupported(df)){
		    return object;
		} else {
		    throw new UnsupportedFlavorException(df);
		}
	    }


	    @Override
	    public boolean isDataFlavorSupported(DataFlavor df){
		return (df.equals(flavorLocalObject));
	    }

	    @Override
	    public DataFlavor[] getTransferDataFlavors(){
		// Returns the shared static array itself, so a caller that changes it changes it for every
		// transfer.
		return supportFlavors;
	    }

	}



}
