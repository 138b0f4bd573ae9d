package keg.compound;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A molecule: atoms, bonds and molecule-level brackets (Sgroups), a title, the owning container
 * and an origin (displayX, displayY) in display pixels. Atom in-coordinates are relative to the
 * origin, y down; atoms, bonds and brackets are numbered from 1.
 */
public class Molecule extends ChemConteiner {

	// 原子 (the inherited objects vector, as Glycan does with its units)
	private Vector atoms;

	// 結合
	private Vector bonds = new Vector();

	// 分子に付いたブラケット
	private Vector brackets = new Vector();

	// number of M  SDI sides already read per bracket
	private Hashtable bracketSides = new Hashtable();

	/**
	 * refine gives every fragment it splits off this same parent.
	 */
	private ChemConteiner parent = null;

	private String title = "";

	/**
	 * Last display scale passed in, for the members that take none (rotate, nearChemObject,
	 * merging molecules with different origins in refine).
	 */
	private double dispscale = 1.0;

	public Molecule() {
		// atoms and the inherited objects are one and the same Vector, so a change through either
		// shows in both.
		atoms = objects;
	}

	//===========================================================================
	// owner, title, origin

	public void setTitle(String t) {
		// null is stored as "", so getTitle never returns null.
		title = (t == null) ? "" : t;
	}

	public String getTitle() {
		return title;
	}

	public void setParent(ChemConteiner c) {
		parent = c;
	}

	public ChemConteiner getParent() {
		return parent;
	}

	public Dimension get0point() {
		return new Dimension(displayX, displayY);
	}

	/**
	 * New origin; the in-coordinates stay, so the molecule (and its brackets) moves on screen.
	 */
	public void set0point(Dimension d) {
		// Moving the origin from (100, 50) to (130, 40) calls move(30, -10).
		move(d.width - displayX, d.height - displayY);
	}

	public void setCoordinate(Dimension d) {
		set0point(d);
	}

	/**
	 * Shifts the origin by a pixel delta (+dy = down).
	 */
	public void move(int dx, int dy) {
		displayX += dx;
		displayY += dy;
		// Brackets keep origins of their own, so they have to be shifted here as well.
		for (int i = 0; i < brackets.size(); i++) {
			((Bracket) brackets.elementAt(i)).move(dx, dy);
		}
		// The cached display positions depend on the origin.
		setRecalc();
	}

	private void setRecalc() {
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).setRecalc(true);
		}
		for (int i = 0; i < bonds.size(); i++) {
			((Bond) bonds.elementAt(i)).setRecalc(true);
		}
	}

	private void useScale(double scale) {
		if (scale > 0) {
			// A zero or negative scale is ignored, so dispscale is always positive when it is used
			// as a divisor.
			dispscale = scale;
		}
	}

	//===========================================================================
	// atoms

	/**
	 * 1-based; null when out of range.
	 */
	public Atom getAtom(int no) {
		if (no < 1 || no > atoms.size()) {
			return null;
		}
		return (Atom) atoms.elementAt(no - 1);
	}

	public int getAtomNum() {
		return atoms.size();
	}

	/**
	 * 1-based position, 0 when the atom is not here.
	 */
	public int getAtomNo(Atom a) {
		// indexOf returns -1 when the atom is absent, so the result is 0.
		return atoms.indexOf(a) + 1;
	}

	public void addAtom(Atom a) {
		// Duplicates are ignored, so each atom has exactly one number.
		if (a == null || atoms.contains(a)) {
			return;
		}
		atoms.addElement(a);
		a.setMol(this);
		a.setRecalc(true);
	}

	/**
	 * Removes the atom, the bonds still attached to it and its functional group links. A group
	 * atom left with no grouped atom is deleted too (Atom.removeGroupedAtom).
	 */
	public void deleteAtom(Atom a) {
		if (!atoms.contains(a)) {
			return;
		}
		// Copy the bonds first, because deleteBond calls breakBond and that shrinks the atom's own
		// bond list.
		Bond[] attached = new Bond[a.numBond()];
		for (int i = 0; i < attached.length; i++) {
			attached[i] = a.getBond(i);
		}
		for (int i = 0; i < attached.length; i++) {
			deleteBond(attached[i]);
		}
		atoms.removeElement(a);
		if (a.isExpress_group()) {
			// its grouped atoms become plain atoms again, unless another group holds them
			for (int i = 0; i < a.getGroupAtomSize(); i++) {
				Atom g = a.getGroupAtom(i);
				if (atoms.contains(g) && getExpressionAtomWithGroupedAtom(g) == null) {
					g.setNonGroupedAtom(true);
				}
			}
		}
		// Work on a snapshot, because removeGroupedAtom can delete a group atom and change atoms.
		Object[] list = atoms.toArray();
		for (int i = 0; i < list.length; i++) {
			Atom e = (Atom) list[i];
			// e may already have been deleted during an earlier pass of this loop.
			if (!e.isExpress_group() || !atoms.contains(e)) {
				continue;
			}
			// Going backwards keeps the partners not yet visited at the same indices.
			for (int j = e.getGroupPartnerSize() - 1; j >= 0; j--) {
				if (e.getGroupPartner(j) == a) {
					e.removeGroupPartnerAtom(a);
				}
			}
			if (e.getGroupAtomSize() > 0 && e.containsInGroupedAtoms(a)) {
				e.removeGroupedAtom(a);
			}
		}
	}

	//===========================================================================
	// bonds

	/**
	 * 1-based; null when out of range.
	 */
	public Bond getBond(int no) {
		if (no < 1 || no > bonds.size()) {
			return null;
		}
		return (Bond) bonds.elementAt(no - 1);
	}

	public int getBondNum() {
		return bonds.size();
	}

	public void addBond(Bond b) {
		if (b == null || bonds.contains(b)) {
			return;
		}
		bonds.addElement(b);
		b.setMol(this);
		b.setRecalc(true);
		// the MOL bond constructor sets the order before registering the bond with its atoms
		if (b.getAtom1() != null) {
			b.getAtom1().setNumberOfConnections();
		}
		if (b.getAtom2() != null) {
			b.getAtom2().setNumberOfConnections();
		}
	}

	/**
	 * Removes the bond from the list and from both atoms.
	 */
	public void deleteBond(Bond b) {
		// b must not be null. A bond that is not in the list is still detached from its atoms.
		bonds.removeElement(b);
		Atom a1 = b.getAtom1();
		Atom a2 = b.getAtom2();
		if (a1 != null) {
			a1.breakBond(b);
			a1.setNumberOfConnections();
			a1.setRecalc(true);
		}
		if (a2 != null) {
			a2.breakBond(b);
			a2.setNumberOfConnections();
			a2.setRecalc(true);
		}
	}

	//===========================================================================
	// brackets (1-based)

	public Bracket getBracket(int no) {
		if (no < 1 || no > brackets.size()) {
			return null;
		}
		return (Bracket) brackets.elementAt(no - 1);
	}

	public int getBracketNum() {
		return brackets.size();
	}

	/**
	 * Replaces the brackets by n fresh ones of this molecule (MOL reading, M  STY).
	 */
	public void setBracketNum(int n) {
		brackets.removeAllElements();
		bracketSides.clear();
		for (int i = 0; i < n; i++) {
			brackets.addElement(new Bracket(this));
		}
	}

	/**
	 * One M  SDI line: the first call for a bracket sets side 1, the second side 2. MOL units, y
	 * up, relative to this molecule's origin, like the atoms read with it.
	 */
	public void setBracketCoordinate(int no, double x1, double y1, double x2, double y2) {
		Bracket b = getBracket(no);
		if (b == null) {
			return;
		}
		Integer n = (Integer) bracketSides.get(b);
		// The first call gives side 1 and the second side 2; any further call is ignored.
		int s = (n == null) ? 1 : n.intValue() + 1;
		if (s > 2) {
			return;
		}
		bracketSides.put(b, new Integer(s));
		Dimension o = b.get0point();
		// the bracket keeps its own origin; its geometry is relative to it, y down
		double ox = (displayX - o.width) / dispscale;
		double oy = (displayY - o.height) / dispscale;
		// MOL y points up, so y is negated to get screen orientation.
		b.setSide(s, x1 + ox, -y1 + oy, x2 + ox, -y2 + oy);
	}

	/**
	 * Attaches a bracket (Reaction.setOverlapedBracket); one already held is ignored.
	 */
	public void addBracket(Bracket b) {
		if (b != null && !brackets.contains(b)) {
			brackets.addElement(b);
		}
	}

	public void removeBracket(Bracket b) {
		brackets.removeElement(b);
		bracketSides.remove(b);
	}

	//===========================================================================
	// hydrogens and functional groups

	/**
	 * Resets the temporary hydrogen offsets and recounts the implicit hydrogens of every atom.
	 */
	public void calcImplicitHydrogen() {
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			a.setHydrogenCountOffset(0);
			a.calcImplicitHydrogen();
		}
	}

	public void decisideHydrogenDraw() {
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).decisideHydrogenDraw();
		}
	}

	/**
	 * The functional group atom whose group contains a, else null.
	 */
	public Atom getExpressionAtomWithGroupedAtom(Atom a) {
		for (int i = 0; i < atoms.size(); i++) {
			Atom e = (Atom) atoms.elementAt(i);
			if (e.isExpress_group() && e.getGroupAtomSize() > 0 && e.containsInGroupedAtoms(a)) {
				return e;
			}
		}
		return null;
	}

	//===========================================================================
	// moving

	/**
	 * Moves every atom by a pixel delta (+dy = down), like Atom.moveInternal.
	 */
	public void moveInternal(int dx, int dy, double scale) {
		useScale(scale);
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).moveInternal(dx, dy, scale);
		}
	}

	/**
	 * Rotates the atoms about the display point (ax, ay), as Atom.rotate does.
	 */
	public void rotate(int ax, int ay, double th) {
		// Turns the pixel pivot into in-coordinates: ax 150, displayX 100 and scale 2 give 25.
		double ox = (ax - displayX) / dispscale;
		double oy = (ay - displayY) / dispscale;
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).rotate(ox, oy, th);
		}
	}

	/**
	 * Mirrors the atoms between the in-coordinates rx and lx (Atom.flipHorizontal).
	 */
	public void flipHorizontal(double rx, double lx) {
		Vector flipped = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			// The test uses the coordinates from before the flip, and the margin of 1 includes
			// atoms lying on the borders.
			if (rx - 1 < a.x && a.x < lx + 1) {
				flipped.addElement(a);
			}
			a.flipHorizontal(rx, lx);
		}
		mirrorDBonds(flipped);
	}

	/**
	 * Mirrors the atoms between the in-coordinates ty and dy (Atom.flipVertical).
	 */
	public void flipVertical(double ty, double dy) {
		Vector flipped = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			if (ty - 1 < a.y && a.y < dy + 1) {
				flipped.addElement(a);
			}
			a.flipVertical(ty, dy);
		}
		mirrorDBonds(flipped);
	}

	/**
	 * A mirror image swaps the sides of the double bonds whose atoms were both mirrored.
	 */
	private void mirrorDBonds(Vector flipped) {
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			if (b.getOrder() == Bond.Order_Double && flipped.contains(b.getAtom1()) && flipped.contains(b.getAtom2())) {
				int o = b.getOrientation();
				// The user flag is added on top of the side, so Orient_User + Orient_Left becomes
				// Orient_User + Orient_Right. This relies on Orient_User being larger than every
				// plain side.
				int user = (o >= Bond.Orient_User) ? Bond.Orient_User : 0;
				if (o - user == Bond.Orient_Right) {
					b.setOrientation(Bond.Orient_Left + user);
				} else if (o - user == Bond.Orient_Left) {
					b.setOrientation(Bond.Orient_Right + user);
				}
			}
		}
		setRecalc();
	}

	/**
	 * Display box of the atoms {xmin, ymin, xmax, ymax} in pixels (the origin when empty).
	 */
	public int[] moleculeRange(double scale) {
		useScale(scale);
		if (atoms.size() == 0) {
			// An empty molecule gives a box of zero size at its origin.
			return new int[] { displayX, displayY, displayX, displayY };
		}
		Atom a = (Atom) atoms.elementAt(0);
		int[] r = { a.DX(scale), a.DY(scale), a.DX(scale), a.DY(scale) };
		for (int i = 1; i < atoms.size(); i++) {
			a = (Atom) atoms.elementAt(i);
			r[0] = Math.min(r[0], a.DX(scale));
			r[1] = Math.min(r[1], a.DY(scale));
			r[2] = Math.max(r[2], a.DX(scale));
			r[3] = Math.max(r[3], a.DY(scale));
		}
		return r;
	}

	/**
	 * For a copy made y-up (EditMode.copy, as exportG uses it): moves the atoms so that the upper
	 * left corner of their display box sits at d, then mirrors them about the row d.height, which
	 * turns them back to screen orientation (the box then ends at d.height).
	 */
	public void setUpperLeft(double scale, Dimension d) {
		if (atoms.size() == 0) {
			return;
		}
		int[] r = moleculeRange(scale);
		double sx = (d.width - r[0]) / scale;
		double sy = (d.height - r[1]) / scale;
		// row is the screen row d.height in in-coordinates. At scale 1, with d = (10, 20),
		// displayY 0 and r[1] 5, sy is 15 and row is 20, so an atom at y 5 ends at 20 and one at y
		// 8 ends at 17.
		double row = (d.height - displayY) / scale;
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			a.x += sx;
			a.y = 2 * row - (a.y + sy);
		}
		setRecalc();
	}

	//===========================================================================
	// geometry clean-up

	/**
	 * Places the second line of every double bond not set by the user (Orient_User): towards the
	 * centre of the smallest ring holding it, else towards the side with more substituents, else
	 * centred. Also marks the ring bonds.
	 */
	public void setDBond() {
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			// The ring is looked for on every bond, so single bonds also get their in-ring mark
			// before the skip below.
			Vector ring = ringPath(b);
			b.setInRing(ring != null);
			b.setRecalc(true);
			// An orientation set by the user is never overwritten.
			if (b.getOrder() != Bond.Order_Double || b.getOrientation() >= Bond.Orient_User) {
				continue;
			}
			Atom a1 = b.getAtom1();
			Atom a2 = b.getAtom2();
			int orient = Bond.Orient_Center;
			if (ring != null) {
				double cx = 0, cy = 0;
				for (int k = 0; k < ring.size(); k++) {
					cx += ((Atom) ring.elementAt(k)).x;
					cy += ((Atom) ring.elementAt(k)).y;
				}
				// The line goes to the side of the centroid of the ring path.
				orient = sideOf(a1, a2, cx / ring.size(), cy / ring.size());
			} else {
				// numBond() - 1 counts the substituents, leaving out the double-bond partner.
				int n1 = a1.numBond() - 1;
				int n2 = a2.numBond() - 1;
				double sum = 0;
				// Each substituent adds +1 or -1, so one on each side cancels out and the bond
				// stays centred.
				if (n1 > 0 && n2 > 0) {
					sum = sideSum(a1, a2, a1) + sideSum(a1, a2, a2);
				} else if (n1 + n2 == 1) {
					// a terminal double bond with one substituent on the other end
					sum = sideSum(a1, a2, (n1 == 1) ? a1 : a2);
				}
				if (sum > 1e-9) {
					orient = Bond.Orient_Right;
				} else if (sum < -1e-9) {
					orient = Bond.Orient_Left;
				}
			}
			b.setOrientation(orient);
		}
	}

	/**
	 * Right for a point on side 1 of a1->a2 (the side Bond draws for Orient_Right), else Left;
	 * Center on the line.
	 */
	private static int sideOf(Atom a1, Atom a2, double px, double py) {
		double d = side(a1, a2, px, py);
		if (d > 1e-9) {
			return Bond.Orient_Right;
		} else if (d < -1e-9) {
			return Bond.Orient_Left;
		}
		return Bond.Orient_Center;
	}

	private static double side(Atom a1, Atom a2, double px, double py) {
		// A bond of zero length gives 0, which makes it Center.
		double len = Math.sqrt((a2.x - a1.x) * (a2.x - a1.x) + (a2.y - a1.y) * (a2.y - a1.y));
		if (len == 0) {
			return 0;
		}
		// This is the signed distance of the point from the line a1->a2.
		return ((px - a1.x) * (a1.y - a2.y) + (py - a1.y) * (a2.x - a1.x)) / len;
	}

	/**
	 * Sum of the signs of the sides of the neighbours of 'at' other than the bond partner.
	 */
	private static double sideSum(Atom a1, Atom a2, Atom at) {
		double sum = 0;
		for (int i = 0; i < at.numBond(); i++) {
			Atom n = at.getBond(i).pairAtom(at);
			if (n == null || n == a1 || n == a2) {
				continue;
			}
			// signum makes each substituent count once, however far away it is.
			sum += Math.signum(side(a1, a2, n.x, n.y));
		}
		return sum;
	}

	/**
	 * Atoms of the shortest path from atom1 to atom2 that avoids b (a ring), or null.
	 */
	private Vector ringPath(Bond b) {
		Atom start = b.getAtom1();
		Atom goal = b.getAtom2();
		if (start == null || goal == null) {
			return null;
		}
		Hashtable from = new Hashtable();
		Vector queue = new Vector();
		queue.addElement(start);
		// from maps each atom reached to its predecessor. start maps to itself, so a non-null
		// entry means the atom was visited.
		from.put(start, start);
		for (int q = 0; q < queue.size(); q++) {
			Atom a = (Atom) queue.elementAt(q);
			if (a == goal) {
				Vector path = new Vector();
				// The path is collected from goal back to start.
				for (Atom p = goal; p != start; p = (Atom) from.get(p)) {
					path.addElement(p);
				}
				path.addElement(start);
				return path;
			}
			for (int i = 0; i < a.numBond(); i++) {
				Bond c = a.getBond(i);
				Atom n = c.pairAtom(a);
				// Skipping b forces the path to go round a ring. Atoms of other molecules are
				// never entered. Breadth-first search gives the path with the fewest atoms.
				if (c == b || n == null || from.get(n) != null || !atoms.contains(n)) {
					continue;
				}
				from.put(n, a);
				queue.addElement(n);
			}
		}
		return null;
	}

	/**
	 * After reading KCF (coordinates floored to 0.1): evens out the bond lengths to their median,
	 * keeping the scale of the drawing, and places the double bonds.
	 */
	public void doFixedLength() {
		Vector lens = new Vector();
		for (int i = 0; i < bonds.size(); i++) {
			double l = ((Bond) bonds.elementAt(i)).length();
			// Bonds of zero length cannot be rescaled, so they are left out of the median.
			if (l > 1e-6) {
				lens.addElement(new Double(l));
			}
		}
		if (lens.size() > 0) {
			java.util.Collections.sort(lens);
			// This takes the upper median: with 4 lengths it is the one at index 2.
			double target = ((Double) lens.elementAt(lens.size() / 2)).doubleValue();
			for (int it = 0; it < 100; it++) {
				double worst = 0;
				for (int i = 0; i < bonds.size(); i++) {
					Bond b = (Bond) bonds.elementAt(i);
					Atom a1 = b.getAtom1();
					Atom a2 = b.getAtom2();
					double dx = a2.x - a1.x, dy = a2.y - a1.y;
					double l = Math.sqrt(dx * dx + dy * dy);
					if (l < 1e-6) {
						continue;
					}
					// Each end moves half of the excess. For a bond along x with l 1.2 and target
					// 1.0, f is 0.083, each end moves 0.1, and the new length is 1.0.
					double f = (l - target) / (2 * l);
					worst = Math.max(worst, Math.abs(l - target));
					a1.x += dx * f;
					a1.y += dy * f;
					a2.x -= dx * f;
					a2.y -= dy * f;
				}
				// Bonds that share atoms pull against each other, so passes repeat until every
				// bond is within 0.1% of target, or 100 passes have run.
				if (worst < target * 1e-3) {
					break;
				}
			}
		}
		setRecalc();
		// Runs after the lengths are fixed, because the double-bond sides depend on atom
		// positions.
		setDBond();
	}

	//===========================================================================
	// ChemConteiner overrides: selection

	public void select(boolean flag) {
		super.select(flag);
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).select(flag);
		}
		for (int i = 0; i < bonds.size(); i++) {
			((Bond) bonds.elementAt(i)).select(flag);
		}
	}

	/**
	 * Atoms and bonds go into (or out of) mode.selected; the molecule itself does not.
	 */
	public void select(boolean flag, EditMode mode) {
		// The plain super.select is called, so the molecule itself never enters mode.selected.
		super.select(flag);
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).select(flag, mode);
		}
		for (int i = 0; i < bonds.size(); i++) {
			((Bond) bonds.elementAt(i)).select(flag, mode);
		}
	}

	public void select_reverse() {
		super.select_reverse();
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).select_reverse();
		}
		for (int i = 0; i < bonds.size(); i++) {
			((Bond) bonds.elementAt(i)).select_reverse();
		}
	}

	public void select_reverse(EditMode mode) {
		super.select_reverse();
		for (int i = 0; i < atoms.size(); i++) {
			((Atom) atoms.elementAt(i)).select_reverse(mode);
		}
		for (int i = 0; i < bonds.size(); i++) {
			((Bond) bonds.elementAt(i)).select_reverse(mode);
		}
	}

	public void register(EditMode mode) {
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			if (a.isSelect() && !mode.selected.contains(a)) {
				mode.selected.addElement(a);
			}
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			if (b.isSelect() && !mode.selected.contains(b)) {
				mode.selected.addElement(b);
			}
		}
	}

	/**
	 * Rectangle (x, y, width, height) in pixels; select = toggle instead of set.
	 */
	public void selectItems(int x, int y, int width, int height, double scale, EditMode mode, boolean select, boolean checkHiddenness) {
		// A negative width or height is normalised, so the rectangle can be dragged in any
		// direction.
		int x1 = Math.min(x, x + width), x2 = Math.max(x, x + width);
		int y1 = Math.min(y, y + height), y2 = Math.max(y, y + height);
		useScale(scale);
		Vector hit = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			int ax = a.DX(scale), ay = a.DY(scale);
			if (ax >= x1 && ax <= x2 && ay >= y1 && ay <= y2) {
				hit.addElement(a);
			}
		}
		pickAtoms(hit, mode, select, checkHiddenness);
	}

	/**
	 * Lasso: items holds the vertices as Dimension (or Point).
	 */
	public void selectItems(Vector items, double scale, EditMode mode, boolean select, boolean checkHiddenness) {
		useScale(scale);
		Polygon po = new Polygon();
		// Vertices of any other type are ignored.
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (o instanceof Dimension) {
				po.addPoint(((Dimension) o).width, ((Dimension) o).height);
			} else if (o instanceof Point) {
				po.addPoint(((Point) o).x, ((Point) o).y);
			}
		}
		Vector hit = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			if (po.contains(a.DX(scale), a.DY(scale))) {
				hit.addElement(a);
			}
		}
		pickAtoms(hit, mode, select, checkHiddenness);
	}

	/**
	 * Selects (or toggles) the visible atoms among hit; then a bond touching them is selected
	 * exactly when both its atoms are. Without checkHiddenness (group atoms not drawn) a group
	 * atom follows its grouped atoms: selected when all of them are.
	 */
	private void pickAtoms(Vector hit, EditMode mode, boolean toggle, boolean checkHiddenness) {
		for (int i = 0; i < hit.size(); i++) {
			Atom a = (Atom) hit.elementAt(i);
			// With checkHiddenness, atoms hidden inside a group are skipped. Without it, the group
			// atoms themselves are skipped.
			if (checkHiddenness ? !a.isNonGroupedAtom() : a.isExpress_group()) {
				continue;
			}
			if (toggle) {
				a.select_reverse(mode);
			} else {
				a.select(true, mode);
			}
		}
		if (!checkHiddenness) {
			for (int i = 0; i < atoms.size(); i++) {
				Atom e = (Atom) atoms.elementAt(i);
				if (!e.isExpress_group() || e.getGroupAtomSize() == 0) {
					continue;
				}
				boolean touched = false, all = true;
				for (int j = 0; j < e.getGroupAtomSize(); j++) {
					touched |= hit.contains(e.getGroupAtom(j));
					all &= e.getGroupAtom(j).isSelect();
				}
				// Only group atoms whose members were hit are changed; other groups keep their
				// selection.
				if (touched && e.isSelect() != all) {
					e.select(all, mode);
				}
			}
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			// Only bonds touching a hit atom are updated, so selections outside the area stay as
			// they are.
			if (!hit.contains(b.getAtom1()) && !hit.contains(b.getAtom2())) {
				continue;
			}
			boolean both = b.getAtom1().isSelect() && b.getAtom2().isSelect();
			if (b.isSelect() != both) {
				b.select(both, mode);
			}
		}
	}

	/**
	 * Selects (or unselects) every atom and bond; in shrink mode the atoms hidden in groups are
	 * left out.
	 */
	public void selectAllItems(EditMode mode, boolean selection) {
		super.select(selection);
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			// The skip applies only when selecting, so deselecting always clears every atom.
			if (selection && mode.isShrinkMode() && !a.isNonGroupedAtom()) {
				continue;
			}
			a.select(selection, mode);
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			// Bonds follow their atoms: a bond is selected only when both of its ends are.
			b.select(selection && b.getAtom1().isSelect() && b.getAtom2().isSelect(), mode);
		}
	}

	//===========================================================================
	// ChemConteiner overrides: hit tests (pixels)

	public Atom nearAtom(int x, int y, double scale, int radius) {
		return nearAtom(x, y, scale, radius, false);
	}

	/**
	 * The nearest atom within radius pixels of (x, y). Atoms not drawn are skipped: hidden group
	 * members with checkHiddenness (shrink mode), group atoms without it.
	 */
	public Atom nearAtom(int x, int y, double scale, int radius, boolean checkHiddenness) {
		useScale(scale);
		Atom best = null;
		// Squares are taken in long to avoid int overflow. Because the test is <=, a tie goes to
		// the later atom.
		long bestD = (long) radius * radius;
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			if (checkHiddenness ? !a.isNonGroupedAtom() : a.isExpress_group()) {
				continue;
			}
			long dx = a.DX(scale) - x, dy = a.DY(scale) - y;
			long d = dx * dx + dy * dy;
			if (d <= bestD) {
				bestD = d;
				best = a;
			}
		}
		return best;
	}

	public Bond nearBond(int x, int y, double scale, int radius) {
		return nearBond(x, y, scale, radius, false);
	}

	/**
	 * The nearest bond within radius pixels of (x, y); with checkHiddenness, bonds inside a
	 * shrunk group are skipped.
	 */
	public Bond nearBond(int x, int y, double scale, int radius, boolean checkHiddenness) {
		useScale(scale);
		Bond best = null;
		double bestD = (double) radius * radius;
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			if (checkHiddenness ? !b.isNonGroupedBond() : (b.getAtom1().isExpress_group() || b.getAtom2().isExpress_group())) {
				continue;
			}
			double x1 = b.getAtom1().DX(scale), y1 = b.getAtom1().DY(scale);
			double x2 = b.getAtom2().DX(scale), y2 = b.getAtom2().DY(scale);
			double vx = x2 - x1, vy = y2 - y1;
			double l2 = vx * vx + vy * vy;
			// t is clamped to the segment, so distance is measured to the nearer end. A
			// zero-length bond is measured to its atom.
			double t = (l2 == 0) ? 0 : Math.max(0, Math.min(1, ((x - x1) * vx + (y - y1) * vy) / l2));
			double px = x1 + t * vx - x, py = y1 + t * vy - y;
			double d = px * px + py * py;
			if (d <= bestD) {
				bestD = d;
				best = b;
			}
		}
		return best;
	}

	/**
	 * The atom within 'near' pixels of (x, y) at the last display scale used, else null.
	 */
	public ChemObject nearChemObject(int x, int y, int near) {
		return nearAtom(x, y, dispscale, near);
	}

	public void rescale(double scale) {
		useScale(scale);
		setRecalc();
	}

	/**
	 * In-coordinate box of the atoms {xmin, ymin, xmax, ymax}; null when empty.
	 */
	public double[] moleculeRange() {
		if (atoms.size() == 0) {
			return null;
		}
		Atom a = (Atom) atoms.elementAt(0);
		double[] r = { a.x, a.y, a.x, a.y };
		for (int i = 1; i < atoms.size(); i++) {
			a = (Atom) atoms.elementAt(i);
			r[0] = Math.min(r[0], a.x);
			r[1] = Math.min(r[1], a.y);
			r[2] = Math.max(r[2], a.x);
			r[3] = Math.max(r[3], a.y);
		}
		return r;
	}

	//===========================================================================
	// refine

	/**
	 * Takes in the molecules that bonds or functional groups connect to this one, then moves every
	 * fragment not connected to atom 1 into a new Molecule of the parent Reaction (same origin
	 * and category). An empty molecule removes itself from its Reaction and returns false.
	 */
	public boolean refine() {
		if (atoms.size() == 0) {
			// A negative getObjectNo means the Reaction does not list this molecule.
			if (parent instanceof Reaction && ((Reaction) parent).getObjectNo(this) >= 0) {
				((Reaction) parent).delObject(this);
				return false;
			}
			return true;
		}
		// Merge first, so the fragments are computed over the complete connected set.
		mergeConnected();

		// bonds to atoms no longer here are dropped
		for (int i = bonds.size() - 1; i >= 0; i--) {
			Bond b = (Bond) bonds.elementAt(i);
			if (!atoms.contains(b.getAtom1()) || !atoms.contains(b.getAtom2())) {
				deleteBond(b);
			}
		}

		// fragments by union-find over bonds and group links
		int n = atoms.size();
		int[] root = new int[n];
		for (int i = 0; i < n; i++) {
			root[i] = i;
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			// An index of -1, for an atom not here, is ignored by union.
			union(root, atoms.indexOf(b.getAtom1()), atoms.indexOf(b.getAtom2()));
		}
		for (int i = 0; i < n; i++) {
			Atom e = (Atom) atoms.elementAt(i);
			if (!e.isExpress_group()) {
				continue;
			}
			for (int j = 0; j < e.getGroupAtomSize(); j++) {
				union(root, i, atoms.indexOf(e.getGroupAtom(j)));
			}
			for (int j = 0; j < e.getGroupPartnerSize(); j++) {
				union(root, i, atoms.indexOf(e.getGroupPartner(j)));
			}
		}
		// union always makes the smaller index the root, so this is the fragment of atom 1, which
		// stays here.
		int first = find(root, 0);
		Hashtable parts = new Hashtable();
		Vector order = new Vector();
		for (int i = 0; i < n; i++) {
			Integer r = new Integer(find(root, i));
			if (r.intValue() == first) {
				continue;
			}
			Molecule m = (Molecule) parts.get(r);
			if (m == null) {
				m = new Molecule();
				m.displayX = displayX;
				m.displayY = displayY;
				m.dispscale = dispscale;
				m.parent = parent;
				parts.put(r, m);
				order.addElement(m);
			}
			m.atoms.addElement(atoms.elementAt(i));
		}
		if (order.size() == 0) {
			return true;
		}
		int category = 0;
		if (parent instanceof Reaction) {
			int no = ((Reaction) parent).getObjectNo(this);
			if (no >= 0) {
				category = ((Reaction) parent).getCategory(no);
			}
		}
		for (int k = 0; k < order.size(); k++) {
			Molecule m = (Molecule) order.elementAt(k);
			for (int i = 0; i < m.atoms.size(); i++) {
				Atom a = (Atom) m.atoms.elementAt(i);
				atoms.removeElement(a);
				a.setMol(m);
				a.setRecalc(true);
			}
			for (int i = bonds.size() - 1; i >= 0; i--) {
				Bond b = (Bond) bonds.elementAt(i);
				// Both atoms of a bond lie in the same fragment, so checking atom1 is enough.
				if (b.getAtom1().getMol() == m) {
					bonds.removeElementAt(i);
					// Inserting at 0 while walking backwards keeps the original bond order.
					m.bonds.insertElementAt(b, 0);
					b.setMol(m);
					b.setRecalc(true);
				}
			}
			if (parent instanceof Reaction) {
				((Reaction) parent).addObject(m, category);
			}
		}
		return true;
	}

	private static int find(int[] root, int i) {
		while (root[i] != i) {
			// Path halving keeps later lookups short.
			root[i] = root[root[i]];
			i = root[i];
		}
		return i;
	}

	private static void union(int[] root, int i, int j) {
		if (i < 0 || j < 0) {
			return;
		}
		int a = find(root, i), b = find(root, j);
		if (a != b) {
			// The smaller index becomes the root, so atom 0 is always the root of its own
			// fragment.
			root[Math.max(a, b)] = Math.min(a, b);
		}
	}

	/**
	 * Takes in every molecule holding an atom or bond that is bonded or group-linked to an atom
	 * here, and adds bonds of our atoms missing from the list.
	 */
	private void mergeConnected() {
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			for (int j = 0; j < a.numBond(); j++) {
				Bond b = a.getBond(j);
				Atom p = b.pairAtom(a);
				// absorb makes atoms longer while this loop runs. The size is re-read on each
				// pass, so absorbed atoms are visited too.
				if (p != null && p.getMol() != this && p.getMol() != null) {
					absorb(p.getMol());
				}
				if (p != null && !atoms.contains(p) && (p.getMol() == this || p.getMol() == null)) {
					// an atom bonded here but never added
					addAtom(p);
				}
				if (b.getMol() != this && b.getMol() != null) {
					absorb(b.getMol());
				}
				if (p != null && atoms.contains(p) && !bonds.contains(b)) {
					addBond(b);
				}
			}
			if (a.isExpress_group()) {
				for (int j = 0; j < a.getGroupAtomSize(); j++) {
					Molecule m = a.getGroupAtom(j).getMol();
					if (m != this && m != null) {
						absorb(m);
					}
				}
				for (int j = 0; j < a.getGroupPartnerSize(); j++) {
					Molecule m = a.getGroupPartner(j).getMol();
					if (m != this && m != null) {
						absorb(m);
					}
				}
			}
		}
	}

	/**
	 * Moves all atoms, bonds and brackets of m here (keeping their screen position) and removes
	 * m from its Reaction.
	 */
	private void absorb(Molecule m) {
		if (m == this) {
			return;
		}
		// With m's origin at 120, this origin at 100 and scale 2, dx is 10, which keeps the atoms
		// where they were on screen.
		double dx = (m.displayX - displayX) / dispscale;
		double dy = (m.displayY - displayY) / dispscale;
		for (int i = 0; i < m.atoms.size(); i++) {
			Atom a = (Atom) m.atoms.elementAt(i);
			a.x += dx;
			a.y += dy;
			a.setMol(this);
			a.setRecalc(true);
			if (!atoms.contains(a)) {
				atoms.addElement(a);
			}
		}
		for (int i = 0; i < m.bonds.size(); i++) {
			Bond b = (Bond) m.bonds.elementAt(i);
			b.setMol(this);
			b.setRecalc(true);
			if (!bonds.contains(b)) {
				bonds.addElement(b);
			}
		}
		for (int i = 0; i < m.brackets.size(); i++) {
			addBracket((Bracket) m.brackets.elementAt(i));
		}
		// Emptied, m no longer claims the moved items before it is removed from its Reaction.
		m.atoms.removeAllElements();
		m.bonds.removeAllElements();
		m.brackets.removeAllElements();
		if (m.parent instanceof Reaction) {
			((Reaction) m.parent).delObject(m);
		}
	}
}
