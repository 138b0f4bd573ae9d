package keg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the modal dialogs a test's call will show, one step per dialog, from a background
 * thread: text fields and combo boxes get the step's values in order (a file chooser gets the
 * first value as its file; {@link #LIST} opens a combo's list and closes it without a choice), then
 * the button with the step's label is pressed. Usage:
 * {@code DialogDriver d = new DialogDriver().then("OK", "text").go(); call(); d.finish();}
 */
public class DialogDriver extends Thread {
	/**
	 * Shared by every driver and keyed by identity, so a dialog still showing from an earlier step
	 * or driver is never answered twice. It is guarded by its own lock.
	 */
	private static final Map<Window, Boolean> handled = new IdentityHashMap<Window, Boolean>();
	/** A combo box value: open its list and close it again without choosing. */
	public static final String LIST = "(list opened and closed)";
	private final List<Object[]> steps = new ArrayList<Object[]>();
	/** Message and label texts of every dialog answered, one line each. */
	public final StringBuffer seen = new StringBuffer();

	/**
	 * Adds one step. Values fill the dialog's fields in component order, then the button whose
	 * text equals button is pressed. If no button matches, the dialog is disposed.
	 */
	public DialogDriver then(String button, String... values) {
		steps.add(new Object[] {button, values});
		return this;
	}

	/** Starts the driver; returns it for chaining. */
	public DialogDriver go() {
		// A daemon, so a driver still waiting for a dialog does not keep the JVM alive.
		setDaemon(true);
		start();
		return this;
	}

	/** Waits until every step was answered (at most 20 s) and returns the texts seen. */
	public String finish() throws InterruptedException {
		// The join times out silently, and the caller gets only the texts collected so far.
		join(20000);
		return seen.toString();
	}

	public void run() {
		for (final Object[] step : steps) {
			final Window w = next();
			// If no new modal dialog appears within 20 s, or the thread is interrupted, the
			// remaining steps are dropped.
			if (w == null) return;
			try {
				// Components are touched only on the event thread. Waiting here also keeps the
				// next step from picking up a dialog before this one is answered.
				SwingUtilities.invokeAndWait(() -> answer(w, (String) step[0], (String[]) step[1]));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Answers the File dialog with file f (the dialog takes the name the user types). */
	public static Thread fileDialog(final File f) {
		Thread t = new Thread(() -> {
			// Polls up to 200 times at 100 ms, about 20 s, and gives up without answering.
			for (int i = 0; i < 200; i++) {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					if (w instanceof java.awt.FileDialog && w.isShowing()) {
						java.awt.FileDialog fd = (java.awt.FileDialog) w;
						fd.setDirectory(f.getParentFile().getAbsolutePath());
						fd.setFile(f.getName());
						fd.setVisible(false);
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	private static Window next() {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (handled) {
				for (Window w : Window.getWindows()) {
					// Only modal dialogs count; frames and non-modal windows are skipped.
					if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing() && !handled.containsKey(w)) {
						handled.put(w, Boolean.TRUE);
						return w;
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	private void answer(Window w, String button, String[] values) {
		List<Component> all = new ArrayList<Component>();
		collect(w, all);
		int v = 0;
		AbstractButton press = null;
		for (Component c : all) {
			if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
				seen.append(((JOptionPane) c).getMessage()).append('\n');
			} else if (c instanceof JLabel && ((JLabel) c).getText() != null) {
				seen.append(((JLabel) c).getText()).append('\n');
			} else if (c instanceof JFileChooser) {
				((JFileChooser) c).setSelectedFile(new File(values[0]));
				((JFileChooser) c).approveSelection();
				// A chooser is answered by approving it, so the step's button and the later
				// components are ignored.
				return;
			} else if (c instanceof JComboBox && v < values.length && LIST.equals(values[v])) {
				((JComboBox) c).setPopupVisible(true);
				((JComboBox) c).setPopupVisible(false);
				v++;
			} else if (c instanceof JComboBox && v < values.length) {
				((JComboBox) c).setSelectedItem(values[v++]);
			} else if (c instanceof JTextComponent && ((JTextComponent) c).isEditable() && v < values.length) {
				((JTextComponent) c).setText(values[v++]);
			} else if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
				press = (AbstractButton) c;
			}
		}
		if (press != null) press.doClick();
		else w.dispose();
	}

	private static void collect(Component c, List<Component> out) {
		out.add(c);
		// The chooser's own fields and buttons are not collected, so they are never filled or
		// pressed.
		if (c instanceof JFileChooser) return;
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) collect(k, out);
		}
	}
}
