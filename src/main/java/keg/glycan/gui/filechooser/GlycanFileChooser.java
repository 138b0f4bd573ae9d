/*
 * A file chooser that shows a GlycanFileView preview beside the file list and offers a .kcf
 * filter; main opens it once as a standalone demo after DEBT.init.
 */
package keg.glycan.gui.filechooser;

import java.awt.Dimension;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import keg.glycan.DEBT;

public class GlycanFileChooser extends JFileChooser {
  

  public static void main(String args[]) {
    DEBT.init("GlycanDraw", "GlycanDraw.ini");
    
    JFrame frame=new JFrame();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    GlycanFileChooser fc = new GlycanFileChooser();
    fc.showOpenDialog(frame);
    fc.getSelectedFile();
    System.exit(1);      
  }
  
  public GlycanFileChooser() {
    GlycanFileView prev = new GlycanFileView(this);

    // プレビュー領域をセットする
    this.setAccessory(prev);

    // アクセプトすべき拡張子をセットする
    KCFFilter filter = new KCFFilter();
    this.addChoosableFileFilter(filter);

    //*********************** ここまでファイルオープン画面 **********************/
    Dimension size_v = prev.getPreferredSize();
    // Twice the preview's preferred size, e.g. 400x200 gives 800x400.
    this.setPreferredSize(new Dimension(size_v.width*2, size_v.height*2));    
  }
}
