/*
 * Shows a modal dialog for changing the label and colour of the units picked on a GlycanCanvas.
 * The static show discards any earlier dialog and builds a new one, which fills its symbol list
 * from the canvas's glycan templates and SymbolsPainter. The instance show then collects the
 * target units, loads the label and colour of one of them into the fields, places the dialog and
 * highlights the units. The colour lives in the sample label's background, while the colors Vector
 * behind colorCB gains or loses the OTHERS entry to match it. OK runs setParam, which writes the
 * label and colour back to every collected unit.
 */
package keg.glycan.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import keg.common.tools.ColorManager;
import keg.glycan.Unit;

/**
* ユニットプロパティやリアクションプロパティのダイアログ
* 変更できるプロパティはラベルと色
**/

public class UnitPreferenceDialog implements ActionListener{
  /**
   * Built once in the constructor and released by dispose when a newer dialog replaces this one.
   */
  private JDialog jd;                      //プロパティダイアログ
  private GlycanCanvas cc;          //プリファレンスを適用するグリカンキャンバスパネル
  private JButton jd_ok,jd_cancel;       //OKボタン・キャンセルボタン
  private JComboBox cb;                   //予め決められた選択リスト
  private JTextField nameL;               //ラベルの変更用テキスト
  private JLabel colorL;                  //色のサンプルパネル
  private JButton colorB;                 //色を選択するボタン
  /**
   * Emptied and refilled on each show(Point); setParam applies the chosen label and colour to
   * these entries.
   */
  private Vector units = new Vector();     //プロパティを適用するユニットリスト
  private JComboBox colorCB;              //色の選択リスト
  /**
   * colorCB is built from this Vector, and setColorOnPrefPanel and the popup listener add or drop
   * the OTHERS entry here directly.
   */
  Vector colors = new Vector();
  /**
   * Holds only the most recent dialog; the static show replaces it on each call.
   */
  private static UnitPreferenceDialog unitDialog;
  /**
   * Kept at index 0 of cb: show(Point) falls back to it when no label matches, and setParam turns
   * it into an empty label.
   */
  private static String _UNIT_NONE = "(none)"; //何も設定しない
  /**
   * A String entry put into colors only while the sample colour matches none of the preset
   * colours.
   */
  private static final String OTHERS = "Others";    //その他の色を選択した場合

  /**
  * 現在のフレームのプロパティダイアログを表示する．
  * @param p プロパティダイアログを表示する位置．
  * @param cc 表示するプロパティが所属するグリカンキャンバスパネル．
  **/
  public static void show(Point p, GlycanCanvas cc){
    // The old dialog is thrown away rather than reused, so each call rebuilds the symbol list from
    // the current templates.
    if (unitDialog != null){
      unitDialog.dispose();  // 前回表示したプロパティダイアログは破棄して、新しく生成する。
      unitDialog = null;
    }

    unitDialog = new UnitPreferenceDialog(cc);
    unitDialog.show(p);
  }

  /**
  * ダイアログを消去し，インスタンスを破棄する．
  **/
  private void dispose(){
    jd.dispose();
  }

  /**
  * ユニットプロパティの表示
  **/
  public void show(Point p){
    // Read before the units list is rebuilt; it chooses which unit's values the dialog shows
    // first.
    Unit current_unit = cc.editmode.unit;   //現在選択されているユニット

    //現在のプロパティを表示するユニットを検索する．
    units.removeAllElements(); //全てのユニットを削除し，カレントを付加
    // Only Unit entries of the selection are collected and other selected objects are skipped;
    // with nothing selected, the canvas's current unit is the single target.
    if(cc.editmode.selected.size() > 0){
      for (int i = 0; i < cc.editmode.selected.size(); i++){
        if (cc.editmode.selected.elementAt(i) instanceof Unit){
          units.addElement(cc.editmode.selected.elementAt(i));
        }
      }
    }
    else{ units.addElement(cc.editmode.unit); }

    //最後に選択されたユニットが存在している場合は，そのユニットの，そうで
    //ない場合にはunitsに追加された最初のユニットの情報をリストに示す．
    Unit unit = null;
    // The last selected unit wins, and the first collected unit is used only when there is none.
    if(current_unit != null)  { unit = current_unit; }
    else                      { unit = (Unit)units.elementAt(0); }

    //リストから表示すべきプロパティのユニットを選択する．
    String name = unit.getLabel();
    // Items are matched by toString, which for ComboLabel is the symbol name; a label such as
    // "Glc" picks its entry, and an unknown label leaves notM true.
    boolean notM = true;
    for (int i = 0; i < cb.getItemCount(); i++) {
      if (cb.getItemAt(i).toString().equals(name)) {
         cb.setSelectedIndex(i);
         notM = false; //表示すべきプロパティを実装する文字列が存在すればfalseとする．
         break;
       }
    }

    // Index 0 is the (none) entry, which shows that the label is not one of the listed symbols.
    if (notM) { cb.setSelectedIndex(0); }
    // Set after the combo selection because changing cb's selection fires actionPerformed, which
    // empties nameL.
    nameL.setText(name);
    // A unit without its own colour is shown in the canvas foreground colour.
    setColorOnPrefPanel(((unit.getColor()!=null)?unit.getColor() : cc.foreC));

    jd.pack();
    Dimension size = jd.getSize();
    // Keeps a minimum width of 250 pixels after pack.
    size.width  = (size.width < 250)  ? 250 : size.width;
    jd.setSize(size);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // The dialog opens 70 pixels right of p; if it would pass the right screen edge it moves to
    // the left of p, and if it passes the bottom it rises by the overflow, e.g. screen height
    // 1000, p.y 900, height 200 gives y = 800.
    Point point = new Point(p.x+70, p.y);
    if (screenSize.width  < point.x+size.width)  { point.x = p.x - size.width; }
    if (screenSize.height < point.y+size.height) { point.y -= (point.y+size.height)-screenSize.height; }
    jd.setLocation(point);

    for (int i = 0; i < units.size(); i++) {
      Unit u = (Unit)units.elementAt(i);
      // Marks each target unit as selected so the canvas shows which units the dialog will change.
      u.select();
    }
    cc.repaint();
    // The dialog is modal, so this call blocks until OK or Cancel hides it.
    jd.show();
  }

  /**
  * プロパティダイアログを作成する．
  **/
  private UnitPreferenceDialog(GlycanCanvas cc){
    this.cc = cc;
    if (jd == null){
      // Modal and owned by the parent's kegF frame.
      jd = new JDialog(this.cc.parentG.kegF, true);
      jd.setTitle("Unit Preferences Dialog");
      jd.getContentPane().setLayout(new BorderLayout(5,5));

      JPanel jp = new JPanel();
      // Three rows of label and control: typed label, symbol choice, colour.
      jp.setLayout(new GridLayout(3,2,2,5));

      //キーボードからの入力によるユニットの登録
      jp.add(new JLabel("Unit (Key Input):"));
      nameL = new JTextField();
      jp.add(nameL);

      //特殊記号を選択する部分（選択，ラベル，記号の３項目） -------------------
      jp.add(new JLabel("Unit (Choice):"));

      //記号を選択するためのコンボボックス
      cb = new JComboBox();
      // Pairs a symbol name with the icon SymbolsPainter draws for it; toString gives the name, so
      // matching and setParam work on names.
      class ComboLabel{

        String text = null;
        Icon icon = null;

        ComboLabel(String txt){
          text = txt;
          icon = SymbolsPainter.getSymbolIcon(text);
        }

        public String getText(){ return text; }

        public Icon getIcon() { return icon; }

        public String toString(){ return text; }
      }

      //コンボボックスをリスト形式で表示するための独自のレンダリング
      class MyCellRenderer extends JLabel implements ListCellRenderer {
        public Component getListCellRendererComponent(JList itemlist, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
          setBackground(Color.white);
          Dimension dmnsn = getPreferredSize();
          dmnsn.height = SymbolsPainter.getSymbolSize(null).height; //描かれる記号のサイズを最大に設定
          setPreferredSize(dmnsn);
          if(value instanceof String){
            String label = (String)value;
            setText(label);
            setIcon(null);
          }
          else{
            ComboLabel label = (ComboLabel)value;
            setText(label.getText());
            setIcon(label.getIcon());
          }
          return this;
        }
      }
      MyCellRenderer mcr = new MyCellRenderer();
      cb.setRenderer(mcr);
      cb.addActionListener(this); //記号が選択されれば，actionPerformedを実行する．

      //SymbolsPainterが描画可能なその他の標準記号をコンボボックスに登録
      ArrayList symbolL = SymbolsPainter.getSymboleList();
      //デフォルトの記号をコンボボックスに登録
      Vector v = this.cc.parentG.getGlycanTemplate();
      // Added first so that index 0 is always the (none) entry.
      cb.addItem(_UNIT_NONE);
      for (int i = 0; i < v.size(); i++) {
        String temp = ((String)v.elementAt(i)).trim();
        // Blank lines, "other" and names starting with "NODE" are left out of the list.
        if(temp.length() > 0 && !temp.equals("other") && !temp.startsWith("NODE")){
          cb.addItem(new ComboLabel(temp));
          // Each template name is removed from symbolL so the final loop adds only the symbols
          // that no template listed.
          symbolL.remove(temp);
        }
      }

      //各種ステップ記号等の表示(定義ファイル順）
      Vector v1 = this.cc.parentG.getGlycanTemplate1();
      for (int i = 0; i < v1.size(); i++) {
        String temp = ((String)v1.elementAt(i)).trim();
        if(temp.length() > 0){
          cb.addItem(new ComboLabel(temp));
          symbolL.remove(temp);
        }
      }

      //その他記号の表示（定義ファイル順）
      Vector v2 = this.cc.parentG.getGlycanTemplate2();
      for (int i = 0; i < v2.size(); i++) {
        String temp = ((String)v2.elementAt(i)).trim();
        if(temp.length() > 0){
          cb.addItem(new ComboLabel(temp));
          symbolL.remove(temp);
        }
      }

      //リストに未登録の記号を表示
      for (Iterator it=symbolL.iterator(); it.hasNext(); ) {
        String sb=(String)it.next();
        ComboLabel label = new ComboLabel(sb);
        cb.addItem(label);
      }
      jp.add(cb);

      //Color panel ---------------------------------------------------------
      jp.add(new JLabel("Color :"));

      JPanel colorPanel = new JPanel();
      colorPanel.setLayout(new BorderLayout());
      // Filled before colorCB is created, so the combo opens with the six preset colours.
      initColor();

      colorCB = new JComboBox(colors);
      ListRendererColor listRenderer = new ListRendererColor();
      colorCB.setRenderer(listRenderer);
      colorCB.addActionListener(this);
      // Opening the popup drops OTHERS and preselects the colour shown.
      colorCB.addPopupMenuListener (new MyPopupMenuListener());
      colorPanel.add(colorCB,BorderLayout.WEST);

      colorL = new JLabel("Color");
      colorL.setOpaque(true);
      colorPanel.add(colorL,BorderLayout.CENTER);

      colorB = new JButton("Choose a Color");
      colorB.addActionListener(this);
      colorPanel.add(colorB,BorderLayout.EAST);

      jp.add(colorPanel);

      jd.getContentPane().add(jp, BorderLayout.CENTER);

      JPanel jp2 = new JPanel();
      jp2.setLayout(new FlowLayout(FlowLayout.RIGHT));
      jd_ok = new JButton("OK");
      jd_ok.addActionListener(this);
      jd_cancel = new JButton("Canncel");
      jd_cancel.addActionListener(this);
      jp2.add(jd_cancel);
      jp2.add(jd_ok);
      jd.getContentPane().add(jp2,BorderLayout.SOUTH);
    }
  }

  //色の初期化
  private void initColor(){
    // The six preset colours, in the order colorCB lists them.
    colors.addElement(Color.red);
    colors.addElement(Color.blue);
    colors.addElement(Color.green);
    colors.addElement(Color.yellow);
    colors.addElement(Color.gray);
    colors.addElement(Color.black);
  }

  /**
  * サンプルとリストを表示する．
  * @param color ユニットに設定されている色．
  **/
  void setColorOnPrefPanel(Color color){
    // A null colour leaves the sample and the list as they are.
    if (color != null){
      colorL.setBackground(color);
      // The foreground matches the background, so the "Color" text does not show against the
      // sample.
      colorL.setForeground(color);
      boolean notM=true;
      // OTHERS is dropped before the search so it never appears twice and the cast below only
      // meets Color entries.
      colors.remove(OTHERS);
      for (int i = 0; i < colors.size(); i++) {
        Color c = (Color)colors.elementAt(i);
        if(color.equals(c)){
          colorCB.setSelectedItem(c);
          notM=false;
          break;
        }
      }

      // No preset matched, e.g. new Color(128,0,128): OTHERS is appended and selected. The event
      // this fires is ignored because OTHERS is not a Color.
      if(notM){
        colors.addElement(OTHERS);
        colorCB.setSelectedItem(OTHERS);
      }
    }
  }

  /**
  * 各種ボタンにコールバックを呼び出す．
  * @param e コールバックイベント
  **/
  public void actionPerformed(ActionEvent e){
    // The handler is chosen by the component that fired the event.
    Object s= e.getSource();
    if(s.equals(nameL)){
      String name = nameL.getText();
      cb.setSelectedIndex(0);
      nameL.setText(name);
    }
    else if(s.equals(cb)){ nameL.setText(""); }
    else if (s.equals(colorCB)){
      if(colorCB.getSelectedItem() instanceof Color){
        // A preset colour goes through ColorManager.check before it becomes the sample colour.
        setColorOnPrefPanel(ColorManager.check((Color)colorCB.getSelectedItem()));
      }
    }
    else if(s.equals(colorB)) { setColorOnPrefPanel(ColorManager.check(JColorChooser.showDialog(this.cc.parentG.kegF, "Choose a Color", colorL.getBackground()))); }//色の設定
    else if(s.equals(jd_cancel)) { jd.hide(); } //ダイアログの消去
    else if(s.equals(jd_ok)) { setParam(); jd.hide(); cc.repaint(); }   //プロパティ設定
    else if(s.equals(cb)){  //特殊記号が選択されたら選択はアクティブのまま入力ラベルに記号を設定
      nameL.setText(cb.getItemAt(cb.getSelectedIndex()).toString());
    }
    return;
  }

  /**
  * ダイアログからプリファレンスを取り込む．
  **/
  private void setParam() {
    // The sample label's background is the one place that holds the chosen colour.
    Color col = colorL.getBackground();
    String temp = nameL.getText();
    // Typed text takes priority; when it is empty the selected combo item is used, and (none)
    // gives an empty label.
    if (temp.equals("")) {
      temp = cb.getItemAt(cb.getSelectedIndex()).toString();
      if (temp.equals(_UNIT_NONE)) { temp = ""; }
    }
    for (int i = 0; i < units.size(); i++) {
      Unit un = (Unit)units.elementAt(i);
      cc.setUnitLabel(temp.trim(),0);

      // A colour equal to the canvas foreground is not written, so choosing it leaves the unit's
      // own colour unchanged.
      if (!col.equals(cc.foreC)){ //変更があれば変更を適用
        un.setColor(col);
      }
    }
  }

  /**
  * 色リストをリスト表示するためのレンダリング
  **/
  class ListRendererColor extends DefaultListCellRenderer{
    /**
     * Colours are listed by the name from ColorManager.c2s, and the OTHERS entry by its text.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
      if(value instanceof Color){
        Color newColor = (Color)value;
        setText( ColorManager.c2s(newColor) );
        setOpaque(false);
      }
      else{
        setText(value.toString());
        setOpaque(false);
      }
      return this;
    }
  }

  /**
  * 色選択リストが選択された時のコールバックを実装
  **/
  class MyPopupMenuListener implements PopupMenuListener{
    /**
     * Opening the list removes OTHERS so only the presets are offered, and the list selection
     * follows the current sample colour.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e){
      colors.remove(OTHERS);
      colorCB.setSelectedItem(colorL.getBackground());
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e){}

    public void popupMenuCanceled(PopupMenuEvent e){}

  }//end of private class MyPopupMenuListener

}
