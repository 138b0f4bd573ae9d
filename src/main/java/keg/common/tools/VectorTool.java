package keg.common.tools;

import java.util.Vector;

/**
 * The methods are static synchronized, so they lock VectorTool.class, not the vector passed in.
 */
public class VectorTool
{
	/**
	 * Returns the selection of a given vector by start and end positions.
	 */
	public static synchronized Vector partial(Vector v, int start, int end)
	{
		Vector tmp = new Vector();

		// Both ends are inclusive and clamped to the vector, e.g. size 5 with -2 and 10 copies all
		// five; start after end gives an empty result.
		int si = (start < 0) ? 0 : start;
		int se = (end > v.size()-1) ? v.size()-1 : end;

		for (int i=si; i<se+1; i++)
		{
			tmp.addElement(v.elementAt(i));
		}

		return tmp;
	}

	/**
	 * Trims a vector by deleting all nulls and empty strings
	 */
	public static synchronized Vector trim(Vector v)
	{
		Vector tmp = new Vector();

		for (int i=0; i<v.size(); i++)
		{
			// Strings made only of spaces are kept; only null and "" are dropped.
			if (v.elementAt(i) == null || (v.elementAt(i) instanceof String &&
				(((String) v.elementAt(i)).length() == 0))) continue;
			tmp.addElement(v.elementAt(i));
		}

		return tmp;
	}

	/**
	 * Swaps two Objects in a vector.
	 */
	public static synchronized void swap(Vector v, int index1, int index2)
	{
		// Out-of-range indices return without change.
		if (index1 < 0 || index1 >= v.size()) return;
		if (index2 < 0 || index2 >= v.size()) return;
		if (index1 == index2) return;

		Object ob1 = v.elementAt(index1);
		v.setElementAt(v.elementAt(index2), index1);
		v.setElementAt(ob1, index2);
	}
}
