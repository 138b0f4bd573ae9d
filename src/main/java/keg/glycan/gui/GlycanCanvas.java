/*
 * Draws a Reaction of glycans (label units, imported molecules, connections and brackets) and
 * turns mouse gestures into edits of it. Painting goes into an off-screen image shifted by the
 * scroll offsets, in three passes: connections, then units, then brackets. With an EditMode,
 * mousePressed converts to virtual-screen coordinates, resets the gesture state and dispatches on
 * editmode.operation to a press method that sets editmode.status; mouseDragged dispatches on that
 * status; mouseReleased dispatches on the operation again, then clears the gesture buffers.
 * Modifying gestures call editmode.setUNDO before touching the reaction and finish in afterEdit.
 * Fonts, colours and grid geometry come from the preferences read in the constructor, and
 * dispscale follows grid_spacing.
 */
package keg.glycan.gui;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import keg.compound.Atom;
import keg.compound.Bond;
import keg.glycan.Bracket;
import keg.glycan.ChemObject;
import keg.glycan.Connection;
import keg.glycan.DEBT;
import keg.glycan.EditMode;
import keg.glycan.Glycan;
import keg.glycan.Molecule;
import keg.glycan.Reaction;
import keg.glycan.Unit;

/**
 * Drawing area of the glycan editor. With a panel it implements the mouse side of every tool;
 * the no-argument form only renders (export, print, file chooser preview).
 * Pixel coordinates are virtual-screen coordinates: painting is shifted by -hoffset/-voffset and
 * mouse points get +hoffset/+voffset.
 */
public class GlycanCanvas extends Canvas {

  /**
   * Null in the renderer form; every mouse and key path returns early or skips edit feedback when
   * it is null.
   */
  public EditMode editmode;
  /**
   * Null in the renderer form, which then has no popups, no scrollbars to drive and no menu
   * updates.
   */
  public GlycanPanel parentG;

  // fonts and colours (GlycanDraw.ini, PreferencesDialog)
  public Font lFont, lFont1, lFont2;
  /**
   * Node text colours; u.type 1 and 2 pick fore1C and fore2C through unitColor, and any other type
   * picks foreC.
   */
  public Color foreC, fore1C, fore2C;
  /**
   * Fonts for the style text at connection ends, chosen by connection type in edgeFont.
   */
  public Font lFontSUP, lFont1SUP, lFont2SUP;
  /**
   * Style text colours; readPreferences gives each the same Color object as the matching line
   * colour.
   */
  public Color styleC, style1C, style2C;
  public Color lineC, line1C, line2C;
  public Font bFont;
  /**
   * bC colours the bracket label and blC the bracket lines; both are read from the same preference
   * keys.
   */
  public Color bC, blC;
  /**
   * highC marks selected and hovered objects, backC is also painted behind labels to hide edge
   * lines, and frameC draws the selection frame and rubber bands.
   */
  public Color highC, backC, frameC;
  /**
   * 0 draws lines, 1 dots and 2 crosses (see prefGridType); grid_type is the major layer and
   * grid2_type the minor one.
   */
  public int grid_type, grid2_type;
  public Color gridC, grid2C;
  /**
   * Pixels per grid step. paint copies it into dispscale, so it is also the pixels per model unit.
   */
  public int grid_spacing = 10;
  /**
   * Edge length in grid steps for new branches and chain links; 5 steps at dispscale 10 is 50 px.
   */
  public int fixed_length = 5;
  /**
   * Vertical gap between sibling branches, in grid steps.
   */
  public int blanch_width = 2;
  /**
   * Hit radius in pixels handed to every nearUnit/nearConnection/nearBracket query.
   */
  public int tolerance = 5;
  /**
   * Subtracted from the font height to get label boxes a little tighter than the full line height.
   */
  public int fHeight_discount = 2;
  public boolean isSymbolMode = false;

  /**
   * The drawing being shown; while it is null nothing is drawn and the mouse handlers return at
   * once.
   */
  Reaction reaction = null;
  /**
   * Pixels per model unit, passed to every DX/DY and near query; setDispScale keeps it at least 1.
   */
  int dispscale = 10;
  /**
   * Current scroll position. Mouse points are shifted by these values, and painting is shifted by
   * their negatives.
   */
  int hoffset = 0, voffset = 0;
  /**
   * Scroll range in pixels. configureScrollbars never lets it count as smaller than the visible
   * area.
   */
  Dimension virtualScreen = new Dimension(0, 0);

  private Image offImage = null;
  private Graphics offGraphics = null;
  /**
   * Graphics of a tiny image, used only for font metrics when no screen Graphics is at hand.
   */
  private Graphics scratch = null;

  private PopupMenu nodePopup = null;
  private PopupMenu edgePopup = null;
  /**
   * Connection that the next edge-popup choice applies to; edgeChosen reads it once and clears it.
   */
  private Connection popupConnection = null;
  /**
   * Component-relative point where the edge popup was opened, used to place the connection dialog
   * for "other".
   */
  private Point popupPoint = new Point();

  // gesture state
  private int pressX, pressY, curX, curY;
  /**
   * Set once the pointer has moved more than 2 px from the press in either axis. Only the next
   * press resets it.
   */
  private boolean dragged = false;
  /**
   * Shift state at press time: toggles single objects and keeps the old selection during a rubber
   * band.
   */
  private boolean shift = false;
  /**
   * Makes a drag take exactly one undo snapshot, at its first real step.
   */
  private boolean undoTaken = false;
  /**
   * Unit under the press for draw and chain; null means the gesture starts at the snapped press
   * point.
   */
  private Unit startUnit = null;
  private Connection pressConnection = null;
  private Bracket pressBracket = null;
  /**
   * Side effect of hitBracket: true when the bracket was hit on its label rather than its lines.
   */
  private boolean pressOnLabel = false;
  private boolean showNodePopup = false;
  /**
   * Lasso vertices in virtual-screen pixels, with x in width and y in height.
   */
  private Vector lasso = new Vector();
  private Vector moveUnits = new Vector();
  private Vector moveBrackets = new Vector();
  /**
   * Displacement already applied in this drag, so each drag event moves objects only by the new
   * difference.
   */
  private int movedX, movedY;
  private Vector chainPoints = new Vector();
  /**
   * Unit to its original {x, y} model coordinates. Every resize step starts from these, so the
   * scale factors do not compound.
   */
  private Hashtable resizeOrig = new Hashtable();
  /**
   * anchorX/anchorY is the frame corner that stays fixed and cornerX/cornerY is the grabbed one,
   * both in pixels.
   */
  private int anchorX, anchorY, cornerX, cornerY;
  private Unit hoverUnit = null;

  // pending node label (status 6/7) and the inline text input (status 7)
  private Unit pendingNew = null;
  /**
   * A Unit or a Bracket whose label is being typed in the inline box, or null.
   */
  private Object textTarget = null;
  private StringBuffer textBuf = new StringBuffer();
  /**
   * Set when Enter or Escape ends input. The matching key release then arrives when editing() is
   * already false, and this keeps it from reaching the panel.
   */
  private boolean swallowRelease = false;

  /**
   * Gap in pixels between select_area and the drawn frame; the resize handles sit at the corners
   * of the frame.
   */
  private static final int FRAME_MARGIN = 4;
  /**
   * Half-width in pixels of a resize handle's hit box.
   */
  private static final int HANDLE = 3;

  /** Editing canvas of a glycan panel; em is the panel's own EditMode. */
  public GlycanCanvas(GlycanPanel parent, EditMode em) {
    parentG = parent;
    editmode = em;
    // Preferences set dispscale before it is handed to the edit mode.
    readPreferences();
    if (editmode != null) editmode.setScale(dispscale);
    setBackground(backC);
    // The popups are built from the panel's lists, so they exist only in the panel-backed form.
    resetGlycanTemplate();
    resetEdgeTemplate();
    MouseHandler mh = new MouseHandler();
    addMouseListener(mh);
    addMouseMotionListener(mh);
    addKeyListener(new KeyHandler());
    // The visible size enters the scroll range, so a resize has to reconfigure the scrollbars.
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        configureScrollbars();
        repaint();
      }
    });
  }

  /** Off-screen renderer: no panel, no edit mode. */
  public GlycanCanvas() {
    // No listeners or popups are attached; the drawing is supplied later through setConteiner or
    // passed to paintReaction.
    readPreferences();
    setBackground(backC);
  }

  //---------------------------------------------------------------------------------
  // preferences
  //---------------------------------------------------------------------------------

  private static String pref(String key) {
    try {
      // With no preference store, or if the lookup throws, the result is null and every caller
      // falls back to its default.
      if (DEBT.pref == null) return null;
      String v = DEBT.pref.get(key);
      return (v == null) ? null : v.trim();
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static int prefInt(String key, int def) {
    // Missing or non-numeric values give def; the value arrives trimmed, so "12 " parses as 12.
    String v = pref(key);
    if (v == null) return def;
    try {
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  private static Font prefFont(String font, String style, String size, Font def) {
    // The font key holds an index into DEBT.FONT_NAMES. An index that is missing or out of range
    // keeps def's family, and style and size fall back independently.
    int f = prefInt(font, -1);
    String name = (f >= 0 && f < DEBT.FONT_NAMES.length) ? DEBT.FONT_NAMES[f] : def.getName();
    return new Font(name, prefInt(style, def.getStyle()), prefInt(size, def.getSize()));
  }

  private static Color prefColor(String r, String g, String b, Color def) {
    // A component outside 0..255, such as 300, makes the Color constructor throw
    // IllegalArgumentException, and then the whole default colour is used.
    try {
      return new Color(prefInt(r, def.getRed()), prefInt(g, def.getGreen()), prefInt(b, def.getBlue()));
    } catch (IllegalArgumentException e) {
      return def;
    }
  }

  private static int prefGridType(String key, int def) {
    // Matching ignores case; any other text keeps def.
    String v = pref(key);
    if (v == null) return def;
    if (v.equalsIgnoreCase("LINE")) return 0;
    if (v.equalsIgnoreCase("DOT")) return 1;
    if (v.equalsIgnoreCase("CROSS")) return 2;
    return def;
  }

  private void readPreferences() {
    Font node = new Font("Helvetica", Font.PLAIN, 12);
    Font edge = new Font("Helvetica", Font.PLAIN, 10);
    lFont  = prefFont(DEBT.LABEL_FONT, DEBT.LABEL_STYLE, DEBT.LABEL_SIZE, node);
    lFont1 = prefFont(DEBT.NODE1_FONT, DEBT.NODE1_STYLE, DEBT.NODE1_SIZE, node);
    lFont2 = prefFont(DEBT.NODE2_FONT, DEBT.NODE2_STYLE, DEBT.NODE2_SIZE, node);
    foreC  = prefColor(DEBT.FORE_COLOR_R, DEBT.FORE_COLOR_G, DEBT.FORE_COLOR_B, Color.black);
    fore1C = prefColor(DEBT.NODE1_COLOR_R, DEBT.NODE1_COLOR_G, DEBT.NODE1_COLOR_B, Color.black);
    fore2C = prefColor(DEBT.NODE2_COLOR_R, DEBT.NODE2_COLOR_G, DEBT.NODE2_COLOR_B, Color.black);
    lFontSUP  = prefFont(DEBT.STYLE_FONT, DEBT.STYLE_STYLE, DEBT.STYLE_SIZE, edge);
    lFont1SUP = prefFont(DEBT.EDGE1_FONT, DEBT.EDGE1_STYLE, DEBT.EDGE1_SIZE, edge);
    lFont2SUP = prefFont(DEBT.EDGE2_FONT, DEBT.EDGE2_STYLE, DEBT.EDGE2_SIZE, edge);
    // Each chained assignment shares one Color between the style text and the line of that edge
    // type.
    styleC  = lineC  = prefColor(DEBT.STYLE_COLOR_R, DEBT.STYLE_COLOR_G, DEBT.STYLE_COLOR_B, Color.black);
    style1C = line1C = prefColor(DEBT.EDGE1_COLOR_R, DEBT.EDGE1_COLOR_G, DEBT.EDGE1_COLOR_B, Color.black);
    style2C = line2C = prefColor(DEBT.EDGE2_COLOR_R, DEBT.EDGE2_COLOR_G, DEBT.EDGE2_COLOR_B, Color.black);
    bFont = prefFont(DEBT.BRACKET_FONT, DEBT.BRACKET_STYLE, DEBT.BRACKET_SIZE, edge);
    bC = blC = prefColor(DEBT.BRACKET_COLOR_R, DEBT.BRACKET_COLOR_G, DEBT.BRACKET_COLOR_B, Color.black);
    highC = prefColor(DEBT.HIGHLIGHT_R, DEBT.HIGHLIGHT_G, DEBT.HIGHLIGHT_B, Color.red);
    backC = prefColor(DEBT.BACK_COLOR_R, DEBT.BACK_COLOR_G, DEBT.BACK_COLOR_B, Color.white);
    frameC = prefColor(DEBT.SELECT_FRAME_R, DEBT.SELECT_FRAME_G, DEBT.SELECT_FRAME_B, new Color(0, 128, 255));
    // By default the major grid is dots and the minor grid is lines.
    grid_type = prefGridType(DEBT.GRID_TYPE, 1);
    gridC = prefColor(DEBT.GRID_COLOR_R, DEBT.GRID_COLOR_G, DEBT.GRID_COLOR_B, new Color(200, 200, 200));
    grid2_type = prefGridType(DEBT.GRID2_TYPE, 0);
    grid2C = prefColor(DEBT.GRID2_COLOR_R, DEBT.GRID2_COLOR_G, DEBT.GRID2_COLOR_B, new Color(230, 230, 230));
    grid_spacing = prefInt(DEBT.GRID_SPACING, 10);
    // Values below 1 fall back to their defaults, which keeps the snap and grid divisions away
    // from zero and negative steps.
    if (grid_spacing < 1) grid_spacing = 10;
    fixed_length = prefInt(DEBT.FIXED_LENGTH, 5);
    if (fixed_length < 1) fixed_length = 5;
    blanch_width = prefInt(DEBT.BLANCH_WIDTH, 2);
    if (blanch_width < 1) blanch_width = 2;
    tolerance = prefInt(DEBT.TOLERANCE, 5);
    if (tolerance < 1) tolerance = 5;
    // The scale starts equal to the grid pitch, so one model unit is one grid step.
    dispscale = grid_spacing;
  }

  //---------------------------------------------------------------------------------
  // popups
  //---------------------------------------------------------------------------------

  /** Rebuilds the node popup from the panel's node lists. */
  public void resetGlycanTemplate() {
    if (parentG == null) return;
    // The old popup is detached first, so the canvas never holds more than one node popup.
    if (nodePopup != null) remove(nodePopup);
    nodePopup = buildPopup(parentG.getGlycanTemplate(), parentG.getGlycanTemplate1(),
                           parentG.getGlycanTemplate2(), "NODE1", "NODE2", true);
    add(nodePopup);
  }

  /** Rebuilds the edge-style popup from the panel's edge lists. */
  public void resetEdgeTemplate() {
    if (parentG == null) return;
    if (edgePopup != null) remove(edgePopup);
    edgePopup = buildPopup(parentG.getEdgeTemplate(), parentG.getEdgeTemplate1(),
                           parentG.getEdgeTemplate2(), "EDGE1", "EDGE2", false);
    add(edgePopup);
  }

  private PopupMenu buildPopup(Vector main, Vector sub1, Vector sub2, String key1, String key2,
                               boolean node) {
    PopupMenu pm = new PopupMenu();
    if (main == null) return pm;
    int n = 0;
    for (int i = 0; i < main.size(); i++) {
      String s = (String) main.elementAt(i);
      if (s.equals(key1) || s.equals(key2)) {
        Menu m = new Menu(s);
        addItems(m, s.equals(key1) ? sub1 : sub2, s.equals(key1) ? 1 : 2, node);
        pm.add(m);
      } else if (s.equals(DEBT.MENU_NOCHANGE) || s.equals("other")) {
        pm.add(item(s, 0, node));
      } else if (n < DEBT.POPUP_LIMIT) {
        pm.add(item(s, 0, node));
        n++;
      }
    }
    return pm;
  }

  private void addItems(Menu m, Vector v, int type, boolean node) {
    // A null list adds nothing; at most DEBT.POPUP_LIMIT items are taken.
    if (v == null) return;
    for (int i = 0; i < v.size() && i < DEBT.POPUP_LIMIT; i++) {
      m.add(item((String) v.elementAt(i), type, node));
    }
  }

  private MenuItem item(String s, final int type, final boolean node) {
    MenuItem mi = new MenuItem(s);
    // The label itself is the action command, and type and node are captured so the listener
    // routes the choice to nodeChosen or edgeChosen with the list number.
    mi.setActionCommand(s);
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (node) nodeChosen(e.getActionCommand(), type);
        else edgeChosen(e.getActionCommand(), type);
      }
    });
    return mi;
  }

  private void nodeChosen(String s, int type) {
    // editmode.unit is set by pressLabel before the popup opens; without it the choice is dropped.
    if (editmode == null || editmode.unit == null) return;
    if (type == 0 && s.equals(DEBT.MENU_NOCHANGE)) {
      // On a unit just created by this gesture, "no change" deletes it again if it is still empty
      // and unconnected; on an existing unit it only ends label mode.
      if (pendingNew != null) {
        cancelUnitLabel();
      } else {
        editmode.status = EditMode.status_NORMAL;
        repaint();
      }
    } else if (type == 0 && s.equals("other")) {
      // "other" opens the inline text box prefilled with the unit's current label.
      startTextInput(editmode.unit);
    } else {
      setUnitLabel(s.trim(), type);
    }
  }

  private void edgeChosen(String s, int type) {
    Connection c = popupConnection;
    // Taking the connection and clearing it at once keeps a second action event from applying a
    // style again.
    popupConnection = null;
    if (c == null || editmode == null) return;
    if (type == 0 && s.equals(DEBT.MENU_NOCHANGE)) return;
    if (type == 0 && s.equals("other")) {
      // The dialog opens at the popup's place on screen.
      showConnectionPreferenceDialog(c, screenPoint(popupPoint.x, popupPoint.y));
      return;
    }
    editmode.setUNDO(reaction);
    setConnectionStyle(c, s.trim());
    // The type is set after the style; it chooses the edge font and colours in drawConnection.
    c.type = type;
    afterEdit();
  }

  private Point screenPoint(int x, int y) {
    // getLocationOnScreen throws while the canvas is not showing, and then the component-relative
    // point is returned as is.
    try {
      Point p = getLocationOnScreen();
      return new Point(p.x + x, p.y + y);
    } catch (RuntimeException e) {
      return new Point(x, y);
    }
  }

  //---------------------------------------------------------------------------------
  // container, scale, offsets, virtual screen
  //---------------------------------------------------------------------------------

  public void setConteiner(Reaction r) {
    reaction = r;
    // The hovered unit belongs to the previous drawing, so it is forgotten.
    hoverUnit = null;
    recalcAll(r);
    repaint();
  }

  public void setDispScale(int scale) {
    // Scales below 1 are raised to 1. Cached unit and bracket positions are flagged for
    // recalculation, and the pixel select area is rebuilt at the new scale.
    if (scale < 1) scale = 1;
    dispscale = scale;
    if (editmode != null) editmode.setScale(scale);
    recalcAll(reaction);
    if (editmode != null && reaction != null) editmode.resetArea();
  }

  public int getDispscale() {
    return dispscale;
  }

  public void setHoffset(int h) {
    // Negative offsets become 0. The scrollbar is set only when its value differs.
    hoffset = Math.max(0, h);
    if (parentG != null && parentG.hscroll != null && parentG.hscroll.getValue() != hoffset) {
      parentG.hscroll.setValue(hoffset);
    }
  }

  public void setVoffset(int v) {
    voffset = Math.max(0, v);
    if (parentG != null && parentG.vscroll != null && parentG.vscroll.getValue() != voffset) {
      parentG.vscroll.setValue(voffset);
    }
  }

  public int getHoffset() {
    return hoffset;
  }

  public int getVoffset() {
    return voffset;
  }

  public Dimension getVirtualScreen() {
    return new Dimension(virtualScreen);
  }

  public void setVirtualScreen(Dimension d) {
    setVirtualScreen(d.width, d.height);
  }

  public void setVirtualScreen(int w, int h) {
    virtualScreen = new Dimension(Math.max(0, w), Math.max(0, h));
    configureScrollbars();
  }

  /** Scroll range = virtual screen (at least the visible size); offsets are clamped to it. */
  private void configureScrollbars() {
    // Only the panel form has scrollbars, and before layout the size is 0, so there is nothing to
    // configure.
    if (parentG == null || parentG.hscroll == null || parentG.vscroll == null) return;
    Dimension d = getSize();
    if (d.width <= 0 || d.height <= 0) return;
    // The range covers at least the visible area. With a virtual screen of 800x600 and a canvas of
    // 500x400, hoffset ranges over 0..300 and voffset over 0..200.
    int maxW = Math.max(virtualScreen.width, d.width);
    int maxH = Math.max(virtualScreen.height, d.height);
    // The offsets are clamped into the new range before being handed to the scrollbars.
    hoffset = Math.max(0, Math.min(hoffset, maxW - d.width));
    voffset = Math.max(0, Math.min(voffset, maxH - d.height));
    parentG.hscroll.setValues(hoffset, d.width, 0, maxW);
    parentG.vscroll.setValues(voffset, d.height, 0, maxH);
    parentG.hscroll.setUnitIncrement(Math.max(1, dispscale));
    parentG.vscroll.setUnitIncrement(Math.max(1, dispscale));
    // Page scrolling moves 90% of the visible size, never less than 1 px.
    parentG.hscroll.setBlockIncrement(Math.max(1, d.width * 9 / 10));
    parentG.vscroll.setBlockIncrement(Math.max(1, d.height * 9 / 10));
    // The offsets are read back from the scrollbars so that both agree.
    hoffset = parentG.hscroll.getValue();
    voffset = parentG.vscroll.getValue();
  }

  /** Grows the virtual screen so the drawing plus a margin fits. */
  private void fitVirtualScreen() {
    // The virtual screen only grows here. At dispscale 10 the margin is 40 px, so a drawing whose
    // bounds end at x = 750 needs a width of 790.
    if (parentG == null || reaction == null) return;
    Rectangle r = getBoundSize(null, reaction);
    int m = 2 * dispscale + 20;
    Dimension vs = getVirtualScreen();
    boolean grow = false;
    if (r.x + r.width + m > vs.width) { vs.width = r.x + r.width + m; grow = true; }
    if (r.y + r.height + m > vs.height) { vs.height = r.y + r.height + m; grow = true; }
    if (grow) setVirtualScreen(vs);
  }

  //---------------------------------------------------------------------------------
  // geometry helpers
  //---------------------------------------------------------------------------------

  private static void recalcAll(Reaction r) {
    if (r == null) return;
    // Objects and brackets are indexed from 0, but units inside a glycan from 1 to getUnitNum.
    for (int i = 0; i < r.objectNum(); i++) {
      if (r.getObject(i) instanceof Glycan) {
        Glycan g = (Glycan) r.getObject(i);
        for (int j = 1; j <= g.getUnitNum(); j++) g.getUnit(j).setRecalc(true);
      }
    }
    for (int i = 0; i < r.bracketNum(); i++) r.getBracket(i).setRecalc(true);
  }

  /** Display x of a unit; a glycan Molecule's DX takes an atom number, 0 is its origin. */
  private int ux(Unit u) {
    return (u instanceof Molecule) ? ((Molecule) u).DX(0) : u.DX(dispscale);
  }

  private int uy(Unit u) {
    return (u instanceof Molecule) ? ((Molecule) u).DY(0) : u.DY(dispscale);
  }

  /** End point of a connection at unit u (on a Molecule, the atom named by the style). */
  private Point endPoint(Connection c, Unit u) {
    if (u instanceof Molecule) {
      // A negative style value is clamped to 0, which is the molecule's origin.
      int a = Math.max(0, c.getStyle(u));
      return new Point(((Molecule) u).DX(a), ((Molecule) u).DY(a));
    }
    return new Point(u.DX(dispscale), u.DY(dispscale));
  }

  private Graphics scratchGraphics() {
    // Created lazily and kept for the life of the canvas.
    if (scratch == null) scratch = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).getGraphics();
    return scratch;
  }

  private Font unitFont(int type) {
    // Type 1 and 2 pick the NODE1 and NODE2 fonts; 0 and any other value pick the main font.
    return (type == 1) ? lFont1 : (type == 2) ? lFont2 : lFont;
  }

  private Color unitColor(int type) {
    return (type == 1) ? fore1C : (type == 2) ? fore2C : foreC;
  }

  private Font edgeFont(int type) {
    return (type == 1) ? lFont1SUP : (type == 2) ? lFont2SUP : lFontSUP;
  }

  private Color edgeLineColor(int type) {
    return (type == 1) ? line1C : (type == 2) ? line2C : lineC;
  }

  private Color edgeStyleColor(int type) {
    return (type == 1) ? style1C : (type == 2) ? style2C : styleC;
  }

  private static boolean noLabel(String l) {
    // An empty label or "*" counts as no label, and such units are drawn as small circles. The
    // label must not be null.
    return l.length() == 0 || l.equals("*");
  }

  private boolean symbolFor(Unit u) {
    // Symbols are drawn only in symbol mode and only for labels SymbolsPainter can draw; all other
    // labels are drawn as text.
    return isSymbolMode && SymbolsPainter.canDraw(u.getLabel());
  }

  /** Label box of a unit from the canvas fonts (symbols excluded unless withSymbols). */
  private Dimension labelSize(Graphics g, Unit u, boolean withSymbols) {
    String l = u.getLabel();
    if (noLabel(l)) return new Dimension(0, 0);
    if (withSymbols && symbolFor(u)) return SymbolsPainter.getSymbolSize(l);
    FontMetrics fm = g.getFontMetrics(unitFont(u.type));
    // The box is the string width by the font height less fHeight_discount; a 15 px font height
    // gives a 13 px box.
    return new Dimension(fm.stringWidth(l), fm.getHeight() - fHeight_discount);
  }

  private void measureBracket(Graphics g, Bracket b) {
    FontMetrics fm = g.getFontMetrics(bFont);
    b.setSize(new Dimension(fm.stringWidth(b.getLabel()), fm.getHeight() - fHeight_discount));
    // The bracket is flagged for recalculation so its rectangle and label position use the new
    // label size.
    b.setRecalc(true);
  }

  /** Origin shared by new glycans and brackets, and by the grid: that of the first glycan. */
  private Dimension refOrigin() {
    if (reaction != null) {
      for (int i = 0; i < reaction.objectNum(); i++) {
        // The first Glycan in object order wins. The Dimension carries the origin x in width and y
        // in height.
        if (reaction.getObject(i) instanceof Glycan) return ((Glycan) reaction.getObject(i)).get0point();
      }
    }
    // With no glycan the origin is (0,0).
    return new Dimension(0, 0);
  }

  private boolean gridOn() {
    return editmode != null && editmode.gridmode;
  }

  private int snap(int v, int origin) {
    if (!gridOn()) return v;
    // The point is rounded to the nearest grid line counted from the origin. With origin 3 and
    // dispscale 10, 27 becomes 23 and 29 becomes 33; Math.round also handles negatives, so -6
    // becomes -7.
    return origin + Math.round((float) (v - origin) / dispscale) * dispscale;
  }

  private int snapX(int x) {
    return snap(x, refOrigin().width);
  }

  private int snapY(int y) {
    return snap(y, refOrigin().height);
  }

  //---------------------------------------------------------------------------------
  // painting
  //---------------------------------------------------------------------------------

  public void update(Graphics g) {
    // Skips the background clear of Component.update; paint covers the whole area with the
    // buffered image.
    if (g != null) paint(g);
  }

  public void paint(Graphics g) {
    if (g == null) return;
    Dimension d = getSize();
    if (d.width <= 0 || d.height <= 0) return;
    // the drawing scale follows the grid pitch set in the preferences
    if (parentG != null && grid_spacing >= 1 && grid_spacing != dispscale) setDispScale(grid_spacing);
    // The buffer is rebuilt only when the canvas size changes.
    if (offImage == null || offImage.getWidth(null) != d.width || offImage.getHeight(null) != d.height) {
      dipose();
      offImage = createImage(d.width, d.height);
      // createImage returns null while the canvas is not displayable, and then nothing is painted.
      if (offImage == null) return;
      offGraphics = offImage.getGraphics();
    }
    Graphics og = offGraphics;
    og.setColor(backC);
    og.fillRect(0, 0, d.width, d.height);
    // The shift lets painting work in virtual-screen coordinates. offGraphics is kept for the next
    // paint, so the shift is undone afterwards.
    og.translate(-hoffset, -voffset);
    painting(og);
    og.translate(hoffset, voffset);
    g.drawImage(offImage, 0, 0, this);
  }

  /** Frees the off-screen image. */
  public void dipose() {
    if (offGraphics != null) offGraphics.dispose();
    if (offImage != null) offImage.flush();
    offGraphics = null;
    offImage = null;
  }

  /** Background, grid, drawing and edit feedback in virtual-screen coordinates, unbuffered. */
  public void painting(Graphics g) {
    // The fill covers both the virtual screen and any visible area beyond it, for example after
    // scrolling to the far right.
    int w = Math.max(virtualScreen.width, getWidth() + hoffset);
    int h = Math.max(virtualScreen.height, getHeight() + voffset);
    g.setColor(backC);
    g.fillRect(0, 0, w, h);
    if (gridOn()) drawGrid(g, w, h);
    // Edit feedback and the interactive look (empty-unit circles, hover frames) appear only when
    // an edit mode exists.
    if (reaction != null) drawReaction(g, reaction, editmode != null);
    if (editmode != null) drawFeedback(g);
  }

  /** Only the objects of r; selected objects in the highlight colour. */
  public void paintReaction(Graphics g, Reaction r) {
    // Exporting and printing use this: there is no grid, no frame and no hover marking.
    if (r != null) drawReaction(g, r, false);
  }

  private void drawGrid(Graphics g, int w, int h) {
    // minor grid (grid2) every step, major grid every 5 steps, both aligned on the glycan origin
    int sp = Math.max(1, grid_spacing);
    Dimension o = refOrigin();
    // The minor layer is skipped below 4 px spacing; the major layer is always drawn, at 5 grid
    // steps.
    if (sp >= 4) drawGridLayer(g, grid2_type, grid2C, sp, o, hoffset, voffset, w, h);
    drawGridLayer(g, grid_type, gridC, sp * 5, o, hoffset, voffset, w, h);
  }

  private static void drawGridLayer(Graphics g, int type, Color c, int sp, Dimension o,
                                    int x0, int y0, int x1, int y1) {
    g.setColor(c);
    // The first line is at or after x0 and lands on the origin modulo sp. With origin 3, x0 47 and
    // sp 10: (3 - 47) % 10 is -4, plus 10 and modulo 10 gives 6, so sx is 53.
    int sx = x0 + (((o.width - x0) % sp) + sp) % sp;
    int sy = y0 + (((o.height - y0) % sp) + sp) % sp;
    if (type == 0) {
      for (int x = sx; x <= x1; x += sp) g.drawLine(x, y0, x, y1);
      for (int y = sy; y <= y1; y += sp) g.drawLine(x0, y, x1, y);
    } else {
      // Type 2 draws 5 px crosses; type 1 and any other value draw 2x2 dots.
      for (int x = sx; x <= x1; x += sp) {
        for (int y = sy; y <= y1; y += sp) {
          if (type == 2) {
            g.drawLine(x - 2, y, x + 2, y);
            g.drawLine(x, y - 2, x, y + 2);
          } else {
            g.fillRect(x, y, 2, 2);
          }
        }
      }
    }
  }

  private void drawReaction(Graphics g, Reaction r, boolean interactive) {
    if (g instanceof Graphics2D) {
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    // Positions are flagged for recalculation on every draw so that they follow the current
    // dispscale.
    recalcAll(r);
    // Label sizes are stored first because drawStyleText reads them to place style text clear of
    // each label.
    for (int i = 0; i < r.objectNum(); i++) {
      if (!(r.getObject(i) instanceof Glycan)) continue;
      Glycan gl = (Glycan) r.getObject(i);
      for (int j = 1; j <= gl.getUnitNum(); j++) {
        Unit u = gl.getUnit(j);
        if (!(u instanceof Molecule)) u.setSize(labelSize(g, u, true));
      }
    }
    // Connections are drawn before units, so each unit's background box hides the ends of its
    // edges.
    for (int i = 0; i < r.objectNum(); i++) {
      if (!(r.getObject(i) instanceof Glycan)) continue;
      Glycan gl = (Glycan) r.getObject(i);
      for (int j = 1; j <= gl.getConnectionNum(); j++) drawConnection(g, gl.getConnection(j));
    }
    for (int i = 0; i < r.objectNum(); i++) {
      if (!(r.getObject(i) instanceof Glycan)) continue;
      Glycan gl = (Glycan) r.getObject(i);
      for (int j = 1; j <= gl.getUnitNum(); j++) drawUnit(g, gl.getUnit(j), interactive);
    }
    // Brackets come last and lie on top of everything.
    for (int i = 0; i < r.bracketNum(); i++) drawBracket(g, r.getBracket(i));
  }

  private void drawConnection(Graphics g, Connection c) {
    Unit a = c.getUnit1(), b = c.getUnit2();
    // A connection missing either unit is skipped.
    if (a == null || b == null) return;
    Point p1 = endPoint(c, a), p2 = endPoint(c, b);
    // The connection keeps the pixel ends it was last drawn with.
    c.setPos1(new Dimension(p1.x, p1.y));
    c.setPos2(new Dimension(p2.x, p2.y));
    // A selected edge uses the highlight colour, otherwise the connection's own colour if set,
    // otherwise the colour for its type.
    Color col = c.isSelect() ? highC : (c.getColor() != null ? c.getColor() : edgeLineColor(c.type));
    g.setColor(col);
    // A selected edge is drawn 2 px wide, but only where the Graphics supports strokes.
    if (c.isSelect() && g instanceof Graphics2D) {
      Graphics2D g2 = (Graphics2D) g;
      Stroke old = g2.getStroke();
      g2.setStroke(new BasicStroke(2.0f));
      g.drawLine(p1.x, p1.y, p2.x, p2.y);
      g2.setStroke(old);
    } else {
      g.drawLine(p1.x, p1.y, p2.x, p2.y);
    }
    Color tc = c.isSelect() ? highC : (c.getColor() != null ? c.getColor() : edgeStyleColor(c.type));
    g.setColor(tc);
    g.setFont(edgeFont(c.type));
    // The unit1 end carries S1 and the unit2 end carries S2.
    drawStyleText(g, c.getStyleS1(), p1, p2, a);
    drawStyleText(g, c.getStyleS2(), p2, p1, b);
  }

  /** Style text of the end at pa, placed along the edge just outside the unit's label. */
  private void drawStyleText(Graphics g, String s, Point pa, Point pb, Unit u) {
    if (s == null || s.length() == 0) return;
    double dx = pb.x - pa.x, dy = pb.y - pa.y;
    double len = Math.sqrt(dx * dx + dy * dy);
    // Ends closer than 1 px have no direction, so no text is drawn.
    if (len < 1) return;
    Dimension sz = (u instanceof Molecule) ? new Dimension(0, 0) : u.size();
    FontMetrics fm = g.getFontMetrics();
    int tw = fm.stringWidth(s);
    // The larger of |dx| and |dy| decides whether the label is cleared by its width or by its
    // height.
    boolean flat = Math.abs(dx) >= Math.abs(dy);
    // clear of the label box along the main axis of the edge
    double need = flat ? (sz.width + tw) / 2.0 + 4 : (sz.height + fm.getAscent()) / 2.0 + 4;
    // Distance along the edge whose projection on the main axis clears half the label plus half
    // the text plus 4 px, capped at 45% of the edge. For a flat 50 px edge with a 20 px label and
    // 10 px text, need is 19 and d is min(22.5, 19), so d is 19.
    double d = Math.min(len * 0.45, need * len / Math.max(1.0, Math.abs(flat ? dx : dy)));
    int px = pa.x + (int) Math.round(dx * d / len);
    int py = pa.y + (int) Math.round(dy * d / len);
    // Flat edges get the text centred above the point; steep edges get it to the right, centred
    // vertically.
    if (flat) {
      g.drawString(s, px - tw / 2, py - 3);
    } else {
      g.drawString(s, px + 3, py + (fm.getAscent() - fm.getDescent()) / 2);
    }
  }

  private void drawUnit(Graphics g, Unit u, boolean interactive) {
    if (u instanceof Molecule) {
      drawMolecule(g, (Molecule) u);
      return;
    }
    int x = u.DX(dispscale), y = u.DY(dispscale);
    String l = u.getLabel();
    boolean sel = u.isSelect();
    boolean hover = interactive && u.getHighLight() > 0;
    // Unlabelled units: a selected one is a filled dot, an unselected one gets a small circle
    // (highlighted when hovered) only in interactive drawing, and otherwise nothing is drawn.
    if (noLabel(l)) {
      if (sel) {
        g.setColor(highC);
        g.fillOval(x - 3, y - 3, 7, 7);
      } else if (interactive) {
        g.setColor(hover ? highC : lineC);
        g.drawOval(x - 2, y - 2, 4, 4);
      }
      return;
    }
    Dimension sz = u.size();
    if (symbolFor(u)) {
      SymbolsPainter.drawSymbol(g, x, y, l);
    } else {
      Font f = unitFont(u.type);
      g.setFont(f);
      FontMetrics fm = g.getFontMetrics();
      int w = fm.stringWidth(l);
      int h = fm.getHeight() - fHeight_discount;
      g.setColor(backC);
      // The background box blanks the edge lines under the text.
      g.fillRect(x - w / 2 - 1, y - h / 2, w + 2, h);
      g.setColor(sel ? highC : (u.getColor() != null ? u.getColor() : unitColor(u.type)));
      g.drawString(l, x - w / 2, y + (fm.getAscent() - fm.getDescent()) / 2);
      // The hover frame uses the measured text box rather than the stored size.
      sz = new Dimension(w, h);
    }
    // Selected text shows only by its colour, so the frame is drawn around selected symbols and
    // around hovered units that are not selected.
    if ((sel && symbolFor(u)) || (hover && !sel)) {
      g.setColor(highC);
      g.drawRect(x - sz.width / 2 - 2, y - sz.height / 2 - 2, sz.width + 4, sz.height + 4);
    }
  }

  /** A compound imported as a node: its bonds and non-carbon atom labels. */
  private void drawMolecule(Graphics g, Molecule m) {
    keg.compound.Molecule mol = m.getMol();
    Color col = m.isSelect() ? highC : (m.getColor() != null ? m.getColor() : foreC);
    g.setColor(col);
    // Bonds and atoms are numbered from 1; a bond whose atom is not found (number below 1) is
    // skipped.
    for (int i = 1; i <= mol.getBondNum(); i++) {
      Bond b = mol.getBond(i);
      if (b == null) continue;
      int a1 = mol.getAtomNo(b.getAtom1()), a2 = mol.getAtomNo(b.getAtom2());
      if (a1 < 1 || a2 < 1) continue;
      g.drawLine(m.DX(a1), m.DY(a1), m.DX(a2), m.DY(a2));
    }
    g.setFont(lFont2);
    FontMetrics fm = g.getFontMetrics();
    // Only atoms counted by both the node and its compound are labelled, and carbon is left
    // unlabelled.
    for (int i = 1; i <= m.getAtomNum() && i <= mol.getAtomNum(); i++) {
      Atom a = mol.getAtom(i);
      String l = (a == null) ? "" : a.getLabel();
      if (l == null || l.length() == 0 || l.equals("C")) continue;
      int w = fm.stringWidth(l);
      g.setColor(backC);
      g.fillRect(m.DX(i) - w / 2, m.DY(i) - fm.getAscent() / 2, w, fm.getAscent());
      g.setColor(col);
      g.drawString(l, m.DX(i) - w / 2, m.DY(i) + (fm.getAscent() - fm.getDescent()) / 2);
    }
  }

  private void drawBracket(Graphics g, Bracket b) {
    measureBracket(g, b);
    int s = dispscale;
    boolean sel = b.isSelect();
    // Sides 1 and 2 are each a 4-point polyline, coloured by col1/col2, else blC, or highC when
    // the bracket is selected.
    for (int side = 1; side <= 2; side++) {
      int[] xs = new int[4], ys = new int[4];
      for (int pos = 1; pos <= 4; pos++) {
        xs[pos - 1] = b.DX(s, side, pos);
        ys[pos - 1] = b.DY(s, side, pos);
      }
      Color c = (side == 1) ? b.col1 : b.col2;
      g.setColor(sel ? highC : (c != null ? c : blC));
      g.drawPolyline(xs, ys, 4);
    }
    g.setFont(bFont);
    FontMetrics fm = g.getFontMetrics();
    g.setColor(sel ? highC : (b.col0 != null ? b.col0 : bC));
    g.drawString(b.getLabel(), b.DX(s, 0, 0), b.DY(s, 0, 0) - fm.getDescent() + fHeight_discount / 2);
  }

  /** Selection frame, rubber bands, previews and the inline label input. */
  private void drawFeedback(Graphics g) {
    Rectangle a = editmode.select_area;
    // The frame appears only when something is selected and select_area.x is non-negative; corner
    // handles are drawn only in the select tool.
    if (editmode.selected.size() > 0 && a.x >= 0) {
      int m = FRAME_MARGIN;
      g.setColor(frameC);
      g.drawRect(a.x - m, a.y - m, a.width + 2 * m, a.height + 2 * m);
      if (editmode.operation == EditMode.operation_SELECT) {
        int[][] cs = corners();
        for (int i = 0; i < cs.length; i++) g.fillRect(cs[i][0] - 2, cs[i][1] - 2, 5, 5);
      }
    }
    int op = editmode.operation, st = editmode.status;
    // During a select drag the lasso or the rubber rectangle is drawn, depending on select_mode.
    if (st == EditMode.status_SELECT && op == EditMode.operation_SELECT) {
      g.setColor(frameC);
      if (editmode.select_mode == EditMode.select_LASSO) {
        drawLasso(g);
      } else {
        g.drawRect(Math.min(pressX, curX), Math.min(pressY, curY), Math.abs(curX - pressX), Math.abs(curY - pressY));
      }
    } else if (st == EditMode.status_SELECT && op == EditMode.operation_BRACKET) {
      g.setColor(blC);
      int x1 = snapX(Math.min(pressX, curX)), x2 = snapX(Math.max(pressX, curX));
      int y1 = snapY(Math.min(pressY, curY)), y2 = snapY(Math.max(pressY, curY));
      g.drawLine(x1 + 4, y1, x1, y1);
      g.drawLine(x1, y1, x1, y2);
      g.drawLine(x1, y2, x1 + 4, y2);
      g.drawLine(x2 - 4, y1, x2, y1);
      g.drawLine(x2, y1, x2, y2);
      g.drawLine(x2, y2, x2 - 4, y2);
    } else if (st == EditMode.status_DRAW && dragged && op == EditMode.operation_DRAW) {
      g.setColor(lineC);
      g.drawLine(startX(), startY(), snapX(curX), snapY(curY));
    } else if (st == EditMode.status_DRAW && op == EditMode.operation_CHAIN && chainPoints.size() > 0) {
      g.setColor(lineC);
      int px = startX(), py = startY();
      for (int i = 0; i < chainPoints.size(); i++) {
        Point p = (Point) chainPoints.elementAt(i);
        g.drawLine(px, py, p.x, p.y);
        g.drawOval(p.x - 2, p.y - 2, 4, 4);
        px = p.x;
        py = p.y;
      }
    }
    // A 8x8 marker shows which unit the pending label goes to.
    if (st == EditMode.status_LABEL && pendingNew != null) {
      g.setColor(highC);
      g.drawRect(pendingNew.DX(dispscale) - 4, pendingNew.DY(dispscale) - 4, 8, 8);
    }
    if (st == EditMode.status_LABEL_INPUT && textTarget != null) drawTextInput(g);
  }

  private void drawLasso(Graphics g) {
    int n = lasso.size();
    if (n < 2) return;
    int[] xs = new int[n], ys = new int[n];
    for (int i = 0; i < n; i++) {
      Dimension d = (Dimension) lasso.elementAt(i);
      xs[i] = d.width;
      ys[i] = d.height;
    }
    g.drawPolyline(xs, ys, n);
    // The closing edge shows the polygon that selectItems receives.
    g.drawLine(xs[n - 1], ys[n - 1], xs[0], ys[0]);
  }

  private void drawTextInput(Graphics g) {
    int x, y;
    Font f;
    // The box is centred on the bracket label's centre, or on the unit's position.
    if (textTarget instanceof Bracket) {
      Bracket b = (Bracket) textTarget;
      x = b.DX(dispscale, 0, 0) + b.size().width / 2;
      y = b.DY(dispscale, 0, 0) - b.size().height / 2;
      f = bFont;
    } else {
      Unit u = (Unit) textTarget;
      x = ux(u);
      y = uy(u);
      f = lFont;
    }
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    String s = textBuf.toString();
    // The box is at least 30 px wide and grows with the text; the caret line sits right after the
    // last character.
    int w = Math.max(fm.stringWidth(s) + 6, 30), h = fm.getHeight() + 2;
    g.setColor(Color.white);
    g.fillRect(x - w / 2, y - h / 2, w, h);
    g.setColor(highC);
    g.drawRect(x - w / 2, y - h / 2, w, h);
    g.setColor(foreC);
    int tx = x - w / 2 + 3;
    int base = y + (fm.getAscent() - fm.getDescent()) / 2;
    g.drawString(s, tx, base);
    int cx = tx + fm.stringWidth(s);
    g.drawLine(cx, base - fm.getAscent(), cx, base + fm.getDescent());
  }

  /** Pixel bounding box of r: unit label boxes (text only), molecule atoms and brackets. */
  public Rectangle getBoundSize(Graphics g, Reaction r) {
    if (r == null) return new Rectangle();
    // Without a Graphics the scratch metrics are used, so this also works before the canvas is
    // shown.
    if (g == null) g = scratchGraphics();
    recalcAll(r);
    int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
    int maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
    boolean any = false;
    for (int i = 0; i < r.objectNum(); i++) {
      if (!(r.getObject(i) instanceof Glycan)) continue;
      Glycan gl = (Glycan) r.getObject(i);
      for (int j = 1; j <= gl.getUnitNum(); j++) {
        Unit u = gl.getUnit(j);
        if (u instanceof Molecule) {
          Molecule m = (Molecule) u;
          // Molecules contribute every atom position from 0 (the origin) to getAtomNum.
          for (int k = 0; k <= m.getAtomNum(); k++) {
            minx = Math.min(minx, m.DX(k)); maxx = Math.max(maxx, m.DX(k));
            miny = Math.min(miny, m.DY(k)); maxy = Math.max(maxy, m.DY(k));
          }
        } else {
          // Text sizes are used even in symbol mode, and they overwrite the unit's stored size.
          Dimension sz = labelSize(g, u, false);
          u.setSize(sz);
          int x = u.DX(dispscale), y = u.DY(dispscale);
          minx = Math.min(minx, x - sz.width / 2); maxx = Math.max(maxx, x + sz.width / 2);
          miny = Math.min(miny, y - sz.height / 2); maxy = Math.max(maxy, y + sz.height / 2);
        }
        any = true;
      }
    }
    for (int i = 0; i < r.bracketNum(); i++) {
      Bracket b = r.getBracket(i);
      measureBracket(g, b);
      Rectangle t = b.getRect(dispscale);
      minx = Math.min(minx, t.x); maxx = Math.max(maxx, t.x + t.width);
      miny = Math.min(miny, t.y); maxy = Math.max(maxy, t.y + t.height);
      any = true;
    }
    // An empty drawing gives an empty rectangle at (0,0), not one spanning the extreme integer
    // values.
    if (!any) return new Rectangle();
    return new Rectangle(minx, miny, maxx - minx, maxy - miny);
  }

  //---------------------------------------------------------------------------------
  // selection, labels, styles, dialogs
  //---------------------------------------------------------------------------------

  public void unselect() {
    // Clears the select flags in the reaction and the list held by the edit mode.
    if (reaction != null) reaction.unselect();
    if (editmode != null) editmode.clear();
  }

  private void clearSelection() {
    unselect();
  }

  /** Ends a pending node label (status 6/7); a just created, still empty, lone unit goes away. */
  public void cancelUnitLabel() {
    if (editmode == null) return;
    // Outside the two label statuses this does nothing.
    if (editmode.status != EditMode.status_LABEL && editmode.status != EditMode.status_LABEL_INPUT) return;
    textTarget = null;
    textBuf.setLength(0);
    Unit u = pendingNew;
    pendingNew = null;
    // Only a unit that is still unlabelled and unconnected is removed, together with its glycan
    // once that is empty.
    if (u != null && u.getLabel().length() == 0 && u.numConnection() == 0) {
      Glycan g = u.getGlycan();
      if (g != null) {
        g.deleteUnit(u);
        if (g.getUnitNum() == 0 && reaction != null) reaction.delObject(g);
      }
      // References to the removed unit are cleared so they do not point at a unit no longer in the
      // drawing.
      if (editmode.unit == u) editmode.unit = null;
      if (hoverUnit == u) hoverUnit = null;
      checkMenus();
    }
    editmode.status = EditMode.status_NORMAL;
    repaint();
  }

  /**
   * Sets label and type (0 main list or typed, 1 NODE1, 2 NODE2) on the selected units, or on
   * editmode.unit when none is selected.
   */
  public void setUnitLabel(String label, int type) {
    if (label == null) label = "";
    Vector targets = new Vector();
    if (editmode != null) {
      for (int i = 0; i < editmode.selected.size(); i++) {
        if (editmode.selected.elementAt(i) instanceof Unit) targets.addElement(editmode.selected.elementAt(i));
      }
      // editmode.unit is used only when no units are selected.
      if (targets.size() == 0 && editmode.unit != null) targets.addElement(editmode.unit);
    }
    String stored = label.replace(' ', '_');
    boolean changed = false;
    for (int i = 0; i < targets.size(); i++) {
      Unit u = (Unit) targets.elementAt(i);
      // changed is true if any target's label or type would differ; that decides both the undo
      // snapshot and flag_edit.
      if (!u.getLabel().equals(stored) || u.type != type) changed = true;
    }
    // a unit created by this gesture was already covered by the snapshot taken then
    if (changed && pendingNew == null && editmode != null) editmode.setUNDO(reaction);
    Graphics g = scratchGraphics();
    for (int i = 0; i < targets.size(); i++) {
      Unit u = (Unit) targets.elementAt(i);
      // Molecules keep their labels.
      if (u instanceof Molecule) continue;
      u.setLabel(label);
      u.type = type;
      // The stored size is remeasured for the new label, symbols included.
      u.setSize(labelSize(g, u, true));
      u.setRecalc(true);
    }
    pendingNew = null;
    textTarget = null;
    textBuf.setLength(0);
    if (editmode != null) {
      editmode.status = EditMode.status_NORMAL;
      if (changed) editmode.flag_edit = true;
      editmode.resetArea();
    }
    checkMenus();
    repaint();
  }

  /** True when unit1 is the child (non-reducing, left) end of c. */
  public boolean getConnectionOrder(Connection c) {
    Unit a = c.getUnit1(), b = c.getUnit2();
    // With a missing unit, unit1 is taken as the child.
    if (a == null || b == null) return true;
    Point p1 = endPoint(c, a), p2 = endPoint(c, b);
    // The end further left is the child; on equal x the upper end (smaller pixel y) is. Ends at
    // (10,5) and (30,5) give true.
    if (p1.x != p2.x) return p1.x < p2.x;
    return p1.y <= p2.y;
  }

  /** "child-parent" such as "a1-2"; the parts go to the child and parent ends; "" clears both. */
  public void setConnectionStyle(Connection c, String style) {
    String child = "", parent = "";
    if (style != null && style.trim().length() > 0) {
      style = style.trim();
      int k = style.indexOf('-');
      // With no dash the whole text goes to the child end and the parent end is cleared. Only the
      // first dash splits, so "a1-2-3" gives "a1" and "2-3".
      if (k < 0) {
        child = style;
      } else {
        child = style.substring(0, k).trim();
        parent = style.substring(k + 1).trim();
      }
    }
    // "a1-4" on an edge whose unit1 is on the left sets S1 to "a1" and S2 to "4"; otherwise the
    // two parts are swapped.
    if (getConnectionOrder(c)) {
      c.setStyleS1(child);
      c.setStyleS2(parent);
    } else {
      c.setStyleS1(parent);
      c.setStyleS2(child);
    }
    if (editmode != null) editmode.flag_edit = true;
  }

  public void showUnitPreferenceDialog(Unit u, Point p) {
    // The dialog receives only the canvas, so it finds its unit through editmode.unit.
    if (editmode != null) editmode.unit = u;
    UnitPreferenceDialog.show(p, this);
  }

  public void showConnectionPreferenceDialog(Connection c, Point p) {
    // The dialog finds its connection through editmode.connection.
    if (editmode != null) editmode.connection = c;
    ConnectionPreferenceDialog.show(p, this);
  }

  private void startTextInput(Object target) {
    textTarget = target;
    textBuf.setLength(0);
    // The buffer starts from the current label so that typing edits it.
    if (target instanceof Unit) textBuf.append(((Unit) target).getLabel());
    else if (target instanceof Bracket) textBuf.append(((Bracket) target).getLabel());
    editmode.status = EditMode.status_LABEL_INPUT;
    // Key events reach KeyHandler only while the canvas has the focus.
    requestFocus();
    repaint();
  }

  private void commitText() {
    Object t = textTarget;
    String s = textBuf.toString().trim();
    if (t instanceof Bracket) {
      Bracket b = (Bracket) t;
      textTarget = null;
      textBuf.setLength(0);
      editmode.status = EditMode.status_NORMAL;
      // An unchanged bracket label takes no undo snapshot.
      if (!s.equals(b.getLabel())) {
        editmode.setUNDO(reaction);
        b.setLabel(s);
        measureBracket(scratchGraphics(), b);
        afterEdit();
      } else {
        repaint();
      }
    } else if (t instanceof Unit) {
      // Unit labels go through setUnitLabel with type 0, which also ends label mode.
      setUnitLabel(s, 0);
    }
  }

  //---------------------------------------------------------------------------------
  // editing helpers
  //---------------------------------------------------------------------------------

  /** Common end of a modifying gesture. */
  private void afterEdit() {
    editmode.flag_edit = true;
    // The selection is purged only after the reaction's own refine and overlap checks. Then
    // select_area is recomputed, the virtual screen is grown and the panel's controls are updated,
    // in that order.
    reaction.refine();
    reaction.checkOverlapedBracket();
    purgeSelection();
    editmode.resetArea();
    fitVirtualScreen();
    checkMenus();
    repaint();
  }

  /** The panel's buttons and menus follow the drawing and the selection. */
  private void checkMenus() {
    if (parentG == null) return;
    parentG.checkButton();
    try {
      parentG.checkMI();
    } catch (RuntimeException e) {
      // menus not built yet
    }
  }

  /** Drops selected or current objects that are no longer part of the drawing. */
  private void purgeSelection() {
    // The loop runs backwards so that removing an element does not skip the next one.
    for (int i = editmode.selected.size() - 1; i >= 0; i--) {
      if (!inDrawing(editmode.selected.elementAt(i))) editmode.selected.removeElementAt(i);
    }
    if (editmode.unit != null && !inDrawing(editmode.unit)) editmode.unit = null;
    if (editmode.connection != null && !inDrawing(editmode.connection)) editmode.connection = null;
    if (hoverUnit != null && !inDrawing(hoverUnit)) hoverUnit = null;
  }

  private boolean inDrawing(Object o) {
    if (o instanceof Unit) {
      Glycan g = ((Unit) o).getGlycan();
      // A unit counts as present when its glycan numbers it above 0 and that glycan is among the
      // reaction's objects.
      return g != null && g.getUnitNo((Unit) o) > 0 && reaction.getObjectNo(g) >= 0;
    }
    if (o instanceof Connection) {
      Glycan g = ((Connection) o).getGlycan();
      return g != null && g.getConnectionNo((Connection) o) > 0 && reaction.getObjectNo(g) >= 0;
    }
    // Bracket numbers above 0 count as present, and objects of any other type always do.
    if (o instanceof Bracket) return reaction.getBracketNo((Bracket) o) > 0;
    return true;
  }

  /** New empty unit at a pixel point, in g or in a new glycan (g == null). */
  private Unit newUnit(Glycan g, int px, int py) {
    if (g == null) {
      g = new Glycan();
      // A new glycan is anchored at the shared origin, so its units sit on the same grid as the
      // rest.
      g.set0point(refOrigin());
      reaction.addObject(g, Reaction.NoCategory);
    }
    Unit u = new Unit(g, 0, 0);
    u.moveTo(px, py, dispscale);
    if (gridOn()) {
      // Model coordinates are rounded to whole units, which are grid points because one unit
      // equals one grid step from the origin.
      u.x = Math.round(u.x);
      u.y = Math.round(u.y);
    }
    u.setRecalc(true);
    g.addUnit(u);
    return u;
  }

  /** Connects two units, the left one being the child (unit1); merges their glycans. */
  private void connect(Unit a, Unit b) {
    // Self-links and pairs that are already connected are ignored.
    if (a == b || a.isConnect(b)) return;
    Unit child = a, parent = b;
    // The unit further left becomes the child; on equal x the upper one does.
    if (ux(b) < ux(a) || (ux(b) == ux(a) && uy(b) < uy(a))) {
      child = b;
      parent = a;
    }
    child.getGlycan().combineGlycan(child, parent.getGlycan(), parent,
        Connection.Style_Undefined, Connection.Style_Undefined, dispscale);
  }

  /** Adds a child fixed_length to the left of parent, offset upwards by off px, on a free spot. */
  private Unit addBranch(Unit parent, int off) {
    // At blanch_width 2 and dispscale 10 the step is 20 px, and with fixed_length 5 the child goes
    // 50 px left of the parent.
    int step = blanch_width * dispscale;
    int px = ux(parent) - fixed_length * dispscale;
    int py = uy(parent) - off;
    // A candidate counts as free when no unit lies within max(tolerance, step / 3) px; with a 20
    // px step and tolerance 5 that is 6 px.
    int radius = Math.max(tolerance, step / 3);
    for (int k = 0; k < 12; k++) {
      // Offsets are tried in the order 0, +1, -1, +2, -2 and so on up to +6 steps, with positive
      // meaning upwards. If all 12 are taken, the child stays at the unshifted point.
      int d = (k == 0) ? 0 : ((k % 2 == 1) ? (k + 1) / 2 : -(k / 2)) * step;
      if (reaction.nearUnit(px, py - d, dispscale, radius) == null) {
        py -= d;
        break;
      }
    }
    Unit child = newUnit(parent.getGlycan(), px, py);
    connect(child, parent);
    return child;
  }

  /** The units left of u, following the same rule as Unit.selectLeft. */
  private void leftSubtree(Unit u, Vector v) {
    for (int i = 0; i < u.numConnection(); i++) {
      Unit p = u.getConnection(i).pairUnit(u);
      // Only units strictly further left are followed, and the contains check keeps cycles from
      // recursing forever.
      if (p != null && ux(p) < ux(u) && !v.contains(p)) {
        v.addElement(p);
        leftSubtree(p, v);
      }
    }
  }

  private void removeBracket(Bracket b) {
    reaction.delBracket(b);
    // The bracket is also removed from every glycan that refers to it, and from the selection.
    for (int i = 0; i < reaction.objectNum(); i++) {
      if (reaction.getObject(i) instanceof Glycan) ((Glycan) reaction.getObject(i)).removeBracket(b);
    }
    editmode.selected.removeElement(b);
  }

  private Unit hitUnit(int x, int y) {
    return reaction.nearUnit(x, y, dispscale, tolerance);
  }

  private Connection hitConnection(int x, int y) {
    return reaction.nearConnection(x, y, dispscale, tolerance);
  }

  private Bracket hitBracket(int x, int y) {
    // The label is tested first. hitBracket therefore sets pressOnLabel as a side effect, so it
    // should run once per press.
    Bracket b = reaction.nearBracketLabel(x, y, dispscale, tolerance);
    pressOnLabel = (b != null);
    if (b == null) b = reaction.nearBracket(x, y, dispscale, tolerance);
    return b;
  }

  private int startX() {
    // A gesture starts at the start unit's centre, or at the snapped press point when there is
    // none.
    return (startUnit != null) ? ux(startUnit) : snapX(pressX);
  }

  private int startY() {
    return (startUnit != null) ? uy(startUnit) : snapY(pressY);
  }

  private int[][] corners() {
    Rectangle a = editmode.select_area;
    int m = FRAME_MARGIN;
    // Corners are ordered top-left, top-right, bottom-left, bottom-right, so index 3 - i is the
    // diagonal opposite.
    return new int[][] {{a.x - m, a.y - m}, {a.x + a.width + m, a.y - m},
                        {a.x - m, a.y + a.height + m}, {a.x + a.width + m, a.y + a.height + m}};
  }

  //---------------------------------------------------------------------------------
  // tools: press
  //---------------------------------------------------------------------------------

  private void pressDraw(int x, int y) {
    startUnit = hitUnit(x, y);
    // A connection is looked for only when no unit was hit.
    pressConnection = (startUnit == null) ? hitConnection(x, y) : null;
    editmode.status = EditMode.status_DRAW;
  }

  private void pressErase(int x, int y) {
    // A press removes one object, trying a unit first, then a connection, then a bracket; a
    // snapshot is taken only when something is hit.
    Unit u = hitUnit(x, y);
    if (u != null) {
      editmode.setUNDO(reaction);
      editmode.selected.removeElement(u);
      u.getGlycan().deleteUnit(u);
      afterEdit();
      return;
    }
    Connection c = hitConnection(x, y);
    if (c != null) {
      editmode.setUNDO(reaction);
      editmode.selected.removeElement(c);
      c.getGlycan().deleteConnection(c);
      afterEdit();
      return;
    }
    Bracket b = hitBracket(x, y);
    if (b != null) {
      editmode.setUNDO(reaction);
      removeBracket(b);
      afterEdit();
    }
  }

  private void pressSelect(int x, int y) {
    moveUnits.removeAllElements();
    moveBrackets.removeAllElements();
    movedX = movedY = 0;
    Rectangle a = editmode.select_area;
    // Resize handles are tested first and are ignored while Shift is held.
    if (!shift && editmode.selected.size() > 0 && a.x >= 0) {
      int[][] cs = corners();
      for (int i = 0; i < cs.length; i++) {
        if (Math.abs(x - cs[i][0]) <= HANDLE && Math.abs(y - cs[i][1]) <= HANDLE) {
          startResize(cs[i], cs[3 - i]);
          return;
        }
      }
    }
    // A unit wins over a connection and a connection over a bracket.
    Object hit = hitUnit(x, y);
    if (hit == null) hit = hitConnection(x, y);
    if (hit == null) hit = hitBracket(x, y);
    if (hit != null) {
      if (hit instanceof Unit) editmode.unit = (Unit) hit;
      if (hit instanceof Connection) editmode.connection = (Connection) hit;
      // Shift toggles the hit object and ends the gesture there, so nothing moves.
      if (shift) {
        if (hit instanceof Connection) ((Connection) hit).select_reverse(editmode);
        else ((ChemObject) hit).select_reverse(editmode);
        editmode.resetArea();
        editmode.status = EditMode.status_NORMAL;
        return;
      }
      boolean sel = (hit instanceof Connection) ? ((Connection) hit).isSelect() : ((ChemObject) hit).isSelect();
      // Pressing an unselected object replaces the selection with it, and a bracket selects its
      // whole contents. Pressing an already selected object keeps the selection so that all of it
      // moves.
      if (!sel) {
        clearSelection();
        if (hit instanceof Connection) ((Connection) hit).select(editmode);
        else if (hit instanceof Bracket) ((Bracket) hit).selectAll(editmode);
        else ((Unit) hit).select(editmode);
        editmode.resetArea();
      }
      startMove();
      return;
    }
    // A press inside the frame but on no object drags the current selection; the extra pixel makes
    // the frame's right and bottom edges count.
    if (editmode.selected.size() > 0 && a.x >= 0 && !shift) {
      Rectangle r = new Rectangle(a.x - FRAME_MARGIN, a.y - FRAME_MARGIN,
                                  a.width + 2 * FRAME_MARGIN + 1, a.height + 2 * FRAME_MARGIN + 1);
      if (r.contains(x, y)) {
        startMove();
        return;
      }
    }
    // Without Shift a rubber band starts from an empty selection; with Shift it adds to what is
    // selected.
    if (!shift) {
      clearSelection();
      editmode.unit = null;
      editmode.connection = null;
    }
    lasso.removeAllElements();
    lasso.addElement(new Dimension(x, y));
    editmode.status = EditMode.status_SELECT;
  }

  /** The selected units, the ends of selected connections and the selected brackets move. */
  private void startMove() {
    for (int i = 0; i < editmode.selected.size(); i++) {
      Object o = editmode.selected.elementAt(i);
      // Each unit goes into the list once, including units that are the ends of selected
      // connections, so it moves once per step.
      if (o instanceof Unit) {
        if (!moveUnits.contains(o)) moveUnits.addElement(o);
      } else if (o instanceof Connection) {
        Connection c = (Connection) o;
        if (c.getUnit1() != null && !moveUnits.contains(c.getUnit1())) moveUnits.addElement(c.getUnit1());
        if (c.getUnit2() != null && !moveUnits.contains(c.getUnit2())) moveUnits.addElement(c.getUnit2());
      } else if (o instanceof Bracket) {
        if (!moveBrackets.contains(o)) moveBrackets.addElement(o);
      }
    }
    editmode.status = EditMode.status_MOVE;
  }

  private void startResize(int[] corner, int[] anchor) {
    cornerX = corner[0];
    cornerY = corner[1];
    anchorX = anchor[0];
    anchorY = anchor[1];
    resizeOrig.clear();
    for (int i = 0; i < editmode.selected.size(); i++) {
      Object o = editmode.selected.elementAt(i);
      // Molecules are not recorded, so they keep their size.
      if (o instanceof Unit && !(o instanceof Molecule)) {
        Unit u = (Unit) o;
        resizeOrig.put(u, new double[] {u.x, u.y});
      }
    }
    editmode.status = EditMode.status_RESIZE;
  }

  private void pressLabel(int x, int y) {
    // The selection is cleared so that setUnitLabel falls back to editmode.unit.
    clearSelection();
    Unit u = hitUnit(x, y);
    if (u instanceof Molecule) return;
    if (u != null) {
      editmode.unit = u;
      pendingNew = null;
      editmode.status = EditMode.status_LABEL;
      showNodePopup = true;
      return;
    }
    Connection c = hitConnection(x, y);
    // A hit connection is only recorded here; mouseReleased opens its edge popup.
    if (c != null) {
      pressConnection = c;
      editmode.connection = c;
      return;
    }
    // Creating a lone unit is covered by this snapshot, which is why setUnitLabel skips its own
    // snapshot while pendingNew is set; pendingNew also lets a cancel remove the unit.
    editmode.setUNDO(reaction);
    Unit nu = newUnit(null, snapX(x), snapY(y));
    editmode.unit = nu;
    pendingNew = nu;
    editmode.flag_edit = true;
    editmode.status = EditMode.status_LABEL;
    showNodePopup = true;
    if (parentG != null) parentG.checkButton();
  }

  private void pressSwap(int x, int y) {
    Unit u = hitUnit(x, y);
    if (u != null && !(u instanceof Molecule)) {
      Vector sub = new Vector();
      leftSubtree(u, sub);
      if (sub.size() > 0) {
        editmode.setUNDO(reaction);
        for (int i = 0; i < sub.size(); i++) {
          Unit w = (Unit) sub.elementAt(i);
          // Each left-side unit is passed to resize with centre (its own x, u.y) and factors 1 and
          // -1. This is the scaling call dragResize uses, here mirroring the left subtree across
          // u's row.
          if (!(w instanceof Molecule)) w.resize(w.x, u.y, 1, -1);
        }
        afterEdit();
      }
      return;
    }
    Connection c = hitConnection(x, y);
    if (c != null) {
      editmode.setUNDO(reaction);
      // A click on a connection swaps its two units.
      c.swapUnit();
      afterEdit();
    }
  }

  private void pressBracket(int x, int y) {
    moveUnits.removeAllElements();
    moveBrackets.removeAllElements();
    movedX = movedY = 0;
    pressBracket = hitBracket(x, y);
    // Pressing a bracket selects its contents and starts moving the bracket; pressing empty space
    // starts the rubber band for a new bracket.
    if (pressBracket != null) {
      clearSelection();
      pressBracket.selectAll(editmode);
      editmode.resetArea();
      moveBrackets.addElement(pressBracket);
      editmode.status = EditMode.status_MOVE;
    } else {
      clearSelection();
      editmode.status = EditMode.status_SELECT;
    }
  }

  private void pressTemplate(int x, int y) {
    Unit u = hitUnit(x, y);
    if (u instanceof Molecule) return;
    editmode.setUNDO(reaction);
    // With no unit hit, a new lone unit becomes the root of the template.
    Unit p = (u != null) ? u : newUnit(null, snapX(x), snapY(y));
    int bw = blanch_width * dispscale;
    switch (editmode.operation) {
      case EditMode.operation_TEMPLATE1: // dumbbell: one edge
        addBranch(p, 0);
        break;
      case EditMode.operation_TEMPLATE2: // twindent: two branches
        addBranch(p, bw);
        addBranch(p, -bw);
        break;
      case EditMode.operation_TEMPLATE3: // trident: three branches
        addBranch(p, bw);
        addBranch(p, 0);
        addBranch(p, -bw);
        break;
      case EditMode.operation_TEMPLATE4: // gt: a stem ending in a fork
        Unit c = addBranch(p, 0);
        addBranch(c, bw);
        addBranch(c, -bw);
        break;
    }
    // The root is recorded in blanch1 for the edit mode.
    editmode.blanch1 = p;
    afterEdit();
  }

  //---------------------------------------------------------------------------------
  // tools: drag
  //---------------------------------------------------------------------------------

  private void dragMove(int x, int y) {
    int tdx = x - pressX, tdy = y - pressY;
    if (gridOn()) {
      // The total displacement is snapped, not each step. At dispscale 10, a drag of 23 px applies
      // 20; moving on to 27 px snaps to 30, so only 10 more is applied.
      tdx = Math.round((float) tdx / dispscale) * dispscale;
      tdy = Math.round((float) tdy / dispscale) * dispscale;
    }
    int dx = tdx - movedX, dy = tdy - movedY;
    // Steps that round to nothing are skipped and take no snapshot.
    if (dx == 0 && dy == 0) return;
    if (!undoTaken) {
      editmode.setUNDO(reaction);
      undoTaken = true;
    }
    for (int i = 0; i < moveUnits.size(); i++) {
      Unit u = (Unit) moveUnits.elementAt(i);
      // Model y points up while pixel y points down, hence -dy. Molecules move by the same pixel
      // deltas through move, and everything else through moveInternal.
      if (u instanceof Molecule) u.move(dx, -dy);
      else u.moveInternal(dx, -dy, dispscale);
    }
    for (int i = 0; i < moveBrackets.size(); i++) {
      ((Bracket) moveBrackets.elementAt(i)).moveInternal(dx, -dy, dispscale);
    }
    movedX = tdx;
    movedY = tdy;
    // The frame is shifted in pixels so that it follows the objects without being recomputed.
    if (editmode.select_area.x >= 0) {
      editmode.select_area.x += dx;
      editmode.select_area.y += dy;
    }
  }

  private void dragResize(int x, int y) {
    if (!undoTaken) {
      editmode.setUNDO(reaction);
      undoTaken = true;
    }
    // The factor is the cursor's distance from the anchor over the corner's: anchor x 100, corner
    // 200 and cursor 150 give 0.5. A zero-width side keeps the factor at 1.
    double xp = (cornerX == anchorX) ? 1 : (double) (x - anchorX) / (cornerX - anchorX);
    double yp = (cornerY == anchorY) ? 1 : (double) (y - anchorY) / (cornerY - anchorY);
    for (java.util.Enumeration en = resizeOrig.keys(); en.hasMoreElements();) {
      Unit u = (Unit) en.nextElement();
      double[] o = (double[]) resizeOrig.get(u);
      // Each step restores the original coordinates before scaling about the anchor.
      u.x = o[0];
      u.y = o[1];
      Glycan g = u.getGlycan();
      g.set0pointTemp(anchorX, anchorY, dispscale);
      u.resize(g.getXpointTemp(), g.getYpointTemp(), xp, yp);
    }
    editmode.resetArea();
  }

  /** Chain preview: one unit per fixed_length along the drag, in 45-degree steps. */
  private void computeChain(int x, int y) {
    chainPoints.removeAllElements();
    int sx = startX(), sy = startY();
    double dx = x - sx, dy = y - sy;
    double step = fixed_length * dispscale;
    if (step <= 0 || (dx == 0 && dy == 0)) return;
    // The direction is rounded to the nearest 45 degrees.
    double ang = Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) * (Math.PI / 4);
    double ex = Math.cos(ang), ey = Math.sin(ang);
    // One point per full step along the rounded direction, at most 100. From (0,0) to (120,10)
    // with a 50 px step, the angle rounds to 0 and the projection of 120 gives points at x = 50
    // and x = 100.
    int n = (int) Math.floor((dx * ex + dy * ey) / step);
    for (int k = 1; k <= n && k <= 100; k++) {
      int px = sx + (int) Math.round(ex * step * k);
      int py = sy + (int) Math.round(ey * step * k);
      chainPoints.addElement(new Point(snapX(px), snapY(py)));
    }
  }

  //---------------------------------------------------------------------------------
  // tools: release
  //---------------------------------------------------------------------------------

  private void releaseDraw(int x, int y, MouseEvent e) {
    // A click without a drag adds a branch on a unit, opens the edge popup on a connection, and in
    // empty space creates a unit with one branch.
    if (!dragged) {
      if (startUnit != null) {
        if (startUnit instanceof Molecule) return;
        editmode.setUNDO(reaction);
        addBranch(startUnit, 0);
        editmode.blanch1 = startUnit;
        afterEdit();
      } else if (pressConnection != null) {
        popupConnection = pressConnection;
        editmode.connection = pressConnection;
        showEdgePopup(e);
      } else {
        editmode.setUNDO(reaction);
        Unit p = newUnit(null, snapX(x), snapY(y));
        addBranch(p, 0);
        editmode.blanch1 = p;
        afterEdit();
      }
      return;
    }
    // The end unit is searched with the start unit excluded, so a drag cannot end on its own
    // start.
    Unit end = reaction.nearUnit(x, y, dispscale, tolerance, startUnit);
    int ex = snapX(x), ey = snapY(y);
    // A drag from empty space that snaps back to within 2 px of its start, with no end unit,
    // creates nothing.
    if (startUnit == null && end == null
        && Math.abs(ex - startX()) < 2 && Math.abs(ey - startY()) < 2) return;
    // Units that are already connected take no snapshot and no edit.
    if (startUnit != null && end != null && startUnit.isConnect(end)) return;
    editmode.setUNDO(reaction);
    Unit a = startUnit, b = end;
    // A new start unit joins the end unit's glycan when there is one; connect then merges the two
    // glycans if they differ.
    if (a == null) a = newUnit((b != null) ? b.getGlycan() : null, startX(), startY());
    if (b == null) b = newUnit(a.getGlycan(), ex, ey);
    connect(a, b);
    editmode.blanch1 = (startUnit != null) ? startUnit : a;
    afterEdit();
  }

  private void releaseSelect(int x, int y, MouseEvent e) {
    int st = editmode.status;
    if (st == EditMode.status_MOVE) {
      // A move that actually shifted objects is finished. A click without a drag opens the info
      // dialog, but only on a double-click.
      if (undoTaken) {
        finishMove();
      } else if (!dragged && e.getClickCount() >= 2) {
        openInfoDialog(x, y);
      }
    } else if (st == EditMode.status_SELECT) {
      if (editmode.select_mode == EditMode.select_LASSO) {
        // A lasso needs at least three points; the rectangle is used only after a drag, and either
        // way select_area is rebuilt.
        if (lasso.size() >= 3) reaction.selectItems(lasso, dispscale, editmode, shift);
      } else if (dragged) {
        reaction.selectItems(Math.min(pressX, x), Math.min(pressY, y), Math.max(pressX, x),
                             Math.max(pressY, y), dispscale, editmode, shift);
      }
      editmode.resetArea();
    } else if (st == EditMode.status_RESIZE) {
      // A press on a handle without a drag changes nothing.
      if (undoTaken) {
        if (gridOn()) snapUnits(resizeOrig.keys());
        afterEdit();
      }
    }
  }

  private void snapUnits(java.util.Enumeration en) {
    while (en.hasMoreElements()) {
      Unit u = (Unit) en.nextElement();
      if (u instanceof Molecule) continue;
      // Rounding model coordinates puts each unit on a grid point.
      u.x = Math.round(u.x);
      u.y = Math.round(u.y);
      u.setRecalc(true);
    }
  }

  /** A single unit dropped onto another is merged with it; otherwise positions are snapped. */
  private void finishMove() {
    // Merging is tried only when exactly one unit and no bracket were moved.
    if (moveUnits.size() == 1 && moveBrackets.size() == 0) {
      Unit d = (Unit) moveUnits.elementAt(0);
      Unit t = reaction.nearUnit(ux(d), uy(d), dispscale, tolerance, d);
      if (t != null && !(d instanceof Molecule) && !(t instanceof Molecule)) {
        Glycan gd = d.getGlycan(), gt = t.getGlycan();
        Unit survivor;
        // Within one glycan, d is moved onto t and d survives; across glycans t survives.
        if (gd == gt) {
          d.x = t.x;
          d.y = t.y;
          d.setRecalc(true);
          gd.joinGlycan(d, gd, t, dispscale);
          survivor = d;
        } else {
          gd.joinGlycan(d, gt, t, dispscale);
          survivor = t;
        }
        clearSelection();
        survivor.select(editmode);
        editmode.unit = survivor;
        afterEdit();
        return;
      }
    }
    // Without a merge, the moved units are snapped to the grid when it is on.
    if (gridOn()) snapUnits(moveUnits.elements());
    afterEdit();
  }

  private void openInfoDialog(int x, int y) {
    if (parentG == null) return;
    Unit u = hitUnit(x, y);
    if (u != null) {
      // Virtual-screen points are turned back into component points before the conversion to
      // screen coordinates.
      showUnitPreferenceDialog(u, screenPoint(x - hoffset, y - voffset));
      return;
    }
    Connection c = hitConnection(x, y);
    if (c != null) showConnectionPreferenceDialog(c, screenPoint(x - hoffset, y - voffset));
  }

  private void releaseBracket(int x, int y, MouseEvent e) {
    // A dragged bracket is committed; a click on its label, or a double-click, opens label editing
    // instead.
    if (editmode.status == EditMode.status_MOVE) {
      if (undoTaken) {
        afterEdit();
      } else if (pressBracket != null && (pressOnLabel || e.getClickCount() >= 2)) {
        startTextInput(pressBracket);
      }
      return;
    }
    int x1 = snapX(Math.min(pressX, x)), x2 = snapX(Math.max(pressX, x));
    int y1 = snapY(Math.min(pressY, y)), y2 = snapY(Math.max(pressY, y));
    // Brackets smaller than max(4, dispscale / 2) px in either direction are not created; at
    // dispscale 10 that is 5 px.
    if (x2 - x1 < Math.max(4, dispscale / 2) || y2 - y1 < Math.max(4, dispscale / 2)) return;
    editmode.setUNDO(reaction);
    Dimension o = refOrigin();
    double s = dispscale;
    Bracket b = new Bracket();
    b.set0point(o);
    // Pixels become model units from the shared origin with y flipped to point up. Side 1 runs
    // down the left edge from y1 to y2 and side 2 up the right edge from y2 to y1.
    b.b1x1 = b.b1x2 = (x1 - o.width) / s;
    b.b1y1 = (o.height - y1) / s;
    b.b1y2 = (o.height - y2) / s;
    b.b2x1 = b.b2x2 = (x2 - o.width) / s;
    b.b2y1 = (o.height - y2) / s;
    b.b2y2 = (o.height - y1) / s;
    // New brackets start with the label "n".
    b.setLabel("n");
    measureBracket(scratchGraphics(), b);
    b.setReaction(reaction);
    reaction.addBracket(b);
    afterEdit();
  }

  private void releaseChain(int x, int y) {
    // A click acts like a click with the draw tool; a drag too short for one chain point does
    // nothing.
    if (!dragged || chainPoints.size() == 0) {
      if (dragged) return;
      if (startUnit instanceof Molecule) return;
      editmode.setUNDO(reaction);
      Unit p = (startUnit != null) ? startUnit : newUnit(null, snapX(x), snapY(y));
      addBranch(p, 0);
      editmode.blanch1 = p;
      afterEdit();
      return;
    }
    editmode.setUNDO(reaction);
    Unit prev = (startUnit != null) ? startUnit : newUnit(null, startX(), startY());
    Vector made = new Vector();
    made.addElement(prev);
    for (int i = 0; i < chainPoints.size(); i++) {
      Point p = (Point) chainPoints.elementAt(i);
      Unit cur = null;
      // Only the last point may land on an existing unit, and never on one created by this chain.
      if (i == chainPoints.size() - 1) {
        Unit t = reaction.nearUnit(p.x, p.y, dispscale, tolerance);
        if (t != null && !made.contains(t)) cur = t;
      }
      if (cur == null) cur = newUnit(prev.getGlycan(), p.x, p.y);
      connect(prev, cur);
      made.addElement(cur);
      prev = cur;
    }
    editmode.blanch1 = prev;
    afterEdit();
  }

  private void showEdgePopup(MouseEvent e) {
    if (edgePopup == null) return;
    // The point is kept in component coordinates so that the dialog for "other" opens where the
    // popup was.
    popupPoint = new Point(e.getX(), e.getY());
    edgePopup.show(this, e.getX(), e.getY());
  }

  //---------------------------------------------------------------------------------
  // event handlers
  //---------------------------------------------------------------------------------

  class MouseHandler extends MouseAdapter implements MouseMotionListener {

    public void mousePressed(MouseEvent e) {
      // Focus is taken first so that key events follow the press.
      requestFocus();
      if (editmode == null || reaction == null) return;
      // A new press ends any pending label; an untouched new unit is removed by this.
      if (editmode.status == EditMode.status_LABEL || editmode.status == EditMode.status_LABEL_INPUT) cancelUnitLabel();
      recalcAll(reaction);
      // All gesture coordinates below are virtual-screen pixels.
      int x = e.getX() + hoffset, y = e.getY() + voffset;
      pressX = curX = x;
      pressY = curY = y;
      dragged = false;
      undoTaken = false;
      shift = e.isShiftDown();
      startUnit = null;
      pressConnection = null;
      pressBracket = null;
      pressOnLabel = false;
      showNodePopup = false;
      chainPoints.removeAllElements();
      switch (editmode.operation) {
        case EditMode.operation_DRAW:
          pressDraw(x, y);
          break;
        case EditMode.operation_ERASE:
          pressErase(x, y);
          break;
        case EditMode.operation_SELECT:
          pressSelect(x, y);
          break;
        case EditMode.operation_LABEL:
          pressLabel(x, y);
          break;
        case EditMode.operation_SWAP:
          pressSwap(x, y);
          break;
        case EditMode.operation_BRACKET:
          pressBracket(x, y);
          break;
        case EditMode.operation_CHAIN:
          startUnit = hitUnit(x, y);
          editmode.status = EditMode.status_DRAW;
          break;
        case EditMode.operation_TEMPLATE1:
        case EditMode.operation_TEMPLATE2:
        case EditMode.operation_TEMPLATE3:
        case EditMode.operation_TEMPLATE4:
          pressTemplate(x, y);
          break;
      }
      repaint();
    }

    public void mouseDragged(MouseEvent e) {
      if (editmode == null || reaction == null) return;
      int x = e.getX() + hoffset, y = e.getY() + voffset;
      // Moves of 2 px or less in both axes do not count as a drag, so a shaky click stays a click.
      if (Math.abs(x - pressX) > 2 || Math.abs(y - pressY) > 2) dragged = true;
      curX = x;
      curY = y;
      switch (editmode.status) {
        case EditMode.status_MOVE:
          if (dragged) dragMove(x, y);
          break;
        case EditMode.status_RESIZE:
          if (dragged) dragResize(x, y);
          break;
        case EditMode.status_SELECT:
          Dimension last = (Dimension) (lasso.size() > 0 ? lasso.lastElement() : null);
          // A lasso point is added only after at least 3 px of Manhattan distance from the last
          // one.
          if (last == null || Math.abs(last.width - x) + Math.abs(last.height - y) >= 3) {
            lasso.addElement(new Dimension(x, y));
          }
          break;
        case EditMode.status_DRAW:
          // Only the chain tool needs per-step work; the plain draw preview reads curX/curY at
          // paint time.
          if (editmode.operation == EditMode.operation_CHAIN) computeChain(x, y);
          break;
      }
      repaint();
    }

    public void mouseReleased(MouseEvent e) {
      if (editmode == null || reaction == null) return;
      int x = e.getX() + hoffset, y = e.getY() + voffset;
      curX = x;
      curY = y;
      switch (editmode.operation) {
        case EditMode.operation_DRAW:
          if (editmode.status == EditMode.status_DRAW) releaseDraw(x, y, e);
          break;
        case EditMode.operation_SELECT:
          releaseSelect(x, y, e);
          break;
        case EditMode.operation_LABEL:
          if (showNodePopup && editmode.status == EditMode.status_LABEL && nodePopup != null) {
            // The node popup opens at the press point, converted back to component coordinates.
            nodePopup.show(GlycanCanvas.this, pressX - hoffset, pressY - voffset);
          } else if (pressConnection != null) {
            popupConnection = pressConnection;
            showEdgePopup(e);
          }
          break;
        case EditMode.operation_BRACKET:
          releaseBracket(x, y, e);
          break;
        case EditMode.operation_CHAIN:
          if (editmode.status == EditMode.status_DRAW) releaseChain(x, y);
          break;
      }
      // Gesture buffers are emptied after every release whatever the tool.
      showNodePopup = false;
      chainPoints.removeAllElements();
      lasso.removeAllElements();
      moveUnits.removeAllElements();
      moveBrackets.removeAllElements();
      resizeOrig.clear();
      // Status returns to NORMAL except while the node popup or the text box keeps label mode
      // open.
      if (editmode.status != EditMode.status_LABEL && editmode.status != EditMode.status_LABEL_INPUT) editmode.status = EditMode.status_NORMAL;
      checkMenus();
      repaint();
    }

    public void mouseMoved(MouseEvent e) {
      if (editmode == null || reaction == null) return;
      Unit u = hitUnit(e.getX() + hoffset, e.getY() + voffset);
      // Highlights change, and a repaint happens, only when the unit under the pointer changes.
      if (u != hoverUnit) {
        if (hoverUnit != null) hoverUnit.setHighLight(0);
        if (u != null) u.setHighLight(1);
        hoverUnit = u;
        repaint();
      }
    }

    public void mouseExited(MouseEvent e) {
      // Leaving the canvas drops the hover highlight.
      if (hoverUnit != null) {
        hoverUnit.setHighLight(0);
        hoverUnit = null;
        repaint();
      }
    }
  }

  /** Typing for the inline label input; every other key release goes to the panel. */
  class KeyHandler extends KeyAdapter {

    private boolean editing() {
      // Keys are taken only while a text target is being edited in label-input status.
      return editmode != null && editmode.status == EditMode.status_LABEL_INPUT && textTarget != null;
    }

    public void keyPressed(KeyEvent e) {
      if (!editing()) return;
      switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
          // After commit or cancel, editing() is false, so the matching release must be swallowed
          // through this flag.
          swallowRelease = true;
          commitText();
          break;
        case KeyEvent.VK_ESCAPE:
          swallowRelease = true;
          cancelUnitLabel();
          break;
        case KeyEvent.VK_BACK_SPACE:
          if (textBuf.length() > 0) textBuf.setLength(textBuf.length() - 1);
          repaint();
          break;
      }
      // Every key press is consumed while editing, including keys the switch ignores.
      e.consume();
    }

    public void keyTyped(KeyEvent e) {
      if (!editing()) return;
      char ch = e.getKeyChar();
      // Only printable characters are appended; control characters such as Enter and Backspace are
      // handled in keyPressed.
      if (ch != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(ch)) {
        textBuf.append(ch);
        repaint();
      }
      e.consume();
    }

    public void keyReleased(KeyEvent e) {
      // The flag is cleared on the first release after input ends, so only one release is
      // swallowed.
      if (editing() || swallowRelease) {
        swallowRelease = false;
        e.consume();
        return;
      }
      // Releases outside text input go to the panel, and its controls are then updated to match.
      if (parentG != null) parentG.keyReleased(e);
      checkMenus();
    }
  }
}
