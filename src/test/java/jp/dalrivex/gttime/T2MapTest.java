package jp.dalrivex.gttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JTree;

import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.time.TimeSquarePart;

import org.junit.Test;

public class T2MapTest {

	@Test
	public void startsWithAnEmptyNewProject() throws Exception {
		T2Map t2map = Gui.start();
		assertNotNull(Gui.find(t2map.getContentPane(), LayerViewPart.class));
		assertNotNull(Gui.find(t2map.getContentPane(), TimeSquarePart.class));
		JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
		assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
		assertEquals(3, t2map.getJMenuBar().getMenuCount());
		assertTrue(T2Map.getProject().getDatasets() == null || T2Map.getProject().getDatasets().length == 0);
	}
}
