/*
 * Builds an SVG document string from a list of drawing objects, using the canvas's display scale,
 * fonts and spacing settings. stringWithSelectedObjcts makes several passes over the list so that
 * stereo bonds, then plain bonds, then group partner lines, then atom labels are written in that
 * order, and later elements paint over earlier ones. Each bond goes through stringWithBond, chosen
 * by bond order and stereo type. Each atom goes through stringWithAtom, which hands a { x, isoX,
 * hX, y, isoY } position array to the charge and hydrogen routines. Those routines share the
 * current font (set on the Graphics for metrics and read back by textString) and the fWidth and
 * fHeight scratch fields.
 */
package keg.common.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.EditMode;
import keg.compound.ReactionArrow;
import keg.compound.gui.CompoundCanvas;


/**
 * Each instance is bound to one canvas and edit mode, and takes its Graphics and display scale
 * from that canvas when it is built.
 */
public class SVGWriter {

	private static boolean MAC_OS_X = false;
	/**
	 * Its hydrogen_draw flag decides which atom label is drawn and whether implicit hydrogens are
	 * written at all.
	 */
	private EditMode editmode;
	private CompoundCanvas canvas;

	/**
	 * Fill color for the small square drawn for a lone atom that has no label and no color of its
	 * own.
	 */
	private Color labelC = Color.black;
	/**
	 * Background color used for the halo behind atom labels and for the two background polygons of
	 * hatch bonds.
	 */
	private Color backC = Color.white;
	/**
	 * Offset subtracted from every output coordinate; it starts at 0,0, so coordinates are written
	 * as the canvas computes them.
	 */
	Dimension d = new Dimension(0, 0);
	/**
	 * Scratch text measurements shared by the atom routines; each routine overwrites them, so a
	 * value is only good until the next routine that measures text.
	 */
	int fWidth;
	int fHalfW;
	int fHeight;
	/**
	 * Used only to get FontMetrics for the font set through setFont; nothing is painted on it.
	 */
	Graphics g;
	double dispscale;
	private Font currFont;

	/**
	 * The display scale is read once here, so a later change to the canvas scale does not affect
	 * this writer.
	 */
	public SVGWriter(EditMode editmode, CompoundCanvas canvas)
	{
		this.canvas = canvas;
		this.editmode = editmode;
		this.g = canvas.getGraphics();
		this.dispscale = canvas.getDispscale();
	}

	// Converts a set of objects to SVG
	// The strings are generated in layer order: stereo bonds, other bonds,
	// group lines, atoms
	public String stringWithSelectedObjcts(Vector objects)
	{
		// The document is built in one buffer, so a single call returns a complete SVG file with
		// header, one group and the closing tag.
		StringBuffer svgText = new StringBuffer();
		
		svgText.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		svgText.append("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n");
		svgText.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" title=\"FromKegDraw\">\n");
		svgText.append("<g class=\"mol\">");
		// First layer for stereo bonds
		for (int i = 0; i < objects.size(); i++) {
			Object item = objects.elementAt(i);
			if (item instanceof Bond) {
				// Skipping non-stereo bonds here and stereo bonds in the next pass splits the
				// bonds into two layers without sorting the list.
				if (((Bond) item).getStereo() == 0) {
					continue;
				}
				Bond bond = (Bond) item;
				// In shrink mode a bond that belongs to a group is left out, and the collapsed
				// group is shown instead by the partner lines below.
				if (canvas.isShrinkMode()) {
					if (bond.isNonGroupedBond()) {
						svgText.append(stringWithBond(bond));
					}
				} else {
					svgText.append(stringWithBond(bond));
				}
			}
		}
		// Second layer for non-stereo bonds
		for (int i = 0; i < objects.size(); i++) {
			Object item = objects.elementAt(i);
			if (item instanceof Bond) {
				if (((Bond) item).getStereo() != 0) {
					continue;
				}
				Bond bond = (Bond) item;
				if (canvas.isShrinkMode()) {
					if (bond.isNonGroupedBond()) {
						svgText.append(stringWithBond(bond));
					}
				} else {
					svgText.append(stringWithBond(bond));
				}
			}
		}
		// Lines from expressed groups to their partners
		if (canvas.isShrinkMode()) {
			// Partner lines are only drawn in shrink mode; they join each expressed group atom to
			// each of its partners in plain black.
			for (int i = 0; i < objects.size(); i++) {
				Object item = objects.elementAt(i);
				if (item instanceof Atom) {
					Atom atom = (Atom) item;
					if (atom.isExpress_group()) {
						for (int j = 0; j < atom.getGroupPartnerSize(); j++) {
							Atom p = atom.getGroupPartner(j);
							svgText.append(
									polylineString(
											p.DX(dispscale) - d.width,
											p.DY(dispscale) - d.height,
											atom.DX(dispscale) - d.width,
											atom.DY(dispscale) - d.height,
											Color.black, null));
						}
					}
				}
			}
		}
		// Last layer for atoms
		for (int i = 0; i < objects.size(); i++) {
			Object item = objects.elementAt(i);
			if (item instanceof Atom) {
				Atom atom = (Atom) item;
				// In shrink mode only non-grouped atoms get labels; otherwise every atom except an
				// expressed group atom does.
				if (canvas.isShrinkMode()) {
					if (atom.isNonGroupedAtom()) {
						svgText.append(stringWithAtom(atom));
					}
				} else if (!atom.isExpress_group()) {
					svgText.append(stringWithAtom(atom));
				}
			}
		}
		// Reaction arrows and brackets are not exported
		for (int i = 0; i < objects.size(); i++) {
			Object item = objects.elementAt(i);
			if (item instanceof ReactionArrow
					|| item instanceof Bracket) {
				continue;
			}
		}
		// Closes the group opened above and then the svg element; an empty list still gives a
		// valid, empty document.
		svgText.append("</g>");
		svgText.append("</svg>\n");	
		return svgText.toString();
	}

	/**
	 * Returns one or more SVG elements for a bond, chosen by bond order and then by stereo type
	 * for single bonds; coordinates come from the atoms' display positions or from the bond's own
	 * coordinate lists.
	 */
	private String stringWithBond(Bond bond)
	{
		StringBuffer bondStrings = new StringBuffer();

		// Five slots are enough for every polygon written here; a solid wedge must therefore yield
		// at most five points, and the hatch background polygons use the fifth slot to repeat the
		// first point.
		int[] x = new int[5];
		int[] y = new int[5];
		int hash_spacing = canvas.hash_spacing;
		int font_margin = canvas.font_margin;
		int bold_width = canvas.bold_width;
		double bond_spacing = canvas.bond_spacing;

		Vector c = null;
		Dimension c1 = null;
		Dimension c2 = null;
		Dimension d1 = null;
		Dimension d2 = null;
		Atom a1 = bond.getAtom1();
		Atom a2 = bond.getAtom2();
		Color bondC = Color.black;
		if (bond.getColor() != null) {
			bondC = bond.getColor();
		}
		// Orders 0, 4 to 8 and -1 all fall to a plain line between the two atom centers, as does
		// any order that has no case of its own.
		switch (bond.getOrder()) {
		case 0:
		case 6:
		case 7:
		case 8:
		case 4:
		case 5:
		case -1:
		{ // Single line
			bondStrings.append(polylineString(a1.DX(dispscale) - d.width,
							a1.DY(dispscale) - d.height,
							a2.DX(dispscale) - d.width,
							a2.DY(dispscale) - d.height, bondC, null));
			break;
		}
		case 1: {
			// Stereo types 0 and 3 draw a plain line; any stereo type without a case draws nothing
			// at all.
			switch (bond.getStereo()) {
			case 3:
			case 0:
				bondStrings.append(polylineString(a1.DX(dispscale) - d.width,
						a1.DY(dispscale) - d.height,
						a2.DX(dispscale) - d.width,
						a2.DY(dispscale) - d.height, bondC, null));
				break;
			// Solid Wedge - just draw a Filled Triangle
			case 1:
				// For a solid wedge, the points returned by coordinate are used as the corners of
				// a polygon with both stroke and fill set to the bond color.
				c = bond.coordinate(dispscale, font_margin, bold_width);
				for (int i = 0; i < c.size(); i++) {
					Dimension dim = (Dimension) c.elementAt(i);
					x[i] = dim.width - d.width;
					y[i] = dim.height - d.height;
				}
				bondStrings.append(polygonString(x, y, c.size(), bondC, bondC));
				break;
			// Draw a series of connected lines through the coordinates
			case 4:
				// Consecutive points are joined in pairs (0-1, 1-2, ...), so n points give n-1
				// line segments, for example a zigzag.
				c = bond.coordinate(dispscale, font_margin, bold_width);
				c1 = (Dimension) c.elementAt(0);
				c2 = null;
				for (int i = 1; i < c.size(); i++) {
					c2 = (Dimension) c.elementAt(i);
					bondStrings.append(polylineString(c1.width - d.width,
							c1.height - d.height,
							c2.width - d.width,
							c2.height - d.height, bondC, null));
					c1 = c2;
				}
				break;
			// Hatch Bond
			case 6: // Result coordinates are: 8 points for two background
					// polygons, then 2 points per line
				c = bond.coordinate(dispscale, font_margin, bold_width,
						hash_spacing);
				// first draw the lines
				for (int i = 8; i < c.size(); i = i + 2) {
					c1 = (Dimension) c.elementAt(i);
					c2 = (Dimension) c.elementAt(i + 1);
					bondStrings.append(polylineString(c1.width - d.width,
							c1.height - d.height,
							c2.width - d.width,
							c2.height - d.height, bondC, null));
				}
				// draw the first background polygon, then the second
				d1 = (Dimension) c.elementAt(0);
				x[0] = d1.width - d.width;
				y[0] = d1.height - d.height;
				x[4] = d1.width - d.width;
				y[4] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(1);
				x[1] = d1.width - d.width;
				y[1] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(2);
				x[2] = d1.width - d.width;
				y[2] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(3);
				x[3] = d1.width - d.width;
				y[3] = d1.height - d.height;
				// The background polygons are written after the hatch lines, so in the output they
				// lie on top of those lines.
				bondStrings.append(polygonString(x, y, 5, backC, backC));

				d1 = (Dimension) c.elementAt(4);
				x[0] = d1.width - d.width;
				y[0] = d1.height - d.height;
				x[4] = d1.width - d.width;
				y[4] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(5);
				x[1] = d1.width - d.width;
				y[1] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(6);
				x[2] = d1.width - d.width;
				y[2] = d1.height - d.height;
				d1 = (Dimension) c.elementAt(7);
				x[3] = d1.width - d.width;
				y[3] = d1.height - d.height;
				bondStrings.append(polygonString(x, y, 5, backC, backC));
				break;
			default:
				break;
			} // of switch stereo
			break; // from case order single
		}
		// Double Bond
		case 2:
			// For a double bond coordinate returns at least four points, taken as two separate
			// line segments (0-1 and 2-3).
			c = bond.coordinate(dispscale, font_margin, bond_spacing);
			c1 = (Dimension) c.elementAt(0);
			c2 = (Dimension) c.elementAt(1);
			d1 = (Dimension) c.elementAt(2);
			d2 = (Dimension) c.elementAt(3);
			bondStrings.append(polylineString(c1.width - d.width,
					c1.height - d.height,
					c2.width - d.width,
					c2.height - d.height, bondC, null));
			bondStrings.append(polylineString(d1.width - d.width,
					d1.height - d.height,
					d2.width - d.width,
					d2.height - d.height, bondC, null));
			break;
		// Triple Bond
		case 3:
			// For a triple bond coordinate returns six points: the two outer lines first (0-1,
			// 2-3), then the middle line (4-5).
			c = bond.coordinate(dispscale, font_margin, bond_spacing);
			// first outer bonds
			c1 = (Dimension) c.elementAt(0);
			c2 = (Dimension) c.elementAt(1);
			d1 = (Dimension) c.elementAt(2);
			d2 = (Dimension) c.elementAt(3);
			bondStrings.append(polylineString(c1.width - d.width,
					c1.height - d.height,
					c2.width - d.width,
					c2.height - d.height, bondC, null));
			bondStrings.append(polylineString(d1.width - d.width,
					d1.height - d.height,
					d2.width - d.width,
					d2.height - d.height, bondC, null));
			// Now middle bond
			c1 = (Dimension) c.elementAt(4);
			c2 = (Dimension) c.elementAt(5);
			bondStrings.append(polylineString(c1.width - d.width,
					c1.height - d.height,
					c2.width - d.width,
					c2.height - d.height, bondC, null));
			break;
		default:
			bondStrings.append(polylineString(a1.DX(dispscale) - d.width,
					a1.DY(dispscale) - d.height,
					a2.DX(dispscale) - d.width,
					a2.DY(dispscale) - d.height, bondC, null));
			break;
		} // of switch order
		return bondStrings.toString();
	}

	/**
	 * Only the first xpoint_count entries of x and y are written, as a flat comma list; for
	 * example three points give points="0,0,10,0,5,8".
	 */
	private String polygonString(
			int[] x, int[] y, int xpoint_count, Color lc, Color fc)
	{
		StringBuffer poly = new StringBuffer();
		poly.append("<polygon");
		int j;
		poly.append(" points=\"");
		for (j = 0; j < xpoint_count; j++) {
			poly.append(x[j] + "," + y[j]);
			if (j !=  xpoint_count -1) {
				poly.append(",");
			}
		}
		poly.append("\"");
		poly.append(" stroke=\""+colorString(lc)+"\"");
		poly.append(" fill=\""+colorString(fc)+"\"");
		poly.append("/>\n");
		return poly.toString();
	}

	/**
	 * Always writes a two-point polyline, i.e. a single line segment; a null fill gives
	 * fill="none".
	 */
	private String polylineString(
			int x1, int y1, int x2, int y2, Color lc, Color fc)
	{
		StringBuffer poly = new StringBuffer();
		poly.append("<polyline");
		poly.append(" points=\"" + x1 + "," + y1);
		poly.append("," + x2 + "," + y2 + "\"");
		poly.append(" stroke=\"" + colorString(lc) + "\"");
		poly.append(" fill=\"" + colorString(fc) + "\"");
		poly.append("/>\n");
		return poly.toString();
	}

	/**
	 * Lays out an atom label and its decorations from left to right: the main label, the isotope
	 * to the left of it, the charge or radical as a superscript, then implicit hydrogens; x tracks
	 * the right edge, isoX the left edge and isoY the height used for superscripts.
	 */
	private String stringWithAtom(Atom a)
	{
		StringBuffer atomString = new StringBuffer();
		String label = a.getDrawLabel(editmode.hydrogen_draw);
		setFont(canvas.getlFont(a));
		FontMetrics fm = g.getFontMetrics();
		// Text height is ascent plus descent less one; it is used to center the label vertically
		// and to size its background box.
		fHeight = fm.getAscent() + fm.getDescent() - 1;

		int x = a.DX(dispscale);
		int y = a.DY(dispscale);
		int hX = x; // loc for Hydrogen Text
		int isoX = x; // loc for Isotope Text
		int isoY = y;

		// Draw the atomlabel
		Color atomC = Color.black;
		if (a.getColor() != null) {
			atomC = a.getColor();
		}
		// Empty labels here ..
		if (label.length() == 0 && a.getIsotope() == 0) {
			if (a.numBond() == 0) { // Draw a "Ball" if the atom is alone
				// If it has a color, --> paint it with that color
				// Otherwise paint it with the label color
				atomString.append(rectString(x - 2 - d.width,
					y - 2 - d.height,
					5, 5, null, (a.col == null)?labelC:a.col));	
			}

		} else { // draw the main label .. if it exists
			// An isotope on an atom with an empty label still needs a symbol to attach to, so "C"
			// is used.
			if (label.length() == 0)
				label = "C"; // for isotope!
			// The label is shifted left by half the width of its first character, so that
			// character is centered on the atom: a first-character width of 10 at x=100 starts the
			// text at 95.
			fHalfW = fm.stringWidth(label.substring(0, 1)) / 2;
			fWidth = fm.stringWidth(label);
			x -= fHalfW;
			y += fHeight / 2;
			isoX = x;
			hX = x;
			isoY = y - fHeight + 2;
			// Because atoms are written after bonds, the box and the four background-colored
			// copies shifted one pixel up, down, left and right cover the bond lines under the
			// label.
			atomString.append("<g class=\"whitespace\">\n");
			atomString.append("\t" + rectString(x - d.width -1,
					y - fHeight - d.height,
					fWidth+2, fHeight, null, backC));
			// move to the text baseline
			y -= fm.getDescent() - 2;
			// background-colored copies shifted by one pixel around the label
			atomString.append("\t" + textString(x - d.width-1, y-d.height, label, backC));
			atomString.append("\t" + textString(x - d.width  , y-d.height-1, label, backC));
			atomString.append("\t" + textString(x - d.width +1, y-d.height, label, backC));
			atomString.append("\t" + textString(x - d.width  , y-d.height+1, label, backC));
			atomString.append("</g>\n");
			atomString.append(
					textString(x - d.width, y-d.height, label, atomC));
			// Moves x to the right end of the label so the charge, radical and right-side
			// hydrogens start after it.
			x += fWidth;
		}

		// Draw the sup/sub labels in order: isotope, then charge or
		// radical, then implicit hydrogens
		// Isotope
		if (a.getIsotope() != 0) {
			label = Integer.toString(a.getIsotope());
			setFont(canvas.getlFontSup(a));
			fm = g.getFontMetrics();
			fHeight = fm.getHeight();
			fWidth = fm.stringWidth(label);
			// The isotope number is right-aligned one pixel left of the label's left edge, and
			// isoX is moved there so a left hydrogen is placed further left still.
			isoX -= fWidth + 1;
			int dashShift = fHeight / 2+2; // shift to correct lower shift;
			atomString.append(
					textString(isoX - d.width, 
						isoY + fHeight - d.height - dashShift, label, atomC));
			isoX--;
			// end of draw isotope label
		}

		// Charge
		if (a.getCharge() != 0 && a.getHydrogenDraw() != 1) {
			int[] xyData = stringWithChargedAtom(atomString, a,
					new int[] { x, isoX, hX, y, isoY }, d, atomC);
			x = xyData[0];
			isoX = xyData[1];
			hX = xyData[2];
			y = xyData[3];
			isoY = xyData[4];

			// raise by half the height of the letter
			if (a.getHydrogenDraw() == 4) {
				isoY -= fHeight / 2;
			}
		} else if (a.getRadical() != 0) { // draw radical only if charge is not
			// used
			label = "";
			// One asterisk per radical unit, so a radical value of 2 gives "**".
			for (int i = 0; i < a.getRadical(); i++) {
				label = label + "*";
			}
			setFont(canvas.getlFontSup(a));
			fm = g.getFontMetrics();
			fHeight = fm.getHeight();
			atomString.append(
					textString(x - d.width,
							isoY + fHeight - d.height, label, atomC));
		}

		// Implicite Hydrogens
		if (editmode.hydrogen_draw) {
			if (a.getHydrogenDraw() != 0) {
				int[] xyData = stringWithImpliciteHydrogendAtom(atomString,
						a, label, new int[] { x, isoX, hX, y, isoY }, d, atomC);
				x = xyData[0];
				isoX = xyData[1];
				hX = xyData[2];
				y = xyData[3];
				isoY = xyData[4];
			}
		}

		// Charge after the hydrogens for hydrogen draw type 1
		if (a.getCharge() != 0 && a.getHydrogenDraw() == 1) {
			stringWithChargedAtom(atomString, a, 
						new int[] { x, isoX, hX, y, isoY }, d, atomC);
		}
		return atomString.toString();
	}

	/**
	 * textString reads the font back through getCurrentFont, so this must be called before writing
	 * text in a new font, or the style attribute and the metrics will not match.
	 */
	private void setFont(Font font)
	{
		g.setFont(font);
		this.currFont = font;
	}

	private Font getCurrentFont()
	{
		return this.currFont;
	}

	/**
	 * Writes one text element whose style comes from the current font; a null color leaves out the
	 * fill attribute.
	 */
	private String textString(int x, int y, String label, Color col)
	{
		StringBuffer text = new StringBuffer();
		text.append("<text><tspan");
		// Font first
		text.append(" style=\"" + stringWithFont(getCurrentFont()) + "\"");
		text.append(" x=\"" + x + "\"");
		text.append(" y=\"" + y + "\"");
		if (col != null) {
			text.append(" fill=\"" + colorString(col) + "\"");
		}
		text.append(">");
		text.append(label);
		text.append("</tspan></text>\n");
		return text.toString();
	}

	/**
	 * Only the family and the point size (as pixels) are taken from the font.
	 */
	private String stringWithFont(Font font)
	{
		StringBuffer fontString = new StringBuffer();
		fontString.append(" font-family: '" + font.getFamily() + "';");
		fontString.append(" font-weight: normal;"); // always written as normal
		fontString.append(" font-style: normal;"); // always written as normal
		fontString.append(" font-size: " + font.getSize() + "px;");
		return fontString.toString();
	}

	/**
	 * A null stroke or fill color is written as "none" by colorString.
	 */
	private String rectString(int x, int y, int width, int height, 
								Color linec, Color fillc)
	{
		StringBuffer rect = new StringBuffer();
		rect.append("<rect");
		rect.append(" x=\""+x+"\"");
		rect.append(" y=\""+y+"\"");
		rect.append(" width=\""+width+"\"");
		rect.append(" height=\""+height+"\"");
		rect.append(" stroke=\""+colorString(linec)+"\"");
		rect.append(" fill=\""+colorString(fillc)+"\"");
		rect.append("/>\n");
		return rect.toString();
	}

	/**
	 * Each channel is written as two lower-case hex digits: red 255, green 10, blue 0 gives
	 * "#ff0a00"; a null color gives "none".
	 */
	private String colorString(Color col)
	{
		if (col == null)
			return "none";
		String rh = Integer.toHexString(col.getRed());
		String gh = Integer.toHexString(col.getGreen());
		String bh = Integer.toHexString(col.getBlue());
		
		if (rh.length() == 1) rh = "0"+ rh;
		if (gh.length() == 1) gh = "0"+ gh;
		if (bh.length() == 1) bh = "0"+ bh;
		
		return "#"+rh+gh+bh;
	}

	/**
	 * This routine computes a string for an Implicit Hydrogen figure, taking
	 * into account the hydrogen draw position of the atom.
	 *
	 *@param  label  the last drawn label; nothing is drawn if it is empty.
	 *@param  xyData the current positions { x, isoX, hX, y, isoY }.
	 *@return the updated positions.
	 */
	private int[] stringWithImpliciteHydrogendAtom(StringBuffer svgText, Atom a,
			String label, int[] xyData, Dimension dims, Color atomC)
	{
		int x = xyData[0];
		int isoX = xyData[1];
		int hX = xyData[2];
		int y = xyData[3];
		int isoY = xyData[4];
		// Returns the same array unchanged when there is nothing to attach hydrogens to.
		if (label.length() == 0) {
			return xyData;
		}
		setFont(canvas.getlFont(a));
		FontMetrics fm = g.getFontMetrics();

		String text = null;
		// Some vertical offsets below depend on the platform, detected by whether os.name contains
		// "mac os" in any case.
		boolean os_mac = System.getProperty("os.name").toLowerCase().indexOf(
				"mac os") > -1;

		int shift = 0;
		switch (a.getHydrogenDraw()) {
		// H goes at x, just after the label; a count above 1 follows in the superscript font, one
		// pixel further right and three pixels lower, and x ends after it.
		case 1: // H right of the label
			text = "H";
			fWidth = fm.stringWidth(text);
			svgText.append(textString(x - dims.width,
						y - dims.height, text, atomC));
			x += fWidth;
			if (a.getImplicitHydrogen() > 1) {
				text = Integer.toString(a.getImplicitHydrogen());
				setFont(canvas.getlFontSup(a));
				fWidth = g.getFontMetrics().stringWidth(text);
				x++;
				svgText.append(textString(x - dims.width,
						y + 3 - dims.height, text, atomC));
				x += fWidth;
			}
			break;
		case 2: // H below the label
			text = "H";
			fWidth = fm.stringWidth(text);
			fHeight = fm.getHeight();
			y += fHeight;
			// hX still holds the label's left edge, so the H sits under the first letter; with the
			// platform shift, fHeight 15 places it 9 pixels lower on non-Mac systems, and the
			// count is 3 pixels lower again.
			shift = (os_mac) ? -4 : -6;
			svgText.append(textString(hX - dims.width,
						y + shift - dims.height, text, atomC));
			if (a.getImplicitHydrogen() > 1) {
				shift += 3;
				text = Integer.toString(a.getImplicitHydrogen());
				svgText.append(
						textString(hX + fWidth + 1 - dims.width,
						y + shift - dims.height,
						text, atomC));
				fWidth = fm.stringWidth(text);
			}
			break;
		case 3: // H left of the label
			// The count is placed first and the H to the left of it, each one pixel apart, so the
			// pair reads "H2" in front of the label.
			if (a.getImplicitHydrogen() > 1) {
				text = Integer.toString(a.getImplicitHydrogen());
				fWidth = fm.stringWidth(text);
				isoX -= fWidth + 1;
				svgText.append(
						textString(isoX - dims.width, y + 3 - dims.height,
						text, atomC));
			}
			text = "H";
			fWidth = fm.stringWidth(text);
			isoX -= fWidth + 1;
			svgText.append(
					textString(isoX - dims.width,
					y - dims.height, text, atomC));
			break;
		case 4: // H above the label
			text = "H";
			fWidth = fm.stringWidth(text);
			// The H sits above the first letter at isoY less the shift; x is set to the right of
			// the H (and of its count) so later text follows it.
			shift = (os_mac) ? 2 : 3;
			svgText.append(
					textString(hX - dims.width,
					isoY - shift - dims.height, text, atomC));
			x = hX + fWidth + 1;
			if (a.getImplicitHydrogen() > 1) {
				shift -= 3;
				text = Integer.toString(a.getImplicitHydrogen());
				svgText.append(textString(hX + fWidth + 1 - dims.width,
						 isoY - dims.height - shift, text, atomC));
				fWidth = fm.stringWidth(text);
				x += fWidth + 1;
			}
			fHeight = fm.getHeight();
			// Raises isoY by the font height plus the remaining shift, so anything placed after
			// this sits above the hydrogen.
			isoY -= fHeight + shift;
			break;
		default:
			break;
		} // of Switch
		return new int[] { x, isoX, hX, y, isoY };
	}

	/**
	 * This routine computes a string for a charge figure of the atom.
	 *
	 *@param  xyData the current positions { x, isoX, hX, y, isoY }.
	 *@return the positions, unchanged.
	 */
	private int[] stringWithChargedAtom(StringBuffer svgText, Atom a,
			int[] xyData, Dimension dims, Color atomC)
	{

		int shift = 0;
		int x = xyData[0], isoX = xyData[1], hX = xyData[2], y = xyData[3], isoY = xyData[4];

		String sublabel = "";
		setFont(canvas.getlFontSup(a));
		FontMetrics fm = g.getFontMetrics();
		// The magnitude comes before the sign: charge -2 gives "2-", -1 gives "-", +1 gives "+"
		// and +3 gives "3+".
		if (a.getCharge() < -1) {
			sublabel = Integer.toString(-a.getCharge()) + "-";
		} else if (a.getCharge() == -1) {
			sublabel = "-";
		} else if (a.getCharge() == 1) {
			sublabel = "+";
		} else if (a.getCharge() > 1) {
			sublabel = Integer.toString(a.getCharge()) + "+";
		}
		// The charge baseline is isoY plus the superscript height, so it sits near the top of the
		// label; this height stays in fHeight for the caller.
		fHeight = fm.getAscent() + fm.getDescent();
		svgText.append(
				textString(x - dims.width,
				isoY + fHeight - dims.height - shift, sublabel, atomC));
		return new int[] { x, isoX, hX, y, isoY };
	}
}
