/*
 * Drives the KegDraw program through its real windows. setUp builds a fresh compound-editor frame
 * with KegFrame's static flags reset, and tearDown disposes every open window. Menu items are
 * fired by calling their action listeners directly. Modal dialogs are answered by a DialogDriver
 * or a helper thread started beforehand, and Robot clicks are used where real mouse input matters.
 * Static helpers find menu items by label, windows by title, components by type and text, and
 * private fields by reflection. Most of them poll every 100 ms and return null or give up silently
 * on timeout, so each caller asserts afterwards.
 */
package keg;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import keg.common.tools.ColorManager;
import keg.common.tools.service.GlycosciencesService;
import keg.common.tools.service.SendService;
import keg.draw.util.PropertiesManager;
import keg.glycan.gui.GlycanPanel;

/** The program jobs P1-P6 (KegDraw, KegFrame) and the small mains (L5). */
public class KegDrawTest {
	/**
	 * A V2000 molfile with two C and two O atoms and three bonds; its counts line "  4  3  0" is
	 * what the command-line test looks for after loading.
	 */
	static final String MOL = "Acetate\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.2124    0.7000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    2.4249    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.2124    2.1000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  1  0\n  2  3  2  0\n  2  4  1  0\nM  END\n";
	/**
	 * KCF text with three nodes, two of them Man, and two edges; the command-line test matches its
	 * NODE line and a Man node after loading.
	 */
	static final String GLYCAN = "ENTRY       G1                          Glycan\nNODE        3\n"
			+ "            1   GlcNAc      0     0\n            2   Man       -10     0\n"
			+ "            3   Man       -20     0\nEDGE        2\n"
			+ "            1     2:b1    1:4\n            2     3:a1    2:3\n///\n";

	/**
	 * The frame built in setUp, showing tab 1, the compound editor.
	 */
	KegFrame kegF;

	@Before
	public void setUp() {
		// KegFrame keeps these flags in static fields that outlive a test, and the staff test
		// turns FORSTAFF on through "-staff", so they are reset before every frame is built.
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = false;
		kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
	}

	@After
	public void tearDown() {
		// Cleared again so a staff frame's setting cannot reach the next test class.
		KegFrame.FORSTAFF = false;
		// Dialogs left open by a failed test are disposed too, so that showing() and DialogDriver,
		// which only look at showing windows, cannot pick them up later.
		for (Window w : Window.getWindows()) w.dispose();
	}

	/**
	 * Creates target/kegdraw-test if needed and writes the text as UTF-8, replacing any earlier
	 * file of that name.
	 */
	static File write(String name, String text) throws Exception {
		File dir = new File("target/kegdraw-test");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Searches the bar's menus in order and returns the first item whose label equals label
	 * exactly, or null.
	 */
	static MenuItem item(MenuBar mb, String label) {
		for (int i = 0; i < mb.getMenuCount(); i++) {
			MenuItem mi = item(mb.getMenu(i), label);
			if (mi != null) return mi;
		}
		return null;
	}

	static MenuItem item(Menu m, String label) {
		for (int i = 0; i < m.getItemCount(); i++) {
			MenuItem mi = m.getItem(i);
			if (label.equals(mi.getLabel())) return mi;
			// A submenu is itself a Menu, so its own label is checked first and then its items are
			// searched depth-first.
			if (mi instanceof Menu && (mi = item((Menu) mi, label)) != null) return mi;
		}
		return null;
	}

	/** Chooses a menu item of the window's current menu bar. */
	static void fire(KegFrame f, String label) {
		// Listeners are called directly on the calling thread, so the menu need not be open; a
		// modal dialog opened by the action blocks this call until it closes, which is why tests
		// start their dialog answerer before firing.
		MenuItem mi = item(f.getMenuBar(), label);
		assertNotNull(label, mi);
		for (ActionListener l : mi.getActionListeners()) {
			l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
		}
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Tries at most 100 times, 100 ms apart, so about 10 s; it returns silently on timeout, so
		// callers assert the condition again.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
	}

	static Window showing(String title) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart; titles must match exactly, and windows that are
		// neither Frame nor Dialog get "" so they never match a non-empty title.
		for (int n = 0; n < 50; n++) {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof Frame) ? ((Frame) w).getTitle()
						: (w instanceof java.awt.Dialog) ? ((java.awt.Dialog) w).getTitle() : "";
				if (w.isShowing() && title.equals(t)) return w;
			}
			Thread.sleep(100);
		}
		return null;
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				// Text comes only from JLabel, JButton or AWT Button; any other type has null
				// text, so it matches only when text is null, which takes the first component of
				// that type.
				String t = (k instanceof JLabel) ? ((JLabel) k).getText() : (k instanceof JButton) ? ((JButton) k)
						.getText() : (k instanceof Button) ? ((Button) k).getLabel() : null;
				if (text == null || (t != null && t.contains(text))) return type.cast(k);
			}
			// A component is checked before its children, giving a depth-first, first-found
			// search.
			if (k instanceof Container) {
				T r = find((Container) k, type, text);
				if (r != null) return r;
			}
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's exact runtime class, so the field must be
		// declared there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static List<String> browserLog() {
		try {
			// Any failure, such as an unset BROWSER_LOG or a missing file, yields an empty list,
			// so a count taken before any browser call is 0.
			return Files.readAllLines(new File(System.getenv("BROWSER_LOG")).toPath());
		} catch (Exception e) {
			return new Vector<String>();
		}
	}

	// P1: the program starts on the compound editor; files named on the command line open in the
	// editor of their kind.
	@Test
	public void startOpensCommandLineFilesInTheirEditors() throws Exception {
		// Tab 1 is the compound editor; the title prefix confirms which card is shown.
		assertEquals(1, kegF.getTab());
		assertTrue(kegF.isShowing() && kegF.compoundP.isVisible());
		assertTrue(kegF.getTitle().startsWith("KegDraw/Compound"));
		File mol = write("acetate.mol", MOL);
		File kcf = write("glycan.kcf", GLYCAN);
		KegDraw.main(new String[] {mol.getPath(), kcf.getPath()});
		// An empty task run through invokeAndWait returns only after the events already queued by
		// main have been handled.
		java.awt.EventQueue.invokeAndWait(() -> {});
		// The last element of frames is the newest frame.
		KegFrame f = (KegFrame) KegFrame.frames.lastElement();
		assertNotSame(kegF, f);
		assertTrue(f.isShowing());
		assertTrue(f.compoundP.getMDLMOL().contains("  4  3  0"));
		assertTrue(f.glycanP.getGlycan().matches("(?s).*NODE +3\\s.*Man.*"));
		// After both files load, the new frame shows tab 2, and its title carries the kcf file
		// name.
		assertEquals(2, f.getTab());
		assertTrue(f.getTitle(), f.getTitle().startsWith("KegDraw/Glycan") && f.getTitle().contains("glycan.kcf"));
		// checkKCFFileType gives 2 for a glycan ENTRY, 1 for a compound ENTRY, and 0 both for a
		// molfile and for a file that does not exist.
		assertEquals(2, KegFrame.checkKCFFileType(kcf));
		assertEquals(1, KegFrame.checkKCFFileType(write("c.kcf", "ENTRY C1 Compound\nATOM 1\n")));
		assertEquals(0, KegFrame.checkKCFFileType(mol));
		assertEquals(0, KegFrame.checkKCFFileType(new File("target/kegdraw-test/missing.kcf")));
	}

	// P2 and the staff Help item of P6: "-staff" builds the staff menus, and Support Wiki opens the wiki.
	@Test
	public void staffStartBuildsStaffMenus() throws Exception {
		// The setUp frame was built without "-staff", so it has none of the staff items.
		assertNull(item(kegF.getMenuBar(), "Show Text Data"));
		KegFrame s = (KegFrame) new KegDraw(new String[] {"-staff"}).getFrame();
		assertTrue(KegFrame.FORSTAFF);
		for (String l : new String[] {"Show Text Data", "Switch View Mode", "Compound DB", "Send Structure",
				"Define Functional Group", "Support Wiki"}) {
			assertNotNull(l, item(s.getMenuBar(), l));
		}
		// The log length before firing marks the index where the wiki address will be appended.
		int seen = browserLog().size();
		fire(s, "Support Wiki");
		waitFor(() -> browserLog().size() > seen);
		String url = browserLog().get(seen);
		assertEquals(KegFrame.getResource("PRO_HELPWIKI_URL"), url);
		// The logged address is fetched for real, so it must answer during the run.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Support Wiki"));
		}
		// The glycan tab has its own staff items with different labels.
		s.changetab(2);
		for (String l : new String[] {"Show text data", "Upload Structure", "Arrange 0", "Go Wiki Site"}) {
			assertNotNull(l, item(s.getMenuBar(), l));
		}
	}

	// P3: File > New opens a window on the same tab; File > Close of an unedited window asks nothing,
	// and later dialogs are not owned by the closed window.
	@Test
	public void newAndCloseWindows() throws Exception {
		fire(kegF, "New");
		KegFrame n = (KegFrame) KegFrame.frames.lastElement();
		assertNotSame(kegF, n);
		assertTrue(n.isShowing());
		assertEquals(1, n.getTab());
		// The new frame has its own compound panel, not a shared one.
		assertNotSame(kegF.compoundP, n.compoundP);
		fire(n, "Close");
		// No answerer is running here, so a question dialog would block this call; passing shows
		// that an unedited window closes without asking.
		assertFalse(n.isDisplayable());
		assertFalse(KegFrame.frames.contains(n));
		assertTrue(kegF.isDisplayable());
		fire(kegF, "About KegDraw");
		// The dialog must be owned by the frame that fired it, not by the closed one.
		assertSame(kegF, showing("About KegDraw").getOwner());
		assertFalse(n.isDisplayable());

		// New from the glycan tab gives a frame on tab 2 whose menu bar has the item to switch
		// back.
		kegF.changetab(2);
		fire(kegF, "New");
		KegFrame g = (KegFrame) KegFrame.frames.lastElement();
		assertNotSame(kegF, g);
		assertEquals(2, g.getTab());
		assertNotNull(item(g.getMenuBar(), "Show 'Compound' Panel"));
	}

	// P3: closing a window with unsaved work asks; Cancel keeps it open, No closes it.
	@Test
	public void closeWithUnsavedWorkAsks() throws Exception {
		fire(kegF, "New");
		KegFrame n = (KegFrame) KegFrame.frames.lastElement();
		// Importing marks the panel as needing a save, which is what makes Close ask.
		n.compoundP.importString(MOL);
		assertTrue(n.compoundP.isSavingNeeded());
		// The answerer is started before fire, because fire blocks until the confirm dialog
		// closes; finish returns the message texts the dialog showed.
		DialogDriver d = new DialogDriver().then("Cancel").go();
		fire(n, "Close");
		assertTrue(d.finish().contains(KegFrame.getResource("ConfirmSaveDialogMessage_PREFIX")));
		assertTrue(n.isDisplayable());
		assertTrue(KegFrame.frames.contains(n));

		// Each dialog needs a fresh driver; No closes the window without saving.
		d = new DialogDriver().then("No").go();
		fire(n, "Close");
		d.finish();
		assertFalse(n.isDisplayable());
		assertTrue(kegF.isDisplayable());
	}

	// P3: File > Quit asks every window with unsaved work; Cancel stops it, otherwise all windows
	// close, the settings are stored and JUnit mode does not exit.
	@Test
	public void quitAsksEveryWindow() throws Exception {
		kegF.changetab(2);
		fire(kegF, "New");
		KegFrame n = (KegFrame) KegFrame.frames.lastElement();
		n.glycanP.importString(GLYCAN);
		assertTrue(n.glycanP.isSavingNeeded());
		DialogDriver d = new DialogDriver().then("Cancel").go();
		fire(kegF, "Quit");
		// Quit fired from kegF still asks about n's unsaved glycan, and Cancel leaves both windows
		// open.
		assertTrue(d.finish().contains("closing"));
		assertTrue(n.isDisplayable() && kegF.isDisplayable());

		File config = new File(System.getProperty("user.home"), ".KegTools/KegDraw.config");
		// The config file is deleted first, so its presence afterwards shows that Quit stored the
		// settings.
		config.delete();
		d = new DialogDriver().then("No").go();
		fire(n, "Quit");
		d.finish();
		assertFalse(n.isDisplayable());
		assertFalse(kegF.isDisplayable());
		// The test goes on running after Quit, with no frames left.
		assertTrue(KegFrame.frames.isEmpty());
		assertTrue(config.exists());
	}

	// P3: Views > Bring All To Front raises the iconified windows.
	@Test
	public void bringAllToFrontDeiconifies() throws Exception {
		fire(kegF, "New");
		KegFrame n = (KegFrame) KegFrame.frames.lastElement();
		n.setExtendedState(Frame.ICONIFIED);
		// Iconifying goes through the window system and may finish later, hence the wait before
		// asserting.
		waitFor(() -> (n.getExtendedState() & Frame.ICONIFIED) != 0);
		assertTrue((n.getExtendedState() & Frame.ICONIFIED) != 0);
		fire(kegF, "Bring All To Front");
		waitFor(() -> (n.getExtendedState() & Frame.ICONIFIED) == 0);
		assertEquals(0, n.getExtendedState() & Frame.ICONIFIED);
	}

	// P4: the Views items and the glycan mode icon switch card, menu bar and title.
	@Test
	public void switchEditors() throws Exception {
		// Kept to check that returning to the compound editor restores this same MenuBar object.
		MenuBar compoundMB = kegF.getMenuBar();
		fire(kegF, "Show 'Glycan' Panel");
		assertEquals(2, kegF.getTab());
		assertTrue(kegF.glycanP.isVisible() && !kegF.compoundP.isVisible());
		assertNotSame(compoundMB, kegF.getMenuBar());
		assertNotNull(item(kegF.getMenuBar(), "Search Similar Structures"));
		assertTrue(kegF.getTitle().startsWith("KegDraw/Glycan"));
		// changetab(3) leaves the glycan tab in place.
		kegF.changetab(3);
		assertEquals(2, kegF.getTab());
		// The glycan panel's TO_MOL action switches back to the compound card, menu bar and title.
		kegF.glycanP.activateCB(GlycanPanel.TO_MOL);
		assertEquals(1, kegF.getTab());
		assertTrue(kegF.compoundP.isVisible() && !kegF.glycanP.isVisible());
		assertSame(compoundMB, kegF.getMenuBar());
		assertTrue(kegF.getTitle().startsWith("KegDraw/Compound"));
		fire(kegF, "Show 'Glycan' Panel");
		fire(kegF, "Show 'Compound' Panel");
		assertSame(compoundMB, kegF.getMenuBar());
	}

	// P5: every control of both compound preference cards is in sight; a colour square opens the
	// picker; the panel's Ok and the dialog's Apply, clicked with the mouse, change the canvas and
	// keep the unedited ATOM list; the panel's Cancel closes the dialog and changes nothing.
	@Test
	public void compoundPreferencesApply() throws Exception {
		// Seven more than the current bond length, so the change is visible after applying; the
		// copied ATOM template checks later that applying left it unchanged.
		int len = kegF.compoundP.canvas.fixed_length + 7;
		Vector atoms = new Vector(kegF.compoundP.getAtomTemplate());
		fire(kegF, "Preferences");
		Window w = showing("Preferences");
		assertNotNull(w);
		Object panel = find((Container) w, keg.compound.gui.CompoundPreferencesPanel.class, null);
		JViewport v = find((Container) w, JViewport.class, null);
		// Waits for pending layout so the viewport's screen bounds are final before they are read.
		new Robot().waitForIdle();
		Rectangle seen = new Rectangle(v.getLocationOnScreen(), v.getExtentSize());
		inSight(seen, panel, "fixed_length", "bold_width", "bond_spacing", "margin_width", "tolerance",
				"atom_style", "bracket_style", "b_save", "b_cancel", "b_ok");
		((TextField) field(panel, "fixed_length")).setText(String.valueOf(len));
		// A real mouse click; the canvas may update later, hence the wait.
		click((Component) field(panel, "b_ok"));
		waitFor(() -> kegF.compoundP.canvas.fixed_length == len);
		assertEquals(len, kegF.compoundP.canvas.fixed_length);
		Component atom = (Component) field(panel, "atom_color");
		click(atom);
		Window picker = showing("Color picker");
		assertNotNull(picker);
		// Picks the colour button whose id is 0xff0000, which is expected to give Color.red.
		click(swatch(picker, 0xff0000));
		click(find((Container) picker, Button.class, "Ok"));
		waitFor(() -> Color.red.equals(atom.getBackground()));
		assertEquals(Color.red, atom.getBackground());
		// The second tab button shows the ATOM list card; the wait ends once the Save button's
		// label reads "Save ATOM list".
		click(((Component[]) field(panel, "tabButton"))[1]);
		waitFor(() -> "Save ATOM list".equals(find((Container) w, Button.class, "Save").getLabel()));
		inSight(seen, panel, "text_atom", "text_atom1", "text_atom2", "b_save", "b_ok");
		((TextField) field(panel, "fixed_length")).setText(String.valueOf(len + 1));
		// Apply closes the dialog and must apply len + 1 and the red label colour, while the
		// unedited ATOM list stays as captured.
		click(find((Container) w, JButton.class, "Apply"));
		waitFor(() -> !w.isShowing());
		assertEquals(len + 1, kegF.compoundP.canvas.fixed_length);
		assertEquals(atoms, kegF.compoundP.getAtomTemplate());
		assertEquals(Color.red, kegF.compoundP.canvas.labelC);
		fire(kegF, "Preferences");
		Window w2 = showing("Preferences");
		Object panel2 = find((Container) w2, keg.compound.gui.CompoundPreferencesPanel.class, null);
		((TextField) field(panel2, "fixed_length")).setText(String.valueOf(len + 2));
		// Cancel closes the second dialog, so the bond length stays at len + 1, not len + 2.
		click((Component) field(panel2, "b_cancel"));
		waitFor(() -> !w2.isShowing());
		assertFalse(w2.isShowing());
		assertEquals(len + 1, kegF.compoundP.canvas.fixed_length);
	}

	/**
	 * Depth-first search for the ColorButton whose private id equals rgb; returns null if none.
	 */
	static Component swatch(Container c, int rgb) throws Exception {
		for (Component k : c.getComponents()) {
			if (k instanceof keg.common.gui.ColorButton && (int) field(k, "id") == rgb) return k;
			if (k instanceof Container && (k = swatch((Container) k, rgb)) != null) return k;
		}
		return null;
	}

	/**
	 * Each named field must be showing, and its whole screen rectangle must lie inside seen; the
	 * field name is the failure message.
	 */
	static void inSight(Rectangle seen, Object panel, String... names) throws Exception {
		for (String n : names) {
			Component c = (Component) field(panel, n);
			assertTrue(n, c.isShowing() && seen.contains(new Rectangle(c.getLocationOnScreen(), c.getSize())));
		}
	}

	/** Clicks the middle of c with the mouse, once the pending layout is done. */
	static void click(Component c) throws Exception {
		Robot r = new Robot();
		// Waiting first makes sure the location read next is final.
		r.waitForIdle();
		Point p = c.getLocationOnScreen();
		// Aims at the centre; a component at (100, 50) sized 40 by 20 is clicked at (120, 60).
		r.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits again so the click has been handled before the caller checks its effect.
		r.waitForIdle();
	}

	// P5: the glycan preferences dialog is modal; Ok applies its fields and the edited node list and
	// keeps the unedited edge list.
	@Test
	public void glycanPreferencesOk() throws Exception {
		kegF.changetab(2);
		int len = kegF.glycanP.canvas.fixed_length + 5;
		Vector edges = new Vector(kegF.glycanP.getEdgeTemplate());
		// A one-element array lets the thread hand the dialog back to the test.
		Window[] dialog = new Window[1];
		// Started before fire, because the modal dialog blocks fire until it closes; unlike the
		// compound dialog, the fields are read from the dialog object itself.
		Thread t = new Thread(() -> {
			try {
				Window w = dialog[0] = showing("Preferences");
				((TextField) field(w, "fixed_length")).setText(String.valueOf(len));
				((java.awt.TextArea) field(w, "text_node")).setText("Glc\nGal\n");
				Button ok = find((Container) w, Button.class, "Ok");
				// The Ok action is dispatched on the event thread and waited for.
				java.awt.EventQueue.invokeAndWait(
						() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "Ok")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		fire(kegF, "Preferences");
		// At most 20 s; after the join the dialog must be the glycan PreferencesDialog and closed.
		t.join(20000);
		assertTrue(dialog[0] instanceof keg.glycan.gui.PreferencesDialog);
		assertFalse(dialog[0].isShowing());
		assertEquals(len, kegF.glycanP.canvas.fixed_length);
		// The two typed names appear between the entries that the list always keeps.
		assertEquals(Arrays.asList(" ", "Glc", "Gal", "other", "NODE1", "NODE2"), kegF.glycanP.getGlycanTemplate());
		assertEquals(edges, kegF.glycanP.getEdgeTemplate());
	}

	// P6: Help > License, Acknowledgments, Show Document and About open their windows.
	@Test
	public void helpItemsOpenTheirWindows() throws Exception {
		fire(kegF, "License");
		Window lic = showing("License");
		assertNotNull(lic);
		String text = find((Container) lic, JTextComponent.class, null).getText();
		// The text must be the real license, not an empty or short placeholder.
		assertTrue(text, text.startsWith("KegDraw") && text.length() > 100);
		fire(kegF, "Acknowledgments");
		Window ack = showing("Acknowledgments");
		assertNotNull(ack);
		// A text starting with "Can not read" means the acknowledgments could not be loaded.
		assertFalse(find((Container) ack, JTextComponent.class, null).getText().startsWith("Can not read"));
		fire(kegF, "Show Document");
		// Show Document opens the help window of the current tab, so the glycan tab gives a
		// different title.
		assertNotNull(showing("Help (Compound)"));
		kegF.changetab(2);
		fire(kegF, "Show Document");
		assertNotNull(showing("Help (Glycan)"));
		fire(kegF, "About KegDraw");
		Window about = showing("About KegDraw");
		assertNotNull(about);
		assertNotNull(find((Container) about, JLabel.class, "KegDraw 0.9.18"));
		assertNotNull(find((Container) about, JLabel.class, "Compound build 20150811"));
	}

	// L5: the small mains that run without a window print their results.
	@Test
	public void smallMainsPrintTheirResults() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The mains print to System.err, so it is captured, and it is restored in finally even if
		// a main throws.
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			SendService.main(new String[0]);
			GlycosciencesService.main(new String[0]);
			ColorManager.main(new String[0]);
			ColorManager.main(new String[0]);
			PropertiesManager.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		// Expects one line per main in call order: the same address from the two services, equal
		// lines from both ColorManager runs, then a positive number from PropertiesManager.
		String[] out = buf.toString("UTF-8").split("\n");
		String url = "https://www.dkfz.de/spec/glycan_input/glycan.php?PID=12345";
		assertEquals(url, out[0].trim());
		assertEquals(url, out[1].trim());
		assertEquals(out[2].trim(), out[3].trim());
		assertTrue(Integer.parseInt(out[4].trim()) > 0);
	}
}
