/*
 * Opens a modal dialog for editing the label, colour, hydrogen drawing direction and font size of
 * one or more atoms on a CompoundCanvas, and writes the choices back when OK is pressed. The
 * static show discards any earlier instance and builds a new one, whose constructor creates every
 * widget. The instance show then collects the target atoms, prefills each control and opens the
 * dialog. Each combo box starts with a blank entry meaning leave unchanged, and a control gets a
 * real value only when all targets agree on it. colorCB is built over the colors vector, which the
 * code edits directly to add or drop Others.
 */
package keg.compound.gui;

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
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import keg.common.tools.ColorManager;
import keg.compound.Atom;

public class AtomPreferenceDialog implements ActionListener{
	private JDialog jd;
	/**
	 * The one live dialog. It is replaced on each static show, so widgets and the colors vector
	 * start fresh every time.
	 */
	private static AtomPreferenceDialog atomDialog;
	private CompoundCanvas cc;
	private JButton jd_ok,jd_cancel;
	private JComboBox cb,cb2;
	private JTextField name;
	private JLabel colorL;
	private JButton colorB;
	/**
	 * Targets gathered by show and written by setParam. It is cleared at the start of each show.
	 */
	private Vector atoms=new Vector();
	private JComboBox colorCB;
	Vector colors=new Vector();
	private JComboBox cb3;
	/**
	 * Blank first entry of every combo box. Index 0 therefore always means keep each atom's
	 * current value.
	 */
	private String unchanged=" ";
	
	/**
	 * Extra colour entry shown when the swatch holds a colour that matches no preset.
	 */
	private final static String OTHERS="Others";
	
	/**
	 * The previous instance's JDialog is disposed before a new one is built. Its show blocks until
	 * OK or Cancel hides the dialog.
	 */
	public static void show(Point point,CompoundCanvas cc){
		if(atomDialog!=null){
			atomDialog.dispose();
			atomDialog=null;
		}
		atomDialog=new AtomPreferenceDialog(cc);
		atomDialog.show(point);
	}
	
	private void dispose(){
		jd.dispose();
	}
	
	/**
	 * Targets are the selected Atoms, otherwise the atom under the edit cursor. With neither the
	 * dialog does not open.
	 */
	public void show(Point point){
		atoms.removeAllElements();
		if (cc.editmode.selected.size()>0) {
			for (int i=0;i<cc.editmode.selected.size();i++) {
				if (cc.editmode.selected.elementAt(i) instanceof Atom) {
					atoms.addElement(cc.editmode.selected.elementAt(i));
				}
			}
		}
		if(atoms.size()==0){
			if(cc.editmode.atom==null) return;
			atoms.addElement(cc.editmode.atom);
		}

		
		// The first atom is the reference; a null colour counts as the canvas label colour, so
		// unset and default colours compare equal.
		Atom a=(Atom)atoms.elementAt(0);
		String fullLabel=a.getFullLabel();
		Color c=a.getColor();
		if(c==null){
			c=cc.labelC;
		}
		boolean autodraw=a.isHydrogenDrawAuto();
		int hdd=a.getHydrogenDraw();
		int size=a.getFontsize();
		
		boolean aflag=true;
		boolean cflag=true;
		boolean auflag=true;
		boolean hflag=true;
		boolean sflag=true;
		// Each flag turns false on the first mismatch with the reference and stays false. For
		// example, labels C and N clear aflag, leaving the blank choice and an empty name.
		for (int i=1;i<atoms.size();i++) {
			Atom e=(Atom)atoms.elementAt(i);
			aflag= fullLabel.equals(e.getFullLabel())?aflag:false;
			Color ne=e.getColor();
			if(ne==null){
				ne=cc.labelC;
			}
			cflag= c.equals(ne)?cflag:false;
			auflag= (autodraw==e.isHydrogenDrawAuto())?auflag:false;
			hflag= (hdd==e.getHydrogenDraw())?hflag:false;
			sflag= (size==e.getFontsize())?sflag:false;
		}
		
		if(aflag){
			boolean bb=true;
			// A selection change fires cb's listener, which rewrites name, so name is set only
			// after the choice. An unlisted label such as NH2 picks entry 1, and the next step
			// restores NH2.
			for (int i = 0; i < (cb.getItemCount()); i++) {
				if(cb.getItemAt(i).toString().equals(fullLabel)){
					cb.setSelectedIndex(i);
					bb=false;
					break;
				}
			}
			if(bb){
				cb.setSelectedIndex(1);
			}
			name.setText(fullLabel);
		}else {
			cb.setSelectedIndex(0);
			name.setText("");
		}
		
		if(cflag){
			setColorOnPrefPanel(c);
		}else {
			setColorOnPrefPanel(null);
		}

		// Auto wins only when every atom agrees on it. Otherwise a shared fixed direction selects
		// its entry, and a mix leaves the blank.
		if(auflag){
			if(autodraw){
				cb2.setSelectedIndex(1);
			}else{
				if(hflag){
					// hydrogen direction codes: 1 right, 3 left, 4 above, 2 below
					if(hdd==Atom.Hydrogen_Right){
						cb2.setSelectedIndex(2);
					}else if(hdd==Atom.Hydrogen_Left) {
						cb2.setSelectedIndex(3);
					}else if(hdd==Atom.Hydrogen_Above){
						cb2.setSelectedIndex(4);
					}else if(hdd==Atom.Hydrogen_Below){
						cb2.setSelectedIndex(5);
					}
				}else{
					cb2.setSelectedIndex(0);
				}	
			}
		} else {
			cb2.setSelectedIndex(0);
		}
		
		// Size -1 shows Default and 10 shows Mini. Any other shared size, such as 12, is also
		// shown as Default.
		if(sflag){
			if(size==-1){
				cb3.setSelectedIndex(1);
			}else if(size==10) {
				cb3.setSelectedIndex(2);
			}else {
				cb3.setSelectedIndex(1);
			}	
		} else {
			cb3.setSelectedIndex(0);
		}
		
		// The dialog is at least 250 wide and is placed 70 to the right of the point. With point
		// (900,700), size 300x200 and a 1024x768 screen, x becomes 600 and y becomes 568, so its
		// bottom edge meets the screen's.
		jd.pack();
		Dimension jdSize=jd.getSize();
		jdSize.width=jdSize.width<250?250:jdSize.width;
		jd.setSize(jdSize);
		Dimension screen=Toolkit.getDefaultToolkit().getScreenSize();
		Point p=new Point(point.x+70,point.y);
		if(screen.width<p.x+jdSize.width){
			p.x=point.x-jdSize.width;
		}
		if(screen.height<p.y+jdSize.height){
			p.y=p.y-(p.y+jdSize.height-screen.height);
		}
		jd.setLocation(p);
		
		// Targets are marked selected and repainted before the modal dialog blocks, so they stay
		// highlighted while editing.
		for(int i=0;i<atoms.size();i++){
			((Atom)atoms.elementAt(i)).select();
		}
		cc.repaint();
		jd.show();
	}
	
	private AtomPreferenceDialog(CompoundCanvas cc){
		super();
		this.cc=cc;
		if(jd==null){
			jd=new JDialog(this.cc.parentK.kegF,true);
			jd.setTitle("Atom Preferences Dialog");
			jd.getContentPane().setLayout(new BorderLayout(5,5));
			JPanel panel=new JPanel();
			panel.setLayout(new GridLayout(0,2,2,5));
			
			panel.add(new JLabel("Atom (Key Input):"));	
			name=new JTextField();
			name.addActionListener(this);
			panel.add(name);
			
			panel.add(new JLabel("Atom (Choice):"));	
			cb=new JComboBox();
			cb.addActionListener(this);
			// Entry order matters: show falls back to index 1, and setParam tests only for index
			// 0.
			String q[]={unchanged,"C","N","P","S","O","H","Cl","Br","F"};
			for (int i = 0; i < q.length; i++) {
				cb.addItem(q[i]);
			}
			q=new String[]{"R","*"};
			for (int i = 0; i < q.length; i++) {
				cb.addItem(q[i]);
			}
			panel.add(cb);
			
			panel.add(new JLabel("Color :"));
			JPanel temp=new JPanel();
			temp.setLayout(new BorderLayout());

			initColor();
			colorCB=new JComboBox(colors);
			colorCB.setRenderer(new ListRendererColor());
			colorCB.addActionListener(this);
			colorCB.addPopupMenuListener(new MyPopupMenuListener());
			temp.add(colorCB,BorderLayout.WEST);
			
			colorL=new JLabel("Color");
			colorL.setOpaque(true);
			temp.add(colorL,BorderLayout.CENTER);	
	
			colorB=new JButton("Choose a Color");
			colorB.addActionListener(this);
			temp.add(colorB,BorderLayout.EAST);
			panel.add(temp);
			
			panel.add(new JLabel("Drawing Direction Of Hydrogen:"));	
			cb2=new JComboBox();
			cb2.addItem(unchanged);
			cb2.addItem("Auto");
			cb2.addItem("Right");
			cb2.addItem("Left");
			cb2.addItem("Above");
			cb2.addItem("Below");
			panel.add(cb2);
			
			panel.add(new JLabel("Atom Font Size:"));
			cb3=new JComboBox();
			cb3.addItem(unchanged);
			cb3.addItem("Default");
			cb3.addItem("Mini");
			panel.add(cb3);
		
			jd.getContentPane().add(panel,BorderLayout.CENTER);
			
			temp=new JPanel();
			temp.setLayout(new FlowLayout(FlowLayout.RIGHT));
			jd_ok=new JButton("OK");
			jd_ok.addActionListener(this);
			jd_cancel=new JButton("Canncel");
			jd_cancel.addActionListener(this);
			temp.add(jd_cancel);
			temp.add(jd_ok);
			
			jd.getContentPane().add(temp,BorderLayout.SOUTH);
		}
	}
	
	/**
	 * Index 0 is the blank string and the preset Colors follow. The lookup in setColorOnPrefPanel
	 * starts at 1 so it never casts that string.
	 */
	private void initColor(){
		colors.addElement(unchanged);
		colors.addElement(Color.red );
		colors.addElement(Color.blue);
		colors.addElement(Color.green);
		colors.addElement(Color.yellow);
		colors.addElement(Color.gray);	
		colors.addElement(Color.black);
	}
	
	/**
	 * A null colour means the targets differ: the blank entry is chosen and the swatch turns
	 * white. Otherwise the swatch takes the colour, whose background setParam applies, and an
	 * equal preset is selected. Color(255,0,0) selects red, while Color(10,20,30) appends and
	 * selects Others.
	 */
	void setColorOnPrefPanel(Color c){	
		if(c!=null){
			colorL.setBackground(c);
			colorL.setForeground(c);
			boolean bb=true;
			// Others is removed before the loop, since the loop casts every entry after index 0 to
			// Color.
			colors.remove(OTHERS);
			for(int i = 1; i <colors.size(); i++){
				Color c0=(Color)colors.elementAt(i);
				if(c.equals(c0)){
					colorCB.setSelectedItem(c0);
					bb=false;
					break;
				}
			}
			if(bb){
				colors.addElement(OTHERS);
				colorCB.setSelectedItem(OTHERS);
			}
		}else{
			colorCB.setSelectedIndex(0);
			colorL.setBackground(Color.WHITE);
			colorL.setForeground(Color.WHITE);
		}
	}

	/**
	 * Label, direction, size and colour are each written only when their control is off the blank
	 * entry. The label comes from the text field, so typed text overrides the list choice.
	 */
	private void setParam(){
		Color c=colorL.getBackground();
		Atom atom;
		
		for(int i=0;i<atoms.size();i++){
			atom=(Atom)atoms.elementAt(i);
			int index=cb.getSelectedIndex();
			if(index!=0){
				String atomname=name.getText();
				cc.setAtomLabel(atom, atomname);
			}
			index=cb2.getSelectedIndex();
			if(index!=0){
				if(index==1){
					atom.setHydrogenDrawAuto(true);
				}else if(index==2) {
					atom.setHydrogenDraw(Atom.Hydrogen_Right);
				}else if(index==3) {
					atom.setHydrogenDraw(Atom.Hydrogen_Left);
				}else if(index==4) {
					atom.setHydrogenDraw(Atom.Hydrogen_Above);	
				}else if(index==5) {
					atom.setHydrogenDraw(Atom.Hydrogen_Below);	
				}
			}
			index=cb3.getSelectedIndex();
			if(index!=0){
				if(index==1){
					atom.setFontsize(-1);
				}else if(index==2) {
					atom.setFontsize(10);
				}
			}
			
			// With Others selected the index is not 0, so the swatch's custom colour is applied
			// too.
			if(colorCB.getSelectedIndex()!=0){
				atom.setColor(c);
			}
		}
	}


	/**
	 * colorCB reacts only when a Color is chosen; the blank entry and Others leave the swatch as
	 * it is. The chooser opens on the current swatch colour.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource().equals(colorCB)){
			if (e.getSource().equals(colorCB) && colorCB.getSelectedItem() instanceof Color){
				setColorOnPrefPanel(ColorManager.check((Color)colorCB.getSelectedItem()));
			}
		}
		if(e.getSource().equals(colorB)){
			setColorOnPrefPanel(ColorManager.check(JColorChooser.showDialog(cc.parentK.kegF,"Choose a Color",colorL.getBackground())));
		}else if(e.getSource().equals(jd_cancel)){
			// Cancel hides the dialog without touching any atom.
			jd.hide();
		}else if(e.getSource().equals(jd_ok)){
			setParam();
			jd.hide();
			cc.repaint();
		}else if(e.getSource().equals(cb)){
			if(cb.getSelectedIndex()==0){
				name.setText("");
			}else{
				name.setText(cb.getItemAt(cb.getSelectedIndex()).toString());
			}			
		}else if(e.getSource().equals(name)){
			if (name.getText().equals("")) {
				
			}
		}
	}


	/**
	 * Colours are listed by the text from ColorManager.c2s. Calling the superclass first keeps the
	 * normal selection highlighting.
	 */
	class ListRendererColor extends DefaultListCellRenderer {

		public Component  getListCellRendererComponent(JList list,Object value,int modelIndex,
													   boolean isSelected,boolean cellHasFocus) {
			super.getListCellRendererComponent(list,value,modelIndex,isSelected,cellHasFocus);
			
			if(value instanceof Color){
				setText(ColorManager.c2s((Color)value));
			}else{
				setText(value.toString());
			}
			return this;
		}

	}
	
	
	class MyPopupMenuListener implements PopupMenuListener {
		public void 	popupMenuWillBecomeVisible(PopupMenuEvent event){
			// Opening the list drops Others so it cannot be picked there. The selection and the
			// swatch stay until an entry is chosen, so closing the list without a choice keeps them.
			colors.remove(OTHERS);
		}
		public void 	popupMenuWillBecomeInvisible(PopupMenuEvent event){
			
		}
		public void 	popupMenuCanceled(PopupMenuEvent event){
			
		}
	}
}
