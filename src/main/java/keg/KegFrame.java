package keg;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import keg.compound.gui.CompoundInterface;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.ResourceUtil;
import keg.glycan.DEBT;
import keg.glycan.gui.GlycanInterface;
import keg.glycan.gui.GlycanPanel;

/**
 * One document window. It holds the compound editor (tab 1) and the glycan editor (tab 2) as
 * two cards and shows the menu bar of the editor on show.
 */
public class KegFrame extends JFrame implements WindowListener {

	/** Staff mode; it must be settled before the first window builds its menus. */
	public static boolean FORSTAFF = false;

	/**
	 * When cleared, errors go to message4JUnit instead of dialogs, and quit does not exit the VM.
	 */
	private static boolean flag4NotJUnit = true;
	private static String message4JUnit = "";

	/** The open windows, oldest first. */
	static Vector frames = new Vector();

	public CompoundPanel compoundP;
	public GlycanPanel glycanP;

	private KegDraw kegDraw;
	private Panel cards;
	private MenuBar compoundMB;
	private MenuBar glycanMB;
	private int tab = 1;

	public KegFrame(KegDraw owner) {
		super("KegDraw");
		kegDraw = owner;
		// Closing goes through windowClosing so that either editor can refuse it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		// Registered before doEdit; windowClosing and windowClosed remove it again.
		frames.addElement(this);
	}

	public static String getResource(String key) {
		String value = ResourceUtil.getResource(key);
		// A missing key reads as "", so callers test the length rather than null.
		return (value == null) ? "" : value;
	}

	/**
	 * 2 for a glycan KCF (a NODE section), 1 for a compound KCF (an ATOM section), otherwise 0.
	 */
	public static int checkKCFFileType(File file) {
		int type = 0;
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					// NODE decides at once, even after an ATOM line. ATOM counts only when the
					// whole file has no NODE line.
					if (line.startsWith("NODE")) {
						return 2;
					}
					if (line.startsWith("ATOM")) {
						type = 1;
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// unreadable files and directories are of no KCF type
		}
		return type;
	}

	public static void setFlag4NotJUnit(boolean flag) {
		flag4NotJUnit = flag;
	}

	public static boolean isFlag4NotJUnit() {
		return flag4NotJUnit;
	}

	public static void setMessage4JUnit(String message) {
		message4JUnit = message;
	}

	public static String getMessage4JUnit() {
		return message4JUnit;
	}

	public KegDraw getKegDraw() {
		return kegDraw;
	}

	/**
	 * Builds both editors and their menu bars once; a second call changes nothing.
	 */
	public synchronized void doEdit() {
		if (cards != null) {
			return;
		}
		cards = new Panel(new CardLayout());
		compoundP = new CompoundPanel(this);
		glycanP = new GlycanPanel(this);
		// The card names must match the tab numbers that changetab passes to CardLayout.show.
		cards.add(compoundP, "1");
		cards.add(glycanP, "2");
		getContentPane().add(cards, BorderLayout.CENTER);
		compoundMB = compoundP.getMenuBar();
		glycanMB = glycanP.getMenuBar();
		setSize(800, 640);
		// Shows the tab that was set before doEdit (openNew sets it); otherwise tab 1.
		changetab(tab);
	}

	/**
	 * Shows the compound editor (1) or the glycan editor (2) with its menu bar and title.
	 */
	public void changetab(int t) {
		if (t != 1 && t != 2) {
			return;
		}
		IEditTool panel = (t == 1) ? compoundP : glycanP;
		MenuBar mb = (t == 1) ? compoundMB : glycanMB;
		// Before doEdit the editors do not exist, so the call changes nothing, not even tab.
		if (panel == null || mb == null) {
			return;
		}
		tab = t;
		((CardLayout) cards.getLayout()).show(cards, String.valueOf(t));
		if (getMenuBar() != mb) {
			setMenuBar(mb);
		}
		setTitle("KegDraw/" + panel.getTitleString());
		panel.checkMI();
		((Component) panel).requestFocus();
	}

	public int getTab() {
		return tab;
	}

	/**
	 * Opens a new window of the same application on the given tab; a compound window shares the
	 * given clipboard.
	 */
	public KegFrame openNew(Vector clipboard, int tab) {
		KegFrame f = new KegFrame(kegDraw);
		// Set before doEdit so that the first changetab already shows this tab.
		f.tab = tab;
		f.doEdit();
		if (tab == 1 && clipboard != null) {
			f.compoundP.editmode.setClipboard(clipboard);
		}
		Point p = getLocation();
		// Offset 20 pixels right and down so the new window does not cover this one exactly.
		f.setLocation(p.x + 20, p.y + 20);
		f.setVisible(true);
		// Called again after setVisible, because focus can only go to an editor that is on show.
		f.changetab(tab);
		return f;
	}

	/**
	 * Closes this window when both editors agree; the last window's close quits.
	 */
	public void windowClosing(WindowEvent e) {
		if (compoundP != null && !compoundP.finish()) {
			return;
		}
		if (glycanP != null && !glycanP.finish()) {
			return;
		}
		// Removed before dispose so that, for the last window, frames is already empty here. The
		// second removal in windowClosed does nothing.
		frames.removeElement(this);
		dispose();
		if (frames.isEmpty()) {
			// With frames empty, quit asks no editor again; it only stores the settings and exits.
			kegDraw.quit();
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
		frames.removeElement(this);
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
		// This window becomes the one that about and preferences open over.
		kegDraw.setFrontFrame(this);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void licence() {
		showText("License", "/etc/License.txt");
	}

	public void acknowledgments() {
		showText("Acknowledgments", "/etc/Acknowledgments.txt");
	}

	private void showText(String title, String resource) {
		StringBuffer text = new StringBuffer();
		try {
			// A missing resource gives a null stream. The exception that follows is caught, and
			// the dialog shows the error line instead.
			InputStream in = getClass().getResourceAsStream(resource);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append("\n");
			}
			reader.close();
		} catch (Exception e) {
			text.append("Can not read " + resource);
		}
		JDialog dialog = new JDialog(this, title, false);
		JTextArea area = new JTextArea(text.toString(), 20, 60);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		dialog.getContentPane().add(new JScrollPane(area));
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * A new panel on every call: the name, the version and the build dates.
	 */
	public JPanel getAboutPanel() {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		JLabel name = new JLabel("KegDraw " + DEBT.PRODUCT_VERSION);
		name.setFont(new Font("Helvetica", Font.BOLD, 16));
		panel.add(name);
		panel.add(new JLabel("Compound build " + CompoundInterface.buildDate));
		panel.add(new JLabel("Glycan build " + GlycanInterface.buildDate));
		return panel;
	}

	public void bringAllToFront() {
		for (int i = 0; i < frames.size(); i++) {
			KegFrame f = (KegFrame) frames.elementAt(i);
			// Clears only the iconified bit, so a maximized state is kept.
			if ((f.getExtendedState() & Frame.ICONIFIED) != 0) {
				f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
			}
			f.toFront();
		}
		// This window comes last, so it ends up on top.
		toFront();
	}
}
