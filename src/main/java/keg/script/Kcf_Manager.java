/*
 * Parses a KCF text, read from a file or passed in as a string, and recomputes node coordinates as
 * a tidy tree layout. Parsing fills nodes with the original coordinates and adjacency, and fills
 * newNodes with copies that carry the color and type tokens and receive the new positions.
 * reFormat takes the node with the largest original x as root, puts it at the origin, and places
 * children recursively, each keeping its original direction from its parent. It then looks for
 * overlaps, widens the spacing at their common ancestor, and repeats for up to MAX_ROOP passes.
 * getKcfFormat writes the ENTRY line, the new NODE lines and the stored EDGE section. Errors are
 * reported as int codes, with 0 meaning none.
 */
package keg.script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import java.util.Vector;

public class Kcf_Manager {

	public static final int BRACKET_ERROR = 1;
	public static final int OTHER_ERROR = 2;
	public static final int ITERATION_ERROR = 3;
	public static final int SLANT_ERROR = 4;

	/**
	 * Upper bound on layout passes in reFormat.
	 */
	public static final int MAX_ROOP = 15;

	public static final double DEFAULT_X = 0.0;
	public static final double DEFAULT_Y = 0.0;

	private static final String INPUT_FILE = "KCF/KCF_IN.txt";
	private static final String OUTPUT_FILE = "KCF/KCF_OUT.txt";
	private static final String ERROR_FILE = "KCF/KCF_ERROR.txt";

	private int error = 0;

	/**
	 * Both arrays are indexed by node number and sized count+1 from the NODE header, so index 0
	 * stays unused.
	 */
	private Kcf_Node[] nodes;
	private Kcf_Node[] newNodes;

	private String entry;
	private String edge;

	/**
	 * These spans are copied into every PointDouble and set the step between a parent and its
	 * child.
	 */
	private double SPAN_X = 10;
	private double SPAN_Y = 5;

	String LS = System.getProperty("line.separator");

	/**
	 * Each line is prefixed with the separator; StringTokenizer skips the empty tokens this
	 * creates, so blank lines vanish as well.
	 */
	public Kcf_Manager() {
		String input_data = "";
		try (BufferedReader fr = new BufferedReader(new FileReader(INPUT_FILE))) {
			String line;
			while ((line = fr.readLine()) != null) {
				input_data += (LS + line);
			}
			init_data(input_data);
		} catch (IOException e) {
			e.printStackTrace();
			error = OTHER_ERROR;
		}
	}

	public Kcf_Manager(String data) {
		init_data(data);
	}

	public Kcf_Manager(String data, double x, double y) {
		SPAN_X = x;
		SPAN_Y = y;
		init_data(data);
	}

	/**
	 * The EDGE header line itself is kept in edge so it can be written back. A BRACKET line stops
	 * parsing at once with BRACKET_ERROR.
	 */
	private void init_data(String data) {
		// mode 1: reading NODE lines, mode 2: reading EDGE lines
		int mode = 0;
		StringTokenizer st1 = new StringTokenizer(data, LS);
		while (st1.hasMoreTokens()) {
			String line = st1.nextToken();
			if (line.startsWith("ENTRY")) {
				entry = line;
			} else if (line.startsWith("NODE")) {
				StringTokenizer st2 = new StringTokenizer(line, " ");
				st2.nextToken();
				int index = Integer.parseInt(st2.nextToken());
				nodes = new Kcf_Node[index + 1];
				newNodes = new Kcf_Node[index + 1];
				mode = 1;
				continue;
			} else if (line.startsWith("EDGE")) {
				edge = line + LS;
				mode = 2;
				continue;
			} else if (line.startsWith("///")) {
				mode = 0;
				continue;
			} else if (line.startsWith("BRACKET")) {
				error = BRACKET_ERROR;
				return;
			}

			if (mode == 1) {
				createNode(line);
			} else if (mode == 2) {
				setEdge(line);
				edge += (line + LS);
			}
		}
	}

	/**
	 * Tokens are the number (its absolute value is used), the name, x and y, then optional tokens.
	 * The last token starting with "#" becomes the color and the last starting with "&" becomes
	 * the type. newNodes starts at (-1,-1) until it is placed.
	 */
	private void createNode(String line) {
		String color = "";
		String type = "";
		StringTokenizer st1 = new StringTokenizer(line, " ");
		int num = Math.abs(Integer.parseInt(st1.nextToken()));
		String name = st1.nextToken();
		double x = Double.valueOf(st1.nextToken()).doubleValue();
		double y = Double.valueOf(st1.nextToken()).doubleValue();
		while (st1.hasMoreTokens()) {
			String token = st1.nextToken();
			if (token.startsWith("#"))
				color = token;
			if (token.startsWith("&"))
				type = token;
		}
		nodes[num] = new Kcf_Node(num, name, x, y);
		nodes[num].setSpan(SPAN_X, SPAN_Y);

		newNodes[num] = new Kcf_Node(num, name, -1, -1, color, type);
		newNodes[num].setSpan(SPAN_X, SPAN_Y);
	}

	/**
	 * The first token is skipped. The next two have the form "n:pos", and only n is used.
	 * Adjacency is recorded in both directions.
	 */
	private void setEdge(String line) {
		StringTokenizer st1 = new StringTokenizer(line, " ");
		st1.nextToken();
		StringTokenizer st2 = new StringTokenizer(st1.nextToken(), ":");
		StringTokenizer st3 = new StringTokenizer(st1.nextToken(), ":");

		int num1 = Integer.parseInt(st2.nextToken());
		int num2 = Integer.parseInt(st3.nextToken());
		nodes[num1].addCon(num2);
		nodes[num2].addCon(num1);
	}

	/**
	 * The largest original x wins; on a tie the lower index is kept.
	 */
	private int getRoot() {
		int rootNum = 1;
		for (int i = 2; i < nodes.length; i++) {
			if (nodes[rootNum].pf.getX() < nodes[i].pf.getX()) {
				rootNum = i;
			}
		}
		return rootNum;
	}

	/**
	 * These are the nodes already placed in the current pass.
	 */
	private int[] getFinNodes() {
		Vector finNodes = new Vector();
		for (int i = 1; i < newNodes.length; i++) {
			if (newNodes[i].isFin()) {
				finNodes.addElement(new Integer(i));
			}
		}
		return getIntArray(finNodes);
	}

	/**
	 * Neighbours that are not yet placed; because a parent is placed before its children, the
	 * parent drops out.
	 */
	private int[] getChildNodes(int num) {
		return nodes[num].getBranchNodes(getFinNodes());
	}

	public String getKcfFormat() {
		String result = entry + LS;
		result += "NODE        " + (newNodes.length - 1) + LS;

		for (int i = 1; i < newNodes.length; i++) {
			result += (newNodes[i].getKCF() + LS);
		}
		result += (edge + "///");
		return result;
	}

	public int isError() {
		return error;
	}

	public int reFormat() {
		boolean overlap = true;
		try {
			for (int roop = 0; overlap && roop < MAX_ROOP; roop++) {

				int rootNum = getRoot();

				// reset clears placement state but keeps the expand multipliers, so widening from
				// earlier passes builds up.
				for (int i = 1; i < newNodes.length; i++) {
					newNodes[i].reset();
				}

				newNodes[rootNum].setXY(DEFAULT_X, DEFAULT_Y, true);
				newNodes[rootNum].finish(true);
				setChildNode(rootNum);

				int[] target = overlapCheck();
				if (target[0] == -1) {
					overlap = false;
				} else {
					expandBranch(target[0], target[1]);
				}
				// The last pass sets ITERATION_ERROR only when an overlap is still left.
				if (overlap && roop == MAX_ROOP - 1) {
					error = ITERATION_ERROR;
				}
			}
		} catch (Exception e) {
			error = OTHER_ERROR;
		}
		return error;
	}

	/**
	 * Forced directions are set before placing. Each child's subtree is finished before its next
	 * sibling is placed. With two or three children, every child keeps its original direction.
	 */
	private void setChildNode(int num) {
		int[] childNodes = getChildNodes(num);
		if (childNodes.length == 1) {
			oneChild(num, childNodes[0]);
		} else if (childNodes.length >= 4) {
			moreChildren(num, childNodes);
		}

		for (int i = 0; i < childNodes.length; i++) {
			newNodes[childNodes[i]].setXY(nodes[childNodes[i]], nodes[num], newNodes[num]);
			setChildNode(childNodes[i]);
		}
	}

	/**
	 * A diagonal direction (2 or 4) becomes 3, so a lone child sits directly at -x at the parent's
	 * y.
	 */
	private void oneChild(int parent, int child) {
		int kubun = nodes[child].pf.getKubun(nodes[parent].pf);
		if (kubun == 2 || kubun == 4)
			kubun = 3;
		newNodes[child].setKubun(kubun);
	}

	/**
	 * Counts children with greater y (count1) and with smaller y (count2). If exactly two lie on
	 * one side, the one with the larger x is sent straight along y (direction 1 or 5). More than
	 * two on a side sets SLANT_ERROR, but the layout still goes ahead.
	 */
	private void moreChildren(int parent, int[] children) {
		int count1 = 0;
		int count2 = 0;
		int count3 = 0;
		int num1 = -1;
		int num2 = -1;
		for (int i = 0; i < children.length; i++) {
			if (nodes[parent].pf.getY() < nodes[children[i]].pf.getY()) {
				if (num1 == -1) {
					num1 = children[i];
				} else {
					if (nodes[num1].pf.getX() < nodes[children[i]].pf.getX()) {
						num1 = children[i];
					}
				}
				count1++;
			} else if (nodes[parent].pf.getY() > nodes[children[i]].pf.getY()) {
				if (num2 == -1) {
					num2 = children[i];
				} else {
					if (nodes[num2].pf.getX() < nodes[children[i]].pf.getX()) {
						num2 = children[i];
					}
				}
				count2++;
			} else {
				count3++;
			}
		}
		if (count1 == 2) {
			newNodes[num1].setKubun(1);
		}
		if (count2 == 2) {
			newNodes[num2].setKubun(5);
		}
		if (count1 > 2 || count2 > 2) {
			error = SLANT_ERROR;
		}
	}

	/**
	 * Returns the last offending pair found, or {-1,-1}. A pair offends when both nodes share a
	 * position, or share an x while their edges cross. Siblings, parent-child pairs and pairs
	 * involving the root are skipped for the crossing test. Example: i at y=10 and j at y=0 give
	 * y1=10; parents at y=0 and y=10 give y2=-10; the product is negative, so the pair is
	 * reported.
	 */
	private int[] overlapCheck() {
		int[] result = { -1, -1 };
		for (int i = 1; i < newNodes.length; i++) {
			for (int j = i + 1; j < newNodes.length; j++) {
				if (newNodes[i].pf.isOver(newNodes[j].pf)) {
					result[0] = i;
					result[1] = j;
				} else if (newNodes[i].pf.getX() == newNodes[j].pf.getX()) {
					int p1 = newNodes[i].getParentNum();
					int p2 = newNodes[j].getParentNum();
					boolean check1 = (p1 == p2 || i == p2 || j == p1);
					boolean check2 = (Kcf_Node.ROOT == p1 || Kcf_Node.ROOT == p2);
					if (!check1 && !check2) {
						// edges cross when the children are ordered opposite to their parents
						double y1 = newNodes[i].pf.getY() - newNodes[j].pf.getY();
						double y2 = newNodes[p1].pf.getY() - newNodes[p2].pf.getY();
						if (y1 * y2 < 0) {
							result[0] = i;
							result[1] = j;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * For each ancestor of a, walking up, this scans b's ancestors until the two chains share a
	 * node. The first shared ancestor is widened: its multiTate grows if either branch hangs
	 * straight from it (direction 1 or 5), and otherwise its multiY grows.
	 */
	private void expandBranch(int a, int b) {
		int expand = -1;
		int p1 = a;
		int p2 = b;
		boolean roop1 = true;
		boolean roop2 = true;
		boolean tate = false;
		// walk up both ancestor chains to find the common ancestor to widen
		while (roop1) {
			int i1 = p1;
			p1 = newNodes[p1].getParentNum();
			p2 = b;
			roop2 = true;
			while (roop2) {
				int i2 = p2;
				p2 = newNodes[p2].getParentNum();
				if (p1 == p2 && p1 != Kcf_Node.ROOT) {
					int kubun1 = newNodes[i1].pf.getKubun(newNodes[p1].pf);
					int kubun2 = newNodes[i2].pf.getKubun(newNodes[p2].pf);
					if (kubun1 == 1 || kubun1 == 5 || kubun2 == 1 || kubun2 == 5) {
						tate = true;
					}
					expand = p1;
					roop1 = false;
					roop2 = false;
				} else if (p2 == Kcf_Node.ROOT) {
					roop2 = false;
				}
			}
			if (p1 == Kcf_Node.ROOT)
				roop1 = false;
		}
		if (expand != -1) {
			newNodes[expand].pf.expand(tate);
		}
	}

	/**
	 * Expects a Vector that holds only Integer values.
	 */
	public static int[] getIntArray(Vector vec) {
		int[] result = new int[vec.size()];
		Enumeration elements = vec.elements();
		int i = 0;
		while (elements.hasMoreElements()) {
			result[i++] = ((Integer) elements.nextElement()).intValue();
		}
		return result;
	}
}
