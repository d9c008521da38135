package jp.dalrivex.gttime;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Drives the program's windows from tests, as a user would: starts T2Map through its main,
 * finds components and windows, and presses buttons and menu items.
 */
public final class Gui {

	private Gui() {
	}

	/** The folder of the sample files. */
	public static File sample(String name) {
		return new File(System.getProperty("basedir", "."), "src/test/resources/samples/" + name).getAbsoluteFile();
	}

	/**
	 * Starts T2Map as its main does and waits until its window shows.
	 */
	public static T2Map start(String... args) throws Exception {
		// Frames that existed before are skipped, so a window left over from an earlier start is
		// never returned.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		T2Map.main(args);
		// 200 tries × 50 ms gives about a 10-second limit.
		for (int i = 0; i < 200; i++) {
			idle();
			for (Frame f : Frame.getFrames()) {
				if (f instanceof T2Map && f.isShowing() && !before.contains(f)) {
					// Runs the events queued while showing before the caller uses the window.
					idle();
					return (T2Map) f;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("T2Map did not show");
	}

	/** Waits until the event queue has run what is in it now. */
	public static void idle() throws Exception {
		// Returns once everything queued before the empty task has run. invokeAndWait throws if
		// called on the event thread.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Runs on the event thread and waits. */
	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs on the event thread without waiting, for actions that open a modal dialog. */
	public static void later(Runnable r) {
		// A modal dialog would block an invokeAndWait caller until it closes.
		SwingUtilities.invokeLater(r);
	}

	/** Waits for a showing window (other than the main window) whose class or title contains text. */
	public static Window window(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// The main window is excluded, so a title that contains the text cannot match it.
				if (w.isShowing() && !(w instanceof T2Map) && (w.getClass().getName().contains(text) || title(w).contains(text))) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + text);
	}

	/** Waits for a showing window that holds a component of the type, e.g. a file chooser, and returns it. */
	public static <T> T shown(Class<T> type) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && find(w, type) != null) {
					return find(w, type);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static String title(Window w) {
		if (w instanceof Frame) {
			return String.valueOf(((Frame) w).getTitle());
		}
		if (w instanceof java.awt.Dialog) {
			return String.valueOf(((java.awt.Dialog) w).getTitle());
		}
		return "";
	}

	public static <T> T find(Container c, Class<T> type) {
		List<T> all = findAll(c, type);
		// Depth-first in component order, so the first match is the one nearest the front of the
		// tree.
		return all.isEmpty() ? null : all.get(0);
	}

	public static <T> List<T> findAll(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				// A matching container is still searched, so nested matches are listed after it.
				found.addAll(findAll((Container) child, type));
			}
		}
		return found;
	}

	/** Presses the button (or check box, radio button) with the given text, on the event thread. */
	public static void press(Container c, String text) throws Exception {
		for (AbstractButton b : findAll(c, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				// Queued rather than run directly, so a modal dialog cannot block the test. idle()
				// returns because the dialog keeps pumping the queue.
				later(b::doClick);
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Chooses a menu item by its path of texts, e.g. "File", "Preferences...", without waiting for what it opens. */
	public static void menu(T2Map t2map, String... path) throws Exception {
		MenuElement current = t2map.getJMenuBar();
		for (String text : path) {
			MenuElement next = null;
			for (MenuElement e : current.getSubElements()) {
				// A JMenu is a JMenuItem and matches by its own text. A pop-up menu is searched
				// one level further down. With duplicate texts the last one wins.
				for (MenuElement item : e instanceof JMenuItem ? new MenuElement[] { e } : e.getSubElements()) {
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
						next = item;
					}
				}
			}
			if (next == null) {
				throw new AssertionError("no menu item " + text);
			}
			current = next;
		}
		final JMenuItem item = (JMenuItem) current;
		if (item instanceof JMenu) {
			// The path must end on a leaf item, since clicking a menu only opens it.
			throw new AssertionError(item.getText() + " is a menu");
		}
		later(item::doClick);
		idle();
	}

	/** Finds a menu item by its text anywhere below menu (a pop-up menu or a menu). */
	public static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText())) {
				return (JMenuItem) e;
			}
			// Depth-first: the first match in order is returned, at any depth.
			JMenuItem found = item(e, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
