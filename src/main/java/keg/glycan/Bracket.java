package keg.glycan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.util.DEBTutil;

/**
 * A repeat bracket around part of a glycan. Each side is a line (b?x1,b?y1)-(b?x2,b?y2) in model
 * units relative to the origin (displayX, displayY), with y pointing up as for Unit.x/y. Side 1 is
 * drawn as "[" and side 2 as "]": hooks at both ends point towards the other side. The repeat label
 * is centred on (lx, ly), just outside the lower end of side 2.
 */
public class Bracket extends ChemObject {

	/** Hook length in model units (at least MIN_HOOK pixels). */
	static final double HOOK = 0.5;
	static final int MIN_HOOK = 3;
	/** Gap between side 2 and its label, in model units. */
	static final double LABEL_GAP = 0.3;

	public double b1x1, b1y1, b1x2, b1y2;
	public double b2x1, b2y1, b2x2, b2y2;
	public double lx, ly;

	/** Colours of the label, side 1 and side 2; null means the canvas default. */
	public Color col0 = null;
	public Color col1 = null;
	public Color col2 = null;

	/** Connections crossing side 1 and side 2. */
	Vector connections1 = new Vector();
	Vector connections2 = new Vector();

	private Reaction reaction = null;
	private String label = "n";
	/** 0: a connection crosses the bracket, 1: no crossing (whole glycans are wrapped). */
	private int type = 1;
	private Vector sgroup = new Vector();
	private Vector glycans = new Vector();
	private int sbl1 = 0;
	private int sbl2 = 0;
	/** Label box in pixels, set by the canvas from FontMetrics. */
	private int width = 0, height = 0;
	/** 0: whole bracket, 1 or 2: only that side is selected. */
	private int select_side = 0;
	/** Last display scale seen, to convert between glycan and bracket origins. */
	private int lastScale = 0;

	public Bracket() {
	}

	/**
	 * Reads the three KCF BRACKET lines: "no x1 y1 x2 y2 [#rrggbb]" twice, then "no label [#rrggbb]",
	 * each after a 12-character prefix. A leading "-" on the number marks a selected bracket.
	 */
	public Bracket(Reaction r, String line1, String line2, String line3) throws IllegalFormatException {
		reaction = r;
		try {
			StringTokenizer st = fields(line1);
			String no = st.nextToken();
			if (no.startsWith("-")) select();
			b1x1 = new Double(st.nextToken()).doubleValue();
			b1y1 = new Double(st.nextToken()).doubleValue();
			b1x2 = new Double(st.nextToken()).doubleValue();
			b1y2 = new Double(st.nextToken()).doubleValue();
			col1 = readColor(st);

			st = fields(line2);
			if (!no.equals(st.nextToken())) throw new IllegalFormatException("Format error in BRACKET Block.");
			b2x1 = new Double(st.nextToken()).doubleValue();
			b2y1 = new Double(st.nextToken()).doubleValue();
			b2x2 = new Double(st.nextToken()).doubleValue();
			b2y2 = new Double(st.nextToken()).doubleValue();
			col2 = readColor(st);

			st = fields(line3);
			if (!no.equals(st.nextToken())) throw new IllegalFormatException("Format error in BRACKET Block.");
			setLabel(st.nextToken());
			col0 = readColor(st);
		} catch (RuntimeException e) {
			// bad numbers, missing tokens or short colour tokens
			throw new IllegalFormatException("Format error in BRACKET Block.");
		}
		// A label colour or label read here leaves width at 0 until setSize, so the label centre
		// starts LABEL_GAP from side 2.
		updateLabel();
	}

	private static StringTokenizer fields(String line) throws IllegalFormatException {
		// At least one character must follow the 12-character prefix that toStrings writes
		// ("BRACKET     " or twelve spaces).
		if (line == null || line.length() < 13)
			throw new IllegalFormatException("Format error in BRACKET Block.");
		return new StringTokenizer(line.substring(12));
	}

	private static Color readColor(StringTokenizer st) {
		if (st.hasMoreTokens()) {
			String s = st.nextToken();
			// Only the first six hex digits after "#" are read. A shorter token throws, and the
			// constructor turns that into IllegalFormatException. A token without "#" gives null.
			if (s.startsWith("#"))
				return new Color(Integer.valueOf(s.substring(1, 7), 16).intValue());
		}
		return null;
	}

	public void setReaction(Reaction r) {
		reaction = r;
	}

	public Reaction getReaction() {
		return reaction;
	}

	/**
	 * Spaces become underscores so the label stays one KCF token; "*" stands for an empty label.
	 */
	public void setLabel(String s) {
		if (s == null) s = "";
		// Spaces are replaced before the "*" test, so " *" is not taken for an empty label.
		s = s.replace(' ', '_');
		// This reverses toStrings, which writes "*" for an empty label.
		if (s.equals("*")) s = "";
		label = s;
		updateLabel();
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	//---------------------------------------------------------------------------------
	// crossing connections and repeat unit
	//---------------------------------------------------------------------------------

	/**
	 * Drops connections that left their glycan (or whose glycan left the reaction) and derives the
	 * type from what is left of the accumulated lists.
	 */
	public void computeParentMol() {
		prune(connections1);
		prune(connections2);
		// Type 0 as soon as any connection still crosses either side.
		type = (connections1.size() > 0 || connections2.size() > 0) ? 0 : 1;
	}

	private void prune(Vector v) {
		// The loop walks backwards so that removeElementAt does not skip the element after a
		// removed one.
		for (int i = v.size() - 1; i >= 0; i--) {
			Connection c = (Connection) v.elementAt(i);
			Glycan g = c.getGlycan();
			// A connection number of 0 means the glycan no longer holds c.
			if (g == null || g.getConnectionNo(c) == 0
				|| (reaction != null && reaction.getObjectNo(g) < 0)) {
				v.removeElementAt(i);
			}
		}
	}

	/**
	 * Tests whether the edge unit1-unit2 crosses side 1 and side 2, and updates connections1 and
	 * connections2 to match. An end unit lying exactly on a side does not count as crossing.
	 */
	public boolean confirm_Connection(Connection c) {
		Unit u1 = c.getUnit1();
		Unit u2 = c.getUnit2();
		// A connection missing an end is left out of both lists.
		if (u1 == null || u2 == null) return false;
		double[] p = local(u1);
		double[] q = local(u2);
		boolean x1 = crosses(p[0], p[1], q[0], q[1], b1x1, b1y1, b1x2, b1y2);
		boolean x2 = crosses(p[0], p[1], q[0], q[1], b2x1, b2y1, b2x2, b2y2);
		mark(connections1, c, x1);
		mark(connections2, c, x2);
		return x1 || x2;
	}

	private static void mark(Vector v, Connection c, boolean on) {
		if (on) {
			if (!v.contains(c)) v.addElement(c);
		} else {
			v.removeElement(c);
		}
	}

	/**
	 * Twice the signed area of a, b, p: positive when p lies left of a→b, zero when collinear.
	 */
	private static double orient(double ax, double ay, double bx, double by, double px, double py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	/** Edge p-q crosses side a-b: p and q strictly on opposite sides of a-b, a and b not on the same side of p-q. */
	private static boolean crosses(double px, double py, double qx, double qy,
		double ax, double ay, double bx, double by) {
		double d1 = orient(ax, ay, bx, by, px, py);
		double d2 = orient(ax, ay, bx, by, qx, qy);
		// The strict test means an edge that only ends on a side does not cross it.
		if (!((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))) return false;
		double d3 = orient(px, py, qx, qy, ax, ay);
		double d4 = orient(px, py, qx, qy, bx, by);
		// An end of the side lying on the edge still counts. Example: side (0,0)-(0,2) and edge
		// (-1,1)-(1,1) give d1=2, d2=-2, d3=-2, d4=2, so it crosses.
		return (d3 >= 0 && d4 <= 0) || (d3 <= 0 && d4 >= 0);
	}

	/** A unit's position in this bracket's model frame. */
	private double[] local(Unit u) {
		double x = u.x, y = u.y;
		Glycan g = u.getGlycan();
		if (g != null) {
			Dimension o = g.get0point();
			// The glycan and the bracket may have different pixel origins. The offset is converted
			// to model units with y flipped. Example: glycan origin (120,80), bracket origin
			// (100,100), scale 10: x+2, y+2.
			int s = scale(0);
			x += (double) (o.width - displayX) / s;
			y += (double) (displayY - o.height) / s;
		}
		return new double[] {x, y};
	}

	public Vector getConnections() {
		Vector v = new Vector();
		v.addAll(connections1);
		// A connection crossing both sides appears only once.
		for (int i = 0; i < connections2.size(); i++) {
			if (!v.contains(connections2.elementAt(i))) v.addElement(connections2.elementAt(i));
		}
		return v;
	}

	/**
	 * The unit lies between the two sides horizontally and within their vertical extent.
	 */
	public boolean contains(Unit u) {
		double[] p = local(u);
		double xmin = Math.min(Math.min(b1x1, b1x2), Math.min(b2x1, b2x2));
		double xmax = Math.max(Math.max(b1x1, b1x2), Math.max(b2x1, b2x2));
		double ymin = Math.min(Math.min(b1y1, b1y2), Math.min(b2y1, b2y2));
		double ymax = Math.max(Math.max(b1y1, b1y2), Math.max(b2y1, b2y2));
		// Strict in x, so a unit exactly on a side is outside; inclusive in y.
		return p[0] > xmin && p[0] < xmax && p[1] >= ymin && p[1] <= ymax;
	}

	public void clearSgroup() {
		sgroup.removeAllElements();
	}

	/** Adds the units of the repeat, skipping those already held. */
	public void setSgroup(Vector units) {
		if (units == null) return;
		for (int i = 0; i < units.size(); i++) {
			if (!sgroup.contains(units.elementAt(i))) sgroup.addElement(units.elementAt(i));
		}
	}

	public Vector getSgroup() {
		return sgroup;
	}

	public void addGlycan(Glycan g) {
		if (!glycans.contains(g)) glycans.addElement(g);
	}

	public void removeGlycan(Glycan g) {
		glycans.removeElement(g);
	}

	public void clearGlycan() {
		glycans.removeAllElements();
	}

	/** Output EDGE numbers of the crossing bonds (as MDL SBL). */
	public void setSBL1(int n) {
		sbl1 = n;
	}

	public void setSBL2(int n) {
		sbl2 = n;
	}

	/** The label is a fixed positive repeat count such as "3". */
	public boolean isLimited() {
		return getLimitedNumber() > 0;
	}

	public int getLimitedNumber() {
		try {
			int n = Integer.parseInt(label.trim());
			// Zero, negative and non-numeric labels ("n", "") all give 0.
			return n > 0 ? n : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Only one side is crossed by connections. */
	public boolean isOneHand() {
		// True when exactly one of the two lists is non-empty.
		return (connections1.size() > 0) != (connections2.size() > 0);
	}

	/** Exactly one connection crosses each side. */
	public boolean isSimpleRepeat() {
		return connections1.size() == 1 && connections2.size() == 1;
	}

	/** Written with ORIGINAL/REPEAT lines by GlycanDescriptor. */
	private boolean isExpanded() {
		return isLimited() && isSimpleRepeat() && !isOneHand();
	}

	//---------------------------------------------------------------------------------
	// geometry
	//---------------------------------------------------------------------------------

	private int scale(int s) {
		// A positive scale wins and is remembered. Otherwise the last one is used, then the
		// grid-spacing preference, then 10. A missing or non-numeric preference falls through to
		// 10.
		if (s > 0) {
			lastScale = s;
			return s;
		}
		if (lastScale > 0) return lastScale;
		try {
			int g = Integer.parseInt(DEBT.pref.get(DEBT.GRID_SPACING).trim());
			if (g > 0) return g;
		} catch (Exception e) {
		}
		return 10;
	}

	private int X(double x, int s) {
		return displayX + (int) (x * s);
	}

	private int Y(double y, int s) {
		// The model y axis points up and pixel y points down. Both casts truncate towards zero.
		return displayY - (int) (y * s);
	}

	/** Places the label centre just outside the lower end of side 2. */
	private void updateLabel() {
		double xa = b2x1, ya = b2y1;
		// The lower end is the one with the smaller model y.
		if (b2y2 < b2y1) {
			xa = b2x2;
			ya = b2y2;
		}
		// The label goes on the far side of side 2 from side 1, judged by comparing the midpoints.
		double sign = ((b2x1 + b2x2) >= (b1x1 + b1x2)) ? 1 : -1;
		// Until a scale has been seen, the label half-width is taken as 0. Example: width 20 px at
		// scale 10 gives half 1, so lx = xa + 1.3.
		double half = (lastScale > 0) ? width / 2.0 / lastScale : 0;
		lx = xa + sign * (LABEL_GAP + half);
		ly = ya;
	}

	/** Unit vector of the hooks of a side, pointing towards the other side. */
	private double[] hookDir(int side) {
		double ax = side == 1 ? b1x1 : b2x1, ay = side == 1 ? b1y1 : b2y1;
		double bx = side == 1 ? b1x2 : b2x2, by = side == 1 ? b1y2 : b2y2;
		double ox = side == 1 ? (b2x1 + b2x2) / 2 : (b1x1 + b1x2) / 2;
		double oy = side == 1 ? (b2y1 + b2y2) / 2 : (b1y1 + b1y2) / 2;
		double len = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
		double def = side == 1 ? 1 : -1;
		// With a zero-length side the hooks point along x, towards +x for side 1 and -x for side
		// 2.
		if (len == 0) return new double[] {def, 0};
		double nx = -(by - ay) / len, ny = (bx - ax) / len;
		double dot = nx * (ox - (ax + bx) / 2) + ny * (oy - (ay + by) / 2);
		// The normal is flipped to face the other side's midpoint. On a tie the default x
		// direction decides.
		if (dot < 0 || (dot == 0 && nx * def < 0)) {
			nx = -nx;
			ny = -ny;
		}
		return new double[] {nx, ny};
	}

	/** Pixel vertex: pos 1 hook end, 2 line end 1, 3 line end 2, 4 hook end. */
	private int[] vertex(int s, int side, int pos) {
		double ax = side == 1 ? b1x1 : b2x1, ay = side == 1 ? b1y1 : b2y1;
		double bx = side == 1 ? b1x2 : b2x2, by = side == 1 ? b1y2 : b2y2;
		if (pos <= 2) {
			int[] p = new int[] {X(ax, s), Y(ay, s)};
			if (pos == 2) return p;
			return hook(p, s, side);
		}
		int[] p = new int[] {X(bx, s), Y(by, s)};
		if (pos == 3) return p;
		return hook(p, s, side);
	}

	private int[] hook(int[] p, int s, int side) {
		double[] n = hookDir(side);
		// Example: at scale 4, HOOK*s is 2, so the hook is MIN_HOOK = 3 px.
		double h = Math.max(MIN_HOOK, HOOK * s);
		// y is subtracted because hookDir works in y-up model units.
		return new int[] {p[0] + (int) Math.round(n[0] * h), p[1] - (int) Math.round(n[1] * h)};
	}

	/**
	 * Display x of a vertex (side 1..2, pos 1..4), or with side 0 the left of the label box.
	 */
	public int DX(int scale, int side, int pos) {
		int s = scale(scale);
		if (side == 0) {
			// scale() has already stored s, so the label half-width is computed at this scale.
			updateLabel();
			return X(lx, s) - width / 2;
		}
		return vertex(s, side, pos)[0];
	}

	/**
	 * Display y of a vertex, or with side 0 the bottom of the label box.
	 */
	public int DY(int scale, int side, int pos) {
		int s = scale(scale);
		if (side == 0) {
			updateLabel();
			// Pixel y grows downwards, so the bottom is the centre plus half the height.
			return Y(ly, s) + height / 2;
		}
		return vertex(s, side, pos)[1];
	}

	public Dimension size() {
		return new Dimension(width, height);
	}

	public void setSize(Dimension d) {
		width = d.width;
		height = d.height;
		updateLabel();
	}

	public Rectangle getRect(int scale) {
		int s = scale(scale);
		int lx0 = DX(s, 0, 0), ly0 = DY(s, 0, 0);
		int minx = lx0, maxx = lx0 + width, miny = ly0 - height, maxy = ly0;
		for (int side = 1; side <= 2; side++) {
			for (int pos = 1; pos <= 4; pos++) {
				int[] p = vertex(s, side, pos);
				minx = Math.min(minx, p[0]);
				maxx = Math.max(maxx, p[0]);
				miny = Math.min(miny, p[1]);
				maxy = Math.max(maxy, p[1]);
			}
		}
		return new Rectangle(minx, miny, maxx - minx, maxy - miny);
	}

	/** Pixels are computed on demand, so this only refreshes the label position. */
	public void setRecalc(boolean flag) {
		if (flag) updateLabel();
	}

	public void set0point(Dimension p) {
		displayX = p.width;
		displayY = p.height;
	}

	public Dimension get0point() {
		return new Dimension(displayX, displayY);
	}

	/** Moves the origin to p while keeping the drawing in place, as Glycan.reset0point. */
	public void reset0point(Dimension p, int scale) {
		// Both arguments are computed from the old origin before set0point replaces it. Example at
		// scale 10: moving the origin x from 100 to 120 gives dx=-20, so x drops by 2 and X is
		// unchanged.
		moveInternal(displayX - p.width, p.height - displayY, scale);
		set0point(p);
	}

	/** Shifts every point by (dx, dy) pixels; +dy is up. */
	public void moveInternal(int dx, int dy, int scale) {
		int s = scale(scale);
		double mx = (double) dx / s, my = (double) dy / s;
		b1x1 += mx; b1x2 += mx; b2x1 += mx; b2x2 += mx;
		b1y1 += my; b1y2 += my; b2y1 += my; b2y2 += my;
		updateLabel();
	}

	private static boolean nearSegment(int x, int y, int[] a, int[] b, int r) {
		double vx = b[0] - a[0], vy = b[1] - a[1];
		double l2 = vx * vx + vy * vy;
		// The projection is clamped to the segment. A zero-length segment measures the distance to
		// a.
		double t = (l2 == 0) ? 0 : ((x - a[0]) * vx + (y - a[1]) * vy) / l2;
		if (t < 0) t = 0;
		if (t > 1) t = 1;
		double dx = x - (a[0] + t * vx), dy = y - (a[1] + t * vy);
		return dx * dx + dy * dy <= (double) r * r;
	}

	public Bracket nearBracket(int x, int y, int scale, int radius) {
		int s = scale(scale);
		for (int side = 1; side <= 2; side++) {
			// pos 1..3 gives the three strokes of a side: hook, line, hook.
			for (int pos = 1; pos <= 3; pos++) {
				if (nearSegment(x, y, vertex(s, side, pos), vertex(s, side, pos + 1), radius))
					return this;
			}
		}
		return null;
	}

	public Bracket nearBracketLabel(int x, int y, int scale, int radius) {
		int s = scale(scale);
		int x0 = DX(s, 0, 0), y0 = DY(s, 0, 0);
		// The label box is enlarged by radius on every side.
		if (x >= x0 - radius && x <= x0 + width + radius && y >= y0 - height - radius && y <= y0 + radius)
			return this;
		return null;
	}

	//---------------------------------------------------------------------------------
	// selection
	//---------------------------------------------------------------------------------

	public void selectAll(EditMode em) {
		select_side = 0;
		select(true, em);
	}

	public boolean isSelectAll() {
		return select_side == 0;
	}

	public int getSelectSide() {
		return select_side;
	}

	/** 0 selects the whole bracket, 1 or 2 only that side. */
	public void setSelectSide(int side) {
		select_side = (side == 1 || side == 2) ? side : 0;
	}

	/** Copy with no owner, no crossing connections and no repeat unit. */
	public synchronized Object clone() {
		Bracket b = (Bracket) super.clone();
		b.reaction = null;
		// The lists are replaced, so the copy and the original never share them.
		b.connections1 = new Vector();
		b.connections2 = new Vector();
		b.sgroup = new Vector();
		b.glycans = new Vector();
		b.type = 1;
		return b;
	}

	//---------------------------------------------------------------------------------
	// KCF
	//---------------------------------------------------------------------------------

	private static String color(Color c) {
		if (c == null) return "";
		return " #" + DEBTutil.printf(Integer.toHexString(c.getRed()), "2", '0')
			+ DEBTutil.printf(Integer.toHexString(c.getGreen()), "2", '0')
			+ DEBTutil.printf(Integer.toHexString(c.getBlue()), "2", '0');
	}

	private static String coord(double x1, double y1, double x2, double y2) {
		return " " + DEBTutil.printf(x1, "4.1") + " " + DEBTutil.printf(y1, "4.1")
			+ " " + DEBTutil.printf(x2, "4.1") + " " + DEBTutil.printf(y2, "4.1");
	}

	/**
	 * The three KCF lines, numbered by the owning reaction. In undo mode a selected bracket gets a
	 * negative number and coordinates are shifted into the reaction frame. A bracket that
	 * GlycanDescriptor expands gets no negative number and no label colour, because its ORIGINAL and
	 * REPEAT lines must share the number and follow a short label line.
	 */
	public String[] toStrings(boolean undoMode, int scale) {
		int s = scale(scale);
		int no = (reaction != null) ? reaction.getBracketNo(this) : 0;
		// An unnumbered bracket is written as 1.
		if (no < 1) no = 1;
		boolean expanded = isExpanded();
		String num = (undoMode && isSelect() && !expanded) ? Integer.toString(-no) : Integer.toString(no);

		double ox = 0, oy = 0;
		if (undoMode && reaction != null) {
			Dimension r0 = reaction.getCoordinate();
			// These offsets move coordinates into the reaction frame. getUNDO undoes this by
			// giving every rebuilt object the reaction origin.
			ox = (double) (displayX - r0.width) / s;
			oy = (double) (r0.height - displayY) / s;
		}
		String[] str = new String[3];
		str[0] = "BRACKET     " + num + coord(b1x1 + ox, b1y1 + oy, b1x2 + ox, b1y2 + oy) + color(col1);
		str[1] = "            " + num + coord(b2x1 + ox, b2y1 + oy, b2x2 + ox, b2y2 + oy) + color(col2);
		str[2] = "            " + num + " " + (label.length() > 0 ? label : "*") + (expanded ? "" : color(col0));
		return str;
	}
}
