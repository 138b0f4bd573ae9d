/*
 * Callback contract that the GUI widgets here use to report clicks, hover, alerts, value changes
 * and key presses to the component that owns them.
 */
package keg.common.gui;

import java.awt.Checkbox;
import java.awt.Event;

public interface ButtonActivatable {
	public void activateCB(int id);
	public void mouseIn(int id);
	public void mouseOut(int id);
	public void alertCB(int id, int status);
	public void valuechangeCB(int id, Checkbox checkbox);
	public boolean menuCB(int id);
	public boolean changeCB(int id);
	public boolean keyDown(Event event, int key);
}
