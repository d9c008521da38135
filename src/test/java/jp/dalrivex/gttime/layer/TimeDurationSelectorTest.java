/*
 * Tests selecting time durations by dragging across the first layer with synthetic mouse events,
 * and the Measure time dialog that reports them. Each test opens the sample project anew and
 * disposes it afterwards. Durations are read back from the layer panel as pairs of start and end.
 */
package jp.dalrivex.gttime.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import jp.dalrivex.gttime.Gui;
import jp.dalrivex.gttime.T2Map;
import jp.dalrivex.gttime.plugin.LayerPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Selecting time durations by dragging over the layers, and measuring them.
 */
public class TimeDurationSelectorTest {

	private T2Map t2map;

	private LayerPlugin layer;

	@Before
	public void start() throws Exception {
		t2map = Gui.start(Gui.sample("layers-project.gts").getPath());
		layer = (LayerPlugin) t2map.getLayerPanel().getLayerList().getComponent(0);
	}

	@After
	public void close() throws Exception {
		Gui.edt(t2map::dispose);
	}

	private void mouse(int id, int x, int modifiers, int clicks) {
		// Each event goes straight to the layer at height 40, with the left button held plus any
		// extra modifiers such as Ctrl.
		layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK, x, 40, clicks, false, MouseEvent.BUTTON1));
	}

	private void drag(int from, int to, int modifiers) throws Exception {
		Gui.edt(() -> {
			// All four events run in one task on the event thread, in the order a real drag
			// produces them.
			mouse(MouseEvent.MOUSE_MOVED, from, modifiers, 0);
			mouse(MouseEvent.MOUSE_PRESSED, from, modifiers, 1);
			mouse(MouseEvent.MOUSE_DRAGGED, to, modifiers, 1);
			mouse(MouseEvent.MOUSE_RELEASED, to, modifiers, 1);
		});
	}

	private int days(int i) {
		BigDecimal[] d = t2map.getLayerPanel().getDurations()[i];
		// Length of duration i as end minus start, cut to an int by intValue. The Measure time
		// dialog shows the same count in days.
		return d[1].subtract(d[0]).intValue();
	}

	@Test
	public void dragSelectsCtrlDragAddsAndDoubleClickRemoves() throws Exception {
		drag(100, 200, 0);
		assertEquals(1, t2map.getLayerPanel().getDurations().length);
		// Dragging right to left, from 300 to 250, still stores the start before the end.
		drag(300, 250, 0);
		// A plain drag starts over.
		assertEquals(1, t2map.getLayerPanel().getDurations().length);
		assertTrue(t2map.getLayerPanel().getDurations()[0][0].compareTo(t2map.getLayerPanel().getDurations()[0][1]) < 0);
		// With Ctrl held, the drag from 400 to 500 adds a second duration instead of replacing the
		// one from 250 to 300.
		drag(400, 500, InputEvent.CTRL_DOWN_MASK);
		assertEquals(2, t2map.getLayerPanel().getDurations().length);
		// An overlapping drag joins the durations it touches.
		drag(280, 450, InputEvent.CTRL_DOWN_MASK);
		// The span 280–450 touches both 250–300 and 400–500, so all three become one duration.
		assertEquals(1, t2map.getLayerPanel().getDurations().length);
		// A double click inside the duration removes it, leaving none.
		Gui.edt(() -> mouse(MouseEvent.MOUSE_CLICKED, 350, 0, 2));
		assertEquals(0, t2map.getLayerPanel().getDurations().length);
	}

	@Test
	public void measureTimeShowsTheSelectedLength() throws Exception {
		drag(100, 300, 0);
		drag(400, 450, InputEvent.CTRL_DOWN_MASK);
		int focused = days(0);
		int whole = focused + days(1);
		// popupPosX 200 lies inside the first duration (100–300), the one the dialog's first
		// result is checked against. fromTree false marks the menu as opened from the layer.
		layer.popupPosX = 200;
		layer.getMenu().fromTree = false;
		Gui.later(Gui.item(layer.getMenu(), "Measure time")::doClick);
		Window w = Gui.window("Measure time");
		// The first label is the focused duration and the second is both durations together.
		assertEquals(List.of(focused + " days", whole + " days"), results(w));
		Gui.press(w, "Years");
		// Years are days divided by 365.25 and rounded to three places, half up; 730 days, for
		// instance, give 1.999 years.
		assertEquals(new BigDecimal(focused / 365.25f).setScale(3, BigDecimal.ROUND_HALF_UP) + " years", results(w).get(0));
		Gui.press(w, "Months");
		assertTrue(results(w).get(0).endsWith(" months"));
		Gui.press(w, "Hours");
		// Hours are days times 24.
		assertEquals(focused * 24 + " hours", results(w).get(0));
		Gui.press(w, "Close");
	}

	private static List<String> results(Window w) {
		List<String> texts = new ArrayList<String>();
		for (JLabel l : Gui.findAll(w, JLabel.class)) {
			// Only labels shaped as digits or dots, a space and one word are kept, in the order
			// findAll returns them.
			if (l.getText() != null && l.getText().matches("[0-9.]+ \\w+")) {
				texts.add(l.getText());
			}
		}
		return texts;
	}
}
