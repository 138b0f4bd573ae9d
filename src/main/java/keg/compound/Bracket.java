package keg.compound;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.math.VecMath2D;
import keg.common.util.DEBTutil;

/**
 * A pair of square brackets (an MDL Sgroup). Each side is a segment (x1,y1)-(x2,y2) in bond-length
 * units relative to the origin (displayX, displayY), y pointing down, drawn as
 * origin + coordinate * scale with a short tick at both ends pointing into the bracket.
 */
public class Bracket extends ChemObject {

	/**
	 * Tick length in bond-length units (at most a third of the side).
	 */
	static final double TICK = 0.3;

	Reaction reaction = null;

	/**
	 * Molecule the Sgroup is attached to (MOL reading or Reaction.setOverlapedBracket), else null.
	 */
	Molecule mol = null;

	String type = "";
	String label = "";
	String connectivity = "";

	/**
	 * side[1], side[2] = {x1, y1, x2, y2}; side[0] is unused.
	 */
	double[][] side = new double[3][4];

	/**
	 * 0 = whole bracket, 1 or 2 = only that side (meaningful while selected).
	 */
	int sideSel = 0;

	/**
	 * Last display scale seen, used where no scale is passed (toKCFStrings).
	 */
	double lastScale = 1.0;

	Vector atoms = new Vector();    // SAL
	Vector bonds = new Vector();    // SBL
	Vector partners = new Vector(); // SPA

	public Bracket() {
	}

	/**
	 * Sgroup of a molecule (MOL reading): origin of the molecule, no geometry yet.
	 */
	public Bracket(Molecule m) {
		mol = m;
		if (m != null) {
			// The origin is shared with the molecule, so getSideMOL with that molecule's origin
			// adds no shift.
			Dimension d = m.get0point();
			displayX = d.width;
			displayY = d.height;
		}
	}

	/**
	 * Bracket drawn around the pixel rectangle (x1,y1)-(x2,y2): an SRU with label "n".
	 */
	public Bracket(Reaction r, int x1, int y1, int x2, int y2, double scale) {
		reaction = r;
		type = "SRU";
		label = "n";
		if (r != null) {
			Dimension d = r.getCoordinate();
			displayX = d.width;
			displayY = d.height;
		}
		// The origin must be set first, because setBracket measures the sides from it.
		setBracket(x1, y1, x2, y2, scale);
	}

	/**
	 * Reads the three KCF lines written by toKCFStrings:
	 * "BRACKET     1  x1 y1 x2 y2", "            1  x1 y1 x2 y2", "            1  label".
	 * Coordinates are y-up as in the KCF atom block. Tokens starting with '#' are ignored.
	 */
	public Bracket(Reaction r, String line1, String line2, String line3) {
		reaction = r;
		type = "SRU";
		readSide(1, line1);
		readSide(2, line2);
		Vector t = tokens(line3);
		StringBuffer buf = new StringBuffer();
		// Token 0 is the bracket number; the rest, joined by single spaces, is the label. "1  n"
		// gives label "n".
		for (int i = 1; i < t.size(); i++) {
			if (buf.length() > 0)
				buf.append(' ');
			buf.append((String) t.elementAt(i));
		}
		label = buf.toString();
	}

	private static Vector tokens(String line) {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(line);
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			// BRACKET is skipped only as the first token, so a later one stays part of the label.
			if (s.equals("BRACKET") && v.size() == 0)
				continue;
			// A '#' token is dropped anywhere on the line, including inside a label.
			if (s.startsWith("#"))
				continue;
			v.addElement(s);
		}
		return v;
	}

	private void readSide(int s, String line) {
		Vector t = tokens(line);
		// Needs the number and four coordinates; any further tokens are ignored.
		if (t.size() < 5)
			throw new IllegalArgumentException("Format error in BRACKET line: " + line);
		for (int i = 0; i < 4; i++) {
			double v = Double.parseDouble((String) t.elementAt(i + 1));
			// Odd indexes are y and are negated from y-up to y-down: "1 0.5 1.2 0.5 -0.8" gives
			// {0.5, -1.2, 0.5, 0.8}.
			side[s][i] = (i % 2 == 1) ? -v : v;
		}
	}

	/**
	 * Three KCF lines; the first carries the BRACKET tag when no == bracketcntr. Coordinates are
	 * written in the frame of the molecule the bracket belongs to (see frameOrigin), y up.
	 */
	public String[] toKCFStrings(int no, boolean coordScaleAmbiguity, int bracketcntr) {
		Dimension ref = frameOrigin();
		// Shift from our origin to the frame's origin, in units: displayX 120, frame x 100 and
		// lastScale 20 give ox = 1.0.
		double ox = (displayX - ref.width) / lastScale;
		double oy = (displayY - ref.height) / lastScale;
		String[] l = new String[3];
		for (int s = 1; s <= 2; s++) {
			// Only the first line of bracket number bracketcntr carries the tag.
			StringBuffer buf = new StringBuffer((s == 1 && no == bracketcntr) ? "BRACKET" : "");
			// Padding to 12 columns keeps the number in the same column whether or not the
			// 7-character tag is present.
			pack(buf);
			buf.append(DEBTutil.printf(no, "-3")).append(' ');
			buf.append(DEBTutil.printf(side[s][0] + ox, "4.4")).append(' ');
			// y is negated back to y-up, the inverse of readSide.
			buf.append(DEBTutil.printf(-(side[s][1] + oy), "4.4")).append(' ');
			buf.append(DEBTutil.printf(side[s][2] + ox, "4.4")).append(' ');
			buf.append(DEBTutil.printf(-(side[s][3] + oy), "4.4"));
			l[s - 1] = buf.toString();
		}
		StringBuffer buf = new StringBuffer();
		pack(buf);
		buf.append(DEBTutil.printf(no, "-3")).append(' ');
		buf.append(label);
		l[2] = buf.toString();
		return l;
	}

	private static void pack(StringBuffer buf) {
		while (buf.length() < 12)
			buf.append(' ');
	}

	/**
	 * Origin of the molecule whose atom frame the bracket is written in: the attached molecule,
	 * else the molecule of the reaction with most atoms inside, else the first one, else our own.
	 */
	Dimension frameOrigin() {
		if (mol != null)
			return mol.get0point();
		Molecule best = null;
		int bestN = -1;
		if (reaction != null) {
			// Atoms are counted in pixels at lastScale, the same scale as the polygon.
			Polygon p = getPolygon(lastScale);
			for (int i = 0; i < reaction.objectNum(); i++) {
				if (!(reaction.getObject(i) instanceof Molecule))
					continue;
				Molecule m = (Molecule) reaction.getObject(i);
				int n = 0;
				for (int j = 1; j <= m.getAtomNum(); j++) {
					Atom a = m.getAtom(j);
					if (p.contains(a.DX(lastScale), a.DY(lastScale)))
						n++;
				}
				// A strict > keeps the earlier molecule on a tie. Because bestN starts at -1, a
				// molecule with no atom inside can still be chosen.
				if (n > bestN) {
					bestN = n;
					best = m;
				}
			}
		}
		// Without any molecule, our own origin is used and the shift in toKCFStrings is 0.
		return (best != null) ? best.get0point() : new Dimension(displayX, displayY);
	}

	//===========================================================================
	// geometry

	/**
	 * Sets both sides so that the bracket encloses the pixel rectangle (x1,y1)-(x2,y2): side 1 on
	 * the left edge, side 2 on the right edge, both from top to bottom.
	 */
	public void setBracket(int x1, int y1, int x2, int y2, double scale) {
		lastScale = scale;
		// Corner order does not matter: x1 140, x2 100, displayX 80 and scale 20 give l = 1.0 and
		// r = 3.0.
		double l = (Math.min(x1, x2) - displayX) / scale;
		double r = (Math.max(x1, x2) - displayX) / scale;
		double t = (Math.min(y1, y2) - displayY) / scale;
		double b = (Math.max(y1, y2) - displayY) / scale;
		setSide(1, l, t, l, b);
		setSide(2, r, t, r, b);
	}

	/**
	 * Sets side s (1 or 2) in bond-length units relative to the origin, y down.
	 */
	public void setSide(int s, double x1, double y1, double x2, double y2) {
		// Any other side number is ignored.
		if (s < 1 || s > 2)
			return;
		side[s][0] = x1;
		side[s][1] = y1;
		side[s][2] = x2;
		side[s][3] = y2;
	}

	/**
	 * Copy of side s as {x1, y1, x2, y2}, relative to the origin, y down.
	 */
	public double[] getSide(int s) {
		// Any s other than 2 gives side 1. The copy lets callers change it without touching the
		// bracket.
		return side[(s == 2) ? 2 : 1].clone();
	}

	/**
	 * Side s in MOL units: relative to the pixel origin o (e.g. a molecule's 0point), y up.
	 */
	public double[] getSideMOL(int s, Dimension o, double scale) {
		double[] p = getSide(s);
		double ox = (displayX - o.width) / scale;
		double oy = (displayY - o.height) / scale;
		// y is negated to y-up: side y 1.0 with oy 0 gives -1.0.
		return new double[] { p[0] + ox, -(p[1] + oy), p[2] + ox, -(p[3] + oy) };
	}

	public Dimension get0point() {
		return new Dimension(displayX, displayY);
	}

	/**
	 * Moves the origin; the geometry follows it on screen.
	 */
	public void set0point(int x, int y) {
		displayX = x;
		displayY = y;
	}

	/**
	 * New origin d, same position on screen.
	 */
	public void reset0point(Dimension d, double scale) {
		lastScale = scale;
		// Shifting every coordinate by old minus new origin keeps the pixels fixed: an origin
		// moving from 100 to 80 at scale 20 adds 1.0 to each x.
		double dx = (displayX - d.width) / scale;
		double dy = (displayY - d.height) / scale;
		for (int s = 1; s <= 2; s++) {
			side[s][0] += dx;
			side[s][1] += dy;
			side[s][2] += dx;
			side[s][3] += dy;
		}
		displayX = d.width;
		displayY = d.height;
	}

	/**
	 * Pixel move (+dy = down, as Atom.moveInternal). When only one side is selected, only that side
	 * moves.
	 */
	public void moveInternal(int dx, int dy, double scale) {
		lastScale = scale;
		for (int s = 1; s <= 2; s++) {
			// The side selection counts only while the bracket is selected.
			if (isSelect() && sideSel != 0 && sideSel != s)
				continue;
			side[s][0] += dx / scale;
			side[s][1] += dy / scale;
			side[s][2] += dx / scale;
			side[s][3] += dy / scale;
		}
	}

	/**
	 * Rotates about the pixel point (ax,ay) like Atom.rotate (by -th, y down).
	 */
	public void rotate(int ax, int ay, double th) {
		double c = Math.cos(-th), sn = Math.sin(-th);
		// The pivot is converted with lastScale, because no scale is passed.
		double cx = (ax - displayX) / lastScale, cy = (ay - displayY) / lastScale;
		for (int s = 1; s <= 2; s++) {
			for (int k = 0; k < 4; k += 2) {
				double x = side[s][k] - cx, y = side[s][k + 1] - cy;
				side[s][k] = x * c - y * sn + cx;
				side[s][k + 1] = x * sn + y * c + cy;
			}
		}
	}

	public int DX(double scale, int s, int pos) {
		return point(scale, s, pos)[0];
	}

	public int DY(double scale, int s, int pos) {
		return point(scale, s, pos)[1];
	}

	/**
	 * Pixel point pos (1..4: tick end, corner, corner, tick end) of side s (1..2). Any other side
	 * gives the label anchor: just right of the lower end of the right-hand side.
	 */
	private int[] point(double scale, int s, int pos) {
		lastScale = scale;
		if (s != 1 && s != 2) {
			// The side further right carries the label, side 2 on a tie. The anchor is 3 pixels
			// right of it.
			int r = (mid(2)[0] >= mid(1)[0]) ? 2 : 1;
			double x = Math.max(side[r][0], side[r][2]);
			// The larger y is the lower end, because y points down.
			double y = Math.max(side[r][1], side[r][3]);
			return new int[] { displayX + (int) Math.round(x * scale) + 3, displayY + (int) Math.round(y * scale) };
		}
		double[] p = side[s];
		double x, y;
		// Positions 1 and 2 use the first end and 3 and 4 the second; 1 and 4 are moved by the
		// tick.
		if (pos <= 2) {
			x = p[0];
			y = p[1];
		} else {
			x = p[2];
			y = p[3];
		}
		if (pos == 1 || pos == 4) {
			double[] t = tick(s);
			x += t[0];
			y += t[1];
		}
		return new int[] { displayX + (int) Math.round(x * scale), displayY + (int) Math.round(y * scale) };
	}

	private double[] mid(int s) {
		return new double[] { (side[s][0] + side[s][2]) / 2, (side[s][1] + side[s][3]) / 2 };
	}

	/**
	 * Tick vector of side s in units: normal to the side, towards the other side.
	 */
	private double[] tick(int s) {
		double dx = side[s][2] - side[s][0];
		double dy = side[s][3] - side[s][1];
		double len = Math.sqrt(dx * dx + dy * dy);
		// A zero-length side has no direction, so it gets no tick and avoids a division by zero.
		if (len == 0)
			return new double[] { 0, 0 };
		double nx = -dy / len, ny = dx / len;
		double[] m = mid(s), o = mid(3 - s);
		// The sign of the dot product with the way to the other side's middle picks the normal.
		// Example: side 1 runs from (0,0) to (0,2) and side 2 is at x = 3, so n = (-1,0) is
		// flipped to give a tick of (0.3,0).
		double dot = nx * (o[0] - m[0]) + ny * (o[1] - m[1]);
		// coincident sides: side 1 ticks to the right, side 2 to the left
		if (dot < 0 || (dot == 0 && ((s == 1) ? nx < 0 : nx > 0))) {
			nx = -nx;
			ny = -ny;
		}
		// A short side of length 0.6 gets a tick of 0.2.
		double t = Math.min(TICK, len / 3);
		return new double[] { nx * t, ny * t };
	}

	/**
	 * Pixel bounding box of both sides and the label anchor (a new object).
	 */
	public Rectangle getRect(double scale) {
		// Starts at a real corner rather than (0,0), so the box does not reach the origin.
		Rectangle r = new Rectangle(DX(scale, 1, 2), DY(scale, 1, 2), 0, 0);
		for (int s = 1; s <= 2; s++)
			for (int pos = 1; pos <= 4; pos++)
				r.add(DX(scale, s, pos), DY(scale, s, pos));
		r.add(DX(scale, 0, 0), DY(scale, 0, 0));
		return r;
	}

	/**
	 * Pixel area between the two sides (the quadrilateral of their end points).
	 */
	public Polygon getPolygon(double scale) {
		int[] x = new int[4], y = new int[4];
		x[0] = DX(scale, 1, 2);
		y[0] = DY(scale, 1, 2);
		x[1] = DX(scale, 1, 3);
		y[1] = DY(scale, 1, 3);
		x[2] = DX(scale, 2, 3);
		y[2] = DY(scale, 2, 3);
		x[3] = DX(scale, 2, 2);
		y[3] = DY(scale, 2, 2);
		// The same corners with side 2's ends swapped, for a side 2 that runs the other way to
		// side 1.
		int[] x2 = { x[0], x[1], x[3], x[2] }, y2 = { y[0], y[1], y[3], y[2] };
		// the ordering that does not cross itself encloses the larger area
		if (Math.abs(area(x2, y2)) > Math.abs(area(x, y)))
			return new Polygon(x2, y2, 4);
		return new Polygon(x, y, 4);
	}

	private static double area(int[] x, int[] y) {
		double a = 0;
		for (int i = 0; i < x.length; i++) {
			int j = (i + 1) % x.length;
			a += (double) x[i] * y[j] - (double) x[j] * y[i];
		}
		// Shoelace formula; the sign depends on the winding, so callers compare absolute values.
		return a / 2;
	}

	/**
	 * True if the atom's display position lies between the two sides.
	 */
	public boolean contains(Atom a, double scale) {
		return getPolygon(scale).contains(a.DX(scale), a.DY(scale));
	}

	/**
	 * Side (1 or 2) whose segment the bond crosses, else 0.
	 */
	public int crossSide(Bond b, double scale) {
		int ax = b.getAtom1().DX(scale), ay = b.getAtom1().DY(scale);
		int bx = b.getAtom2().DX(scale), by = b.getAtom2().DY(scale);
		for (int s = 1; s <= 2; s++) {
			// Only the segment between the corners counts, not the ticks.
			if (intersect(ax, ay, bx, by, DX(scale, s, 2), DY(scale, s, 2), DX(scale, s, 3), DY(scale, s, 3)))
				return s;
		}
		return 0;
	}

	private static boolean intersect(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
		double d1 = cross(cx, cy, dx, dy, ax, ay), d2 = cross(cx, cy, dx, dy, bx, by);
		double d3 = cross(ax, ay, bx, by, cx, cy), d4 = cross(ax, ay, bx, by, dx, dy);
		// Strict signs: a bond that only touches a side or lies along it does not cross it.
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static double cross(double ax, double ay, double bx, double by, double px, double py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	/**
	 * Side (1 or 2) whose drawn polyline is within radius pixels of (x,y), else 0.
	 */
	public int nearSide(int x, int y, double scale, int radius) {
		for (int s = 1; s <= 2; s++) {
			// Three segments per side: tick, side and tick.
			for (int pos = 1; pos < 4; pos++) {
				int x1 = DX(scale, s, pos), y1 = DY(scale, s, pos);
				int x2 = DX(scale, s, pos + 1), y2 = DY(scale, s, pos + 1);
				if ((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y) <= radius * radius
						|| VecMath2D.isNear(x1, y1, x2, y2, x, y, radius))
					return s;
			}
		}
		return 0;
	}

	public Bracket nearBracket(int x, int y, double scale, int radius) {
		return (nearSide(x, y, scale, radius) != 0) ? this : null;
	}

	//===========================================================================
	// selection

	public void select(boolean sel) {
		// Any plain selection change also drops a single-side selection.
		sideSel = 0;
		super.select(sel);
	}

	public void select(boolean sel, EditMode p) {
		sideSel = 0;
		super.select(sel, p);
	}

	public void select_reverse() {
		sideSel = 0;
		super.select_reverse();
	}

	public void select_reverse(EditMode p) {
		sideSel = 0;
		super.select_reverse(p);
	}

	/**
	 * Selects only side s (1 or 2; anything else selects the whole bracket).
	 */
	public void selectSide(int s, EditMode p) {
		super.select(true, p);
		// Set after selecting, because the select overrides here reset sideSel to 0.
		sideSel = (s == 1 || s == 2) ? s : 0;
	}

	public boolean isSelectAll() {
		return isSelect() && sideSel == 0;
	}

	/**
	 * 1 or 2 when only that side is selected, else 0.
	 */
	public int getSelectSide() {
		return isSelect() ? sideSel : 0;
	}

	//===========================================================================
	// Sgroup data

	public void setType(String t) {
		// null is stored as "", so the getters never return null.
		type = (t == null) ? "" : t;
	}

	public String getType() {
		return type;
	}

	public void setLabel(String s) {
		label = (s == null) ? "" : s;
	}

	public String getLabel() {
		return label;
	}

	public void setSgroupConnectivity(String s) {
		connectivity = (s == null) ? "" : s;
	}

	public String getSgroupConnectivity() {
		return connectivity;
	}

	public void setReaction(Reaction r) {
		reaction = r;
	}

	public Reaction getReaction() {
		return reaction;
	}

	/**
	 * Sgroup atoms (SAL), crossing bonds (SBL) and partner atoms (SPA), as found by
	 * Reaction.setOverlapedBracket.
	 */
	public Vector getSgroupAtoms() {
		// The live lists, not copies; clearSgroup empties them in place.
		return atoms;
	}

	public Vector getSgroupBonds() {
		return bonds;
	}

	public Vector getPartnerAtoms() {
		return partners;
	}

	void clearSgroup() {
		atoms.removeAllElements();
		bonds.removeAllElements();
		partners.removeAllElements();
	}

	/**
	 * Deep copy: own geometry and lists (the list elements are shared).
	 */
	public synchronized Object clone() {
		Bracket b = (Bracket) super.clone();
		// super.clone would share the rows, so each row, side[0] included, is copied.
		b.side = new double[3][];
		for (int s = 0; s < 3; s++)
			b.side[s] = side[s].clone();
		b.atoms = new Vector(atoms);
		b.bonds = new Vector(bonds);
		b.partners = new Vector(partners);
		return b;
	}
}
