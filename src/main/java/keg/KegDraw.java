package keg;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import keg.compound.gui.CompoundPreferencesPanel;
import keg.draw.util.PreferencesDialog;
import keg.draw.util.PropertiesManager;
import keg.draw.util.PropertyManagerException;
import keg.draw.util.ProxyManager;
import keg.draw.util.ResourceUtil;

/**
 * The application: loads the settings and resources, opens the first window and the files
 * named on the command line, and quits.
 */
public class KegDraw {

	private KegFrame frame;
	private KegFrame frontFrame;

	public KegDraw(String[] args) {
		PropertiesManager.setToolName("KegDraw");
		try {
			PropertiesManager.loadProperties();
		} catch (PropertyManagerException e) {
			System.out.println(e.getMessage());
		}
		ProxyManager.setProxy(PropertiesManager.getProperties("PROXYSERVER"));
		ResourceUtil.loadResources(this, "/etc/KegDraw.properties");

		Vector files = new Vector();
		// Flags are read before the first window is built, since FORSTAFF must be settled before
		// its menus exist. Every other argument is taken as a file.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-staff")) {
				KegFrame.FORSTAFF = true;
			} else {
				files.addElement(new File(args[i]));
			}
		}

		frame = new KegFrame(this);
		frontFrame = frame;
		frame.doEdit();
		frame.setVisible(true);
		for (int i = 0; i < files.size(); i++) {
			File file = (File) files.elementAt(i);
			// A file with a NODE line goes to the glycan editor. Compound, unknown and unreadable
			// files all go to the compound editor.
			if (KegFrame.checkKCFFileType(file) == 2) {
				frame.changetab(2);
				frame.glycanP.openFile(file);
			} else {
				frame.changetab(1);
				frame.compoundP.openFile(file);
			}
		}
	}

	public Frame getFrame() {
		return frame;
	}

	void setFrontFrame(KegFrame f) {
		frontFrame = f;
	}

	/** The last active window while it is open, else the main window. */
	private KegFrame getFrontFrame() {
		return KegFrame.frames.contains(frontFrame) ? frontFrame : frame;
	}

	public void about() {
		KegFrame f = getFrontFrame();
		JDialog dialog = new JDialog(f, "About KegDraw", false);
		JPanel panel = new JPanel();
		panel.add(new JLabel(new ImageIcon(getClass().getResource("/etc/images/iKegD.png"))));
		panel.add(f.getAboutPanel());
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(f);
		dialog.setVisible(true);
	}

	/**
	 * Opens the preferences of the editor on show in the front window.
	 */
	public void preferences() {
		KegFrame f = getFrontFrame();
		if (f.getTab() == 2) {
			new keg.glycan.gui.PreferencesDialog(f, 0, f.glycanP);
		} else {
			PreferencesDialog prefs = new PreferencesDialog(f);
			CompoundPreferencesPanel panel = new CompoundPreferencesPanel(prefs, f.compoundP);
			// the panel's own 550x400, not the width of its ATOM text areas, so it fits the dialog
			panel.setPreferredSize(panel.getSize());
			prefs.addPanel(panel);
			prefs.open();
		}
	}

	/**
	 * Asks every window to finish; any editor may cancel. Then stores the settings and exits.
	 */
	public void quit() {
		// Iterates a copy, because disposing a window removes it from frames through windowClosed.
		Vector open = (Vector) KegFrame.frames.clone();
		for (int i = 0; i < open.size(); i++) {
			KegFrame f = (KegFrame) open.elementAt(i);
			// The first editor that refuses stops the whole quit, and every window stays open.
			if ((f.compoundP != null && !f.compoundP.finish())
					|| (f.glycanP != null && !f.glycanP.finish())) {
				return;
			}
		}
		// Settings are stored only once every editor has agreed to finish.
		PropertiesManager.storeProperties(!KegFrame.isFlag4NotJUnit());
		for (int i = 0; i < open.size(); i++) {
			((KegFrame) open.elementAt(i)).dispose();
		}
		KegFrame.frames.removeAllElements();
		// Under JUnit the VM keeps running; the windows are disposed and frames is emptied
		// instead.
		if (KegFrame.isFlag4NotJUnit()) {
			System.exit(0);
		}
	}

	public static void main(final String[] args) {
		// The application is built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new KegDraw(args);
			}
		});
	}
}
