package jp.dalrivex.gttime.tree;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.approve;
import static jp.dalrivex.gttime.plugin.ImportPluginTest.chooser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.data.ProjectIF;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.utility.XMLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project tree: check boxes, the project pop-up menu and moving layers by drag and drop.
 */
public class TreeDragDropTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private T2Map t2map;

	private TreeDragDrop tree;

	@Before
	public void start() throws Exception {
		t2map = Gui.start(Gui.sample("layers-project.gts").getPath());
		tree = Gui.find(t2map.getContentPane(), TreeDragDrop.class);
	}

	@After
	public void close() throws Exception {
		Gui.edt(t2map::dispose);
	}

	private Component[] layers() {
		return t2map.getLayerPanel().getLayerList().getComponents();
	}

	private Point row(int row, int dx) {
		Rectangle r = tree.getRowBounds(row);
		// A point dx pixels right of the row's left edge, at mid-height.
		return new Point(r.x + dx, r.y + r.height / 2);
	}

	private void release(int row, int dx, boolean right) throws Exception {
		Point p = row(row, dx);
		Gui.edt(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
				right ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, // as on X11, where a release is never the popup trigger
				right ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
	}

	/** Opens the pop-up menu of the project in the given row and chooses an item. */
	private void projectMenu(int row, String text) throws Exception {
		// A right-button release at x 30 of the row opens its pop-up.
		release(row, 30, true);
		JPopupMenu popup = null;
		// If several pop-ups are showing, the last one found is used.
		for (JPopupMenu p : Gui.findAll(t2map.getLayeredPane(), JPopupMenu.class)) {
			if (p.isShowing()) {
				popup = p;
			}
		}
		assertNotNull(popup);
		JMenuItem item = Gui.item(popup, text);
		Gui.edt(() -> item.getParent().setVisible(false));
		Gui.later(item::doClick);
		Gui.idle();
	}

	@Test
	public void checkBoxShowsAndHidesTheLayer() throws Exception {
		LayerPlugin second = (LayerPlugin) layers()[1];
		// Row 2 is layers()[1], and x 10 falls on its check box.
		release(2, 10, false);
		assertFalse(second.isVisible());
		// A click on the name beside the box changes nothing.
		release(2, 40, false);
		assertFalse(second.isVisible());
		release(2, 10, false);
		assertTrue(second.isVisible());
	}

	@Test
	public void zoomToProjectAndNewSubProject() throws Exception {
		TimeAxisIF axis = t2map.getTimeAxisData();
		// The axis is narrowed to 10 days so that zooming to the project visibly changes it.
		Gui.edt(() -> axis.setCurrentMinMax(axis.getCurrentMin(), axis.getCurrentMin().add(BigDecimal.TEN)));
		projectMenu(0, "Zoom to project");
		assertEquals(0, T2Map.getProject().getStartDatetime().compareTo(axis.getCurrentMin()));
		assertEquals(0, T2Map.getProject().getEndDatetime().compareTo(axis.getCurrentMax()));

		projectMenu(0, "Project");
		assertEquals(1, T2Map.getProject().getProjects().length);
		// The tree is built anew.
		tree = Gui.find(t2map.getContentPane(), TreeDragDrop.class);
		// Eight children of the root: the seven layers and the new project.
		assertEquals(8, tree.getModel().getChildCount(tree.getModel().getRoot()));
		assertEquals(7, layers().length);
		// Save As writes the project with the empty sub-project.
		Gui.menu(t2map, "File", "Save As...");
		approve(chooser(new File(tmp.getRoot(), "with-empty.gts")));
		assertTrue(new File(tmp.getRoot(), "with-empty.gts").exists());

		// A second new project dropped on the first, empty one becomes its sub-project.
		projectMenu(0, "Project");
		tree = Gui.find(t2map.getContentPane(), TreeDragDrop.class);
		ProjectIF second = T2Map.getProject().getProjects()[1];
		// Rows 8 and 9 are the two new projects, after the seven layers in rows 1 to 7.
		dragAndDrop(9, 8);
		assertEquals(1, T2Map.getProject().getProjects().length);
		assertEquals(second, T2Map.getProject().getProjects()[0].getProjects()[0]);
		assertEquals(7, layers().length);
	}

	@Test
	public void draggedLayerMovesAndTheLayersFollow() throws Exception {
		LayerPlugin first = (LayerPlugin) layers()[0];
		LayerPlugin mask = (LayerPlugin) layers()[3];
		// Row 1 (layer 0) is dropped on row 4 (layer 3). Removing it shifts the others up, so it
		// lands at index 2, just before mask.
		dragAndDrop(1, 4);
		// Dropped on a layer: put before it.
		assertEquals(first, layers()[2]);
		assertEquals(mask, layers()[3]);
		assertEquals(first.getDataset(), T2Map.getProject().getDatasets()[2]);

		// Dropped on a project: put last in it.
		projectMenu(0, "Project");
		tree = Gui.find(t2map.getContentPane(), TreeDragDrop.class);
		// Row 3 now holds the moved first layer and row 8 is the new project.
		dragAndDrop(3, 8);
		ProjectIF sub = T2Map.getProject().getProjects()[0];
		assertEquals(first.getDataset(), sub.getDatasets()[0]);
		// Six datasets stay at top level; the moved one is in the sub-project and last in the
		// panel, at index 6.
		assertEquals(6, T2Map.getProject().getDatasets().length);
		assertEquals(first.getDataset(), ((LayerPlugin) layers()[6]).getDataset());
	}

	/** Deleting a layer leaves a layer whose file is missing in the project, and removes that layer. */
	@Test
	public void deletedLayerLeavesTheUnloadedOne() throws Exception {
		// Closes the project opened in start() and opens another sample.
		close();
		t2map = Gui.start(Gui.sample("layers-missing.gts").getPath());
		tree = Gui.find(t2map.getContentPane(), TreeDragDrop.class);
		projectMenu(1, "Delete");
		Gui.press(Gui.window("Delete"), "Yes");
		String gts = new String(XMLUtil.getByteXml(T2Map.getProject().getDomProject()), "UTF-8");
		// After the delete, the DOM keeps missing.gtm and the BarTimeScaleLayer, and no
		// DefaultLayer remains.
		assertTrue(gts, gts.contains("missing.gtm") && gts.contains("BarTimeScaleLayer") && !gts.contains("DefaultLayer"));
	}

	/**
	 * Presses a few pixels below the middle of row from, so the drag enters the tree over the row
	 * below it, and drops on row to.
	 */
	private void dragAndDrop(int from, int to) throws Exception {
		Point f = row(from, 40);
		// Adding height / 2 + 3 to the mid-row point puts it 3 pixels into the next row.
		f.translate(0, tree.getRowBounds(from).height / 2 + 3);
		Point t = row(to, 40);
		// what the drag gesture on the pressed row sets
		Field dragged = TreeDragDrop.class.getDeclaredField("draggedNode");
		// The field is private, hence setAccessible.
		dragged.setAccessible(true);
		dragged.set(tree, tree.getPathForRow(from).getLastPathComponent());
		Gui.edt(() -> {
			// Enter, over and drop arrive in the order a drag delivers them.
			tree.dragEnter(new DropTargetDragEvent(tree.getDropTarget().getDropTargetContext(), f, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
			tree.dragOver(new DropTargetDragEvent(tree.getDropTarget().getDropTargetContext(), t, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
			tree.drop(new DropTargetDropEvent(tree.getDropTarget().getDropTargetContext(), t, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
		});
		Gui.idle();
	}
}
