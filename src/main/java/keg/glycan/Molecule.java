package keg.glycan;

import java.awt.Dimension;
import java.util.Vector;

import keg.compound.Atom;
import keg.compound.io.MDLSDDescriptor;

/**compoundパッケージのMoleculeのラッパークラスです.
 * @see keg.compound.Molecule
 */
public class Molecule extends Unit {
  /**
   * Wrapped molecule; its atoms and brackets are selected together with this unit.
   */
  keg.compound.Molecule mol;
  double dispscale;
  Vector brackets;
  /**
   * Atom x offsets from displayX; index i holds atom number i + 1. The length is fixed at
   * construction and is what getAtomNum returns.
   */
  int dx[];
  int dy[];

  @Override
  
  /**
   * このメソッドは使えません(原子レベルのクラスなので.
   */
  public void resize(double cx, double cy, double xp, double yp) {
  }

  /** 初期化を行います.
   */
  public Molecule() {
  }

  /** 初期化をします.
   * @param mol 分子情報
   * @param brackets カッコ情報
   * @param dispscale 表示倍率
   */
  public Molecule(keg.compound.Molecule mol, Vector brackets, double dispscale) {
    // Uses the molecule's own origin from get0point() as displayX/displayY.
    this(mol, brackets, dispscale, mol.get0point());
  }

  /** 初期化をします.<br>
   * 指定の原点を引数に指定します.
   * @param mol 分子情報
   * @param brackets カッコ情報
   * @param dispscale 表示倍率
   * @param dimension 0点
   */
  public Molecule(keg.compound.
                  Molecule mol, Vector brackets, double dispscale,
                  Dimension dimension) {
    this.mol = mol;
    this.brackets = brackets;
    this.dispscale = dispscale;
    int atomNum = mol.getAtomNum();
    dx = new int[atomNum];
    dy = new int[atomNum];
    displayX = dimension.width;
    displayY = dimension.height;

    // 仮の水素数をリセットして、計算しなおす
    mol.calcImplicitHydrogen();
    mol.decisideHydrogenDraw();

    int i;
    for (i = 0; i < atomNum; i++) {
      Atom at = mol.getAtom(i + 1);
      // Stored relative to the origin. For example, an atom drawn at x 120 with origin 100 is
      // stored as 20, and DX(i + 1) adds the origin back.
      dx[i] = at.DX(dispscale) - displayX;
      dy[i] = at.DY(dispscale) - displayY;
    }

    // Needs at least one atom, because dx[0] is read even when atomNum is 0.
    int xmin = dx[0];
    int xmax = dx[0];
    int ymin = dy[0];
    int ymax = dy[0];

    for (i = 1; i < atomNum; i++) {
      if (xmin > dx[i]) {
        xmin = dx[i];
      }
      if (xmax < dx[i]) {
        xmax = dx[i];
      }
      if (ymin > dy[i]) {
        ymin = dy[i];
      }
      if (ymax < dy[i]) {
        ymax = dy[i];
      }
    }
    int N = brackets.size();
    for (i = 0; i < N; i++) {
      java.awt.Rectangle rect;
      rect = ( (keg.compound.Bracket) brackets.elementAt(i)).
          getRect(dispscale);
      // Moves the bracket into the same origin-relative frame as dx/dy before it enlarges the
      // extent.
      rect.x -= displayX;
      rect.y -= displayY;
      // Pads the bracket 5 px on each side. For example, x 30 and width 40 become x 25 and width
      // 50.
      rect.x -= 5;
      rect.width += 10;

      if (xmin > rect.x) {
        xmin = rect.x;
      }
      if (xmax < rect.x + rect.width) {
        xmax = rect.x + rect.width;
      }
      if (ymin > rect.y) {
        ymin = rect.y;
      }
      if (ymax < rect.y + rect.height) {
        ymax = rect.y + rect.height;
      }
    }
    // Size of the box around all atoms and padded brackets. Only width and height are kept, not
    // where xmin or ymin lie.
    width = xmax - xmin;
    height = ymax - ymin;
  }

  /** BondのSelectableメソッドと同じです.
   * Unit, ChemConteinerから親への選択フラグの伝搬を受け取り、再び子ノードへ流しなす.
   * Atom と Bracket の選択フラグの操作も同時にします.
   * @param flag 選択フラグ
   * @see keg.compound.Selectable
   */
  public void select(boolean flag) {
    super.select(flag);
    mol.select(flag);
    int N = brackets.size();
    for (int i = 0; i < N; i++) {
      ( (keg.compound.Bracket) brackets.elementAt(i)).select(flag);
    }
  }

  /** BondのSelectableメソッドと同じです.
   * Unit, ChemConteinerから親への選択フラグの伝搬を受け取り、再び子ノードへ流しなす.
   * Atom と Bracket の選択フラグの操作も同時にします.
   * @param flag 選択フラグ
   * @param em 編集モード
   * @see keg.compound.Selectable
   */
  public void select(boolean flag, EditMode em) {
    super.select(flag, em);
    // Only super receives em; the atoms and brackets get the plain select(flag).
    mol.select(flag);
    int N = brackets.size();
    for (int i = 0; i < N; i++) {
      ( (keg.compound.Bracket) brackets.elementAt(i)).select(flag);
    }
  }

  /** BondのSelectableメソッドと同じです.
   */
  public void select_reverse() {
    super.select_reverse();
    mol.select_reverse();
    int N = brackets.size();
    for (int i = 0; i < N; i++) {
      ( (keg.compound.Bracket) brackets.elementAt(i)).select_reverse();
    }
  }

  /** BondのSelectableメソッドと同じです.
   */
  public void select_reverse(EditMode em) {
    super.select_reverse(em);
    mol.select_reverse();
    int N = brackets.size();
    for (int i = 0; i < N; i++) {
      ( (keg.compound.Bracket) brackets.elementAt(i)).select_reverse();
    }
  }

  /** 変数molを返します.
   * @return keg.compound.Molecule
   */
  public keg.compound.Molecule getMol() {
    return mol;
  }

  /** 変数bracketsの要素数を返します.
   * @return int
   */
  public int getBracketNum() {
    return brackets.size();
  }

  /** 指定したインデックスに対応したブラケットを返します.
   * @param index 指定したインデックス
   * @return Bracket
   */
  public keg.compound.Bracket getBracket(int index) {
    return (keg.compound.Bracket) brackets.elementAt(index);
  }

  /** 表示倍率を返します.
   * @return 表示倍率
   */
  public double getScale() {
    return dispscale;
  }

  /** 原子数を返します.
   * @see keg.compound.Molecule
   * @return 原子数
   */
  public int getAtomNum() {
    return dx.length;
  }

  /** 座標を (displayX, displayY)の形で返します.
   * @return 座標
   */
  public Dimension getCoordinate() {
    return new Dimension(displayX, displayY);
  }

  /** 指定した番号に対してのxを返します.
   * @param atom 原子番号
   * @return x
   */
  public int DX(int atom) {
    // Atom numbers are 1-based. 0 or a number above the atom count gives the origin itself; a
    // negative number throws.
    if (atom == 0 || atom > dx.length) {
      return displayX;
    }
    else {
      return dx[atom - 1] + displayX;
    }
  }

  /** 指定した番号に対してのyを返します.
   * @param atom 原子番号
   * @return y
   */
  public int DY(int atom) {
    if (atom == 0 || atom > dy.length) {
      return displayY;
    }
    else {
      return dy[atom - 1] + displayY;
    }
  }

  /** この分子に対して仮の水素数を計算します.<br>
   * @see keg.compound.Molecule
   */
  public void calcImplicitHydrogen() {
    int natom = mol.getAtomNum();
    int[] counter = new int[natom];
    for (int j = 0; j < natom; j++) {
      counter[j] = 0;
    }
    // The value getStyle(this) returns is taken as a 1-based atom number on this molecule. Values
    // of 0 or less are skipped, and values above natom throw.
    for (int i = 0; i < connections.size(); i++) {
      int c = ( (Connection) connections.elementAt(i)).getStyle(this);
      if (c > 0) {
        counter[c - 1]++;
      }
    }

    for (int j = 0; j < natom; j++) {
      Atom at = mol.getAtom(j + 1);
      // The connection count must be set before each atom recomputes its implicit hydrogens.
      at.setHydrogenCountOffset(counter[j]);
      at.calcImplicitHydrogen();
    }
  }

  /** 水素の表示判定をします.
   * @see keg.compound.Molecule
   */
  public void decisideHydrogenDraw() {
    int natom = mol.getAtomNum();
    for (int j = 0; j < natom; j++) {
      Atom at = mol.getAtom(j + 1);
      at.decisideHydrogenDraw();
    }
  }

  /** この分子をMolデータに変換します.
   * @return Vector 行ごとのVectorのVector VVV
   */
  public Vector toMolString() {
    // Wraps the molecule and all its brackets in a new compound Reaction, with no category, so the
    // MDL SD writer can fill vvv.
    Vector vvv = new Vector();
    keg.compound.Reaction react = new keg.compound.Reaction();
    react.addObject(mol, keg.compound.Reaction.NoCategory);
    for (int i = 0; i < brackets.size(); i++) {
      react.addBracket( (keg.compound.Bracket) brackets.elementAt(i));
    }

    try {
      MDLSDDescriptor mdlsd = new MDLSDDescriptor(vvv);
      mdlsd.describe(react);
    }
    catch (Exception ex) {
      // On failure the error is only printed, and vvv is returned holding whatever was written so
      // far.
      System.out.println(ex);
    }
    return vvv;
  }

  public int hitPoint = -1;
  public int hitPoint_old = -1;

}
