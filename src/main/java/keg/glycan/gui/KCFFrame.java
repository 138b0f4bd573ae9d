/*
 * A text window that shows and edits the glycan of a GlycanPanel. Get Data copies the panel's
 * glycan into the text area. Put Data replaces the drawing with the text after an optional
 * confirmation, and Paste hands the text to pasteGlycan. The frame is built hidden and is sized
 * and placed from saved properties; closing it only hides it, so it keeps its text for the next
 * time it is shown.
 */
package keg.glycan.gui;

import java.awt.Button;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

import keg.draw.util.PropertiesManager;

public class KCFFrame extends Frame{
    Panel buffer_panel, kcf_panel, clip_panel;
    TextArea kcf_area, clipboard;
    Button button_get, button_put, button_clearkcf, button_paste;
    private GlycanPanel glycanP;
    /**
     * Parses a decimal int and returns 0 for anything that is not a number; Integer.valueOf also
     * throws NumberFormatException for null, so a missing property yields 0 too. For example "240"
     * gives 240 and "24px" gives 0.
     */
    public static int s2i(final String s) {
        try {
            return Integer.valueOf(s).intValue();
        }
        catch (final NumberFormatException e) {
            return 0;
        }
    }

    KCFFrame(GlycanPanel glycanP){

        super("KegDraw/Glycan text data");
        this.glycanP=glycanP;


                // Closing only hides the frame; the object and its text stay alive for later use.
                addWindowListener(new WindowAdapter()
                {
                    public void
                    windowClosing(WindowEvent e)
                    {
                            setVisible(false);
                    }
                });

        KCFFrameActionListener newKCFF_listener = new KCFFrameActionListener();

        buffer_panel=new Panel();
        add(buffer_panel);

        // A one-cell grid lets kcf_panel fill the whole frame.
        buffer_panel.setLayout(new GridLayout(1, 1, 3, 3));

        kcf_panel = new Panel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        kcf_panel.setLayout(gridbag);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // The buttons keep their natural size and sit left-aligned in a single row.
        c.gridheight = 1;  c.gridwidth = 1;
        c.weightx = 0;  c.weighty = 0;

        button_get = new Button("Get Data");
        button_get.addActionListener(newKCFF_listener);
        button_get.setFont(new Font("Helvetica", Font.BOLD, 12));
        gridbag.setConstraints(button_get, c);
        kcf_panel.add(button_get);

        button_put = new Button("Put Data");
        button_put.addActionListener(newKCFF_listener);
        button_put.setFont(new Font("Helvetica", Font.BOLD, 12));
        gridbag.setConstraints(button_put, c);
        kcf_panel.add(button_put);

        button_paste = new Button("Paste");
        button_paste.addActionListener(newKCFF_listener);
        button_paste.setFont(new Font("Helvetica", Font.BOLD, 12));
        // REMAINDER ends the button row after Paste, so the text area starts a new row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(button_paste, c);
        kcf_panel.add(button_paste);

            // The text area takes all spare space in both directions.
            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx=1;
            c.weighty=1;

            kcf_area = new TextArea();
            kcf_area.setFont(new Font("Courier", Font.PLAIN, 12));
            gridbag.setConstraints(kcf_area, c);
            kcf_panel.add(kcf_area);


            buffer_panel.add(kcf_panel);

            // A saved width or height that is 0 or unreadable falls back to 300 by 200; an unset
            // position becomes (0, 0) through s2i.
            int x_size = s2i(PropertiesManager.getProperties("KCFWindow_W"));
            if (x_size == 0) x_size = 300;
            int y_size = s2i(PropertiesManager.getProperties("KCFWindow_H"));
            if (y_size == 0) y_size = 200;

            this.setSize(x_size,y_size);
            this.setLocation(s2i(PropertiesManager.getProperties("KCFWindow_X")),s2i(PropertiesManager.getProperties("KCFWindow_Y")));

        // The frame is built hidden, and callers decide when to show it.
        this.setVisible(false);
    }

    public void clear(){
        kcf_area.setText("");
    }

    /** KCFフレームのアクションリスナー*/
    class KCFFrameActionListener implements ActionListener{
        public void actionPerformed(ActionEvent evt){

            if(evt.getSource()==button_get){//get data
                // Replaces the text with the panel's current glycan text.
                kcf_area.setText(glycanP.getGlycan());
            }
            else if(evt.getSource()==button_put){//.put data
              // Starts at 1, meaning Yes, so an empty drawing is replaced without asking.
              int selected=1;//yes

                if(glycanP.hasDrawnObject()){

                    // This option order makes index 1 mean Yes; closing the dialog returns -1, so
                    // the drawing is then left unchanged.
                    Object[] options = {"No", "Yes"};

         selected = JOptionPane.showOptionDialog(
            KCFFrame.this,
            "Do you replace the contents of drawing area?",
            "Do you replace the contents of drawing area?",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[1]);
                }

                //putdata

                if(selected==1)
                    glycanP.setGlycan(kcf_area.getText());

            }

            else if(evt.getSource()==button_paste){//paste data
                // Paste sends the text to pasteGlycan without any confirmation, unlike Put Data.
                glycanP.pasteGlycan(kcf_area.getText());
            }
        }
    }

}
