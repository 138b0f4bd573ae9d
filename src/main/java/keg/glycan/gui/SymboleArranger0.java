/*
 * Rearranges the units of a glycan so that every link between them becomes a vector of length
 * CONNECTION_LENGTH, while keeping each link's direction. allocate picks the unit nearest the
 * middle of the bounding box as an anchor. calcDelta then walks outward from it in breadth-first
 * generations, and searchTree records one vector per link that first reaches a unit. allocateIMP
 * replays those generations in order, placing each child at its parent's position plus the stored
 * vector. The Hashtable of vectors and the list of generations are built fresh in each allocate
 * call and are not kept between calls.
 */
package keg.glycan.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import javafx.geometry.Point2D;

import keg.glycan.Connection;
import keg.glycan.Glycan;
import keg.glycan.Unit;

class SymboleArranger0 {
	/**
	 * Target length of each stored link vector. In the plain case the vector is normalised to it;
	 * in the grouped cases it is one fixed component.
	 */
	static double CONNECTION_LENGTH = 6;
					
	protected static void allocate(Glycan glycan) {
		// 画面中心にある糖を推察し基準とする
		Unit refUnit = findCenterUnit(glycan);
		// A glycan with no units has no centre and nothing to move.
		if (refUnit == null) return;
		
		// 各コネクションの相対ベクトルを計算する
		Hashtable<Connection, Point2D> vectorMapper = new Hashtable<>();
		// Generation k holds the units that are k links away from the anchor, and generation 0 is
		// just the anchor.
		ArrayList<ArrayList<Unit>> tree = new ArrayList<ArrayList<Unit>>();
		calcDelta(refUnit, tree, vectorMapper);
		// Units in the last generation are still positioned from their parents in the previous
		// generation, so that generation is dropped as a set of starting points. A single-unit
		// glycan leaves this list empty.
		tree.remove(tree.size()-1);
		
		// 位置を決定
		allocateIMP(tree, vectorMapper);
		
		// 再描画フラグを設定
		for(int i=0; i<glycan.getUnitNum(); i++) {
			// Units are indexed from 1, so the loop reads indices 1..getUnitNum().
			Unit unit = glycan.getUnit(i+1);
			unit.setRecalc(true);
		}
	}
	
	
	@SuppressWarnings("static-access")
	private static void allocateIMP(ArrayList<ArrayList<Unit>> tree, Hashtable<Connection, Point2D> vectorMapper) {
		// Units listed here keep their coordinates, so the anchor never moves and each child is
		// moved only while its parent is being processed.
		ArrayList<Unit> visited = new ArrayList<Unit>();
		visited.clear();
		
		for(Iterator<ArrayList<Unit>> unitList = tree.iterator(); unitList.hasNext();) {
			for(Iterator<Unit> iter1 = unitList.next().iterator(); iter1.hasNext();) {
				Unit unit = iter1.next();
				visited.add(unit);
				for(int i=0; i<unit.numConnection(); i++) {
					Connection conn = unit.getConnection(i);
					Point2D deltaAll = vectorMapper.get(conn);
					Unit pair = conn.pairUnit(unit);
					// Units already walked keep their place. A link that searchTree did not claim,
					// such as one closing a cycle, has no vector and moves nothing.
					if(visited.contains(pair) || deltaAll == null) {
						// do nothing
					} else {
						// The parent's generation is processed earlier, so its coordinates are
						// already final, and offsets accumulate outward from the anchor.
						pair.x = unit.x + deltaAll.getX();
						pair.y = unit.y + deltaAll.getY();
					}
				}
			}
		}
	}



	/**
	 * Repeats searchTree one generation at a time and stops at the first empty generation; the
	 * shared visited list keeps each unit in exactly one generation.
	 */
	private static void calcDelta(Unit refUnit, ArrayList<ArrayList<Unit>> tree, Hashtable<Connection, Point2D> vectorMapper) {
		ArrayList<Unit> visited = new ArrayList<Unit>();
		visited.add(refUnit);
		
		ArrayList<Unit> unitList = new ArrayList<Unit>();
		unitList.add(refUnit);
		tree.add(unitList);
		
		while(true) {
			ArrayList<Unit> nextGenList = searchTree(visited, unitList, vectorMapper);
			if(nextGenList.size() > 0) {
				tree.add(nextGenList);
				unitList = nextGenList;				
			} else {
				return;
			}
		}
	}



	/**
	 * The anchor is the unit nearest the midpoint of the bounding box. For units at (0,0), (10,0)
	 * and (4,0) the midpoint is (5,0), the squared distances are 25, 25 and 1, and the third unit
	 * is chosen. With no units the result is null.
	 */
	private static Unit findCenterUnit(Glycan glycan) {
		// 画面の中央を求める
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for(int i=0; i<glycan.getUnitNum(); i++) {
			Unit unit = glycan.getUnit(i+1);
			maxX = Math.max(unit.x, maxX);
			maxY = Math.max(unit.y, maxY);
			minX = Math.min(unit.x, minX);
			minY = Math.min(unit.y, minY);
		}
		double centerGravX = (maxX + minX)/2;
		double centerGravY = (maxY + minY)/2;
		
		// 画面の中央を構成する糖を特定する
		double nearLen = Double.POSITIVE_INFINITY;
		Unit refUnit = null;
		for(int i=0; i<glycan.getUnitNum(); i++) {
			Unit unit = glycan.getUnit(i+1);
			// Squared distance is enough for the comparison. Because the test uses a strict "<",
			// ties go to the lower-indexed unit.
			double calcLen = Math.pow(unit.x - centerGravX, 2) + Math.pow(unit.y - centerGravY, 2);
			if(calcLen < nearLen) {
				refUnit = unit;
				nearLen = calcLen;
			}
		}
		return refUnit;
	}
	
	
	
	/**
	 * Collects the unvisited neighbours of one generation and stores a scaled vector for the link
	 * that reaches each of them. A unit is marked visited as soon as it is claimed, so a second
	 * link to it from this generation gets no vector.
	 */
	private static ArrayList<Unit> searchTree(ArrayList<Unit> visited, ArrayList<Unit> unitList, Hashtable<Connection, Point2D> vectorMapper) {
		ArrayList<Unit> nextGenList = new ArrayList<Unit>();
		
		Hashtable<String, Hashtable> tempTable = new Hashtable<String, Hashtable>();
		for(Iterator<Unit> iter1 = unitList.iterator(); iter1.hasNext();) {
			Unit base = iter1.next();
			for(int i=0; i<base.numConnection(); i++) {
				Connection conn = base.getConnection(i);
				Unit pair = conn.pairUnit(base);
				if(visited.contains(pair)) {
					// do nothing
				} else {
					// 基準点からコネクションの座標を求める
					double targetX = pair.x - base.x;
					double targetY = pair.y - base.y;
					// 座標のテーブルから優先的に使用するサンプルがあれば使うハッシュを取得する
					Hashtable xgroups = tempTable.get("xgroups");
					Hashtable ygroups = tempTable.get("ygroups");
					Hashtable xgroupdeltas = tempTable.get("xgroupdeltas");
					Hashtable ygroupdeltas = tempTable.get("ygroupdeltas");
					

					// For a pair in a registered same-x group, x is fixed at ±CONNECTION_LENGTH
					// according to direction, and y follows from the original slope scaled by
					// -CONNECTION_LENGTH.
					if(xgroupdeltas != null && xgroupdeltas.containsKey(xgroups.get(pair.x))) {					
						// 同一x座標へ他にもコネクションが存在する場合の処理
						// 始点から終点へのベクトルを取得する
						double absPointDelta = CONNECTION_LENGTH;
						double unitLengthX  = absPointDelta * (targetX > 0 ? 1 : -1);
						double unitLengthY  = (targetY/targetX) * (-absPointDelta);
						vectorMapper.put(conn, new Point2D(unitLengthX, unitLengthY));

					} else if(ygroupdeltas != null && ygroupdeltas.containsKey(ygroups.get(pair.y))) {					
						// もう一つの処理：同一y座標へ他にもコネクションが存在する場合の処理
						// 始点から終点へのベクトルを取得する
						double absPointDelta = CONNECTION_LENGTH;
						// For a registered same-y group the roles swap: y is fixed at
						// ±CONNECTION_LENGTH, and x is the inverse slope times CONNECTION_LENGTH.
						double unitLengthX  = (targetX/targetY) * absPointDelta;
						double unitLengthY  = absPointDelta * (targetY > 0 ? 1 : -1);
						vectorMapper.put(conn, new Point2D(unitLengthX, unitLengthY));

					} else {					
						// どちらでもフツウに計算できる場合
						// 始点から終点へのベクトルを取得する
						double absPointDelta = Math.sqrt(Math.pow(pair.x - base.x, 2) + Math.pow(pair.y - base.y, 2));
						// Unit direction times length. For example, base (0,0) and pair (3,4) give
						// a distance of 5 and a vector of (3.6, 4.8).
						double unitLengthX  = ((pair.x - base.x)/absPointDelta) * CONNECTION_LENGTH;
						double unitLengthY  = ((pair.y - base.y)/absPointDelta) * CONNECTION_LENGTH;
						vectorMapper.put(conn, new Point2D(unitLengthX, unitLengthY));
					}
					nextGenList.add(pair);
					visited.add(pair);
				}
			}
		}
		
		return nextGenList;
	}



	/**
	 * Sorts by ascending y, comparing signs rather than casting the difference to int, so
	 * fractional differences are not truncated to zero.
	 */
	static class YAxisComparator implements Comparator<Unit> {
		public int compare(Unit o1, Unit o2) {
			final double delta = o1.y - o2.y;
			return delta > 0 ? 1 : delta < 0 ? -1 : 0;
		}
	}
	
	/**
	 * Sorts by descending x: the larger x comes first.
	 */
	static class XAxisComparator implements Comparator<Unit> {
		public int compare(Unit o1, Unit o2) {
			final double delta = o1.x - o2.x;
			return delta > 0 ? -1 : delta < 0 ? 1 : 0;
		}
	}
	
	/**
	 * Fills tempTable with four tables: the unvisited neighbours of base grouped by exact x and by
	 * exact y, plus "delta" tables. The delta tables map each qualifying group list to the
	 * shortest distance from base to any member, and their keys are what searchTree tests with
	 * containsKey.
	 */
	@SuppressWarnings("unchecked")
	private static void proccessForSameXYValues(ArrayList<Unit> visited, Unit base, Hashtable tempTable) {
		// 事前準備
		Hashtable xgroups = new Hashtable();
		Hashtable xgroupdeltas = new Hashtable();
		Hashtable ygroups = new Hashtable();
		Hashtable ygroupdeltas = new Hashtable();
		
		tempTable.put("xgroups", xgroups);
		tempTable.put("ygroups", ygroups);
		tempTable.put("xgroupdeltas", xgroupdeltas);
		tempTable.put("ygroupdeltas", ygroupdeltas);
		
		YAxisComparator yc = new YAxisComparator();
		XAxisComparator xc = new XAxisComparator();

		// 第一段階：同一x座標・同一y座標を持つ糖をそれぞれグループにまとめる
		for(int i=0; i<base.numConnection(); i++) {
			Connection connection = base.getConnection(i);
			Unit pair = connection.pairUnit(base);
			if(visited.contains(pair)) {
				// do nothing
			} else {
				// Keys are boxed doubles, so units share a group only when their coordinates are
				// exactly equal.
				ArrayList<Unit> xgroupunits = (ArrayList<Unit>) xgroups.get(pair.x);
				ArrayList<Unit> ygroupunits = (ArrayList<Unit>) ygroups.get(pair.y);
				if(xgroupunits == null) {
					xgroupunits = new ArrayList<Unit>();
					xgroups.put(pair.x, xgroupunits);
				}
				xgroupunits.add(pair);
				// 内容をソートする
				xgroupunits.sort(yc);
				
				if(ygroupunits == null) {
					ygroupunits = new ArrayList<Unit>();
					ygroups.put(pair.y, ygroupunits);
				}
				ygroupunits.add(pair);
				// 内容をソートする
				ygroupunits.sort(xc);
			}
		}
		// 第二段階：x座標またはy座標が同じ値のものが存在するかチェック
		for(int i=0; i<base.numConnection(); i++) {
			Connection connection = base.getConnection(i);
			Unit pair = connection.pairUnit(base);
			if(visited.contains(pair)) {
				// do nothing
			} else {
				// 2つ以上の同一ｘ座標を持つ糖が存在する場合には到達のための角度を計算する
				ArrayList<Unit> basegroup = (ArrayList<Unit>) xgroups.get(pair.x);
				ArrayList<Unit> ygroupunits = (ArrayList<Unit>) ygroups.get(pair.y);
				
				// x座標グループ：グループメンバー数を確認し、2つ以上であれば、角度を計算する
				int counter = basegroup.size();
				// Only groups of two or more are considered. The mean link angle then decides
				// whether to register the group as an x group.
				if(counter > 1) {
					// 角度の算出とnearLengthの計算
					double nearLength = Double.POSITIVE_INFINITY;
					double totIvAngle = 0;
					double avaIvAngle = 0;	
					for(Iterator<Unit> iter = basegroup.iterator(); iter.hasNext();) {
						Unit unit = iter.next();
						double delX = unit.x - base.x;
						double delY = unit.y - base.y;
						double calcLen = Math.sqrt(Math.pow(delX, 2) + Math.pow(delY, 2));
						nearLength = Math.min(calcLen, nearLength);
						for(int j=0; j<unit.numConnection(); j++) {
							Connection connection2 = unit.getConnection(j);
							Unit pair2 = connection2.pairUnit(unit);							
							if(pair2.equals(pair)) {
								// 角度の計算に使うものなので、方向性には注意する必要あり
								delX = pair2.x - unit.x;
								double delY2 = pair2.y - unit.y;
								// atan of the slope lies in (-π/2, π/2), so the direction sign of
								// the link is lost and only its steepness remains.
								double calcIvAngle = Math.atan(delY2/delX);
								totIvAngle += calcIvAngle;
							}
						}						
					}
					// Averaged over all members, including those with no link to pair, which add
					// nothing to the sum.
					avaIvAngle = Math.abs(totIvAngle / counter);
					
					// 45度から135度の範囲外であれば、x座標グループとして登録する
					final double higherAngle = Math.PI * 3/4;
					final double lowerAngle = Math.PI * 1/4;
					// A shallow mean angle, outside π/4..3π/4, registers the list as an x group.
					if(!(higherAngle > Math.abs(avaIvAngle) && Math.abs(avaIvAngle) > lowerAngle)) {
						xgroupdeltas.put(basegroup, nearLength);
					}
				}
				
				// y座標グループ：グループメンバー数を確認し、2つ以上であれば、角度を計算する
				if(ygroupunits.size() > 1) {
					// 角度の算出とnearLengthの計算
					double nearLength = Double.POSITIVE_INFINITY;
					double totIvAngle = 0;
					double avaIvAngle = 0;	
					for(Iterator<Unit> iter = ygroupunits.iterator(); iter.hasNext();) {
						Unit unit = iter.next();
						double delX = unit.x - base.x;
						double delY = unit.y - base.y;
						double calcLen = Math.sqrt(Math.pow(delX, 2) + Math.pow(delY, 2));
						nearLength = Math.min(calcLen, nearLength);
						for(int j=0; j<unit.numConnection(); j++) {
							Connection connection2 = unit.getConnection(j);
							Unit pair2 = connection2.pairUnit(unit);	
							if(pair2.equals(pair)) {
								delX = pair2.x - unit.x;
								double delY2 = pair2.y - unit.y;
								double calcIvAngle = Math.atan(delY2/delX);
								totIvAngle += calcIvAngle;
							}
						}						
					}
					avaIvAngle = Math.abs(totIvAngle / ygroupunits.size());
					
					// 45度から135度であれば、y座標グループとして登録する
					final double higherAngle = Math.PI * 3/4;
					final double lowerAngle = Math.PI * 1/4;
					// The opposite test to the x group: a steep mean angle registers the list as a
					// y group.
					if(higherAngle > Math.abs(avaIvAngle) && Math.abs(avaIvAngle) > lowerAngle) {
						ygroupdeltas.put(ygroupunits, nearLength);
					}
				}
			}
		}
	}
}
