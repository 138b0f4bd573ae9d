/*
 * Shows a text record in one shared, read-only AWT text area inside a Swing frame, which the
 * static show method creates on first use and then reuses. The window's size and position are read
 * from PropertiesManager when it is built and written back by hide. Releasing w with the meta key
 * held disposes the frame.
 */
package keg.common.tools;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

import keg.draw.util.PropertiesManager;

/**
 * KCFテキストそのものを表示するフレーム
 * 
 */
public class KCFFrame extends JFrame implements KeyListener
{
    private static String emptyGlycanKeyword = "\nNODE        0\n";;
    private static KCFFrame frame;
    private Container buffer_panel;
    private TextArea kcf_area;
    /**
     * Parses a decimal int and returns 0 for unparsable or missing text, so an absent property
     * reads as 0.
     */
    public static int s2i(String str){
        try{
            return Integer.valueOf(str).intValue();
        }catch(NumberFormatException e){
            return 0;
        }
    }

    private KCFFrame(){
        super();
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        buffer_panel = getContentPane();
        buffer_panel.setLayout(new BorderLayout());
        
        kcf_area = new TextArea();
        kcf_area.setFont(new Font("Courier",Font.PLAIN,12));
        kcf_area.setEditable(false);
        buffer_panel.add(kcf_area,BorderLayout.CENTER);
        kcf_area.addKeyListener(this);

        pack();
        int w,h;
        w=s2i(PropertiesManager.getProperties("KCFWindow_W"));
        h=s2i(PropertiesManager.getProperties("KCFWindow_H"));
        // A width or height that is 0 or missing falls back to 400 by 300; a missing x or y places
        // the window at 0.
        if(w==0){w=400;};
        if(h==0){h=300;};
        setSize(w,h);
        setLocation(
            s2i(PropertiesManager.getProperties("KCFWindow_X")),
            s2i(PropertiesManager.getProperties("KCFWindow_Y"))
        );
    }
    /**
     * Hide
     */
    public void hide() {
        Point location = getLocation();
        PropertiesManager.setProperties("KCFWindow_X",String.valueOf(location.x));
        PropertiesManager.setProperties("KCFWindow_Y",String.valueOf(location.y));
        Dimension size = getSize();
        PropertiesManager.setProperties("KCFWindow_W",String.valueOf(size.width));
        PropertiesManager.setProperties("KCFWindow_H",String.valueOf(size.height));
        super.hide();
    }
    public void keyTyped(KeyEvent e){
    }
    public void keyPressed(KeyEvent e){
    }
    public void keyReleased(KeyEvent e){
        char keyc = e.getKeyChar();
        if(e.isMetaDown()){
            switch(keyc){
            case 'w': this.dispose();break;
            }
        }
    }
    private void setText(String text){
        kcf_area.setText(text);
    }
    /**
     * Show
     * @param title タイトルバーの文字列
     * @param text テキスト
     * @param conectionOnly Trueのとき、フレームが表示中でなければ何もしない。
     */
    public static KCFFrame show(String title,String text,boolean conectionOnly){
        // With conectionOnly set, a missing or hidden frame yields null and nothing changes.
        // Otherwise the one frame is created if needed, retitled and refilled. Text containing
        // emptyGlycanKeyword is shown as an empty area, and toFront runs only when the frame was
        // not already showing.
        if(conectionOnly && (frame == null || !frame.isShowing())){
            return null;
        }else{
            if(frame == null){
                frame = new KCFFrame();
            }
            frame.setTitle("KegDraw/"+title+" text data");
            frame.setText(
                (text.indexOf(emptyGlycanKeyword)>-1)? "" : text
            );
            if(!frame.isShowing()){
                frame.show();
                frame.toFront();
            }
            return frame;
        }
    }
}
