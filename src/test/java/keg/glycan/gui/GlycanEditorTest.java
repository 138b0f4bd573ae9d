/*
 * Drives the glycan editor of a full KegDraw window as a user would. Tools are chosen by
 * activateCB or by a palette button's mouseDown, mouse and key events go to the canvas, and menu
 * items are found by label and their listeners called. Popup items are reached through the
 * canvas's private popup fields. Dialogs are answered by a DialogDriver script started before the
 * action and finished after it. Model positions become canvas pixels through the display scale
 * less the scroll offset, and tearDown disposes the windows opened since setUp.
 */
package keg.glycan.gui;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;
import keg.DialogDriver;
import keg.KegDraw;
import keg.KegFrame;
import keg.draw.util.PropertiesManager;
import keg.glycan.Glycan;
import keg.glycan.Unit;

/** Glycan editor jobs G1-G10, driven through the palette ids, the canvas mouse events and the menus. */
public class GlycanEditorTest extends TestCase {

	KegFrame kegF;
	GlycanPanel gp;
	GlycanCanvas c;
	File dir;
	/**
	 * The windows that existed before setUp, so that tearDown disposes only the ones the test
	 * opened.
	 */
	java.util.List<java.awt.Window> before;

	protected void setUp() throws Exception {
		before = java.util.Arrays.asList(java.awt.Window.getWindows());
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		// Set before the frame is built, and only for tests whose names start with testStaff.
		KegFrame.FORSTAFF = getName().startsWith("testStaff");
		PropertiesManager.setProperties("USE_NETWORK", "true");
		kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
		kegF.changetab(2);
		// Lays out the frame so that the canvas has its size before the drags use getWidth and
		// getHeight.
		kegF.validate();
		gp = kegF.glycanP;
		c = gp.canvas;
		// The tests write only to copies kept here, so the fixtures under stubs/data stay as they
		// are.
		dir = new File("target/glycan-editor-test");
		dir.mkdirs();
	}

	protected void tearDown() throws Exception {
		KegFrame.FORSTAFF = false;
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			if (!before.contains(w) || w == kegF) w.dispose(); // the windows this test opened
		}
	}

	// ---- helpers: the mouse, the palette, the menus and the model

	void mouse(int id, int x, int y, int clicks) throws Exception {
		// on the event thread, as the toolkit delivers it: a popup shown from another thread can deadlock AWT
		java.awt.EventQueue.invokeAndWait(
				() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1)));
		if (id == MouseEvent.MOUSE_RELEASED) idle(); // the canvas paints, as between a user's gestures
	}

	void idle() {
		try {
			// Waits until the event queue has drained; a Robot cannot be made in a headless
			// environment, and its AWTException is rethrown unchecked.
			new java.awt.Robot().waitForIdle();
		} catch (java.awt.AWTException e) {
			throw new RuntimeException(e);
		}
	}

	void click(int x, int y) throws Exception {
		// A press and a release at the same point, each with click count 1; no MOUSE_CLICKED event
		// is sent.
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	void drag(int x1, int y1, int x2, int y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1);
		// One step at the midpoint comes before the end point, so the canvas sees a move and not a
		// jump.
		mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 1);
	}

	void key(int code) {
		// Only KEY_RELEASED is sent, so the arrow and Escape handling checked below is the
		// canvas's handling of key releases.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	void menu(String label) {
		MenuItem mi = find(kegF.getMenuBar(), label);
		assertNotNull(label, mi);
		// Listeners are called directly with the label as the command, so the item fires even when
		// it is disabled; enabled state is checked separately through find.
		for (ActionListener l : mi.getActionListeners()) l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
	}

	static MenuItem find(Object m, String label) {
		int n = (m instanceof MenuBar) ? ((MenuBar) m).getMenuCount() : ((Menu) m).getItemCount();
		for (int i = 0; i < n; i++) {
			MenuItem mi = (m instanceof MenuBar) ? ((MenuBar) m).getMenu(i) : ((Menu) m).getItem(i);
			// A Menu that has items is never the match, so a submenu sharing a leaf's label does
			// not hide it; otherwise the search goes depth first into submenus.
			if (mi.getLabel().equals(label) && !(mi instanceof Menu && ((Menu) mi).getItemCount() > 0)) return mi;
			if (mi instanceof Menu && (mi = find(mi, label)) != null) return mi;
		}
		return null;
	}

	/** Chooses an item of the canvas's node (or edge) popup, as the user does. */
	void popup(String field, String label) throws Exception {
		// The popup is a private field of GlycanCanvas, so it is read by reflection instead of
		// being shown by a click.
		java.lang.reflect.Field f = GlycanCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		MenuItem mi = find((PopupMenu) f.get(c), label);
		for (ActionListener l : mi.getActionListeners()) l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
	}

	int units() {
		int n = 0;
		// Sums over every glycan in the reaction, so a split or a merge leaves the total
		// unchanged.
		for (int i = 0; i < gp.reaction.objectNum(); i++) n += ((Glycan) gp.reaction.getObject(i)).getUnitNum();
		return n;
	}

	int edges() {
		int n = 0;
		for (int i = 0; i < gp.reaction.objectNum(); i++) n += ((Glycan) gp.reaction.getObject(i)).getConnectionNum();
		return n;
	}

	Unit unit(int glycan, int no) {
		return ((Glycan) gp.reaction.getObject(glycan)).getUnit(no);
	}

	int x(Unit u) {
		// The unit's position in pixels at the display scale, less the scroll offset, gives the
		// point to click in the canvas.
		return u.DX(c.getDispscale()) - c.getHoffset();
	}

	int y(Unit u) {
		return u.DY(c.getDispscale()) - c.getVoffset();
	}

	/** A working copy of a glycan of the stand-in server's data. */
	File kcf(String id) throws Exception {
		File f = new File(dir, id + ".kcf");
		// REPLACE_EXISTING restores the fixture even when an earlier test saved over the copy.
		Files.copy(new File("stubs/data/" + id + ".kcf").toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	void open(String id) throws Exception {
		gp.openFile(kcf(id));
	}

	// ---- G1 node tool

	public void testNodeToolLabels() throws Exception {
		gp.activateCB(GlycanPanel.LABEL);
		click(100, 100);
		assertEquals(1, units());
		// Choosing other starts label entry: the typed characters and Enter become the node's
		// label.
		popup("nodePopup", "other");
		for (char ch : "Hex".toCharArray()) {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
		}
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		Unit u = unit(0, 1);
		assertEquals("Hex", u.getLabel());
		click(x(u), y(u));
		popup("nodePopup", "GlcNAc");
		assertEquals("GlcNAc", u.getLabel());
		assertEquals(0, u.type);
		click(x(u), y(u));
		popup("nodePopup", "Asn");
		assertEquals("Asn", u.getLabel());
		assertEquals(1, u.type);
		click(x(u), y(u));
		popup("nodePopup", "NAc");
		assertEquals(2, u.type);
		// an empty node left without a label goes away when another tool is chosen
		click(300, 300);
		assertEquals(2, units());
		gp.activateCB(GlycanPanel.SELECT);
		assertEquals(1, units());
	}

	public void testNodeToolEnablesFileMenu() throws Exception {
		gp.activateCB(GlycanPanel.LABEL);
		MenuItem saveAs = find(kegF.getMenuBar(), "Save As...");
		// Save As stays disabled while the canvas is empty and becomes enabled once a node has a
		// label.
		assertFalse(saveAs.isEnabled());
		click(100, 100);
		popup("nodePopup", "Glc");
		assertTrue(saveAs.isEnabled());
	}

	// ---- G2 edge tool

	public void testEdgeToolConnectGrowStyle() throws Exception {
		gp.activateCB(GlycanPanel.DRAW);
		click(300, 100); // a new edge: two nodes
		assertEquals(2, units());
		click(300, 100); // grows a branch on the clicked node
		assertEquals(3, units());
		Unit leaf = gp.reaction.nearUnit(220, 60, c.getDispscale(), 5);
		assertNotNull("branch placed a branch width above the first child", leaf);
		drag(220, 60, 150, 60); // from a node to empty space: a new node
		assertEquals(4, units());
		click(300, 300); // a second glycan
		assertEquals(2, gp.reaction.objectNum());
		drag(220, 300, 150, 60); // node to node: the two glycans merge
		assertEquals(1, gp.reaction.objectNum());
		assertEquals(5, edges());
		click(260, 100); // on an edge: the style popup
		popup("edgePopup", "b1-4");
		// The description must hold an edge line with anomer b1 and position 4, as chosen in the
		// popup.
		assertTrue(gp.describeGlycan(), gp.describeGlycan().matches("(?s).*\\d+:b1\\s+\\d+:4\\s.*"));
	}

	// ---- G3 erase, select, lasso, move, keys

	public void testEraseSelectLassoMoveKeys() throws Exception {
		open("G00004");
		gp.activateCB(GlycanPanel.ERASE);
		// The units are taken before erasing so their positions can still be used afterwards.
		Unit man = unit(0, 5), u1 = unit(0, 1), u2 = unit(0, 2);
		click(x(man), y(man));
		assertEquals(4, units());
		// The midpoint between units 1 and 2 lies on their edge.
		click((x(u1) + x(u2)) / 2, y(u1)); // erase the edge: the glycan splits
		assertEquals(2, edges());
		assertEquals(2, gp.reaction.objectNum());
		// The palette button is pressed with a null event; the first press gives rectangle
		// selection, mode 1.
		gp.graphicButton2[0].mouseDown(null, 0, 0); // Select (rectangle)
		assertEquals(1, gp.editmode.select_mode);
		// A drag inset one pixel from each border encloses the whole canvas.
		drag(1, 1, c.getWidth() - 2, c.getHeight() - 2);
		assertEquals(4, gp.editmode.unit_count);
		int x0 = x(u2), y0 = y(u2), x1 = x(u1);
		// Dragging from a selected unit moves every selected unit by the same offset.
		drag(x0, y0, x0 + 30, y0 + 20); // move the selection
		assertEquals(x0 + 30, x(u2));
		assertEquals(y0 + 20, y(u2));
		assertEquals(x1 + 30, x(u1));
		menu("Select All"); // over the selection: each unit still moves once
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_UP);
		// Each arrow key moves the selection 10 pixels: RIGHT takes x0 + 30 to x0 + 40 and UP
		// takes y0 + 20 to y0 + 10.
		assertEquals(x0 + 40, x(u2));
		assertEquals(y0 + 10, y(u2));
		menu("Undo"); // both nudges go back as one step
		assertNotNull(gp.reaction.nearUnit(x0 + 30, y0 + 20, c.getDispscale(), 1));
		assertNull(gp.reaction.nearUnit(x0 + 40, y0 + 10, c.getDispscale(), 1));
		u1 = unit(0, 1);
		menu("Select All");
		assertTrue(u1.isSelect());
		key(KeyEvent.VK_ESCAPE);
		assertFalse(u1.isSelect());
		assertEquals(0, gp.editmode.selected.size());
		gp.graphicButton2[0].mouseDown(null, 0, 0); // second press: Lasso
		assertEquals(0, gp.editmode.select_mode);
		int x = x(u1), y = y(u1);
		// The lasso traces a square 16 pixels wide around u1, so only that unit falls inside it.
		mouse(MouseEvent.MOUSE_PRESSED, x - 8, y - 8, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x + 8, y - 8, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x + 8, y + 8, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, x - 8, y + 8, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x - 8, y + 8, 1);
		assertEquals(1, gp.editmode.selected.size());
		assertSame(u1, gp.editmode.selected.elementAt(0));
	}

	public void testMouseSelectionEnablesEditMenu() throws Exception {
		open("G00001");
		gp.activateCB(GlycanPanel.SELECT); // rectangle
		MenuItem cut = find(kegF.getMenuBar(), "Cut"), info = find(kegF.getMenuBar(), "Show Info.");
		assertFalse(cut.isEnabled());
		drag(1, 1, c.getWidth() - 2, c.getHeight() - 2);
		assertTrue(cut.isEnabled() && info.isEnabled() && find(kegF.getMenuBar(), "Delete").isEnabled());
		key(KeyEvent.VK_ESCAPE);
		// Escape turns off both items that need a selection.
		assertFalse(cut.isEnabled() || info.isEnabled());
		click((x(unit(0, 1)) + x(unit(0, 2))) / 2, y(unit(0, 1))); // one edge
		// A selected edge on its own is enough to enable Show Info.
		assertTrue(info.isEnabled());
	}

	// ---- G4 bracket, chain, swap, templates

	public void testTemplatesChainSwapBracket() throws Exception {
		// The number of units each of the four templates adds, in palette order.
		int[] adds = {2, 3, 4, 4};
		int total = 0;
		for (int i = 0; i < 4; i++) {
			gp.activateCB(GlycanPanel.TEMPLATE_1 + i);
			// The templates go on a 2 by 2 grid: i % 2 picks x 300 or 550 and i / 2 picks y 100 or
			// 300, each making a new glycan.
			click(300 + 250 * (i % 2), 100 + 200 * (i / 2));
			total += adds[i];
			assertEquals("template " + (i + 1), total, units());
			assertEquals(i + 1, gp.reaction.objectNum());
		}
		gp.activateCB(GlycanPanel.SWAP);
		// The forked node is template 2's unit at (550, 100), and up is its branch at (470, 60).
		Unit fork = gp.reaction.nearUnit(550, 100, c.getDispscale(), 5);
		Unit up = gp.reaction.nearUnit(470, 60, c.getDispscale(), 5);
		assertNotNull(up);
		click(550, 100); // mirrors the branches of the forked node
		// Mirroring about the fork's y of 100 takes the branch from 60 to 100 + (100 - 60) = 140.
		assertEquals(140, y(up));
		assertEquals(100, y(fork));
		gp.activateCB(GlycanPanel.CHAIN);
		// A chain dragged 180 pixels adds three units as a fifth glycan.
		drag(100, 450, 100 + 2 * 80 + 20, 450);
		assertEquals(total + 3, units());
		assertEquals(5, gp.reaction.objectNum());
		gp.activateCB(GlycanPanel.BRACKET);
		drag(200, 80, 330, 120);
		// The new bracket gets the default label n.
		assertEquals(1, gp.reaction.bracketNum());
		assertEquals("n", gp.reaction.getBracket(0).getLabel());
	}

	public void testReformGridHint() throws Exception {
		gp.activateCB(GlycanPanel.DRAW);
		drag(300, 200, 230, 120);
		// Two drags build a chain of three units.
		drag(230, 120, 200, 250);
		gp.activateCB(GlycanPanel.REFORM); // the chain is laid out again on one line
		for (int i = 1; i <= 3; i++) {
			assertEquals(unit(0, 1).y, unit(0, i).y);
			// After reform the units share one y, and x falls by 10 model units from each unit to
			// the next.
			assertEquals(10.0 * (i - 1), unit(0, 1).x - unit(0, i).x, 1e-9);
		}
		// Pressing the grid button turns grid mode on.
		gp.graphicButton[GlycanPanel.No_GRID].mouseDown(null, 0, 0);
		assertTrue(gp.editmode.gridmode);
		gp.activateCB(GlycanPanel.LABEL);
		// A click off the grid at (437, 333) must give a node at whole model coordinates near
		// (440, 330).
		click(437, 333); // snapped to the grid
		Unit u = gp.reaction.nearUnit(440, 330, c.getDispscale(), 5);
		assertEquals(Math.rint(u.x), u.x, 0);
		assertEquals(Math.rint(u.y), u.y, 0);
		assertTrue(gp.editmode.hintmode);
		// Hint mode is on here, and its button turns it off.
		gp.graphicButton[GlycanPanel.No_HINT].mouseDown(null, 0, 0);
		assertFalse(gp.editmode.hintmode);
	}

	// ---- G5 edit menu

	public void testEditMenu() throws Exception {
		open("G00001");
		menu("Select All");
		// G00001 has two units, so Select All counts 2.
		assertEquals(2, gp.editmode.unit_count);
		menu("Copy");
		menu("Paste");
		assertEquals(4, units());
		// Undo removes the pasted copy and brings the count back to 2.
		menu("Undo");
		assertEquals(2, units());
		menu("Select All");
		menu("Duplicate");
		assertEquals(4, units());
		menu("Select All");
		menu("Cut");
		// Cut after Duplicate empties the reaction; pasting brings back all four units and their
		// two edges.
		assertEquals(0, units());
		menu("Paste");
		assertEquals(4, units());
		assertEquals(2, edges());
		menu("Select All");
		menu("Delete");
		// Delete removes the emptied glycan objects as well as their units.
		assertEquals(0, gp.reaction.objectNum());
	}

	// ---- G6 Show Info.

	public void testShowInfoNodeAndEdge() throws Exception {
		open("G00001");
		gp.activateCB(GlycanPanel.SELECT);
		Unit glc = unit(0, 1), gal = unit(0, 2);
		click(x(glc), y(glc));
		// Answering the dialog's text field with Man renames the selected node.
		DialogDriver d = new DialogDriver().then("OK", "Man").go();
		menu("Show Info.");
		d.finish();
		assertEquals("Man", glc.getLabel());
		click((x(glc) + x(gal)) / 2, y(glc));
		d = new DialogDriver().then("OK", "a1-3").go();
		menu("Show Info.");
		d.finish();
		// The edge dialog answered with a1-3 rewrites the edge line to anomer a1 at position 3.
		assertTrue(gp.describeGlycan().contains("2:a1    1:3"));
	}

	public void testShowInfoEdgeOpensOnItsOwnStyle() throws Exception {
		open("G00001");
		gp.activateCB(GlycanPanel.SELECT);
		click((x(unit(0, 1)) + x(unit(0, 2))) / 2, y(unit(0, 1)));
		DialogDriver d = new DialogDriver().then("OK").go(); // no change
		menu("Show Info.");
		d.finish();
		assertTrue(gp.describeGlycan(), gp.describeGlycan().contains("2:b1    1:4"));
	}

	public void testShowInfoEdgeKeepsColourWhenListClosed() throws Exception {
		open("G00001");
		keg.glycan.Connection e = ((Glycan) gp.reaction.getObject(0)).getConnection(1);
		// The edge is made red first, so any colour change by the dialog would show.
		e.setColor(java.awt.Color.red);
		gp.activateCB(GlycanPanel.SELECT);
		click((x(unit(0, 1)) + x(unit(0, 2))) / 2, y(unit(0, 1)));
		// style text, style list and colour list: both lists opened and closed without a choice
		DialogDriver d = new DialogDriver().then("OK", "", DialogDriver.LIST, DialogDriver.LIST).go();
		menu("Show Info.");
		d.finish();
		assertEquals(java.awt.Color.red, e.getColor());
	}

	// ---- G7 files

	public void testOpenSaveSaveAsExport() throws Exception {
		File f = new File(dir, "G00005.kcf");
		Files.copy(new File("stubs/data/G00005.kcf").toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Counted on the chooser thread and read after join.
		final int[] inked = {0};
		Thread t = new Thread(() -> { // File > Open: choose the file, look at the preview, open
			// Polls up to 200 times, 100 ms apart, for a showing window that holds a JFileChooser.
			for (int i = 0; i < 200; i++) {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					javax.swing.JFileChooser fc = w.isShowing() ? chooser(w) : null;
					if (fc == null) continue;
					try {
						javax.swing.SwingUtilities.invokeAndWait(() -> fc.setSelectedFile(f));
						// Gives the preview accessory time to draw the chosen file before it is
						// painted.
						Thread.sleep(300);
						javax.swing.SwingUtilities.invokeAndWait(() -> {
							javax.swing.JComponent pv = fc.getAccessory();
							java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(pv.getWidth(), pv.getHeight(), 1);
							pv.paint(im.getGraphics());
							for (int p : im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth())) {
								// Counts pure black pixels, ignoring the alpha byte.
								if ((p & 0xffffff) == 0) inked[0]++;
							}
							fc.approveSelection();
						});
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		menu("Open");
		t.join();
		assertTrue("the preview draws the glycan", inked[0] > 50);
		assertEquals(3, units());
		// The opened path becomes the save target, so Save writes back to it.
		assertEquals(f.toString(), gp.editmode.save_file);
		gp.canvas.editmode.unit = unit(0, 3);
		// Setting the unit on editmode first tells setUnitLabel which node to rename.
		gp.canvas.setUnitLabel("Neu5Gc", 0);
		DialogDriver d = new DialogDriver().then("OK").go(); // overwrite the opened file
		menu("Save");
		d.finish();
		String saved = new String(Files.readAllBytes(f.toPath()));
		assertTrue(saved, saved.contains("Neu5Gc"));
		File as = new File(dir, "saved-as.kcf");
		as.delete();
		// The helper thread answers the Save As file dialog with the new path; join waits until it
		// is done.
		t = DialogDriver.fileDialog(as);
		menu("Save As...");
		t.join();
		// Apart from the label, Save As writes the same text as Save.
		assertEquals(saved.replace("Neu5Gc", ""), new String(Files.readAllBytes(as.toPath())).replace("Neu5Gc", ""));
		for (String type : new String[] {"LINUCS", "LINUCS_INDENT", "IMAGE_PNG"}) {
			// Each export type gets its own base name; the image type uses .png and the two LINUCS
			// types use .linucs.
			assertTrue(gp.exportFile(type, "out-" + type, type.equals("IMAGE_PNG") ? ".png" : ".linucs", dir.getPath()));
		}
		String linucs = new String(Files.readAllBytes(new File(dir, "out-LINUCS.linucs").toPath()));
		String indent = new String(Files.readAllBytes(new File(dir, "out-LINUCS_INDENT.linucs").toPath()));
		assertEquals("[][Glc]{[(4+1)][b-Gal]{[(3+2)][a-Neu5Gc]{}}}", linucs.trim());
		// The indented form differs from plain LINUCS only in whitespace, and it spans more than
		// three lines.
		assertEquals(linucs.replaceAll("\\s", ""), indent.replaceAll("\\s", ""));
		assertTrue(indent.trim().split("\n").length > 3);
		java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new File(dir, "out-IMAGE_PNG.png"));
		assertTrue(png.getWidth() > 50 && png.getHeight() > 10);
		// with unsaved changes, Cancel at Open's save prompt opens nothing
		gp.canvas.setUnitLabel("Neu5Ac", 0);
		// Cancel answers the save prompt; the second step would answer a file chooser that must
		// not appear.
		d = new DialogDriver().then("Cancel").then("", kcf("G00001").getPath()).go();
		menu("Open");
		d.interrupt(); // no file chooser comes
		// The three units of the open glycan remain.
		assertEquals(3, units());
	}

	static javax.swing.JFileChooser chooser(java.awt.Container k) {
		for (java.awt.Component x : k.getComponents()) {
			// Returns the first JFileChooser found depth first in the component tree, or null if
			// there is none.
			if (x instanceof javax.swing.JFileChooser) return (javax.swing.JFileChooser) x;
			if (x instanceof java.awt.Container && chooser((java.awt.Container) x) != null) return chooser((java.awt.Container) x);
		}
		return null;
	}

	// ---- G8 find structure

	public void testStaffFindStructureAndImport() throws Exception {
		DialogDriver d = new DialogDriver().then("OK", "G00001").go();
		menu("Find Structure");
		d.finish();
		// Find Structure loads G00001 into the empty panel and names it in the title.
		assertEquals(2, units());
		assertTrue(kegF.getTitle(), kegF.getTitle().contains("G00001"));
		// A lower-case entry id is accepted, and its glycan is added beside the one already shown.
		d = new DialogDriver().then("OK", "g00002").go();
		menu("Find Structure And Import");
		d.finish();
		assertEquals(2, gp.reaction.objectNum());
		assertEquals(4, units());
		d = new DialogDriver().then("OK", "G00004").go();
		menu("Find Structure"); // the panel is not empty: a new window
		d.finish();
		assertEquals(2, gp.reaction.objectNum());
		KegFrame other = null;
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			// The last other KegFrame found showing is taken as the window that Find opened.
			if (w instanceof KegFrame && w != kegF && w.isShowing()) other = (KegFrame) w;
		}
		assertEquals(5, ((Glycan) other.glycanP.reaction.getObject(0)).getUnitNum());
		GlycanPanel op = other.glycanP;
		op.openFile(kcf("G00004"));
		d = new DialogDriver().then("OK", "G00001").go();
		op.find(keg.common.tools.service.LigandDBService.CANVASENV.NEW_WINDOW); // into a third window
		d.finish();
		assertTrue(op.editmode.save_file.endsWith("G00004.kcf")); // this window keeps its file, unchanged
		assertFalse(op.isSavingNeeded());
	}

	public void testFindAndImportNeedsStaff() throws Exception {
		open("G00001"); // DBGET (non-staff) has no glycan import: it says so and changes nothing
		DialogDriver d = new DialogDriver().then("OK", "G00003").then("OK").go();
		menu("Find Structure And Import");
		// Without staff mode the import answers with a message containing No support.
		assertTrue(d.finish().contains("No support"));
		assertEquals(1, gp.reaction.objectNum());
	}

	// ---- G9 similarity search

	public void testSearchSimilarStructures() throws Exception {
		open("G00004");
		String page = browse(() -> menu("Search Similar Structures"));
		assertTrue(page, page.contains("Glycan similarity search"));
		assertTrue(page, page.matches("(?s).*<td>1</td><td><a[^>]*>G00004</a>.*"));
	}

	/** Runs r and returns the page at the URL it handed to the browser. */
	String browse(Runnable r) throws Exception {
		// BROWSER_LOG names a file that gets one line per URL handed to the browser; the line
		// count taken before r tells new lines from old ones.
		File log = new File(System.getenv("BROWSER_LOG"));
		int n = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
		r.run();
		// Polls for a new line up to 100 times, 100 ms apart.
		for (int i = 0; i < 100 && (!log.exists() || Files.readAllLines(log.toPath()).size() <= n); i++) Thread.sleep(100);
		java.util.List<String> lines = Files.readAllLines(log.toPath());
		assertTrue("the browser got no URL", lines.size() > n);
		// The newest line is fetched as the URL, and its body is read as UTF-8.
		try (java.io.InputStream in = new java.net.URL(lines.get(lines.size() - 1)).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	// ---- G10 staff

	public void testStaffTextViewModeArrange() throws Exception {
		open("G00004");
		menu("Show text data");
		String text = null;
		for (java.awt.Window w : java.awt.Window.getWindows()) {
			// Takes the text of the first text component in a showing KCF window.
			if (w instanceof keg.common.tools.KCFFrame && w.isShowing()) text = textOf((java.awt.Container) w);
		}
		assertTrue(text, text.contains("GlcNAc") && text.contains("4:a1    3:6"));
		java.awt.image.BufferedImage a = image();
		menu("Switch View Mode");
		assertTrue(c.isSymbolMode);
		java.awt.image.BufferedImage b = image();
		// Only the 400 by 300 pixels painted by image() are compared.
		assertFalse("symbols are drawn", java.util.Arrays.equals(a.getRGB(0, 0, 400, 300, null, 0, 400), b.getRGB(0, 0, 400, 300, null, 0, 400)));
		// The typed 7 becomes the edge length that Arrange 0 uses.
		DialogDriver d = new DialogDriver().then("OK", "7").go();
		menu("Input Value for Arrange 0");
		d.finish();
		try {
			menu("Arrange 0"); // every edge gets the typed length
			for (int i = 2; i <= 5; i++) {
				// Units 2 and 3 hang from units 1 and 2, while units 4 and 5 both hang from unit
				// 3.
				Unit u = unit(0, i), p = unit(0, i < 4 ? i - 1 : 3);
				assertEquals(7.0, Math.hypot(u.x - p.x, u.y - p.y), 1e-6);
			}
			menu("Arrange 1"); // layers 8 apart, the two branches 4 above and below their parent
			assertEquals(8.0, unit(0, 1).x - unit(0, 2).x, 1e-6);
			assertEquals(8.0, unit(0, 3).x - unit(0, 4).x, 1e-6);
			assertEquals(unit(0, 4).x, unit(0, 5).x, 1e-6);
			assertEquals(4.0, unit(0, 4).y - unit(0, 3).y, 1e-6);
			assertEquals(-4.0, unit(0, 5).y - unit(0, 3).y, 1e-6);
		} finally {
			// CONNECTION_LENGTH is static, so it goes back to 6 for later tests such as the cycle
			// test, which expects length 6.
			SymboleArranger0.CONNECTION_LENGTH = 6;
		}
	}

	public void testStaffArrangeCycleAndSharedParent() throws Exception {
		File f = new File(dir, "cycle.kcf"); // 1 to 2 and 3, both of them to 4
		Files.write(f.toPath(), ("ENTRY       X                           Glycan\nNODE        4\n"
				+ "            1   Glc         0     0\n            2   Gal       -10     5\n"
				+ "            3   Gal       -10    -5\n            4   Man       -20     0\nEDGE        4\n"
				+ "            1     2:b1    1:4\n            2     3:b1    1:3\n"
				+ "            3     4:a1    2:3\n            4     4:a1    3:6\n///\n").getBytes());
		gp.openFile(f);
		menu("Arrange 0"); // the link closing the cycle moves nothing
		// 6 is the length Arrange 0 uses when no value has been typed.
		assertEquals(6.0, Math.hypot(unit(0, 2).x - unit(0, 4).x, unit(0, 2).y - unit(0, 4).y), 1e-6);
		menu("Arrange 1"); // 2 and 3 share both neighbours, yet each gets its own place
		assertEquals(8.0, Math.abs(unit(0, 2).y - unit(0, 3).y), 1e-6);
		assertEquals(unit(0, 2).x, unit(0, 3).x, 1e-6);
	}

	java.awt.image.BufferedImage image() {
		// Paints the reaction into an offscreen 400 by 300 image, so the result does not depend on
		// the window being shown.
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		c.paintReaction(im.getGraphics(), gp.reaction);
		return im;
	}

	static String textOf(java.awt.Container k) {
		for (java.awt.Component x : k.getComponents()) {
			// Returns the text of the first TextComponent found depth first, or null if there is
			// none.
			if (x instanceof java.awt.TextComponent) return ((java.awt.TextComponent) x).getText();
			if (x instanceof java.awt.Container && textOf((java.awt.Container) x) != null) return textOf((java.awt.Container) x);
		}
		return null;
	}

	public void testStaffUploadAndSend() throws Exception {
		open("G00006");
		String label = "Rha" + Long.toString(System.nanoTime(), 36); // no identical entry on the server
		c.editmode.unit = unit(0, 3);
		c.setUnitLabel(label, 0);
		String site = PropertiesManager.getProperties("TESTSITE_FLAG");
		PropertiesManager.setProperties("TESTSITE_FLAG", "true"); // upload to the development site
		try {
			DialogDriver d = new DialogDriver().then("OK", "tester", "secret").then("OK").go();
			menu("Upload Structure");
			d.finish();
			String entry = gp.ligandDB.getParameter("entry");
			// The new entry id must be G followed by five digits, and it must appear in the window
			// title.
			assertTrue(kegF.getTitle(), entry.matches("G\\d{5}") && kegF.getTitle().contains(entry));
			// The structure fetched back for the new entry must contain the unique label.
			String stored = keg.common.tools.service.ServiceUtil.get("structure.cgi", "entry=" + entry);
			assertTrue(stored, stored.contains(label));
		} finally {
			// Restored even if the upload fails.
			PropertiesManager.setProperties("TESTSITE_FLAG", site);
		}
		// The Send Structure dialog is answered with the destination CGI, and browse reads the
		// page that opens.
		DialogDriver d = new DialogDriver().then("OK", "http://127.0.0.1:18080/cgi-bin/printenv").go();
		String page = browse(() -> menu("Send Structure"));
		d.finish();
		// The page must list one unit each of Gal, Glc and the new label.
		assertTrue(page, page.contains("Received structure") && page.contains("(Gal)1 (Glc)1 (" + label + ")1"));
	}

	public void testBracketLabelAndSaveWarning() throws Exception {
		open("G00005");
		File f = new File(gp.editmode.save_file);
		String before = new String(Files.readAllBytes(f.toPath()));
		Unit end = unit(0, 3);
		gp.activateCB(GlycanPanel.BRACKET);
		drag(x(end) - 30, y(end) - 20, x(end) + 30, y(end) + 20); // around the last node: one side crosses an edge
		keg.glycan.Bracket b = gp.reaction.getBracket(0);
		click(b.DX(c.getDispscale(), 0, 0) + 2, b.DY(c.getDispscale(), 0, 0) - 2); // on the label: edit it
		// Backspace removes the current label, 3 is typed, and Enter ends the edit.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '3'));
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		assertEquals("3", b.getLabel());
		// Cancel at the bracket warning must leave the saved file unchanged.
		DialogDriver d = new DialogDriver().then("Cancel").go();
		menu("Save");
		assertTrue(d.finish().contains("only one side"));
		assertEquals(before, new String(Files.readAllBytes(f.toPath())));
		d = new DialogDriver().then("OK").then("OK").go(); // go on, overwrite
		menu("Save");
		d.finish();
		String saved = new String(Files.readAllBytes(f.toPath()));
		// The saved KCF must end with a BRACKET section whose last line holds 1 and the label 3.
		assertTrue(saved, saved.matches("(?s).*\nBRACKET     1 .*\n +1 3\n///.*"));
	}
}
