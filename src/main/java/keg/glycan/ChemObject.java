/*
 * Base drawable chemical object with an id, a display position, a highlight level and a selection
 * flag. Selection can be changed on its own or together with an EditMode's selected list. The
 * EditMode variants keep that list free of duplicates. Rotation and flips do nothing at this
 * level.
 */
package keg.glycan;

import java.awt.Dimension;
import java.awt.Polygon;

public class ChemObject implements Cloneable{

	public String id;

	/**
	 * Display position. The Dimension getter and setter carry x in width and y in height.
	 */
	int displayX,displayY;
	
	boolean select_flag = false;

	private int highLight = 0;

	
	
	
	public String getID(){
		
		return id;
	}

	public void setID(String newid){
		
		id = newid;
	}

	public int getHighLight() {
		return highLight;
	}
	
	public void setHighLight( int highLight ) {
		this.highLight = highLight;
	}
	
	
	public Dimension getCoordinate(){
		
		return new Dimension( displayX, displayY );
	}
	
	public void setCoordinate(Dimension pos){
		
		displayX = pos.width;
		displayY = pos.height;
	}
	
	public void move(int dx, int dy){
		
		displayX += dx;
		displayY += dy; 
	}
	
	public void rotate(int origin_x,int origin_y, double rad){}
	
	public void flipHorizontal(int origin_x, int size ){}
	
	public void flipVertical(int origin_y, int size ){}

	public ChemObject inside(Polygon p){
		
		// Only the anchor point is tested, so the object counts as inside when (displayX,
		// displayY) lies in the polygon.
		if(p.inside(displayX,displayY))
			return this;
		else
			return null;
	}
	
	
	public void select(boolean select_flag){
		
		this.select_flag = select_flag;
	}

	public void select(boolean select_flag, EditMode em) {

		if ( select_flag ) {
			// The contains checks keep the shared list from holding this object twice, and skip
			// removal when it is absent.
			if ( !em.selected.contains( this ) )
				em.selected.addElement( this );
		}else {
			if ( em.selected.contains( this ) )
				em.selected.removeElement( this );
		}
		this.select_flag = select_flag;
	}
	
	public void select(){
	
		select(true);
	}
	
	public void select( EditMode em ){
		
		select( true, em );
	}
	
	public void unselect(){
		
		select(false);
	}

	public void unselect( EditMode em ){
		
		select( false, em );
	}

	public void select_reverse() {

		// Flips only the flag; no EditMode list is touched.
		select_flag = !select_flag;
	}
	
	public void select_reverse( EditMode em ) {

		select_flag = !select_flag;
		if ( select_flag ) {
			if ( !em.selected.contains( this ) )
				em.selected.addElement( this );
		}else {
			if ( em.selected.contains( this ) )
				em.selected.removeElement( this );
		}
	}
	
	public boolean isSelect(){
		
		return select_flag;
	}


	public synchronized Object clone() {

		try {
			// Object.clone makes a shallow copy: fields are copied and referenced objects are
			// shared.
			return super.clone();
		}catch( CloneNotSupportedException e ) {
			throw new InternalError();
		}
	}
}
