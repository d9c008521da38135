package jp.dalrivex.gttime.tree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import jp.dalrivex.gttime.data.ProjectIF;

/**
 * Cell renderer of the layer tree.
 * <p>
 * Draws a check box (x 3 to 17 of the cell, where TreeDragDrop takes clicks as a toggle), the
 * icon of the layer or a folder, and the title. The drop target of a drag is marked: a line above
 * a dataset (insert before it), a frame around a project (append to it).
 */
public class TreeCheckRenderer extends JPanel implements TreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private TreeDragDrop tree = null;

	private JCheckBox check = new JCheckBox();

	private JLabel label = new JLabel();

	/** 0: no drop mark, 1: insert before, 2: append */
	private int dropMark = 0;

	/**
	 * @param tree the tree drawn by this renderer
	 */
	public TreeCheckRenderer(TreeDragDrop tree) {
		this.tree = tree;
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Transparent so the tree background shows through; only a selected label paints its own
		// background.
		setOpaque(false);
		check.setOpaque(false);
		// The 3-pixel left inset keeps the box at x 3 to 17, where TreeDragDrop takes clicks;
		// changing it moves the box off the click area.
		check.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 2));
		label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		add(check);
		add(label);
	}

	/**
	 * {@inheritDoc}
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String text = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
		label.setText(text);

		Icon icon = null;
		boolean enabled = true;
		if (value instanceof TreeCheckNode) {
			TreeCheckNode node = (TreeCheckNode) value;
			check.setSelected(node.isSelected());
			// A node is shown disabled when its parent is disabled, whatever its own check state.
			enabled = node.isParentEnabled();
			if (node.getUserObject() instanceof ProjectIF) {
				icon = UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon");
			} else {
				icon = node.getIcon();
			}
		} else {
			// The one panel is reused for every cell, so each state must be set on every call.
			check.setSelected(false);
		}
		check.setEnabled(enabled);
		label.setEnabled(enabled);
		label.setIcon(icon);

		if (selected) {
			label.setOpaque(true);
			label.setBackground(UIManager.getColor("Tree.selectionBackground"));
			label.setForeground(UIManager.getColor("Tree.selectionForeground"));
		} else {
			label.setOpaque(false);
			label.setForeground(UIManager.getColor("Tree.textForeground"));
		}

		// Reset for the same reason; otherwise a mark would stay on later cells.
		dropMark = 0;
		if (value != null && value == this.tree.getDropTargetNode()) {
			// Leaves get the insert line, other nodes the append frame.
			dropMark = leaf ? 1 : 2;
		}
		return this;
	}

	/**
	 * Draws the drop mark over the cell.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (dropMark != 0) {
			g.setColor(Color.BLUE);
			if (dropMark == 1) {
				g.fillRect(0, 0, getWidth(), 2);
			} else {
				// Width and height minus 1 keep the frame's right and bottom edges inside the
				// cell.
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}
}
