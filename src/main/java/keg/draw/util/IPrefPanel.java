package keg.draw.util;

/**
 * A tab of the PreferencesDialog.
 */
public interface IPrefPanel {
	public String getTitle();

	public void setParam();

	public void open();
}
