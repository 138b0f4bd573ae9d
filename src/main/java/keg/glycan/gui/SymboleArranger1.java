/*
 * Redraws a glycan as columns of units spaced 8 apart. Units with the greatest x seed a
 * breadth-first layering, and the layers are reversed so that index order runs left to right. The
 * most populated layer is stacked vertically as the fixed reference. Each other layer is then
 * swept outward, first rightward and then leftward. Each unit gets x = layer index × 8 and y = the
 * rounded mean y of its neighbours in the layer just swept. A shared placed list stops a unit from
 * being positioned twice.
 */
package keg.glycan.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import keg.glycan.Connection;
import keg.glycan.Glycan;
import keg.glycan.Unit;

class SymboleArranger1 {	
	protected static void allocate(Glycan glycan) {
		ArrayList<Unit> placed = new ArrayList<Unit>();
		ArrayList<ArrayList<Unit>> layers = createLayer(glycan, placed);
		int UnitLayBase = findMaxUnitLayer(layers);
		// createLayer used this list as its visited set, so it must be emptied before it starts
		// tracking placement.
		placed.clear();
		initTargetLayer(layers, UnitLayBase, placed);
		calcLeftToRight(layers, UnitLayBase, placed);
		calcRightToLeft(layers, UnitLayBase, placed);
		
		for(int i=0; i<glycan.getUnitNum(); i++) {
			Unit unit = glycan.getUnit(i+1);
			// 再描画フラグを設定
			unit.setRecalc(true);
		}
	}
	
	private static void calcRightToLeft(ArrayList<ArrayList<Unit>> layers, int UnitLayBase, ArrayList<Unit> placed) {
		// 右端のレイヤーから左へ順に座標を計算する
		for(int i=layers.size()-1-1; i>-1; i--) {
		// Runs from the second-to-last layer down to 0. Layers to the right of the reference are
		// revisited, but units already marked as placed are skipped.
		calcIMP(i, layers.get(i+1), layers.get(i), placed);
		}		
	}

	private static void calcLeftToRight(ArrayList<ArrayList<Unit>> layers, int UnitLayBase, ArrayList<Unit> placed) {
		// 基準レイヤーから右へ順に座標を計算する
		for(int i=UnitLayBase+1; i<layers.size(); i++) {
			// Each layer uses its left neighbour layer, which has just been positioned, as its
			// base.
			calcIMP(i, layers.get(i-1), layers.get(i), placed);
		}
	}

	private static void calcIMP(int i, ArrayList<Unit> baseUnit, ArrayList<Unit> calcUnit, ArrayList<Unit> placed) {
		// 設定
		for(int index=0; index<calcUnit.size(); index++) {
			Unit unit = calcUnit.get(index);
			
			// 既に計算済みである場合
			if(placed.contains(unit)) {
				// do nothing;
			} else {
				// x座標の設定
				final int xBase = 8;
				// The column index alone sets x, so layer 3 sits at x = 24.
				unit.x = i * xBase;
				
				int connectionNum = unit.numConnection();
				double yPosTemp = 0;
				int yPosCounter = 0;
				for(int t=0; t<connectionNum; t++) {
					Connection connection = unit.getConnection(t);
					Unit pairUnit = connection.pairUnit(unit);
					if(baseUnit.contains(pairUnit)) {
						// y座標の再計算を開始する
						yPosTemp += pairUnit.y;
						yPosCounter++;
					} else {
						// do nothing
					}
				}
				
				// Mean of neighbour y values in the base layer: y values 0 and 9 give 4.5, which
				// rounds to 5. Only such units are marked placed.
				if(yPosCounter > 0) {
					yPosTemp = yPosTemp / yPosCounter;
					unit.y = (int)Math.round(yPosTemp);
					placed.add(unit);							
				} else {
					// With no neighbour in the base layer, the unit is stacked 8 below the
					// previous unit in its layer, or at 0 if it comes first. It stays unplaced, so
					// a later sweep may position it again.
					if(index == 0){
						unit.y = 0;
					} else {
						Unit prevUnit = calcUnit.get(index-1);
						unit.y = prevUnit.y + 8;
					}
				}
			}
		}
	}

	@SuppressWarnings("static-access")
	private static void initTargetLayer(ArrayList<ArrayList<Unit>> layers, int UnitLayBase, ArrayList<Unit> placed) {
		// 初期化に必要な設定値
		final int xBase = 8;
		final int yBase = 8;
		
		// xy座標の設定
		ArrayList<Unit> yAllocatingList = layers.get(UnitLayBase);
		for(int i=0; i<yAllocatingList.size(); i++) {
			Unit unit = yAllocatingList.get(i);
			unit.x = UnitLayBase * xBase;
			unit.y = i * yBase;
			placed.add(unit);
		}
	}

	private static int findMaxUnitLayer(ArrayList<ArrayList<Unit>> layers) {
		// A strict ">" keeps the first of equally large layers. An empty list gives -1.
		int maxUnitNum = Integer.MIN_VALUE;
		int UnitLayBase = -1;
		for(int i=0; i<layers.size(); i++) {
			ArrayList<Unit> unitsInASlot = layers.get(i);
			if(unitsInASlot.size() > maxUnitNum) {
				maxUnitNum = unitsInASlot.size();
				UnitLayBase = i;
			}
		}
		return UnitLayBase;
	}

	private static ArrayList<ArrayList<Unit>> createLayer(Glycan glycan, ArrayList<Unit> visited) {		
		ArrayList<ArrayList<Unit>> layers = new ArrayList<ArrayList<Unit>>(); 
		ArrayList<Unit> baseUnits = findRightUnit(glycan, visited);
		layers.add(baseUnits);
		
		// Each pass adds one layer of newly reached units until every unit has been visited.
		while(visited.size() < glycan.getUnitNum()) {
			baseUnits = searchTree(baseUnits, visited);
			layers.add(baseUnits);
		}
		
		// 右から左へソートする
		Collections.reverse(layers);
		
		// After the reversal, the layer of rightmost units has the highest index, matching x =
		// index × 8.
		return layers;
	}
	
	
	
	
	
	
	static class YAxisComparator implements Comparator<Unit> {
		public int compare(Unit o1, Unit o2) {
			final double delta = o1.y - o2.y;
			return delta > 0 ? 1 : delta < 0 ? -1 : 0;
		}
	}
	
	@SuppressWarnings("static-access")
	private static ArrayList<Unit> searchTree(ArrayList<Unit> baseUnits, ArrayList<Unit> visited) {
		ArrayList<Unit> nextGenList = new ArrayList<Unit>();
		
		for(Iterator<Unit> iter = baseUnits.iterator(); iter.hasNext();) {
			Unit parents = iter.next();
			final int numberOfConnections = parents.numConnection();
			for(int i=0; i<numberOfConnections; i++) {
				Connection conn = parents.getConnection(i);
				Unit pairUnit = conn.pairUnit(parents);
				if(visited.contains(pairUnit)) {
					// do nothing
				} else {
					nextGenList.add(pairUnit);
					visited.add(pairUnit);
				}
			}
		}
		
		YAxisComparator comp = new YAxisComparator();
		// Within a layer, units are ordered by ascending y.
		nextGenList.sort(comp);
		
		return nextGenList;
	}
	
	
	
	
	@SuppressWarnings("static-access")
	private static ArrayList<Unit> findRightUnit(Glycan glycan, ArrayList<Unit> visited) {
		// 一番右のx座標を求める
		double maxX = Double.NEGATIVE_INFINITY;
		for(int i=0; i<glycan.getUnitNum(); i++) {
			Unit unit = glycan.getUnit(i+1);
			maxX = Math.max(unit.x, maxX);
		}
		
		// 一番右にある糖を定義する。
		ArrayList<Unit> rightUnits = new ArrayList<Unit>();
		for(int i=0; i<glycan.getUnitNum(); i++) {
			Unit unit = glycan.getUnit(i+1);
			// Only units whose x exactly equals the maximum seed the layering, and each of them is
			// marked visited.
			if(unit.x == maxX) {
				rightUnits.add(unit);
				visited.add(unit);
			}
		}
		
		// Orders the seed units by descending y.
		class YAxisDescendingComparator implements Comparator<Unit> {
			public int compare(Unit arg0, Unit arg1) {
				final double delta = arg0.y - arg1.y;
				return delta > 0 ? -1 : delta < 0 ? 1 : 0;
			}			
		}
		YAxisDescendingComparator comp = new YAxisDescendingComparator();
		rightUnits.sort(comp);		
		return rightUnits;
	}
}
