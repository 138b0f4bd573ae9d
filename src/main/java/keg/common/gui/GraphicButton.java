/*
 * Canvas button that draws images[status] and reports presses, pointer entry and exit, and key
 * presses to its ButtonActivatable parent under its id. Within this class, status changes only
 * through setStatus, which keeps it a valid index into images. mouseDown, mouseUp and mouseExit
 * work together so that a non-toggle button fires only when it is pressed and then released
 * without the pointer leaving it.
 */
package keg.common.gui;

import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Image button. status indexes images, and status 2 acts as disabled. With toggle set it switches
 * between 0 and 1 and fires on press; without it, it fires on release.
 */
public class GraphicButton extends Canvas {
	int width;
	int height;
	Image[] images;
	int id;
	ButtonActivatable parent;
	int status;
	boolean toggle;

	public GraphicButton(int width, int height, Image[] images, int id, ButtonActivatable parent) {
		this.width = width;
		this.height = height;
		this.images = images;
		this.id = id;
		this.parent = parent;
		toggle = false;
		resize(width, height);
		status = 0;
	}

	public GraphicButton(int width, int height, Image[] images, 
	                     int id, ButtonActivatable parent, boolean toggle) {
		this.width = width;
		this.height = height;
		this.images = images;
		this.id = id;
		this.parent = parent;
		this.toggle = toggle;
		resize(width, height);
		status = 0;
	}

	@Override
	public boolean keyDown(Event e, int key) {
		// Key presses are always forwarded to the parent. The parent's return value is ignored,
		// and the event is left unconsumed.
		parent.keyDown(e, key);
		return false;
	}

	@Override
	public boolean mouseDown(Event e, int x, int y) {
		if (status == 2) return false;
		if (toggle) {
			if (status == 0) {
				setStatus(1);
				parent.activateCB(id);
				return true;
			} else if (status == 1) {
				setStatus(0);
				parent.activateCB(id);
				return true;
			} else {
				return false;
			}
		} else {
			// A non-toggle button only shows its pressed image here. activateCB runs later, in
			// mouseUp, if status is still 1. With a single image setStatus(1) is ignored, so
			// status stays 0 and that button never fires.
			setStatus(1);
			return true;
		}
	}

	@Override
	public boolean mouseUp(Event e, int x, int y) {
		if (toggle) {
			return false;
		} else {
			if (status == 1) {
				setStatus(0);
				try {
					// Any exception the parent throws while handling the click is swallowed. The
					// button has already returned to status 0 by this point.
					parent.activateCB(id);
				} catch (Exception err) {
				}
			}
		}
		return false;
	}

	@Override
	public boolean mouseEnter(Event event, int x, int y) {
		parent.mouseIn(id);
		return false;
	}

	@Override
	public boolean mouseExit(Event e, int x, int y) {
		// Leaving the button while it is pressed resets it without firing, so a later mouseUp
		// finds status 0 and does nothing.
		if (status == 1 && !toggle) setStatus(0);
		parent.mouseOut(id);
		return false;
	}

	public void loadImages() {
		// Steps status through every index, asking for a repaint with each image. It leaves status
		// at images.length - 1; with three images that is 2, the disabled state.
		for (int i = 0; i < images.length; i++) setStatus(i);
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(images[status], 0, 0, this);
	}

	@Override
	public void update(Graphics g) {
		g.drawImage(images[status], 0, 0, this);
	}

	public void setStatus(int status) {
		// Out-of-range values are ignored rather than stored, which keeps images[status] in paint
		// and update within bounds.
		if (images.length > status && status >= 0) {
			this.status = status;
			repaint();
		}
	}

	public int getStatus() {
		return status;
	}
}
