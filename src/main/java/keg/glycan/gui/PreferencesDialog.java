/*
 * Builds a modal AWT preferences window with three tab cards: drawing parameters, node template
 * lists and edge template lists. Every control is filled from the fields of parent.canvas and from
 * the parent's template vectors. Tab buttons and colour swatches report clicks through activateCB,
 * which swaps cards, records the active tab in mode, or opens a ColorPickDialog. Colour results
 * come back through alertCB under the same ids. Save writes only what the active tab shows, either
 * a properties file or the parent's template save methods. Ok copies every control back into
 * parent.canvas, rebuilds the templates, repaints and notifies the parent, while Cancel only
 * disposes.
 */
package keg.glycan.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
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

import keg.common.gui.AlertDialog;
import keg.common.gui.ButtonActivatable;
import keg.common.gui.ColorButton;
import keg.common.gui.ColorPickDialog;
import keg.common.gui.GraphicButton;
import keg.common.tools.Jimi;

/**
 *	<code>PreferencesDialog</code>s are used to 
 *  set parameters for the program. 
 *
 */
public class PreferencesDialog extends Dialog
							   implements ButtonActivatable {
	/**
	 * BUTTON1 is the value handed to every AlertDialog that action opens when a save reports an
	 * error message.
	 */
	static final int BUTTON1 = 1;
	static final int BUTTON2 = 2;
	static final int BUTTON3 = 3;
	/**
	 * Tab ids serve three purposes: they index tabButton, they are the ids the tab buttons report
	 * to activateCB, and they are the values held in mode.
	 */
	static final int TAB_PARAM = 0;	
	static final int TAB_NODE = 1;	
	static final int TAB_EDGE = 2;
	/**
	 * Colour ids start at 101 so they can never equal a tab id (0 to 2) or NO_ACTION in the single
	 * switch of activateCB. alertCB switches on the same ids to know which swatch a returned
	 * colour belongs to.
	 */
	static final int COLOR_NODE = 101; 
	static final int COLOR_NODE1 = 102;
	static final int COLOR_NODE2 = 103;
	static final int COLOR_EDGE = 104;
	static final int COLOR_EDGE1 = 105;
	static final int COLOR_EDGE2 = 106;			
	static final int COLOR_BRACKET = 107;
	static final int COLOR_HIGHLIGHT = 108;
	static final int COLOR_FRAME = 109;
	static final int COLOR_BACKGROUND = 110;
	static final int COLOR_GRID1 = 111;
	static final int COLOR_GRID2 = 112;				
	/**
	 * Given to decorative label and spacer buttons and to alert dialogs. No case in activateCB or
	 * alertCB matches -1, so callbacks carrying it fall through without effect.
	 */
	static final int NO_ACTION = -1;

	/**
	 * Owner frame, kept so alert dialogs raised from action can be parented to it.
	 */
	Frame frame;
	/**
	 * Holds at most one open colour picker; activateCB disposes the previous one before creating a
	 * new one.
	 */
	ColorPickDialog colorPicker;	
	Panel p_tab; 
	Panel p_card;
	Panel p_button; // Button panel
	Panel panel1;   // Parameters
	Panel panel2;   // Node templates
	Panel panel3;   // Edge templates
	/**
	 * dummypanel1 is rebuilt as a scratch row panel for each group of controls, so after the
	 * constructor it only refers to the last panel built.
	 */
	Panel dummypanel1, dummypanel2;
	/**
	 * Source of every initial value and target of Ok; its canvas fields are read and written
	 * directly.
	 */
	GlycanPanel parent;
	AlertDialog alertdialog;
	/**
	 * Echoed back to parent.alertCB when Ok closes the dialog, so the parent can tell which dialog
	 * finished.
	 */
	int id;
	/**
	 * Active tab (TAB_PARAM, TAB_NODE or TAB_EDGE). It decides what Save writes and is changed
	 * only by the tab cases of activateCB.
	 */
	int mode = TAB_PARAM;
	Label label;
	/**
	 * Indexed by the TAB_* constants.
	 */
	GraphicButton tabButton[] = new GraphicButton[3];
	/**
	 * Reused for every spacer, so only the last spacer stays referenced here.
	 */
	GraphicButton graphicButton;	// Spacer buttons	
	Button b_save;
	Button b_cancel;
	Button b_ok;		
	
	/**
	 * Three-slot image arrays for GraphicButton. For the tabs the third slot reuses the second
	 * image, and for the spacer all three slots hold one image.
	 */
	Image tab_param_img[] = new Image[3];
	Image tab_node_img[] = new Image[3];
	Image tab_edge_img[] = new Image[3];
	Image spacer_img[] = new Image[3];
	/**
	 * Each image label in the three cards is stored at its own fixed index.
	 */
	GraphicButton labelButton[] = new GraphicButton[26];
	/**
	 * Reallocated as a fresh three-slot array before each label, with all slots set to the same
	 * image.
	 */
	Image [] label_img;	
	/**
	 * font2 is used for the choices and plain labels, and font3 (monospaced) for the numeric text
	 * fields.
	 */
	Font font1 = new Font("Helvetica", Font.BOLD, 12);
	Font font2 = new Font("Helvetica", Font.PLAIN, 12);
	Font font3 = new Font("Courier", Font.PLAIN, 12);
	Color color;
	
	/**
	 * Font name, size and style choices for each text class: three node classes, three edge
	 * classes and the bracket. Their item order fixes the indexes that Save stores.
	 */
	Choice node_font;
	Choice node_size;
	Choice node_style;
	Choice node1_font;
	Choice node1_size;
	Choice node1_style;
	Choice node2_font;
	Choice node2_size;
	Choice node2_style;	
	Choice edge_font;
	Choice edge_size;
	Choice edge_style;
	Choice edge1_font;
	Choice edge1_size;
	Choice edge1_style;
	Choice edge2_font;
	Choice edge2_size;
	Choice edge2_style;
	Choice bracket_font;
	Choice bracket_size;
	Choice bracket_style;
	
	Choice bracket_thickness;
	/**
	 * The selected index of each grid choice is copied straight into canvas.grid_type or
	 * grid2_type on Ok.
	 */
	Choice grid_major;
	Choice grid_minor;
	
	/**
	 * Free-text integer fields. Save and Ok parse them differently: Save falls back to the canvas
	 * value and enforces a minimum, while Ok parses with no minimum.
	 */
	TextField grid_spacing;
	TextField fixed_length;	
	TextField blanch_width;
	TextField tolerance;

	/**
	 * The background of each ColorButton is the colour that Save writes and Ok applies, not the
	 * matching c_* field.
	 */
	ColorButton node_color;
	ColorButton node1_color;
	ColorButton node2_color;
	
	ColorButton edge_color;
	ColorButton edge1_color;
	ColorButton edge2_color;
	
	ColorButton bracket_color;
	ColorButton high_light;
	ColorButton select_frame;
	ColorButton background;
	ColorButton grid_major_color;
	ColorButton grid_minor_color;
	
	/**
	 * One line per template entry; Save and Ok hand the whole text back to the parent.
	 */
	TextArea text_node;
	TextArea text_node1;
	TextArea text_node2;
	TextArea text_edge;
	TextArea text_edge1;
	TextArea text_edge2;

	/**
	 * Colour last chosen for each swatch. It is passed to the picker as the starting colour and is
	 * updated in alertCB together with the swatch background.
	 */
	Color c_node;
	Color c_node1;
	Color c_node2;
	Color c_edge;
	Color c_edge1;
	Color c_edge2;
	Color c_bracket;
	Color c_highlight;
	Color c_frame;
	Color c_background;
	Color c_grid1;
	Color c_grid2;
	
	// Constructor	
	public PreferencesDialog(Frame f, int p_id, GlycanPanel g_panel) {
		// The second argument makes the dialog modal over f.
		super(f, true);
		id = p_id;
		frame = f;
		parent = g_panel;
		setTitle("Preferences");
		setLayout(new BorderLayout(0, 0));
		
		// Tabs of cards
		p_tab = new Panel();
		// A left-aligned FlowLayout with zero gaps so the tab images sit side by side without
		// space between them.
		p_tab.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		p_tab.setBackground(new Color(136, 136, 136));
		// Each tab's image pair comes from the classpath. A failed load is only printed, and the
		// tab button is still created with whatever slots were filled.
		try { 			
			// PARAMETERs	
		 	tab_param_img[0] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_param.gif"));
		 	tab_param_img[1] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_param_r.gif"));
		 	tab_param_img[2] = tab_param_img[1]; 
		}
		catch (Exception e) {
			System.out.println("Can not find tab image of \"PARAMETER\".");
		}
		// The tab id given here is what the button reports to activateCB when clicked.
		tabButton[0] = new GraphicButton(70 , 20, tab_param_img, TAB_PARAM, this, true);	
		p_tab.add(tabButton[0]);						

		try { 			
			// NODE
		 	tab_node_img[0] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_node.gif"));
		 	tab_node_img[1] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_node_r.gif"));
		 	tab_node_img[2] = tab_node_img[1];
		}
		catch (Exception e) {
			System.out.println("Can not find tab image of \"NODE\".");
		}
		tabButton[1] = new GraphicButton(41, 20, tab_node_img, TAB_NODE, this, true);	
		p_tab.add(tabButton[1]);						

		try { 
			// EDGE
		 	tab_edge_img[0] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_edge.gif"));
		 	tab_edge_img[1] = Jimi.getImage(getClass().getClassLoader().
		 		 getResourceAsStream("keg/glycan/images/tab_edge_r.gif"));
		 	tab_edge_img[2] = tab_edge_img[1];
		}
		catch (Exception e) {
			System.out.println("Can not find tab image of \"EDGE\".");
		}
		tabButton[2] = new GraphicButton(40, 20, tab_edge_img, TAB_EDGE, this, true);	
		p_tab.add(tabButton[2]);						
		add("North", p_tab);

		// Parameters(cards)
		p_card = new Panel();
		// Cards are registered further down as "param", "node" and "edge", the names activateCB
		// passes to show.
		p_card.setLayout(new CardLayout());
		
		panel1 = new Panel();
		panel1.setBackground(new Color(221, 221, 221));
		GridBagLayout gbag1 = new GridBagLayout();		
		GridBagConstraints gbc1 = new GridBagConstraints();		
		// gbc1 is shared by the whole parameter card. GridBagLayout.setConstraints stores a copy,
		// so later changes to gridwidth or anchor only affect components added after the change.
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.gridheight = 1;         
		gbc1.weightx = 0.0;
		gbc1.weighty = 0.0;
		gbc1.anchor = GridBagConstraints.WEST;		
		panel1.setLayout(gbag1);
			
		// One spacer image serves every spacer button in the parameter card; a failed load is only
		// printed.
		try { 
			// SPACER
			spacer_img[0] = Jimi.getImage(getClass().getClassLoader().
					getResourceAsStream("keg/glycan/images/spacer.gif"));
			spacer_img[1] = spacer_img[0];
			spacer_img[2] = spacer_img[1]; 		
		}
		catch (Exception e) {
			System.out.println("Can not find tab image of \"SPACER\".");
		}	

		// NODE//
		gbc1.gridwidth = 2;
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Node.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[0] = new GraphicButton(33, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[0], gbc1);
 		panel1.add(labelButton[0]);
	
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		// Each spacer is put into status 2, the same status given to the active tab button.
		graphicButton.setStatus(2);

 		// REMAINDER makes this component the last one in its row, so the next add starts a new
 		// row.
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 		getResourceAsStream("keg/glycan/images/l-Grid.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[1] = new GraphicButton(28, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[1], gbc1);
 		panel1.add(labelButton[1]);

 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);

 		// The node font, size, style and colour controls are packed into one right-aligned
 		// FlowLayout panel (1 px horizontal gap), so the whole group occupies a single grid cell.
 		gbc1.gridwidth = 1;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
	
		// NODE font
		node_font = new Choice();                        
		node_font.addItem("Courier");
		node_font.addItem("Helvetica");
		node_font.addItem("TimesRoman");
		// Preselects the entry whose text equals the name of the canvas label font.
		node_font.select(parent.canvas.lFont.getName());
		node_font.setFont(font2);
		dummypanel1.add(node_font);
	
		// NODE size
		node_size = new Choice();                        
		node_size.addItem("8");
		node_size.addItem("9");
		node_size.addItem("10");		
		node_size.addItem("12");
		node_size.addItem("14");
		node_size.addItem("16");		
		node_size.addItem("18");		
		// A size not in the fixed list is appended so it can still be selected. For example, with
		// size 11, "11" becomes the eighth item and is selected; with 12, the existing item is
		// chosen. Either way Save and Ok read back the current size unchanged.
		int lFontSize = parent.canvas.lFont.getSize();
		String sizeN = Integer.toString(lFontSize); 
		if ((lFontSize != 8) && (lFontSize != 9) && (lFontSize != 10) && (lFontSize != 12) &&
			(lFontSize != 14) && (lFontSize != 16) && (lFontSize != 18)) node_size.addItem(sizeN);
		node_size.select(sizeN);
		node_size.setFont(font2);
		dummypanel1.add(node_size);

		// NODE style
		node_style = new Choice();                        
		node_style.addItem("Plain");
		node_style.addItem("Bold");
		node_style.addItem("Italic");
		node_style.addItem("Bold-Italic");
		// The items follow Font.PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3, so the int style
		// selects the right entry directly and Ok can pass getSelectedIndex back as a Font style.
		int styleN = parent.canvas.lFont.getStyle();
		node_style.select(styleN);
		node_style.setFont(font2);
		dummypanel1.add(node_style);
		
		// NODE color
		c_node = parent.canvas.foreC;
		node_color = new ColorButton(16, 16, COLOR_NODE, this, c_node); 
		dummypanel1.add(node_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		 		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);		  

		// Grid type
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Major.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[2] = new GraphicButton(34, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[2]);
		
		grid_major = new Choice();                        
		grid_major.addItem("Line");
		grid_major.addItem("Dot");
		grid_major.addItem("Cross");
		grid_major.select(parent.canvas.grid_type);
		grid_major.setFont(font2);
		dummypanel1.add(grid_major);

		// Grid color
		c_grid1 = parent.canvas.gridC;
		grid_major_color = new ColorButton(16, 16, COLOR_GRID1, this, c_grid1); 
		dummypanel1.add(grid_major_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);

		// NODE1 //
 		gbc1.gridwidth = 1;
 		// The "1" label is anchored EAST so it sits against the controls to its right; the anchor
 		// goes back to WEST for the controls.
 		gbc1.anchor = GridBagConstraints.EAST;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-1.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[3] = new GraphicButton(8, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[3], gbc1);
 		panel1.add(labelButton[3]);
		
		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.WEST;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

		// NODE1 font
		node1_font = new Choice();                        
		node1_font.addItem("Courier");
		node1_font.addItem("Helvetica");
		node1_font.addItem("TimesRoman");
		// Node class 1 controls mirror the class 0 row but read lFont1 and fore1C.
		node1_font.select(parent.canvas.lFont1.getName());
		node1_font.setFont(font2);
		dummypanel1.add(node1_font);
		
		// NODE1 size
		node1_size = new Choice();                        
		node1_size.addItem("8");
		node1_size.addItem("9");
		node1_size.addItem("10");		
		node1_size.addItem("12");
		node1_size.addItem("14");
		node1_size.addItem("16");		
		node1_size.addItem("18");		
		int lFont1Size = parent.canvas.lFont1.getSize();
		String size1N = Integer.toString(lFont1Size); 
		if ((lFont1Size != 8) && (lFont1Size != 9) && (lFont1Size != 10) && (lFont1Size != 12) &&
			(lFont1Size != 14) && (lFont1Size != 16) && (lFont1Size != 18)) node1_size.addItem(size1N);
		node1_size.select(size1N);
		node1_size.setFont(font2);
		dummypanel1.add(node1_size);
		
		// NODE1 style
		node1_style = new Choice();                        
		node1_style.addItem("Plain");
		node1_style.addItem("Bold");
		node1_style.addItem("Italic");
		node1_style.addItem("Bold-Italic");
		int style1N = parent.canvas.lFont1.getStyle();
		node1_style.select(style1N);
		node1_style.setFont(font2);
		dummypanel1.add(node1_style);

		// NODE1 color
		c_node1 = parent.canvas.fore1C;
		node1_color = new ColorButton(16, 16, COLOR_NODE1, this, c_node1); 
		dummypanel1.add(node1_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);		

		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		 		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);		  

		// Grid type
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Minor.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[4] = new GraphicButton(34, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[4]);
		
		grid_minor = new Choice();                        
		grid_minor.addItem("Line");
		grid_minor.addItem("Dot");
		grid_minor.addItem("Cross");
		// The minor grid row repeats the major grid pattern using grid2_type and grid2C.
		grid_minor.select(parent.canvas.grid2_type);
		grid_minor.setFont(font2);
		dummypanel1.add(grid_minor);

		// Grid color
		c_grid2 = parent.canvas.grid2C;
		grid_minor_color = new ColorButton(16, 16, COLOR_GRID2, this, c_grid2); 
		dummypanel1.add(grid_minor_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
		
		// NODE2 //
 		gbc1.gridwidth = 1;
 		// Same EAST/WEST anchor switch as for the class 1 label, here for node class 2.
 		gbc1.anchor = GridBagConstraints.EAST;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-2.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[5] = new GraphicButton(10, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[5], gbc1);
 		panel1.add(labelButton[5]);
		
		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.WEST;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

		// NODE2 font
		node2_font = new Choice();                        
		node2_font.addItem("Courier");
		node2_font.addItem("Helvetica");
		node2_font.addItem("TimesRoman");
		node2_font.select(parent.canvas.lFont2.getName());
		node2_font.setFont(font2);
		dummypanel1.add(node2_font);
		
		// NODE2 size
		node2_size = new Choice();                        
		node2_size.addItem("8");
		node2_size.addItem("9");
		node2_size.addItem("10");		
		node2_size.addItem("12");
		node2_size.addItem("14");
		node2_size.addItem("16");		
		node2_size.addItem("18");		
		int lFont2Size = parent.canvas.lFont2.getSize();
		String size2N = Integer.toString(lFont2Size); 
		if ((lFont2Size != 8) && (lFont2Size != 9) && (lFont2Size != 10) && (lFont2Size != 12) &&
			(lFont2Size != 14) && (lFont2Size != 16) && (lFont2Size != 18)) node2_size.addItem(size2N);
		node2_size.select(size2N);
		node2_size.setFont(font2);
		dummypanel1.add(node2_size);
		
		// NODE2 style
		node2_style = new Choice();                        
		node2_style.addItem("Plain");
		node2_style.addItem("Bold");
		node2_style.addItem("Italic");
		node2_style.addItem("Bold-Italic");
		int style2N = parent.canvas.lFont2.getStyle();
		node2_style.select(style2N);
		node2_style.setFont(font2);
		dummypanel1.add(node2_style);

		// NODE2 color
		c_node2 = parent.canvas.fore2C;
		node2_color = new ColorButton(16, 16, COLOR_NODE2, this, c_node2); 
		dummypanel1.add(node2_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);		
 		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		  		
		// Grid spacing
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
 		
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Grid_spacing.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[6] = new GraphicButton(77, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[6]);

		// A three-column field showing the canvas grid spacing as a decimal integer.
		grid_spacing = new TextField(3);
		grid_spacing.setText( Integer.toString( parent.canvas.grid_spacing ) );
		grid_spacing.setFont(font3);
		dummypanel1.add(grid_spacing);

		// A plain AWT Label, unlike the image labels used elsewhere on this card.
		label = new Label("pixels");
		label.setFont(font2);
		dummypanel1.add(label);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);		

		
		// EDGE //
 		gbc1.gridwidth = 2;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Edge.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[7] = new GraphicButton(33, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[7], gbc1);
 		panel1.add(labelButton[7]);

		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
 		
		// Fixed length of lines
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));	 		
 		
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Fixed_length.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[8] = new GraphicButton(73, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[8]);

		fixed_length = new TextField(3);
		// Shows canvas.fixed_length; the label image loaded next follows the field as its unit.
		fixed_length.setText( Integer.toString( parent.canvas.fixed_length ) );
		fixed_length.setFont(font3);
		dummypanel1.add(fixed_length);

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-_grid.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[9] = new GraphicButton(23, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[9]);

		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);


		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);

		// EDGE0
 		gbc1.gridwidth = 1;
 		// The edge class 0 controls read lFontSUP for font, size and style and styleC for colour.
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
		
		// EDGE0 font
		edge_font = new Choice();                        
		edge_font.addItem("Courier");
		edge_font.addItem("Helvetica");
		edge_font.addItem("TimesRoman");
		edge_font.select(parent.canvas.lFontSUP.getName());
		edge_font.setFont(font2);
		dummypanel1.add(edge_font);

		// EDGE0 size
		edge_size = new Choice();                        
		edge_size.addItem("8");
		edge_size.addItem("9");
		edge_size.addItem("10");		
		edge_size.addItem("12");
		edge_size.addItem("14");
		edge_size.addItem("16");		
		edge_size.addItem("18");
		int lFontSupSize = parent.canvas.lFontSUP.getSize(); 
		String sizeSupN = Integer.toString(lFontSupSize);
		if ((lFontSupSize != 8) && (lFontSupSize != 9) && (lFontSupSize != 10) && (lFontSupSize != 12) &&
			(lFontSupSize != 14) && (lFontSupSize != 16) && (lFontSupSize != 18)) edge_size.addItem(sizeSupN);
		edge_size.select(sizeSupN);
		edge_size.setFont(font2);
		dummypanel1.add(edge_size);

		// EDGE0 style
		edge_style = new Choice();                        
		edge_style.addItem("Plain");
		edge_style.addItem("Bold");
		edge_style.addItem("Italic");
		edge_style.addItem("Bold-Italic");
		int styleSupN = parent.canvas.lFontSUP.getStyle();
		edge_style.select(styleSupN);
		edge_style.setFont(font2);
		dummypanel1.add(edge_style);

		// EDGE0 color
		c_edge = parent.canvas.styleC;
		edge_color = new ColorButton(16, 16, COLOR_EDGE, this, c_edge); 
		dummypanel1.add(edge_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		 		
		// Branch width	
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
 		
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 		 getResourceAsStream("keg/glycan/images/l-Branch_width.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[10] = new GraphicButton(79, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[10]);

		// Shows canvas.blanch_width beside the branch width label image; the field name is kept as
		// blanch_width throughout.
		blanch_width = new TextField(3);
		blanch_width.setText( Integer.toString( parent.canvas.blanch_width ) );
		blanch_width.setFont(font3);
		dummypanel1.add(blanch_width);

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-_grid.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[11] = new GraphicButton(23, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[11]);

		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);

		// EDGE1 //
 		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.EAST;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-1.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[12] = new GraphicButton(8, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[12], gbc1);
 		panel1.add(labelButton[12]);
		
		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.WEST;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));		

		// EDGE1 font
		edge1_font = new Choice();                        
		edge1_font.addItem("Courier");
		edge1_font.addItem("Helvetica");
		edge1_font.addItem("TimesRoman");
		// The edge class 1 controls read lFont1SUP and style1C.
		edge1_font.select(parent.canvas.lFont1SUP.getName());
		edge1_font.setFont(font2);
		dummypanel1.add(edge1_font);

		// EDGE1 size
		edge1_size = new Choice();                        
		edge1_size.addItem("8");
		edge1_size.addItem("9");
		edge1_size.addItem("10");		
		edge1_size.addItem("12");
		edge1_size.addItem("14");
		edge1_size.addItem("16");		
		edge1_size.addItem("18");
		int lFontSup1Size = parent.canvas.lFont1SUP.getSize(); 
		String sizeSup1N = Integer.toString(lFontSup1Size);
		if ((lFontSup1Size != 8) && (lFontSup1Size != 9) && (lFontSup1Size != 10) && (lFontSup1Size != 12) &&
			(lFontSup1Size != 14) && (lFontSup1Size != 16) && (lFontSup1Size != 18)) edge1_size.addItem(sizeSup1N);
		edge1_size.select(sizeSup1N);
		edge1_size.setFont(font2);
		dummypanel1.add(edge1_size);

		// EDGE1 style
		edge1_style = new Choice();                        
		edge1_style.addItem("Plain");
		edge1_style.addItem("Bold");
		edge1_style.addItem("Italic");
		edge1_style.addItem("Bold-Italic");
		int styleSup1N = parent.canvas.lFont1SUP.getStyle();
		edge1_style.select(styleSup1N);
		edge1_style.setFont(font2);
		dummypanel1.add(edge1_style);

		// EDGE1 color
		c_edge1 = parent.canvas.style1C;
		edge1_color = new ColorButton(16, 16, COLOR_EDGE1, this, c_edge1); 
		dummypanel1.add(edge1_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		 		
		// Tolerance
 		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));	 		
 		
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Tolerance.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[13] = new GraphicButton(59, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[13]);

		tolerance = new TextField(3);
		// Shows canvas.tolerance, followed by a pixels label image.
		tolerance.setText( Integer.toString( parent.canvas.tolerance ) );
		tolerance.setFont(font3);
		dummypanel1.add(tolerance);

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-pixels.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[14] = new GraphicButton(34, 16, label_img, NO_ACTION, this); 
 		dummypanel1.add(labelButton[14]);

		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);

		// EDGE2 //
 		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.EAST;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-2.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[15] = new GraphicButton(10, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[15], gbc1);
 		panel1.add(labelButton[15]);
		
		gbc1.gridwidth = 1;
 		gbc1.anchor = GridBagConstraints.WEST;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));		

		// EDGE2 font
		edge2_font = new Choice();                        
		edge2_font.addItem("Courier");
		edge2_font.addItem("Helvetica");
		edge2_font.addItem("TimesRoman");
		// The edge class 2 controls read lFont2SUP and style2C.
		edge2_font.select(parent.canvas.lFont2SUP.getName());
		edge2_font.setFont(font2);
		dummypanel1.add(edge2_font);

		// EDGE2 size
		edge2_size = new Choice();                        
		edge2_size.addItem("8");
		edge2_size.addItem("9");
		edge2_size.addItem("10");		
		edge2_size.addItem("12");
		edge2_size.addItem("14");
		edge2_size.addItem("16");		
		edge2_size.addItem("18");
		int lFontSup2Size = parent.canvas.lFont2SUP.getSize(); 
		String sizeSup2N = Integer.toString(lFontSup2Size);
		if ((lFontSup2Size != 8) && (lFontSup2Size != 9) && (lFontSup2Size != 10) && (lFontSup2Size != 12) &&
			(lFontSup2Size != 14) && (lFontSup2Size != 16) && (lFontSup2Size != 18)) edge2_size.addItem(sizeSup2N);
		edge2_size.select(sizeSup2N);
		edge2_size.setFont(font2);
		dummypanel1.add(edge2_size);
		
		// EDGE2 style
		edge2_style = new Choice();                        
		edge2_style.addItem("Plain");
		edge2_style.addItem("Bold");
		edge2_style.addItem("Italic");
		edge2_style.addItem("Bold-Italic");
		int styleSup2N = parent.canvas.lFont2SUP.getStyle();
		edge2_style.select(styleSup2N);
		edge2_style.setFont(font2);
		dummypanel1.add(edge2_style);
		
		// EDGE2 color
		c_edge2 = parent.canvas.style2C;
		edge2_color = new ColorButton(16, 16, COLOR_EDGE2, this, c_edge2); 
		dummypanel1.add(edge2_color);
		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
	
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false); 
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);
		
		// Highlight color	
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
 		
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Selected_object.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[16] = new GraphicButton(91, 16, label_img, NO_ACTION, this);
 		dummypanel1.add(labelButton[16]);

		// The highlight swatch starts from canvas.highC and ends the edge class 2 row.
		c_highlight = parent.canvas.highC;
		high_light = new ColorButton(16, 16, COLOR_HIGHLIGHT, this, c_highlight);
		dummypanel1.add(high_light);
 		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);

		// BRACKET //
 		gbc1.gridwidth = 2;
 		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Bracket.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[17] = new GraphicButton(47, 16, label_img, NO_ACTION, this); 
 		gbag1.setConstraints(labelButton[17], gbc1);
 		panel1.add(labelButton[17]);
 		
		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2); 		

		// Background color
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));

		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Background.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[19] = new GraphicButton(73, 16, label_img, NO_ACTION, this);
 		dummypanel1.add(labelButton[19]);

		c_background = parent.canvas.backC;
		background = new ColorButton(16, 16, COLOR_BACKGROUND, this, c_background);
		dummypanel1.add(background);
 		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);

 		// spacer
 		gbc1.gridwidth = 1;
 		graphicButton = new GraphicButton(29, 9, spacer_img, NO_ACTION, this, false);
 		gbag1.setConstraints(graphicButton, gbc1);
 		panel1.add(graphicButton);
		graphicButton.setStatus(2);		
		
		// Bracket property
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
 		dummypanel1 = new Panel();
 		dummypanel1.setLayout(new FlowLayout(FlowLayout.RIGHT, 1, 5));
 		
		bracket_font = new Choice();                        
		bracket_font.addItem("Courier");
		bracket_font.addItem("Helvetica");
		bracket_font.addItem("TimesRoman");
		bracket_font.select(parent.canvas.bFont.getName());
		bracket_font.setFont(font2);
		dummypanel1.add(bracket_font);
		
		// Bracket size
		bracket_size = new Choice();                        
		bracket_size.addItem("8");
		bracket_size.addItem("9");
		bracket_size.addItem("10");		
		bracket_size.addItem("12");
		bracket_size.addItem("14");
		bracket_size.addItem("16");		
		bracket_size.addItem("18");
		int bFontSize = parent.canvas.bFont.getSize(); 
		String bSize = Integer.toString(bFontSize);
		if ((bFontSize != 8) && (bFontSize != 9) && (bFontSize != 10) && (bFontSize != 12) &&
			(bFontSize != 14) && (bFontSize != 16) && (bFontSize != 18)) bracket_size.addItem(bSize);
		bracket_size.select(bSize);
		bracket_size.setFont(font2);
		dummypanel1.add(bracket_size);
		
		// Bracket style
		bracket_style = new Choice();                        
		bracket_style.addItem("Plain");
		bracket_style.addItem("Bold");
		bracket_style.addItem("Italic");
		bracket_style.addItem("Bold-Italic");
		int bStyle = parent.canvas.bFont.getStyle();
		bracket_style.select(bStyle);
		bracket_style.setFont(font2);
		dummypanel1.add(bracket_style);
		
		// Bracket color
		c_bracket = parent.canvas.bC;
		bracket_color = new ColorButton(16, 16, COLOR_BRACKET, this, c_bracket);
		dummypanel1.add(bracket_color);
 		gbag1.setConstraints(dummypanel1, gbc1);
 		panel1.add(dummypanel1);
				
		// Nodes 
		panel2 = new Panel();
		panel2.setBackground(new Color(221, 221, 221));
		// A one-row, three-column grid gives each node class an equal-width column.
		panel2.setLayout(new GridLayout(1, 3, 0, 0));
		
		// Panel of node class 0
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Node.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[20] = new GraphicButton(33, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[20]);
 		
 		// Rows and columns are 0, so the size comes entirely from the BorderLayout centre; only a
 		// vertical scroll bar is shown.
 		dummypanel1.add("Center", text_node = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector glycan_template = parent.getGlycanTemplate();
		StringBuffer sbuffer = new StringBuffer(128);
		// Skips the first entry and the last three. For example, a vector of size 10 shows indexes
		// 1 to 6, six lines. With fewer than five entries the loop does not run and the area stays
		// empty.
		for (int i=1; i<glycan_template.size()-3; i++) { 
			sbuffer.append((String)glycan_template.elementAt(i)); 
			sbuffer.append("\n");
		}
 		text_node.appendText(sbuffer.toString());
 		panel2.add(dummypanel1);

		// Panel of node class 1
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Node1.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[21] = new GraphicButton(38, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[21]);
 		
 		dummypanel1.add("Center", text_node1 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector glycan_template1 = parent.getGlycanTemplate1();
		StringBuffer sbuffer1 = new StringBuffer(128);
		// Unlike class 0, classes 1 and 2 show every entry of their vectors, one per line.
		for (int i=0; i<glycan_template1.size(); i++) { 
			sbuffer1.append((String)glycan_template1.elementAt(i)); 
			sbuffer1.append("\n");
		}
 		text_node1.appendText(sbuffer1.toString());
 		panel2.add(dummypanel1);
 		
		// Panel of node class 2
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Node2.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[22] = new GraphicButton(40, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[22]);
 		
 		dummypanel1.add("Center", text_node2 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector glycan_template2 = parent.getGlycanTemplate2();
		StringBuffer sbuffer2 = new StringBuffer(128);
		for (int i=0; i<glycan_template2.size(); i++) { 
			sbuffer2.append((String)glycan_template2.elementAt(i)); 
			sbuffer2.append("\n");
		}
 		text_node2.appendText(sbuffer2.toString());
 		panel2.add(dummypanel1);

		// Edges
		panel3 = new Panel();
		panel3.setBackground(new Color(221, 221, 221));
		// The edge card uses the same one-row, three-column layout as the node card.
		panel3.setLayout(new GridLayout(1, 3, 0, 0));
		
		// Panel of edge class 0
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Edge.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[23] = new GraphicButton(33, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[23]);
 		
 		dummypanel1.add("Center", text_edge = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector edge_template = parent.getEdgeTemplate();
		StringBuffer sbuffer3 = new StringBuffer(128);
		// Same window as the class 0 node list: the first entry and the last three are left out,
		// so size 8 shows indexes 1 to 4.
		for (int i=1; i<edge_template.size()-3; i++) { 
			sbuffer3.append((String)edge_template.elementAt(i)); 
			sbuffer3.append("\n");
		}
 		text_edge.appendText(sbuffer3.toString());
 		panel3.add(dummypanel1);

		// Panel of edge class 1
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Edge1.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[24] = new GraphicButton(37, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[24]);
 		
 		dummypanel1.add("Center", text_edge1 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector edge1_template = parent.getEdgeTemplate1();
		StringBuffer sbuffer4 = new StringBuffer(128);
		for (int i=0; i<edge1_template.size(); i++) { 
			sbuffer4.append((String)edge1_template.elementAt(i)); 
			sbuffer4.append("\n");
		}
 		text_edge1.appendText(sbuffer4.toString());
 		panel3.add(dummypanel1);
 		
		// Panel of edge class 2
		dummypanel1 = new Panel();
		dummypanel1.setLayout(new BorderLayout(5, 5));
	
		label_img = new Image[3];				 			
 		label_img[0] = Jimi.getImage(getClass().getClassLoader().
 			 getResourceAsStream("keg/glycan/images/l-Edge2.gif"));	 				 		
 		label_img[1] = label_img[0];
 		label_img[2] = label_img[0];
 		labelButton[25] = new GraphicButton(39, 16, label_img, NO_ACTION, this);
 		dummypanel1.add("North", labelButton[25]);
 		
 		dummypanel1.add("Center", text_edge2 = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY));
 		
		Vector edge2_template = parent.getEdgeTemplate2();
		StringBuffer sbuffer5 = new StringBuffer(128);
		for (int i=0; i<edge2_template.size(); i++) { 
			sbuffer5.append((String)edge2_template.elementAt(i)); 
			sbuffer5.append("\n");
		}
 		text_edge2.appendText(sbuffer5.toString());
 		panel3.add(dummypanel1);
 		 		 		  		 				
		// These card names must match the strings used in activateCB and in the layout pass below.
		p_card.add("param", panel1);
		p_card.add("node", panel2);
		p_card.add("edge", panel3);
		add("Center", p_card);

		// Button panel
		p_button = new Panel();
		// Right-aligned row; the Save label is relabelled per tab by activateCB.
		p_button.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 5));
		p_button.setBackground(Color.white);
		
		b_save = new Button("Save parameters");
		p_button.add(b_save);
		b_cancel = new Button("Cancel");
		p_button.add(b_cancel);
		b_ok = new Button("Ok");
		p_button.add(b_ok);
		add("South", p_button);

		// Fixed 550 by 450 pixels. The Parameter tab is marked active before showing so the tab
		// strip agrees with mode.
		resize(550, 450);
		tabButton[TAB_PARAM].setStatus(2);
		mode = TAB_PARAM;
		setResizable(false);
		show();
		
		//   Adjust layouts
		CardLayout cLayout = (CardLayout)p_card.getLayout();
		cLayout.show(p_card, "edge");
		panel3.layout();
		cLayout.show(p_card, "node");
		panel2.layout();
		cLayout.show(p_card, "param");
		panel1.layout();
	}

	@Override
 	public boolean action(Event e, Object o) {
 		// An empty string means no error; any non-empty message raises an alert dialog.
 		String errcommand = "";
		FileOutputStream out = null;
 		
 		// Save writes only what belongs to the active tab, chosen by mode.
 		if (e.target == b_save) { 
			switch (mode) {
					case TAB_PARAM:							
						// A relative file name, so it resolves against the process working
						// directory.
						String ininame = "GlycanDraw.ini";
						Properties prop = new Properties();							
						// Each colour is stored as three decimal components under its own keys.
						// For example, a pure red swatch gives NODE_COLOR_R=255, NODE_COLOR_G=0
						// and NODE_COLOR_B=0. Values come from the swatch backgrounds, which
						// alertCB keeps current.
						prop.put("NODE_COLOR_R", Integer.toString(node_color.getBackground().getRed()));
						prop.put("NODE_COLOR_G", Integer.toString(node_color.getBackground().getGreen()));
						prop.put("NODE_COLOR_B", Integer.toString(node_color.getBackground().getBlue()));
						prop.put("NODE1_COLOR_R", Integer.toString(node1_color.getBackground().getRed()));
						prop.put("NODE1_COLOR_G", Integer.toString(node1_color.getBackground().getGreen()));
						prop.put("NODE1_COLOR_B", Integer.toString(node1_color.getBackground().getBlue()));
						prop.put("NODE2_COLOR_R", Integer.toString(node2_color.getBackground().getRed()));
						prop.put("NODE2_COLOR_G", Integer.toString(node2_color.getBackground().getGreen()));
						prop.put("NODE2_COLOR_B", Integer.toString(node2_color.getBackground().getBlue()));
						
						prop.put("BACK_COLOR_R", Integer.toString(background.getBackground().getRed()));
						prop.put("BACK_COLOR_G", Integer.toString(background.getBackground().getGreen()));
						prop.put("BACK_COLOR_B", Integer.toString(background.getBackground().getBlue()));		
																				
						prop.put("EDGE_COLOR_R", Integer.toString(edge_color.getBackground().getRed()));
						prop.put("EDGE_COLOR_G", Integer.toString(edge_color.getBackground().getGreen()));
						prop.put("EDGE_COLOR_B", Integer.toString(edge_color.getBackground().getBlue()));
						prop.put("EDGE1_COLOR_R", Integer.toString(edge1_color.getBackground().getRed()));
						prop.put("EDGE1_COLOR_G", Integer.toString(edge1_color.getBackground().getGreen()));
						prop.put("EDGE1_COLOR_B", Integer.toString(edge1_color.getBackground().getBlue()));
						prop.put("EDGE2_COLOR_R", Integer.toString(edge2_color.getBackground().getRed()));
						prop.put("EDGE2_COLOR_G", Integer.toString(edge2_color.getBackground().getGreen()));
						prop.put("EDGE2_COLOR_B", Integer.toString(edge2_color.getBackground().getBlue()));
						
						prop.put("HIGHLIGHT_R", Integer.toString(high_light.getBackground().getRed()));						
						prop.put("HIGHLIGHT_G", Integer.toString(high_light.getBackground().getGreen()));
						prop.put("HIGHLIGHT_B", Integer.toString(high_light.getBackground().getBlue()));
						
						prop.put("BRACKET_COLOR_R", Integer.toString(bracket_color.getBackground().getRed()));
						prop.put("BRACKET_COLOR_G", Integer.toString(bracket_color.getBackground().getGreen()));
						prop.put("BRACKET_COLOR_B", Integer.toString(bracket_color.getBackground().getBlue()));

						prop.put("GRID_COLOR_R", Integer.toString(grid_major_color.getBackground().getRed()));
						prop.put("GRID_COLOR_G", Integer.toString(grid_major_color.getBackground().getGreen()));
						prop.put("GRID_COLOR_B", Integer.toString(grid_major_color.getBackground().getBlue()));																																																														

						prop.put("GRID2_COLOR_R", Integer.toString(grid_minor_color.getBackground().getRed()));				
						prop.put("GRID2_COLOR_G", Integer.toString(grid_minor_color.getBackground().getGreen()));
						prop.put("GRID2_COLOR_B", Integer.toString(grid_minor_color.getBackground().getBlue()));

						// The grid type is stored as a word rather than an index. Choice index 1,
						// for example, writes GRID_TYPE=DOT.
						switch (grid_major.getSelectedIndex()){
							case 0:
								prop.put("GRID_TYPE", "LINE");
								break;
							case 1:
								prop.put("GRID_TYPE", "DOT");
								break;
							case 2:
								prop.put("GRID_TYPE", "CROSS");
								break;
							}
							
						switch (grid_minor.getSelectedIndex()){
							case 0:
								prop.put("GRID2_TYPE", "LINE");
								break;
							case 1:
								prop.put("GRID2_TYPE", "DOT");
								break;
							case 2:
								prop.put("GRID2_TYPE", "CROSS");
								break;
							}							
		
						// Text that is not an integer falls back to the canvas's current value,
						// and anything below 1 is then replaced by 10. For example, "abc" with a
						// canvas spacing of 20 saves 20, while "-3" saves 10.
						Integer grid_spacing_int;
						try {
							grid_spacing_int = new Integer(grid_spacing.getText());
						}
						catch (Exception eposi) {	
							grid_spacing_int = new Integer(parent.canvas.grid_spacing);
						}
						if (grid_spacing_int.intValue() < 1) grid_spacing_int = new Integer(10);																																																														
						prop.put("GRID_SPACING", grid_spacing_int.toString());

						// Same rule as grid spacing, with a default of 5 when the value is below
						// 1.
						Integer fixed_length_int;
						try {
							fixed_length_int = new Integer(fixed_length.getText());
						}
						catch (Exception eposi) {
							fixed_length_int = new Integer(parent.canvas.fixed_length);	
						}
						if (fixed_length_int.intValue() < 1) fixed_length_int = new Integer(5);																																																																			
						prop.put("FIXED_LENGTH", fixed_length_int.toString());

						// Same rule, with a default of 2 when the branch width is below 1.
						Integer blanch_width_int;
						try {
							blanch_width_int = new Integer(blanch_width.getText());
						}
						catch (Exception eposi) {
							blanch_width_int = new Integer(parent.canvas.blanch_width);	
						}	
						if (blanch_width_int.intValue() < 1) blanch_width_int = new Integer(2);																																																																														
						prop.put("BLANCH_WIDTH", blanch_width_int.toString());

						// Same rule, with a default of 5 when the tolerance is below 1.
						Integer tolerance_int;
						try {
							tolerance_int = new Integer(tolerance.getText());
						}
						catch (Exception eposi) {
							tolerance_int = new Integer(parent.canvas.tolerance);	
						}
						if (tolerance_int.intValue() < 1) tolerance_int = new Integer(5);																																																																			
						prop.put("TOLERANCE", tolerance_int.toString());
										
						// The font is stored as its index in the Courier/Helvetica/TimesRoman
						// list, the size as the item text and the style as its index. For example,
						// Helvetica bold 12 is saved as 1, "12" and 1.
						prop.put("NODE_FONT", Integer.toString(node_font.getSelectedIndex()));
						prop.put("NODE_SIZE", node_size.getSelectedItem());
						prop.put("NODE_STYLE", Integer.toString(node_style.getSelectedIndex()));

						prop.put("NODE1_FONT", Integer.toString(node1_font.getSelectedIndex()));
						prop.put("NODE1_SIZE", node1_size.getSelectedItem());
						prop.put("NODE1_STYLE", Integer.toString(node1_style.getSelectedIndex()));
						
						prop.put("NODE2_FONT", Integer.toString(node2_font.getSelectedIndex()));
						prop.put("NODE2_SIZE", node2_size.getSelectedItem());
						prop.put("NODE2_STYLE", Integer.toString(node2_style.getSelectedIndex()));
						
						prop.put("EDGE_FONT", Integer.toString(edge_font.getSelectedIndex()));
						prop.put("EDGE_SIZE", edge_size.getSelectedItem());
						prop.put("EDGE_STYLE", Integer.toString(edge_style.getSelectedIndex()));
						
						prop.put("EDGE1_FONT", Integer.toString(edge1_font.getSelectedIndex()));
						prop.put("EDGE1_SIZE", edge1_size.getSelectedItem());
						prop.put("EDGE1_STYLE", Integer.toString(edge1_style.getSelectedIndex()));
						
						prop.put("EDGE2_FONT", Integer.toString(edge2_font.getSelectedIndex()));
						prop.put("EDGE2_SIZE", edge2_size.getSelectedItem());
						prop.put("EDGE2_STYLE", Integer.toString(edge2_style.getSelectedIndex()));
						
						prop.put("BRACKET_FONT", Integer.toString(bracket_font.getSelectedIndex()));
						prop.put("BRACKET_SIZE", bracket_size.getSelectedItem());
						prop.put("BRACKET_STYLE", Integer.toString(bracket_style.getSelectedIndex()));
															
						// ini-file output
						try {
							// A missing file is created first. If it is then not writable, out
							// stays null, nothing is stored and errcommand carries the message.
							File iniFile = new File(ininame);
							if (!iniFile.exists()) iniFile.createNewFile();
							if (iniFile.canWrite()) {	
								out = new FileOutputStream(iniFile); 
							}
							else {
								errcommand = "Cannot save INI file.";
							}
							if (out != null) {
								// Properties.store writes the header comment and a timestamp line
								// before the key/value pairs.
								prop.store(out, "GlycanDraw parameters");
								out.close();
							}
						} catch (Exception iod) {
							// Any exception from creating, opening or storing replaces the message
							// with the I/O error text.
							errcommand = "I/O error occuerd. Cannot save INI file.";
						}
						if (errcommand.length() > 0) {
							alertdialog = new AlertDialog(frame, NO_ACTION, BUTTON1, errcommand, null, this, "Confirm");				
						}
						break;
							
					case TAB_NODE:
						// The parent saves all three node lists at once and returns an error
						// message, where an empty string means success.
						errcommand = parent.saveGlycanTemplate(text_node.getText(), text_node1.getText(), text_node2.getText());
						if (errcommand.length() > 0 ) {
							alertdialog = new AlertDialog(frame, NO_ACTION, BUTTON1, errcommand, null, this, "Confirm");				
						}
						break;

					case TAB_EDGE:
						// Same contract as the node save, here for the three edge lists.
						errcommand = parent.saveEdgeTemplate(text_edge.getText(), text_edge1.getText(), text_edge2.getText());
						if (errcommand.length() > 0 ) {
							alertdialog = new AlertDialog(frame, NO_ACTION, BUTTON1, errcommand, null, this, "Confirm");				
						}
						break;
			}			
		} 
		else if (e.target == b_cancel) { 
			// Cancel writes nothing back; colours picked during this session stay only on the
			// discarded swatches.
			dispose();
		}
		else if (e.target == b_ok) { 
			// VALUE SETTING		
			parent.canvas.lFont = new Font( node_font.getSelectedItem(), node_style.getSelectedIndex(), 
											Integer.parseInt(node_size.getSelectedItem()) );								
			parent.canvas.lFont1 = new Font( node1_font.getSelectedItem(), node1_style.getSelectedIndex(), 
			                                 Integer.parseInt(node1_size.getSelectedItem()) );								
			parent.canvas.lFont2 = new Font( node2_font.getSelectedItem(), node2_style.getSelectedIndex(), 
			                                 Integer.parseInt(node2_size.getSelectedItem()) );								

			// The three node colours come from the swatch backgrounds.
			parent.canvas.foreC = node_color.getBackground();
			parent.canvas.fore1C  = node1_color.getBackground();
			parent.canvas.fore2C  = node2_color.getBackground();
			
			parent.canvas.lFontSUP = new Font( edge_font.getSelectedItem(), edge_style.getSelectedIndex(),
			                                   Integer.parseInt(edge_size.getSelectedItem()) );
			parent.canvas.lFont1SUP = new Font( edge1_font.getSelectedItem(), edge1_style.getSelectedIndex(),
			                                    Integer.parseInt(edge1_size.getSelectedItem()) );
			parent.canvas.lFont2SUP = new Font( edge2_font.getSelectedItem(), edge2_style.getSelectedIndex(),
			                                    Integer.parseInt(edge2_size.getSelectedItem()) );
			
			// Each edge colour is written to both its style and its line colour field.
			parent.canvas.styleC = parent.canvas.lineC = edge_color.getBackground();
			parent.canvas.style1C  = parent.canvas.line1C  = edge1_color.getBackground();
			parent.canvas.style2C  = parent.canvas.line2C  = edge2_color.getBackground();
									
			parent.canvas.bFont = new Font( bracket_font.getSelectedItem(), bracket_style.getSelectedIndex(),
			                                Integer.parseInt(bracket_size.getSelectedItem()) );
	
			// Both bracket colour fields receive the same swatch colour.
			parent.canvas.bC = parent.canvas.blC = bracket_color.getBackground();
			parent.canvas.highC = high_light.getBackground();
			parent.canvas.backC = background.getBackground();

			// The choice indexes go straight into the grid type fields, using the same
			// Line/Dot/Cross order as the constructor's select.
			parent.canvas.grid_type = grid_major.getSelectedIndex();
			parent.canvas.gridC = grid_major_color.getBackground();
			parent.canvas.grid2_type = grid_minor.getSelectedIndex();
			parent.canvas.grid2C = grid_minor_color.getBackground();
			
			// Unlike Save, no minimum is applied here: "0" is stored as 0. A non-numeric entry
			// leaves the canvas value unchanged through the empty catch.
			try {	
				parent.canvas.grid_spacing = Integer.parseInt(grid_spacing.getText());
			}
			catch (Exception eposi) {
				;
			}
			
			try {
				parent.canvas.fixed_length = Integer.parseInt(fixed_length.getText());
			}
			catch (Exception eposi) {
				;	
			}
			
			try {
				parent.canvas.blanch_width = Integer.parseInt(blanch_width.getText());
			}
			catch (Exception eposi) {
				;
			}

			try {	
				parent.canvas.tolerance = Integer.parseInt(tolerance.getText());
			}
			catch (Exception eposi) {
				;
			}

			// Convert node data
			parent.resetGlycanTemplate(text_node.getText());
			parent.resetGlycanTemplate1(text_node1.getText());
			parent.resetGlycanTemplate2(text_node2.getText());
			parent.canvas.resetGlycanTemplate();
			
			// Convert edge data
			parent.resetEdgeTemplate(text_edge.getText());
			parent.resetEdgeTemplate1(text_edge1.getText());
			parent.resetEdgeTemplate2(text_edge2.getText());
			parent.canvas.resetEdgeTemplate();

			// Repaint only after every canvas field has been assigned.
			parent.canvas.repaint();

			// The dialog is disposed first, then the parent is told through alertCB with this
			// dialog's id and status 3.
			dispose();
			parent.alertCB(id, 3);
		}
		// Always false. In the AWT 1.0 event model this reports the event as unhandled, so it is
		// passed on to the containing component.
		return false;
	}
	
	@Override
 	public void activateCB(int mode) {
		CardLayout cLayout = null;
 		switch(mode) {
			case TAB_PARAM: // tab of PARAMETER
				// Shows the parameter card and puts the parameter tab in status 2 and the other
				// two in status 0.
				cLayout = (CardLayout)p_card.getLayout();
				cLayout.show(p_card, "param");
				tabButton[TAB_PARAM].setStatus(2);
				tabButton[TAB_NODE].setStatus(0);
				tabButton[TAB_EDGE].setStatus(0);
				// The Save label changes to name what Save will write. p_button.layout()
				// recomputes the row so the new label width fits.
				b_save.setLabel("Save parameters");
				p_button.layout();
				this.mode = mode;
				break;
			case TAB_NODE: // tab of NODE
				cLayout = (CardLayout)p_card.getLayout();
				// The node card works the same way; Save will now send the three node lists to the
				// parent.
				cLayout.show(p_card, "node");
				tabButton[TAB_PARAM].setStatus(0);
				tabButton[TAB_NODE].setStatus(2);
				tabButton[TAB_EDGE].setStatus(0);
				b_save.setLabel("Save NODE list");
				p_button.layout();
				this.mode = mode;
				break;
			case TAB_EDGE: // tab of EDGE
				cLayout = (CardLayout)p_card.getLayout();
				// The edge card works the same way; Save will now send the three edge lists to the
				// parent.
				cLayout.show(p_card, "edge");
				tabButton[TAB_PARAM].setStatus(0);
				tabButton[TAB_NODE].setStatus(0);
				tabButton[TAB_EDGE].setStatus(2);
				b_save.setLabel("Save EDGE list");
				p_button.layout();
				this.mode = mode;
				break;				
	 		// For every colour id, any open picker is disposed first so only one exists. The new
	 		// one gets the same id and the swatch's current c_* colour.
	 		case COLOR_NODE: 		// node color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_NODE, this, c_node);
 				break;	
			case COLOR_NODE1: 		// node1 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_NODE1, this, c_node1);
 				break;
 			case COLOR_NODE2: 		// node2 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_NODE2, this, c_node2);
 				break;
 			case COLOR_EDGE: 		// edge color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_EDGE, this, c_edge);
 				break;
 			case COLOR_EDGE1: 		// edge1 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_EDGE1, this, c_edge1);
 				break;
			case COLOR_EDGE2: 		// edge2 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_EDGE2, this, c_edge2);
 				break;											
 			case COLOR_BRACKET: 		// bracket color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_BRACKET, this, c_bracket);
 				break;
 			case COLOR_HIGHLIGHT: 	// highlight color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_HIGHLIGHT, this, c_highlight);
 				break; 				
			case COLOR_FRAME: 		// frame color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_FRAME, this, c_frame);
 				break;
			case COLOR_BACKGROUND: 	// background color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_BACKGROUND, this, c_background);
 				break;
			case COLOR_GRID1: 	// GRID1 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_GRID1, this, c_grid1);
 				break;
			case COLOR_GRID2: 	// GRID2 color
 				if (colorPicker != null) colorPicker.dispose();
 				colorPicker = new ColorPickDialog(this, COLOR_GRID2, this, c_grid2);
 				break;
			// NO_ACTION and any other id from decorative buttons end up here and do nothing.
			default:
				break;
		}
	}

	/**
	 * Hover notifications need no response in this dialog.
	 */
	@Override
	public void mouseIn(int id) {}
	
	@Override
	public void mouseOut(int id) {}
	
	/**
	 * For colour ids, status is a packed RGB int. Color(int) takes red from bits 16 to 23, green
	 * from bits 8 to 15 and blue from bits 0 to 7, ignoring the top byte, so 0x00FF8000 gives
	 * (255, 128, 0). Both the c_* field and the swatch background are updated, and the swatch
	 * background is what Save and Ok read. Unmatched ids, such as NO_ACTION from alert dialogs,
	 * are ignored.
	 */
	@Override
 	public void alertCB(int id, int status) {
 		switch(id) {
 			case COLOR_NODE: 		// node color
 				c_node = new Color(status);
 				node_color.setBackground(c_node);
 				node_color.repaint();
 				break;	
 			case COLOR_NODE1: 		// node1 color
 				c_node1 = new Color(status);
 				node1_color.setBackground(c_node1);
 				node1_color.repaint();
 				break;
 			case COLOR_NODE2: 		// node2 color
 				c_node2 = new Color(status);
 				node2_color.setBackground(c_node2);
 				node2_color.repaint();
 				break;
 			case COLOR_EDGE: 		// edge color
 				c_edge = new Color(status);
 				edge_color.setBackground(c_edge);
 				edge_color.repaint();
 				break;
 			case COLOR_EDGE1: 		// edge1 color
 				c_edge1 = new Color(status);
 				edge1_color.setBackground(c_edge1);
 				edge1_color.repaint();
 				break;
			case COLOR_EDGE2: 		// edge2 color
 				c_edge2 = new Color(status);
 				edge2_color.setBackground(c_edge2);
 				edge2_color.repaint();
				break; 			
 			case COLOR_BRACKET: 		// bracket color
 				c_bracket = new Color(status);
 				bracket_color.setBackground(c_bracket);
 				bracket_color.repaint();
 				break;
 			case COLOR_HIGHLIGHT: 	// highlight color
 				c_highlight = new Color(status);
 				high_light.setBackground(c_highlight);
 				high_light.repaint();
 				break; 				
			case COLOR_FRAME: 			// frame color
 				c_frame = new Color(status);
 				select_frame.setBackground(c_frame);
 				select_frame.repaint();
 				break;
			case COLOR_BACKGROUND: 		// background color
 				c_background = new Color(status);
 				background.setBackground(c_background);
 				background.repaint();
 				break;
			case COLOR_GRID1: 	// GRID1 color
 				c_grid1 = new Color(status);
 				grid_major_color.setBackground(c_grid1);
 				grid_major_color.repaint();
 				break;
			case COLOR_GRID2: 	// GRID2 color
 				c_grid2 = new Color(status);
 				grid_minor_color.setBackground(c_grid2);
 				grid_minor_color.repaint();
 				break;
 		}
 	} 	
 	
	/**
	 * Checkbox changes are not used by this dialog.
	 */
	@Override
	public void valuechangeCB(int id, Checkbox cbox) {}
	
	/**
	 * Both callbacks report that nothing was handled.
	 */
	@Override
 	public boolean menuCB(int id) { 		
 		return false;
 	}
 	
	@Override
 	public boolean changeCB(int id) {
 		return false;
 	}
 	
	/**
	 * Returns false so key events are passed on unhandled.
	 */
	@Override
	public boolean keyDown(Event evt, int key) {
		return false;
	}
}
