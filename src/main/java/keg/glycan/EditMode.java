package keg.glycan;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.glycan.io.GlycanDescriptor;
import keg.glycan.io.GlycanInterpreter;

/**
 * Editing state shared by GlycanPanel and GlycanCanvas: the active tool, the selection, a single
 * swap undo slot (plus a reserve for key nudges) and the internal clipboard.
 */
public class EditMode {

	public int operation;
	public int status;
	public int select_mode;

	public int unit_count = 0;
	public int bracket_count = 0;
	public String save_file = "";

	public boolean flag_edit = false;
	public boolean flag_copy = false;
	public boolean gridmode = false;
	public boolean hintmode = true;

	public Unit unit = null;
	public Connection connection = null;
	public Bracket bracket = null;
	public ChemObject chemobject = null;
	/** Unit from which the next edge or branch is drawn. */
	public Unit blanch1 = null;
	public Object near_object = null;

	public Vector selected;
	public Rectangle select_area;

	/** Internal clipboard, shared by every window: copies of the copied items, and their reaction. */
	public static Vector clipboard = new Vector();
	public static Reaction clipReaction = null;

	/** operation recorded by the last setUNDO. */
	public int undo_operation = 0;

	/** Pixels per model unit (the canvas display scale). */
	int scale = 10;

	/** Offset in pixels, in x and y, of a duplicate from its original. */
	int diff = 8;

	boolean undo_OK = false;
	Vector undo_buffer = new Vector();
	Dimension undo_origin = new Dimension();
	Rectangle undo_select_area = new Rectangle(-1, -1, 0, 0);
	Vector undo_selected = new Vector();
	int[] undo_brackets = new int[0];
	/** Snapshot taken once per run of key nudges; empty means none is pending. */
	Vector undo_reserve = new Vector();
	Dimension reserve_origin = new Dimension();
	int[] reserve_brackets = new int[0];

	public static final int operation_DRAW = 1;
	public static final int operation_ERASE = 2;
	public static final int operation_SELECT = 3;
	public static final int operation_LABEL = 4;
	public static final int operation_SWAP = 7;
	public static final int operation_BRACKET = 8;
	public static final int operation_CHAIN = 9;
	public static final int operation_TEMPLATE1 = 11;
	public static final int operation_TEMPLATE2 = 12;
	public static final int operation_TEMPLATE3 = 13;
	public static final int operation_TEMPLATE4 = 14;

	public static final int status_NORMAL = 0;
	public static final int status_DRAW = 1;
	public static final int status_SELECT = 2;
	public static final int status_MOVE = 3;
	public static final int status_RESIZE = 5;
	/** Node popup open. */
	public static final int status_LABEL = 6;
	/** Free-text node label field open. */
	public static final int status_LABEL_INPUT = 7;

	public static final int select_LASSO = 0;
	public static final int select_RECT = 1;

	public EditMode() {
		operation = operation_DRAW;
		status = status_NORMAL;
		selected = new Vector();
		select_area = new Rectangle(-1, -1, 0, 0);
		near_object = null;
		select_mode = select_LASSO;
	}

	public void setScale(int scale) {
		if (scale > 0) this.scale = scale;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Deselects everything in selected and resets the area and counts.
	 */
	public void clear() {
		// A copy is walked so that any change to selected during select(false) cannot disturb the
		// loop.
		Object[] items = selected.toArray();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ChemObject) {
				((ChemObject) items[i]).select(false, this);
			} else if (items[i] instanceof Connection) {
				((Connection) items[i]).select(false, this);
			}
		}
		selected.removeAllElements();
		select_area.x = -1;
		select_area.y = -1;
		select_area.width = 0;
		select_area.height = 0;
		unit_count = 0;
		bracket_count = 0;
		near_object = null;
	}

	//---------------------------------------------------------------------------------
	// selection area
	//---------------------------------------------------------------------------------

	private int[] area;

	private void addPoint(int x, int y) {
		if (area == null) {
			area = new int[] {x, y, x, y};
		} else {
			area[0] = Math.min(area[0], x);
			area[1] = Math.min(area[1], y);
			area[2] = Math.max(area[2], x);
			area[3] = Math.max(area[3], y);
		}
	}

	/** A glycan Molecule's DX/DY take atom numbers, so all its atoms are added. */
	private void addUnit(Unit u) {
		if (u instanceof Molecule) {
			Molecule m = (Molecule) u;
			addPoint(m.DX(0), m.DY(0));
			for (int i = 1; i <= m.getAtomNum(); i++) addPoint(m.DX(i), m.DY(i));
		} else {
			addPoint(u.DX(scale), u.DY(scale));
		}
	}

	/**
	 * Recomputes select_area (pixels) from the selected units, both ends of selected connections and
	 * the vertices of the selected bracket sides, and recounts units and brackets.
	 */
	public void resetArea() {
		unit_count = 0;
		bracket_count = 0;
		area = null;
		for (int i = 0; i < selected.size(); i++) {
			Object obj = selected.elementAt(i);
			if (obj instanceof Unit) {
				unit_count++;
				addUnit((Unit) obj);
			} else if (obj instanceof Connection) {
				Connection c = (Connection) obj;
				if (c.getUnit1() != null) addUnit(c.getUnit1());
				if (c.getUnit2() != null) addUnit(c.getUnit2());
			} else if (obj instanceof Bracket) {
				bracket_count++;
				Bracket b = (Bracket) obj;
				for (int side = 1; side <= 2; side++) {
					// For a partly selected bracket, only the selected side's vertices widen the
					// area.
					if (!b.isSelectAll() && b.getSelectSide() != side) continue;
					for (int pos = 1; pos <= 4; pos++) addPoint(b.DX(scale, side, pos), b.DY(scale, side, pos));
				}
			}
		}
		// An empty selection gives the same (-1,-1,0,0) area that clear sets.
		if (area == null) {
			select_area.x = -1;
			select_area.y = -1;
			select_area.width = 0;
			select_area.height = 0;
		} else {
			select_area.x = area[0];
			select_area.y = area[1];
			select_area.width = area[2] - area[0];
			select_area.height = area[3] - area[1];
		}
		// area is shared with bounds, so it is reset after each use.
		area = null;
	}

	//---------------------------------------------------------------------------------
	// undo
	//---------------------------------------------------------------------------------

	private Vector describe(Reaction r) {
		Vector v = new Vector();
		GlycanDescriptor des = new GlycanDescriptor(v);
		des.setModeSimple(true);
		des.setModeUndo(true);
		des.setScale(scale);
		try {
			des.describe(r);
		} catch (UnmatchedChemConteiner e) {
			// On failure the lines described so far are still returned.
			System.out.println(e);
		}
		return v;
	}

	private static int[] selectedBrackets(Reaction r) {
		Vector v = new Vector();
		for (int i = 0; i < r.bracketNum(); i++) {
			// Indices are kept rather than objects, because getUNDO rebuilds new Bracket objects
			// and reselects them by position.
			if (r.getBracket(i).isSelect()) v.addElement(new Integer(i));
		}
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++) a[i] = ((Integer) v.elementAt(i)).intValue();
		return a;
	}

	/**
	 * Stores a snapshot of r (with its selection) in the single undo slot and drops the reserve.
	 */
	public void setUNDO(Reaction r) {
		clearUNDO();
		undo_operation = operation;
		// Together with describe's undo-mode coordinates, this origin lets getUNDO place every
		// rebuilt object.
		undo_origin = r.getCoordinate();
		undo_select_area = new Rectangle(select_area);
		// These copies freeze the current selection for later comparison by isChangeArea and
		// isChangeItems.
		undo_selected = new Vector(selected);
		undo_brackets = selectedBrackets(r);
		undo_buffer = describe(r);
		undo_OK = true;
	}

	/**
	 * Records a snapshot only if none is pending, so a run of nudges undoes as one step.
	 */
	public void setUNDOreserve(Reaction r) {
		if (undo_reserve.size() > 0) return;
		// undo_buffer is left untouched; only the reserve is filled.
		reserve_origin = r.getCoordinate();
		reserve_brackets = selectedBrackets(r);
		undo_reserve = describe(r);
		undo_OK = true;
	}

	public void clearUNDO() {
		undo_reserve = new Vector();
	}

	public boolean undoOK() {
		return undo_OK;
	}

	boolean isChangeArea() {
		return !select_area.equals(undo_select_area);
	}

	boolean isChangeItems() {
		if (selected.size() != undo_selected.size()) return true;
		for (int i = 0; i < selected.size(); i++) {
			if (!undo_selected.contains(selected.elementAt(i))) return true;
		}
		return false;
	}

	/**
	 * Rebuilds the stored reaction: from the reserve if one is pending and the selection has changed
	 * since the slot was taken, otherwise from the slot. Never null (empty without a snapshot). The
	 * selection list is emptied without touching the current objects' flags, so the caller's
	 * setUNDO(current) keeps their selection.
	 */
	public Reaction getUNDO() {
		Vector buf;
		Dimension origin;
		int[] brs;
		// The reserve is chosen only if the selection has changed since setUNDO. Either way it is
		// dropped below.
		if (undo_reserve.size() > 0 && (isChangeArea() || isChangeItems())) {
			buf = undo_reserve;
			origin = reserve_origin;
			brs = reserve_brackets;
		} else {
			buf = undo_buffer;
			origin = undo_origin;
			brs = undo_brackets;
		}
		undo_reserve = new Vector();

		selected.removeAllElements();
		unit = null;
		connection = null;
		bracket = null;
		blanch1 = null;
		near_object = null;

		Reaction r = new Reaction();
		if (buf.size() > 0) {
			try {
				new GlycanInterpreter(new Vector(buf)).interpret(r);
			} catch (Exception e) {
				System.out.println(e);
				// A snapshot that fails to parse yields an empty reaction.
				r = new Reaction();
			}
		}
		r.setCoordinate(origin);
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Glycan) ((Glycan) r.getObject(i)).set0point(origin);
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			r.getBracket(i).set0point(origin);
			r.getBracket(i).setRecalc(true);
		}
		// A stored index is skipped when getBracket gives null for it.
		for (int i = 0; i < brs.length; i++) {
			Bracket b = r.getBracket(brs[i]);
			if (b != null) b.select();
		}
		try {
			r.checkOverlapedBracket();
		} catch (Exception e) {
			System.out.println(e);
		}
		return r;
	}

	//---------------------------------------------------------------------------------
	// clipboard
	//---------------------------------------------------------------------------------

	public boolean hasClipboard() {
		return clipboard != null && clipboard.size() > 0;
	}

	/**
	 * Copies the selected units (with the connections whose two ends are selected) and brackets into
	 * clipboard and clipReaction. An empty selection empties the clipboard.
	 */
	public void sendClipboard() {
		if (selected.size() == 0) {
			clipboard.removeAllElements();
			clipReaction = null;
			return;
		}
		Vector copies = new Vector();
		clipReaction = copy(selected, copies);
		clipboard.removeAllElements();
		clipboard.addAll(copies);
	}

	/**
	 * Pastes fresh copies of the clipboard centred on centre (pixels), shifted until they overlap no
	 * unit of target, and makes them the selection.
	 */
	public void getClipboard(Dimension centre, Reaction target) {
		if (clipReaction == null || !hasClipboard()) return;
		Vector items = new Vector();
		// Fresh copies are made from clipReaction on every paste, so one clipboard can be pasted
		// many times.
		for (int i = 0; i < clipReaction.objectNum(); i++) {
			if (clipReaction.getObject(i) instanceof Glycan) {
				Glycan g = (Glycan) clipReaction.getObject(i);
				for (int j = 1; j <= g.getUnitNum(); j++) items.addElement(g.getUnit(j));
			}
		}
		for (int i = 0; i < clipReaction.bracketNum(); i++) items.addElement(clipReaction.getBracket(i));

		Reaction buf = copy(items, new Vector());
		Rectangle rect = bounds(buf);
		if (rect != null) {
			shift(buf, centre.width - (rect.x + rect.width / 2), centre.height - (rect.y + rect.height / 2));
		}
		// At most 100 steps of diff px (800 px right and down). After that the copies are pasted
		// even if they still overlap.
		for (int n = 0; n < 100 && collides(buf, target); n++) {
			shift(buf, diff, diff);
		}
		clear();
		insert(buf, target);
		flag_edit = true;
		resetArea();
	}

	/**
	 * Copies the selection diff pixels right and down into r and selects the copies.
	 */
	public void duplicate(Reaction r) {
		if (selected.size() == 0) return;
		// The snapshot is taken before target changes, so undo returns to the state without the
		// copies.
		setUNDO(r);
		Reaction buf = copy(selected, new Vector());
		shift(buf, diff, diff);
		clear();
		insert(buf, r);
		flag_edit = true;
		resetArea();
	}

	/** Adds the glycans and brackets of buf to target, selected. */
	private void insert(Reaction buf, Reaction target) {
		for (int i = 0; i < buf.objectNum(); i++) {
			if (buf.getObject(i) instanceof Glycan) {
				Glycan g = (Glycan) buf.getObject(i);
				target.addObject(g, Reaction.NoCategory);
				g.select(true, this);
			}
		}
		for (int i = 0; i < buf.bracketNum(); i++) {
			Bracket b = buf.getBracket(i);
			target.addBracket(b);
			// The bracket's number now comes from target.
			b.setReaction(target);
			b.selectAll(this);
		}
	}

	/**
	 * Copies the Units (glycan Molecules are skipped) and Brackets of items into a new Reaction,
	 * keeping positions, origins, labels, colours and types. A connection is copied when both its
	 * units are. Copies are appended to out.
	 */
	private Reaction copy(Vector items, Vector out) {
		Reaction r = new Reaction();
		Hashtable unitMap = new Hashtable();
		Hashtable glycanMap = new Hashtable();
		Vector sources = new Vector();

		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (!(obj instanceof Unit) || obj instanceof Molecule) continue;
			Unit u = (Unit) obj;
			Glycan og = u.getGlycan();
			// Units without a glycan and units already copied are skipped.
			if (og == null || unitMap.get(u) != null) continue;
			Glycan ng = (Glycan) glycanMap.get(og);
			if (ng == null) {
				ng = new Glycan();
				// Each copy glycan keeps its source's origin, so the copied model coordinates land
				// on the same pixels.
				ng.set0point(og.get0point());
				glycanMap.put(og, ng);
				sources.addElement(og);
				r.addObject(ng, Reaction.NoCategory);
			}
			Unit nu = new Unit(ng, u.x, u.y, u.getLabel());
			nu.col = u.col;
			nu.type = u.type;
			nu.setSize(u.size());
			ng.addUnit(nu);
			unitMap.put(u, nu);
			out.addElement(nu);
		}

		// Connections are handled after all units, because both ends must already be in unitMap.
		for (int i = 0; i < sources.size(); i++) {
			Glycan og = (Glycan) sources.elementAt(i);
			Glycan ng = (Glycan) glycanMap.get(og);
			for (int j = 1; j <= og.getConnectionNum(); j++) {
				Connection c = og.getConnection(j);
				Unit n1 = (Unit) unitMap.get(c.getUnit1());
				Unit n2 = (Unit) unitMap.get(c.getUnit2());
				if (n1 == null || n2 == null) continue;
				Connection nc = new Connection(ng, n1, n2);
				nc.setStyleS1(c.getStyleS1());
				nc.setStyleS2(c.getStyleS2());
				nc.col = c.col;
				nc.type = c.type;
				ng.addConnection(nc);
				out.addElement(nc);
			}
		}

		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof Bracket) {
				// The clone has no crossing connections; computeParentMol-style rebuilding is left
				// to the new owner.
				Bracket nb = (Bracket) ((Bracket) items.elementAt(i)).clone();
				nb.unselect();
				nb.setSelectSide(0);
				r.addBracket(nb);
				nb.setReaction(r);
				out.addElement(nb);
			}
		}

		// selected units need not be connected
		r.refine();
		return r;
	}

	/** Moves every glycan and bracket of r by (dx, dy) pixels. */
	private void shift(Reaction r, int dx, int dy) {
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Glycan) {
				Glycan g = (Glycan) r.getObject(i);
				Dimension p = g.get0point();
				g.set0point(new Dimension(p.width + dx, p.height + dy));
				// Only the origin moves; units are told to recompute their pixels.
				for (int j = 1; j <= g.getUnitNum(); j++) g.getUnit(j).setRecalc(true);
			}
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket b = r.getBracket(i);
			Dimension p = b.get0point();
			b.set0point(new Dimension(p.width + dx, p.height + dy));
			b.setRecalc(true);
		}
	}

	/** Pixel box of the unit centres and bracket vertices of r, or null if it is empty. */
	private Rectangle bounds(Reaction r) {
		area = null;
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Glycan) {
				Glycan g = (Glycan) r.getObject(i);
				for (int j = 1; j <= g.getUnitNum(); j++) addUnit(g.getUnit(j));
			}
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket b = r.getBracket(i);
			for (int side = 1; side <= 2; side++) {
				for (int pos = 1; pos <= 4; pos++) addPoint(b.DX(scale, side, pos), b.DY(scale, side, pos));
			}
		}
		Rectangle rect = (area == null) ? null : new Rectangle(area[0], area[1], area[2] - area[0], area[3] - area[1]);
		area = null;
		return rect;
	}

	/** Some unit of buf lies on a unit of target. */
	private boolean collides(Reaction buf, Reaction target) {
		for (int i = 0; i < buf.objectNum(); i++) {
			if (buf.getObject(i) instanceof Glycan) {
				Glycan g = (Glycan) buf.getObject(i);
				for (int j = 1; j <= g.getUnitNum(); j++) {
					Unit u = g.getUnit(j);
					// "Lies on" means within 6 px of a target unit at the current scale.
					if (target.nearUnit(u.DX(scale), u.DY(scale), scale, 6) != null) return true;
				}
			}
		}
		return false;
	}
}
