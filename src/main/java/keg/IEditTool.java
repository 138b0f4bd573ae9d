package keg;

import java.awt.MenuBar;
import java.io.File;
import java.util.Hashtable;

/**
 * The editor panel API that KegFrame uses for both the compound and the glycan editor.
 */
public interface IEditTool {
	public MenuBar getMenuBar();

	public String getTitleString();

	public void checkMI();

	/**
	 * False when the user cancels; closing a window or quitting then stops.
	 */
	public boolean finish();

	public boolean isSavingNeeded();

	public void openFile(File srcFile);

	public void openString(String structure, Hashtable params);

	public void importString(String structure);
}
