/*
 * Keeps a list of chemical objects, each tagged with a category code held at the same index of a
 * parallel list, together with a separate list of brackets. Selection, registration, hit-testing
 * and rescaling calls are passed to every child that is a ChemConteiner, and most of them then
 * handle the brackets too. checkOverlapedBracket decides which glycans each bracket belongs to and
 * sets their S-groups. centering and moveInternal shift glycans and brackets together.
 */
package keg.glycan;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Vector;

/** 糖鎖とブラケットをまとめて保持するコンテナです.
 */
public class Reaction
    extends ChemConteiner {
  /**
   * Category codes are powers of two, but the isXxx tests compare with ==, so a combined code such
   * as Reactant|Product (3) matches none of them.
   */
  public static final int NoCategory = 0;
  public static final int Reactant = (1 << 0);
  public static final int Product = (1 << 1);

  /**
   * Integer category per object, with the same index as objects; addObject, delObject and
   * delAllObject change both lists together so they keep the same length and order.
   */
  private Vector position = new Vector();
  private Vector brackets = new Vector();
  private ChemConteiner parent = null;
  private String title = null;

  /**
   * Appends the object and its category at the same index; only a Glycan gets this reaction set as
   * its parent.
   */
  public void addObject(ChemObject obj, int category) {
    objects.addElement(obj);
    position.addElement(new Integer(category));
    if (obj instanceof Glycan) {
      ( (Glycan) obj).setParent(this);
    }
  }

  /**
   * Removes the object and its category at one shared index, so both lists stay aligned; an
   * unknown object changes nothing, and brackets are left as they are.
   */
  public void delObject(ChemObject obj) {
    int no = getObjectNo(obj);
    if (no < 0) {
      return;
    }
    objects.removeElementAt(no);
    position.removeElementAt(no);
  }

  /**
   * Vector.contains uses equals, so adding the same bracket twice keeps one entry.
   */
  public void addBracket(Bracket br) {
    if (brackets.contains(br)) {
      return;
    }
    brackets.addElement(br);
  }

  public void delBracket(Bracket br) {
    if (getBracketNo(br) < 0) {
      return;
    }
    brackets.removeElement(br);
  }

  public int bracketNum() {
    return brackets.size();
  }

  /**
   * Index here is zero-based and out-of-range values give null, unlike getBracketNo.
   */
  public Bracket getBracket(int index) {
    if (index >= 0 && index < brackets.size()) {
      return (Bracket) brackets.elementAt(index);
    }
    return null;
  }

  public void setParent(ChemConteiner parent) {
    this.parent = parent;
  }

  public ChemObject getParent() {
    return this.parent;
  }

  public void setTitle(String key) {
    title = key;
  }

  public String getTitle() {
    return title;
  }

  public int numNoCategory() {
    int sum = 0;
    for (int i = 0; i < position.size(); i++) {
      if (isNoCategory(i)) {
        sum++;
      }
    }
    return sum;
  }

  public int numReactant() {
    int sum = 0;
    for (int i = 0; i < position.size(); i++) {
      if (isReactant(i)) {
        sum++;
      }
    }
    return sum;
  }

  public int numProduct() {
    int sum = 0;
    for (int i = 0; i < position.size(); i++) {
      if (isProduct(i)) {
        sum++;
      }
    }
    return sum;
  }

  /**
   * Vector.elementAt throws ArrayIndexOutOfBoundsException when objno is not a valid object index.
   */
  public boolean isNoCategory(int objno) {
    return ( ( (Integer) position.elementAt(objno)).intValue() == NoCategory);
  }

  public boolean isReactant(int objno) {
    return ( ( (Integer) position.elementAt(objno)).intValue() == Reactant);
  }

  public boolean isProduct(int objno) {
    return ( ( (Integer) position.elementAt(objno)).intValue() == Product);
  }

  public int getCategory(int objno) {
    return ( (Integer) position.elementAt(objno)).intValue();
  }

  public void setCategory(int objno, int code) {
    position.setElementAt(new Integer(code), objno);
  }

  /**
   * If obj is not held, getObjectNo gives -1 and setElementAt throws
   * ArrayIndexOutOfBoundsException.
   */
  public void setCategory(ChemObject obj, int code) {
    setCategory(getObjectNo(obj), code);
  }

  public void setNoCategoryAll() {
    for (int i = 0; i < position.size(); i++) {
      setCategory(i, NoCategory);
    }
  }

  public int getObjectNo(ChemObject obj) {
    return objects.indexOf(obj);

  }

  /**
   * One-based position: the first bracket gives 1 and a bracket not in the list gives 0.
   */
  public int getBracketNo(Bracket bracket) {
    return brackets.indexOf(bracket) + 1;
  }

  public String toString() {
    return "undefine";
  }

  /**
   * Objects that are not containers are skipped; brackets get the same flag after all child
   * containers.
   */
  public void select(boolean flag) {
    int i, N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).select(flag);
      }
    }
    N = brackets.size();
    for (i = 0; i < N; i++) {
      ( (Bracket) brackets.elementAt(i)).select(flag);
    }
  }

  public void select() {
    select(true);
  }

  public void unselect() {
    select(false);
  }

  public void select_reverse() {
    int i, N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).select_reverse();
      }
    }
    N = brackets.size();
    for (i = 0; i < N; i++) {
      ( (Bracket) brackets.elementAt(i)).select_reverse();
    }
  }

  public void setLabelSize(java.awt.Graphics g, java.awt.Font f,
                           java.awt.Font fs, java.awt.Font fl, int size) {
    int i, N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof keg.glycan.Glycan) {
        ( (keg.glycan.Glycan) objects.elementAt(i)).setLabelSize(g, f, fs, fl,
            size);
      }
    }
  }

  /**
   * Children register themselves first, then each selected bracket is appended to em.selected in
   * list order.
   */
  public void register(EditMode em) {
    int i, N;
    N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).register(em);
      }
    }
    N = brackets.size();
    for (i = 0; i < N; i++) {
      if ( ( (Bracket) brackets.elementAt(i)).isSelect()) {
        em.selected.addElement(brackets.elementAt(i));
      }
    }
  }

  /**
   * A bracket is picked only when its whole box lies inside the rectangle: the start box runs from
   * control point (0,0) rightwards by size().width and upwards by size().height, and is then
   * widened to take in the eight points j = 1..2, k = 1..4; flag true toggles the selection, false
   * sets it.
   */
  public void selectItems(int x1, int y1, int x2, int y2, int dispscale,
                          EditMode em, boolean flag) {
    int i;
    int xmin, xmax, ymin, ymax;
    int N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).selectItems(x1, y1, x2, y2,
            dispscale, em, flag);
      }
    }
    N = brackets.size();
    Bracket br = null;
    int j, k;
    for (i = 0; i < N; i++) {
      if (brackets.elementAt(i) instanceof Bracket &&
          (br = (Bracket) brackets.elementAt(i)) != null) {
        xmin = br.DX(dispscale, 0, 0);
        xmax = br.DX(dispscale, 0, 0) + br.size().width;
        ymin = br.DY(dispscale, 0, 0) - br.size().height;
        ymax = br.DY(dispscale, 0, 0);
        for (j = 1; j <= 2; j++) {
          for (k = 1; k <= 4; k++) {
            if (br.DX(dispscale, j, k) < xmin) {
              xmin = br.DX(dispscale, j, k);
            }
            if (br.DX(dispscale, j, k) > xmax) {
              xmax = br.DX(dispscale, j, k);
            }
            if (br.DY(dispscale, j, k) < ymin) {
              ymin = br.DY(dispscale, j, k);
            }
            if (br.DY(dispscale, j, k) > ymax) {
              ymax = br.DY(dispscale, j, k);
            }
          }
        }
        if (xmin >= x1 && xmax <= x2 && ymin >= y1 && ymax <= y2) {
          if (flag) {
            ( (Bracket) brackets.elementAt(i)).select_reverse(em);
          }
          else {
            ( (Bracket) brackets.elementAt(i)).select(em);
          }
        }
      }
    }
  }

  /**
   * Each element of p is a Dimension whose width is x and height is y, forming the polygon's
   * vertices in order.
   */
  public void selectItems(java.util.Vector p, int dispscale, EditMode em,
                          boolean flag) {
    boolean flagsw;
    int i;
    int N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).selectItems(p, dispscale, em,
            flag);
      }
    }

    int[] x = new int[p.size()];
    int[] y = new int[p.size()];
    Dimension dimension;
    for (i = 0; i < p.size(); i++) {
      dimension = (Dimension) p.elementAt(i);
      x[i] = dimension.width;
      y[i] = dimension.height;
    }
    Polygon po = new Polygon(x, y, p.size());

    Bracket br;
    int j, k;
    N = brackets.size();
    for (i = 0; i < N; i++) {
      if (brackets.elementAt(i) instanceof Bracket) {
        br = (Bracket) brackets.elementAt(i);
        flagsw = true;
        // All eight bracket points must lie inside the polygon; the first point outside clears
        // flagsw and leaves both loops.
        for (j = 1; j <= 2; j++) {
          for (k = 1; k <= 4; k++) {
            if (po.inside(br.DX(dispscale, j, k), br.DY(dispscale, j, k)) ==
                false) {
              flagsw = false;
              break;
            }
          }
          if (flagsw == false) {
            break;
          }
        }
        if (flagsw) {
          if (flag) {
            ( (Bracket) brackets.elementAt(i)).select_reverse(em);
          }
          else {
            ( (Bracket) brackets.elementAt(i)).select(em);
          }
        }
      }
    }
  }

  public void selectAllItems(EditMode em) {
    int i, N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).selectAllItems(em);
      }
    }
    N = brackets.size();
    Bracket bracket;
    for (i = 0; i < N; i++) {
      if (brackets.elementAt(i) instanceof Bracket &&
          (bracket = (Bracket) brackets.elementAt(i)) != null) {
        bracket.selectAll(em);
      }
    }
  }

  /**
   * The index moves on only when a child's refine returns true; on false the same index is looked
   * at again. Objects that are not containers are stepped over.
   */
  public boolean refine() {
    int i = 0;
    while (i < objects.size()) {
      if ( (objects.elementAt(i) instanceof ChemConteiner) == false) {
        i++;
        continue;
      }
      if ( ( (ChemConteiner) objects.elementAt(i)).refine()) {
        i++;
      }
    }
    return true;
  }

  /**
   * Only child containers are rescaled; brackets are not touched here.
   */
  public void rescale(int dispscale) {
    int i;
    int N = objects.size();
    for (i = 0; i < N; i++) {
      if (objects.elementAt(i) instanceof ChemConteiner) {
        ( (ChemConteiner) objects.elementAt(i)).rescale(dispscale);
      }
    }
  }

  public Unit nearUnit(int x, int y, int dispscale, int radius) {
    return nearUnit(x, y, dispscale, radius,
                    null, false);
  }

  public Unit nearUnit(int x, int y, int dispscale, int radius, Unit omit) {
    return nearUnit(x, y, dispscale, radius, omit,
                    false);
  }

  public Unit nearUnit(int x, int y, int dispscale, int radius,
                       boolean ignoreFinger) {
    return nearUnit(x, y, dispscale, radius,
                    null, ignoreFinger);
  }

  public Unit nearUnit(int x, int y, int dispscale, int radius, Unit omit,
                       boolean ignoreFinger) {
    Unit unit = null;
    int i;
    int N = objects.size();
    // 後から追加したオブジェクトを優先して探す
    for (i = N - 1; i >= 0; i--) {
      if (objects.elementAt(i) instanceof ChemConteiner &&
          (unit = ( (ChemConteiner) objects.elementAt(i)).nearUnit(x, y,
          dispscale,
          radius, omit, ignoreFinger)) != null) {
        return unit;
      }
    }
    return null;
  }

  public Connection nearConnection(int x, int y, int dispscale, int radius) {
    Connection con = null;
    int i;
    int N = objects.size();
    // Like nearUnit, searches from the last-added object back and returns the first connection
    // found.
    for (i = N - 1; i >= 0; i--) {
      if (objects.elementAt(i) instanceof ChemConteiner &&
          (con = ( (ChemConteiner) objects.elementAt(i)).nearConnection(x, y,
          dispscale, radius)) != null) {
        return con;
      }
    }
    return null;
  }

  /* Interface of Bracket */
  public Bracket nearBracket(int x, int y, int dispscale, int radius) {
    Bracket nearbracket = null;
    int i;
    // Brackets are searched from first to last, so the earliest-added bracket within radius wins.
    for (i = 0; i < brackets.size(); i++) {
      if (brackets.elementAt(i) instanceof Bracket &&
          (nearbracket = ( (Bracket) brackets.elementAt(i)).nearBracket(x, y,
          dispscale, radius)) != null) {
        return nearbracket;
      }
    }
    return null;
  }

  public Bracket nearBracketLabel(int x, int y, int dispscale, int radius) {
    Bracket nearbracket = null;
    int i;
    for (i = 0; i < brackets.size(); i++) {
      if (brackets.elementAt(i) instanceof Bracket &&
          (nearbracket = ( (Bracket) brackets.elementAt(i)).
           nearBracketLabel(x, y, dispscale, radius)) != null) {
        return nearbracket;
      }
    }
    return null;
  }

  public ChemObject nearChemObject(int x, int y, int dispscale) {
    return null;
  }

  /**全ユニットの中央に原点を合わせます
   * @param dispscale 縮尺
   */
  public void centering(int dispscale) {
    // Bounds start at -1 and stay there when no Glycan has units, which gives an origin of (0,0)
    // when dispscale is above 2.
    int xmin = -1, xmax = -1, ymin = -1, ymax = -1, i, j;
    boolean firstUnit = true;
    Glycan g;
    Unit u;
    for (i = 0; i < objects.size(); i++) {
      if (objects.elementAt(i) instanceof Glycan) {
        g = (Glycan) objects.elementAt(i);
        for (j = 1; j <= g.getUnitNum(); j++) {
          u = g.getUnit(j);
          if (firstUnit) {
            xmin = xmax = u.DX(dispscale);
            ymin = ymax = u.DY(dispscale);
            firstUnit = false;
          } else {
            if (xmin > u.DX(dispscale)) {
              xmin = u.DX(dispscale);
            }
            if (xmax < u.DX(dispscale)) {
              xmax = u.DX(dispscale);
            }
            if (ymin > u.DY(dispscale)) {
              ymin = u.DY(dispscale);
            }
            if (ymax < u.DY(dispscale)) {
              ymax = u.DY(dispscale);
            }
          }
        }
      }
    }
    // Example with dispscale 20 and unit x from 10 to 60: the center is 35, (35 + 10) / 20 = 2, so
    // the origin x is 40, the multiple of 20 nearest to 35.
    Dimension d0;
    //原点を単位の大きさの整数倍にします
    d0 = new Dimension(
        (int) ( ( (xmax + xmin) / 2 + dispscale / 2) / dispscale) * dispscale,
        (int) ( ( (ymax + ymin) / 2 + dispscale / 2) / dispscale) * dispscale);
    // The same d0 is used for every glycan and every bracket, so their relative positions do not
    // change.
    for (i = 0; i < objects.size(); i++) {
      if (objects.elementAt(i) instanceof Glycan) {
        ( (Glycan) objects.elementAt(i)).reset0point(d0, dispscale);
      }
    }
    for (i = 0; i < brackets.size(); i++) {
      ( (Bracket) brackets.elementAt(i)).reset0point(d0, dispscale);
    }

  }

  public void autoSetCategory(int mode) {
  }

  public void autoSetCategory(Glycan ref, int mode) {

  }

  public int visibleY;
  public int visibleX;
  public int visibleHeight;
  public int visibleWidth;

  public void setVisibleY(int y) {
    visibleY = y;
  }

  public void setVisibleX(int x) {
    visibleX = x;
  }

  public void setVisibleHeight(int y) {
    visibleHeight = y;
  }

  public void setVisibleWidth(int x) {
    visibleWidth = x;
  }

  public void checkOverlapedBracket(boolean flag) {
    //BracketがGlycanと重なっているかどうかチェックする
    //flag がtrueの場合、Glycanの結合線がエレメントで切られた状態を修正する
    checkCrossingBondAndBracket();

    if (flag == true) {
      refine(); //Glycanの結合線がエレメントごとに切られたままになっている場合を修正する
    }
    checkBracketWhichHasNoCrossingBond();

  }

  public void checkOverlapedBracket() {
    checkOverlapedBracket(true);
  }

  /**配糖体結合を交差しているBracketだけにセットする
   * 交差している辺にSグループを定義する
   */
  private void checkCrossingBondAndBracket() {
    //すべてのBracketに対してGlycanと交差しているかどうかチェックする
    for (int i = 0; i < this.bracketNum(); i++) {
      Bracket br = getBracket(i);
      // Every pair of bracket and glycan is checked, so a glycan that does not cross one bracket
      // is removed from it even when it crosses another.
      for (int j = 0; j < this.objectNum(); j++) {
        // Only Glycan objects can cross a bracket; others are skipped.
        if ( (this.getObject(j) instanceof Glycan) == false) {
          continue;
        }
        Glycan g = (Glycan) this.getObject(j);
        // setSgroup is called with no bracket argument; the S-group is set on the glycan once any
        // bracket crosses its bonds.
        if (g.confirmeIntersectionOfBondsAndBracketLine(br)) {
          g.setSgroup();
        }
        else {
          //交差していない場合, このブラケットからIDをけす
          g.removeBracket(br);
        }
      }
    }
  }

  /** 枝のどこにも線をまたがない場合はSグループにセットしない
   */
  private void checkBracketWhichHasNoCrossingBond() {
    for (int i = 0; i < this.bracketNum(); i++) {
      Bracket br = getBracket(i);

      // Only brackets of type 1 are rebuilt here; brackets of other types keep their glycan and
      // S-group data.
      if (br.getType() != 1) {
        continue;
      }

      // The bracket's glycan and S-group are cleared before the scan so that they hold only what
      // this pass finds.
      br.clearGlycan();
      br.clearSgroup();
      for (int j = 0; j < this.objectNum(); j++) {
        if ( (this.getObject(j) instanceof Glycan) == false) {
          continue;
        }
        Glycan g = (Glycan) this.getObject(j);
        for (int k = 0; k < g.getUnitNum(); k++) {
          Unit u = g.getUnit(k + 1);
          // Units are numbered from 1, hence k + 1; the first unit inside the bracket decides for
          // that glycan.
          if (br.contains(u) == true) {
            Vector v = g.getUnitsList(u);
            if (v.size() > 0) {
              br.addGlycan(g);
              br.setSgroup(v);
            }
            // The break runs even when the list is empty, so each glycan is looked at through one
            // contained unit only and is added at most once.
            break;
          }
        }

      }
    }
  }

  /**
   * Union of the bounds of every Glycan; for example (0,0,10,10) and (20,5,10,10) give
   * (0,0,30,15).
   */
  public Rectangle getBound(int dispscale) {
    int xmin = Integer.MAX_VALUE;
    int xmax = Integer.MIN_VALUE;
    int ymin = Integer.MAX_VALUE;
    int ymax = Integer.MIN_VALUE;
    Rectangle r;
    Glycan g;
    int cnt = 0; //個数カウンタ
    for (int i = 0; i < this.objectNum(); i++) {
      if (getObject(i) instanceof Glycan) {
        cnt++;
        g = (Glycan) getObject(i);
        r = g.getBound(dispscale);
        xmin = Math.min(xmin, r.x);
        ymin = Math.min(ymin, r.y);
        xmax = Math.max(xmax, r.x + r.width);
        ymax = Math.max(ymax, r.y + r.height);

      }
    }
    // With no glycan the result is an empty Rectangle at (0,0), not one built from the MAX_VALUE
    // and MIN_VALUE starting bounds.
    if (cnt == 0) { //Glycanがない場合
      return new Rectangle();
    }
    else { //あった場合
      return new Rectangle(xmin, ymin, xmax - xmin, ymax - ymin);
    }
  }

  /** このリアクションが持つすべてのオブジェクトのLinucsデータを返します.
   * @return String LinucsデータのString表現
   */
  public String getLinucs(boolean brief) {
    // Each glycan's string is followed by a newline; a reaction with no glycans returns an empty
    // string.
    StringBuffer buf = new StringBuffer();
    Glycan glycan;
    for (int i = 0; i < this.objectNum(); i++) {
      if (getObject(i) instanceof Glycan) {
        glycan = (Glycan) getObject(i);
        buf.append(glycan.getLinucs(brief));
        buf.append('\n');
      }
    }
    return buf.toString();
  }

  /** 指定移動します.
   * @param x x軸移動ドット数
   * @param y y軸移動ドット数
   * @param dispscale 縮尺率
   */
  public void moveInternal(int x, int y, int dispscale) {
    // Only glycans and brackets move; any other object keeps its position.
    for (int i = 0; i < this.objectNum(); i++) {
      if (getObject(i) instanceof Glycan) {
        ( (Glycan) getObject(i)).moveInternal(x, y, dispscale);
      }
    }
//ブラケットも移動させる
    for (int i = 0; i < this.bracketNum(); i++) {
      getBracket(i).moveInternal(x, y, dispscale);
    }
  }

  /**すべてのオブジェクトを削除してリセットします
   */
  public void delAllObject(){
    // All three lists are emptied together; parent, title and the visible-area fields keep their
    // values.
    objects.removeAllElements();
    position.removeAllElements();
    brackets.removeAllElements();
  }
}
