/*
 * Drives the T2Map main window end to end through Swing. It checks a start with an empty project
 * or a sample project, zooming, hiding and showing all layers, preferences and plug-in folders
 * written to the working directory and read back at the next start, the About box, exiting, and
 * saving a project opened by a launcher. The static T2Map.file, T2Map.preferences and the stored
 * settings files are shared by every test, so they are reset before and after each one. The
 * helpers find components by class, text or simple class name, poll for windows that appear or
 * close, and paint a layer into an image to look for its record bars.
 */
package jp.dalrivex.gttime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Policy;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.tree.TreeModel;

import jp.dalrivex.gttime.data.DatasetIF;
import jp.dalrivex.gttime.data.Record;
import jp.dalrivex.gttime.layer.LayerViewPart;
import jp.dalrivex.gttime.plugin.LayerPlugin;
import jp.dalrivex.gttime.time.TimeAxisIF;
import jp.dalrivex.gttime.time.TimeSquarePart;
import jp.dalrivex.gttime.time.utility.JulianGregorianDate;
import jp.dalrivex.gttime.tree.TreeCheckNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class T2MapTest {

	/** The settings T2Map stores in the working directory. */
	private static final File[] STORED = { new File("T2Map.properties"), new File("T2MapStyle.xml") };

	/**
	 * The stored key under which the "Show open/close edges" check box is expected to land when
	 * the preferences dialog is closed with OK.
	 */
	private static final String SHOW_OPEN_CLOSE = "jp.dalrivex.gttime.T2Map.SHOW_OPEN_CLOSE";

	/**
	 * A new folder for each test, deleted by JUnit afterwards; it holds the unused plugin.jar
	 * location, copied samples and the broken input files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Each test starts as a fresh program would: no project file, no stored settings. */
	@Before
	public void freshStart() {
		// Both are static, so without this a project or preference page left by an earlier test in
		// the same JVM would still be present.
		T2Map.file = null;
		T2Map.preferences.clear();
		for (File f : STORED) {
			// The delete result is ignored, so a run where the files were never written passes
			// through without error.
			f.delete();
		}
	}

	@After
	public void cleanUp() throws Exception {
		// Disposing every window first, then resetting again, keeps the files that this test saved
		// away from the next test class as well.
		closeWindows();
		freshStart();
	}

	@Test
	@SuppressWarnings("removal")
	public void startsWithAnEmptyNewProject() throws Exception {
		T2Map t2map = Gui.start();
		// all permissions go to the program's own code, not to a plugin jar
		CodeSource plugin = new CodeSource(new File(tmp.getRoot(), "plugin.jar").toURI().toURL(), (Certificate[]) null);
		assertFalse(Policy.getPolicy().getPermissions(plugin).implies(new AllPermission()));
		assertTrue(Policy.getPolicy().getPermissions(T2Map.class.getProtectionDomain().getCodeSource()).implies(new AllPermission()));
		assertNotNull(Gui.find(t2map.getContentPane(), LayerViewPart.class));
		assertNotNull(Gui.find(t2map.getContentPane(), TimeSquarePart.class));
		JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
		assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
		assertEquals(3, t2map.getJMenuBar().getMenuCount());
		// Either a null array or an empty one counts as a new, empty project.
		assertTrue(T2Map.getProject().getDatasets() == null || T2Map.getProject().getDatasets().length == 0);

		// the idle window asks for no repaints
		Thread.sleep(300);
		int[] repaints = { 0 };
		// Every dirty region added in the next 500 ms is counted; a component that repainted
		// itself every 50 ms would add about 10 and fail the check.
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				repaints[0]++;
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		Thread.sleep(500);
		// Passing null puts back a default manager, so the counting subclass does not outlive this
		// test.
		RepaintManager.setCurrentManager(null);
		assertTrue(repaints[0] + " repaints", repaints[0] < 10);
	}

	@Test
	public void zoomInThenOutShowsTheRangeItStartedFrom() throws Exception {
		T2Map t2map = Gui.start();
		TimeAxisIF axis = t2map.getTimeAxisData();
		BigDecimal min = JulianGregorianDate.toJulian("1600-01-01T00:00:00Z");
		BigDecimal max = JulianGregorianDate.toJulian("1870-01-01T00:00:00Z");
		Gui.edt(() -> {
			axis.setCurrentMinMax(min, max);
			// The new range is only shown once listeners are told; setting it without firing would
			// leave the label as it was.
			axis.fireValueChanged();
		});
		TimeSquarePart part = Gui.find(t2map.getContentPane(), TimeSquarePart.class);
		Gui.press(part, "+");
		Gui.press(part, "-");
		// The exact starting text must come back, so a zoom step and the opposite step have to
		// cancel without the range drifting.
		assertEquals("1600-01-01 - 1870-01-01", Gui.find(part, JLabel.class).getText());
	}

	@Test
	public void startsWithTheSampleProjectAndDrawsItsRecordsAsBars() throws Exception {
		// a path relative to the working directory, as typed on the command line
		String relative = new File("").getAbsoluteFile().toPath().relativize(Gui.sample("sample.gts").toPath()).toString();
		T2Map t2map = Gui.start(relative);
		JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
		TreeModel model = tree.getModel();
		assertEquals(1, model.getChildCount(model.getRoot()));
		// Each top tree node is a TreeCheckNode holding its dataset as the user object.
		DatasetIF dataset = (DatasetIF) ((TreeCheckNode) model.getChild(model.getRoot(), 0)).getUserObject();
		assertEquals("Sample dataset", dataset.getTitle());

		TimeAxisIF axis = t2map.getTimeAxisData();
		// compareTo is used because BigDecimal.equals also compares scale: 2.0 and 2.00 compare as
		// 0 but are not equal.
		assertEquals(0, JulianGregorianDate.toJulian("1990-01-01T00:00:00Z").compareTo(axis.getMin()));
		assertEquals(0, JulianGregorianDate.toJulian("2001-01-01T00:00:00Z").compareTo(axis.getMax()));

		List<LayerPlugin> layers = layers(t2map);
		assertEquals(1, layers.size());
		LayerPlugin layer = layers.get(0);
		BufferedImage image = paint(layer);
		Record[] records = layer.getDataset().getRecords();
		assertEquals(3, records.length);
		for (Record r : records) {
			// Start and end of each record converted to pixel columns for the range now on screen.
			int xs = layer.julianToPixel(r.getStartDatetime().getDatetime(), axis.getCurrentMin(), axis.getCurrentMax());
			int xe = layer.julianToPixel(r.getEndDatetime().getDatetime(), axis.getCurrentMin(), axis.getCurrentMax());
			// The layer background is passed so that an empty row of background colour is not
			// taken for a bar.
			assertTrue("no bar from " + xs + " to " + xe, hasBar(image, xs, xe, layer.getBackground()));
		}
	}

	@Test
	public void aMissingOrUnreadableFileShowsTheReadErrorAndAnEmptyProject() throws Exception {
		File text = tmp.newFile("notes.txt");
		// Two cases: a path that does not exist and a text file that is no project; both must show
		// the accepted extensions "tms, gts".
		for (String path : new String[] { new File(tmp.getRoot(), "missing.gts").getPath(), text.getPath() }) {
			T2Map.main(new String[] { path });
			JOptionPane pane = optionPane();
			assertTrue(String.valueOf(pane.getMessage()).contains("tms, gts"));
			Gui.press(windowOf(pane), "OK");
			T2Map t2map = showing();
			JTree tree = Gui.find(t2map.getContentPane(), JTree.class);
			assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
			// No project path is kept after a failed read.
			assertEquals(null, t2map.getLProjectPath());
			// Closing here lets showing() in the next pass find the new frame and not the one
			// already checked.
			closeWindows();
		}
		// a .gts that is no XML: the read error is shown and the project is a new, empty one
		File broken = tmp.newFile("broken.gts");
		Files.write(broken.toPath(), "not xml".getBytes());
		T2Map.main(new String[] { broken.getPath() });
		// A malformed .gts brings up the window named ErrorDialog, not an option pane.
		Gui.press(Gui.window("ErrorDialog"), "OK");
		JTree tree = Gui.find(showing().getContentPane(), JTree.class);
		assertEquals(0, tree.getModel().getChildCount(tree.getModel().getRoot()));
	}

	@Test
	public void checkAllAndNoneHideAndShowEveryLayer() throws Exception {
		// a layer and a sub-project with a layer of its own
		T2Map t2map = Gui.start(Gui.sample("window-nested.gts").getPath());
		assertEquals(2, layers(t2map).size());
		Gui.press(t2map.getContentPane(), "None");
		// layers() is called again after each press so that the current layer components are
		// checked.
		for (LayerPlugin layer : layers(t2map)) {
			assertFalse(layer.isVisible());
		}
		Gui.press(t2map.getContentPane(), "All");
		for (LayerPlugin layer : layers(t2map)) {
			assertTrue(layer.isVisible());
			assertTrue(layer.getTreeCheckNode().isSelected());
		}
	}

	@Test
	public void preferencesShowEveryPageAndAChangedValueIsReadBackAtTheNextStart() throws Exception {
		T2Map t2map = Gui.start();
		Gui.menu(t2map, "File", "Preferences...");
		Window dialog = Gui.window("Preferences");
		JTabbedPane pages = Gui.find(dialog, JTabbedPane.class);
		// One "General" page plus one page for each layer plugin kind: with 3 kinds, 4 tabs.
		int layerKinds = T2Map.getPluginManager().getPlugins("LayerPlugin").size();
		assertEquals(1 + layerKinds, pages.getTabCount());
		assertEquals("General", pages.getTitleAt(0));
		assertTrue(pages.getTitleAt(1).startsWith("Default"));
		for (int i = 1; i < pages.getTabCount(); i++) {
			assertTrue(pages.getTitleAt(i).endsWith(" (default)"));
		}
		JCheckBox edges = checkBox(dialog, "Show open/close edges");
		// Off at first, since freshStart removed any stored value.
		assertFalse(edges.isSelected());
		Gui.edt(edges::doClick);
		// Page 1 is searched for its HeightPreferencePanel, and the spinner inside that panel is
		// used.
		JSpinner height = Gui.find((Container) named(pages.getComponentAt(1), "HeightPreferencePanel"), JSpinner.class);
		Gui.edt(() -> height.setValue(123));
		Gui.press(dialog, "OK");
		assertFalse(dialog.isShowing());

		// A new properties object, so the values come from what OK wrote, not from the open
		// dialog.
		T2MapProperties stored = new T2MapProperties();
		assertTrue(stored.getBoolean(SHOW_OPEN_CLOSE));
		// An XPath into the stored style XML for the default layer's height (the element is
		// spelled "layerHight"); trim drops whitespace around the text node.
		assertEquals("123", stored.getStyleValue(
				"/gt:gtm/hgis:hgisApplications/hgis:time[@xsi:type='DefaultLayer.type']/hgis:layerHight/text()").trim());

		// the next start reads them back (T2Map keeps its pages in a static list: a new program starts without them)
		closeWindows();
		T2Map.preferences.clear();
		t2map = Gui.start();
		Gui.menu(t2map, "File", "Preferences...");
		dialog = Gui.window("Preferences");
		assertTrue(checkBox(dialog, "Show open/close edges").isSelected());
		pages = Gui.find(dialog, JTabbedPane.class);
		assertEquals(1 + layerKinds, pages.getTabCount());
		assertEquals(123, Gui.find((Container) named(pages.getComponentAt(1), "HeightPreferencePanel"), JSpinner.class).getValue());
	}

	@Test
	public void anAddedPluginFolderIsReadBackAndEachLayerPageShowsOnce() throws Exception {
		String folder = tmp.newFolder("more-plugins").getPath();
		T2Map t2map = Gui.start();
		Gui.menu(t2map, "File", "Preferences...");
		Window dialog = Gui.window("Preferences");
		// "+" adds a row under the existing one, giving two rows; the stored value joins them in
		// row order with ";", e.g. "plugins;/tmp/.../more-plugins".
		Gui.press(dialog, "+");
		List<JTextField> rows = pluginFolders(dialog);
		assertEquals(2, rows.size());
		Gui.edt(() -> rows.get(1).setText(folder));
		Gui.press(dialog, "OK");
		assertEquals("plugins;" + folder, new T2MapProperties().getProperty("jp.dalrivex.gttime.T2Map.PLUGIN_DIR"));

		closeWindows();
		T2Map.preferences.clear();
		t2map = Gui.start();
		Gui.menu(t2map, "File", "Preferences...");
		dialog = Gui.window("Preferences");
		assertEquals(folder, pluginFolders(dialog).get(1).getText());
		int layerKinds = T2Map.getPluginManager().getPlugins("LayerPlugin").size();
		// The empty added folder brings no new kinds, and reading the folders again must not add a
		// second page for a kind already there.
		assertEquals(1 + layerKinds, Gui.find(dialog, JTabbedPane.class).getTabCount());
	}

	/** The text fields of the plug-in folder rows on the general page. */
	private static List<JTextField> pluginFolders(Container dialog) {
		// Rows are told apart by their parent's simple class name PluginDirForm; the order is that
		// of Gui.findAll.
		List<JTextField> rows = new ArrayList<JTextField>();
		for (JTextField f : Gui.findAll(dialog, JTextField.class)) {
			if (f.getParent().getClass().getSimpleName().equals("PluginDirForm")) {
				rows.add(f);
			}
		}
		return rows;
	}

	@Test
	public void aboutOpens() throws Exception {
		T2Map t2map = Gui.start();
		Gui.menu(t2map, "Help", "About...");
		Window about = Gui.window("About");
		assertEquals("About T2Map", ((JDialog) about).getTitle());
		assertTrue(Gui.find(about, JTextPane.class).getText().contains("Apache"));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitQuits() throws Exception {
		T2Map t2map = Gui.start();
		final List<Integer> exits = new ArrayList<Integer>();
		// Every other permission check passes; an exit is recorded and then refused with an
		// exception so that the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit in a test");
			}
		});
		try {
			Gui.menu(t2map, "File", "Exit");
			Gui.idle();
		} finally {
			// Restored in finally so that a failed menu press does not leave the exit-blocking
			// manager in place.
			System.setSecurityManager(null);
		}
		assertEquals(1, exits.size());
		// Exactly one exit is requested, and with status 0.
		assertEquals(0, exits.get(0).intValue());
	}

	@Test
	public void aLauncherProjectIsLoadedAndSavedBackOnClosing() throws Exception {
		// The project and the files beside it are copied so that saving writes into the temporary
		// folder.
		File gts = copySample();
		T2Map t2map = launch(gts);
		assertEquals(gts.getAbsolutePath(), t2map.getLProjectPath());
		assertEquals(1, layers(t2map).size());
		String before = new String(Files.readAllBytes(gts.toPath()), "UTF-8");

		// "No" leaves the files as they were
		t2map.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Gui.menu(t2map, "File", "Exit");
		JOptionPane question = optionPane();
		assertEquals("Save the project before exit?", question.getMessage());
		Gui.press(windowOf(question), "No");
		waitClosed(t2map);
		assertEquals(before, new String(Files.readAllBytes(gts.toPath()), "UTF-8"));
		// No sample.xml appears after "No"; after "Yes" below, its presence shows that the save
		// happened.
		assertFalse(new File(gts.getParentFile(), "sample.xml").exists());

		// "Yes" writes the project, its layer and its records, which open again
		t2map = launch(gts);
		t2map.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		Gui.menu(t2map, "File", "Exit");
		Gui.press(windowOf(optionPane()), "Yes");
		waitClosed(t2map);
		assertTrue(new File(gts.getParentFile(), "sample.xml").exists());
		t2map = launch(gts);
		// The relaunch reads back the saved project with all three records.
		assertEquals(3, layers(t2map).get(0).getDataset().getRecords().length);
	}

	private static void closeWindows() throws Exception {
		Gui.edt(() -> {
			// Every window is disposed, dialogs as well as frames.
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Makes and loads a window as an external launcher does. */
	private T2Map launch(File gts) throws Exception {
		// A one-element array carries the frame out of the lambda, which can only capture
		// effectively final locals.
		final T2Map[] t2map = new T2Map[1];
		Gui.edt(() -> {
			t2map[0] = new T2Map();
			t2map[0].setLProjectPath(gts.getPath());
		});
		Gui.idle();
		return t2map[0];
	}

	private File copySample() throws Exception {
		File dir = tmp.newFolder();
		for (String name : new String[] { "sample.gts", "sample.gtm", "sample.csv" }) {
			Files.copy(Gui.sample(name).toPath(), new File(dir, name).toPath());
		}
		return new File(dir, "sample.gts");
	}

	private static List<LayerPlugin> layers(T2Map t2map) {
		return Gui.findAll(t2map.getLayerPanel().getLayerList(), LayerPlugin.class);
	}

	/** Paints a component as the screen shows it. */
	private static BufferedImage paint(Component c) throws Exception {
		// Sized from the component, so a component of zero width or height makes BufferedImage
		// throw IllegalArgumentException.
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.edt(() -> c.paint(image.getGraphics()));
		return image;
	}

	/**
	 * True when a row holds one colour, other than the background, from xs to xe, and not just
	 * outside them.
	 */
	private static boolean hasBar(BufferedImage image, int xs, int xe, Color background) {
		for (int y = 0; y < image.getHeight(); y++) {
			// For xs 10 and xe 30: the row's colour c is taken at x 20; pixels 8 and 32 must
			// differ from c and 11 to 29 must equal it. xs - 2 and xe + 2 must lie inside the
			// image, or getRGB throws.
			int c = image.getRGB((xs + xe) / 2, y);
			boolean bar = c != background.getRGB() && image.getRGB(xs - 2, y) != c && image.getRGB(xe + 2, y) != c;
			for (int x = xs + 1; bar && x < xe; x++) {
				bar = image.getRGB(x, y) == c;
			}
			if (bar) {
				return true;
			}
		}
		return false;
	}

	/** Waits for a message or question and returns its option pane. */
	private static JOptionPane optionPane() throws Exception {
		return Gui.shown(JOptionPane.class);
	}

	private static Window windowOf(Component c) {
		return javax.swing.SwingUtilities.getWindowAncestor(c);
	}

	/** Waits for the T2Map window that main shows. */
	private static T2Map showing() throws Exception {
		// Up to 200 tries 50 ms apart, about 10 s plus the idle waits, before failing.
		for (int i = 0; i < 200; i++) {
			Gui.idle();
			for (Frame f : Frame.getFrames()) {
				if (f instanceof T2Map && f.isShowing()) {
					return (T2Map) f;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("T2Map did not show");
	}

	private static void waitClosed(Window w) throws Exception {
		// The same 10 s bound; dispose makes a window undisplayable.
		for (int i = 0; i < 200 && w.isDisplayable(); i++) {
			Thread.sleep(50);
		}
		assertFalse(w.isDisplayable());
	}

	private static JCheckBox checkBox(Container c, String text) {
		for (JCheckBox b : Gui.findAll(c, JCheckBox.class)) {
			// Only an exact match of the text counts; when no box matches, an AssertionError is
			// thrown instead of returning null.
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no check box " + text);
	}

	/** The first component inside c (or c) whose class has the simple name. */
	private static Component named(Component c, String simpleName) {
		// Depth-first, checking c before its children, so the outermost match is found first; null
		// when nothing matches.
		if (c.getClass().getSimpleName().equals(simpleName)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = named(child, simpleName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
