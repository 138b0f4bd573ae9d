/*
 * Represents a bond between two glycan units. Each end carries a linkage style code, and the bond
 * has an optional colour, an integer type and two stored positions. It can be built from one text
 * line of an edge block or directly from two units. Either way, both units are told about it
 * through makeConnection, and setUnit1 and setUnit2 unregister the old end first. Style text is
 * mapped to integer codes on input and back on output, and the raw text is kept only for
 * unrecognised styles. toString writes the same line layout the parsing constructor reads, using
 * the glycan's numbering.
 */
package keg.glycan;

import java.awt.Color;
import java.awt.Dimension;
import java.util.StringTokenizer;

import keg.common.exception.IllegalFormatException;
import keg.common.util.DEBTutil;

public class Connection{

	/**
	 * Codes 1 to 10 print as their own digits. The alpha and beta codes print as a1, a2, b1 and
	 * b2. For Style_Other, the text is kept separately in styleS1 or styleS2.
	 */
	public static final int Style_Other = -1;
	public static final int Style_Undefined  = 0;
	public static final int Style_1  = 1;
	public static final int Style_2  = 2;
	public static final int Style_3  = 3;
	public static final int Style_4  = 4;
	public static final int Style_5  = 5;
	public static final int Style_6  = 6;
	public static final int Style_7  = 7;
	public static final int Style_8  = 8;
	public static final int Style_9  = 9;
	public static final int Style_10 = 10;
	public static final int Style_alpha1 = 31;
	public static final int Style_alpha2 = 32;
	public static final int Style_beta1 = 41;
	public static final int Style_beta2 = 42;

	private boolean select_flag = false;	// select flag.
	private Unit unit1 = null;
	private Unit unit2 = null;
	private int style1 = Style_Undefined;
	private int style2 = Style_Undefined;
	/**
	 * Raw style text for each side, read back only when that side's code is Style_Other.
	 */
	private String styleS1 = "";
	private String styleS2 = "";


	private Glycan glycan = null;
		
	public Color col = null;
	/**
	 * Extra integer tag parsed from an &n token, clamped to zero or more, and written out only in
	 * selection-aware output.
	 */
	public int type = 0;
	private Dimension pos1 = null;
	private Dimension pos2 = null;


	public Connection() {}

	/**
	 * Example line "-3 5:b1 2:4 #ff0000 &2": the leading minus marks the bond selected, unit 5
	 * becomes unit1 with beta1, and unit 2 becomes unit2 with style 4. The colour is red and type
	 * is 2. Only the first token's sign is used.
	 */
	public Connection(Glycan glycan, String line) throws IllegalFormatException {

		this.glycan = glycan;

		StringTokenizer st = new StringTokenizer(line);
		String temp = st.nextToken();

		if ( temp.startsWith("-") ) {
			this.select();
		}

		try {
			temp = st.nextToken();
			StringTokenizer st2 = new StringTokenizer( temp, ":" );
			// Units are looked up by number in the given glycan, so the glycan must already hold
			// every unit the line refers to.
			this.unit1 = glycan.getUnit( Integer.parseInt( st2.nextToken().trim() ) );
			if ( st2.hasMoreTokens() ) {
				setStyleWithSide( st2.nextToken(), 1 );
			}
			temp = st.nextToken();
			st2 = new StringTokenizer( temp, ":" );
			this.unit2 = glycan.getUnit( Integer.parseInt( st2.nextToken().trim() ) );
			if ( st2.hasMoreTokens() ) {
				setStyleWithSide( st2.nextToken(), 2 );
			}
			this.unit1.makeConnection( this );
			this.unit2.makeConnection( this );

			while ( st.hasMoreTokens() ) {
				temp = st.nextToken();
				if( temp.startsWith("#")) {
				    // The six characters after # are read as hex RGB. Trailing tokens can come in
				    // any order, and other tokens are skipped.
				    this.setColor(new Color(Integer.valueOf(temp.substring(1,7),16).intValue()));
    			}
				if( temp.startsWith("&") ) {
					type = Integer.valueOf(temp.substring(1)).intValue();
					if(type < 0) type = 0;
				}
			}
		}catch( NumberFormatException e ) {
			System.out.println(e);
			System.out.println(line);
			throw new IllegalFormatException( "Format error in EDGE Block." );
		}
	}

	public Connection(Glycan gly, Unit u1, Unit u2) {
		
		this.glycan = gly;
		this.unit1 = u1;
		this.unit2 = u2;
		
		u1.makeConnection(this);
		u2.makeConnection(this);
	}

	public Connection(Glycan gly, Unit u1, Unit u2, int s1, int s2) {
		
		// Styles are set after the units are linked. No raw text is kept here, so a Style_Other
		// code prints as empty.
		this(gly, u1, u2);

		this.style1 = s1;
		this.style2 = s2;
	}
	
	public Glycan getGlycan(){
		
		return glycan;
	}
	
	public void setGlycan(Glycan gly){
		
		this.glycan = gly;
	}
	
	public Color getColor(){
		
		return col;
	}
	
	public void setColor(Color c){
	    
	    col = c;
	}

	public void select( boolean select ) {
		select_flag = select;
	}

	/**
	 * Keeps em.selected in step with the flag without adding duplicates; the plain select(boolean)
	 * overloads change only the flag.
	 */
	public void select( boolean select_flag, EditMode em ) {

		if( select_flag ) {
			if ( !em.selected.contains( this ) )
				em.selected.addElement( this );
		}else {
			if ( em.selected.contains( this ) )
				em.selected.removeElement( this );
		}
		this.select_flag = select_flag;
	}

	public void select() {
		select( true );
	}

	public void select( EditMode em ) {
		select( true, em );
	}

	public void unselect() {
		select( false );
	}

	public void unselect( EditMode em ) {
		select( false, em );
	}

	public void select_reverse() {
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

	public boolean isSelect() {

		return select_flag;
	}

	public void setPos1( Dimension pos1 ) {
		this.pos1 = pos1;
	}
	
	public void setPos2( Dimension pos2 ) {
		this.pos2 = pos2;
	}
	
	public Dimension getPos1() {
		return pos1;
	}
	
	public Dimension getPos2() {
		return pos2;
	}
	
	public void setUnit1(Unit u1){
		
		// The old unit drops this connection before the new one gets it; u1 must not be null.
		if(unit1 != null)
		    unit1.breakConnection(this);
		unit1 = u1;
		u1.makeConnection(this);
	}
	
	public Unit getUnit1(){
		
		return unit1;
	}
	
	public void setUnit2(Unit u2){
	    
	    if(unit2 != null)
		    unit2.breakConnection(this);
		unit2 = u2;
		u2.makeConnection(this);
	}
	
	public Unit getUnit2(){
	    
		return unit2;
	}
	

	public boolean hasUnit( Unit u ) {
		return unit1 == u || unit2 == u;
	}
	
	public Unit pairUnit(Unit u){
		
		if(unit1 == u)
			return unit2;
		else if(unit2 == u)
			return unit1;
		else
			return null;
	}
	
	/**
	 * Only the unit references swap. style1 and style2 stay on their sides, so each style now
	 * belongs to the other unit.
	 */
	public void swapUnit() {
		Unit temp = unit1;
		unit1 = unit2;
		unit2 = temp;
	}
	
	public void setStyleS1(String style){
		setStyleWithSide(style, 1);
	}

	public void setStyleS2(String style){
		setStyleWithSide(style, 2);
	}
	
	private void setStyleWithSide(String s, int side) {
		int stype;
		// Long and short alpha/beta names map to the same code. Any other text, such as "6a",
		// becomes Style_Other, and the text is kept.
		if ( s.length() == 0 ) {
			stype = Connection.Style_Undefined;
		} 
		else if ( s.equals("1") ) {
			stype = Connection.Style_1;
		}
		else if ( s.equals("2") ) {
			stype = Connection.Style_2;
		}
		else if ( s.equals("3") ) {
			stype = Connection.Style_3;
		}
		else if ( s.equals("4") ) {
			stype = Connection.Style_4;
		}
		else if ( s.equals("5") ) {
		    stype = Connection.Style_5;
		}
		else if ( s.equals("6") ) {
			stype = Connection.Style_6;
		}
		else if ( s.equals("7") ) {
	    	stype = Connection.Style_7;
		}
		else if ( s.equals("8") ) {
	    	stype = Connection.Style_8;
		}
		else if ( s.equals("9") ) {
		    stype = Connection.Style_9;
		}
		else if ( s.equals("10") ) {
		    stype = Connection.Style_10;
		}
		else if ( s.equals("alpha1") ) {
			stype = Connection.Style_alpha1;
		}
		else if ( s.equals("a1") ) {
			stype = Connection.Style_alpha1;
		}
		else if ( s.equals("alpha2") ) {
			stype = Connection.Style_alpha2;
		}
		else if ( s.equals("a2") ) {
			stype = Connection.Style_alpha2;
		}
		else if ( s.equals("beta1") ) {
			stype = Connection.Style_beta1;
		}
		else if ( s.equals("b1") ) {
			stype = Connection.Style_beta1;
		}
		else if ( s.equals("beta2") ) {
			stype = Connection.Style_beta2;
		}
		else if ( s.equals("b2") ) {
			stype = Connection.Style_beta2;
		} else {
		    stype = Connection.Style_Other;
		}
		if(side == 1) {
		  	this.style1 = stype;
		  	this.styleS1 = s;
		} else {
		  	this.style2 = stype;
		  	this.styleS2 = s;
		}
	}
	
	public int getStyle1(){
		
		return style1;
	}
	
	public int getStyle2(){
		
		return style2;
	}	
	
	/**
	 * Returns -1 when u is neither end.
	 */
	public int getStyle(Unit u){
		
		if(unit1 == u) 
			return style1;
		else if(unit2 == u)
			return style2;
		else
			return -1;
	}

	private String getStyleString(Unit u) {
		if( unit1 == u ) return this.getStyleS(1);
		else if( unit2 == u ) return this.getStyleS(2);
		else return "";
	}

	public String getStyleS1(){

		return getStyleS(1);
	}

	public String getStyleS2(){

		return getStyleS(2);
	}
	
	private String getStyleS(int side) {
		// Example: "alpha1" read in comes back as "a1", and code 7 comes back as "7" through the
		// fallback below.
		switch(side==1?style1:style2) {
			case Connection.Style_Undefined:
				return "";
			case Connection.Style_alpha1:
				return "a1";
			case Connection.Style_alpha2:
				return "a2";
			case Connection.Style_beta1:
				return "b1";
			case Connection.Style_beta2:
				return "b2";
			case Connection.Style_Other:
				return side==1?styleS1:styleS2;
		}
		return Integer.toString(side==1?style1:style2);
	}

	public void breakBond(){
		
	}

	public Unit nearSide(int d_x, int d_y, int dispscale){
	
		Unit unit = null;
		
		// The bond's dominant axis decides which coordinate is compared. Example: ends at DX 0 and
		// 100 with a small DY gap, and d_x 70, give distances 70 and 30, so unit2 is picked; ties
		// go to unit1.
		if (Math.abs(unit1.DX(dispscale)-unit2.DX(dispscale)) > Math.abs(unit1.DY(dispscale)-unit2.DY(dispscale))){
		    if(Math.abs(unit1.DX(dispscale)-d_x) > Math.abs(unit2.DX(dispscale)-d_x)){
		        unit = unit2;
		    }else{
		        unit = unit1;
		    }
		}else{
		    if (Math.abs(unit1.DY(dispscale)-d_y) > Math.abs(unit2.DY(dispscale)-d_y)){
		        unit = unit2;
		    }else{
		        unit = unit1;
		    }
		}
		
		return unit;
	}
	
	/**
	 * 結合の内容を文字列に変換します。
	 */
	public String toString() {
		
		return toString(0);
	}

	public String toString( int offset ) {

		return toString( offset, false );
	}

	public String toString( boolean out_as_select ) {

		return toString( 0, out_as_select );
	}

	public String toString( int offset, boolean out_as_select ) {
		
		return toString(offset,out_as_select,0);
	}

	public String toString( int offset, boolean out_as_select, int unit_offset ) {

		StringBuffer sb = new StringBuffer();
		sb.append( "            " );
		if( out_as_select&&this.isSelect() ) {
			// A selected bond written in selection-aware mode gets a negative number, which the
			// parsing constructor reads back as selected. Example: number 3 with offset 10 gives
			// -13.
			sb.append(DEBTutil.printf( -glycan.getConnectionNo(this)-offset , "-3" ));
		} else {
			sb.append(DEBTutil.printf( glycan.getConnectionNo(this)+offset , "-3" ));
		}
		sb.append(" ");
		
		int u1,u2;
		u1 = glycan.getUnitNo( unit1 );
		u2 = glycan.getUnitNo( unit2 );
		String st1 = getStyleS( 1 ); 
		String st2 = getStyleS( 2 );
		
		// the unit with the larger number is written first
		if( u1 < u2 ) {
			int temp;
			String sttemp;
	
			temp = u2;
			u2 = u1;
			u1 = temp;
			sttemp = st2;
			st2 = st1;
			st1 = sttemp;
		}
		
		sb.append( DEBTutil.printf( u1 + unit_offset, "3" ));
		sb.append( ":"+DEBTutil.printf( st1, "-3" ));
		sb.append( " " );
		
		sb.append( DEBTutil.printf( u2 + unit_offset, "3" ));
		sb.append( ":"+DEBTutil.printf( st2, "-3" ));
		
		if(getColor() != null) {
		  	Color c = getColor();
		  	sb.append(" #");
		  	// The channel hex strings follow # in red, green, blue order, the same RGB order the
		  	// parsing constructor reads.
		  	sb.append(DEBTutil.printf(Integer.toHexString(c.getRed()),"2",'0'));
		  	sb.append(DEBTutil.printf(Integer.toHexString(c.getGreen()),"2",'0'));
		  	sb.append(DEBTutil.printf(Integer.toHexString(c.getBlue()),"2",'0'));
		}
		// type is written only in selection-aware output, so a plain toString leaves it out.
		if ( out_as_select && type != 0 ){
		  	sb.append(" &" + type);
		}
		
		return sb.toString();
	}
}
