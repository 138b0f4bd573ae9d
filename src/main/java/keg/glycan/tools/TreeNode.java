/*
 * Builds a tree of glycan units in which each non-root node carries a key made from its bond
 * positions to its parent, and writes the tree out as a nested bracketed string. A child registers
 * itself with its parent while it is being constructed, and the parent keeps its children sorted
 * by key, so the output order follows the keys. getLINUCS walks the tree depth-first. The static
 * flag turns on indented, multi-line output for every tree, and the static already field limits
 * the conflict dialog to one showing per getLINUCS call.
 */
package keg.glycan.tools;

import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;

import keg.glycan.Connection;
import keg.glycan.Unit;

public class TreeNode implements Comparable {
	TreeNode parent;
	Unit unit;
	Connection connection;

	Vector children = new Vector();

	private String key = "";

	private static boolean flag = false;
	private static boolean already = false;

	/**
	 * When parent is non-null, connection must be non-null too, because its styles are read with
	 * no check. The style on the parent's side comes first. For example, parent side "4" and child
	 * side "b1" give the key "(4+1)".
	 */
	public TreeNode(TreeNode parent, Unit unit, Connection connection) {
		setUnit(unit);
		if(connection!=null){
			setConnection(connection);
		}
		if (parent != null) {
			String style1;
			String style2;

			// key is built from the bond positions as seen from the parent side
			if (parent.getUnit().equals(connection.getUnit1())) {
				style1 = connection.getStyleS1();
				style2 = connection.getStyleS2();
			} else {
				style1 = connection.getStyleS2();
				style2 = connection.getStyleS1();
			}
			// A leading anomer letter is dropped here; getABFlag puts it into the label instead.
			if (style1.startsWith("a") || style1.startsWith("b")) {
				style1 = style1.substring(1);
			}
			if (style2.startsWith("a") || style2.startsWith("b")) {
				style2 = style2.substring(1);
			}
			if (style1.trim().length() == 0) {
				style1 = "?";
			}
			if (style2.trim().length() == 0) {
				style2 = "?";
			}
			setKey("(" + style1 + "+" + style2 + ")");
			// Added to the parent only now, so its sort of the children by key sees this key.
			setParent(parent);
		}
	}

	private void setKey(String key) {
		this.key = key;
	}

	/**
	 * Resetting already lets each new serialization show the discrepancy dialog once.
	 */
	public String getLINUCS() {
		already = false;
		return getLINUCS(0);
	}

	/**
	 * ikaiso is the depth, used only for two-space indentation when the flag is set. A root with
	 * an empty key and one leaf child gives "[][rootLabel]{[(4+1)][childLabel]{}}".
	 */
	private String getLINUCS(int ikaiso) {
		StringBuffer sb = new StringBuffer();
		if (isFlag()) {
			for (int i = 0; i < ikaiso; i++) {
				sb.append("  ");
			}
		}
		sb.append("[" + getKey() + "]");
		sb.append("[" + getLINUCSLabel() + "]{");
		if (getChildSize() > 0) {

			if (isFlag()) {
				sb.append('\n');
			}

			for (int i = 0; i < getChildSize(); i++) {
				sb.append(getChild(i).getLINUCS(ikaiso + 1));
			}
			if (isFlag()) {
				for (int i = 0; i < ikaiso; i++) {
					sb.append("  ");
				}
			}
		}
		sb.append("}");
		if (isFlag()) {
			sb.append('\n');
		}
		return sb.toString();
	}

	private String getLINUCSLabel() {
		String flg = getABFlag();
		String result = getUnit().getLabel();
		if (flg.length() == 0) {
			return result;
		} else {
			return flg + "-" + result;
		}
	}

	/**
	 * Checks every connection of the unit, to its parent and to its children, and reads the style
	 * on this unit's side. The first anomer letter found is kept. A later, different letter only
	 * triggers the dialog.
	 */
	private String getABFlag() {
		String flg = "";
		Unit unit = getUnit();
		for (int i = 0; i < unit.numConnection(); i++) {
			Connection connection = unit.getConnection(i);
			String info = "";
			if (connection.getUnit1().equals(unit)) {
				info = connection.getStyleS1();
			} else {
				info = connection.getStyleS2();
			}
			if (info.startsWith("a") || info.startsWith("b")) {
				if (info.startsWith("a")) {
					if (flg == "" || flg.equals("a")) {
						flg = "a";
					} else {
						showDialog();
					}
				} else {
					if (flg == "" || flg.equals("b")) {
						flg = "b";
					} else {
						showDialog();
					}
				}
			}
		}
		return flg;
	}

	private void showDialog(){
		if (!already) {
			JOptionPane.showMessageDialog(null, "Found the discrepancies. Cannot be saved(/uploaded) correctly now.");
			already = true;
		}
	}
	public String toString() {
		return key;
	}

	public TreeNode getChild(int i) {
		return (TreeNode) children.elementAt(i);
	}

	public int getChildSize() {
		return children.size();
	}

	/**
	 * Without an equals override, the duplicate check compares identity. The list is re-sorted
	 * after each insert, and the stable sort keeps equal keys in insertion order. If sorting
	 * throws, the trace is printed, the child stays added, and true is still returned.
	 */
	public boolean addChild(TreeNode child) {
		if (!children.contains(child)) {
			children.addElement(child);
			try {
				Collections.sort(children);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
		parent.addChild(this);
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Ordering uses the key alone, which is what keeps siblings sorted by bond positions.
	 */
	public int compareTo(Object o) {
		return getKey().compareTo(((TreeNode) o).getKey());
	}

	private String getKey() {
		return key;
	}

	/**
	 * The flag is static, so it affects the output of every tree.
	 */
	public static boolean isFlag() {
		return flag;
	}

	public static void setFlag(boolean flag) {
		TreeNode.flag = flag;
	}
}
