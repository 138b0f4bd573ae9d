/*
 * Builds a two-card preferences page for a compound drawing canvas. The parameter card holds font
 * choices, pixel and percent text fields and colour squares, all seeded from parent.canvas. The
 * atom card holds three editable text lists taken from the parent's atom templates. Tab buttons
 * call activateCB, which swaps the visible card and records it in mode, so Save writes whichever
 * card is showing: either the parameters, as a properties file in the working directory, or the
 * three atom lists through the parent. Ok calls setParam, which copies every field back onto the
 * canvas and templates and repaints, while open reloads the parameter fields from the canvas.
 */
package keg.compound.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import keg.common.gui.AlertDialog;
import keg.common.gui.ButtonActivatable;
import keg.common.gui.ColorButton;
import keg.common.gui.ColorPickDialog;
import keg.common.gui.GraphicButton;
import keg.common.tools.Jimi;
import keg.draw.util.IPrefPanel;
import keg.draw.util.PreferencesDialog;

public class CompoundPreferencesPanel extends JPanel implements ButtonActivatable, IPrefPanel {

    static final int BUTTON1 = 0x1;
    static final int BUTTON2 = 0x2;
    static final int BUTTON3 = 0x3;

    /**
     * Ids given to the two tab buttons and received back by activateCB. They also serve as the
     * values of mode, which decides what the Save button writes.
     */
    static final int TAB_PARAM = 0x0;
    static final int TAB_ATOM = 0x1;

    /**
     * Ids of the colour squares and of the picker dialogs they open. They lie well above the tab
     * ids, so one switch in activateCB and alertCB can tell a colour request from a tab switch.
     * NO_ACTION is given to label and spacer images that only display.
     */
    static final int COLOR_ATOM = 101;
    static final int COLOR_BOND = 104;
    static final int COLOR_BRACKET = 107;
    static final int COLOR_HIGHLIGHT = 108;
    static final int COLOR_FRAME = 109;
    static final int COLOR_BACKGROUND = 110;
    static final int NO_ACTION = -1;

    /**
     * Owning dialog: parent of the colour picker and of warning boxes, and hidden by Cancel.
     */
    PreferencesDialog frame;
    /**
     * At most one picker is kept open; activateCB disposes the previous one before creating a new
     * one.
     */
    ColorPickDialog colorPicker;
    Panel p_tab, p_card, p_button;
    /**
     * dummypanel1 is reused as a scratch row panel; each row gets a fresh Panel before being
     * added, so earlier rows are never overwritten.
     */
    Panel panel1, panel2, panel3, dummypanel1, dummypanel2;
    CompoundPanel parent;
    AlertDialog alertdialog;
    int id;
    /**
     * 0 while the parameter card shows, 1 while the atom card shows; kept in step with the visible
     * card by activateCB and read by action on Save.
     */
    int mode = 0x0;

    Label label;
    GraphicButton[] tabButton = new GraphicButton[2];
    GraphicButton graphicButton;
    Button b_save, b_cancel, b_ok;
    /**
     * Three images per button, one per button status; the tabs repeat their "_r" image in slots 1
     * and 2, and spacers repeat one image in all three.
     */
    Image[] tab_param_img = new Image[3], tab_atom_img = new Image[3],
            spacer_img = new Image[3];

    /**
     * Nineteen slots filled one by one in the constructor; label_img is replaced by a new array
     * before each label, so every button keeps its own image array.
     */
    GraphicButton[] labelButton = new GraphicButton[19];
    Image[] label_img;

    /**
     * font3 is monospace for the numeric fields; font2 is used for the Choice lists.
     */
    Font font1 = new Font("Helvetica", java.awt.Font.BOLD, 12),
            font2 = new Font("Helvetica", java.awt.Font.PLAIN, 12),
            font3 = new Font("Courier", java.awt.Font.PLAIN, 12);

    Color color;

    Choice atom_font, atom_size, atom_style,
            bracket_font, bracket_size, bracket_style;

    TextField fixed_length, bold_width,
            bond_spacing, margin_width, tolerance;


    ColorButton atom_color, bond_color, bracket_color,
                high_light, select_frame, background;

    TextArea text_atom, text_atom1, text_atom2;

    /**
     * Last colour chosen for each square. The value is passed as the starting colour to the picker
     * and replaced by alertCB, while Save and setParam read the square backgrounds instead.
     */
    Color c_atom, c_bond, c_bracket, c_highlight, c_frame, c_background;

    //コンストラクタ
    public CompoundPreferencesPanel(PreferencesDialog frame, CompoundPanel parent) {

        this.frame = frame;
        this.parent = parent;
        // Tabs go North, the card stack Center and the button row South.
        setLayout(new BorderLayout(0, 0));
 
        p_tab = new Panel();
        p_tab.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        p_tab.setBackground(new Color(0x88, 0x88, 0x88));

        // パラメータタブのオブジェクト生成
        try {
          // Tab images come from the class path through Jimi; if loading throws, a message is
          // printed and the button is still built with whatever slots were filled.
          tab_param_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/tab_param.gif"));
          tab_param_img[1] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/tab_param_r.gif"));
          tab_param_img[2] = tab_param_img[1];
        } catch (Exception e) {
          System.out.println("Can not find tab image of \"PARAMETER\".");
        }
        // Passing TAB_PARAM as this button's id is what makes activateCB receive 0 when it is
        // pressed.
        tabButton[0] = new GraphicButton(70, 20, tab_param_img, TAB_PARAM, this, true);
        p_tab.add(tabButton[0]);

        // ATOMタブのオブジェクト生成
        try {
          tab_atom_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/tab_atom.gif"));
          tab_atom_img[1] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/tab_atom_r.gif"));
          tab_atom_img[2] = tab_atom_img[1];
        } catch (Exception e) {
          System.out.println("Can not find tab image of \"ATOM\".");
        }
        tabButton[1] = new GraphicButton(42, 20, tab_atom_img, TAB_ATOM, this, true);
        p_tab.add(tabButton[1]);

        this.add("North", p_tab);

        p_card = new Panel();
        p_card.setLayout(new CardLayout());

        // パラメータパネル
        panel1 = new Panel();
        panel1.setBackground(new Color(0xdd, 0xdd, 0xdd));

        // One GridBagLayout and one shared constraints object serve the whole card; setConstraints
        // copies the constraints, so later gridwidth changes do not affect components already
        // placed.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill      = GridBagConstraints.NONE;
        constraints.gridheight = 1;
        constraints.weightx = 0.;
        constraints.weighty = 0.;
        constraints.anchor = GridBagConstraints.WEST;

        panel1.setLayout(layout);

        // スペーサ
        try {
          spacer_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/spacer.gif"));
          spacer_img[1] = spacer_img[0];
          spacer_img[2] = spacer_img[1];
        } catch (Exception e) {
          System.out.println("Can not find tab image of \"SPACER\".");
        }

        // LABELS : Atom
        constraints.gridwidth = 2;
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Atom.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[0] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        layout.setConstraints(labelButton[0], constraints);
        panel1.add(labelButton[0]);

        // スペーサ
        constraints.gridwidth = 1;
        // A 29x9 spacer fixed in status 2 indents the row that follows it; the pattern repeats
        // before every field row.
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        // REMAINDER ends the grid row after the Fixed length field and its "pixels" label.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-Fixed_length.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[1] = new GraphicButton(73, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[1]);
        fixed_length = new TextField(3);
        // The field starts with the canvas's current value; open() refills it the same way later.
        fixed_length.setText(Integer.toString(parent.canvas.fixed_length));
        fixed_length.setFont(font3);
        dummypanel1.add(fixed_length);
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-pixels.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[2] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[2]);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        // gridwidth 1 rather than REMAINDER leaves the row open, so the next spacer and the Bold
        // width field continue on the same grid row as these font controls.
        constraints.gridwidth = 1;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

        atom_font = new Choice();
        atom_font.addItem("Courier");
        atom_font.addItem("Helvetica");
        atom_font.addItem("TimesRoman");
        atom_font.select(parent.canvas.lFont.getName());
        atom_font.setFont(font2);
        dummypanel1.add(atom_font);

        atom_size = new Choice();
        atom_size.addItem("8");
        atom_size.addItem("9");
        atom_size.addItem("10");
        atom_size.addItem("12");
        atom_size.addItem("14");
        atom_size.addItem("16");
        atom_size.addItem("18");
        // A canvas size outside the seven presets is appended as an extra item so that select
        // finds it; for example, a 11-point font adds "11" as the eighth entry.
        int size = parent.canvas.lFont.getSize();
        String s = Integer.toString(size);
        if (size != 8 && size != 9 && size != 10 && size != 12
                && size != 14 && size != 16 && size != 18) {
            atom_size.addItem(s);
        }
        atom_size.select(s);
        atom_size.setFont(font2);
        dummypanel1.add(atom_size);

        atom_style = new Choice();
        atom_style.addItem("Plain");
        atom_style.addItem("Bold");
        atom_style.addItem("Italic");
        atom_style.addItem("Bold-Italic");
        int style = parent.canvas.lFont.getStyle();
        // select by index works because the items follow the Font style constants PLAIN 0, BOLD 1,
        // ITALIC 2 and BOLD|ITALIC 3.
        atom_style.select(style);
        atom_style.setFont(font2);
        dummypanel1.add(atom_style);

        c_atom = parent.canvas.labelC;
        // The square's background starts as the canvas label colour, and that background is what
        // Save and setParam read.
        atom_color = new ColorButton(16, 16, COLOR_ATOM, this, c_atom);
        dummypanel1.add(atom_color);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Bold_width.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[3] = new GraphicButton(64, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[3]);
        bold_width = new TextField(3);
        bold_width.setText(Integer.toString(parent.canvas.bold_width));
        bold_width.setFont(font3);
        dummypanel1.add(bold_width);
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-pixels.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[4] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[4]);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // LABELS : Bond
        constraints.gridwidth = 2;
        // Unlike the other headers, the Bond header shares a row panel with the bond colour
        // square, so both take the two-column span.
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Bond.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[5] = new GraphicButton(33, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[5]);
        c_bond = parent.canvas.foreC;
        bond_color = new ColorButton(16, 16, COLOR_BOND, this, c_bond);
        dummypanel1.add(bond_color);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Bond_spacing.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[6] = new GraphicButton(33, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[6]);
        bond_spacing = new TextField(3);
        // Bond spacing is held as a fraction on the canvas but shown as a whole percent, truncated
        // by the cast; 0.25 shows as "25".
        bond_spacing.setText(Integer.toString((int)(parent.canvas.bond_spacing*100)));
        bond_spacing.setFont(font3);
        dummypanel1.add(bond_spacing);
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-percent.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[7] = new GraphicButton(13, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[7]);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // LABELS : BRACKETS
        constraints.gridwidth = 2;
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-Bracket.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[8] = new GraphicButton(47, 16, label_img, NO_ACTION, this);
        layout.setConstraints(labelButton[8], constraints);
        panel1.add(labelButton[8]);

        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Margin_width.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[9] = new GraphicButton(78, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[9]);
        margin_width = new TextField(3);
        margin_width.setText(Integer.toString(parent.canvas.margin_width));
        margin_width.setFont(font3);
        dummypanel1.add(margin_width);
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-pixels.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[10] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[10]);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        // As with the atom font row, gridwidth 1 keeps the bracket font controls on the same grid
        // row as the Tolerance field that follows.
        constraints.gridwidth = 1;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

        bracket_font = new Choice();
        bracket_font.addItem("Courier");
        bracket_font.addItem("Helvetica");
        bracket_font.addItem("TimesRoman");
        bracket_font.select(parent.canvas.bFont.getName());
        bracket_font.setFont(font2);
        dummypanel1.add(bracket_font);

        bracket_size = new Choice();
        bracket_size.addItem("8");
        bracket_size.addItem("9");
        bracket_size.addItem("10");
        bracket_size.addItem("12");
        bracket_size.addItem("14");
        bracket_size.addItem("16");
        bracket_size.addItem("18");
        int bsize = parent.canvas.bFont.getSize();
        String b = Integer.toString(bsize);
        if (bsize != 8 && bsize != 9 && bsize != 10 && bsize != 12
                && bsize != 14 && bsize != 16 && bsize != 18) {
            bracket_size.addItem(b);
        }
        bracket_size.select(b);
        bracket_size.setFont(font2);
        dummypanel1.add(bracket_size);

        bracket_style = new Choice();
        bracket_style.addItem("Plain");
        bracket_style.addItem("Bold");
        bracket_style.addItem("Italic");
        bracket_style.addItem("Bold-Italic");
        int bstyle = parent.canvas.bFont.getStyle();
        bracket_style.select(bstyle);
        bracket_style.setFont(font2);
        dummypanel1.add(bracket_style);

        c_bracket = parent.canvas.bC;
        bracket_color = new ColorButton(16, 16, COLOR_BRACKET, this, c_bracket);
        dummypanel1.add(bracket_color);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);


        // スペーサ
        constraints.gridwidth = 1;
        graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
        layout.setConstraints(graphicButton, constraints);
        panel1.add(graphicButton);
        graphicButton.setStatus(2);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-Tolerance.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[11] = new GraphicButton(59, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[11]);
        tolerance = new TextField(3);
        tolerance.setText(Integer.toString(parent.canvas.tolerance));
        tolerance.setFont(font3);
        dummypanel1.add(tolerance);
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-pixels.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[12] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[12]);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // This row and the Background row below each take a full grid row of their own, with no
        // spacer in front.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-Selected_object.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[13] = new GraphicButton(91, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[13]);
        c_highlight = parent.canvas.highC;
        high_light = new ColorButton(16, 16, COLOR_HIGHLIGHT, this, c_highlight);
        dummypanel1.add(high_light);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/glycan/images/l-Background.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[15] = new GraphicButton(73, 16, label_img, NO_ACTION, this);
        dummypanel1.add(labelButton[15]);
        c_background = parent.canvas.backC;
        background = new ColorButton(16, 16, COLOR_BACKGROUND, this, c_background);
        dummypanel1.add(background);
        layout.setConstraints(dummypanel1, constraints);
        panel1.add(dummypanel1);

        // ATOM審査パネル
        panel2 = new Panel();
        panel2.setBackground(new Color(0xdd, 0xdd, 0xdd));
        panel2.setLayout(new GridLayout(1, 3, 0, 0));

        dummypanel1 = new Panel();
        dummypanel1.setLayout(new BorderLayout(5, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Atom.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[16] = new GraphicButton(34, 16, label_img, NO_ACTION, this);
        dummypanel1.add("North", labelButton[16]);
        // Columns 0 and 0 let the BorderLayout centre region decide the text area's size.
        dummypanel1.add("Center", text_atom = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
        Vector atomTemplate = parent.getAtomTemplate();
        StringBuffer buff = new StringBuffer(128);
        // Only entries from index 1 up to, but not including, the last three are shown; with 10
        // entries, elements 1 to 6 appear, and with four or fewer nothing is shown.
        for(int i = 1; i < atomTemplate.size()-3; i++) {
           buff.append((String)atomTemplate.elementAt(i));
           buff.append("\n");
        }
        text_atom.appendText(buff.toString());
        panel2.add(dummypanel1);

        dummypanel1 = new Panel();
        dummypanel1.setLayout(new BorderLayout(5, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Atom1.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[17] = new GraphicButton(40, 16, label_img, NO_ACTION, this);
        dummypanel1.add("North", labelButton[17]);
        dummypanel1.add("Center", text_atom1 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
        // The second and third lists are shown in full, one entry per line.
        atomTemplate = parent.getAtomTemplate1();
        buff = new StringBuffer(128);
        for(int i = 0; i < atomTemplate.size(); i++) {
           buff.append((String)atomTemplate.elementAt(i));
           buff.append("\n");
        }

        text_atom1.appendText(buff.toString());
        panel2.add(dummypanel1);
        
        dummypanel1 = new Panel();
        dummypanel1.setLayout(new BorderLayout(5, 5));
        label_img    = new Image[3];
        label_img[0] = Jimi.getImage(getClass().getClassLoader().getResourceAsStream("keg/compound/images/l-Atom2.gif"));
        label_img[1] = label_img[0];
        label_img[2] = label_img[0];
        labelButton[18] = new GraphicButton(42, 16, label_img, NO_ACTION, this);
        dummypanel1.add("North", labelButton[18]);
        dummypanel1.add("Center", text_atom2 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
        atomTemplate = parent.getAtomTemplate2();
        buff = new StringBuffer(128);
        for(int i = 0; i < atomTemplate.size(); i++) {
           buff.append((String)atomTemplate.elementAt(i));
           buff.append("\n");
        }
        text_atom2.appendText(buff.toString());
        panel2.add(dummypanel1);

        // The card names "param" and "atom" are the keys activateCB uses to switch cards.
        p_card.add("param", panel1);
        p_card.add("atom",  panel2);

        this.add("Center", p_card);

        p_button = new Panel();
        p_button.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        p_button.setBackground(Color.white);

        p_button.add(b_save   = new Button("Save parameters"));
        p_button.add(b_cancel = new Button("Cancel"));
        p_button.add(b_ok     = new Button("Ok"));
        this.add("South", p_button);

        resize(550, 400);
        // The page opens on the parameter tab, so tab 0 is marked selected and mode is set to 0 to
        // match.
        tabButton[0].setStatus(2);
        mode = 0;
        show();
        // lay out both cards once, then leave the parameter card visible
        ((CardLayout)p_card.getLayout()).show(p_card, "atom");
        panel2.layout();
        ((CardLayout)p_card.getLayout()).show(p_card, "param");
        panel1.layout();

    }

    //javaのイベントを捕まえる、ボタンを押した時動作等の処理
    public boolean action(Event e, Object arg) {
        // Every branch returns false, so under the AWT 1.0 event model the event is not treated as
        // consumed.
        boolean ret = false;
        String message = "";
        Properties properties = null;

        // Save writes only what the visible card holds, chosen by mode.
        if(e.target == b_save) {
            switch(mode) {
                case 0:
                    properties = new Properties();
                    // Each colour is stored as three decimal components of the square's
                    // background; pure red becomes "255", "0", "0".
                    properties.put("LABEL_COLOR_R", Integer.toString(atom_color.getBackground().getRed()));
                    properties.put("LABEL_COLOR_G", Integer.toString(atom_color.getBackground().getGreen()));
                    properties.put("LABEL_COLOR_B", Integer.toString(atom_color.getBackground().getBlue()));
                    properties.put("FORE_COLOR_R", Integer.toString(bond_color.getBackground().getRed()));
                    properties.put("FORE_COLOR_G", Integer.toString(bond_color.getBackground().getGreen()));
                    properties.put("FORE_COLOR_B", Integer.toString(bond_color.getBackground().getBlue()));
                    properties.put("BACK_COLOR_R", Integer.toString(background.getBackground().getRed()));
                    properties.put("BACK_COLOR_G", Integer.toString(background.getBackground().getGreen()));
                    properties.put("BACK_COLOR_B", Integer.toString(background.getBackground().getBlue()));
                    properties.put("HIGHLIGHT_R", Integer.toString(high_light.getBackground().getRed()));
                    properties.put("HIGHLIGHT_G", Integer.toString(high_light.getBackground().getGreen()));
                    properties.put("HIGHLIGHT_B", Integer.toString(high_light.getBackground().getBlue()));
                    properties.put("BRACKET_COLOR_R", Integer.toString(bracket_color.getBackground().getRed()));
                    properties.put("BRACKET_COLOR_G", Integer.toString(bracket_color.getBackground().getGreen()));
                    properties.put("BRACKET_COLOR_B", Integer.toString(bracket_color.getBackground().getBlue()));

                    Integer integer;

                      // Each number is parsed from its field, falls back to the canvas value if it
                      // is not an integer, and is replaced by a fixed default below 1. For
                      // example, bold width "abc" with a canvas value of 3 stores "3", while "0"
                      // stores "2".
                      try {
                          integer = new Integer(fixed_length.getText());
                      } catch (Exception ee) {
                        integer = new Integer(parent.canvas.fixed_length);
                      }
                      if (integer.intValue() < 1)
                        integer = new Integer(5);
                      properties.put("FIXED_LENGTH", integer.toString());

                      try {
                          integer = new Integer(bold_width.getText());
                      } catch (Exception ee) {
                        integer = new Integer(parent.canvas.bold_width);
                      }
                      if (integer.intValue() < 1)
                        integer = new Integer(2);
                      properties.put("BOLD_WIDTH", integer.toString());

                      try {
                          integer = new Integer(tolerance.getText());
                      } catch (Exception ee) {
                        integer = new Integer(parent.canvas.tolerance);
                      }
                      if (integer.intValue() < 1)
                        integer = new Integer(5);
                      properties.put("TOLERANCE", integer.toString());

                      // The percent text must be a whole number here, so "12.5" fails the parse
                      // and falls back to the canvas spacing times 100.
                      try {
                          integer = new Integer(bond_spacing.getText());
                      } catch (Exception ee) {
                        integer = new Integer((int) (parent.canvas.bond_spacing*100));
                      }
                      if (integer.intValue() < 1)
                        integer = new Integer(20);
                      properties.put("BOND_SPACING", integer.toString());

                      try {
                          integer = new Integer(margin_width.getText());
                      } catch (Exception ee) {
                        integer = new Integer(parent.canvas.margin_width);
                      }
                      if (integer.intValue() < 1)
                        integer = new Integer(5);
                      properties.put("MARGIN_WIDTH", integer.toString());

                      // Fonts and styles are stored as list indexes (0 Courier, 1 Helvetica, 2
                      // TimesRoman; style order as in the style list), while sizes are stored as
                      // their item text.
                      properties.put("LABEL_FONT", Integer.toString(atom_font.getSelectedIndex()));
                      properties.put("LABEL_SIZE", atom_size.getSelectedItem());
                      properties.put("LABEL_STYLE", Integer.toString(atom_style.getSelectedIndex()));
                      properties.put("BRACKET_FONT", Integer.toString(bracket_font.getSelectedIndex()));
                      properties.put("BRACKET_SIZE", bracket_size.getSelectedItem());
                      properties.put("BRACKET_STYLE", Integer.toString(bracket_style.getSelectedIndex()));
                      try {
                          FileOutputStream fo = null;
                          // The relative path resolves against the working directory. A missing
                          // file is created first; a file that cannot be written only sets the
                          // warning message, and nothing is written.
                          File file = new File("CompoundDraw.ini");

                          if(!file.exists()) {
                              file.createNewFile();
                          }

                          if(file.canWrite()) {
                              fo = new FileOutputStream(file);
                          } else {
                              message = "Cannot save INI file.";
                          }
                          if(fo != null) {
                              // The properties are written with the given header comment; any
                              // exception while creating, opening or writing the file replaces the
                              // message with the I/O warning.
                              properties.save(fo, "GlycanDraw parameters");
                              fo.close();
                          }
                      } catch (Exception e1) {
                          message = "I/O error occuerd. Cannot save INI file.";
                      }
                      // The warning box appears only when a message was set; its OK/Cancel answer
                      // is not read.
                      if(message.length()>0){
                          JOptionPane.showConfirmDialog(frame, message, "Warning", JOptionPane.OK_CANCEL_OPTION , JOptionPane.ERROR_MESSAGE);
                      }
                      break;
                  case 1:
                      // The parent saves the three lists and returns a message, where an empty
                      // string means no warning is shown.
                      message = parent.saveAtomTemplate(text_atom.getText(), text_atom1.getText(), text_atom2.getText());
                      if(message.length()>0){
                          JOptionPane.showConfirmDialog(frame, message, "Warning", JOptionPane.OK_CANCEL_OPTION , JOptionPane.ERROR_MESSAGE);
                      }
                      break;
              }
        } else if(e.target == b_cancel) {
            // Cancel only hides the dialog; edited fields keep their text until open() refills the
            // parameter fields.
            frame.hide();
        } else if(e.target == b_ok) {
            // Ok applies the values but leaves the dialog open.
            setParam();
        }
        return ret;
    }

    /**
     * Cases 0 and 1 match TAB_PARAM and TAB_ATOM, the ids given to the tab buttons. The card, the
     * tab states, the Save label and this.mode change together, so action() saves what the visible
     * card shows. Status 2 marks the selected tab and 0 the other, the same values the constructor
     * sets. The COLOR_ ids of the colour squares open the colour picker over the dialog.
     */
    public void activateCB(int mode) {
        switch (mode) {
        case 0:
            ((CardLayout)p_card.getLayout()).show(p_card, "param");
            tabButton[0].setStatus(2);
            tabButton[1].setStatus(0);
            b_save.setLabel("Save parameters");
            // The Save label changes length between the two cards, so the button row is laid out
            // again to fit it.
            p_button.layout();
            this.mode = mode;
            break;
        case 1:
            ((CardLayout)p_card.getLayout()).show(p_card, "atom");
            tabButton[0].setStatus(0);
            tabButton[1].setStatus(2);
            b_save.setLabel("Save ATOM list");
            p_button.layout();
            this.mode = mode;
            break;
        case COLOR_ATOM:
            // Disposing the old picker keeps only one open; the new one starts from the colour
            // last chosen for this square.
            if (colorPicker != null) colorPicker.dispose();
            colorPicker = new ColorPickDialog(frame, COLOR_ATOM, this, c_atom);
            break;
        case COLOR_BOND:
            if (colorPicker != null) colorPicker.dispose();
            colorPicker = new ColorPickDialog(frame, COLOR_BOND, this, c_bond);
            break;
        case COLOR_BRACKET:
            if (colorPicker != null) colorPicker.dispose();
            colorPicker = new ColorPickDialog(frame, COLOR_BRACKET, this, c_bracket);
            break;
        case COLOR_HIGHLIGHT:
            if (colorPicker != null) colorPicker.dispose();
            colorPicker = new ColorPickDialog(frame, COLOR_HIGHLIGHT, this, c_highlight);
            break;
        case COLOR_BACKGROUND:
            if (colorPicker != null) colorPicker.dispose();
            colorPicker = new ColorPickDialog(frame, COLOR_BACKGROUND, this, c_background);
            break;
        }
    }

    /**
     * Empty callbacks; mouseOut, keyDown and the trailing callbacks likewise do nothing, and
     * keyDown returns false so keys are not consumed.
     */
    public void mouseIn(int mode) {
        ;
    }
    public void mouseOut(int mode) {
        ;
    }
    public boolean keyDown(Event e, int code) {
        return false;
    }
    /**
     * num is a packed RGB value that new Color(int) splits into red bits 16-23, green bits 8-15
     * and blue bits 0-7; 0xFF8000 gives (255, 128, 0). Each case updates both the stored colour
     * and the square's background, then repaints the square.
     */
    public void alertCB(int mode, int num) {
        switch (mode) {
        case COLOR_ATOM:
            c_atom = new Color(num);
            atom_color.setBackground(c_atom);
            atom_color.repaint();
            break;
        case COLOR_BOND:
            c_bond = new Color(num);
            bond_color.setBackground(c_bond);
            bond_color.repaint();
            break;
        case COLOR_BRACKET:
            c_bracket = new Color(num);
            bracket_color.setBackground(c_bracket);
            bracket_color.repaint();
            break;
        case COLOR_HIGHLIGHT:
            c_highlight = new Color(num);
            high_light.setBackground(c_highlight);
            high_light.repaint();
            break;
        case COLOR_FRAME:
            c_frame = new Color(num);
            select_frame.setBackground(c_frame);
            select_frame.repaint();
            break;
        case COLOR_BACKGROUND:
            c_background = new Color(num);
            background.setBackground(c_background);
            background.repaint();
            break;
        }
    }

    /**
     * Applies the edited values to the canvas; the Ok button and the dialog's Apply both come here.
     */
    public void setParam() {
            // The style index is passed straight through as the Font style, and the size parse
            // cannot fail because every size item is integer text.
            parent.canvas.lFont = new Font(atom_font.getSelectedItem(),
                                             atom_style.getSelectedIndex(),
                                             Integer.parseInt(atom_size.getSelectedItem()));
            parent.canvas.labelC = atom_color.getBackground();
            // The superscript font uses two thirds of the label size with integer division: 12
            // gives 8, 14 gives 9 and 9 gives 6.
            parent.canvas.lFontSUP = new Font(atom_font.getSelectedItem(),
                                             atom_style.getSelectedIndex(),
                                             (Integer.parseInt(atom_size.getSelectedItem()))*2/3);
            parent.canvas.foreC = bond_color.getBackground();
            parent.canvas.bFont = new Font(bracket_font.getSelectedItem(),
                                             bracket_style.getSelectedIndex(),
                                             Integer.parseInt(bracket_size.getSelectedItem()));
            parent.canvas.bC = bracket_color.getBackground();
            // Both bracket colours on the canvas take the same square's colour.
            parent.canvas.blC = bracket_color.getBackground();
            parent.canvas.highC = high_light.getBackground();
            parent.canvas.backC = background.getBackground();
            // Each numeric field is parsed on its own; text that is not a number leaves that
            // canvas value unchanged, and no lower bound is applied here, unlike in Save.
            try {
                parent.canvas.fixed_length = Integer.parseInt(fixed_length.getText());
            } catch ( Exception e2) { }
            try {
                parent.canvas.bold_width = Integer.parseInt(bold_width.getText());
            } catch ( Exception e2) { }
            try {
                // Spacing is parsed as a decimal percent and stored as a fraction: "25" gives 0.25
                // and "12.5" gives 0.125.
                Double dd = new Double(bond_spacing.getText());
                parent.canvas.bond_spacing = dd/100.0;
            } catch ( Exception e2) { }
            try {
                parent.canvas.margin_width = Integer.parseInt(margin_width.getText());
            } catch ( Exception e2) { }
            try {
                parent.canvas.tolerance = Integer.parseInt(tolerance.getText());
            } catch ( Exception e2) { }
            // All three parent lists are replaced before the canvas's own template reset and the
            // repaint, which shows every applied value at once.
            parent.resetAtomTemplate(text_atom.getText());
            parent.resetAtomTemplate1(text_atom1.getText());
            parent.resetAtomTemplate2(text_atom2.getText());
            
            parent.canvas.resetAtomTemplate();
            parent.canvas.repaint();
    }

    /**
     * Reloads the parameter fields from the canvas.
     */
    public void open() {
        // Spacing is shown back as a truncated percent, the same way the constructor shows it.
        fixed_length.setText(Integer.toString(parent.canvas.fixed_length));
        bold_width.setText(Integer.toString(parent.canvas.bold_width));
        bond_spacing.setText(Integer.toString((int)(parent.canvas.bond_spacing*100)));
        margin_width.setText(Integer.toString(parent.canvas.margin_width));
        tolerance.setText(Integer.toString(parent.canvas.tolerance));
        atom_font.select(parent.canvas.lFont.getName());
        atom_size.select(Integer.toString(parent.canvas.lFont.getSize()));
        atom_style.select(parent.canvas.lFont.getStyle());
        bracket_font.select(parent.canvas.bFont.getName());
        bracket_size.select(Integer.toString(parent.canvas.bFont.getSize()));
        bracket_style.select(parent.canvas.bFont.getStyle());
        // Only the square backgrounds are reloaded; the c_ fields keep their last picked colours,
        // so the next picker opens from those rather than from the reloaded canvas colours.
        atom_color.setBackground(parent.canvas.labelC);
        bond_color.setBackground(parent.canvas.foreC);
        bracket_color.setBackground(parent.canvas.bC);
        high_light.setBackground(parent.canvas.highC);
        background.setBackground(parent.canvas.backC);
    }

    /**
     * The name this page reports through IPrefPanel.
     */
    public java.lang.String getTitle() {
        return "Compound";
    }

    /**
     * Empty callbacks; menuCB and changeCB return false.
     */
    public void valuechangeCB(int mode, Checkbox cb) {
        ;
    }
    public boolean menuCB(int mode) {
        return false;
    }
    public boolean changeCB(int mode) {
        return false;
    }
}
