/*
 * Holds ChemObjects in a Vector and supplies default container behavior: selection, register and
 * rescale do nothing, the nearAtom, nearBond, nearChemObject and moleculeRange lookups return
 * null, and refine returns true. The shorter selectItems overloads pass false for checkHiddenness.
 */
package keg.compound;

import java.util.Vector;

public class ChemConteiner extends ChemObject {
	/**
	 * Package-private; getObject casts each element, so only ChemObjects may be stored here.
	 */
	Vector objects = new Vector();

	public int objectNum(){
		// オブジェクト数を返す
		return objects.size();
	}
	
	/**
	 * Valid indexes run from 0 to objectNum()-1; Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException outside that range.
	 */
	public ChemObject getObject(int num){
		// numで指定したオブジェクトを返す
		return (ChemObject)objects.elementAt(num);
	}

	public void register(EditMode mode){
	}

	public void selectItems(int x,int y,int width,int height,double scale,EditMode mode,boolean select){
		selectItems(x,y,width,height,scale,mode,select,false);
	}

	public void selectItems(int x,int y,int width,int height,double scale,EditMode mode,boolean select,boolean checkHiddenness){
	}

	public void selectItems(Vector items,double scale,EditMode mode,boolean select){
		selectItems(items,scale,mode,select,false);
	}
	
	public void selectItems(Vector items,double scale,EditMode mode,boolean select,boolean checkHiddenness){
	}
	
	public void selectAllItems(EditMode mode, boolean selection){
	}
	
    public boolean refine(){
	// デフォルトはtrue
		return true;
	}
	public void rescale(double scale) {
		
	}
	
	public Atom nearAtom(int x,int y,double len, int scale){
		return null;
	}
	
	public Atom nearAtom(int x,int y,double len, int scale, boolean checkHiddenness){
		return null;
	}
	
	public Bond nearBond(int x,int y,double len, int scale){
		return null;
	}
	
	public Bond nearBond(int x,int y,double len, int scale, boolean checkHiddenness){
		return null;
	}
	
	public ChemObject nearChemObject(int x,int y,int scale){
		return null;
	}
	
	public double[] moleculeRange(){
		return null;
	}
	
}
