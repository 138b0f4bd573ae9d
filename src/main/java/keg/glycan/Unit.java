/*
 * Holds one node of a glycan drawing: its label, a position in glycan-relative units, an optional
 * colour and type, and the connections that touch it. The string constructor parses one node line
 * of the structure file, and toString(int, boolean, int) writes the same columns back, with a
 * leading minus on the number marking a selected unit. Screen positions are derived lazily: DX and
 * DY rebuild displayX and displayY from the glycan origin and a size scale only while recalc is
 * set, and each method that changes x or y sets it again. Connections link units into a graph that
 * isConnect, selectLeft and hasChild walk.
 */
package keg.glycan;

import java.awt.Color;
import java.awt.Dimension;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.util.DEBTutil;

public class Unit extends ChemObject {

  /**
   * Label and Image
   */
  private String label = "";
  /**
   * Drawn size in pixels; setSize keeps it 0 by 0 for an unlabelled unit.
   */
  int width, height;

  /**
   * Group of nodes and edges
   */
  Vector connections = new Vector();

  /**
   * Relative Position on glycan editor
   */
  public double x = 0f, y = 0f;

  /**
   * Glycan group
   */
  private Glycan glycan = null;

  /**
   * Starts true so the first DX or DY call computes display coordinates; cleared by
   * recalcCoordinate.
   */
  private boolean recalc = true;

  /**
   * Color
   */
  public Color col = null; // default

  /**
   * Type
   */
  public int type = 0;

  /**
   *  empty constructor
   */
  public Unit() {
  }

  /**
   *  for parsing
   */
  public Unit(Glycan glycan, String block) throws IllegalFormatException {
    this.glycan = glycan;

    // Tokens in order are the unit number, the label, x and y, then an optional #RRGGBB colour and
    // an optional &type in either order; the number is read only for its sign.
    StringTokenizer st = new StringTokenizer(block);
    String token = st.nextToken();

    if (token.startsWith("-"))
      select();

    setLabel(st.nextToken());
    // An asterisk stands for an empty label, matching what toString writes.
    if (label.equals("*"))  label = "";

    try {
      token = st.nextToken();
      // A line with fewer than four tokens makes nextToken throw NoSuchElementException, which is
      // not turned into IllegalFormatException here.
      x = new Double(token.trim()).doubleValue();
      token = st.nextToken();
      y = new Double(token.trim()).doubleValue();
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        if (token.startsWith("#")) {
          // The six hex digits after # form one RGB integer, so #ff8000 gives red 255, green 128,
          // blue 0.
          setColor(new Color(Integer.valueOf(token.substring(1,7),16).intValue()));
        }
	if (token.startsWith("&")) {
	  type = Integer.valueOf(token.substring(1)).intValue();
	  // Negative types are clamped to 0, the value that toString leaves unwritten.
	  if (type < 0)	type = 0;
	}
      }
    } catch (NumberFormatException e) {
      System.out.println(block);
      throw new IllegalFormatException("Format error in NODE Block.");
    }

  }

  /**
   *  GUI editor with no label
   */
  public Unit(Glycan g, double x, double y) {
    glycan = g;
    this.x = x;
    this.y = y;
  }

  public Unit(Glycan glycan, double x, double y, String label) {
    this(glycan, x, y);

    setLabel(label);
  }

  public void setLabel(String label) {
    // Spaces become underscores so the label stays a single token when the line is split on
    // whitespace.
    this.label = label.replace(' ', '_');
  }

  public String getLabel() {
    return label;
  }

  public void setSize(java.awt.Dimension d) {
    if (label.length() == 0) {
      width = height = 0;
    } else {
      width = d.width;
      height = d.height;
    }
  }

  public Dimension size() {
    return new Dimension(width, height);
  }

  public void makeConnection(Connection e) {
    // Edges that do not include this unit are ignored, so the list only holds edges that touch it.
    if (e.hasUnit(this))  connections.addElement(e);
  }

  public void breakConnection(Connection e) {
    if (e.hasUnit(this))  connections.removeElement(e);
  }

  public int numConnection() {
    return connections.size();
  }

  public Connection getConnection(int i) {
    return (Connection)connections.elementAt(i);
  }

  /**
   * Check if this unit and argument unit are connected 
   */
  public boolean isConnect(Unit unit) {
    for (int i = 0; i < connections.size(); i++) {
      if (((Connection) connections.elementAt(i)).pairUnit(this) == unit)  return true;
    }
    return false;
  }

  public void setRecalc(boolean flag) {
    recalc = flag;
  }

  public void setGlycan(Glycan g) {
    glycan = g;
  }

  public Glycan getGlycan() {
    return glycan;
  }

  public Dimension getCoordinate() {
    // displayX and displayY already hold the glycan origin plus the unit's offset.
    return new Dimension(displayX, displayY);
  }
  
  public void selectLeft(EditMode editmode) {
    select(editmode);
    for (int i = 0; i < connections.size(); i++) {
      Unit u = ((Connection) connections.elementAt(i)).pairUnit(this);
      // Only neighbours strictly to the left are followed, so each step lowers displayX and the
      // recursion cannot return to a unit already passed.
      if (displayX > u.displayX) {
        ((Connection) connections.elementAt(i)).select(editmode);
        u.selectLeft(editmode);
      }
    }
  }

  public int DX(int size) {
    if (recalc)  recalcCoordinate(size);
    return displayX;
  }

  public int DY(int size) {
    if (recalc)  recalcCoordinate(size);
    return displayY;
  }

  private void recalcCoordinate(int size) {
    Dimension c = glycan.getCoordinate();
    // With origin (100, 200), x 1.5, y 2 and size 40, the result is displayX 160 and displayY 120;
    // y grows upward on screen.
    displayX = c.width + (int) (x * size);
    displayY = c.height - (int) (y * size);
    recalc = false;
  }

  public void moveInternal(int dx, int dy, int size) {
    // Pixel deltas are divided by size, so dx 20 at size 40 adds 0.5; a positive dy raises y and
    // moves the unit up on screen.
    x += (double) dx / size;
    y += (double) dy / size;
    recalc = true;
  }

  public void moveTo(int targetDisplayX, int targetDisplayY, int size) {
    Dimension origin = glycan.get0point();
    // Inverse of recalcCoordinate: with origin (100, 200), size 40 and target (160, 120), x
    // becomes 1.5 and y becomes 2.
    x = (double) (targetDisplayX - origin.width) / size;
    y = (double) (origin.height - targetDisplayY) / size;
    recalc = true;
  }
  
  public void move(int dx, int dy) {
    // Only the display coordinates change; the next recalculation rebuilds them from x and y.
    displayX += dx;
    displayY -= dy;
  }

  public void resize(double cx, double cy, double xp, double yp) {
     // Scales about the centre (cx, cy): x 3, cx 1 and xp 2 give 5.
     x = ((x - cx) * xp) + cx;
     y = ((y - cy) * yp) + cy;
     recalc = true;
  }

  /**
   * Check if this unit is parental or any doward of
   * the given unit.
   */
  public int hasChild(Unit unit) {
    return hasChild(unit, new Vector());
  }

  private int hasChild(Unit unit, Vector visited) {
    // Returns the hop count to unit (1 when directly connected), or -1 when it is not reached.
    // Units already walked through are in visited and are not entered again.
    int ret = -1;

    if (isConnect(unit)) {
      return 1;
    }
    visited.addElement(this);
    
    for (int i = 0; i < connections.size(); i++) {
      Unit u = ((Connection) connections.elementAt(i)).pairUnit(this);
      if (visited.contains(u)) { continue; }
      ret = u.hasChild(unit, visited);
      if (ret > 0) { return ret+1; }
    }

    return ret;
  }

  /* Structure File Format */
  public String toString() {
    return toString(0, false, 1);
  }

  public String toString(int no) {
    return toString(no, false, 1);
  }

  public String toString(boolean noOffset, int resolusion) {
    return toString(0, noOffset, resolusion);
  }

  public String toString(int no, boolean noOffset, int resolusion) {
    String color = "";
    String str = "";
    
    double x = this.x;
    double y = this.y;

    if (noOffset) {
      // Adds this glycan's offset from its parent, in units of resolusion, so the written position
      // is relative to the parent.
      x += (double) (getGlycan().getCoordinate().width - getGlycan().getParent().getCoordinate().width) / resolusion;
      y += (double) (getGlycan().getParent().getCoordinate().height - getGlycan().getCoordinate().height) / resolusion;
    }

    Color col = getColor();
    if (col != null) {
      color = " #" + DEBTutil.printf(Integer.toHexString(col.getRed()), "2", '0')
      + DEBTutil.printf(Integer.toHexString(col.getGreen()), "2", '0')
      + DEBTutil.printf(Integer.toHexString(col.getBlue()), "2", '0');
    }

    // The type column is written only with noOffset, and only when it is not the default 0.
    if (noOffset && type != 0) {
      str = new StringBuffer().append(" &").append(type).toString();
    }

    return
    "            "
    + ((noOffset && isSelect() == true) ? DEBTutil.printf(-(glycan.getUnitNo(this)) - no, "-3")
       : DEBTutil.printf(glycan.getUnitNo(this) + no, "-3"))
    + " " + DEBTutil.printf(label.length() > 0 ? label : "*", "-7")
    + " " + DEBTutil.printf(x, "3.1")
    + " " + DEBTutil.printf(y, "3.1")
    + color
    + str;
  }


  /* for Preference */
  public Color getColor() { return col; }
  public void setColor(Color c) {
    col = c;
  }

}
