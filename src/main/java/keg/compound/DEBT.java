package keg.compound;

/**
 * Shared constants of the compound editor: the periodic table and the process-wide preference set
 * read from /etc/compound/ini/<name>.ini. Everything is static.
 */
public class DEBT {
	/**
	 * Text name of the program; it holds no setting.
	 */
	public static final String PRODUCT_NAME = "KEGDRAW/COMPOUND";
	public static final String PRODUCT_VERSION = "0.9.18";
	public static final String PRODUCT_EXTENSION = "";

	/** Switch settings are stored as text. */
	public static final String ON = "1";
	/**
	 * A switch counts as set only when its stored text equals ON; any other text reads as off.
	 */
	public static final String OFF = "0";
	/** LABEL_FONT and BRACKET_FONT hold an index into this list. */
	public static final String[] FONT_NAMES = {"Courier", "Helvetica", "TimesRoman"};

	/* Keys of CompoundDraw.ini; the key strings are what the ini files hold. */
	public static final String LABEL_FONT = "LABEL_FONT";
	public static final String LABEL_SIZE = "LABEL_SIZE";
	public static final String LABEL_STYLE = "LABEL_STYLE";
	/**
	 * The colour keys come in R, G, B triples, one triple for each colour.
	 */
	public static final String LABEL_COLOR_R = "LABEL_COLOR_R";
	public static final String LABEL_COLOR_G = "LABEL_COLOR_G";
	public static final String LABEL_COLOR_B = "LABEL_COLOR_B";
	public static final String FORE_COLOR_R = "FORE_COLOR_R"; // bond
	public static final String FORE_COLOR_G = "FORE_COLOR_G";
	public static final String FORE_COLOR_B = "FORE_COLOR_B";
	public static final String BACK_COLOR_R = "BACK_COLOR_R";
	public static final String BACK_COLOR_G = "BACK_COLOR_G";
	public static final String BACK_COLOR_B = "BACK_COLOR_B";
	public static final String HIGHLIGHT_R = "HIGHLIGHT_R";
	public static final String HIGHLIGHT_G = "HIGHLIGHT_G";
	public static final String HIGHLIGHT_B = "HIGHLIGHT_B";
	public static final String SELECT_FRAME_R = "SELECT_FRAME_R";
	public static final String SELECT_FRAME_G = "SELECT_FRAME_G";
	public static final String SELECT_FRAME_B = "SELECT_FRAME_B";
	/**
	 * BRACKET_FONT, like LABEL_FONT, holds an index into FONT_NAMES, so FONT_NAMES must keep its
	 * order.
	 */
	public static final String BRACKET_FONT = "BRACKET_FONT";
	public static final String BRACKET_SIZE = "BRACKET_SIZE";
	public static final String BRACKET_STYLE = "BRACKET_STYLE";
	public static final String BRACKET_COLOR_R = "BRACKET_COLOR_R";
	public static final String BRACKET_COLOR_G = "BRACKET_COLOR_G";
	public static final String BRACKET_COLOR_B = "BRACKET_COLOR_B";
	public static final String FIXED_LENGTH = "FIXED_LENGTH";
	public static final String BOLD_WIDTH = "BOLD_WIDTH";
	public static final String TOLERANCE = "TOLERANCE";
	public static final String BOND_SPACING = "BOND_SPACING";
	public static final String MARGIN_WIDTH = "MARGIN_WIDTH";
	public static final String HASH_SPACING = "HASH_SPACING";
	public static final String FONT_MARGIN = "FONT_MARGIN";
	public static final String DISP_SCALE = "DISP_SCALE";

	/**
	 * Element symbols by atomic number; index 0 is unused. Atom compares labels with these
	 * entries exactly.
	 */
	public static String[] periodic_label = {
		"",
		"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
		"Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
		"Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
		"Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
		"Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
		"Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
		"Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
		"Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
		"Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
		"Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
		"Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds",
		"Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"
	};

	/**
	 * Nominal masses (rounded standard atomic weight, or the mass number of the longest-lived
	 * isotope) by atomic number; the MOL mass difference is isotope minus this value.
	 */
	public static int[] periodic_mass = {
		0,
		1, 4, 7, 9, 11, 12, 14, 16, 19, 20,
		23, 24, 27, 28, 31, 32, 35, 40, 39, 40,
		45, 48, 51, 52, 55, 56, 59, 59, 64, 65,
		70, 73, 75, 79, 80, 84, 85, 88, 89, 91,
		93, 96, 98, 101, 103, 106, 108, 112, 115, 119,
		122, 128, 127, 131, 133, 137, 139, 140, 141, 144,
		145, 150, 152, 157, 159, 163, 165, 167, 169, 173,
		175, 178, 181, 184, 186, 190, 192, 195, 197, 201,
		204, 207, 209, 209, 210, 222, 223, 226, 227, 232,
		231, 238, 237, 244, 243, 247, 247, 251, 252, 257,
		258, 259, 262, 267, 268, 269, 270, 269, 278, 281,
		282, 285, 286, 289, 290, 293, 294, 294
	};

	/**
	 * Null until one of the init methods runs; each call replaces the previous preferences.
	 */
	public static DEBTPreference pref;

	/**
	 * Every member is static, so an instance holds no state of its own.
	 */
	public DEBT() {
	}

	/**
	 * Loads the bundled defaults /etc/compound/ini/<pro>.ini, then the user file fname over them.
	 */
	public static void init(String pro, String fname) {
		// Code that read DEBT.pref before this call keeps the old object and never sees the new
		// values.
		pref = new DEBTPreference(pro, fname);
	}

	/**
	 * With isIni false the preferences hold no properties, so get on them throws
	 * NullPointerException.
	 */
	public static void init(String pro, String fname, boolean isIni) {
		// Use isIni false only when no key will be looked up, because get then throws
		// NullPointerException.
		pref = new DEBTPreference(pro, fname, isIni);
	}
}
