package keg.compound;

/**
 * Maps atom labels to canonical element symbols. It reads only the static tables of DEBT, so it
 * works while Atom is still initialising.
 */
public class PeriodicTable {

	/**
	 * Returns the symbol of DEBT.periodic_label for an element label. An exact match is kept; an
	 * all lower-case label ("cl") or a two-letter upper-case one ("CL") is matched ignoring case.
	 * Anything else, such as "R#", "D" or a group label like "CO" or "OH", comes back unchanged.
	 */
	public static String getName(String label) {
		// A null label gives an empty string, never null.
		if (label == null) {
			return "";
		}
		String[] table = DEBT.periodic_label;
		// The scan starts at 1, so entry 0 of the table is never matched.
		for (int i = 1; i < table.length; i++) {
			if (table[i].equals(label)) {
				return table[i];
			}
		}
		boolean lower = label.equals(label.toLowerCase());
		// "CL" is chlorine, but "CO" or "NO" stay as they read as two symbols (C-O, N-O)
		boolean upper = label.length() == 2 && label.equals(label.toUpperCase())
				&& !(isSymbol(label.substring(0, 1)) && isSymbol(label.substring(1)));
		// An empty label counts as all lower-case, so the length check keeps it out of the
		// ignore-case scan.
		if (label.length() > 0 && (lower || upper)) {
			for (int i = 1; i < table.length; i++) {
				if (table[i].equalsIgnoreCase(label)) {
					return table[i];
				}
			}
		}
		return label;
	}

	private static boolean isSymbol(String s) {
		for (int i = 1; i < DEBT.periodic_label.length; i++) {
			if (DEBT.periodic_label[i].equals(s)) {
				return true;
			}
		}
		return false;
	}
}
