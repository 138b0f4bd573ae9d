/*
 * Tests three keg.common helpers directly, without a KegFrame. It checks how AlertDialog lays out
 * its two message lines, how GraphicButton2 keeps its status in range, and where VecMath2D places
 * a new point next to existing bonds.
 */
package keg.common;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import keg.common.gui.AlertDialog;
import keg.common.gui.GraphicButton2;
import keg.common.math.VecMath2D;

/** Dialogs, buttons and geometry helpers of keg.common. */
public class CommonPartsTest {

	@Test
	public void alertShowsBothMessageLines() throws Exception {
		// The dialog is built on its own thread so the test can keep polling for it.
		new Thread(() -> new AlertDialog(null, 0, 1, "first line", "second line", null, "OK")).start();
		Container lines = null;
		for (int i = 0; i < 100 && lines == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof AlertDialog && w.isShowing() && w.isValid()) lines = (Container) ((Container) w).getComponent(0);
		}
		assertNotNull(lines);
		try {
			// Every line label must have been laid out with a non-zero height; the dialog is
			// disposed even if this fails.
			for (Component label : lines.getComponents()) assertTrue(label.getHeight() > 0);
		} finally {
			((Window) lines.getParent()).dispose();
		}
	}

	@Test
	public void toggleButtonStatusStaysWithinItsImages() {
		Image[] images = new Image[6];
		Arrays.fill(images, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
		GraphicButton2 button = new GraphicButton2(4, 4, images, 0, null);
		// Six images are supplied, so status 7 is out of range and reads back as 0.
		button.setStatus(7);
		assertEquals(0, button.getStatus());
		// Painting after the out-of-range set must not throw.
		button.paint(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	@Test
	public void newPointGoesIntoTheWidestGap() {
		Dimension o = new Dimension(0, 0);
		// two bonds 90 degrees apart: the gap of 270 degrees, away from both
		assertEquals(new Dimension(-7, -7), VecMath2D.createPointAuto(o, new Vector(Arrays.asList(new Dimension(10, 0), new Dimension(0, 10))), 10));
		// a straight chain: square to it, length 10
		Dimension p = VecMath2D.createPointAuto(o, new Vector(Arrays.asList(new Dimension(10, 0), new Dimension(-10, 0))), 10);
		// Only the height is checked, so either side of the chain is accepted.
		assertEquals(10, Math.abs(p.height));
	}
}
