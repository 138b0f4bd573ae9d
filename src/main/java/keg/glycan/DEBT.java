/*
 * Holds the shared preference state for the glycan editor: a single static DEBTPreference plus the
 * string keys used to look settings up in it. Callers first run one of the init methods, which
 * loads the settings into pref, and then read values through DEBT.pref.get with one of the key
 * constants below. Each key constant's value is the exact property name read from the ini data.
 * Until init runs, pref is null.
 */
package keg.glycan;

public class DEBT {
    public static final String PRODUCT_NAME = "KEGDRAW/GLYCAN";
    public static final String PRODUCT_VERSION = "0.9.18";
    public static final String PRODUCT_EXTENSION = "";

    /**
     * Flag values are kept as strings because every setting comes back from the properties as
     * text.
     */
    public static final String ON = "1";
    public static final String OFF = "0";
    public static final String[] FONT_NAMES = {"Courier", "Helvetica", "TimesRoman"};

    /**
     * Orientation codes, also kept as strings for the same reason.
     */
    public static final String VERTICAL = "1";
    public static final String HORIZONTAL = "2";

    /**
     * The string value, not the constant name, is the property key that gets looked up, and the
     * two can differ: LABEL_FONT reads "NODE_FONT".
     */
    public static final String TOLERANCE = "TOLERANCE";
    public static final String LABEL_FONT  = "NODE_FONT";
    public static final String LABEL_SIZE  = "NODE_SIZE";
    public static final String LABEL_STYLE = "NODE_STYLE";
    /**
     * Each colour is stored as three keys, one per red, green and blue channel, so a caller must
     * read all three to build one colour.
     */
    public static final String FORE_COLOR_R = "NODE_COLOR_R"; // Label 
    public static final String FORE_COLOR_G = "NODE_COLOR_G";
    public static final String FORE_COLOR_B = "NODE_COLOR_B";
    public static final String NODE1_FONT  = "NODE1_FONT";
    public static final String NODE1_SIZE  = "NODE1_SIZE";
    public static final String NODE1_STYLE = "NODE1_STYLE";
    public static final String NODE1_COLOR_R = "NODE1_COLOR_R";
    public static final String NODE1_COLOR_G = "NODE1_COLOR_G";
    public static final String NODE1_COLOR_B = "NODE1_COLOR_B";
    public static final String NODE2_FONT  = "NODE2_FONT";
    public static final String NODE2_SIZE  = "NODE2_SIZE";
    public static final String NODE2_STYLE = "NODE2_STYLE";
    public static final String NODE2_COLOR_R = "NODE2_COLOR_R";
    public static final String NODE2_COLOR_G = "NODE2_COLOR_G";
    public static final String NODE2_COLOR_B = "NODE2_COLOR_B";
    public static final String BACK_COLOR_R = "BACK_COLOR_R";
    public static final String BACK_COLOR_G = "BACK_COLOR_G";
    public static final String BACK_COLOR_B = "BACK_COLOR_B";
    public static final String HIGHLIGHT_R = "HIGHLIGHT_R";
    public static final String HIGHLIGHT_G = "HIGHLIGHT_G";
    public static final String HIGHLIGHT_B = "HIGHLIGHT_B";
    public static final String SELECT_FRAME_R = "SELECT_FRAME_R";
    public static final String SELECT_FRAME_G = "SELECT_FRAME_G";
    public static final String SELECT_FRAME_B = "SELECT_FRAME_B";
    public static final String MARGIN_FRAME = "MARGIN_FRAME";
    /**
     * The STYLE_* constants read the EDGE_* keys, so STYLE_COLOR_R looks up "EDGE_COLOR_R".
     */
    public static final String STYLE_COLOR_R = "EDGE_COLOR_R"; // bond 
    public static final String STYLE_COLOR_G = "EDGE_COLOR_G";
    public static final String STYLE_COLOR_B = "EDGE_COLOR_B";
    public static final String STYLE_FONT  = "EDGE_FONT";
    public static final String STYLE_SIZE  = "EDGE_SIZE";
    public static final String STYLE_STYLE = "EDGE_STYLE";
    public static final String EDGE1_COLOR_R = "EDGE1_COLOR_R"; // bond1 
    public static final String EDGE1_COLOR_G = "EDGE1_COLOR_G";
    public static final String EDGE1_COLOR_B = "EDGE1_COLOR_B";
    public static final String EDGE1_FONT  = "EDGE1_FONT";
    public static final String EDGE1_SIZE  = "EDGE1_SIZE";
    public static final String EDGE1_STYLE = "EDGE1_STYLE";
    public static final String EDGE2_COLOR_R = "EDGE2_COLOR_R"; // bond2 
    public static final String EDGE2_COLOR_G = "EDGE2_COLOR_G";
    public static final String EDGE2_COLOR_B = "EDGE2_COLOR_B";
    public static final String EDGE2_FONT  = "EDGE2_FONT";
    public static final String EDGE2_SIZE  = "EDGE2_SIZE";
    public static final String EDGE2_STYLE = "EDGE2_STYLE";
    public static final String GRID_COLOR_R = "GRID_COLOR_R";
    public static final String GRID_COLOR_G = "GRID_COLOR_G";
    public static final String GRID_COLOR_B = "GRID_COLOR_B";
    public static final String GRID_TYPE = "GRID_TYPE";
    public static final String GRID2_COLOR_R = "GRID2_COLOR_R";
    public static final String GRID2_COLOR_G = "GRID2_COLOR_G";
    public static final String GRID2_COLOR_B = "GRID2_COLOR_B";
    public static final String GRID2_TYPE = "GRID2_TYPE";
    public static final String GRID_SPACING = "GRID_SPACING";
    public static final String FIXED_LENGTH = "FIXED_LENGTH";
    public static final String BLANCH_WIDTH = "BLANCH_WIDTH";
    public static final String BRACKET_FONT = "BRACKET_FONT";
    public static final String BRACKET_SIZE = "BRACKET_SIZE";
    public static final String BRACKET_STYLE = "BRACKET_STYLE";
    public static final String BRACKET_COLOR_R = "BRACKET_COLOR_R";
    public static final String BRACKET_COLOR_G = "BRACKET_COLOR_G";
    public static final String BRACKET_COLOR_B = "BRACKET_COLOR_B";

    public static final String MENU_NOCHANGE = " ";
    
    public static final int POPUP_LIMIT = 20;
    
    /**
     * Shared by every caller. Each init call replaces it with a new instance, so values read
     * earlier are not refreshed.
     */
    public static DEBTPreference pref;
    public static final String projectName = "KEG";
	
    public DEBT() {
    }
    
    /**
     * Always loads both the bundled defaults and the user file, the same as passing true to the
     * three-argument form.
     */
    public static void init(String pro, String fname) {
   	pref = new DEBTPreference(pro, fname);
    }

    /**
     * Passing false for isIni skips all loading, which leaves the instance's properties unset.
     */
    public static void init(String pro, String fname, boolean isIni) {
   	pref = new DEBTPreference(pro, fname, isIni);
    }
}
