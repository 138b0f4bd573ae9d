/*
 * Opens a modal dialog for changing the type and colour of one or more bonds on a CompoundCanvas,
 * and applies the choices when OK is pressed. The static show discards any earlier instance and
 * builds a new one, and the instance show then collects the targets, prefills the controls and
 * opens the dialog. Bond type combines order and stereo in one combo box. Index 0 of each combo
 * box is a blank entry that leaves the current value. colorCB is built over the colors vector,
 * which the code edits directly to add or drop Others.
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
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import keg.common.tools.ColorManager;
import keg.compound.Bond;

public class BondPreferenceDialog implements ActionListener{

	/**
	 * The one live dialog. It is replaced on each static show, so widgets and colors start fresh.
	 */
	private static BondPreferenceDialog bondDialog;
	private JDialog jd;
	private String unchanged=" ";
	private CompoundCanvas cc;
	private JButton jd_ok,jd_cancel;
	private JComboBox cb2;
	private JLabel colorL;
	private JButton colorB;
	/**
	 * Targets collected by show and changed by the OK handler.
	 */
	private Vector bonds=new Vector();
	
	private JComboBox colorCB;
	Vector colors=new Vector();
	
	private static final String OTHERS="Others";
	
	public  static void show(Point point,CompoundCanvas cc){
		if(bondDialog!=null){
			bondDialog.dispose();
			bondDialog=null;
		}
		bondDialog=new BondPreferenceDialog(cc);
		bondDialog.show(point);
	}
	
	private void dispose(){
		jd.dispose();
	}

	public void show(Point point){
		bonds.removeAllElements();
		
		// Targets are the selected Bonds, otherwise the bond under the edit cursor. With neither the
		// dialog does not open.
		if(cc.editmode.selected.size()>0){
			for (int i=0;i<cc.editmode.selected.size();i++) {
				if (cc.editmode.selected.elementAt(i) instanceof Bond) {
					bonds.addElement(cc.editmode.selected.elementAt(i));
				}
			}
		}
		if(bonds.size()==0){
			if(cc.editmode.bond==null) return;
			bonds.addElement(cc.editmode.bond);
		}
		
		// The bond under the edit cursor is the reference when there is one, even if a selection
		// exists. Otherwise the first collected bond is used. Every target is compared with it.
		Bond b=cc.editmode.bond;
		if(b==null){
			b=(Bond)bonds.elementAt(0);
		}
		
		Color c=b.getColor();
		if(c==null){
			c=cc.labelC;
		}
		int b_stereo=b.getStereo();
		int b_order=b.getOrder();

		boolean cflag=true;
		boolean stereoFlag=true;
		boolean orderFlag=true;
		// The loop starts at 0 because the reference may not be the first collected bond. A flag
		// turns false on any mismatch.
		for (int i=0;i<bonds.size();i++) {
			Bond e=(Bond)bonds.elementAt(i);
			Color ne=e.getColor();
			if(ne==null){
				ne=cc.labelC;
			}
			cflag= c.equals(ne)?cflag:false;
			
			stereoFlag= (b_stereo==e.getStereo())?stereoFlag:false;
			orderFlag= (b_order==e.getOrder())?orderFlag:false;
		}

		if(cflag){
			setColorOnPrefPanel(c);
		}else {
			setColorOnPrefPanel(null);
		}
		
		// A type is shown only when order and stereo both agree. Three unmarked double bonds show
		// Double, while single and double mixed leave the blank. Any stereo mark shows its entry
		// whatever the order.
		if(stereoFlag && orderFlag){
			// stereo codes: 0 none, 1 up, 6 down, 4 either
			if(b_stereo==Bond.Stereo_None){
				if(b_order==Bond.Order_Single){
					cb2.setSelectedIndex(1);
				}else if(b_order==Bond.Order_Double) {
					cb2.setSelectedIndex(2);
				}else if(b_order==Bond.Order_Triple) {
					cb2.setSelectedIndex(3);
				}
			}else if(b_stereo==Bond.Stereo_Up) {
				cb2.setSelectedIndex(4);
			}else if(b_stereo==Bond.Stereo_Down) {
				cb2.setSelectedIndex(5);
			}else if(b_stereo==Bond.Stereo_Either) {
				cb2.setSelectedIndex(6);
			}
		} else {
			cb2.setSelectedIndex(0);
		}
			
		
		// Same placement as the atom dialog: at least 250 wide, 70 right of the point, flipped
		// left or raised when it would run off screen.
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
		
		// Targets are highlighted before the modal show blocks.
		for(int i=0;i<bonds.size();i++){
			((Bond)bonds.elementAt(i)).select();
		}
		cc.repaint();
		jd.show();
	}


	private BondPreferenceDialog(CompoundCanvas cc){
		super();
		this.cc=cc;
		if(jd==null){
			jd=new JDialog(this.cc.parentK.kegF,true);
			jd.setTitle("Bond Preferences Dialog");
			jd.getContentPane().setLayout(new BorderLayout(5,5));
			JPanel panel=new JPanel();	
			// Two rows, each pairing a label with its control.
			panel.setLayout(new GridLayout(2,2,5,5));
			
			panel.add(new JLabel("Bond Type:"));	
			// Indices 1 to 6 here are decoded by the OK handler, so their order must stay matched.
			cb2=new JComboBox();
			cb2.addItem(unchanged);
			cb2.addItem("Single");
			cb2.addItem("Double");
			cb2.addItem("Triple");
			cb2.addItem("Up");
			cb2.addItem("Down");
			cb2.addItem("Either");
			panel.add(cb2,BorderLayout.CENTER);
			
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
		 * Index 0 is the blank string; the colour lookup starts at 1 to skip it.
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
	 * A null colour means the bonds differ, so the blank entry is chosen and the swatch turns
	 * white. Otherwise an equal preset is selected, or Others is appended for a custom colour.
	 */
	void setColorOnPrefPanel(Color c){
		if(c!=null){
			colorL.setBackground(c);
			colorL.setForeground(c);
			boolean bb=true;
			// Dropped first, because the loop casts every later entry to Color.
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

	public void actionPerformed(ActionEvent e) {
		// Only a chosen Color updates the swatch; the blank entry and Others are ignored.
		if(e.getSource().equals(colorCB)){
			if (e.getSource().equals(colorCB) && colorCB.getSelectedItem() instanceof Color){
				setColorOnPrefPanel(ColorManager.check((Color)colorCB.getSelectedItem()));
			}
		}
		if(e.getSource().equals(colorB)){
			setColorOnPrefPanel(ColorManager.check(JColorChooser.showDialog(cc.parentK.kegF,"Choose a Color",colorL.getBackground())));
		}else if(e.getSource().equals(jd_cancel)){
			// Cancel hides the dialog and changes nothing.
			jd.hide();
		}else if(e.getSource().equals(jd_ok)){
			Color c=colorL.getBackground();
			Bond bond;
			for(int i=0;i<bonds.size();i++){
				bond=(Bond)bonds.elementAt(i);
				// Each type sets both order and stereo: the plain types clear stereo, and Up, Down
				// and Either force a single bond.
				int index=cb2.getSelectedIndex();
				if(index==1){
					bond.setOrder(Bond.Order_Single);
					bond.setStereo(Bond.Stereo_None);
				}else if(index==2) {
					bond.setOrder(Bond.Order_Double);
					bond.setStereo(Bond.Stereo_None);
				}else if(index==3) {
					bond.setOrder(Bond.Order_Triple);
					bond.setStereo(Bond.Stereo_None);
				}else if(index==4) {
					bond.setOrder(Bond.Order_Single);
					bond.setStereo(Bond.Stereo_Up);	
				}else if(index==5) {
					bond.setOrder(Bond.Order_Single);
					bond.setStereo(Bond.Stereo_Down);
				}else if(index==6) {
					bond.setOrder(Bond.Order_Single);
					bond.setStereo(Bond.Stereo_Either);
				}
				// Called for every target after its type step, even when the type was left
				// unchanged.
				bond.getMol().setDBond();
				// The swatch colour is applied unless the blank entry is chosen; Others still
				// applies the custom colour.
				if(colorCB.getSelectedIndex()!=0){
					bond.setColor(c);
				}
			}
			
			jd.hide();
			cc.repaint();
		}
	}


	/**
	 * Sets only the text and makes the label transparent, so rows take no per-row colours.
	 */
	class ListRendererColor extends DefaultListCellRenderer {

		public Component  getListCellRendererComponent(JList list,Object value,int modelIndex,
													   boolean isSelected,boolean cellHasFocus) {
			if(value instanceof Color){
				setText(ColorManager.c2s((Color)value));
				setOpaque(false);
			}else{
				setText(value.toString());
				setOpaque(false);
			}
			return this;
		}

	}
	
	
	class MyPopupMenuListener implements PopupMenuListener {
		public void 	popupMenuWillBecomeVisible(PopupMenuEvent event){
			// Opening the list removes Others so it cannot be chosen. The selection and the swatch
			// stay until an entry is chosen, so closing the list without a choice keeps them.
			colors.remove(OTHERS);
		}
		public void 	popupMenuWillBecomeInvisible(PopupMenuEvent event){
			
		}
		public void 	popupMenuCanceled(PopupMenuEvent event){
			
		}
	}

}
