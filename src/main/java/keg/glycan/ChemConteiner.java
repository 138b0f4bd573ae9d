package keg.glycan;

import java.util.Vector;

/**
 * Holds child objects by index in insertion order. At this level the selection and hit-test
 * methods do nothing or return null, and refine always reports true.
 */
public class ChemConteiner extends ChemObject{
	
	Vector objects = new Vector();
	
	public int objectNum(){
		return objects.size();
	}

	/**
	 * An index outside 0..objectNum()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public ChemObject getObject(int no){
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
	
	public Unit nearUnit(int x , int y, int size_X, int size_Y){
		return null;
	}
	
	public Unit nearUnit(int x , int y, int size_X, int size_Y, Unit unit){
		
		return null;
	}
	
	public Unit nearUnit(int x, int y, int size_X, int size_Y, boolean zues){
		
		return null;
	}
	
	public Unit nearUnit(int x, int y, int size_X, int size_Y, Unit unit, boolean zues){
		
		return null;
	}
	
	public Connection nearConnection(int x_base, int y_base, int size_x, int size_y){
		
		return null;
	}
	
	public ChemObject nearChemObject(int x_base, int y_base, int size){
		
		return null;
	}
	
	public double[] moleculeRange(){
		
		return null;
	}
	
}
