package keg.compound.gui;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import keg.DialogDriver;
import keg.KegDraw;
import keg.KegFrame;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.EditMode;
import keg.compound.Molecule;
import keg.compound.ReactionArrow;

/** Drawing with the compound editor's palette and mouse, as the program joins them (jobs C1-C7, C9, C10). */
public class CompoundDrawingTest {
	KegFrame kegF;
	CompoundPanel p;
	CompoundCanvas c;
	double s;

	@Before
	public void setUp() {
		KegFrame.setFlag4NotJUnit(false);
		// Cleared so that a message left by an earlier test is not read as this one's.
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = false;
		kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
		p = kegF.compoundP;
		c = p.canvas;
		// Every pixel position in these tests is compared against DX(s) and DY(s), so it holds
		// only at this display scale.
		s = c.getDispscale();
	}

	@After
	public void tearDown() {
		kegF.dispose();
	}

	// ------------------------------------------------------------------ helpers

	void mouse(int id, int x, int y, int mods, int clicks) {
		// A release passes no modifiers, so it is always sent as button 1, even after a
		// right-button press.
		int button = (mods & InputEvent.BUTTON3_DOWN_MASK) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
		// on the event thread, as the toolkit delivers it: a popup shown from another thread can deadlock AWT
		try {
			java.awt.EventQueue.invokeAndWait(
					() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, false, button)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void press(int x, int y, int mods) {
		// Button 1 is always held; callers add only extra modifiers such as Shift.
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK | mods, 1);
	}

	void release(int x, int y) {
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, 1);
	}

	void click(int x, int y) {
		press(x, y, 0);
		release(x, y);
	}

	void drag(int x1, int y1, int x2, int y2) {
		press(x1, y1, 0);
		// The pointer passes the midpoint before the end point, with integer division: (60,60) to
		// (95,63) drags through (77,61).
		mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, InputEvent.BUTTON1_DOWN_MASK, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, InputEvent.BUTTON1_DOWN_MASK, 1);
		release(x2, y2);
	}

	void key(int code, int mods) {
		// Only KEY_RELEASED is sent, directly and not on the event thread.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED));
	}

	void draw(int drawType) {
		// Drawing tools are addressed on the palette as DRAW_BASE plus the EditMode draw constant.
		p.activateCB(CompoundPanel.DRAW_BASE + drawType);
	}

	List<Molecule> mols() {
		List<Molecule> v = new ArrayList<Molecule>();
		for (int i = 0; i < p.reaction.objectNum(); i++) {
			if (p.reaction.getObject(i) instanceof Molecule) v.add((Molecule) p.reaction.getObject(i));
		}
		return v;
	}

	List<Atom> atoms() {
		List<Atom> v = new ArrayList<Atom>();
		// Atom and bond indexes in a Molecule run from 1 to the count inclusive.
		for (Molecule m : mols()) for (int j = 1; j <= m.getAtomNum(); j++) v.add(m.getAtom(j));
		return v;
	}

	List<Bond> bonds() {
		List<Bond> v = new ArrayList<Bond>();
		for (Molecule m : mols()) for (int j = 1; j <= m.getBondNum(); j++) v.add(m.getBond(j));
		return v;
	}

	int count(int order) {
		int n = 0;
		for (Bond b : bonds()) if (b.getOrder() == order) n++;
		return n;
	}

	Atom atomNear(int x, int y) {
		// Matches within 2 px on each axis and returns the first hit, or null. Callers that chain
		// a call onto the result then fail with a NullPointerException, not an assertion.
		for (Atom a : atoms()) if (Math.abs(a.DX(s) - x) <= 2 && Math.abs(a.DY(s) - y) <= 2) return a;
		return null;
	}

	/** A molecule of one horizontal bond from (x, y), 30 px long. */
	Bond bondAt(int x, int y) {
		draw(EditMode.draw_SINGLE);
		drag(x, y, x + 30, y);
		// The far atom is expected exactly 30 px to the right, the fixed bond length.
		return atomNear(x, y).getBond(atomNear(x + 30, y));
	}

	// ------------------------------------------------------------------ C1

	/** C1: each bond button draws its bond by dragging; clicks on empty space, an atom and a bond. */
	@Test
	public void bondsByDragAndClickingABondChangesIt() {
		int[][] types = {{EditMode.draw_SINGLE, 1, 0}, {EditMode.draw_DOUBLE, 2, 0}, {EditMode.draw_TRIPLE, 3, 0},
				{EditMode.draw_UP, 1, Bond.Stereo_Up}, {EditMode.draw_DOWN, 1, Bond.Stereo_Down},
				{EditMode.draw_EITHER, 1, Bond.Stereo_Either}};
		for (int i = 0; i < types.length; i++) {
			draw(types[i][0]);
			// Rows 50 px apart keep each bond in its own molecule, hence the six molecules below.
			// The Up wedge is row 3, at y = 210.
			int y = 60 + 50 * i;
			drag(60, y, 95, y + 3); // snapped to the 15 degree step, fixed length 30 px
			// The end point sits 3 px off over 35 px, about 5 degrees, which snaps to horizontal.
			// So the far atom is looked up at x = 90, not 95.
			Atom a1 = atomNear(60, y), a2 = atomNear(90, y);
			assertNotNull("bond end " + i, a2);
			Bond b = a1.getBond(a2);
			assertEquals(types[i][1], b.getOrder());
			assertEquals(types[i][2], b.getStereo());
			// Atom1 is the atom at the press.
			assertSame(b.getAtom1(), a1);
		}
		assertEquals(6, mols().size());
		// clicking a wedge with its own tool reverses it; a single bond with Double makes it double
		Bond up = atomNear(60, 210).getBond(atomNear(90, 210));
		draw(EditMode.draw_UP);
		click(75, 210);
		assertEquals(atomNear(90, 210), up.getAtom1());
		draw(EditMode.draw_DOUBLE);
		click(75, 60);
		assertEquals(Bond.Order_Double, atomNear(60, 60).getBond(atomNear(90, 60)).getOrder());
		// Double on a double bond moves its second line
		Bond dbl = atomNear(60, 110).getBond(atomNear(90, 110));
		int orient = dbl.getOrientation();
		click(75, 110);
		assertEquals(Bond.Order_Double, dbl.getOrder());
		assertNotEquals(orient, dbl.getOrientation());
		// Single cycles single -> double -> triple -> single, and clears a wedge first
		draw(EditMode.draw_SINGLE);
		click(75, 60);
		assertEquals(Bond.Order_Triple, atomNear(60, 60).getBond(atomNear(90, 60)).getOrder());
		click(75, 60);
		assertEquals(Bond.Order_Single, atomNear(60, 60).getBond(atomNear(90, 60)).getOrder());
		click(75, 210);
		assertEquals(Bond.Stereo_None, up.getStereo());
		assertEquals(Bond.Order_Single, up.getOrder());
		// a click on empty space makes a bond; a click on an atom grows a new bond from it
		int before = atoms().size();
		click(400, 100);
		assertEquals(before + 2, atoms().size());
		Atom a = atomNear(400, 100);
		assertEquals(1, a.numBond());
		click(400, 100);
		assertEquals(2, a.numBond());
		assertEquals(before + 3, atoms().size());
		// dragging from one atom onto another joins their molecules
		int nm = mols().size();
		// Joins the molecules of rows y = 60 and y = 110, one fewer in all.
		drag(60, 60, 60, 110);
		assertEquals(nm - 1, mols().size());
	}

	// ------------------------------------------------------------------ C2

	/** C2: rings by click, rings fused on a bond or an atom, and a chain by drag. */
	@Test
	public void ringsAndChain() {
		int[][] rings = {{EditMode.draw_4RING, 4, 0}, {EditMode.draw_5RING, 5, 0}, {EditMode.draw_6RING, 6, 0},
				{EditMode.draw_BENZENE, 6, 3}, {EditMode.draw_5RINGB, 5, 1}, {EditMode.draw_5RINGBB, 5, 2}};
		for (int i = 0; i < rings.length; i++) {
			draw(rings[i][0]);
			// Rings 90 px apart stay separate, so mols().get(i) is ring i.
			click(60 + 90 * i, 80);
			Molecule m = mols().get(i);
			assertEquals("atoms of ring " + i, rings[i][1], m.getAtomNum());
			assertEquals("bonds of ring " + i, rings[i][1], m.getBondNum());
			int d = 0;
			for (int j = 1; j <= m.getBondNum(); j++) if (m.getBond(j).getOrder() == Bond.Order_Double) d++;
			assertEquals("double bonds of ring " + i, rings[i][2], d);
			for (int j = 1; j <= m.getAtomNum(); j++) assertEquals(2, m.getAtom(j).numBond());
		}
		int atoms0 = atoms().size(), bonds0 = bonds().size(), dbl0 = count(Bond.Order_Double);
		// benzene on a lone bond, then a 6-ring on the same bond, on its other side
		Bond b = bondAt(200, 250);
		draw(EditMode.draw_BENZENE);
		click(215, 250);
		draw(EditMode.draw_6RING);
		click(215, 250);
		// The bond brings 2 atoms and each fused 6-ring 4 more: 2 + 4 + 4 = 10. Bonds: 1 + 5 + 5 =
		// 11. Benzene's 3 double bonds are the only new ones.
		assertEquals(atoms0 + 10, atoms().size());
		assertEquals(bonds0 + 11, bonds().size());
		assertEquals(rings.length + 1, mols().size());
		assertEquals(dbl0 + 3, count(Bond.Order_Double));
		// The shared bond, plus one bond in each ring.
		assertEquals(3, b.getAtom1().numBond());
		// chain: a zig-zag of single bonds from the press towards the pointer
		draw(EditMode.draw_CHAIN);
		// A 130 px drag is expected to give 5 bonds of 30 px.
		drag(100, 400, 230, 400);
		Molecule chain = mols().get(mols().size() - 1);
		assertEquals(6, chain.getAtomNum());
		assertEquals(5, chain.getBondNum());
		for (int j = 1; j <= chain.getBondNum(); j++) {
			Bond k = chain.getBond(j);
			double len = Math.hypot(k.getAtom1().DX(s) - k.getAtom2().DX(s), k.getAtom1().DY(s) - k.getAtom2().DY(s));
			assertEquals(30, len, 1.5);
			assertEquals(Bond.Order_Single, k.getOrder());
		}
		// a ring clicked on an atom shares just that atom
		draw(EditMode.draw_5RING);
		click(100, 400);
		// 6 chain atoms plus the 4 new ring atoms; the pressed atom is shared.
		assertEquals(10, chain.getAtomNum());
		assertEquals(3, atomNear(100, 400).numBond());
		assertEquals(rings.length + 2, mols().size());
	}

	// ------------------------------------------------------------------ C3

	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		// Reads private canvas fields by name, so renaming atomPopup or atomPopup1 breaks these
		// tests only at run time.
		java.lang.reflect.Field f = CompoundCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(c);
	}

	/** The template popup's item, as the user picks it. */
	void pick(PopupMenu pm, String label) {
		for (int i = 0; i < pm.getItemCount(); i++) {
			MenuItem mi = pm.getItem(i);
			if (mi.getLabel().equals(label)) {
				// Listeners are called directly; the popup itself is never shown.
				for (ActionListener l : mi.getActionListeners()) l.actionPerformed(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		}
		fail("no popup item " + label);
	}

	/** "other" in the popup opens the inline field; Enter applies the typed label. */
	void typeLabel(String text) throws Exception {
		pick((PopupMenu) field("atomPopup"), "other");
		TextField tf = null;
		for (Window w : Window.getWindows()) {
			// Any showing dialog whose only component is a TextField counts; if several show, the
			// last one found wins.
			if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getComponentCount() == 1
					&& ((Dialog) w).getComponent(0) instanceof TextField) tf = (TextField) ((Dialog) w).getComponent(0);
		}
		assertNotNull("label field shown", tf);
		tf.setText(text);
		tf.dispatchEvent(new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, text));
	}

	/** C3: labels from the template popup (also its ATOM1 list), typed labels, and the charge buttons. */
	@Test
	public void atomLabelsAndCharge() throws Exception {
		Bond b = bondAt(100, 100);
		Atom a = b.getAtom1(), o = b.getAtom2();
		p.activateCB(CompoundPanel.LABEL);
		press(100, 100, 0);
		release(100, 100);
		pick((PopupMenu) field("atomPopup"), "N");
		assertEquals("N", a.getLabel());
		// Nitrogen with its one bond gets 2 implicit hydrogens.
		assertEquals(2, a.getImplicitHydrogen());
		press(130, 100, 0);
		release(130, 100);
		pick((PopupMenu) field("atomPopup"), "ATOM1");
		pick((PopupMenu) field("atomPopup1"), "Na");
		assertEquals("Na", o.getLabel());
		// typed: hydrogens after an element are implicit, leading digits are the isotope
		press(100, 100, 0);
		release(100, 100);
		typeLabel("NH2");
		// The typed H2 goes to the implicit hydrogens, not into the label.
		assertEquals("N", a.getFullLabel());
		press(130, 100, 0);
		release(130, 100);
		typeLabel("13C");
		assertEquals("C", o.getLabel());
		assertEquals(13, o.getIsotope());
		// a label on empty space makes a new atom
		press(300, 300, 0);
		release(300, 300);
		typeLabel("OH");
		assertEquals("O", atomNear(300, 300).getLabel());
		assertEquals(2, atomNear(300, 300).getImplicitHydrogen());
		// charge tool: each click adds or takes one
		p.activateCB(CompoundPanel.CHARGE_PLUS);
		click(100, 100);
		click(100, 100);
		assertEquals(2, a.getCharge());
		p.activateCB(CompoundPanel.CHARGE_MINUS);
		click(100, 100);
		click(100, 100);
		click(100, 100);
		// Two pluses and then three minuses: 2 - 3 = -1.
		assertEquals(-1, a.getCharge());
		click(250, 250); // no atom: nothing
		// The bond's two atoms plus the new O.
		assertEquals(3, atoms().size());
	}

	// ------------------------------------------------------------------ C4

	/** C4: erasing an atom takes its bonds and splits the molecule; erasing a bond keeps its atoms. */
	@Test
	public void erase() {
		draw(EditMode.draw_SINGLE);
		drag(100, 100, 130, 100);
		drag(130, 100, 160, 100);
		drag(160, 100, 190, 100);
		assertEquals(1, mols().size());
		p.activateCB(CompoundPanel.ERASE);
		// The chain has 4 atoms. Erasing the second one takes both of its bonds and leaves the
		// 160-190 bond apart from the lone atom at 100.
		click(130, 100);
		assertEquals(3, atoms().size());
		assertEquals(1, bonds().size());
		assertEquals(2, mols().size());
		click(175, 100);
		assertEquals(0, bonds().size());
		assertEquals(3, atoms().size());
		click(300, 300); // nothing there
		assertEquals(3, atoms().size());
		// dragging erases everything it passes
		press(100, 100, 0);
		mouse(MouseEvent.MOUSE_DRAGGED, 160, 100, InputEvent.BUTTON1_DOWN_MASK, 1);
		release(160, 100);
		// The drag passes the atoms at 100 and 160; only the one at 190 is left.
		assertEquals(1, atoms().size());
		p.doUndo();
		// One undo brings back both atoms, so a drag erase is one undo step.
		assertEquals(3, atoms().size());
	}

	// ------------------------------------------------------------------ C5

	/** C5: rectangle select, move by drag, arrow keys (Shift 10 px), rotate, Esc; lasso from the Select button. */
	@Test
	public void selectMoveRotateNudgeEsc() {
		Bond b1 = bondAt(100, 100);
		Bond b2 = bondAt(300, 100);
		p.activateCB(CompoundPanel.SELECT);
		drag(80, 80, 150, 120);
		// The rectangle holds b1's two atoms and b1 itself.
		assertEquals(3, p.editmode.selected.size());
		assertTrue(b1.isSelect() && !b2.isSelect() && !b2.getAtom1().isSelect());
		Atom a = b1.getAtom1(), z = b2.getAtom1();
		// drag a selected atom: the whole selection moves
		drag(100, 100, 110, 140);
		// The drag moved the selection by (+10, +40).
		assertEquals(110, a.DX(s));
		assertEquals(140, a.DY(s));
		assertEquals(140, b1.getAtom2().DX(s));
		assertEquals(300, z.DX(s));
		key(KeyEvent.VK_LEFT, 0);
		key(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
		// Plain Left moves 1 px and Shift+Down 10 px: (110,140) becomes (109,150).
		assertEquals(109, a.DX(s));
		assertEquals(150, a.DY(s));
		assertEquals(300, z.DX(s));
		// rotate a quarter turn about the selection's centre: the bond becomes vertical
		p.activateCB(CompoundPanel.ROTATION);
		java.awt.Rectangle sa = p.editmode.select_area;
		int cx = sa.x + sa.width / 2, cy = sa.y + sa.height / 2;
		// From 46 px right of the centre to 46 px below it is a quarter turn.
		drag(cx + 46, cy, cx, cy + 46);
		assertEquals(b1.getAtom1().DX(s), b1.getAtom2().DX(s), 1);
		assertEquals(30, Math.abs(b1.getAtom1().DY(s) - b1.getAtom2().DY(s)), 1);
		assertEquals(3, p.editmode.selected.size());
		key(KeyEvent.VK_ESCAPE, 0);
		assertEquals(0, p.editmode.selected.size());
		assertFalse(b1.isSelect());
		// a second press on the Select button switches it to its lasso images
		p.activateCB(CompoundPanel.SELECT);
		// A second mousedown on the button already active switches it to lasso mode.
		p.selectButton.mouseDown(null, 0, 0);
		assertEquals(EditMode.select_LASSO, p.editmode.select_mode);
		press(280, 80, 0);
		// The path ends 1 px from its start at (280,80), closing the loop around b2.
		int[][] path = {{350, 80}, {350, 120}, {280, 120}, {281, 81}};
		for (int[] q : path) mouse(MouseEvent.MOUSE_DRAGGED, q[0], q[1], InputEvent.BUTTON1_DOWN_MASK, 1);
		release(281, 81);
		assertEquals(3, p.editmode.selected.size());
		assertTrue(b2.isSelect() && !b1.isSelect());
		// shift-click toggles one atom out
		press(330, 100, InputEvent.SHIFT_DOWN_MASK);
		release(330, 100);
		assertFalse(b2.getAtom2().isSelect());
		assertEquals(2, p.editmode.selected.size());
	}

	// ------------------------------------------------------------------ C6

	/** C6: the arrow tool draws one reaction arrow (a new one replaces it); the bracket tool boxes a drag. */
	@Test
	public void reactionArrowAndBracket() {
		p.activateCB(CompoundPanel.ARROW);
		drag(100, 300, 200, 305);
		drag(100, 350, 100, 420);
		List<ReactionArrow> arrows = new ArrayList<ReactionArrow>();
		for (int i = 0; i < p.reaction.objectNum(); i++) {
			if (p.reaction.getObject(i) instanceof ReactionArrow) arrows.add((ReactionArrow) p.reaction.getObject(i));
		}
		assertEquals(1, arrows.size());
		assertEquals(ReactionArrow.DOWN, arrows.get(0).getDirection());
		assertEquals(70, arrows.get(0).getLength());
		Bond b = bondAt(100, 100);
		p.activateCB(CompoundPanel.BRACKET);
		drag(80, 80, 150, 130);
		assertEquals(1, p.reaction.bracketNum());
		assertTrue(p.reaction.getBracket(0).contains(b.getAtom1(), s));
		click(400, 400); // no drag, nothing selected: no bracket
		// the select tool drags one side of a bracket alone
		keg.compound.Bracket br = p.reaction.getBracket(0);
		// Bracket points are read as (side, corner); side 2 is the one dragged.
		int x1 = br.DX(s, 1, 2), x2 = br.DX(s, 2, 2), y2 = br.DY(s, 2, 2);
		p.activateCB(CompoundPanel.SELECT);
		drag(x2, y2, x2 + 30, y2);
		assertEquals(x1, br.DX(s, 1, 2));
		assertEquals(x2 + 30, br.DX(s, 2, 2));
		// the erase tool takes a bracket and the arrow
		p.activateCB(CompoundPanel.ERASE);
		click(br.DX(s, 1, 2), br.DY(s, 1, 2));
		assertEquals(0, p.reaction.bracketNum());
		assertEquals(2, atoms().size());
		// (100,385) is the middle of the vertical arrow from y 350 to 420; only the molecule is
		// left.
		click(100, 385);
		assertEquals(1, p.reaction.objectNum());
	}

	// ------------------------------------------------------------------ C7

	/** C7: Undo steps back one edit at a time, Redo replays them, a new edit clears Redo. */
	@Test
	public void undoRedo() {
		assertFalse(p.editmode.undoOK());
		draw(EditMode.draw_SINGLE);
		drag(100, 100, 130, 100);
		drag(130, 100, 160, 100);
		draw(EditMode.draw_DOUBLE);
		click(145, 100);
		assertEquals(1, count(Bond.Order_Double));
		p.doUndo();
		assertEquals(0, count(Bond.Order_Double));
		assertEquals(2, bonds().size());
		// The palette button undoes just as doUndo does.
		p.activateCB(CompoundPanel.UNDO); // the palette's Undo button
		assertEquals(1, bonds().size());
		assertTrue(p.editmode.redoOK());
		p.doRedo();
		assertEquals(2, bonds().size());
		p.doRedo();
		assertEquals(1, count(Bond.Order_Double));
		assertFalse(p.editmode.redoOK());
		p.doUndo();
		p.doUndo();
		p.doUndo();
		// Two bonds and the Double change were three steps, so three undos empty the drawing.
		assertEquals(0, atoms().size());
		assertFalse(p.editmode.undoOK());
		p.doRedo();
		assertEquals(1, bonds().size());
		// the restored drawing is live: drawing on it works and clears Redo
		drag(130, 100, 130, 130);
		assertEquals(2, bonds().size());
		assertFalse(p.editmode.redoOK());
		// a run of arrow-key nudges is one undo step
		p.activateCB(CompoundPanel.SELECT);
		drag(90, 90, 140, 140);
		// Two nudges of 1 px each, undone together by the single undo below.
		key(KeyEvent.VK_RIGHT, 0);
		key(KeyEvent.VK_RIGHT, 0);
		assertNotNull(atomNear(102, 100));
		p.doUndo();
		assertEquals(100, atomNear(100, 100).DX(s));
		assertEquals(2, bonds().size());
		// a move is one undo step
		p.activateCB(CompoundPanel.SELECT);
		drag(90, 90, 140, 140);
		drag(100, 100, 120, 120);
		assertEquals(120, atomNear(120, 120).DX(s));
		p.doUndo();
		assertNotNull(atomNear(100, 100));
		assertEquals(2, bonds().size());
	}

	// ------------------------------------------------------------------ C9

	/** C9: Flip mirrors the selected atoms within their box; unselected atoms stay. */
	@Test
	public void flipHorizontalAndVertical() {
		draw(EditMode.draw_SINGLE);
		drag(100, 100, 130, 100);
		drag(130, 100, 130, 130);
		Bond other = bondAt(300, 300);
		p.activateCB(CompoundPanel.SELECT);
		drag(90, 90, 140, 140);
		p.flipHorizontal();
		// The L-shape (100,100), (130,100), (130,130) mirrors within x 100..130 to (130,100),
		// (100,100), (100,130).
		assertNotNull(atomNear(130, 100));
		assertNotNull(atomNear(100, 100));
		assertNotNull(atomNear(100, 130));
		assertNull(atomNear(130, 130));
		p.flipVertical();
		assertNotNull(atomNear(100, 100));
		assertNotNull(atomNear(130, 130));
		assertNull(atomNear(130, 100));
		assertEquals(300, other.getAtom1().DX(s));
		assertEquals(2, atomNear(100, 130).numBond());
		p.doUndo();
		assertNotNull(atomNear(130, 100));
		// both molecules selected: they change places within the common box
		p.selectAllObject();
		// The common box spans x 100..330, so x becomes 430 - x: the atoms at 300 and 330 move to
		// 130 and 100.
		p.flipHorizontal();
		assertNotNull(atomNear(130, 300));
		assertNull(atomNear(300, 300));
		assertNotNull(atomNear(330, 100));
		assertNotNull(atomNear(330, 130));
	}

	// ------------------------------------------------------------------ C10

	/** C10: Show Info. on a selected atom and on a selected bond; the dialogs' changes reach the drawing, Cancel changes nothing. */
	@Test
	public void showInfoDialogs() throws Exception {
		Bond b = bondAt(100, 100);
		Atom a = b.getAtom1();
		p.activateCB(CompoundPanel.SELECT);
		click(100, 100);
		assertEquals(1, p.editmode.selected.size());
		// fields in order: typed label, label choice, colour, hydrogen direction, font size
		DialogDriver d = new DialogDriver().then("OK", "", "Cl", " ", "Left", "Mini").go();
		p.showSelectedObjectPreferenceDialog();
		d.finish();
		assertEquals("Cl", a.getLabel());
		// The test expects "Left" stored as 3 and "Mini" as font size 10.
		assertEquals(3, a.getHydrogenDraw());
		assertEquals(10, a.getFontsize());
		assertEquals("C", b.getAtom2().getLabel());
		d = new DialogDriver().then("Canncel", "", "N").go();
		p.showSelectedObjectPreferenceDialog();
		d.finish();
		assertEquals("Cl", a.getLabel());
		// a bond alone (shift-click) gets the bond dialog
		click(300, 300); // empty space clears the selection (keys wait for the focus after a modal dialog)
		press(115, 100, InputEvent.SHIFT_DOWN_MASK);
		release(115, 100);
		assertEquals(1, p.editmode.selected.size());
		d = new DialogDriver().then("OK", "Triple").go();
		p.showSelectedObjectPreferenceDialog();
		d.finish();
		assertEquals(Bond.Order_Triple, b.getOrder());
		// right-click on a bond with nothing selected opens its dialog too
		click(300, 300);
		d = new DialogDriver().then("OK", "Down").go();
		mouse(MouseEvent.MOUSE_PRESSED, 115, 100, InputEvent.BUTTON3_DOWN_MASK, 1);
		d.finish();
		// Picking the Down stereo leaves the bond single, though it was triple.
		assertEquals(Bond.Order_Single, b.getOrder());
		assertEquals(Bond.Stereo_Down, b.getStereo());
		// each dialog is one undo step
		p.doUndo();
		// Undo reverts only the last dialog, the stereo one, so the triple from the one before
		// remains.
		assertEquals(Bond.Order_Triple, atomNear(100, 100).getBond(atomNear(130, 100)).getOrder());
	}

	/** C10: a colour list opened and closed without a choice keeps the colour; every selected bond is compared. */
	@Test
	public void showInfoKeepsWhatWasNotChosen() throws Exception {
		Bond b = bondAt(100, 100);
		Bond b2 = bondAt(100, 200);
		Atom a = b.getAtom1();
		a.setColor(java.awt.Color.red);
		b.setColor(java.awt.Color.blue);
		b.setOrder(Bond.Order_Double);
		p.activateCB(CompoundPanel.SELECT);
		click(100, 100);
		// typed label, label choice (blank: unchanged), colour
		DialogDriver d = new DialogDriver().then("OK", "", " ", DialogDriver.LIST).go();
		p.showSelectedObjectPreferenceDialog();
		d.finish();
		assertEquals(java.awt.Color.red, a.getColor());
		click(300, 300);
		press(115, 100, InputEvent.SHIFT_DOWN_MASK);
		release(115, 100);
		press(115, 200, InputEvent.SHIFT_DOWN_MASK);
		release(115, 200);
		assertEquals(2, p.editmode.selected.size());
		// the cursor rests on the second bond; the double and the single share no type
		mouse(MouseEvent.MOUSE_MOVED, 115, 200, 0, 0);
		d = new DialogDriver().then("OK", "", DialogDriver.LIST).go();
		p.showSelectedObjectPreferenceDialog();
		d.finish();
		assertEquals(Bond.Order_Double, b.getOrder());
		assertEquals(java.awt.Color.blue, b.getColor());
		assertEquals(Bond.Order_Single, b2.getOrder());
	}

	/** C10: the atom dialog opened on an atom while only a bond is selected edits that atom, and the bond dialog likewise. */
	@Test
	public void preferenceDialogsOnTheCursorObject() throws Exception {
		Bond b = bondAt(100, 100);
		Atom a = b.getAtom1();
		p.editmode.selected.addElement(b);
		// The atom the dialog edits is set directly, while only the bond stays selected.
		p.editmode.atom = a;
		DialogDriver d = new DialogDriver().then("OK", "", "N").go();
		AtomPreferenceDialog.show(new java.awt.Point(100, 100), c);
		d.finish();
		assertEquals("N", a.getLabel());
		p.editmode.selected.removeAllElements();
		p.editmode.selected.addElement(a);
		p.editmode.bond = b;
		d = new DialogDriver().then("OK", "Triple").go();
		BondPreferenceDialog.show(new java.awt.Point(100, 100), c);
		d.finish();
		assertEquals(Bond.Order_Triple, b.getOrder());
	}
}
