package keg;

import java.awt.MenuBar;

/**
 * The menu interface of an editor panel: builds its menus and forwards the application commands.
 */
public interface PanelInterface {
	public MenuBar addMenus();

	public void about();

	public void preferences();

	public void quit();
}
