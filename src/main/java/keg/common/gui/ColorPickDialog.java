/*
 * Modal colour picker with a 6-by-7 palette, three channel sliders, three hex channel fields and a
 * "#RRGGBB" field, all bound to v_red, v_green and v_blue. Each edit path writes those values and
 * then calls normalizeRGB(). That method snaps each channel to a multiple of 51, rebuilds newColor
 * and rewrites every control and the preview swatch, so the controls always agree. The dialog is
 * its own ButtonActivatable: a palette click comes back through activateCB with the swatch's RGB
 * value as its id. Ok passes newColor.getRGB() to the parent's alertCB under this dialog's id,
 * while Cancel closes the dialog without notifying anyone.
 */
package keg.common.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;

import keg.common.util.DEBTutil;

public class ColorPickDialog extends Dialog implements ButtonActivatable {
	ButtonActivatable parent;
	int id;

	Label label;
	ColorButton button;
	Button b_cancel;
	Button b_ok;
	Font font1 = new Font("Helvetica", Font.BOLD, 12);
	Font font2 = new Font("Helvetica", Font.PLAIN, 10);
	Font font3 = new Font("Courier", Font.PLAIN, 12);
	/**
	 * defaultColor is shown unchanged in the "Original Color" swatch. newColor is the snapped
	 * colour that normalizeRGB() recomputes after every edit.
	 */
	Color defaultColor;
	Color newColor;
	/**
	 * Working channel values. Between edits each holds one of 0, 51, 102, 153, 204 or 255. During
	 * an edit they may briefly hold any parsed int until normalizeRGB() snaps them.
	 */
	int v_red, v_green, v_blue;

	Panel panel0;
	Panel panel1;
	Panel panel2;
	ColorButton originC;
	ColorButton newC;
	Scrollbar s_red;
	Scrollbar s_green;
	Scrollbar s_blue;
	TextField t_red;
	TextField t_green;
	TextField t_blue;
	TextField t_color;

	/**
	 * Same as the Frame form but owned by another dialog, so the picker can open from inside a
	 * modal dialog.
	 */
	public ColorPickDialog(Dialog frame, int id, ButtonActivatable parent, Color defaultColor) {
		super(frame, "Color picker", true);
		this.id = id;
		this.parent = parent;
		this.defaultColor = defaultColor;
		this.newColor = defaultColor;

		goLayout();
	}

	public ColorPickDialog(Frame frame, int id, ButtonActivatable parent, Color defaultColor) {
		super(frame, "Color picker", true);
		this.id = id;
		this.parent = parent;
		this.defaultColor = defaultColor;
		this.newColor = defaultColor;

		goLayout();
	}

	/**
	 * Builds three panels in turn, reusing panel0 for each: the palette in the centre, the
	 * controls on the east side and the buttons at the bottom. It then snaps the starting colour
	 * and shows the dialog. Because the dialog is modal, show() blocks until Ok or Cancel disposes
	 * it.
	 */
	void goLayout() {
		setBackground(Color.white);
		setLayout(new BorderLayout(10, 10));
		panel0 = new Panel();
		panel0.setLayout(new GridLayout(6, 7));

		// Each swatch uses its own 0xRRGGBB value as its id, so activateCB can rebuild the colour
		// from the id alone. All 42 colours use only the channel values 0x00, 0x33, 0x66, 0x99,
		// 0xCC and 0xFF, so they are already on the grid that normalizeRGB() snaps to.
		button =	new ColorButton(16, 16, 0x330000, this, new Color(0x330000));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x333300, this, new Color(0x333300));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x003300, this, new Color(0x003300));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x003333, this, new Color(0x003333));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x000033, this, new Color(0x000033));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x330033, this, new Color(0x330033));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x000000, this, new Color(0x000000));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x990000, this, new Color(0x990000));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x999900, this, new Color(0x999900));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x009900, this, new Color(0x009900));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x009999, this, new Color(0x009999));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x000099, this, new Color(0x000099));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x990099, this, new Color(0x990099));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x333333, this, new Color(0x333333));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xff0000, this, new Color(0xff0000));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffff00, this, new Color(0xffff00));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x00ff00, this, new Color(0x00ff00));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x00ffff, this, new Color(0x00ffff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x0000ff, this, new Color(0x0000ff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xff00ff, this, new Color(0xff00ff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x666666, this, new Color(0x666666));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xcc3333, this, new Color(0xcc3333));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xcccc33, this, new Color(0xcccc33));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x33cc33, this, new Color(0x33cc33));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x33cccc, this, new Color(0x33cccc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x3333cc, this, new Color(0x3333cc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xcc33cc, this, new Color(0xcc33cc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x999999, this, new Color(0x999999));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xff6666, this, new Color(0xff6666));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffff66, this, new Color(0xffff66));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x66ff66, this, new Color(0x66ff66));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x66ffff, this, new Color(0x66ffff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0x6666ff, this, new Color(0x6666ff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xff66ff, this, new Color(0xff66ff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xcccccc, this, new Color(0xcccccc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffcccc, this, new Color(0xffcccc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffffcc, this, new Color(0xffffcc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xccffcc, this, new Color(0xccffcc));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xccffff, this, new Color(0xccffff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xccccff, this, new Color(0xccccff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffccff, this, new Color(0xffccff));
		panel0.add(button);
		button =	new ColorButton(16, 16, 0xffffff, this, new Color(0xffffff));
		panel0.add(button);
		add("Center", panel0);

		// Controls panel. Rows are laid out with a GridBagLayout, where gridwidth REMAINDER ends a
		// row. The first row is the two preview swatches, and each channel row is then label,
		// slider, hex field.
		panel0 = new Panel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		panel0.setLayout(gridbag);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		panel1 = new Panel();
		panel1.setLayout(new BorderLayout(10, 10));

		panel2 = new Panel();
		panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
		label = new Label("Original Color");
		label.setFont(font1);
		panel2.add(label);
		// The preview swatches get id -1 so that activateCB ignores clicks on them.
		originC = new ColorButton(16, 16, -1, this, defaultColor);
		panel2.add(originC);
		panel1.add("West", panel2);

		panel2 = new Panel();
		panel2.setLayout(new FlowLayout(FlowLayout.LEFT));
		label = new Label("New Color");
		label.setFont(font1);
		panel2.add(label);
		newC = new ColorButton(16, 16, -1, this, newColor);
		panel2.add(newC);
		panel1.add("East", panel2);

		gridbag.setConstraints(panel1, gbc);
		panel0.add(panel1);

		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		label = new Label("Red");
		label.setFont(font1);
		gridbag.setConstraints(label, gbc);
		panel0.add(label);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		// Value 0, visible amount 1, range 0 to 6. An AWT scrollbar can reach at most maximum
		// minus visible, so the value runs from 0 to 5. Multiplied by 51 that spans 0 to 255 in
		// the same six steps as the snapped channels.
		s_red = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 6);
		gridbag.setConstraints(s_red, gbc);
		panel0.add(s_red);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		t_red = new TextField(3);
		t_red.setFont(font3);
		gridbag.setConstraints(t_red, gbc);
		panel0.add(t_red);

		gbc.gridwidth = 1;
		gbc.weightx = 0;
		label = new Label("Green");
		label.setFont(font1);
		gridbag.setConstraints(label, gbc);
		panel0.add(label);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		s_green = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 6);
		gridbag.setConstraints(s_green, gbc);
		panel0.add(s_green);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		t_green = new TextField(3);
		t_green.setFont(font3);
		gridbag.setConstraints(t_green, gbc);
		panel0.add(t_green);

		gbc.gridwidth = 1;
		gbc.weightx = 0;
		label = new Label("Blue");
		label.setFont(font1);
		gridbag.setConstraints(label, gbc);
		panel0.add(label);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		s_blue = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 6);
		gridbag.setConstraints(s_blue, gbc);
		panel0.add(s_blue);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		t_blue = new TextField(3);
		t_blue.setFont(font3);
		gridbag.setConstraints(t_blue, gbc);
		panel0.add(t_blue);

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.EAST;
		panel1 = new Panel();
		label = new Label("HTML");
		label.setFont(font3);
		panel1.add("Center", label);
		// Accepts "#RRGGBB" or a bare hex string. It is parsed by normalizeRGB(String) when the
		// user presses Enter or the field loses focus.
		t_color = new TextField(8);
		t_color.setFont(font3);
		panel1.add("East", t_color);
		gridbag.setConstraints(panel1, gbc);
		panel0.add(panel1);
		add("East", panel0);

		panel0 = new Panel();
		panel0.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		b_cancel = new Button("Cancel");
		b_cancel.setFont(font1);
		panel0.add(b_cancel);
		b_ok = new Button("Ok");
		b_ok.setFont(font1);
		panel0.add(b_ok);
		panel0.resize(panel0.minimumSize());
		add("South", panel0);
		
		// This must come after every control is built, because normalizeRGB() writes to all of
		// them. It also snaps a default colour that is off the grid. For example, a red of 200
		// becomes 204, while originC still shows the unsnapped default.
		v_red   = newColor.getRed();
		v_green = newColor.getGreen();
		v_blue  = newColor.getBlue();
		normalizeRGB();

		resize(400, 250);
		setResizable(false);
		show();
	}

	@Override
	public boolean handleEvent(Event event) {
		if (event.target == t_red && 
				(event.id == Event.ACTION_EVENT || event.id == Event.LOST_FOCUS)) {
			// Channel fields are read as hex. Text that does not parse is ignored without calling
			// normalizeRGB(), so the bad text stays in the field and the colour is left as it was.
			try {
				v_red = Integer.parseInt(t_red.getText(), 16);
				normalizeRGB();
			} catch (Exception e) {}
		}
		if (event.target == t_green && 
				(event.id == Event.ACTION_EVENT || event.id == Event.LOST_FOCUS)) {
			try {
				v_green = Integer.parseInt(t_green.getText(), 16);
				normalizeRGB();
			} catch (Exception e) {}
		}
		if (event.target == t_blue && 
				(event.id == Event.ACTION_EVENT || event.id == Event.LOST_FOCUS)) {
			try {
				v_blue = Integer.parseInt(t_blue.getText(), 16);
				normalizeRGB();
			} catch (Exception e) {}
		}
		if (event.target == t_color &&
				(event.id == Event.ACTION_EVENT || event.id == Event.LOST_FOCUS)) {
			normalizeRGB(t_color.getText());
		}

		if (event.id == Event.ACTION_EVENT) {
			// Cancel disposes the dialog without calling the parent, so the parent sees nothing.
			if (event.target == b_cancel) {
				dispose();
			} else if (event.target == b_ok) {
				// The value passed is getRGB(), which includes a fully opaque alpha byte. It is
				// therefore 0xFFRRGGBB and negative as an int; white, for example, gives -1.
				parent.alertCB(id, newColor.getRGB());
				dispose();
			}
		}
		
		// Event ids from SCROLL_LINE_UP to SCROLL_ABSOLUTE cover every kind of scrollbar move. The
		// new slider value 0 to 5 becomes a channel value by multiplying by 51; for example, 3
		// gives 153.
		if (event.id >= Event.SCROLL_LINE_UP && event.id <= Event.SCROLL_ABSOLUTE) {
			if (event.target == s_red) {
				v_red = s_red.getValue()*51;
				normalizeRGB();
			} else if (event.target == s_green) {
				v_green = s_green.getValue()*51;
				normalizeRGB();
			} else if (event.target == s_blue) {
				v_blue = s_blue.getValue()*51;
				normalizeRGB();
			}
		}
		return false;
	}

	/**
	 * Strips one leading '#' and pads anything shorter than six characters with '0' on the right.
	 * Only the first six characters are used, read as three hex pairs. For example, "#3366"
	 * becomes "336600", giving red 0x33, green 0x66 and blue 0x00. A pair that fails to parse
	 * leaves that channel's old value in place. A null argument would throw here.
	 */
	void normalizeRGB(String rgb) {
		String str = null;

		if (rgb.startsWith("#")) {
			str = rgb.substring(1);
		} else {
			str = rgb;
		}
		if (str.length() < 6) str = (str+"000000").substring(0, 6);

		try { v_red   = Integer.parseInt(str.substring(0, 2), 16); }
		catch (Exception e) {}

		try { v_green = Integer.parseInt(str.substring(2, 4), 16); }
		catch (Exception e) {}

		try { v_blue  = Integer.parseInt(str.substring(4, 6), 16); }
		catch (Exception e) {}

		normalizeRGB();
	}

	/**
	 * Rounds each channel to the nearest multiple of 51 through integer division. For example, 128
	 * gives (153)/51*51 = 153 and 200 gives 225/51*51 = 204. It then rebuilds newColor and writes
	 * the result back to the hex fields, the HTML field, the sliders (value/51) and the preview.
	 * That makes this method the single point that brings every control in line with the channel
	 * values.
	 */
	void normalizeRGB() {
		// Values outside 0..255, such as a typed "FFF", are clamped, so the Color constructor
		// never throws.
		v_red   = Math.max(0, Math.min(255, (v_red   + 25)/51*51));
		v_green = Math.max(0, Math.min(255, (v_green + 25)/51*51));
		v_blue  = Math.max(0, Math.min(255, (v_blue  + 25)/51*51));
		
		newColor = new Color(v_red, v_green, v_blue);

		t_red.setText(DEBTutil.printf(Integer.toString(v_red,   16).toUpperCase(), "2", '0'));
		t_green.setText(DEBTutil.printf(Integer.toString(v_green, 16).toUpperCase(), "2", '0'));
		t_blue.setText(DEBTutil.printf(Integer.toString(v_blue,  16).toUpperCase(), "2", '0'));
		// The HTML field is built from the channel fields' text, so it always shows the same
		// digits they do.
		t_color.setText("#" + t_red.getText() + t_green.getText() + t_blue.getText());

		s_red.setValue(v_red/51);
		s_green.setValue(v_green/51);
		s_blue.setValue(v_blue/51);
		
		// ColorButton paints its background colour, so the preview shows newColor once it is
		// repainted.
		newC.setBackground(newColor);
		newC.repaint();
	}

	/**
	 * Called by palette swatches with their RGB value as the id. A negative id, which the preview
	 * swatches use, is ignored. The three channels are read from the id, and the result is snapped
	 * and shown without notifying the parent.
	 */
	public void activateCB(int rgb) {
		if (rgb < 0) return;
		Color color = new Color(rgb);
		v_red   = color.getRed();
		v_green = color.getGreen();
		v_blue  = color.getBlue();
		normalizeRGB();
	}
	/**
	 * The remaining ButtonActivatable callbacks do nothing here, because only activateCB is used
	 * by this dialog's swatches.
	 */
	public boolean keyDown(Event event, int key) {
		return false;
	}
	public void mouseIn(int id) {
	}
	public void mouseOut(int id) {
	}
	public void alertCB(int id, int i) {}
	public void valuechangeCB(int id, Checkbox checkbox) {}
	public boolean menuCB(int id) {return false;}
	public boolean changeCB(int id) {return false;}
}
