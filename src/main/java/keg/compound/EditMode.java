/*
 * Holds the editing state of a structure editor: the current tool and its options, the selection
 * with its screen bounding box, an internal clipboard, and bounded undo and redo stacks. Selection
 * methods read selected and dispscale. resetArea derives select_area from them, and copy, paste,
 * duplicate and export rely on that area being current. Every copy builds a fresh Reaction in
 * clipReaction that holds one new Molecule plus arrows and brackets, and it rebuilds group links
 * among the copies. Undo snapshots serialise the whole reaction through MDLSDDescriptor, and
 * getUNDO rebuilds it through MDLSDInterpreter. The undo/redo mode must be set first, because it
 * decides which stack those methods use.
 */
package keg.compound;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.gui.CompoundPanel;
import keg.compound.io.MDLSDDescriptor;
import keg.compound.io.MDLSDInterpreter;

public class EditMode {

	public String atom_label = "";
	public int operation;
	
	public int charge;
	public int old_charge;
	public int category;
	public int draw;
	public int status;
	public int changeAtom;
	public int click;

	public int atom_count = 0;
	public int bracket_count = 0;
	public String save_file = "";

	public boolean flag_edit = false;
	public boolean flag_copy = false;

	public boolean hydrogen_draw = false;

	public boolean keggatomname_mode = false;

	public static final int UNDO_NONE = 0;
	public static final int UNDO_MOVE = 1;
	public static final int UNDO_RESIZE = 2;

	boolean undo_OK = false;
	public int undo_action = UNDO_NONE;
	/**
	 * Snapshot taken by setUNDOreserve. It is filled at most once until clearUNDO empties it, and
	 * getUNDO prefers it over the stacks when the selection has changed since the top unit.
	 */
	Vector undo_reserve = new Vector();

	public Atom atom = null;
	public Bond bond = null;
	public ChemObject chemobject;
	public Bracket bracket;
	/**
	 * Current selection, which may mix Atom, Bond, ReactionArrow and Bracket objects. resetArea,
	 * copy and the clipboard methods branch on each element's type.
	 */
	public Vector selected;

	/**
	 * Filled by copy with the new copies, not the originals. setClipboard can replace this vector
	 * with one supplied by the caller.
	 */
	public Vector clipboard = new Vector();
	/**
	 * Width and height of select_area at the time of the last copy made through the two-argument
	 * copy.
	 */
	Dimension clipsize;
	/**
	 * Reaction built by the latest copy call. Paste, duplicate and exportG take their objects from
	 * it.
	 */
	public Reaction clipReaction = null;

	/**
	 * Screen-pixel bounding box of the selection. x and y of -1 with zero width and height mark an
	 * empty area.
	 */
	public Rectangle select_area;

	public Object near_object;

	public int select_mode;

	/**
	 * Scale from model coordinates to screen pixels. copy divides by it, so it must be nonzero
	 * before anything is copied.
	 */
	double dispscale;

	/**
	 * Pixel offset, on both axes, between a selection and its duplicate.
	 */
	int diff = 8;

	public static final int charge_PLUS = 1;
	public static final int charge_NONE = 0;
	public static final int charge_MINUS = -1;

	public static final int operation_DRAW = 1;
	public static final int operation_ERASE = 2;
	public static final int operation_SELECT = 3;
	public static final int operation_LABEL = 4;
	public static final int operation_CHARGE = 5;
	public static final int operation_ARROW = 6;
	public static final int operation_BRACKET = 7;
	public static final int operation_ROTATION = 8;

	public static final int category_NONE = 0;
	public static final int category_REACTANT = 1;
	public static final int category_PRODUCT = 2;

	public static final int draw_SINGLE = 0;
	public static final int draw_DOUBLE = 1;
	public static final int draw_TRIPLE = 2;
	public static final int draw_UP = 3;
	public static final int draw_DOWN = 4;
	public static final int draw_EITHER = 5;
	public static final int draw_4RING = 6;
	public static final int draw_5RING = 7;
	public static final int draw_6RING = 8;
	public static final int draw_BENZENE= 9;
	public static final int draw_CHAIN = 10;
	public static final int draw_5RINGB = 11;
	public static final int draw_5RINGBB = 12;

	public static final int status_NORMAL	= 0;
	public static final int status_DRAW		= 1;
	public static final int status_SELECT	= 2;
	public static final int status_MOVE		= 3;
	public static final int status_ROTATE 	= 4;
	public static final int status_RESIZE	= 5;
	public static final int status_LABEL	= 6;
	public static final int status_EREASE	= 7;
	public static final int status_ROTATION	= 8;

	public static final int select_LASSO	= 0;
	public static final int select_RECT		= 1;

	/**
	 * When true, copy inverts the y axis while turning screen offsets into model coordinates.
	 * duplicate switches it off for its own copy and then restores it.
	 */
	boolean flipflag = true;

	/**
	 * Each stack keeps at most 10 units, and a push beyond that drops the oldest.
	 */
	private Vector<UndoUnit> undostack = new Vector<UndoUnit>();
	private Vector<UndoUnit> redostack = new Vector<UndoUnit>();

	private boolean _isShrinkMode = false;

	/**
	 * Chooses which stack topUnit and popUnit read, and where setUNDO stores its snapshot.
	 */
	private int undoredo_mode = NOTHING;
	public static final int NOTHING  = 0;
	public static final int UNDOING = 1;
	public static final int REDOING = 2;

	/**
	 * Starts with the draw tool, single bonds, no charge, no category, lasso selection and an
	 * empty selection.
	 */
	public EditMode(){
		charge = charge_NONE;
		old_charge = charge;

		operation = operation_DRAW;
		category = category_NONE;
		draw = draw_SINGLE;
		status = status_NORMAL;

		selected = new Vector();
		select_area = new Rectangle();

		near_object = null;
		select_mode = select_LASSO;
	}
	public void setScale(double dispscale){
		this.dispscale = dispscale;
	}
	public double getScale(){
		return dispscale;
	}

	/**
	 * Deselects everything and resets the area, the near object and the atom count. The loop only
	 * ends if Atom.select(false, this) and Bond.select(false, this) remove the element from
	 * selected; other element types are removed directly.
	 */
	public void clear(){

		while(selected.size()>0){

			if( selected.elementAt(0) instanceof Atom ){
				((Atom)selected.elementAt(0)).select(false,this);
			}
			else if( selected.elementAt(0) instanceof Bond ){
				((Bond)selected.elementAt(0)).select(false,this);
			}
			else{
				selected.remove(0);
			}

		}
		selected.removeAllElements();
		select_area.x = -1;
		select_area.y = -1;
		select_area.width = 0;
		select_area.height = 0;

		near_object = null;
		atom_count = 0;

	}

	/**
	 * Recomputes select_area as the screen bounding box at dispscale of all selected atoms, both
	 * ends of selected bonds and arrows, and the chosen sides of selected brackets, while counting
	 * atoms and brackets. The box is seeded from the first atom, or else from the first bracket or
	 * arrow, and then grown. For example, atoms at (50,40) and (90,70) give x 50, y 40, width 40
	 * and height 30.
	 */
	public void resetArea(){

		atom_count = 0;
		bracket_count = 0;

		int i;
		select_area.x = -1;
		select_area.y = -1;
		select_area.width = 0;
		select_area.height = 0;

		// With nothing selected, the area stays at the empty marker and both counts stay zero.
		if(selected.size() > 0){

			for(i=0; i<selected.size(); i++){
				if(selected.elementAt(i) instanceof Atom){
					break;
				}
			}
			if(i>=selected.size()){

				// no atom selected: start the area from the first bracket or arrow
				for(i=0; i<selected.size(); i++){
					if(selected.elementAt(i) instanceof Bracket){
						Bracket bl = (Bracket)selected.elementAt(i);
						int minx = Integer.MAX_VALUE;
						int miny = Integer.MAX_VALUE;
						int maxx = Integer.MIN_VALUE;
						int maxy = Integer.MIN_VALUE;

						// Each bracket side contributes four corner points. isSelectAll takes both
						// sides; otherwise only the side given by getSelectSide is used.
						if(bl.isSelectAll() || bl.getSelectSide() == 1){
							int side = 1;
							for(int pos = 1; pos <= 4; pos++){
								if( bl.DX(dispscale, side, pos) < minx ) minx = bl.DX(dispscale, side, pos);
								if( bl.DX(dispscale, side, pos) > maxx ) maxx = bl.DX(dispscale, side, pos);
								if( bl.DY(dispscale, side, pos) < miny ) miny = bl.DY(dispscale, side, pos);
								if( bl.DY(dispscale, side, pos) > maxy ) maxy = bl.DY(dispscale, side, pos);
							}
						}

						if(bl.isSelectAll() || bl.getSelectSide() == 2){
							int side = 2;
							for(int pos = 1; pos <= 4; pos++){
								if( bl.DX(dispscale, side, pos) < minx ) minx = bl.DX(dispscale, side, pos);
								if( bl.DX(dispscale, side, pos) > maxx ) maxx = bl.DX(dispscale, side, pos);
								if( bl.DY(dispscale, side, pos) < miny ) miny = bl.DY(dispscale, side, pos);
								if( bl.DY(dispscale, side, pos) > maxy ) maxy = bl.DY(dispscale, side, pos);
							}
						}

						select_area.x = minx;
						select_area.y = miny;
						select_area.width  = maxx - select_area.x;
						select_area.height = maxy - select_area.y;
						break;
					}
					else if(selected.elementAt(i) instanceof ReactionArrow){
						ReactionArrow arr = (ReactionArrow)selected.elementAt(i);
						select_area.x = arr.DX1();
						select_area.y = arr.DY1();
						select_area.width = 0;
						select_area.height = 0;
						break;
					}
				}
				// No atom, bracket or arrow is selected (for example, only bonds), so there is no
				// seed and the area stays empty with zero counts.
				if(i>=selected.size()){
					return;
				}
			}
			else{
				Atom at = (Atom)selected.elementAt(i);
				select_area.x = at.DX(dispscale);
				select_area.y = at.DY(dispscale);
				select_area.width = 0;
				select_area.height = 0;
			}

			// Grows the seeded box. A point left of or above it moves the origin and widens the
			// box by the same amount, and a point right of or below it extends the width or
			// height. Points already inside change nothing, so visiting the seed element again is
			// harmless.
			for(i=0; i<selected.size(); i++){

				if(selected.elementAt(i) instanceof Atom){
					atom_count++;

					Atom at = (Atom)selected.elementAt(i);

					if(select_area.x > at.DX(dispscale)){
						select_area.width = select_area.width + (select_area.x - at.DX(dispscale));
						select_area.x = at.DX(dispscale);
					}
					if(select_area.y > at.DY(dispscale)){
						select_area.height = select_area.height + (select_area.y - at.DY(dispscale));
						select_area.y = at.DY(dispscale);
					}
					if( (select_area.x + select_area.width) < at.DX(dispscale)){
						select_area.width = at.DX(dispscale) - select_area.x;
					}
					if( (select_area.y + select_area.height) < at.DY(dispscale)){
						select_area.height = at.DY(dispscale) - select_area.y;
					}
				}
				else if(selected.elementAt(i) instanceof Bond){
					Bond bnd = (Bond)selected.elementAt(i);
					// j runs 0 then 1, so atom2 is added first and atom1 second; both ends of
					// every selected bond count.
					for(int j=0; j<2; j++){
						Atom at;
						if(j==1) at = bnd.getAtom1();
						else     at = bnd.getAtom2();

						if(select_area.x > at.DX(dispscale)){
							select_area.width = select_area.width + (select_area.x - at.DX(dispscale));
							select_area.x = at.DX(dispscale);
						}
						if(select_area.y > at.DY(dispscale)){
							select_area.height = select_area.height + (select_area.y - at.DY(dispscale));
							select_area.y = at.DY(dispscale);
						}
						if( (select_area.x + select_area.width) < at.DX(dispscale)){
							select_area.width = at.DX(dispscale) - select_area.x;
						}
						if( (select_area.y + select_area.height) < at.DY(dispscale)){
							select_area.height = at.DY(dispscale) - select_area.y;
						}

					}
				}
				else if(selected.elementAt(i) instanceof ReactionArrow){
					ReactionArrow arr = (ReactionArrow)selected.elementAt(i);

					if(select_area.x > arr.DX1()){
						select_area.width = select_area.width + (select_area.x - arr.DX1());
						select_area.x = arr.DX1();
					}
					if(select_area.y > arr.DY1()){
						select_area.height = select_area.height + (select_area.y - arr.DY1());
						select_area.y = arr.DY1();
					}
					if( (select_area.x + select_area.width) < arr.DX1() ){
						select_area.width = arr.DX1() - select_area.x;
					}
					if( (select_area.y + select_area.height) < arr.DY1() ){
						select_area.height = arr.DY1() - select_area.y;
					}

					if(select_area.x > arr.DX2()){
						select_area.width = select_area.width + (select_area.x - arr.DX2());
						select_area.x = arr.DX2();
					}
					if(select_area.y > arr.DY2()){
						select_area.height = select_area.height + (select_area.y - arr.DY2());
						select_area.y = arr.DY2();
					}
					if( (select_area.x + select_area.width) < arr.DX2() ){
						select_area.width = arr.DX2() - select_area.x;
					}
					if( (select_area.y + select_area.height) < arr.DY2() ){
						select_area.height = arr.DY2() - select_area.y;
					}
				}
				else if(selected.elementAt(i) instanceof Bracket){
					bracket_count++;

					Bracket bl = (Bracket)selected.elementAt(i);
					int minx = Integer.MAX_VALUE;
					int miny = Integer.MAX_VALUE;
					int maxx = Integer.MIN_VALUE;
					int maxy = Integer.MIN_VALUE;

					if(bl.isSelectAll() || bl.getSelectSide() == 1){
						int side = 1;
						for(int pos = 1; pos <= 4; pos++){
							if( bl.DX(dispscale, side, pos) < minx ) minx = bl.DX(dispscale, side, pos);
							if( bl.DX(dispscale, side, pos) > maxx ) maxx = bl.DX(dispscale, side, pos);
							if( bl.DY(dispscale, side, pos) < miny ) miny = bl.DY(dispscale, side, pos);
							if( bl.DY(dispscale, side, pos) > maxy ) maxy = bl.DY(dispscale, side, pos);
						}
					}

					if(bl.isSelectAll() || bl.getSelectSide() == 2){
						int side = 2;
						for(int pos = 1; pos <= 4; pos++){
							if( bl.DX(dispscale, side, pos) < minx ) minx = bl.DX(dispscale, side, pos);
							if( bl.DX(dispscale, side, pos) > maxx ) maxx = bl.DX(dispscale, side, pos);
							if( bl.DY(dispscale, side, pos) < miny ) miny = bl.DY(dispscale, side, pos);
							if( bl.DY(dispscale, side, pos) > maxy ) maxy = bl.DY(dispscale, side, pos);
						}
					}

					if(select_area.x > minx){
						select_area.width = select_area.width + (select_area.x - minx);
						select_area.x = minx;
					}
					if(select_area.y > miny){
						select_area.height = select_area.height + (select_area.y - miny);
						select_area.y = miny;
					}
					if( maxx > select_area.x + select_area.width ){
						select_area.width = maxx - select_area.x;
					}
					if( maxy > select_area.y + select_area.height ){
						select_area.height = maxy - select_area.y;
					}
				}
			}
		}
	}

	/**
	 * True when the internal clipboard has content or the system clipboard offers
	 * CompoundPanel.molFlavor data. The system clipboard is queried on every call.
	 */
	public boolean hasClipboard(){
		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard cb = tk.getSystemClipboard();

		return ( (clipboard != null && clipboard.size() > 0) ||
				 cb.isDataFlavorAvailable( CompoundPanel.molFlavor ) );
	}

	/**
	 * Copies the selection into the internal clipboard, centred on the middle of select_area. With
	 * nothing selected, it instead empties the clipboard and clipReaction. Before copying it may
	 * add group-related atoms and bonds to selected itself, so the caller's selection can grow.
	 */
	public void sendClipboard(){

		if(this.selected.size() > 0){
			ArrayList exam = new ArrayList();

			// Normal mode: a group's expression atom joins the copy only when every atom it groups
			// is selected.
			if (!isShrinkMode()) {
				for(int i=0; i<clipboard.size(); i++){
					if(clipboard.get(i) instanceof Atom){
						Atom atom = (Atom)clipboard.get(i);

						if(atom.isExpress_group()){
							clipboard.remove(atom);
							i--;
						}
					}
				}

				// Collects, without duplicates, the expression atom behind each selected atom that
				// belongs to a group.
				for(int i=0;i<selected.size();i++){
					if(selected.get(i) instanceof Atom){
						Atom examAtom = (Atom)selected.get(i);
						if(!examAtom.isNonGroupedAtom()){
							Molecule mol = examAtom.getMol();
							Atom expressAtom = mol.getExpressionAtomWithGroupedAtom(examAtom);
							if(expressAtom != null){
								if(!exam.contains(expressAtom)) exam.add(expressAtom);
							}
						}
					}
				}

				// a group atom is copied only if all of its grouped atoms are selected
				for(int i=0;i<exam.size();i++){
					Atom atom = (Atom)exam.get(i);
					boolean canselect = true;
					for(int j=0;j<atom.getGroupAtomSize();j++){
						if(!selected.contains(atom.getGroupAtom(j))){
							canselect = false;
							break;
						}
					}
					if(!canselect){
						exam.remove(atom);
						i--;
					}
					else{
						if(!selected.contains(atom)) selected.add(atom);
					}
				}

			} else {

				// Shrink mode: each selected expression atom pulls in its grouped atoms, the bonds
				// from each grouped atom to atoms already selected, and the bonds to selected
				// group partners. The loop walks backwards from the original last index, so
				// elements appended here are never revisited.
				for(int i=selected.size()-1;i>-1;i--){
					if(selected.get(i) instanceof Atom){
						Atom atom = (Atom)selected.get(i);
						if(atom.isExpress_group()){
							for(int j=0;j<atom.getGroupAtomSize();j++){
								Atom item = atom.getGroupAtom(j);
								selected.addElement(item);

								for(int k=0;k<item.numBond();k++){
									Bond bond = item.getBond(k);
									Atom opposite;
									if(bond.getAtom1().equals(item)) opposite = bond.getAtom2();
									else opposite = bond.getAtom1();

									if(selected.contains(opposite)){
										selected.addElement(bond);
									}
								}
							}

							for(int j=0;j<atom.getGroupPartnerSize();j++){
								Atom partner = atom.getGroupPartner(j);
								if(selected.contains(partner)){
									Bond bond = partner.getBond(atom);
									selected.addElement(bond);
								}
							}
						}
					}
				}
			}
			// Replaces the clipboard contents with new copies centred on select_area and records
			// clipsize.
			copy(selected,clipboard);
		}
		else{
			clipboard.removeAllElements();
			clipReaction = null;
		}

	}

	/**
	 * Bounding box of the selected atoms only, in screen pixels; bonds, arrows and brackets are
	 * ignored. With no atom it returns an empty rectangle at the origin.
	 */
	private Rectangle getRectangleAboutSelectedArea(Vector selected){

		int minx = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxy = Integer.MIN_VALUE;

		boolean exist = false;
		for(int i=0;i<selected.size();i++){
			Object obj = selected.elementAt(i);
			if(obj instanceof Atom){
				Atom atom = (Atom)obj;

				int cx = atom.DX(dispscale);
				minx = Math.min(minx,cx);
				maxx = Math.max(maxx,cx);

				int cy = atom.DY(dispscale);
				miny = Math.min(miny,cy);
				maxy = Math.max(maxy,cy);

				exist = true;
			}
		}

		if(exist){
			return new Rectangle(minx, miny, maxx - minx, maxy - miny);
		}

		return new Rectangle();
	}

	/**
	 * Returns true as soon as vb.nearAtom, called with tolerance 6, gives a non-null hit at the
	 * screen position of any atom of any Molecule in va. Atom indices passed to getAtom start at
	 * 1.
	 */
	boolean isCollision(Reaction va, Reaction vb){
		for(int i=0;i<va.objectNum();i++){

			if(va.getObject(i) instanceof Molecule){
				Molecule moli = (Molecule)va.getObject(i);

				for(int j=0;j<moli.getAtomNum();j++){
					Atom ai = moli.getAtom(j+1);
					if(vb.nearAtom(ai.DX(dispscale),ai.DY(dispscale),dispscale,6) != null) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pastes the internal clipboard into reaction, centred at the screen point dim, and leaves the
	 * pasted objects as the selection. It copies clipboard into selected, so the clipboard stays
	 * available for another paste. It restores group expression atoms whose grouped atoms are all
	 * present, moves the paste clear of existing atoms, and adds it to reaction.
	 */
	public void getClipboard(Dimension dim, Reaction reaction){

		boolean isarrowinclude = false;
		// Records whether reaction already has an arrow, so the paste keeps the one-arrow limit.
		for(int i=0;i<reaction.objectNum();i++){
			if(reaction.getObject(i) instanceof ReactionArrow){
				isarrowinclude = true;
				break;
			}
		}

		if(clipboard.size()>0){

			// Expression atoms are dropped first and re-added below only when their whole group is
			// in the clipboard.
			for(int i=0; i<clipboard.size(); i++){
				if(clipboard.get(i) instanceof Atom){
					Atom atom = (Atom)clipboard.get(i);

					if(atom.isExpress_group()){
						clipboard.remove(atom);
						i--;
					}
				}
			}

			ArrayList exam = new ArrayList();
			for(int i=0;i<clipboard.size();i++){
				if(clipboard.get(i) instanceof Atom){
					Atom examAtom = (Atom)clipboard.get(i);
					if(!examAtom.isNonGroupedAtom()){
						Molecule mol = examAtom.getMol();
						Atom expressAtom = mol.getExpressionAtomWithGroupedAtom(examAtom);
						if(expressAtom != null){
							if(!exam.contains(expressAtom)) exam.add(expressAtom);
						}
					}
				}
			}

			for(int i=0;i<exam.size();i++){
				Atom atom = (Atom)exam.get(i);
				boolean canselect = true;
				for(int j=0;j<atom.getGroupAtomSize();j++){
					if(!clipboard.contains(atom.getGroupAtom(j))){
						canselect = false;
						break;
					}
				}
				if(!canselect){
					exam.remove(atom);
					i--;
				}
				else{
					if(!clipboard.contains(atom)) clipboard.add(atom);
				}
			}

			// selected is emptied and refilled with the new copies, using a zero source offset and
			// dim as the new molecule's origin.
			copy(clipboard,selected,new Dimension(0,0),dim,true,exam);
			clipReaction.select(true);

			Rectangle rect = getRectangleAboutSelectedArea(selected);
			// Moves the paste so the centre of its atom box lands on dim. For example, a box with
			// x 100 and width 40 has its centre at 120, so a dim.width of 300 moves it by 180 in
			// x.
			clipReaction.move( dim.width - (rect.x + rect.width/2), dim.height - (rect.y + rect.height/2) );

			// shift the pasted objects until they no longer overlap existing atoms
			boolean iscollision = isCollision(clipReaction, reaction);
			// Each pass moves every pasted Molecule and Bracket by moveInternal(7, 7) and tests
			// again; arrows are not moved. The loop ends only once no pasted atom is near an
			// existing one.
			while(iscollision){
				for(int i=0; i<clipReaction.objectNum(); i++){
					ChemObject obj = clipReaction.getObject(i);
					if( obj instanceof Molecule ){

						((Molecule)obj).moveInternal(7, 7, dispscale);
					}
					else if( obj instanceof Bracket ){

						((Bracket)obj).moveInternal(7, 7, dispscale);
					}
				}
				iscollision = isCollision(clipReaction, reaction);
			}

			// Brackets are registered on reaction separately from its objects.
			for(int x=0; x<clipReaction.bracketNum(); x++){
				reaction.addBracket(clipReaction.getBracket(x));
			}

			// only one reaction arrow is allowed in a reaction
			for(int i=0; i<clipReaction.objectNum(); i++){
				if(clipReaction.getObject(i) instanceof ReactionArrow){

					if(isarrowinclude){

						selected.removeElement(clipReaction.getObject(i));

					}
					else{
						isarrowinclude = true;
						reaction.addObject(clipReaction.getObject(i),Reaction.NoCategory);
					}
				}
				else{
					reaction.addObject(clipReaction.getObject(i),Reaction.NoCategory);
				}
			}

			// Recomputes select_area around the pasted selection.
			resetArea();
		}
	}

	/**
	 * Copies the selection in place, offset by diff pixels right and down, adds the copy to
	 * reaction and makes it the new selection. The copy runs with flipflag off, so y keeps screen
	 * direction relative to the corner of select_area.
	 */
	public void duplicate(Reaction reaction){

		boolean isarrowinclude = false;
		for(int i=0;i<selected.size();i++){
			if(selected.elementAt(i) instanceof ReactionArrow){
				isarrowinclude = true;
				break;
			}
		}

		if( selected.size() > 0 ){

			Vector selectedReaction = new Vector();

			flipflag = !flipflag;
			// The source origin is the top-left corner of select_area, and the new molecule origin
			// is that corner plus diff. For example, a corner at (100,60) gives a copy based at
			// (108,68).
			Object obj = copy(selected,selectedReaction, new Dimension(select_area.x, select_area.y),new Dimension( select_area.x + diff, select_area.y + diff));
			flipflag = !flipflag;

			// The originals are deselected before selected is replaced by the vector of copies.
			clear();
			reaction.unselect();

			selected = selectedReaction;
			resetArea();

			// The copy of the current atom or bond that copy returned becomes the current one.
			if(obj != null){
				if(obj instanceof Atom){
					atom = (Atom)obj;
				}
				else if(obj instanceof Bond){
					bond = (Bond)obj;
				}
			}

			// The whole copy is marked selected and merged into reaction.
			clipReaction.select(true);
			reaction.add(clipReaction);
		}
		else{
			return;
		}
	}

	/**
	 * Converts the first copied Molecule of the selection, together with all selected brackets,
	 * into a keg.glycan.Molecule placed relative to the corner of select_area minus (mX, mY).
	 * Arrows are skipped. Returns null when nothing is selected or the copy holds no Molecule.
	 */
	public keg.glycan.Molecule exportG(int mX,int mY) {
		keg.glycan.Molecule mol = null;
		Vector bracket = new Vector();


		if( selected.size() > 0 ){

			Vector selectedReaction = new Vector();
			// Runs copy with refine disabled, taking the source origin from the corner of
			// select_area.
			copy(selected,selectedReaction, new Dimension(select_area.x, select_area.y),new Dimension(select_area.x - mX, select_area.y - mY), false, null);

			for(int x=0; x<clipReaction.bracketNum(); x++){
				bracket.addElement(clipReaction.getBracket(x));
			}

			for(int i=0; i<clipReaction.objectNum(); i++){
				if(clipReaction.getObject(i) instanceof ReactionArrow){
					continue;
				}
				else{
					if(clipReaction.getObject(i) instanceof Molecule){
						Molecule obj = (Molecule)clipReaction.getObject(i);

						// The first two values from moleculeRange set the shift applied after
						// setUpperLeft; the y difference is taken in the opposite order to x.
						int[] xy = obj.moleculeRange(dispscale);
						obj.setUpperLeft(dispscale, new Dimension(select_area.x - mX, select_area.y - mY));
						obj.moveInternal(xy[0] - select_area.x, select_area.y - xy[1], dispscale);
						// Each bracket's origin is reset to the same corner before the brackets go
						// into the new molecule.
						for(int x=0; x<bracket.size(); x++){
							((Bracket)bracket.elementAt(x)).reset0point(new Dimension(select_area.x - mX, select_area.y - mY), dispscale);
						}
						mol = new keg.glycan.Molecule(obj,bracket,dispscale, new Dimension(select_area.x - mX, select_area.y - mY));

						return mol;
					}
				}
			}

		}
		return mol;
	}

	/**
	 * Copies into clip, centred on the middle of select_area, with the new origin at (0,0), and
	 * stores the size of select_area in clipsize. For select_area (100,60,40,20), the centre is
	 * (120,70).
	 */
	Object copy(Vector selected,Vector clip) {
		if(selected.size()==0) return null;
		clipsize = new Dimension(select_area.width,select_area.height);
		return copy(selected,clip,new Dimension(select_area.x + select_area.width/2,select_area.y + select_area.height/2),new Dimension(0,0));
	}

	/**
	 * Copies with refine enabled and no group list.
	 */
	Object copy(Vector selected,Vector clip, Dimension dim_sel, Dimension dim_cli){
		return copy(selected, clip, dim_sel, dim_cli, true, null);
	}

	/**
	 * Builds clipReaction from one new Molecule with origin dim_cli. It fills clip in this order:
	 * copies of selected atoms, bonds whose two ends are both selected, arrows, then brackets.
	 * Atom positions are screen offsets from dim_sel divided by dispscale, with y inverted when
	 * flipflag is true. Returns the copy of the object held in the atom or bond field if found,
	 * otherwise null, and returns null at once on an empty selection. The atom and bond fields are
	 * reassigned along the way.
	 */
	Object copy(Vector selected,Vector clip, Dimension dim_sel, Dimension dim_cli, boolean isSameMolecule , ArrayList<Atom> exam){
		if(selected.size()==0) return null;
		clipReaction = new Reaction();
		Molecule mol = new Molecule();
		// Maps each selected index to the index of its copy in clip; atoms and copied bonds get
		// their entry here.
		int[] exist = new int[selected.size()];
		mol.set0point(dim_cli);

		clipReaction.addObject(mol,Reaction.NoCategory);

		Hashtable gAtomIndex = new Hashtable();
		// Any earlier contents of clip are discarded here.
		clip.removeAllElements();
		for(int i=0; i<selected.size(); i++){
			if(selected.elementAt(i) instanceof Atom){

				exist[i] = clip.size();

				Atom original = (Atom)selected.elementAt(i);
				// Example with flipflag true: an atom at screen (120,80), with dim_sel (100,100)
				// and dispscale 2, gets model (10,10), so screen-down becomes model-up.
				if(flipflag){
					atom = new Atom(mol,(original.DX(dispscale)-dim_sel.width)/dispscale,(dim_sel.height-original.DY(dispscale))/dispscale,0,((Atom)selected.elementAt(i)).getLabel(),((Atom)selected.elementAt(i)).getCharge(),((Atom)selected.elementAt(i)).getIsotope(),((Atom)selected.elementAt(i)).getChiral());
				}
				else{
					atom = new Atom(mol,(original.DX(dispscale)-dim_sel.width)/dispscale,(original.DY(dispscale)-dim_sel.height)/dispscale,0,original.getLabel(),original.getCharge(),original.getIsotope(),original.getChiral());
				}

				if(((Atom)selected.elementAt(i)).getLabel() != null){
					atom.setLabel(new String(original.getLabel()));
				}
				if(((Atom)selected.elementAt(i)).col != null){
					atom.col  = new Color(original.col.getRGB());
				}

				// Maps each original to its copy so the group pass below can translate group
				// members and partners.
				gAtomIndex.put(original, atom);

				clip.addElement(atom);
				mol.addAtom(atom);
				atom.setExpress_group(original.isExpress_group());
				// Every copy starts as non-grouped; the next loop clears that mark for atoms that
				// land inside a copied group.
				atom.setNonGroupedAtom(true);
			}
		}

		// rebuild the group relations between the copied atoms
		for(int i=0; i<selected.size(); i++){
			Object obj = selected.elementAt(i);
			if(obj instanceof Atom){
				Atom original = (Atom)obj;
				if(original.isExpress_group()){
					atom = (Atom)gAtomIndex.get(obj);
					if(atom != null){
						for(int j=0; j<original.getGroupAtomSize(); j++){
							Atom groupAtom = (Atom)gAtomIndex.get(original.getGroupAtom(j));
							if(groupAtom != null){
								atom.addGroupedAtom(groupAtom);
								groupAtom.setNonGroupedAtom(false);
							}
						}
						for(int j=0; j<original.getGroupPartnerSize(); j++){
							Atom partner = (Atom)gAtomIndex.get(original.getGroupPartner(j));
							if(partner != null){
								atom.addGroupPartner(partner);
							}
						}
					}
				}
			}
		}

		// A bond is copied only when both of its atoms were selected; p1 and p2 are the positions
		// of its ends in clip.
		for(int i=0; i<selected.size(); i++){

			if(selected.elementAt(i) instanceof Bond){
				int p1 = -1;
				int p2 = -1;
				atom = ((Bond)selected.elementAt(i)).getAtom1();

				for(int j=0; j<selected.size(); j++){
					if(atom==selected.elementAt(j)){
						p1 = exist[j];
					}
				}
				atom = ((Bond)selected.elementAt(i)).getAtom2();
				for(int j=0; j<selected.size(); j++){
					if(atom==selected.elementAt(j)){
						p2 = exist[j];
					}
				}
				if(p1 >= 0 && p2 >= 0){
					exist[i] = clip.size();

					try{
						bond = new Bond(mol,(Atom)clip.elementAt(p1),(Atom)clip.elementAt(p2),((Bond)selected.elementAt(i)).getOrder(),((Bond)selected.elementAt(i)).getStereo(),((Bond)selected.elementAt(i)).getOrientation());
						bond.col = ((Bond)selected.elementAt(i)).col;

						clip.addElement(bond);
						mol.addBond(bond);
					}
					catch(IllegalFormatException e){
						System.out.print(e);
					}
				}
			}
		}

		for(int i=0;i<selected.size();i++){
			if(selected.elementAt(i) instanceof ReactionArrow){
				ReactionArrow original = (ReactionArrow)selected.elementAt(i);
				// Arrow ends are shifted by dim_cli minus dim_sel, without scaling.
				ReactionArrow arrow = new ReactionArrow( original.DX1() - dim_sel.width + dim_cli.width, original.DY1() - dim_sel.height + dim_cli.height, original.getDirection(), original.getLength() );
				clipReaction.addObject(arrow,Reaction.NoCategory);
				clip.addElement(arrow);
			}
		}

		for(int i=0;i<selected.size();i++){
			if(selected.elementAt(i) instanceof Bracket){

				Bracket original = (Bracket)selected.elementAt(i);
				// Brackets are cloned, and their origin is shifted the same way as the arrows.
				Bracket bracket = (Bracket)original.clone();
				Dimension dim = bracket.get0point();
				bracket.set0point(dim.width - dim_sel.width + dim_cli.width,dim.height - dim_sel.height + dim_cli.height);
				clipReaction.addBracket(bracket);
				clip.addElement(bracket);
			}
		}

		// refine runs on the new reaction unless isSameMolecule is false, as in exportG.
		if( isSameMolecule ){
			clipReaction.refine();
		}

		// Looks up the atom field, then the bond field, among the selected objects and returns the
		// clip element at its exist index.
		if(atom != null){
			for(int i=0; i<selected.size(); i++){
				if(selected.elementAt(i) instanceof Atom){
					if(selected.elementAt(i)==atom){
						if(exist[i] >= 0)	return clip.elementAt(exist[i]);
						else 				break;
					}
				}
			}
		}
		if(bond!=null){
			for(int i=0; i<selected.size(); i++){
				if(selected.elementAt(i) instanceof Bond){
					if(selected.elementAt(i)==bond){
						if(exist[i] >= 0)	return clip.elementAt(exist[i]);
						return null;
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Empties only the reserve snapshot; the undo and redo stacks are left as they are.
	 */
	public void clearUNDO(){
		undo_reserve.removeAllElements();
	}

	public boolean undoOK(){
		return (!undostack.isEmpty());
	}

	public boolean redoOK(){
		return (!redostack.isEmpty());
	}

	/**
	 * Compares select_area with the area saved in the unit that topUnit returns. That unit is
	 * dereferenced directly, so the stack chosen by undoredo_mode must not be empty.
	 */
	public boolean isChangeArea(){

		UndoUnit unit = topUnit();

		if((select_area.x != unit.undo_select_area.x)
		|| (select_area.y != unit.undo_select_area.y)
		|| (select_area.width != unit.undo_select_area.width)
		|| (select_area.height != unit.undo_select_area.height) ){
			return true;
		}

		return false;
	}

	/**
	 * True when the selection differs from the saved one in size or holds an element the saved one
	 * lacks; order is ignored. With no saved unit, any non-empty selection counts as a change.
	 */
	public boolean isChangeItems(){

		UndoUnit unit = topUnit();

		if(unit == null){
			return (selected.size() > 0);
		}

		if(selected.size() != unit.undo_selected.size()){
			return true;
		}

		for(int i=0; i<selected.size(); i++){
			if(!unit.undo_selected.contains(selected.elementAt(i))){
				return true;
			}
		}
		return false;
	}

	private UndoUnit topUNDOUnit(){
		return ( (undostack.size() > 0) ? undostack.lastElement() : (null) );
	}
	/**
	 * lastElement throws on an empty Vector, so callers must check undoOK first.
	 */
	private UndoUnit popUNDOUnit(){
		UndoUnit t = undostack.lastElement();
		undostack.removeElementAt(undostack.size() - 1);
		return t;
	}
	/**
	 * Discards from the bottom to keep 10 units; an eleventh push drops the oldest.
	 */
	private void pushUNDOUnit(UndoUnit unit){
		undostack.add(unit);
		while(undostack.size() > 10){
			undostack.removeElementAt(0);
		}
	}

	private UndoUnit topREDOUnit(){
		return ( (redostack.size() > 0) ? redostack.lastElement() : (null) );
	}
	/**
	 * Same precondition as popUNDOUnit: the redo stack must not be empty.
	 */
	private UndoUnit popREDOUnit(){
		UndoUnit t = redostack.lastElement();
		redostack.removeElementAt(redostack.size() - 1);
		return t;
	}
	private void pushREDOUnit(UndoUnit unit){
		redostack.add(unit);
		while(redostack.size() > 10){
			redostack.removeElementAt(0);
		}
	}

	/**
	 * Snapshots the reaction together with the operation, origin, selection area and selected
	 * objects, and empties the reserve. The reaction is serialised in undo mode at the current
	 * scale. An UnmatchedChemConteiner error is swallowed, and getUNDO returns an empty Reaction
	 * for a unit whose buffer stayed empty.
	 */
	public void setUNDO(Reaction reaction){

		// Bracket overlap data is set up before describing and cleared right after, so it exists
		// only during serialisation.
		reaction.setOverlapedBracket(this.getScale());

		clearUNDO();

		UndoUnit unit = new UndoUnit();

		unit.undo_operation = operation;

		unit.undo_origin.width = reaction.getCoordinate().width;
		unit.undo_origin.height = reaction.getCoordinate().height;

		unit.undo_select_area.x = select_area.x;
		unit.undo_select_area.y = select_area.y;
		unit.undo_select_area.width = select_area.width;
		unit.undo_select_area.height = select_area.height;

		for(int j=0; j<selected.size(); j++){
			// The same objects are stored, not copies, for isChangeItems to compare against.
			unit.undo_selected.addElement(selected.elementAt(j));
		}

		unit.undo_buffer.removeAllElements();
		MDLSDDescriptor des = new MDLSDDescriptor(unit.undo_buffer);
		des.setModeUndo(true);
		des.setScale(this.dispscale);
		try{
			des.describe(reaction);
		}
		catch(UnmatchedChemConteiner e){
		}
		undo_OK = true;

		reaction.clearOverlapedBracket();


		// while undoing, the current state goes to the redo stack
		if(undoredo_mode == UNDOING){

			pushREDOUnit(unit);

		}else if(undoredo_mode == REDOING){

			pushUNDOUnit(unit);

		}else{

			// A new edit made outside undo or redo discards the redo history.
			redostack.removeAllElements();

			pushUNDOUnit(unit);
		}
	}

	/**
	 * Snapshots the reaction into undo_reserve only when it is empty, so repeated calls keep the
	 * first state until clearUNDO or setUNDO empties it.
	 */
	public void setUNDOreserve(Reaction reaction){
		if(undo_reserve.size() > 0) return;

		reaction.setOverlapedBracket(this.getScale());


		MDLSDDescriptor des = new MDLSDDescriptor(undo_reserve);
		des.setModeUndo(true);
		des.setScale(this.dispscale);
		try{
			des.describe(reaction);
		}
		catch(UnmatchedChemConteiner e){
		}

		undo_OK = true;

		reaction.clearOverlapedBracket();

	}



	/**
	 * Rebuilds a Reaction for undo or redo. If a reserve snapshot exists and the selection or its
	 * area has changed since the top unit, the reserve is restored and no unit is popped.
	 * Otherwise the top unit of the stack chosen by undoredo_mode is popped and restored.
	 * Interpreter errors are printed, and the Reaction is still returned.
	 */
	public Reaction getUNDO(){

		UndoUnit unit = topUnit();

		Reaction reaction = new Reaction();
		if( (undo_reserve.size() > 0) && (isChangeArea() || isChangeItems()) ){
			try{
				MDLSDInterpreter interpret = new MDLSDInterpreter(undo_reserve);
				reaction = (Reaction)interpret.interpret(reaction);
			}
			catch(Exception e){
				System.out.println(e);
			}
			reaction.setCoordinate(unit.undo_origin);
		}
		else{

			UndoUnit undo = popUnit();

			// A unit with no serialised data yields an empty Reaction and skips the steps below.
			if( undo.undo_buffer.size() == 0 ){
				return reaction;
			}
			try{
				MDLSDInterpreter interpret = new MDLSDInterpreter(undo.undo_buffer);
				reaction = (Reaction)interpret.interpret(reaction);
			}
			catch(Exception e){
				System.out.println(e);
			}

			reaction.setCoordinate(undo.undo_origin);

		}

		if(reaction != null){
			for(int i=0; i<reaction.objectNum(); i++){
				if(reaction.getObject(i) instanceof Molecule){
					Molecule mol = (Molecule)reaction.getObject(i);
					// the stored y axis is inverted relative to the screen
					for(int j=0; j<mol.getAtomNum(); j++){
						mol.getAtom(j+1).y = mol.getAtom(j+1).y*(-1);
					}
					// Brackets read with a molecule are also registered on the reaction, using
					// indices that start at 1.
					int bracketNum = mol.getBracketNum();
					for(int x=1; x<=bracketNum; x++){
						reaction.addBracket(mol.getBracket(x));
					}
				}
			}
			// Implicit hydrogens are recomputed only while hydrogen display is on.
			if(hydrogen_draw){
				reaction.calcImplicitHydrogen();
				reaction.decisideHydrogenDraw();
			}
		}

		// Runs on every restored reaction, including one restored from the reserve.
		reaction.checkOverlapedBracketWithRefine();

		return reaction;
	}

	/**
	 * The internal clipboard becomes the given vector itself, so later copies are written into it.
	 */
	public void setClipboard(final Vector refer)
	{
		clipboard = refer;
	}

	/**
	 * Shrink mode changes how sendClipboard expands group expression atoms.
	 */
	public void setShrinkMode(final boolean bool)
	{
		_isShrinkMode = bool;
	}

	public boolean isShrinkMode()
	{
		return _isShrinkMode;
	}


	/**
	 * In UNDOING mode this reads the undo stack; in every other mode, NOTHING included, it reads
	 * the redo stack.
	 */
	private UndoUnit topUnit(){
		return ( (undoredo_mode == UNDOING) ? topUNDOUnit() : topREDOUnit() );
	}
	private UndoUnit popUnit(){
		return ( (undoredo_mode == UNDOING) ? popUNDOUnit() : popREDOUnit() );
	}

	/**
	 * Returns the operation recorded with the unit that undo or redo will act on next; that unit
	 * must exist.
	 */
	public int getUndoOperation(){
		return topUnit().undo_operation;
	}

	/**
	 * Set to UNDOING or REDOING before getUNDO. setUNDO also reads it to pick the stack for its
	 * snapshot.
	 */
	public void setUNDOREODMODE(int mode){
		undoredo_mode = mode;
	}

}
