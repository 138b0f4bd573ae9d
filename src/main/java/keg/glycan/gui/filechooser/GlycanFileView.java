/*
 * Preview panel that follows the chooser's selected file. For files that KegFrame.checkKCFFileType
 * reports as type 2, it reads a Reaction, picks a display scale so the structure fits inside the
 * margins, and centres it on one shared GlycanCanvas. paint then draws that canvas, a text message
 * for other types, or plain white when no file is set.
 */
package keg.glycan.gui.filechooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.border.BevelBorder;

import keg.KegFrame;
import keg.glycan.Reaction;
import keg.glycan.gui.GlycanCanvas;
import keg.glycan.gui.GlycanPanel;

public class GlycanFileView extends JComponent implements PropertyChangeListener {
  /**
   * Margin on each side, so the 400x200 panel leaves a 360x160 area for the structure.
   */
  private final int MARGE = 20;
  
  File file;
  GlycanCanvas c;
  private int type;
  
  GlycanFileView(GlycanFileChooser gfc) {
    setPreferredSize(new Dimension(400, 200));
    gfc.addPropertyChangeListener(this);

    setBorder(new BevelBorder(BevelBorder.LOWERED));
    
    // One canvas is reused for every preview, and each readable file replaces its container.
    c = new GlycanCanvas();
  }
  
  public void propertyChange(PropertyChangeEvent e) {
    //ここでプレビューの仕方を決める
    String prop = e.getPropertyName();
    if ( JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop) ) {
      file = (File)e.getNewValue();
      // A null selection or a directory clears the preview to white.
      if ((file==null)||(file.isDirectory())) {
        file = null;
        repaint();
        return;
      }
      
      //ここでプレビューする
      if (isShowing()) {
        if (file != null) {
          if (file.isFile()) {
            type = KegFrame.checkKCFFileType(file);
            if (type==2) {
              Reaction cnt = GlycanPanel.readFile(null, file);
              if ((cnt != null) && (c != null)) {
                cnt.refine();
                c.setConteiner(cnt);
                Dimension size_v = getPreferredSize();
                int width_v  = size_v.width-(MARGE*2);
                int height_v = size_v.height-(MARGE*2);
                c.setDispScale(30);
                
                //分子のサイズを調べる
                Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
                Rectangle r = c.getBoundSize(g, cnt);
                cnt.moveInternal(-r.x, r.y, c.getDispscale());
                r = c.getBoundSize(g, cnt);
                int fix_width =r.width;
                int fix_height=r.height;
                double scl_w, scl_h;
                // Each side is shrunk only when too large, and the smaller factor wins; a 720x100
                // bound in a 360x160 area gives 0.5 and 1, so cmp 0.5 and scale round(15) - 2 =
                // 13, never below 1.
                if (fix_width > width_v ) { scl_w = (double)width_v  / (double)fix_width; }
                else                      { scl_w = 1; }
                if (fix_height > height_v){ scl_h = (double)height_v / (double)fix_height; }
                else                      { scl_h = 1; }
                double cmp = (scl_w<scl_h) ? scl_w : scl_h;
                int scale = (int)Math.round(30*cmp) - 2;
                scale = (scale<1) ? 1 : scale;
                c.setDispScale(scale);
                
                //ページサイズへスケーリング
                g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
                r = c.getBoundSize(g, cnt);
                r = c.getBoundSize(g, cnt);
                cnt.moveInternal(-r.x, r.y, c.getDispscale());
                r = c.getBoundSize(g, cnt);
                // Offsets that split the unused width and height evenly on both sides to centre
                // the structure.
                fix_width  =(size_v.width - r.width)/2;
                fix_height =(size_v.height - r.height)/2;
                cnt.moveInternal(fix_width, -fix_height, c.getDispscale());
                //スクリーンの設定
                g = new BufferedImage(size_v.width, size_v.height, BufferedImage.TYPE_INT_RGB).getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, width_v, height_v);
                c.setVirtualScreen(width_v , height_v);
              } else {
                // An unreadable file shows white, not the previous preview.
                file = null;
              }
            } 
          }
        }
        repaint();
      }
    }
  }
  
  public void paint(Graphics g) {
    // Everything is drawn to an off-screen image first, then copied in one step.
    Image   bufImg = createImage(getWidth(), getHeight());
    Graphics gOff  = bufImg.getGraphics();

    gOff.setColor(Color.white);
    gOff.fillRect(0, 0, getWidth(), getHeight());
    
    if (file != null) {
      // A file of another type shows a message instead of a drawing.
      if (type!=2) {
        gOff.setColor(Color.black);
        gOff.drawString("This is Compound File ?", 10, MARGE+10);
      }
      else{
        if (c != null) {
          c.painting(gOff);
        }
      }
    }
    g.drawImage(bufImg, 0, 0, this);
  }
}
