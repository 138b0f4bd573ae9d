/*
 * Holds one KCF node: its number, name, neighbour list and PointDouble position, plus per-pass
 * layout state (the placed flag, the parent number and the forced direction kubunT). The manager
 * keeps two instances per node. One holds the original coordinates and edges. The other is placed
 * by setXY and printed by getKCF. Names longer than 10 characters produce a slide that shifts both
 * where children are placed and the printed x.
 */
package keg.script;

import java.util.Enumeration;

import java.util.Vector;

public class Kcf_Node {

	/**
	 * Sentinel stored as parentNum of the root only, which marks it as having no parent.
	 */
	public static final int ROOT = 0;

	private int num;
	private String name;
	private Vector con;
	private boolean isFin = false;

	private int parentNum = -1;
	private int kubunT = -1;

	protected PointDouble pf;
	private String color = "";
	private String type = "";

	/**
	 * Slide example: a 16-character name gives (16-10)*2/3 = 4 with integer division, while an
	 * 11-character name gives 0.
	 */
	public Kcf_Node(int num, String name, double x, double y) {
		this.num = num;
		this.name = name;
		con = new Vector();
		int slide = 0;
		if (name.length() > 10)
			slide = (name.length() - 10) * 2 / 3;
		pf = new PointDouble(x, y, slide);
	}

	public Kcf_Node(int num, String name, double x, double y, String color, String type) {
		this(num, name, x, y);
		this.color = color;
		this.type = type;
	}

	public void reset() {
		isFin = false;
		kubunT = -1;
		pf.reset();
	}

	public void addCon(int num) {
		con.addElement(new Integer(num));
	}

	/**
	 * Places the root: flg is not read, and parentNum becomes the ROOT sentinel.
	 */
	public void setXY(double x, double y, boolean flg) {
		parentNum = ROOT;
		pf.setXY(x, y);
	}

	public void setSpan(double x, double y) {
		pf.setSpan(x, y);
	}

	public int[] getBranchNodes() {
		return Kcf_Manager.getIntArray(con);
	}

	/**
	 * removeElement drops only the first match, so a neighbour listed twice (a duplicate edge)
	 * survives once.
	 */
	public int[] getBranchNodes(int[] fin) {
		Vector vec = new Vector();
		Enumeration elements = con.elements();
		while (elements.hasMoreElements()) {
			vec.addElement(elements.nextElement());
		}
		for (int i = 0; i < fin.length; i++) {
			vec.removeElement(new Integer(fin[i]));
		}
		return Kcf_Manager.getIntArray(vec);
	}

	/**
	 * The direction comes from the original positions of node and parent, unless a forced kubun
	 * was set. The position is then built from the parent's new placement.
	 */
	public void setXY(Kcf_Node node, Kcf_Node parent, Kcf_Node placedParent) {
		if (kubunT == -1) {
			kubunT = node.pf.getKubun(parent.pf);
		}
		pf.moveXY(kubunT, placedParent.pf);
		parentNum = placedParent.getNum();
		finish(true);
	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return num;
	}

	public int getParentNum() {
		return parentNum;
	}

	public boolean isFin() {
		return isFin;
	}

	public void finish(boolean flg) {
		isFin = flg;
	}

	public void setKubun(int kubun) {
		kubunT = kubun;
	}

	/**
	 * Fixed-width line: number in 3 columns and name in 8, both left-justified; x (minus the
	 * slide) and y right-justified in 5 columns. Empty color and type still leave their separating
	 * spaces.
	 */
	public String getKCF() {
		String result = "            " + ljust("" + num, 3) + " " + ljust(name, 8) + " ";
		result += (rjust("" + pf.getKcfX(), 5) + " " + rjust("" + pf.getY(), 5));
		result += (" " + color + " " + type);
		return result;
	}

	/**
	 * Only pads; a longer string is returned uncut.
	 */
	private static String ljust(String target, int num) {
		while (target.length() < num) {
			target += " ";
		}
		return target;
	}

	private static String rjust(String target, int num) {
		while (target.length() < num) {
			target = " " + target;
		}
		return target;
	}
}
