/*
 * Plain coloured square that paints itself with its background colour. On a mouse press it reports
 * its id to the parent through activateCB.
 */
package keg.common.gui;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

public class ColorButton extends Canvas {
	int width;
	int height;
	int id;
	ButtonActivatable parent;

	public ColorButton(int width, int height, int id, ButtonActivatable parent, Color color) {
		this.width = width;
		this.height = height;
		this.id = id;
		this.parent = parent;
		resize(width, height);
		setBackground(color);
	}

	@Override
	public boolean mouseDown(Event event, int x, int y) {
		// The event is reported on press, not release, and it is always returned unconsumed.
		parent.activateCB(id);
		return false;
	}

	@Override
	public void paint(Graphics g) {
		Dimension size = size();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
	}

	@Override
	public void update(Graphics g) {
		Dimension size = size();
		g.setColor(getBackground());
		g.fillRect(0, 0, size.width, size.height);
	}
}
