/*
 * Container object that holds child ChemObjects in a Vector and gives their count and indexed
 * access to them. Its selection, layout, rescale and nearest-item methods here do nothing, return
 * true or return null.
 */
package keg.glycan;

import java.util.Vector;

public class ChemConteiner extends ChemObject{
	
	Vector objects = new Vector();
	
	public int objectNum(){
		return objects.size();
	}

	public ChemObject getObject(int no){
		// The index must be in 0..objectNum()-1, and each element must be a ChemObject or the cast
		// fails.
		return (ChemObject)objects.elementAt(no);
	}
	
	public void register( EditMode mode ) {

	}

	public void selectItems( int x1, int y1, int x2, int y2, int type, EditMode mode, boolean unselect_flag ){

	}

	public void selectItems( Vector points, int type, EditMode mode, boolean unselect_flag ){

	}

	public void selectAllItems( EditMode mode ) {
	}
	
	public void autoRotate() {
	}
	
	public boolean refine() {
		return true;
	}
	
	public void rescale( int size ){
		
	}
	
	public Unit nearUnit(int x , int y, int dispscale, int radius){
		return null;
	}
	
	public Unit nearUnit(int x , int y, int dispscale, int radius, Unit unit){
		
		return null;
	}
	
	public Unit nearUnit(int x, int y, int dispscale, int radius, boolean join){
		
		return null;
	}
	
	public Unit nearUnit(int x, int y, int dispscale, int radius, Unit unit, boolean join){
		
		return null;
	}
	
	public Connection nearConnection(int x, int y, int dispscale, int radius){
		
		return null;
	}
	
	public ChemObject nearChemObject(int x, int y, int dispscale){
		
		return null;
	}
	
	public double[] moleculeRange(){
		
		return null;
	}
	
}
