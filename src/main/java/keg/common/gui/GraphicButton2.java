package keg.common.gui;

import java.awt.Event;
import java.awt.Image;

/**
 * Toggle button whose images come in groups of three (off, on, disabled). status / 3 selects the
 * group and status % 3 the state.
 */
public class GraphicButton2 extends GraphicButton {
	public GraphicButton2(int width, int height, Image[] images, int id, ButtonActivatable parent) {
		super(width, height, images, id, parent, true);
	}

	@Override
	public boolean mouseDown(Event e, int x, int y) {
		if (status%3 == 2) {
			return false;
		} else if (status%3 == 0) {
			status++;
			repaint();
			parent.activateCB(id);
			return true;
		} else if (status%3 == 1) {
			// Moves to the next group in the on-state; past the end it wraps to 1, group 0 on. For
			// example, with 6 images, 4 + 3 = 7 > 6, so status becomes 1.
			status += 3;
			if (status > images.length) status = 1;
			repaint();
			parent.activateCB(id);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setStatus(int status) {
		// Keeps the current group and sets only the state within it. Values outside 0..2 are
		// ignored, so status always stays a valid index into images.
		if (status < 0 || status > 2) return;
		this.status = this.status/3*3 + status;
		repaint();
	}
}
