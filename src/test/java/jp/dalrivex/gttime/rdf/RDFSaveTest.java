/*
 * Exports RDF from the files-a project once for each format and reads each file back with Jena. It
 * checks that the subjects name the three records and that an object holds the document link. The
 * first round opens the pop-up from the tree's first row, the project, and later rounds open it
 * from the layer, calling the mouse listeners directly with a right-button event. popupItem finds
 * the item in the showing pop-up's Export submenu and hides the pop-up. save picks the format's
 * filter in the chooser and approves it.
 */
package jp.dalrivex.gttime.rdf;

import static jp.dalrivex.gttime.plugin.ImportPluginTest.approve;
import static jp.dalrivex.gttime.Gui.sample;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerPlugin;

import com.hp.hpl.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Export > RDF output... of a layer (every format offered) and of a project: the RDFa of the
 * record file, read by RDFaReader, names each record in a file that parses again.
 */
public class RDFSaveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportsLayerAndProjectInEveryFormat() throws Exception {
		T2Map t2map = Gui.start(sample("files-a.gts").getPath());
		LayerPlugin layer = Gui.find(t2map.getContentPane(), LayerPlugin.class);
		JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
		// Two formats share the rdf extension; each file name starts with its index, so every
		// round writes its own file.
		String[][] formats = { { "ttl", "Turtle" }, { "nt", "N-Triple" }, { "nq", "N-Quads" }, { "trig", "TriG" },
				{ "rdf", "RDF/XML" }, { "rdf", "RDF/XML Abbrev." }, { "rj", "RDF/JSON" }, { "jsonld", "JSON-LD" } };
		for (int i = 0; i < formats.length; i++) {
			// Round 0 exports from the tree and every later round from the layer.
			Component on = i == 0 ? tree : layer;
			File file = new File(tmp.getRoot(), i + "." + formats[i][0]);
			Gui.edt(() -> {
				// On the tree, a release at the row centre; on the layer, a click at (5, 5). Each
				// event is a popup trigger, and both listener methods are called on every
				// listener.
				MouseEvent e = new MouseEvent(on, on == tree ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_CLICKED, 0,
						InputEvent.BUTTON3_DOWN_MASK, on == tree ? (int) tree.getRowBounds(0).getCenterX() : 5,
						on == tree ? (int) tree.getRowBounds(0).getCenterY() : 5, 1, true, MouseEvent.BUTTON3);
				for (java.awt.event.MouseListener l : on.getMouseListeners()) {
					l.mouseReleased(e);
					l.mouseClicked(e);
				}
			});
			JMenuItem item = popupItem("Export", "RDF output...");
			Gui.later(item::doClick);
			save(file, formats[i][1]);
			// RDFDataMgr chooses the syntax to read by the file extension.
			Model model = RDFDataMgr.loadModel(file.getPath());
			String text = model.listSubjects().toList().toString();
			for (String r : new String[] { "#r1", "#r2", "#r3" }) {
				assertTrue(formats[i][1] + " " + text, text.contains("files-a.gtm" + r));
			}
			assertTrue(model.listObjects().toList().toString().contains("http://example.org/doc1"));
		}
	}

	private static JMenuItem popupItem(String menu, String text) throws Exception {
		Gui.idle();
		for (Window w : Window.getWindows()) {
			for (JPopupMenu p : Gui.findAll(w, JPopupMenu.class)) {
				// Only showing pop-ups are searched. The first item that matches both the menu
				// text and the item text is used, and its pop-up is hidden before the item is
				// returned to be clicked later.
				for (JMenu m : p.isShowing() ? Gui.findAll(p, JMenu.class) : new java.util.ArrayList<JMenu>()) {
					for (int i = 0; m.getText().equals(menu) && i < m.getItemCount(); i++) {
						if (text.equals(m.getItem(i).getText())) {
							p.setVisible(false);
							return m.getItem(i);
						}
					}
				}
			}
		}
		// Reached when no showing pop-up has the item.
		throw new AssertionError("no pop-up item " + text);
	}

	/** Chooses the filter of the format by its description and saves to the file. */
	private static void save(File file, String description) throws Exception {
		JFileChooser chooser = Gui.find(Gui.window("JDialog"), JFileChooser.class);
		Gui.edt(() -> {
			// If no filter has the description, the chooser keeps its current filter.
			for (FileFilter f : chooser.getChoosableFileFilters()) {
				if (f.getDescription().equals(description)) {
					chooser.setFileFilter(f);
				}
			}
		});
		// idle runs between steps so each chooser change settles before the next; the directory is
		// set before the file.
		Gui.idle();
		Gui.edt(() -> chooser.setCurrentDirectory(file.getParentFile()));
		Gui.idle();
		Gui.edt(() -> chooser.setSelectedFile(file));
		Gui.idle();
		approve(chooser);
	}
}
