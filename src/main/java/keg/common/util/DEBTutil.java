package keg.common.util;

import java.util.Vector;

public class DEBTutil {

	//	-------------------------------------------------------------------------------
	//	String printf(int, String)
	//	-------------------------------------------------------------------------------

	public static String printf(int num, String format) {

		String str = new String();
		String padding = " ";
		
		if (format.startsWith("0")) padding = "0";

		try {

			// Turn the value into a string.

			str = Integer.toString(num);

			// Build the format string.

			int fmt = Integer.parseInt(format);
			boolean left_justify = (fmt < 0);
			fmt = Math.abs(fmt);
	
			// Padding.
	
			for (int i = str.length(); i < fmt; i++)
				if (left_justify)
					str = str + padding;
				else if (padding.equals("0") && str.startsWith("-"))
					str = "-0" + str.substring(1);
				else
					str = padding + str;
		}

		// Doesn't matter what errors occur above, we can't return an
		// invalid value.  Just return what we have.

		catch (Exception e) {
		}

		return str;
	}

    //	-------------------------------------------------------------------------------
    //	String printf(double, String)
    //	-------------------------------------------------------------------------------

    public static String printf(double num, String format) {

		char[] dot = {'.'};
		String str = new String();
		String padding = " ";

		if (format.startsWith("0")) padding = "0";
		
		try {

			// Build the format string. The format strings we
			// accept are <i>.<d>, where <i> is the total width of the integer
			// part of the number, including padding, and <d> the number of
			// digits after the decimal point.

	    	int fmti = 0;
	    	String s1 = getfield(format, 1, dot);
	    	if (s1 != null) fmti = Integer.parseInt(s1);

	    	int fmtd = 0;
	    	s1 = getfield(format, 2, dot);
	    	if (s1 != null) fmtd = Integer.parseInt(s1);

	    	// Number round-off.

	    	for (int i = 0; i < fmtd; i++) num *= 10;
	    	if (num > 0) num = num+0.5;
	    	if (num < 0) num = num-0.5;
	    	for (int i = 0; i < fmtd; i++) num /= 10;

	    	// Turn the value into a string, breaking out the bits.

	    	str = java.math.BigDecimal.valueOf(num).toPlainString();

			// Padding of the integer part.

			String intpart = getfield(str, 1, dot);
			int intpart_len = (intpart == null) ? 0 : intpart.length();
			for (int i = intpart_len; i < fmti; i++)
				str = (padding.equals("0") && str.startsWith("-")) ? "-0" + str.substring(1) : padding + str;

			// Padding of the decimal part.

			String decpart = getfield (str, 2, dot);
			int decpart_len = (decpart == null) ? 0 : decpart.length();
			if ((decpart_len == 0) && (!str.endsWith("."))) str = str + ".";
			if (fmtd == 0) str = str.substring(0, str.length() - 1);

				if (decpart_len > fmtd) str = str.substring(0, str.length() - (decpart_len - fmtd));
			else for (int i = decpart_len; i < fmtd; i++) str = str + "0";
    	}

		// Doesn't matter what errors occur above, we can't return an
		// invalid value.  Just output a diagnostic and return what
		// we have.

		catch (Exception e) {
			System.out.println(e);
		}

		return str;
	}

	//	-------------------------------------------------------------------------------
	//	String printf(String, String)
	//	-------------------------------------------------------------------------------

	public static String printf(String s, String format) {
		return printf(s, format, ' ');
	}

	//	-------------------------------------------------------------------------------
	//	String printf(String, String, char)
	//	-------------------------------------------------------------------------------

	public static String printf(String s, String format, char padding) {

		String str = new String();

		try {

			// Turn the value into a string.

			str = new String(s);

			// Build the format string.

			int fmt = Integer.parseInt(format);
			boolean left_justify = (fmt < 0);
			fmt = Math.abs(fmt);
	
			// Padding.
	
			for (int i = str.length(); i < fmt; i++)
				if (left_justify)
					str = str + String.valueOf(padding);
				else
					str = String.valueOf(padding) + str;
		}

		// Doesn't matter what errors occur above, we can't return an
		// invalid value.  Just return what we have.

		catch (Exception e) {
		}

		return str;
	}

	//	-------------------------------------------------------------------------------
	//	String getfield(String s, int n)
	//	-------------------------------------------------------------------------------

	public static String getfield(String s, int n) {
		return getfield(s, n, new char[] {' ', '\t'});
	}

	//	-------------------------------------------------------------------------------
	//	String getfield(String s, int n, char[] split)
	//	-------------------------------------------------------------------------------

	public static String getfield(String s, int n, char[] split) {

		int substr_start = -1;
		int substr_end = s.length();

		int n2 = 0;
		boolean new_field = false;
		String delims = new String(split) + "\u0000" + "\n" + "\r";
		for (int i = 0; i < s.length(); i++) {
			if (new_field) {
				if (delims.indexOf(s.charAt(i)) != -1) {
					new_field = false;
					if (n2 == n) {
						substr_end = i;
						break;
					}
				}
			}
			else
				if (delims.indexOf(s.charAt(i)) == -1) {
					new_field = true;
					n2++;
					if (n2 == n) substr_start = i;
			}
		}

		return (substr_start >= 0) ? s.substring(substr_start, substr_end) : null;
	}

	/**
	 * Yields the mean value of the vector ignoring outliers. Values in
	 * vectors should be of type double
	 * 
	 * @param values
	 *            type vector with values to calculate mean from
	 */
	public static double availableMean(Vector values) {

		for (int i = values.size() - 1; i >= 0; i--)
			if (!(values.elementAt(i) instanceof Double))
				values.removeElementAt(i);

		if (values.size() == 0)
			return 0.0;
		final int minSize = ((values.size() + 1) / 2 < 1) ? 1
				: (values.size() + 1) / 2;
		double varianz = 0.0;
		double mv = 0.0;
		while (values.size() > minSize) {
			mv = doubleMean(values);
			varianz = calcVariance(values, mv);
			if (varianz < 0.0001)
				return mv;

			// remove value according to largest distance from the mean value
			double dist = Math.abs(((Double) values.elementAt(0)).doubleValue()
					- mv);
			int n = 0;
			for (int k = 1; k < values.size(); k++) {
				if (dist < Math
						.abs(((Double) values.elementAt(k)).doubleValue() - mv)) {
					dist = Math.abs(((Double) values.elementAt(k))
							.doubleValue()
							- mv);
					n = k;
				}
			}
			values.removeElementAt(n);
		}
		return doubleMean(values);
	}

	/**
	 * Yields the mean value of the double values in the vector as a double
	 * value
	 * 
	 * @param v
	 *            a reference of a Vector containing elements of type Double
	 */
	public static double doubleMean(Vector v) {
		double sum = 0.0;
		for (int i = 0; i < v.size(); i++)
			sum += ((Double) v.elementAt(i)).doubleValue();

		return sum / v.size();
	}

	/**
	 * Yields the varianz from the vector v. Values in the vector shall be
	 * double values
	 */
	public static double calcVariance(Vector v, double meanValue) {

		double result = 0.0;
		for (int i = 0; i < v.size(); i++) {
			result += (((Double) v.elementAt(i)).doubleValue() - meanValue)
					* (((Double) v.elementAt(i)).doubleValue() - meanValue);
		}
		return result / v.size();
	}

}
