/*
 * Models one bond between two atoms of a molecule and turns it into screen points and text. A bond
 * is built either from a fixed-width bond-block line, whose first four 3-character columns give
 * the two atom numbers, order and stereo, or from atoms passed in. Each constructor registers the
 * bond with both atoms through makeBond. setOrder keeps the atoms' sp3 flags and connection counts
 * in step with the order. The coordinate overloads share one cached point Vector that is rebuilt
 * only while recalc is true, which setOrder, setStereo, setOrientation and setRecalc raise;
 * toString and toKCFString write the bond back out using atom numbers taken from the molecule.
 */
package keg.compound;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.util.DEBTutil;

public class Bond {
	public final static String STEREO_DOWN_STRING="Down";
	public final static String STEREO_UP_STRING="Up";
	public final static String STEREO_EITHER_STRING="Either";
	
	/**
	 * Order codes are stored as given and written unchanged by toString and toKCFString; the
	 * order-based drawing handles only Coordinate, Dummy, Aromatic, Double and Triple.
	 */
	public final static int Order_Single     = 1;
    public final static int Order_Double     = 2;
    public final static int Order_Triple     = 3;
    public final static int Order_Aromatic   = 4;
    public final static int Order_SorD       = 5;   //'Single' or 'Double' element
    public final static int Order_SorA       = 6;// 'Single' or 'Aromatic' element
    public final static int Order_DorA       = 7;//'Double' or 'Aromatic' element
    public final static int Order_Any        = 8;
    public final static int Order_Coordinate = -1;
    public final static int Order_Dummy      = 0;    

    // stereo attributes
    public final static int Stereo_None       = 0;
    /**
     * Stereo codes are copied straight from the bond-block column and written back unchanged by
     * toString; the stereo-based drawing handles None, Double, Up, Either and Down, and any other
     * value yields no points.
     */
    public final static int Stereo_Up         = 1;
    public final static int Stereo_Down       = 6;
    public final static int Stereo_Either     = 4;
    public final static int Stereo_Double     = 3;

    // orientation attributes
    public final static int Orient_Undefined    = 0;// In case of Order=Single, this means unspecified Stereo ;
                                               // Order=Double, means non orientation double bond. 
    public final static int Orient_Right      = 1;
    public final static int Orient_Center     = 2;
    public final static int Orient_Left       = 3;
    /**
     * The order-based drawing accepts Orient_User added to Right, Center or Left, for example 1 +
     * 10 = 11, and draws it like the plain value.
     */
    public final static int Orient_User       = 0xa;// user defined bond position, valid when Orient is undefined ;
    
    // 選択されたか
    private boolean select=false;
    
    // 始点の原子
    private Atom atom1=null;

    // 終点の原子
    private Atom atom2=null;
        
    // 結合の種類
    private int order=Order_Dummy;
    
    // stereochemistry type 
    private int stereo=Stereo_None;

    // double bond orientation
    private int orientation=Orient_Center;
    
    // この結合が環の中にあるか
    private boolean inRing=false;
    
    // この結合が属する分子
    private Molecule mol=null;
    
    // この結合の色
    public Color col=null;
    
    // この結合の付加情報(ID,色を読みとる)
    public String id="";
    
    // この結合が強調表示されているかどうか
    private int highLight=0;	
    
    /**
     * Starts true so the first coordinate call builds the points; either recalcCoordinate clears
     * it at its end.
     */
    private boolean recalc=true;
    
    /**
     * Every coordinate call returns this same object, and each rebuild empties and refills it in
     * place, so a caller holding it sees its contents change.
     */
    private Vector xyPoints = new Vector();
    
    public final static int RIGHT_SIDE=1;
    public final static int LEFT_SIDE=2;
    
	/**
	 * Leaves both atoms and the molecule null; setAtom1 and setAtom2 skip breakBond for a null
	 * end, but setOrder, length, the drawing code and toString all dereference the atoms.
	 */
	public Bond() {}
	
	// コンストラクタ(Molfile読み込み時用)
	public Bond(Molecule mol,String buf) throws IllegalFormatException{
		this.mol=mol;
		try{
		// Columns 0-3 and 3-6 hold atom numbers resolved through mol.getAtom; a line shorter than
		// 12 characters throws StringIndexOutOfBoundsException, which the catch below does not
		// turn into IllegalFormatException.
		atom1=mol.getAtom(Integer.parseInt(buf.substring(0,3).trim()));
		atom2=mol.getAtom(Integer.parseInt(buf.substring(3,6).trim()));
        // setOrder calls atom1.setsp3, so it is skipped for an unknown atom number, which the
        // null check below reports as a format error.
        if (atom1 != null && atom2 != null) setOrder(Integer.parseInt(buf.substring(6,9).trim()));
        // Stereo is read after setOrder because setOrder resets stereo to None for a single bond;
        // with this order the file's stereo value is the one kept.
        stereo=Integer.parseInt(buf.substring(9,12).trim());
		} catch (NumberFormatException e){
        System.out.println(buf);
        throw new IllegalFormatException("Format error in Bond Block.");
      }
      
		// Also true when both atoms are null, which gives the same format error.
		if (atom1 == atom2) {
      System.out.println(buf);
      throw new IllegalFormatException("Format error in Bond Block.");
    }
		if (atom1 != null && atom2 != null) {
			// Registration comes after setOrder, so when setOrder scans each atom's bonds during
			// parsing, this bond is not yet among them.
			atom1.makeBond(this);
			atom2.makeBond(this);
		} else {
      System.out.println(buf);
      throw new IllegalFormatException("Format error in Bond Block.");
    }
	}
	
	// コンストラクタ(ユーザ入力読み込み時用)
	public Bond(Molecule mol,Atom atom1,Atom atom2) throws IllegalFormatException{
    // Checked before any field is set, so a rejected pair leaves neither atom listing this bond.
    if (atom1 == atom2) 
      throw new IllegalFormatException("Format error in Bond Block.");

    this.mol=mol;
		this.atom1=atom1;
		this.atom2=atom2;
		this.atom1.makeBond(this);
		this.atom2.makeBond(this);
	}
	
	// コンストラクタ(ユーザ入力読み込み時用)
	public Bond(Molecule mol, Atom atom1,Atom atom2,int order) throws IllegalFormatException {
		// The delegated constructor has already registered the bond with both atoms, so setOrder's
		// single-bond scan here does include this bond, which already carries its new order.
		this(mol,atom1,atom2);
        setOrder(order);
		if (order==Order_Double || order==Order_Triple || order==Order_Aromatic){
			atom1.setsp3(false);
			atom2.setsp3(false);
		}
	}
	
	// コンストラクタ(ユーザ入力読み込み時用)
	public Bond(Molecule mol,Atom atom1,Atom atom2,int order,int stereo,int orientation) throws IllegalFormatException {
		this(mol, atom1, atom2, order);
		// These are assigned after setOrder, so they override the stereo reset that setOrder
		// applies to single bonds and the orientation reset it applies to double bonds.
		this.stereo=stereo;
		this.orientation=orientation;
	}
	
	public String getID() {
		return this.id;
	}
	public void setID(String id) {
		this.id=id;
	}
	public Color getColor() {
		return this.col;
	}
	public void setColor(Color col) {
		this.col=col;
	}
	public int getHighLight() {
		return highLight;
	}
	public void setHighLight(int highLight) {
		this.highLight=highLight;
	}
	public Molecule getMol() {
		// この結合が属する分子を返す
		return mol;
	}
	public void setMol(Molecule mol) {
		// この結合が属する分子をセットする
		this.mol=mol;
	}
	public void setRecalc(boolean recalc) {
		this.recalc=recalc;
	}
	// この結合を選択状態にする
	public void select(boolean select) {
		this.select=select;
	}
	
	// この結合を選択状態にする 選択Vecterに登録する
	public void select(boolean select,EditMode mode){
		// The contains checks keep the mode's selected Vector free of duplicates, so repeated
		// calls leave it unchanged.
		if (select) {
			if (!mode.selected.contains(this)) {
				mode.selected.addElement(this);
			}
		}else{
			if (mode.selected.contains(this)) {
				mode.selected.removeElement(this);
			}
		}
		this.select=select;
	}
	
	// この結合を選択状態にする
	public void select() {
		select(true);
	}
	
	// この結合を選択状態にする;選択Vectorに登録する
	public void select(EditMode mode) {
		select(true,mode);
	}
	
	// この結合を非選択状態にする
	public void unselect() {
		select(false);
	}
	
	// この結合を非選択状態にする;選択Vectorに登録する
	public void unselect(EditMode mode) {
		select(false,mode);
	}
	
	// この結合の選択状態をひっくり返す
	public void select_reverse() {
		// Flips only the flag; the EditMode overload below also updates the selection Vector.
		select=!select;
	}
	
	// この結合の選択状態をひっくり返す;選択Vectorに登録する
	public void select_reverse(EditMode mode) {
		select=!select;
		if (select) {
			if (!mode.selected.contains(this)) {
				mode.selected.addElement(this);
			}
		}else{
			if (mode.selected.contains(this)) {
				mode.selected.removeElement(this);
			}
		}
	}
	
	// この結合が選択状態かどうか調べる
	public boolean isSelect() {
		return select;
	}
	
	// この結合の始点をセットする
	public void setAtom1(Atom atom1) {
		// The old end is detached first so it no longer lists this bond. recalc is not raised, so
		// cached points keep the old end until something else sets it.
		if (this.atom1!=null) {
			this.atom1.breakBond(this);
		}
		this.atom1=atom1;
		// The new atom is told about this bond. A null argument throws after the old atom is
		// already detached.
		atom1.makeBond(this);
	}
	
	// この結合の始点を返す
	public Atom getAtom1() {
		return atom1;
	}	
	
	// この結合の終点をセットする
	public void setAtom2(Atom atom2) {
		if (this.atom2!=null) {
			this.atom2.breakBond(this);
		}
		// Same detach-then-attach sequence as setAtom1.
		this.atom2=atom2;
		atom2.makeBond(this);
	}
	
	// この結合の終点を返す
	public Atom getAtom2() {
		return atom2;
	}	
	
	// 引数で指定した原子がこの結合に含まれるかどうかを調べる
	public boolean hasAtom(Atom atom){
        return (atom1==atom)||(atom2==atom);
    }

	// 引数で指定した原子の相手側の原子を返す
	public Atom pairAtom(Atom atom){
        // Returns null when the given atom is at neither end.
        if (atom1==atom) 
            return atom2;
        else if (atom2==atom) 
            return atom1;
        else 
            return null;
    }

    /**
     * Swaps only the two fields, so both atoms still list the bond. It reverses the bond's
     * direction, which moves the narrow end of an Up wedge and swaps the atom numbers written by
     * toString and toKCFString.
     */
    public void swapAtom(){
        Atom atom = atom1;
        atom1 = atom2;
        atom2 = atom;
    }

	// この結合の結合種類をセットする
	public void setOrder(int order) {
		// Nothing changes when the order is the same, neither recalc nor the sp3 flags;
		// setOrder(0) on a new bond does nothing because order starts as Order_Dummy.
		if (this.order!=order) {

            this.order = order;
            switch (this.order) {
            case Bond.Order_Single:
                // A single bond loses its stereo. Both atoms are first marked sp3, then cleared
                // again if any of their bonds is double, triple or aromatic; this bond already
                // holds its new order, so it never clears the flag itself.
                this.stereo = Bond.Stereo_None;
				atom1.setsp3(true);
				atom2.setsp3(true);
                /* atom需要再確認double bond
				 * */
				for(int i=0;i<atom1.numBond();i++) {
					if (atom1.getBond(i).getOrder()==Bond.Order_Double ||
				       atom1.getBond(i).getOrder()==Bond.Order_Triple ||
				       atom1.getBond(i).getOrder()==Bond.Order_Aromatic) {
						atom1.setsp3(false);
						break;
					}
				}
				for(int i=0;i<atom2.numBond();i++) {
					if (atom2.getBond(i).getOrder()==Bond.Order_Double ||
				       atom2.getBond(i).getOrder()==Bond.Order_Triple ||
						atom2.getBond(i).getOrder()==Bond.Order_Aromatic) {
						atom2.setsp3(false);
						break;
					}
				}
                break;
            case Bond.Order_Double:
                // Falls through so that a double bond also clears sp3; orientation becomes
                // Undefined, which the order-based drawing renders like Center.
                this.orientation = Bond.Orient_Undefined;
				// No break.
			case Bond.Order_Triple:
            case Bond.Order_Aromatic: 
				atom1.setsp3(false); // althogh the atom must not be in aromatic bond.
				atom2.setsp3(false); // so be carefull in removing these lines.
                break;
            }
            // Order codes outside the switch still reach these steps, so the points are rebuilt
            // and both atoms recount connections, while their sp3 flags stay as they were.
            recalc = true;
            atom1.setNumberOfConnections();
            atom2.setNumberOfConnections();
		}
	}	
	
	// この結合の結合種類を返す
	public int getOrder() {
		return order;
	}	
	
	// この結合のstereochemistryをセットする
	public void setStereo(int stereo) {
		this.stereo=stereo;
		recalc=true;
	}
	
	// この結合のstereochemistryを返す
	public int getStereo() {
		return stereo;
	}	

	// この結合の結合の距離を返す
	public double length() {
		// Three-dimensional Euclidean distance on the atoms' x, y and z, independent of the screen
		// scale.
		return Math.sqrt((atom1.x-atom2.x)*(atom1.x-atom2.x)+(atom1.y-atom2.y)*(atom1.y-atom2.y)+(atom1.z-atom2.z)*(atom1.z-atom2.z));
	}
	
	// この結合の結合の傾きをセットする
	public void setOrientation(int orientation) {
		// この結合の結合の傾きをセットする
		this.orientation=orientation;
		recalc=true;
	}
	
	// この結合の結合の傾きを返す
	public int getOrientation() {
		// この結合の結合の傾きを返す
		return orientation;
	}

	// この結合が環の中に属するかどうかチェックする
	public boolean isInRing() {
		return inRing;
	}

	// この結合が環の中に属するかどうかをセットする
	public void setInRing(boolean inRing) {
		this.inRing=inRing;
	}

	// 省略されている水素の数を数えるように指示する
	public void calcImplicitHydrogen() {
		atom1.calcImplicitHydrogen();
		atom2.calcImplicitHydrogen();
	}
	
	public void decisideHydrogenDraw(){
		atom1.decisideHydrogenDraw();
		atom2.decisideHydrogenDraw();
	}
	
	public void breakBond(){
		
	}
	public Atom getSideWithMoreConnections(){
		// Ties go to atom2.
		return (atom1.getNumberOfConnections()>
			atom2.getNumberOfConnections())? atom1:atom2;
	}
	
	public Atom nearSide(int x,int y,double scale) {
		Atom side=null;
			// Compares along whichever screen axis the bond spans more and returns the end nearer
			// the point on that axis, or atom1 on a tie. Example: with ends at DX 0 and 100 and
			// equal DY, x 30 gives distances 30 and 70, so atom1.
			if (Math.abs(atom1.DX(scale)-atom2.DX(scale)) > Math.abs(atom1.DY(scale)-atom2.DY(scale))) {
				if (Math.abs(atom1.DX(scale)-x) > Math.abs(atom2.DX(scale)-x)) {
					side=atom2;
				}else{
					side=atom1;
				}
			} else {
				if (Math.abs(atom1.DY(scale)-y) > Math.abs(atom2.DY(scale)-y)) {
					side=atom2;
				}else{
					side=atom1;
				}
			}
		return side;
	}
	
    /**
     * Both recalcCoordinate variants write the same xyPoints and clear the same recalc flag, so
     * once either has run, calling the other kind of coordinate returns the cached points until
     * recalc is raised again.
     */
    public Vector coordinate(double scale, int bond_width, int band_width){
    	// Passes 1 as band_width2, so a Down bond gets a crossbar at every pixel.
    	if (recalc) recalcCoordinate(scale,bond_width,band_width,1);
    	return xyPoints;
    }
    
    public Vector coordinate(double scale, int bond_width, int band_width, int band_width2) {
    	if (recalc) recalcCoordinate(scale,bond_width,band_width,band_width2);
    	return xyPoints;
    }

    public Vector coordinate(double scale, int shift_width, double shift_rate){
        if (recalc) recalcCoordinate(scale,shift_width,shift_rate);
        return xyPoints;
    }
    
    /**
     * Builds points from the stereo code using pixel offsets: None and Double give the plain
     * segment, Up a closed wedge polygon, Either a wavy polyline, and Down two side groups plus
     * crossbars. Unlisted stereo codes leave the Vector empty.
     */
    private void recalcCoordinate(double scale, int bond_width, int band_width, int band_width2){
        xyPoints.removeAllElements();

        // 基本座標(原子の中心)
        Dimension dim1 = atom1.getCoordinate(scale);
		Dimension dim2 = atom2.getCoordinate(scale);

		Dimension dim3 = null;
		Dimension dim4 = null;

        switch (stereo) {
        case Bond.Stereo_None:        
        case Bond.Stereo_Double:     // ○
        	// 始点と終点を整理
            xyPoints.addElement(dim1);
            xyPoints.addElement(dim2);
            break;
        case Bond.Stereo_Up:
        	// くさび
			// 終点の両脇の座標の計算
			dim3=this.calcSidePoint(dim2,dim1,band_width,1);
			dim4=this.calcSidePoint(dim2,dim1,band_width,2);
			// 始点と結果登録
            xyPoints.addElement(dim1);
            xyPoints.addElement(dim3);
            xyPoints.addElement(dim4);
            xyPoints.addElement(dim1);
        	break;
        case Bond.Stereo_Either: {
			//　中央波線
			// 終点座標の登録
            xyPoints.addElement(dim2);
			// 始点から終点までの長さを求める
			int length=(int)Math.sqrt((dim2.width-dim1.width)*(dim2.width-dim1.width)+(dim2.height-dim1.height)*(dim2.height-dim1.height));
			int k=0;
			// band_width must be positive for this loop to end. Example: length 40 and band_width
			// 10 give k 0 to 3, at 0, 10, 20 and 30 pixels from dim2, with amplitudes 15, 12, 8
			// and 4 on alternating sides, followed by dim1.
			while((k*band_width)<length) {
				// 終点から始点へ進んだ位置
				Dimension dim5;
				dim5=calcInside(dim2,dim1,k*band_width);
				// 振れ幅 始点に近づくほど小さくなる
				int amplitude=(int)Math.ceil(1.5*band_width*(1-(double)(k*band_width)/(double)length));
				if(k%2==0){
					// 左幅の座標点の登録
					dim5=this.calcSidePoint(dim5,dim1,amplitude,1);
					xyPoints.addElement(dim5);
        		}else{
					// 右幅の座標点の登録
					dim5=this.calcSidePoint(dim5,dim1,amplitude,2);
					xyPoints.addElement(dim5);
				}
				k++;
			}
			// 始点の結果登録
            xyPoints.addElement(dim1);
            break;
        }
        case Bond.Stereo_Down: {
				//太線一重

				Dimension booldbond_point1=this.calcSidePoint(dim2,dim1,band_width,1);
				Dimension booldbond_point2=this.calcSidePoint(dim2,dim1,band_width,2);
				
				// An offset taken from dim1 toward dim2 with side 2 points the same way as one
				// taken from dim2 toward dim1 with side 1, so the first four points lie on one
				// side of the bond and the next four on the other.
				xyPoints.addElement(this.calcSidePoint(dim2,dim1,band_width+3,1));
				xyPoints.addElement(this.calcSidePoint(dim1,dim2,band_width+3,2));
				xyPoints.addElement(this.calcSidePoint(dim1,dim2,1,2));
				xyPoints.addElement(this.calcSidePoint(dim2,dim1,band_width+1,1));
				xyPoints.addElement(this.calcSidePoint(dim2,dim1,band_width+3,2));
				xyPoints.addElement(this.calcSidePoint(dim1,dim2,band_width+3,1));
				xyPoints.addElement(this.calcSidePoint(dim1,dim2,1,1));
				xyPoints.addElement(this.calcSidePoint(dim2,dim1,band_width+1,2));

				//幅の計算
				int length3=(int)Math.sqrt((dim2.width-dim1.width)*(dim2.width-dim1.width)+(dim2.height-dim1.height)*(dim2.height-dim1.height));
				int j=0;
				
				// Each pass adds one crossbar: the pair of points band_width either side of dim2,
				// shifted toward dim1 by j*band_width2. band_width2 must be positive for the loop
				// to end.
				while((j*band_width2)<length3) {
					Dimension dim5_1;
					// 終点から始点へ進んだ位置
					dim5_1=calcInside(dim2,dim1,j*band_width2);
					int dx=dim5_1.width-dim2.width;
					int dy=dim5_1.height-dim2.height;
					xyPoints.addElement(new Dimension(dx+booldbond_point1.width,dy+booldbond_point1.height));
					xyPoints.addElement(new Dimension(dx+booldbond_point2.width,dy+booldbond_point2.height));
					j++;
				}

			break;
        }
        }

        recalc=false;
    }
    
   
    
    /**
     * Builds points from the order: the first two points are the main segment, and any further
     * pairs are parallel segments. Offsets come from the double calcSidePoint at 4.5 pixels per
     * unit. Orders not listed, Order_Single among them, leave the Vector empty.
     */
    private void recalcCoordinate(double scale, int shift_width, double shift_rate){
        xyPoints.removeAllElements();
        // Pixels by which an unlabeled end of a side-placed double bond's second line is
        // shortened.
        int low = 4;

        Dimension dim1 = atom1.getCoordinate(scale);
        Dimension dim2 = atom2.getCoordinate(scale);
        Dimension dim3 = null,dim4 = null;
        // A bond end is pulled back by shift_width only when that atom has a label and the stereo
        // is not None.
        if(atom1.getDrawLabel().length() > 0 && stereo != Bond.Stereo_None)
            dim1 = this.calcInside(dim1, dim2, shift_width);
        if (atom2.getDrawLabel().length() > 0 && stereo != Bond.Stereo_None)
            dim2 = this.calcInside(dim2, dim1, shift_width);
        switch (order) {
        case Bond.Order_Coordinate:
        case Bond.Order_Dummy:
        case Bond.Order_Aromatic:
            xyPoints.addElement(dim1);
            xyPoints.addElement(dim2);
            break;
        case Bond.Order_Double:
	        switch (orientation) {
	        case Bond.Orient_Right:
	        case Bond.Orient_Right + Bond.Orient_User:
	            // Both side points fall on the same side of the bond, 4.5 pixels out before
	            // rounding, so dim3 to dim4 runs parallel to the main line.
	            dim3 = this.calcSidePoint(dim1, dim2, 1.0, 1);
	            dim4 = this.calcSidePoint(dim2, dim1, 1.0, 2);
	            // Shortening applies only when both atoms have other bonds, and only at ends
	            // without a label.
	            if(this.getAtom1().numBond() > 1 && getAtom2().numBond() > 1){
	                Dimension inner3 = new Dimension(dim3);
	                Dimension inner4 = new Dimension(dim4);
		            if(atom1.getDrawLabel().length() == 0)
		                inner3 = this.calcInside(dim3, dim4, low);
		            if(atom2.getDrawLabel().length() == 0)
		                inner4 = this.calcInside(dim4, dim3, low);
	                dim3 = inner3;
	                dim4 = inner4;
	            }
	            break;
	        case Bond.Orient_Left:
	        case Bond.Orient_Left + Bond.Orient_User:
	            // Mirror of the Right case, on the opposite side.
	            dim3 = this.calcSidePoint(dim1, dim2, 1.0, 2);
	            dim4 = this.calcSidePoint(dim2, dim1, 1.0, 1);
	            if(this.getAtom1().numBond() > 1 && getAtom2().numBond() > 1){
	                Dimension inner3 = new Dimension(dim3);
	                Dimension inner4 = new Dimension(dim4);
		            if(atom1.getDrawLabel().length() == 0)
		                inner3 = this.calcInside(dim3, dim4, low);
		            if(atom2.getDrawLabel().length() == 0)
		                inner4 = this.calcInside(dim4, dim3, low);
	                dim3 = inner3;
	                dim4 = inner4;
	            }
	            break;
	        case Bond.Orient_Undefined:
	        case Bond.Orient_Center:
	        case Bond.Orient_Center + Bond.Orient_User:
	            // Center splits the pair around the bond: the side line sits about 2 pixels out,
	            // and the main line is moved about 4.5 pixels from it to the other side.
	            dim3 = this.calcSidePoint(dim1, dim2, 0.5, 2);
	            dim4 = this.calcSidePoint(dim2, dim1, 0.5, 1);
	            // When rounding leaves no vertical offset, as for a vertical bond, the main ends
	            // are instead mirrored in x. Example: dim1 (100,0) and dim2 (100,50) give dim3
	            // (102,0) and dim4 (102,50), and the main line moves to x 98.
	            if(dim3.height == dim1.height && dim4.height == dim2.height) {
	            	dim1.width-=(dim3.width-dim1.width);
	            	dim2.width-=(dim4.width-dim2.width);
	            } else {
	            	dim1 = this.calcSidePoint(dim3, dim4, 1.0, 1);
	            	dim2 = this.calcSidePoint(dim4, dim3, 1.0, 2);
	            }
	            break;
	        }
            xyPoints.addElement(dim1);
            xyPoints.addElement(dim2);
            xyPoints.addElement(dim3);
            xyPoints.addElement(dim4);
            break;
        case Bond.Order_Triple:
            xyPoints.addElement(dim1);
            xyPoints.addElement(dim2);
                // Side lines sit 0.8*4.5 = 3.6 pixels out on each side, rounded per axis, so the
                // main line stays in the middle.
                dim3 = calcSidePoint(dim1, dim2, 0.8, 1);
                dim4 = calcSidePoint(dim2, dim1, 0.8, 2);
                xyPoints.addElement(dim3);
                xyPoints.addElement(dim4);
                dim3 = calcSidePoint(dim1, dim2, 0.8, 2);
                dim4 = calcSidePoint(dim2, dim1, 0.8, 1);
                xyPoints.addElement(dim3);
                xyPoints.addElement(dim4);
            break;
        }
        recalc=false;
    }
	
	/**
	 * Moves dim1 width pixels toward dim2 along the segment, rounding each axis; if the segment is
	 * not longer than width, dim1's position comes back unchanged. Example: (0,0) toward (30,40)
	 * has length 50, and width 10 gives (6,8).
	 */
	private Dimension calcInside(Dimension dim1, Dimension dim2, int width) {
		// 座標Aと座標Bをwidthだけ狭めた座標を返す
		int x=dim1.width;
		int y=dim1.height;
		double len=Math.sqrt((dim2.width-dim1.width)*(dim2.width-dim1.width)+(dim2.height-dim1.height)*(dim2.height-dim1.height));
		if (len>width) {
			x=(int)Math.round(dim1.width+(double)(dim2.width-dim1.width)*width/len);
			y=(int)Math.round(dim1.height+(double)(dim2.height-dim1.height)*width/len);
		}
		return new Dimension(x,y);
	}
	
	/**
	 * Same as the int version, but with a fractional distance.
	 */
	private Dimension calcInside(Dimension dim1, Dimension dim2, double width) {
		// 座標Aと座標Bをwidthだけ狭めた座標を返す
		int x=dim1.width;
		int y=dim1.height;
		double len=Math.sqrt((dim2.width-dim1.width)*(dim2.width-dim1.width)+(dim2.height-dim1.height)*(dim2.height-dim1.height));
		if (len>width) {
			x=(int)Math.round((double)dim1.width+(dim2.width-dim1.width)*width/len);
			y=(int)Math.round((double)dim1.height+(dim2.height-dim1.height)*width/len);
		}
		return new Dimension(x,y);
	}

	private Dimension calcOutside(Dimension dim1, Dimension dim2, int width) {
		// 座標Aと座標Bをwidthだけ広げた座標を返す
		int x=dim1.width;
		int y=dim1.height;
		int len=(int)Math.sqrt((dim2.width-dim1.width)*(dim2.width-dim1.width)+(dim2.height-dim1.height)*(dim2.height-dim1.height));
		if (len>0.0) {
			x=dim1.width+(dim1.width-dim2.width)*width/len;
			y=dim1.height+(dim1.height-dim2.height)*width/len;
		}
		return new Dimension(x,y);
	}

	/**
	 * Returns dim1 offset perpendicular to dim1→dim2 by 4.5*width pixels.
	 * Side 1 and side 2 are opposite normals. Coincident points give len 0, and the
	 * resulting NaN rounds to 0 offset.
	 */
	private Dimension calcSidePoint(Dimension dim1, Dimension dim2, double width, int side) {
		int x=dim1.width;
		int y=dim1.height;
		double widthXX = 0.0;
		double widthYY = 0.0;
		double wid2 = 4.5*width;
		double len=Math.sqrt((dim1.height-dim2.height)*(dim1.height-dim2.height)+(dim2.width-dim1.width)*(dim2.width-dim1.width));

		// A side other than 1 or 2 leaves both factors 0, so dim1's position is returned.
		switch (side) {
		case 1: // 右回り
			widthXX = (double)(dim1.height-dim2.height)/(double)len;
			widthYY = (double)(dim2.width-dim1.width)/(double)len;
			break;
		case 2: // 左回り
			widthXX = (double)(dim2.height-dim1.height)/(double)len;
			widthYY = (double)(dim1.width-dim2.width)/(double)len;
			break;
		}
		x = (int)(x+Math.round(wid2*widthXX)); 
		y = (int)(y+Math.round(wid2*widthYY));
		
		return new Dimension(x,y);

	}

	/**
	 * Same perpendicular offset as the double version, but by width pixels with no 4.5 factor.
	 */
	private Dimension calcSidePoint(Dimension dim1, Dimension dim2, int width, int side) {
		int x=dim1.width;
		int y=dim1.height;
		double widthXX = 0.0;
		double widthYY = 0.0;
		double wid2 = (double) width;
		double len=Math.sqrt((dim1.height-dim2.height)*(dim1.height-dim2.height)+(dim2.width-dim1.width)*(dim2.width-dim1.width));

		switch (side) {
		case 1: // 右回り
			widthXX = (double)(dim1.height-dim2.height)/(double)len;
			widthYY = (double)(dim2.width-dim1.width)/(double)len;
			break;
		case 2: // 左回り
			widthXX = (double)(dim2.height-dim1.height)/(double)len;
			widthYY = (double)(dim1.width-dim2.width)/(double)len;
			break;
		}
		x = (int)(x+Math.round(wid2*widthXX)); 
		y = (int)(y+Math.round(wid2*widthYY));
		
		return new Dimension(x,y);

	}

	public String toString(){
		// Atom numbers come from the molecule, so mol must be set and must contain both atoms.
		// Order and stereo are written as stored, followed by the fixed tail.
		int num1 = mol.getAtomNo(atom1);
		int num2 = mol.getAtomNo(atom2);
		return DEBTutil.printf(num1,"3")+DEBTutil.printf(num2,"3")+DEBTutil.printf(getOrder(),"3")+DEBTutil.printf(stereo,"3")+"     0  0";
	}
	
	public String toKCFString() {
		return toKCFString(0);
	}
	
	/**
	 * adjust is added only to the two atom numbers. A stereo word follows " #" for Up, Down and
	 * Either; None and Double add nothing, and any other value leaves " #" with no word.
	 */
	public String toKCFString(int adjust){
		StringBuffer buf = new StringBuffer();
		buf.append(DEBTutil.printf(mol.getAtomNo(atom1)+adjust,"3"));
		buf.append(" ");
		buf.append(DEBTutil.printf(mol.getAtomNo(atom2)+adjust,"3"));
		buf.append(" ");
		buf.append(DEBTutil.printf(getOrder(),"-1"));
		if (stereo!=Stereo_Double && stereo!=Stereo_None){
			buf.append(" #");
			switch(stereo){
			case Stereo_Up :
				buf.append(STEREO_UP_STRING);
				break;
			case Stereo_Down :
				buf.append(STEREO_DOWN_STRING);
				break;
			case Stereo_Either :
				buf.append(STEREO_EITHER_STRING);
				break;
			}
		}
		return buf.toString();
	}
	
	public boolean isIonic(){
		// True only when both atoms carry a nonzero charge; the signs are not compared, so two
		// like charges also count.
		return !(atom1.getCharge() == 0 || atom2.getCharge() == 0);
	}
	
	public boolean isNonGroupedBond(){
		// Both ends must be non-grouped.
		return atom1.isNonGroupedAtom() && atom2.isNonGroupedAtom();
	}
		
	public boolean isConnectedBond(){
		// Unlike isNonGroupedBond, one non-grouped end is enough.
		return atom1.isNonGroupedAtom() || atom2.isNonGroupedAtom();
	}
	
}
