/*
 * Modal alert dialog that shows one or two message lines above one, two or three buttons, then
 * beeps and opens itself from the constructor. The constructor picks how many buttons to build
 * from which button labels are null. When a button is pressed, action reports it to the parent's
 * alertCB, passing the dialog's id and a button number of 1 to 3, and then disposes the dialog.
 * Because the dialog is modal, show() does not return until a button has disposed it.
 */
package keg.common.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

public class AlertDialog extends Dialog {
	/**
	 * These values go to alertCB as its status argument. They tell the parent which button was
	 * pressed, counted from the left in the order the buttons were added.
	 */
	final static int BUTTON1 = 1;
	final static int BUTTON2 = 2;
	final static int BUTTON3 = 3;

	Panel panel1;
	Panel panel2;
	Frame frame;
	ButtonActivatable parent;
	int id;

	int offset;
	int focus;
	Label label1;
	Label label2;
	Button button1;
	Button button2;
	Button button3;
	Font font = new Font("Helvetica", Font.BOLD, 12);
	Font font2 = new Font("Helvetica", Font.BOLD, 10);

	/**
	 * One-button form. It fills the missing labels with null, so the main constructor builds only
	 * button1.
	 */
	public AlertDialog(Frame frame, int id, int flag, String msg1, 
	                   String msg2, ButtonActivatable parent, String b1) {
		this(frame, id, flag, msg1, msg2, parent, b1, null, null);
	}

	/**
	 * Two-button form. b3 is null, so the main constructor builds button1 and button2.
	 */
	public AlertDialog(Frame frame, int id, int flag, String msg1, 
	                   String msg2, ButtonActivatable parent, String b1, String b2) {
		this(frame, id, flag, msg1, msg2, parent, b1, b2, null);
	}

	/**
	 * msg2 is optional: when it is null there is only one label row. b1 must be given in every
	 * case. b2 decides whether a second button exists, and b3 is only looked at when b2 is not
	 * null.
	 */
	public AlertDialog(Frame frame, int id, int flag, String msg1, 
	                   String msg2, ButtonActivatable parent, String b1, String b2, String b3) {
		super(frame, true);
		this.id = id;
		this.parent = parent;

		setTitle("Alert");
		setLayout(new BorderLayout(20, 20));

		panel1 = new Panel();
		add("Center", panel1);
		panel1.setLayout(new GridLayout(0, 1));
		label1 = new Label(msg1);
		label1.setFont(font);
		panel1.add(label1);
		if (msg2 != null) {
			label2 = new Label(msg2);
			label2.setFont(font);
			panel1.add(label2);
		}

		panel2 = new Panel();
		panel2.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		// Buttons are added in order to a right-aligned flow. Only the buttons built here are
		// non-null, so action can compare event.target with button1 to button3 without a null
		// check.
		if (b2 == null) {
			button1 = new Button(b1);
			button1.setFont(font2);
			panel2.add(button1);
			if (flag < BUTTON1 || flag > BUTTON1 );
		} else if (b3 == null) {
			button1 = new Button(b1);
			button1.setFont(font2);
			panel2.add(button1);
			button2 = new Button(b2);
			button2.setFont(font2);
			panel2.add(button2);
			if (flag < BUTTON1 || flag > BUTTON2 );
		} else {
			button1 = new Button(b1);
			button1.setFont(font2);
			panel2.add(button1);
			button2 = new Button(b2);
			button2.setFont(font2);
			panel2.add(button2);
			button3 = new Button(b3);
			button3.setFont(font2);
			panel2.add(button3);
			if (flag < BUTTON1 || flag > BUTTON3 );
		}
		add("South", panel2);

		// The dialog has a fixed size of 400 by 100. It is centred across the screen and lifted
		// one dialog height above the middle. For example, on a 1280 by 1024 screen x =
		// (1280-400)/2 = 440 and y = 512-100 = 412.
		Dimension size = new Dimension(400, 100);
		resize(size);
		Dimension screenSize = getToolkit().getScreenSize();
		int x = (screenSize.width - size.width)/2;
		int y = screenSize.height/2 - size.height;
		move(x, y);
		setResizable(false);

		getToolkit().beep();
		show();
	}

	/**
	 * Each branch notifies the parent before dispose(). Clicks on other components are ignored.
	 * Returning false leaves the event unconsumed, so it keeps propagating.
	 */
	public boolean action(Event event, Object arg) {
		if (event.target == button1) {
			parent.alertCB(id, BUTTON1);
			dispose();
		} else if (event.target == button2) {
			parent.alertCB(id, BUTTON2);
			dispose();
		} else if (event.target == button3) {
			parent.alertCB(id, BUTTON3);
			dispose();
		}
		return false;
	}
}
