/*
 * Shows directories, so the user can still move between folders, and files whose name ends in
 * exactly ".kcf"; names without a dot are rejected.
 */
package keg.glycan.gui.filechooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
* ファイルセレクトボックスのフィルタ
**/
class KCFFilter extends FileFilter {
  
  public boolean accept(File f) {
    if (f.isDirectory()) { return true; }
    int i = f.getName().lastIndexOf(".");
    if (i < 0) {
      return false;
    }
    // Taken from the last dot, and the comparison is case-sensitive, so "a.kcf" passes while
    // "a.KCF" and "a.kcf.bak" fail.
    String ext = f.getName().substring(i);
    
    if (ext != null){
      if (ext.equals(".kcf")  )    { return true; }
      return false;
    }
    return false;
  }
  
  public String getDescription(){
    return "KCF File (*.kcf)";
  }
}
