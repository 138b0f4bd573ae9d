/*
 * Holds one reaction document: the object list inherited from ChemConteiner, a category list kept
 * parallel to it, and a separate bracket list. Whole-document operations (selection, moving,
 * refining, rescaling, hydrogens, ranges and hit tests) pass to each child object, then to the
 * brackets in a second pass, because brackets are never among the objects. setOverlapedBracket and
 * clearOverlapedBracket work as a pair, attaching each bracket to one molecule and later detaching
 * it. checkOverlapedBracketWithRefine takes brackets that molecules hold back into the reaction's
 * own list.
 */
package keg.compound;

import java.awt.Dimension;
import java.awt.Polygon;
import java.util.Vector;

/**
 * The document: Molecules and the ReactionArrow (objects, each with a category) and a separate
 * list of Brackets. Objects and brackets are numbered from 0.
 */
public class Reaction extends ChemConteiner {
	/**
	 * Category codes stored per object in categories; isNoCategory tests for the 0 code.
	 */
	public static final int NoCategory = 0;
	public static final int Reactant = 1;
	public static final int Product = 2;

	/**
	 * Category per object, parallel to objects.
	 */
	private Vector categories = new Vector();
	/**
	 * Brackets live only here, so objectNum and getObject never count them; addBracket keeps out
	 * duplicates.
	 */
	private Vector brackets = new Vector();

	public Reaction() {
	}

	//===========================================================================
	// objects and categories

	public void addObject(ChemObject obj, int category) {
		// Object and category are appended together, so index i of one list always belongs to
		// index i of the other; getCategory relies on this.
		objects.addElement(obj);
		categories.addElement(Integer.valueOf(category));
		// Only molecules get a parent reference; arrows are stored without one.
		if (obj instanceof Molecule) {
			((Molecule) obj).setParent(this);
		}
	}

	public void delObject(ChemObject obj) {
		// Vector.indexOf finds the first element equal to obj; an object not held gives -1 and
		// nothing is removed.
		int no = getObjectNo(obj);
		if (no < 0) {
			return;
		}
		// The same index is removed from both lists so later objects keep their own categories.
		objects.removeElementAt(no);
		categories.removeElementAt(no);
	}

	public int getObjectNo(ChemObject obj) {
		return objects.indexOf(obj);
	}

	public boolean isNoCategory(int objno) {
		return getCategory(objno) == NoCategory;
	}

	public int getCategory(int objno) {
		// objno is 0-based; Vector.elementAt throws for an index outside 0..size-1.
		return ((Integer) categories.elementAt(objno)).intValue();
	}

	public void setCategory(int objno, int code) {
		// setElementAt only replaces, so objno must already exist; it never grows the list.
		categories.setElementAt(Integer.valueOf(code), objno);
	}

	/**
	 * Appends all objects (keeping their categories) and brackets of r.
	 */
	public void add(Reaction r) {
		// The objects themselves are shared, not copied; each molecule's parent becomes this
		// reaction through addObject.
		for (int i = 0; i < r.objectNum(); i++) {
			addObject(r.getObject(i), r.getCategory(i));
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			// addBracket also points each bracket at this reaction and skips brackets already
			// held.
			addBracket(r.getBracket(i));
		}
	}

	//===========================================================================
	// brackets

	/**
	 * A bracket already held is ignored.
	 */
	public void addBracket(Bracket br) {
		// contains compares with equals, so a second add of the same bracket changes nothing.
		if (br == null || brackets.contains(br)) {
			return;
		}
		brackets.addElement(br);
		// The bracket is pointed at this reaction only when it is actually added.
		br.setReaction(this);
	}

	public void delBracket(Bracket br) {
		// Removes the first equal bracket; a bracket not held leaves the list unchanged.
		brackets.removeElement(br);
	}

	public int bracketNum() {
		return brackets.size();
	}

	/**
	 * 0-based; null when out of range.
	 */
	public Bracket getBracket(int index) {
		if (index >= 0 && index < brackets.size()) {
			return (Bracket) brackets.elementAt(index);
		}
		return null;
	}

	/**
	 * 1-based, 0 when not held (as keg.glycan.Reaction).
	 */
	public int getBracketNo(Bracket br) {
		// For example the first bracket gives 0 + 1 = 1, and an unheld bracket gives -1 + 1 = 0.
		return brackets.indexOf(br) + 1;
	}

	/**
	 * Before an undo snapshot: attaches each bracket to the molecule it encloses (most atoms
	 * inside, else most crossing bonds, else the nearest one) and records its Sgroup atoms (SAL),
	 * crossing bonds (SBL) and, for MUL, partner atoms (SPA).
	 */
	public void setOverlapedBracket(double scale) {
		for (int i = 0; i < brackets.size(); i++) {
			Bracket br = (Bracket) brackets.elementAt(i);
			// The Sgroup data is cleared before the atom, bond and partner lists below are filled,
			// so that repeated calls do not pile up entries.
			br.clearSgroup();
			Polygon poly = br.getPolygon(scale);
			Molecule best = null;
			// A candidate must beat these starting values. A molecule without atoms keeps dist at
			// MAX_VALUE and so never wins, which means best stays null only when no molecule has
			// an atom.
			int bestIn = 0, bestCross = 0;
			double bestDist = Double.MAX_VALUE;
			java.awt.Rectangle rect = br.getRect(scale);
			double cx = rect.getCenterX(), cy = rect.getCenterY();
			for (int j = 0; j < objects.size(); j++) {
				if (!(objects.elementAt(j) instanceof Molecule)) {
					continue;
				}
				Molecule m = (Molecule) objects.elementAt(j);
				int in = 0, cross = 0;
				double dist = Double.MAX_VALUE;
				for (int k = 1; k <= m.getAtomNum(); k++) {
					Atom a = m.getAtom(k);
					int ax = a.DX(scale), ay = a.DY(scale);
					if (poly.contains(ax, ay)) {
						in++;
					}
					// Squared distance to the bracket centre is enough to compare, so no square
					// root is taken.
					dist = Math.min(dist, (ax - cx) * (ax - cx) + (ay - cy) * (ay - cy));
				}
				for (int k = 1; k <= m.getBondNum(); k++) {
					if (br.crossSide(m.getBond(k), scale) != 0) {
						cross++;
					}
				}
				// The ranking goes atoms inside first, then crossing bonds, then distance. If A
				// and B both have 3 atoms inside and B has 2 crossing bonds to A's 0, B wins. On a
				// full tie the earlier molecule stays, because every comparison is strict.
				if (in > bestIn || (in == bestIn && cross > bestCross)
						|| (in == bestIn && cross == bestCross && dist < bestDist)) {
					best = m;
					bestIn = in;
					bestCross = cross;
					bestDist = dist;
				}
			}
			// With no molecule chosen the bracket keeps empty Sgroup lists and its mol field is
			// not set here.
			if (best == null) {
				continue;
			}
			// Only atoms of the chosen molecule are recorded, even when atoms of other molecules
			// also lie inside the polygon.
			for (int k = 1; k <= best.getAtomNum(); k++) {
				Atom a = best.getAtom(k);
				if (poly.contains(a.DX(scale), a.DY(scale))) {
					br.atoms.addElement(a);
					if ("MUL".equals(br.getType())) {
						br.partners.addElement(a);
					}
				}
			}
			for (int k = 1; k <= best.getBondNum(); k++) {
				Bond b = best.getBond(k);
				boolean in1 = br.atoms.contains(b.getAtom1());
				boolean in2 = br.atoms.contains(b.getAtom2());
				// A bond is recorded when exactly one end is inside, for example C1 inside and C2
				// outside. A bond with neither end inside is also recorded when a bracket side
				// crosses it.
				if (in1 != in2 || (!in1 && br.crossSide(b, scale) != 0)) {
					br.bonds.addElement(b);
				}
			}
			// The identity check in holds keeps repeated calls from attaching the same bracket to
			// the molecule twice.
			if (!holds(best, br)) {
				best.addBracket(br);
			}
			br.mol = best;
		}
	}

	/**
	 * Compares by identity; a molecule numbers its brackets from 1.
	 */
	private static boolean holds(Molecule m, Bracket br) {
		for (int i = 1; i <= m.getBracketNum(); i++) {
			if (m.getBracket(i) == br) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detaches the brackets attached by setOverlapedBracket from their molecules.
	 */
	public void clearOverlapedBracket() {
		// Only brackets that setOverlapedBracket attached have mol set. Resetting mol to null
		// makes a second call do nothing.
		for (int i = 0; i < brackets.size(); i++) {
			Bracket br = (Bracket) brackets.elementAt(i);
			if (br.mol != null) {
				br.mol.removeBracket(br);
				br.mol = null;
			}
		}
	}

	/**
	 * For a restored reaction: every bracket held by a molecule becomes a reaction bracket only,
	 * then the molecules are refined.
	 */
	public void checkOverlapedBracketWithRefine() {
		for (int i = 0; i < objects.size(); i++) {
			if (!(objects.elementAt(i) instanceof Molecule)) {
				continue;
			}
			Molecule m = (Molecule) objects.elementAt(i);
			// The loop runs backwards because removeBracket shortens the molecule's list; a
			// forward loop would skip the bracket that moves into the freed index. addBracket runs
			// first, so the bracket always stays held by the reaction.
			for (int k = m.getBracketNum(); k >= 1; k--) {
				Bracket br = m.getBracket(k);
				addBracket(br);
				m.removeBracket(br);
			}
		}
		// mol is cleared on every bracket, including ones that were never attached to a molecule.
		for (int i = 0; i < brackets.size(); i++) {
			((Bracket) brackets.elementAt(i)).mol = null;
		}
		// Refining happens only after the brackets have left the molecules.
		refine();
	}

	//===========================================================================
	// whole-document operations

	public void select(boolean flag) {
		// super handles the reaction's own flag. Brackets need their own pass because they are not
		// in objects.
		super.select(flag);
		for (int i = 0; i < objects.size(); i++) {
			((ChemObject) objects.elementAt(i)).select(flag);
		}
		for (int i = 0; i < brackets.size(); i++) {
			((Bracket) brackets.elementAt(i)).select(flag);
		}
	}

	public void select_reverse() {
		super.select_reverse();
		for (int i = 0; i < objects.size(); i++) {
			((ChemObject) objects.elementAt(i)).select_reverse();
		}
		for (int i = 0; i < brackets.size(); i++) {
			((Bracket) brackets.elementAt(i)).select_reverse();
		}
	}

	/**
	 * Pixel translation of every molecule origin, arrow and bracket.
	 */
	public void move(int dx, int dy) {
		// Molecule.set0point also moves the brackets the molecule holds
		Vector moved = new Vector();
		// Moving a molecule's origin shifts all its atoms. The brackets the molecule holds go into
		// moved, so the second loop does not shift them a second time.
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o instanceof Molecule) {
				Molecule m = (Molecule) o;
				Dimension d = m.get0point();
				m.set0point(new Dimension(d.width + dx, d.height + dy));
				for (int k = 1; k <= m.getBracketNum(); k++) {
					moved.addElement(m.getBracket(k));
				}
			} else {
				((ChemObject) o).move(dx, dy);
			}
		}
		// Only brackets not already moved by their molecule are shifted here; contains compares
		// with equals.
		for (int i = 0; i < brackets.size(); i++) {
			if (!moved.contains(brackets.elementAt(i))) {
				((Bracket) brackets.elementAt(i)).move(dx, dy);
			}
		}
	}

	/**
	 * Sets the origin; all children are kept relative to it (moved by the change).
	 */
	public void setCoordinate(Dimension d) {
		// The deltas must be taken before super.setCoordinate updates displayX and displayY, or
		// they would be zero. For example, displayX 100 and a new width of 130 give dx = 30.
		int dx = d.width - displayX;
		int dy = d.height - displayY;
		super.setCoordinate(d);
		// An unchanged origin skips the move pass.
		if (dx != 0 || dy != 0) {
			move(dx, dy);
		}
	}

	public boolean refine() {
		// Non-container objects such as arrows are stepped over. The method returns true whatever
		// the children return.
		int i = 0;
		while (i < objects.size()) {
			if (!(objects.elementAt(i) instanceof ChemConteiner)) {
				i++;
				continue;
			}
			// a child that returns false removed itself or changed; look at the same index again
			if (((ChemConteiner) objects.elementAt(i)).refine()) {
				i++;
			}
		}
		return true;
	}

	public void rescale(double scale) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.elementAt(i) instanceof ChemConteiner) {
				((ChemConteiner) objects.elementAt(i)).rescale(scale);
			}
		}
	}

	public void calcImplicitHydrogen() {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.elementAt(i) instanceof Molecule) {
				((Molecule) objects.elementAt(i)).calcImplicitHydrogen();
			}
		}
	}

	public void decisideHydrogenDraw() {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.elementAt(i) instanceof Molecule) {
				((Molecule) objects.elementAt(i)).decisideHydrogenDraw();
			}
		}
	}

	/**
	 * Union of the molecules' in-coordinate ranges {xmin, ymin, xmax, ymax}; null if none.
	 */
	public double[] moleculeRange() {
		// r stays null until the first child reports a range.
		double[] r = null;
		for (int i = 0; i < objects.size(); i++) {
			if (!(objects.elementAt(i) instanceof ChemConteiner)) {
				continue;
			}
			double[] m = ((ChemConteiner) objects.elementAt(i)).moleculeRange();
			if (m == null) {
				continue;
			}
			if (r == null) {
				// The first range is cloned so the min/max updates below do not write into the
				// child's array.
				r = m.clone();
			} else {
				// Example: [0,0,5,5] followed by [-2,1,3,8] gives [-2,0,5,8].
				r[0] = Math.min(r[0], m[0]);
				r[1] = Math.min(r[1], m[1]);
				r[2] = Math.max(r[2], m[2]);
				r[3] = Math.max(r[3], m[3]);
			}
		}
		return r;
	}

	//===========================================================================
	// selection

	/**
	 * Adds every selected item (via the molecules, plus arrows and brackets) to mode.selected.
	 */
	public void register(EditMode mode) {
		// Containers register their own selected items. Other objects, such as arrows, are added
		// directly, and contains keeps out duplicates.
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o instanceof ChemConteiner) {
				((ChemConteiner) o).register(mode);
			} else if (((ChemObject) o).isSelect() && !mode.selected.contains(o)) {
				mode.selected.addElement(o);
			}
		}
		for (int i = 0; i < brackets.size(); i++) {
			Object o = brackets.elementAt(i);
			if (((Bracket) o).isSelect() && !mode.selected.contains(o)) {
				mode.selected.addElement(o);
			}
		}
	}

	/**
	 * Rectangle (x, y, width, height) in pixels; select = toggle instead of set.
	 */
	public void selectItems(int x, int y, int width, int height, double scale, EditMode mode, boolean select, boolean checkHiddenness) {
		// Normalises a drag in any direction: x=50 with width=-20 gives x1=30 and x2=50.
		// Containers get the raw values and arrows get the normalised corners.
		int x1 = Math.min(x, x + width), x2 = Math.max(x, x + width);
		int y1 = Math.min(y, y + height), y2 = Math.max(y, y + height);
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o instanceof ChemConteiner) {
				((ChemConteiner) o).selectItems(x, y, width, height, scale, mode, select, checkHiddenness);
			} else if (o instanceof ReactionArrow) {
				((ReactionArrow) o).selectItems(x1, y1, x2, y2, mode, select);
			}
		}
		for (int i = 0; i < brackets.size(); i++) {
			Bracket br = (Bracket) brackets.elementAt(i);
			boolean in = true;
			// A bracket is picked only when all eight points (two sides, four positions each) lie
			// inside. The outer loop stops once any point fails.
			for (int s = 1; s <= 2 && in; s++) {
				for (int pos = 1; pos <= 4; pos++) {
					int bx = br.DX(scale, s, pos), by = br.DY(scale, s, pos);
					if (bx < x1 || bx > x2 || by < y1 || by > y2) {
						in = false;
						break;
					}
				}
			}
			if (in) {
				pick(br, mode, select);
			}
		}
	}

	/**
	 * Lasso: items is a Vector of Dimension vertices.
	 */
	public void selectItems(Vector items, double scale, EditMode mode, boolean select, boolean checkHiddenness) {
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o instanceof ChemConteiner) {
				((ChemConteiner) o).selectItems(items, scale, mode, select, checkHiddenness);
			} else if (o instanceof ReactionArrow) {
				((ReactionArrow) o).selectItems(items, mode, select);
			}
		}
		// Lasso vertices are unpacked into coordinate arrays to build an AWT Polygon for the
		// containment tests.
		int[] x = new int[items.size()];
		int[] y = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			Dimension d = (Dimension) items.elementAt(i);
			x[i] = d.width;
			y[i] = d.height;
		}
		Polygon po = new Polygon(x, y, items.size());
		for (int i = 0; i < brackets.size(); i++) {
			Bracket br = (Bracket) brackets.elementAt(i);
			boolean in = true;
			for (int s = 1; s <= 2 && in; s++) {
				for (int pos = 1; pos <= 4; pos++) {
					if (!po.contains(br.DX(scale, s, pos), br.DY(scale, s, pos))) {
						in = false;
						break;
					}
				}
			}
			if (in) {
				pick(br, mode, select);
			}
		}
	}

	/**
	 * toggle flips the selection state through the mode; otherwise the object is selected.
	 */
	private static void pick(ChemObject o, EditMode mode, boolean toggle) {
		if (toggle) {
			o.select_reverse(mode);
		} else {
			o.select(mode);
		}
	}

	public void selectAllItems(EditMode mode, boolean selection) {
		for (int i = 0; i < objects.size(); i++) {
			Object o = objects.elementAt(i);
			if (o instanceof ChemConteiner) {
				((ChemConteiner) o).selectAllItems(mode, selection);
			} else {
				((ChemObject) o).select(selection, mode);
			}
		}
		for (int i = 0; i < brackets.size(); i++) {
			((Bracket) brackets.elementAt(i)).select(selection, mode);
		}
	}

	//===========================================================================
	// hit tests (scale = display scale, radius in pixels); newest objects first

	public Atom nearAtom(int x, int y, double scale, int radius) {
		return nearAtom(x, y, scale, radius, false);
	}

	public Atom nearAtom(int x, int y, double scale, int radius, boolean checkHiddenness) {
		// Searching from the last index makes the newest container win when hits overlap.
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.elementAt(i) instanceof ChemConteiner) {
				Atom a = ((ChemConteiner) objects.elementAt(i)).nearAtom(x, y, scale, radius, checkHiddenness);
				if (a != null) {
					return a;
				}
			}
		}
		return null;
	}

	public Bond nearBond(int x, int y, double scale, int radius) {
		return nearBond(x, y, scale, radius, false);
	}

	public Bond nearBond(int x, int y, double scale, int radius, boolean checkHiddenness) {
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.elementAt(i) instanceof ChemConteiner) {
				Bond b = ((ChemConteiner) objects.elementAt(i)).nearBond(x, y, scale, radius, checkHiddenness);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	public Bracket nearBracket(int x, int y, double scale, int radius) {
		// Brackets are searched oldest first, unlike the objects.
		for (int i = 0; i < brackets.size(); i++) {
			Bracket br = ((Bracket) brackets.elementAt(i)).nearBracket(x, y, scale, radius);
			if (br != null) {
				return br;
			}
		}
		return null;
	}

	/**
	 * The arrow or bracket within 5 pixels of (x,y), else null.
	 */
	public ChemObject nearChemObject(int x, int y, int scale) {
		// Arrows use a fixed 5-pixel radius. The int scale is widened to double and only reaches
		// the bracket search.
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.elementAt(i) instanceof ReactionArrow) {
				ReactionArrow ar = ((ReactionArrow) objects.elementAt(i)).nearReactionArrow(x, y, 5);
				if (ar != null) {
					return ar;
				}
			}
		}
		return nearBracket(x, y, scale, 5);
	}
}
