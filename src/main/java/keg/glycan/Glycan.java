/*
 * Holds one glycan drawing: a list of units and a list of connections between them, a screen
 * origin (displayX, displayY) and an optional list of brackets. Units and connections are
 * addressed by 1-based numbers taken from their Vector positions, so any removal or re-sort
 * renumbers them. Selection methods keep an EditMode's selected list in step with unit flags, and
 * connection selection is rebuilt from whether both end units are selected. combineGlycan and
 * joinGlycan pull another glycan's units into this one and drop it from a parent Reaction, while
 * refine splits unconnected pieces back out into new glycans. Ranges, bounds, root lookup and
 * LINUCS output then walk the units by coordinate or by connectivity.
 */
package keg.glycan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import keg.common.math.VecMath2D;
import keg.glycan.tools.TreeNode;

public class Glycan extends ChemConteiner {
	
	/////////////////////////////////////////////////////////////////////////////
	//变数の定义
	/////////////////////////////////////////////////////////////////////////////
	private Vector units;
	/**
	 * Edges between units, numbered from 1 through getConnection and getConnectionNo; sortUnit
	 * reorders them by unit number.
	 */
	private Vector connections = new Vector();

	/**
	 * When this is a Reaction, merges remove the absorbed glycan through it and refine adds
	 * split-off glycans to it; refine casts it to Reaction without a type check, so refine needs a
	 * Reaction parent.
	 */
	private ChemConteiner parent = null;
	private String entry = null;
	private String definition = null;

	private int offsetU = 0;
	private int offsetC = 0;
	//monosaccharide
	int[] unitflag;
	/**
	 * Scratch arrays that refine allocates with one extra slot so that index k matches unit or
	 * connection number k (slot 0 unused); 0 means not yet reached, n means component n.
	 */
	int[] connectionflag;

	/**
	 * Last point given to set0pointTemp, in model units relative to the origin.
	 */
	private double cx, cy;

	/**
	 * Stays null until the first setBracket call, so every reader checks for null or goes through
	 * getBracketNum.
	 */
	private Vector brackets;

	/////////////////////////////////////////////////////////////////////////////

	public Glycan() {
		// Points units at the same Vector as the inherited objects field, so both names see the
		// same elements.
		units = objects;
	}

	public void set0point(Dimension p) {
		// Dimension is used as a plain pair here: width carries x and height carries y.
		displayX = p.width;
		displayY = p.height;
	}

	public Dimension get0point() {
		return new Dimension(displayX, displayY);
	}

	public void reset0point(Dimension p,int drawingRule) {
		// The delta is built from the old origin, so it must be computed before set0point
		// overwrites it; moving from (100,50) to (120,40) passes dx = -20 and dy = -10, with y
		// reversed against x.
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).moveInternal(displayX - p.width, p.height - displayY,drawingRule);
		}

		set0point(p);
	}

	public void set0pointTemp(int x, int y, int scale) {
		// Screen y grows downward, so y is flipped; with origin (100,50), point (130,20) and scale
		// 10 this gives cx = 3.0 and cy = 3.0.
		cx = ((double) (x - displayX)) / (double) scale;
		cy = ((double) (displayY - y)) / (double) scale;
	}

	public double getXpointTemp() {
		return cx;
	}

	public double getYpointTemp() {
		return cy;
	}

	public void setParent(ChemConteiner p) {
		parent = p;
	}

	public ChemConteiner getParent() {
		return parent;
	}

	public void setEntry(String s) {
		entry = s;
	}

	public void setDefinition(String s) {
		definition = s;
	}

	public String getEntry() {
		return entry;
	}

	public String getDefinition() {
		return definition;
	}

	//glycan units----------------------------------------------------------------------------
	public void addUnit(Unit unit) {
		units.addElement(unit);
	}

	public Unit getUnit(int no) {
		// Numbers run 1..size; 0 or size+1 return null rather than throwing.
		if (no < 1)
			return null;
		if (no > units.size())
			return null;
		return (Unit) units.elementAt(no - 1);
	}

	public int getUnitNo(Unit unit) {
		// indexOf gives -1 for a unit not in this glycan, so the result is 0, which getUnit maps
		// back to null.
		return units.indexOf(unit) + 1;
	}

	public int getUnitNum() {
		return units.size();
	}

	//connection--------------------------------------------------------------------------
	public void addConnection(Connection connection) {
		this.connections.addElement(connection);
	}

	public Connection getConnection(int no) {
		if (no < 1)
			return null;
		if (no > connections.size())
			return null;
		return (Connection) connections.elementAt(no - 1);
	}

	public int getConnectionNo(Connection connection) {
		return this.connections.indexOf(connection) + 1;
	}

	public int getConnectionNum() {
		return this.connections.size();
	}

	//---------------------------------------------------------------------------------
	//各Unitの．ラベルサイズの設定
	//---------------------------------------------------------------------------------
	public void setLabelSize(
		Graphics g,
		Font primaryF,
		Font secondaryF,
		Font tertiaryF,
		int offset) {
		Unit u;
		String str;
		for (int i = 0; i < units.size(); i++) {
			u = (Unit) units.elementAt(i);
			str = u.getLabel();
			// Units with an empty label keep their old size; a type other than 0, 1 or 2 measures
			// with whatever font g already holds.
			if (str.length() != 0) {
				switch (u.type) {
					case 0 :
						g.setFont(primaryF);
						break;
					case 1 :
						g.setFont(secondaryF);
						break;
					case 2 :
						g.setFont(tertiaryF);
						break;
				}
				FontMetrics fm = g.getFontMetrics();
				// The height is cut by offset, so the box is tighter than the full font line
				// height.
				u.setSize(
					new Dimension(
						fm.stringWidth(str),
						fm.getHeight() - offset));
				u.setRecalc(true);
			}
		}
	}

	//---------------------------------------------------------------------------------
	//選択されているグライカンの構成要素を登録する．
	//---------------------------------------------------------------------------------
	@Override
	public void register(EditMode mode) {
		// Appends without checking for entries already in mode.selected.
		for (int i = 0; i < units.size(); i++) {
			if (((Unit) units.elementAt(i)).isSelect()) {
				mode.selected.addElement(units.elementAt(i));
			}
		}
		for (int i = 0; i < connections.size(); i++) {
			if (((Connection) connections.elementAt(i)).isSelect()) {
				mode.selected.addElement(connections.elementAt(i));
			}
		}
	}

	//---------------------------------------------------------------------------------
	//領域選択時
	//---------------------------------------------------------------------------------
	@Override
	public void select(boolean f) {
		// Sets flags only; no EditMode list is touched.
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).select(f);
		}
		for (int i = 0; i < connections.size(); i++) {
			((Connection) connections.elementAt(i)).select(f);
		}
	}

	@Override
	public void select(boolean f, EditMode mode) {
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).select(f, mode);
		}
		for (int i = 0; i < connections.size(); i++) {
			((Connection) connections.elementAt(i)).select(f, mode);
		}
	}

	@Override
	public void select() {
		select(true);
	}

	@Override
	public void select(EditMode mode) {
		select(true, mode);
		// Connections were selected along with the units, but resetSelect rebuilds their entries
		// from the unit flags.
		resetSelect(mode);
	}

	@Override
	public void unselect() {
		select(false);
	}

	@Override
	public void unselect(EditMode mode) {
		select(false, mode);
	}

	@Override
	public void select_reverse() {
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).select_reverse();
		}
		for (int i = 0; i < connections.size(); i++) {
			((Connection) connections.elementAt(i)).select_reverse();
		}
	}

	@Override
	public void select_reverse(EditMode mode) {
		// Only units are toggled here; resetSelect then derives the connection state.
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).select_reverse(mode);
		}
		resetSelect(mode);
	}

	void resetSelect(EditMode mode) {
		Object obj;
		Connection con;

		// Walks backward so removals do not shift entries not yet visited; only this glycan's
		// connections are dropped, others stay.
		for (int i = mode.selected.size() - 1; i >= 0; i--) {
			obj = mode.selected.elementAt(i);
			if (obj instanceof Connection) {
				con = (Connection) obj;
				if (con.getGlycan() == this) {
					mode.selected.removeElement(con);
					con.select(false);
				}
			}
		}
		// A connection counts as selected exactly when both of its units are; one selected end is
		// not enough.
		for (int i = 0; i < connections.size(); i++) {
			con = (Connection) connections.elementAt(i);
			Unit u1, u2;
			u1 = con.getUnit1();
			u2 = con.getUnit2();
			if (u1.isSelect() && u2.isSelect()) {
				con.select();
				mode.selected.addElement(con);
			}
		}
		mode.resetArea();
	}

	//---------------------------------------------------------------------------------
	//領域選択　---四角形---
	//---------------------------------------------------------------------------------
	@Override
	public void selectItems(int x1, int y1, int x2, int y2, int dispscale, EditMode mode, boolean f) { //f:true ...reverse select
		Unit u;
		Connection con;
		Object obj;
		int i;

		// Same purge as resetSelect, so connection state is rebuilt after units change.
		for (i = mode.selected.size() - 1; i >= 0; i--) {
			obj = mode.selected.elementAt(i);
			if (obj instanceof Connection) {
				con = (Connection) obj;
				if (con.getGlycan() == this) {
					mode.selected.removeElement(con);
					con.select(false);
				}
			}
		}

		for (i = 0; i < units.size(); i++) {
			u = (Unit) units.elementAt(i);
			// The box test is inclusive and assumes x1 <= x2 and y1 <= y2; the corners are not
			// swapped.
			if (u.DX(dispscale) >= x1
				&& u.DX(dispscale) <= x2
				&& u.DY(dispscale) >= y1
				&& u.DY(dispscale) <= y2) {
				if (f) {
					u.select_reverse(mode);
				} else {
					u.select(mode);
				}
			}
		}

		Unit u1, u2;
		// Unlike resetSelect, no mode.resetArea call follows here.
		for (i = 0; i < connections.size(); i++) {
			con = (Connection) connections.elementAt(i);
			u1 = con.getUnit1();
			u2 = con.getUnit2();
			if (u1.isSelect() && u2.isSelect()) {
				con.select();
				mode.selected.addElement(con);
			}
		}
	}

	//---------------------------------------------------------------------------------
	//領域選択　---多角形---
	//---------------------------------------------------------------------------------
	@Override
	public void selectItems(Vector v, int dispscale, EditMode mode, boolean f) { //f:true ...reverse select
		Unit u;
		Polygon po;
		Connection con;
		Dimension dim1;
		Object obj;
		int i;

		int[] pX, pY;
		// Each Dimension in v is one polygon vertex, with width as x and height as y.
		pX = new int[v.size()];
		pY = new int[v.size()];

		for (i = 0; i < v.size(); i++) {
			dim1 = (Dimension) v.elementAt(i);
			pX[i] = dim1.width;
			pY[i] = dim1.height;
		}
		po = new Polygon(pX, pY, v.size());

		for (i = mode.selected.size() - 1; i >= 0; i--) {
			obj = mode.selected.elementAt(i);
			if (obj instanceof Connection) {
				con = (Connection) obj;
				if (con.getGlycan() == this) {
					mode.selected.removeElement(con);
					con.select(false);
				}
			}
		}

		for (i = 0; i < units.size(); i++) {
			u = (Unit) units.elementAt(i);
			if (po.inside(u.DX(dispscale), u.DY(dispscale))) {
				// This path toggles flags without the EditMode overloads and then syncs
				// mode.selected itself from the resulting flag.
				if (f) {
					u.select_reverse();
				} else {
					u.select();
				}
				if (u.isSelect()) {
					mode.selected.addElement(u);
				} else {
					mode.selected.removeElement(u);
				}
			}
		}

		Unit u1, u2;
		for (i = 0; i < connections.size(); i++) {
			con = (Connection) connections.elementAt(i);
			u1 = con.getUnit1();
			u2 = con.getUnit2();
			if (u1.isSelect() && u2.isSelect()) {
				con.select();
				mode.selected.addElement(con);
			}
		}
	}

	//---------------------------------------------------------------------------------
	//すべて選択
	//---------------------------------------------------------------------------------
	@Override
	public void selectAllItems(EditMode mode) {
		select(true);
		// Removing first and then adding keeps each unit and connection in the list once, even if
		// some were already selected.
		mode.selected.removeAll(units);
		mode.selected.removeAll(connections);
		mode.selected.addAll(units);
		mode.selected.addAll(connections);
		mode.resetArea();
	}

	//---------------------------------------------------------------------------------
	//グライカンを連結する．
	//---------------------------------------------------------------------------------
	public void combineGlycan(
		Unit u1,
		Glycan gly,
		Unit u2,
		int p1,
		int p2,
		int drawingRule) {

		if (this == gly) {
			int i;
			Connection con = null;
			// The loop leaves i equal to numConnection only when no connection of u1 reaches u2.
			for (i = 0; i < u1.numConnection(); i++) {
				con = u1.getConnection(i);
				if (con.pairUnit(u1) == u2) {
					break;
				}
			}
			// Units already linked keep their one link.
			if (i == u1.numConnection()) {
				addConnection(new Connection(this, u1, u2, p1, p2));
			}
		} else {
			int i;

			// Uses the same delta reset0point would apply when moving gly's origin onto this one;
			// with gly at (200,80) and this at (100,50) it passes dx = 100 and dy = -30.
			gly.moveInternal(gly.displayX - this.displayX,this.displayY - gly.displayY, drawingRule);

			// Ownership is reassigned before the lists are merged, so every moved element reports
			// this glycan.
			for (i = 0; i < gly.units.size(); i++) {
				((Unit) gly.units.elementAt(i)).setGlycan(this);
			}
			for (i = 0; i < gly.connections.size(); i++) {
				((Connection) gly.connections.elementAt(i)).setGlycan(this);
			}
			units.addAll(gly.units);
			connections.addAll(gly.connections);

			// The new link is created only after the merge, so both units already belong to this
			// glycan.
			addConnection(new Connection(this, u1, u2, p1, p2));

			if (parent instanceof Reaction) {
				((Reaction) parent).delObject(gly);
			}
		}
	}

	//---------------------------------------------------------------------------------
	//グライカンを結合する．(共通ラインとなる）
	//---------------------------------------------------------------------------------
	public void joinGlycan(Unit u1, Glycan gly,Unit u2,int drawingRule) {

		//同じグライカン内での反応である．
		if (this == gly) {
			int i;
			Connection con;
			// Folds u2 into u1: each of u2's links is moved to u1 unless u1 is already linked to
			// that neighbour or the link joins u1 to u2; those links are broken at both ends and
			// dropped.
			for (i = u2.numConnection() - 1; i >= 0; i--) {
				con = u2.getConnection(i);
				if (con.getUnit1() == u2) {
					if (u1.isConnect(con.getUnit2()) || con.getUnit2() == u1) {
						con.getUnit1().breakConnection(con);
						con.getUnit2().breakConnection(con);
						connections.removeElement(con);
					}
					else {
						con.setUnit1(u1);
						u1.makeConnection(con);
					}
				}
				else if (con.getUnit2() == u2) {
					if (u1.isConnect(con.getUnit1()) || con.getUnit1() == u1) {
						con.getUnit1().breakConnection(con);
						con.getUnit2().breakConnection(con);
						connections.removeElement(con);
					}
					else {
						con.setUnit2(u1);
						u1.makeConnection(con);
					}
				}
			}

			// An unlabeled u1 inherits u2's label and size before u2 is removed.
			if (u1.getLabel().length() == 0) {
				u1.setLabel(u2.getLabel());
				u1.setSize(u2.size());
			}
			units.removeElement(u2);
			u1.select();
		}

		//異なるグライカンの反応である．
		else {
			//グライカンの構成要素を移動する．
			int i;
			Connection con;

			// Same origin-delta move and ownership transfer as in combineGlycan.
			gly.moveInternal(gly.displayX - this.displayX,this.displayY - gly.displayY, drawingRule);

			for (i = 0; i < gly.units.size(); i++) {
				((Unit) gly.units.elementAt(i)).setGlycan(this);
			}
			for (i = 0; i < gly.connections.size(); i++) {
				((Connection) gly.connections.elementAt(i)).setGlycan(this);
			}
			units.addAll(gly.units);
			connections.addAll(gly.connections);

			if (parent instanceof Reaction) {
				((Reaction) parent).delObject(gly);
			}

			//結合する．
			for (i = u1.numConnection() - 1; i >= 0; i--) {
				con = u1.getConnection(i);
				if (con.getUnit1() == u1) {
					con.setUnit1(u2);
					u2.makeConnection(con);
				} else if (con.getUnit2() == u1) {
					con.setUnit2(u2);
					u2.makeConnection(con);
				}
			}
			// Only the label is copied when u2 has none; the size is not.
			if (u2.getLabel().length() == 0) {
				u2.setLabel(u1.getLabel());
			}
			units.removeElement(u1);
			u2.select();
		}
	}

	@Override
	public String toString() {
		return "units = "
			+ units.size()
			+ " : connections = "
			+ connections.size();
	}

	public void deleteUnit(Unit unit) {
		Connection con;
		Unit u;

		// Walks backward because removeElementAt shifts later entries; a neighbour left with no
		// links and no label is removed as well.
		for (int i = connections.size() - 1; i >= 0; i--) {
			con = (Connection) connections.elementAt(i);
			if (con.hasUnit(unit)) {
				connections.removeElementAt(i);
				u = con.pairUnit(unit);
				u.breakConnection(con);
				if (u.numConnection() == 0 && u.getLabel().length() == 0) {
					units.removeElement(u);
				}
			}
		}
		// The unit itself is removed last, after its links are gone from the list.
		units.removeElement(unit);
	}

	public void deleteConnection(Connection con) {
		Unit u1, u2;
		u1 = con.getUnit1();
		u2 = con.getUnit2();
		u1.breakConnection(con);
		u2.breakConnection(con);
		// An end unit that is left bare and unlabeled is removed; a labeled unit stays even with
		// no links.
		if (u1.numConnection() == 0 && u1.getLabel().length() == 0) {
			units.removeElement(u1);
		}
		if (u2.numConnection() == 0 && u2.getLabel().length() == 0) {
			units.removeElement(u2);
		}
		connections.removeElement(con);
	}

	public void moveInternal(int dx, int dy, int drawingRule) {
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).moveInternal(dx, dy, drawingRule);
		}
	}
	
	//monosaccharide---------------------------------------------------------------------
	//つながっていない部分を別のGlycanに分ける．
	//---------------------------------------------------------------------------------
	@Override
	public boolean refine() {
		// Labels connected components 1, 2, …; component 1 stays here and each other component
		// becomes a new glycan in the same Reaction category. An empty glycan deletes itself and
		// returns false.
		int iy = 0;
		int j = 1;

		//中身が空だったら，Glycanは消去する．
		if (units.size() == 0) {
			((Reaction) parent).delObject(this);
			return false;
		}

		//Each monosaccharides
		unitflag = new int[units.size() + 1];
		for (int i = 0; i <= units.size(); i++) {
			unitflag[i] = 0;
		}
		//Each bonds
		connectionflag = new int[connections.size() + 1];
		for (int i = 0; i <= connections.size(); i++) {
			connectionflag[i] = 0;
		}

		//monosaccharide---------------------------------------------------------------------
		//つながっている単糖のまとまりごとに番号を付ける．
		//---------------------------------------------------------------------------------
		while (j > 0) {
			iy = iy + 1;
			unitflag[j] = iy;
			searchConnection(j, iy);

			j = 0;
			for (int i = 1; i <= units.size(); i++) {
				if (unitflag[i] == 0) {
					j = i;
					break;
				}
			}
		}
		//---------------------------------------------------------------------------------

		//---------------------------------------------------------------------------------
		//2番目以降のまとまりごとに新しいGlycanを追加する．
		//---------------------------------------------------------------------------------
		int n;
		Glycan gly;
		// The glycan's object number is turned into its category so that new glycans join the same
		// category.
		n = ((Reaction) parent).getObjectNo(this);
		n = ((Reaction) parent).getCategory(n);

		for (int i = 2; i <= iy; i++) {
			gly = new Glycan();
			gly.set0point(get0point());
			gly.setParent(getParent());

			// Numbers still match unitflag because nothing is removed until the loops below.
			for (j = 1; j <= units.size(); j++) {
				if (unitflag[j] == i) {
					gly.addUnit(getUnit(j));
					getUnit(j).setGlycan(gly);
				}
			}

			for (j = 1; j <= connections.size(); j++) {
				if (connectionflag[j] == i) {
					gly.addConnection(getConnection(j));
					getConnection(j).setGlycan(gly);
				}
			}

			if (parent instanceof Reaction) {
				((Reaction) parent).addObject(gly, n);
			}
		}

		// Removes from the highest number down, so getUnit(i) still finds the unit its flag was
		// recorded for.
		for (int i = units.size(); i > 0; i--) {
			if (unitflag[i] != 1) {
				units.removeElement(getUnit(i));
			}
		}
		for (int i = connections.size(); i > 0; i--) {
			if (connectionflag[i] != 1) {
				connections.removeElement(getConnection(i));
			}
		}

		return true;
	}

	//---------------------------------------------------------------------------------
	private void searchConnection(int i, int n) {
		// Depth-first: every link of the unit gets component n, and recursion enters only
		// unreached units, so cycles terminate. The recursion depth can reach the unit count.
		Unit u1 = getUnit(i);
		Connection c;
		Unit u2;

		int connectionsnum = u1.numConnection();
		for (int j = 0; j < connectionsnum; j++) {
			c = u1.getConnection(j);
			connectionflag[getConnectionNo(c)] = n;
			u2 = c.pairUnit(u1);
			if (unitflag[getUnitNo(u2)] == 0) {
				unitflag[getUnitNo(u2)] = n;
				searchConnection(getUnitNo(u2), n);
			}
		}
	}

	@Override
	public Unit nearUnit(int mx, int my, int dr, int th) {
		return nearUnit(mx, my, dr, th, null, false);
	}

	@Override
	public Unit nearUnit(int mx, int my, int dr, int th, Unit selecting) {
		return nearUnit(mx, my, dr, th, selecting, false);
	}

	@Override
	public Unit nearUnit(int mx, int my, int dr, int th, boolean join) {
		return nearUnit(mx, my, dr, th, null, join);
	}

	@Override
	public Unit nearUnit(int ux, int uy, int dr, int th, Unit selecting, boolean join) {
		Unit u;
		Dimension dim;
		for (int i = units.size(); i > 0; i--) {
			u = getUnit(i);
			if (selecting == null || u != selecting) {
				dim = u.size();
				if (Math.abs(u.DX(dr) - ux) - dim.width / 2 <= th
					&& Math.abs(u.DY(dr) - uy) - dim.height / 2 <= th) {
					return u;
				}
			}
		}
		return null;
	}

	@Override
	public Connection nearConnection(int ux, int uy, int dr, int th) {
		Connection con;
		// Checks the last connection first; links without both end positions are skipped, and the
		// test is left to VecMath2D.isNear with threshold th.
		for (int i = connections.size(); i > 0; i--) {
			con = getConnection(i);
			if (con.getPos1() != null && con.getPos2() != null) {
				if (VecMath2D.isNear(
					con.getPos1().width,
					con.getPos1().height,
					con.getPos2().width,
					con.getPos2().height,
					ux,
					uy,
					th)) {
					return con;
				}
			}
		}
		return null;
	}

	/**
	 * Picks the largest x, and on equal x the larger y; on a full tie the earlier unit is kept.
	 * Returns null when empty.
	 */
	public Unit getRoot() {
		Unit u,result = null;
		int i;

		if (units.size() == 0)
			return result;

		u = getUnit(1);

		for (i = 2; i <= units.size(); i++) {
			if (u.x < getUnit(i).x) {
				u = getUnit(i);
			} else if (u.x == getUnit(i).x && u.y < getUnit(i).y) {
				u = getUnit(i);
			}
		}

		return u;
	}

	
	// z 方向無視の範囲
	public double[] glycanRange() {
		// Bounds in model coordinates; needs at least one unit, since getUnit(1) is null on an
		// empty glycan.
		double[] rg;

		rg = new double[4];
		// rg[0] と rg[1] が左上の x 座標と y 座標
		rg[0] = this.getUnit(1).x;
		rg[1] = this.getUnit(1).y;
		// rg[2] と rg[3] が右下の x 座標と y 座標
		rg[2] = this.getUnit(1).x;
		rg[3] = this.getUnit(1).y;
		for (int i = 2; i <= this.units.size(); i++) {
			if (rg[0] > this.getUnit(i).x) { rg[0] = this.getUnit(i).x;	}
			if (rg[1] > this.getUnit(i).y) { rg[1] = this.getUnit(i).y;	}
			if (rg[2] < this.getUnit(i).x) { rg[2] = this.getUnit(i).x;	}
			if (rg[3] < this.getUnit(i).y) { rg[3] = this.getUnit(i).y;	}
		}

		return rg;
	}

	/**
	 * Same scan over screen positions at dispscale; also needs at least one unit.
	 */
	public int[] glycanRange(int dispscale) {
		int[] rg;

		rg = new int[4];
		// rg[0] と rg[1] が左上の x 座標と y 座標
		rg[0] = this.getUnit(1).DX(dispscale);
		rg[1] = this.getUnit(1).DY(dispscale);
		// rg[2] と rg[3] が右下の x 座標と y 座標
		rg[2] = this.getUnit(1).DX(dispscale);
		rg[3] = this.getUnit(1).DY(dispscale);
		for (int i = 2; i <= this.units.size(); i++) {
			if (rg[0] > this.getUnit(i).DX(dispscale)) { rg[0] = this.getUnit(i).DX(dispscale);	}
			if (rg[1] > this.getUnit(i).DY(dispscale)) { rg[1] = this.getUnit(i).DY(dispscale);	}
			if (rg[2] < this.getUnit(i).DX(dispscale)) { rg[2] = this.getUnit(i).DX(dispscale);	}
			if (rg[3] < this.getUnit(i).DY(dispscale)) { rg[3] = this.getUnit(i).DY(dispscale);	}
		}

		return rg;
	}
	
	/*-----------------------------------------------------------------------------*
	 * 単糖ラベルの範囲(左上の点と右下の点）
	 *-----------------------------------------------------------------------------*/
	private int[] glycanRangeSub(int m,FontMetrics fm,int dispscale) {

		// Also stores the computed size on the unit, so each range query resizes labels; an empty
		// or "*" label gets zero size. Label width 30 with font height 16 at DX 100, DY 50 gives
		// {85,43,115,57}.
		int size = fm.getHeight() - 2;
		Dimension csize = null;
		String str = "";
		int[] rg = {0,0,0,0};

		str = getUnit(m).getLabel();
		if (str.length() != 0 && !str.equals("*")) {
			csize = new Dimension(fm.stringWidth(str), size);
		} else {
			csize = new Dimension(0,0);
		}

		getUnit(m).setSize(csize);

		rg[0] = getUnit(m).DX(dispscale) - csize.width / 2;
		rg[1] = getUnit(m).DY(dispscale) - csize.height / 2;
		rg[2] = getUnit(m).DX(dispscale) + csize.width / 2;
		rg[3] = getUnit(m).DY(dispscale) + csize.height / 2;

		return rg;
	}

	public int[] glycanRange(FontMetrics fm,int dispscale) {
		// Returns all zeros for an empty glycan instead of reading unit 1.
		int[] rg = {0,0,0,0};

		if (getUnitNum() > 0) {
			int[] tmp = glycanRangeSub(1,fm,dispscale);
			rg[0] = tmp[0]; rg[1] = tmp[1];
			rg[2] = tmp[2]; rg[3] = tmp[3];

			for (int m=2; m<=getUnitNum(); m++) {
				tmp = glycanRangeSub(m,fm,dispscale);
				if (rg[0] > tmp[0]) { rg[0] = tmp[0]; }
				if (rg[1] > tmp[1]) { rg[1] = tmp[1]; }
				if (rg[2] < tmp[2]) { rg[2] = tmp[2]; }
				if (rg[3] < tmp[3]) { rg[3] = tmp[3]; }
			}
		}

		return rg;
	}

	// 繋がっているすべての Unit
	public Vector getUnitsList(Unit root) {
		// Depth-first from root, root first; contains is linear, so cost grows with the square of
		// the unit count.
		Vector v;

		v = new Vector();
		v.addElement(root);
		getUnitsList(root, v);

		return v;
	}
	private void getUnitsList(Unit root, Vector v) {
		Unit u;
		for (int i = 0; i < root.numConnection() ; i++) {
			u = root.getConnection(i).pairUnit(root);
			if (v.contains(u) == false) {
				v.addElement(u);
				getUnitsList(u, v);
			}
		}
	}
	// 繋がっているすべての Unit
	private void getUnitsTree(TreeNode node, Vector v) {
		// Units are added on entry, so a unit reached by two paths gets one TreeNode, built with
		// its parent node and the connection first used to reach it.
		Unit root, u;
		TreeNode cnode;

		root = node.getUnit();
		v.addElement(root);

		for (int i = 0; i < root.numConnection() ; i++) {
			Connection con = root.getConnection(i);
			u = con.pairUnit(root);
			if (v.contains(u) == false) {
				cnode = new TreeNode(node, u, con);
				getUnitsTree(cnode, v);
			}
		}
	}

	//---------------------------------------------------------------------------------
	// Sg を設定する．
	//---------------------------------------------------------------------------------
	public void setSgroup() {
		// SBL1 and SBL2 are reset on every bracket, but the Sgroup is rebuilt only for type 0
		// brackets.
		Bracket sbl = null;
		if (brackets !=null) {
			for (int i=0; i<brackets.size(); i++) {
				sbl = (Bracket)brackets.elementAt(i);
				sbl.setSBL1(0);
				sbl.setSBL2(0);
				if (sbl.getType() == 0) {
					sbl.clearSgroup();
					sbl.setSgroup(getUnitsInBracket(sbl));
				}
			}
		}
	}

	/**
	 * Seeds from the first crossing connection in connections1, else connections2, taking
	 * whichever end the bracket contains; with no crossing at all every unit is returned. Any
	 * exception returns what v holds so far.
	 */
	private Vector getUnitsInBracket(Bracket sbl) {
		Vector v = new Vector();

		try {
			if (getUnitNum() == 0) {
				return v;
			}

			int[] flag = new int[getUnitNum()];
			for (int i=0; i<getUnitNum(); i++) {
				flag[i] = -1;
			}

			Unit r,u = null;
			Connection con = null;

			if (sbl.connections1 != null && sbl.connections1.size() > 0) {
				con = (Connection)(sbl.connections1.elementAt(0));
				r = con.getUnit1();
				if (sbl.contains(r)) {
					u = r;
				} else {
					u = con.getUnit2();
				}
			} else if (sbl.connections2 != null && sbl.connections2.size() > 0) {
				con = (Connection)(sbl.connections2.elementAt(0));
				r = con.getUnit1();
				if (sbl.contains(r)) {
					u = r;
				} else {
					u = con.getUnit2();
				}
			}

			if (u != null) {
				//内側． = 1, 外側 = 0
				flag[getUnitNo(u)-1] = 1;
				// The seed is marked inside before the flood, so the walk starts from a known
				// side.
				searchConnection_For_Bracket_Sub(sbl,u,flag);
				for (int i=0; i<getUnitNum(); i++) {
					if (flag[i] == 1) {
						v.addElement(getUnit(i+1));
					}
				}
			} else {
				for (int i=0; i<getUnitNum(); i++) {
					v.addElement(getUnit(i+1));
				}
			}
		} catch (Exception e) {}

		return v;
	}

	/**
	 * Flags are -1 unreached, 0 outside and 1 inside; crossing a bracket connection flips the
	 * side, so a neighbour across one from an inside unit becomes 0.
	 */
	private void searchConnection_For_Bracket_Sub(Bracket sbl,Unit root,int[] flag) {
		Unit u;
		Connection con;
		int f;

		f = flag[getUnitNo(root)-1];
		Vector bcon = sbl.getConnections();

		for (int i=0; i<root.numConnection(); i++) {
			int k = f;
			con = root.getConnection(i);
			if (bcon.contains(con)) {
				k = (k==0)?1:0;
			}

			u = con.pairUnit(root);
			if (flag[getUnitNo(u)-1] == -1) {
				flag[getUnitNo(u)-1] = k;
				searchConnection_For_Bracket_Sub(sbl,u,flag);
			}

		}
	}

	public void setBracket(Bracket sbl) {
		if (brackets == null) {
			brackets = new Vector();
		}
		// Adds once only, registering both directions and also with a parent Reaction when a
		// parent is set.
		if (brackets.contains(sbl) == false) {
			brackets.addElement(sbl);
			sbl.addGlycan(this);
			if (parent != null) {
				((Reaction)parent).addBracket(sbl);
			}
		}
	}

	public void removeBracket(Bracket sbl) {
		if (brackets != null) {
			brackets.removeElement(sbl);
		}
		// Called even when the bracket was not in this glycan's list.
		sbl.removeGlycan(this);
	}

	public boolean confirmeIntersectionOfBondsAndBracketLine(Bracket sbl) {
		boolean f = false;
		// Every connection is tested, and any crossing registers the bracket; computeParentMol
		// runs whether or not any crossing was found.
		for (int i=0; i<getConnectionNum(); i++) {
			if (sbl.confirm_Connection(getConnection(i+1))) {
				setBracket(sbl);
				f = true;
			}
		}
		sbl.computeParentMol();

		return f;
	}

	public int getBracketNum() {
		if (brackets == null) {
			return 0;
		} else {
			return brackets.size();
		}
	}

	public Bracket getBracket(int n) {
		// Index is 0-based, unlike getUnit, and needs at least one bracket set.
		return (Bracket)brackets.elementAt(n);
	}

	public Vector getSBLConnections() {
		Vector v = new Vector();
		Bracket sb;
		if (brackets != null) {
			for (int i=0; i<brackets.size(); i++) {
				// Refreshes every bracket's crossings first; the collected list is not
				// de-duplicated, so a connection crossed by two brackets appears twice.
				sb = (Bracket)brackets.elementAt(i);
				confirmeIntersectionOfBondsAndBracketLine(sb);
			}
			for (int i=0; i<brackets.size(); i++) {
				sb = (Bracket)brackets.elementAt(i);
				v.addAll(sb.getConnections());
			}
		}

		return v;
	}

	/**
	 * Goes through glycanRange(dispscale), so at least one unit is required. Each bracket rectangle is
	 * widened into the box.
	 */
	public Rectangle getBound(int dispscale) {
		int xmin = Integer.MAX_VALUE;
		int xmax = Integer.MIN_VALUE;
		int ymin = Integer.MAX_VALUE;
		int ymax = Integer.MIN_VALUE;
		int[] tmp = this.glycanRange(dispscale);
		// The MAX/MIN seeds make the first min and max simply take the unit range.
		xmin = Math.min(xmin, tmp[0]);
		ymin = Math.min(ymin, tmp[1]);
		xmax = Math.max(xmax, tmp[2]);
		ymax = Math.max(ymax, tmp[3]);

		for (int j = 0; j < this.getBracketNum(); j++) {
			Bracket sbl1 = this.getBracket(j);
			//カッコ四角は毎回更新する
			sbl1.setRecalc(true);
			Rectangle t = sbl1.getRect(dispscale);
			xmin = Math.min(xmin, t.x);
			ymin = Math.min(ymin, t.y);
			// Rectangle stores width, so the right and bottom edges are width + x and height + y.
			xmax = Math.max(xmax, t.width + t.x);
			ymax = Math.max(ymax, t.height + t.y);
		}
		return new Rectangle(xmin, ymin, xmax - xmin, ymax - ymin);

	}

	public String getLinucs(boolean f) {
		//最先端（左上隅の単糖）を見つける
		Unit root = getUpperLeftUnit();
		TreeNode rnode = new TreeNode(null,root,null);
		Vector v = new Vector();
		getUnitsTree(rnode,v);
		// The flag is set on TreeNode itself just before getLINUCS, so it applies to this output.
		TreeNode.setFlag(f);
		return rnode.getLINUCS();
	}

	private Unit getUpperLeftUnit() {
		Unit u,root;
		double x,y;
		int i;

		// Negative infinity lets the first unit always win the first comparison.
		x = y = Double.NEGATIVE_INFINITY;

		root = null;

		for (i = 1; i <= units.size(); i++) {
			u = getUnit(i);
			if (x < u.x) {
				root = u; x = u.x; y = u.y;
			} else if (x == u.x && y < u.y) {
				root = u; x = u.x; y = u.y;
			}
		}

		return root;
	}

	public void sortUnit() {
		// Units go in descending x, then descending y; Arrays.sort on objects is stable, so exact
		// ties keep their order.
		Object[] array = units.toArray(new Object[units.size()]);
		Arrays.sort(array,new PositionComparator());
		units.clear();
		for (int i = 0; i < array.length; i++) {
			units.addElement(array[i]);
		}

		array = connections.toArray(new Object[connections.size()]);
		// Runs after the unit sort, so keys use the new numbers: a link between units 2 and 5
		// sorts by 5.
		Arrays.sort(array,new UnitNumberComparator());
		connections.clear();
		for (int i = 0; i < array.length; i++) {
			connections.addElement(array[i]);
		}

	}

	/**
	 * Orders larger x first, then larger y, matching getRoot's preference.
	 */
	class PositionComparator implements Comparator {
		@Override
		public int compare(Object obj1,Object obj2) {
			Unit u1, u2;
			u1 = (Unit) obj1;
			u2 = (Unit) obj2;

			if (u1.x > u2.x) {
				return -1;
			} else if (u1.x < u2.x) {
				return +1;
			} else if (u1.y > u2.y) {
				return -1;
			} else if (u1.y < u2.y) {
				return +1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Compares only the higher end unit number of each connection, so links that share that number
	 * compare equal.
	 */
	class UnitNumberComparator implements Comparator {
		@Override
		public int compare(Object obj1,Object obj2) {
			Connection con1, con2;
			con1 = (Connection) obj1;
			con2 = (Connection) obj2;

			int n1,nu1,nu2;
			int n2,nu3,nu4;

			nu1 = getUnitNo(con1.getUnit1());
			nu2 = getUnitNo(con1.getUnit2());
			nu3 = getUnitNo(con2.getUnit1());
			nu4 = getUnitNo(con2.getUnit2());
			n1 = ((nu1 > nu2) ? nu1 : nu2);
			n2 = ((nu3 > nu4) ? nu3 : nu4);
			if (n1 < n2) {
				return -1;
			} else if (n1 > n2) {
				return +1;
			} else {
				return 0;
			}
		}
	}
}
