/*
 * An AWT canvas that paints a Reaction together with free Text items, and turns mouse gestures
 * into edits chosen by editmode.operation. A press records the gesture state (pressPt, startAtom,
 * pressBond, undoDone) and sets editmode.status. Drags update curPt, and they move, rotate, erase
 * or extend the lasso. The release acts on the status saved at press: it builds a ring, chain,
 * bond, arrow or bracket, or selects a region. Edits take an undo snapshot through
 * editmode.setUNDO and end in finishEdit, which refines the reaction, recomputes hydrogens and
 * drops references to deleted items. Painting goes through an off-screen image shifted by the
 * scroll offsets, and hit tests measure in display pixels at dispscale within tolerance.
 */
package keg.compound.gui;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemObject;
import keg.compound.DEBT;
import keg.compound.EditMode;
import keg.compound.Molecule;
import keg.compound.Reaction;
import keg.compound.ReactionArrow;
import keg.compound.Text;

/**
 * Drawing surface of the compound editor. Paints a Reaction and implements every mouse tool
 * named by EditMode. Model pixel coordinates are virtual-screen coordinates: painting is shifted
 * by the scroll offsets and mouse points get the offsets added before hit testing.
 */
public class CompoundCanvas extends Canvas {

	/**
	 * The LABEL_FONT and BRACKET_FONT preferences index this array with 0..2; any other value
	 * keeps the default font's name.
	 */
	static final String[] FONT_NAMES = {"Courier", "Helvetica", "TimesRoman"};

	public EditMode editmode;
	public CompoundPanel parentK;

	public Font lFont;
	public Font lFontSUP;
	public Font bFont;

	public Color labelC = Color.black;
	public Color foreC = Color.black;
	public Color bC = Color.black;
	public Color blC = Color.black;
	public Color highC = Color.red;
	public Color backC = Color.white;
	public Color selectC = Color.blue;

	public int fixed_length = 20;
	public int bold_width = 3;
	public double bond_spacing = 0.2;
	public int margin_width = 5;
	public int tolerance = 5;
	public int hash_spacing = 3;
	public int font_margin = 6;

	/** Marks grouped (functional group) atoms when the group view is off. */
	public boolean shrinkPartMarker = false;

	/**
	 * Pixels per model unit. newAtom divides pixel offsets by it, so a 40-pixel offset at 20
	 * becomes 2.0.
	 */
	double dispscale = 20.0;
	/**
	 * Scroll offsets: modelPoint adds them to mouse points, and paint translates by their
	 * negatives.
	 */
	int hoffset = 0;
	int voffset = 0;
	/**
	 * The minimum area that painting() fills with the background.
	 */
	Dimension virtual_screen = new Dimension(0, 0);

	Reaction reaction;
	/**
	 * Free text items belong to the canvas, not to the reaction; exists and getBoundSize look for
	 * them here.
	 */
	Vector texts = new Vector();

	/**
	 * The off-screen buffer is reused for as long as the canvas size stays the same.
	 */
	private Image offImage;
	private Dimension offSize;

	/* atom label popups and inline input */
	private PopupMenu atomPopup;
	/**
	 * Secondary popups, opened by the ATOM1 and ATOM2 entries of the main popup.
	 */
	private PopupMenu atomPopup1;
	private PopupMenu atomPopup2;
	/**
	 * A one-field input window, created on first use and then reused.
	 */
	private Dialog labelWindow;
	private TextField labelField;
	/**
	 * The atom being relabelled. When it is null, applyLabel creates a new atom at labelPoint in
	 * model pixels.
	 */
	private Atom labelAtom;
	private Point labelPoint;
	/**
	 * Popup position in canvas coordinates, without scroll offsets. It is used to place the
	 * secondary popups and the input window.
	 */
	private Point popupPoint;

	/* gesture state */
	private Point pressPt;
	/**
	 * The previous drag point; moves and rotations apply the change since this point.
	 */
	private Point lastPt;
	private Point curPt;
	/**
	 * Set once the pointer has gone more than 3 pixels from the press point.
	 */
	private boolean dragged;
	/**
	 * Keeps a gesture that calls undoOnce to a single snapshot.
	 */
	private boolean undoDone;
	private boolean shiftDown;
	/**
	 * What a DRAW press hit. pressBond is looked up only when no atom was near, so at most one of
	 * the two is set.
	 */
	private Atom startAtom;
	private Bond pressBond;
	/**
	 * Lasso vertices as Dimension values in model pixels.
	 */
	private Vector lasso = new Vector();
	/**
	 * rotCenter is in model pixels; lastAngle and totalAngle are screen radians, with y pointing
	 * down.
	 */
	private Point rotCenter;
	private double lastAngle;
	private double totalAngle;

	public CompoundCanvas(CompoundPanel parentK, EditMode editmode) {
		this.parentK = parentK;
		this.editmode = editmode;
		// Preferences load before setScale, because dispscale may come from them.
		loadPreferences();
		editmode.setScale(dispscale);
		setBackground(backC);
		Handler h = new Handler();
		addMouseListener(h);
		addMouseMotionListener(h);
		addKeyListener(h);
	}

	/** Renderer only (export, print, preview): no panel, no editing. */
	public CompoundCanvas() {
		// No listeners are registered, so this canvas never edits. paintFeedback also returns at
		// once when parentK is null.
		this.parentK = null;
		this.editmode = new EditMode();
		loadPreferences();
		editmode.setScale(dispscale);
		setBackground(backC);
	}

	// ------------------------------------------------------------------ preferences

	private static String pref(String key) {
		// DEBT is initialised on first use. Any failure gives null, which makes the typed readers
		// below fall back to their defaults.
		try {
			if (DEBT.pref == null) {
				DEBT.init("CompoundDraw", "CompoundDraw.ini");
			}
			String v = DEBT.pref.get(key);
			return (v == null) ? null : v.trim();
		} catch (Exception e) {
			return null;
		}
	}

	private static int prefInt(String key, int def, int min) {
		try {
			// A missing key makes parseInt throw, which returns the default. A value below min is
			// replaced by the default, not clamped: FIXED_LENGTH "0" with min 1 gives 20.
			int v = Integer.parseInt(pref(key));
			return (v < min) ? def : v;
		} catch (Exception e) {
			return def;
		}
	}

	private static double prefDouble(String key, double def) {
		try {
			double v = Double.parseDouble(pref(key));
			// Zero or negative values are rejected in favour of the default.
			return (v > 0) ? v : def;
		} catch (Exception e) {
			return def;
		}
	}

	private static Color prefColor(String prefix, Color def) {
		try {
			int r = Integer.parseInt(pref(prefix + "R"));
			int g = Integer.parseInt(pref(prefix + "G"));
			int b = Integer.parseInt(pref(prefix + "B"));
			// Each channel keeps its low 8 bits, so 300 becomes 44. If any of R, G or B is
			// missing, the whole default colour is used.
			return new Color(r & 255, g & 255, b & 255);
		} catch (Exception e) {
			return def;
		}
	}

	private static Font prefFont(String prefix, Font def) {
		// The default index -1 keeps def's name. A style above 3 (3 meaning bold plus italic)
		// falls back to def's style.
		int idx = prefInt(prefix + "FONT", -1, 0);
		String name = (idx >= 0 && idx < FONT_NAMES.length) ? FONT_NAMES[idx] : def.getName();
		int style = prefInt(prefix + "STYLE", def.getStyle(), 0);
		if (style > 3) style = def.getStyle();
		int size = prefInt(prefix + "SIZE", def.getSize(), 1);
		return new Font(name, style, size);
	}

	private void loadPreferences() {
		labelC = prefColor("LABEL_COLOR_", Color.black);
		foreC = prefColor("FORE_COLOR_", Color.black);
		backC = prefColor("BACK_COLOR_", Color.white);
		highC = prefColor("HIGHLIGHT_", Color.red);
		bC = prefColor("BRACKET_COLOR_", Color.black);
		blC = bC;
		selectC = prefColor("SELECT_FRAME_", new Color(0, 0, 255));
		fixed_length = prefInt("FIXED_LENGTH", 20, 1);
		bold_width = prefInt("BOLD_WIDTH", 3, 1);
		tolerance = prefInt("TOLERANCE", 5, 1);
		// Stored in percent, so 20 becomes a spacing of 0.2.
		bond_spacing = prefInt("BOND_SPACING", 20, 1) / 100.0;
		margin_width = prefInt("MARGIN_WIDTH", 5, 1);
		hash_spacing = prefInt("HASH_SPACING", 3, 1);
		font_margin = prefInt("FONT_MARGIN", 6, 0);
		dispscale = prefDouble("DISP_SCALE", 20.0);
		lFont = prefFont("LABEL_", new Font("Helvetica", Font.PLAIN, 12));
		// The superscript font is two thirds of the label size (12 gives 8) and never below 1.
		lFontSUP = new Font(lFont.getName(), lFont.getStyle(), Math.max(1, lFont.getSize() * 2 / 3));
		bFont = prefFont("BRACKET_", new Font("Helvetica", Font.PLAIN, 12));
	}

	// ------------------------------------------------------------------ API used by the panel and dialogs

	public void setConteiner(Reaction r) {
		// Hover, atom and bond references from the previous document are cleared. recalcAll marks
		// all geometry to be recomputed at the current scale.
		reaction = r;
		editmode.setScale(dispscale);
		editmode.near_object = null;
		editmode.atom = null;
		editmode.bond = null;
		recalcAll(r);
		repaint();
	}

	Reaction getReaction() {
		// Falls back to the panel's reaction on first use.
		if (reaction == null && parentK != null) reaction = parentK.reaction;
		return reaction;
	}

	public void setDispScale(double scale) {
		// A scale of zero or below is ignored.
		if (scale <= 0) return;
		dispscale = scale;
		editmode.setScale(scale);
		recalcAll(reaction);
		// resetArea runs because the selection frame's pixel size changes with the scale.
		editmode.resetArea();
		repaint();
	}

	public double getDispscale() {
		return dispscale;
	}

	public boolean isShrinkMode() {
		return editmode.isShrinkMode();
	}

	public int getHoffset() {
		return hoffset;
	}

	public int getVoffset() {
		return voffset;
	}

	public void setHoffset(int h) {
		hoffset = h;
	}

	public void setVoffset(int v) {
		voffset = v;
	}

	public Dimension getVirtualScreen() {
		// Returns and stores copies, so callers cannot change the field through a shared
		// Dimension.
		return new Dimension(virtual_screen);
	}

	public void setVirtualScreen(Dimension d) {
		virtual_screen = new Dimension(d);
	}

	public void setVirtualScreen(int w, int h) {
		virtual_screen = new Dimension(w, h);
	}

	public Font getlFont(Atom a) {
		// An atom font size of 0, or one equal to lFont's, uses the shared font; any other size
		// builds a new Font. For example 18 gives an 18-point label.
		if (a != null && a.getFontsize() > 0 && a.getFontsize() != lFont.getSize()) {
			return new Font(lFont.getName(), lFont.getStyle(), a.getFontsize());
		}
		return lFont;
	}

	public Font getlFontSup(Atom a) {
		if (a != null && a.getFontsize() > 0 && a.getFontsize() != lFont.getSize()) {
			// Example: an 18-point atom gets a 12-point superscript.
			return new Font(lFont.getName(), lFont.getStyle(), Math.max(1, a.getFontsize() * 2 / 3));
		}
		return lFontSUP;
	}

	/**
	 * Applies a typed label such as "13C2-", "N" or "NH2". Hydrogens written after a known element
	 * are dropped, because they are implicit hydrogens computed from the bonds.
	 */
	public void setAtomLabel(Atom atom, String fullLabel) {
		if (atom == null || fullLabel == null) return;
		// Blank input is ignored and leaves the atom as it was.
		fullLabel = fullLabel.trim();
		if (fullLabel.length() == 0) return;
		// The label keeps only what stripHydrogens leaves. The hydrogens are then recomputed for
		// this atom and for each bonded neighbour, and every bond is flagged for recalculation.
		atom.setFullLabel(stripHydrogens(fullLabel));
		atom.calcImplicitHydrogen();
		atom.decisideHydrogenDraw();
		for (int i = 0; i < atom.numBond(); i++) {
			Bond b = atom.getBond(i);
			b.setRecalc(true);
			Atom o = b.pairAtom(atom);
			if (o != null) {
				o.calcImplicitHydrogen();
				o.decisideHydrogenDraw();
			}
		}
		atom.setRecalc(true);
		editmode.flag_edit = true;
	}

	/**
	 * Examples: "13NH2+" becomes "13N+" and "NH3" becomes "N". "Hg", "H2", "NHe" and "CHO" come
	 * back unchanged: the first two have no separate H after an element, "He" is read as an
	 * element, and "O" may not follow the hydrogen count.
	 */
	private static String stripHydrogens(String s) {
		int p = 0;
		while (p < s.length() && Character.isDigit(s.charAt(p))) p++;
		// Only a string whose first non-digit is an upper-case letter can hold an element symbol.
		if (p >= s.length() || !Character.isUpperCase(s.charAt(p))) return s;
		int e = p + 1;
		if (e < s.length() && Character.isLowerCase(s.charAt(e))) e++;
		String el = s.substring(p, e);
		// The hydrogens are kept when the element is H itself, when no 'H' follows it, or when the
		// symbol is not in DEBT.periodic_label.
		if (el.equals("H") || e >= s.length() || s.charAt(e) != 'H' || !isElement(el)) return s;
		int q = e + 1;
		// An 'H' followed by a lower-case letter begins another symbol, such as "He" or "Hg".
		if (q < s.length() && Character.isLowerCase(s.charAt(q))) return s;
		while (q < s.length() && Character.isDigit(s.charAt(q))) q++;
		String rest = s.substring(q);
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			// After the hydrogen count only digits and '+', '-' or '*' may follow; anything else
			// keeps the whole label.
			if (!Character.isDigit(c) && c != '+' && c != '-' && c != '*') return s;
		}
		return s.substring(0, e) + rest;
	}

	private static boolean isElement(String el) {
		try {
			// Index 0 of the table is skipped, as in PeriodicTable.
			for (int i = 1; i < DEBT.periodic_label.length; i++) {
				if (el.equals(DEBT.periodic_label[i])) return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Drops the atom-label popups; they are rebuilt from the panel's three template lists
	 * (parentK.getAtomTemplate/1/2) when the LABEL tool next needs them.
	 */
	public void resetAtomTemplate() {
		// The old menus are also removed from the canvas, so the rebuilt ones are not added beside
		// them.
		if (atomPopup != null) remove(atomPopup);
		if (atomPopup1 != null) remove(atomPopup1);
		if (atomPopup2 != null) remove(atomPopup2);
		atomPopup = null;
		atomPopup1 = null;
		atomPopup2 = null;
	}

	private void buildAtomPopups() {
		// Built once. Without a panel no popup exists, and showLabelPopup falls back to the text
		// input.
		if (parentK == null || atomPopup != null) return;
		atomPopup = buildPopup(parentK.getAtomTemplate());
		atomPopup1 = buildPopup(parentK.getAtomTemplate1());
		atomPopup2 = buildPopup(parentK.getAtomTemplate2());
		add(atomPopup);
		add(atomPopup1);
		add(atomPopup2);
	}

	private PopupMenu buildPopup(Vector items) {
		PopupMenu pm = new PopupMenu();
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The item text doubles as the action command; labelChosen gives ATOM1, ATOM2 and
				// other their special meaning.
				labelChosen(e.getActionCommand());
			}
		};
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				String s = String.valueOf(items.elementAt(i));
				// Blank entries are skipped. String.valueOf lets non-string entries appear through
				// toString.
				if (s.trim().length() == 0) continue;
				MenuItem mi = new MenuItem(s);
				mi.setActionCommand(s);
				mi.addActionListener(al);
				pm.add(mi);
			}
		}
		return pm;
	}

	/** Ends a pending label choice or typed label; a safe no-op otherwise. */
	public void cancelAtomLabel() {
		if (labelWindow != null && labelWindow.isVisible()) {
			labelWindow.setVisible(false);
		}
		// The status is reset only if a label gesture owned it, so other tools keep their state.
		if (editmode.status == EditMode.status_LABEL) {
			editmode.status = EditMode.status_NORMAL;
		}
		labelAtom = null;
		labelPoint = null;
	}

	public void painting(Graphics g) {
		setQuality(g);
		g.setColor(backC);
		// Draws on the caller's Graphics with no translation. The fill covers at least the virtual
		// screen, or the visible area plus the offsets.
		g.fillRect(0, 0, Math.max(virtual_screen.width, getSize().width + hoffset),
				Math.max(virtual_screen.height, getSize().height + voffset));
		Reaction r = getReaction();
		if (r != null) paintReaction(g, r);
		paintTexts(g);
		paintFeedback(g);
	}

	/** Paints the objects of r only, no background. Selected objects are highlighted. */
	public void paintReaction(Graphics g, Reaction r) {
		if (r == null) return;
		setQuality(g);
		double s = dispscale;
		// Every paint marks all atoms and bonds for recalculation, so drawn geometry follows the
		// current scale and labels.
		recalcAll(r);
		// Brackets go first, so bonds and atom labels paint over them.
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket br = r.getBracket(i);
			if (br != null) drawBracket(g, br);
		}
		// stereo bonds first: the hashed bond masks parts of its lines with the background
		for (int layer = 0; layer < 2; layer++) {
			for (int i = 0; i < r.objectNum(); i++) {
				if (!(r.getObject(i) instanceof Molecule)) continue;
				Molecule m = (Molecule) r.getObject(i);
				for (int j = 1; j <= m.getBondNum(); j++) {
					Bond b = m.getBond(j);
					if (b == null || !visibleBond(b)) continue;
					// True for stereo bonds in layer 0 and for plain bonds in layer 1, so each
					// visible bond is drawn exactly once.
					if ((b.getStereo() != 0) == (layer == 0)) drawBond(g, b);
				}
			}
		}
		// In group view, a line joins each group partner to the isExpress_group atom.
		if (isShrinkMode()) {
			for (int i = 0; i < r.objectNum(); i++) {
				if (!(r.getObject(i) instanceof Molecule)) continue;
				Molecule m = (Molecule) r.getObject(i);
				for (int j = 1; j <= m.getAtomNum(); j++) {
					Atom a = m.getAtom(j);
					if (a == null || !a.isExpress_group()) continue;
					g.setColor(a.isSelect() ? highC : foreC);
					for (int k = 0; k < a.getGroupPartnerSize(); k++) {
						Atom p = a.getGroupPartner(k);
						g.drawLine(p.DX(s), p.DY(s), a.DX(s), a.DY(s));
					}
				}
			}
		}
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) {
				Atom a = m.getAtom(j);
				if (a == null || !visibleAtom(a)) continue;
				drawAtom(g, a);
				// When the group view is off and shrinkPartMarker is set, grouped atoms get a
				// circle of radius tolerance.
				if (!isShrinkMode() && shrinkPartMarker && !a.isNonGroupedAtom()) {
					g.setColor(selectC);
					g.drawOval(a.DX(s) - tolerance, a.DY(s) - tolerance, tolerance * 2, tolerance * 2);
				}
			}
		}
		// Arrows are drawn last, above the molecules.
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof ReactionArrow) drawArrow(g, (ReactionArrow) r.getObject(i));
		}
	}

	public Rectangle getBoundSize(Graphics g, Reaction r) {
		Rectangle bound = null;
		// A null reaction, or a drawing with nothing in it, gives an empty rectangle at the
		// origin.
		if (r == null) return new Rectangle(0, 0, 0, 0);
		double s = dispscale;
		recalcAll(r);
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject o = r.getObject(i);
			if (o instanceof Molecule) {
				Molecule m = (Molecule) o;
				for (int j = 1; j <= m.getAtomNum(); j++) {
					Atom a = m.getAtom(j);
					if (a == null || !visibleAtom(a)) continue;
					bound = union(bound, atomBox(g, a));
				}
			} else if (o instanceof ReactionArrow) {
				ReactionArrow ar = (ReactionArrow) o;
				// Taking min and abs handles arrows that point left or up. The box is then grown
				// by 6 pixels on every side.
				Rectangle rc = new Rectangle(Math.min(ar.DX1(), ar.DX2()), Math.min(ar.DY1(), ar.DY2()),
						Math.abs(ar.DX2() - ar.DX1()), Math.abs(ar.DY2() - ar.DY1()));
				rc.grow(6, 6);
				bound = union(bound, rc);
			}
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket br = r.getBracket(i);
			if (br == null) continue;
			Rectangle rc = br.getRect(s);
			FontMetrics fm = metrics(g, bFont);
			// A bracket's box is widened by its label width plus 4 and made taller by half a font
			// height, to hold the label.
			rc.width += fm.stringWidth(bracketLabel(br)) + 4;
			rc.height += fm.getHeight() / 2;
			bound = union(bound, rc);
		}
		// Texts count only for the canvas's own reaction, because they belong to the canvas.
		if (r == getReaction()) {
			for (int i = 0; i < texts.size(); i++) {
				Text t = (Text) texts.elementAt(i);
				bound = union(bound, textBox(g, t));
			}
		}
		return (bound == null) ? new Rectangle(0, 0, 0, 0) : bound;
	}

	public void dipose() {
		// Releases the input window and the buffer; the next paint builds a new buffer.
		cancelAtomLabel();
		if (labelWindow != null) {
			labelWindow.dispose();
			labelWindow = null;
		}
		if (offImage != null) {
			offImage.flush();
			offImage = null;
		}
		offSize = null;
	}

	public void unselect() {
		Reaction r = getReaction();
		if (r != null) {
			r.unselect();
			for (int i = 0; i < r.bracketNum(); i++) {
				// Brackets are unselected in their own pass, then the selection list and area are
				// reset.
				if (r.getBracket(i) != null) r.getBracket(i).unselect();
			}
		}
		editmode.clear();
		editmode.resetArea();
		repaint();
	}

	public void showAtomPreferenceDialog(Point p) {
		Reaction r = getReaction();
		if (r == null || parentK == null) return;
		// Goes ahead if the selection holds an atom. Otherwise it returns when other items are
		// selected or no atom is under the pointer; a selection of only bonds, for example,
		// returns here.
		if (hasSelected(Atom.class) ? false : (editmode.selected.size() > 0 || editmode.atom == null)) return;
		// The snapshot comes before the dialog, which edits the atoms directly.
		editmode.setUNDO(r);
		AtomPreferenceDialog.show(p, this);
		afterDialog();
	}

	public void showBondPreferenceDialog(Point p) {
		Reaction r = getReaction();
		if (r == null || parentK == null) return;
		// The same gate as for atoms, applied to bonds.
		if (hasSelected(Bond.class) ? false : (editmode.selected.size() > 0 || editmode.bond == null)) return;
		editmode.setUNDO(r);
		BondPreferenceDialog.show(p, this);
		afterDialog();
	}

	/** The dialogs flag their targets as selected; only editmode.selected stays highlighted. */
	private void afterDialog() {
		Reaction r = getReaction();
		// Atoms and bonds the dialog flagged as selected, but which are not in editmode.selected,
		// get their flag cleared before finishEdit.
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) {
				Atom a = m.getAtom(j);
				if (a != null && a.isSelect() && !editmode.selected.contains(a)) a.select(false);
			}
			for (int j = 1; j <= m.getBondNum(); j++) {
				Bond b = m.getBond(j);
				if (b != null && b.isSelect() && !editmode.selected.contains(b)) b.select(false);
			}
		}
		finishEdit();
	}

	private boolean hasSelected(Class c) {
		for (int i = 0; i < editmode.selected.size(); i++) {
			// isInstance also matches subclasses of c.
			if (c.isInstance(editmode.selected.elementAt(i))) return true;
		}
		return false;
	}

	public void addText(Text t) {
		// Null or already-listed texts are not added again; repaint happens either way.
		if (t != null && !texts.contains(t)) texts.addElement(t);
		repaint();
	}

	public Vector getTexts() {
		return texts;
	}

	public void deleteText(Text t) {
		texts.removeElement(t);
		// The text is also removed from the selection and the hover, so painting does not draw
		// feedback for it.
		editmode.selected.removeElement(t);
		if (editmode.near_object == t) editmode.near_object = null;
		repaint();
	}

	// ------------------------------------------------------------------ painting

	public void update(Graphics g) {
		// update does not clear first, because paint fills the whole buffer; this avoids AWT's
		// default erase-then-paint flicker.
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0) return;
		// The buffer is rebuilt only when the size changes. createImage gives null while the
		// canvas is not displayable, and painting is then skipped.
		if (offImage == null || offSize == null || !offSize.equals(d)) {
			if (offImage != null) offImage.flush();
			offImage = createImage(d.width, d.height);
			offSize = d;
			if (offImage == null) return;
		}
		Graphics og = offImage.getGraphics();
		setQuality(og);
		og.setColor(backC);
		og.fillRect(0, 0, d.width, d.height);
		// The negative scroll offsets map model pixels to window pixels for everything drawn after
		// this.
		og.translate(-hoffset, -voffset);
		Reaction r = getReaction();
		if (r != null) paintReaction(og, r);
		paintTexts(og);
		paintFeedback(og);
		og.dispose();
		g.drawImage(offImage, 0, 0, this);
	}

	private static void setQuality(Graphics g) {
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
	}

	private FontMetrics metrics(Graphics g, Font f) {
		// Measuring with the target Graphics makes export and print sizes match; without it the
		// canvas's own metrics are used.
		if (g != null) return g.getFontMetrics(f);
		return getFontMetrics(f);
	}

	private void recalcAll(Reaction r) {
		if (r == null) return;
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) {
				if (m.getAtom(j) != null) m.getAtom(j).setRecalc(true);
			}
			for (int j = 1; j <= m.getBondNum(); j++) {
				if (m.getBond(j) != null) m.getBond(j).setRecalc(true);
			}
		}
	}

	private boolean visibleAtom(Atom a) {
		// In group view, only atoms that isNonGroupedAtom accepts are shown. Otherwise every atom
		// except isExpress_group atoms is shown.
		return isShrinkMode() ? a.isNonGroupedAtom() : !a.isExpress_group();
	}

	private boolean visibleBond(Bond b) {
		if (isShrinkMode()) return b.isNonGroupedBond();
		// Outside group view, a bond is hidden when either end is an isExpress_group atom.
		return !b.getAtom1().isExpress_group() && !b.getAtom2().isExpress_group();
	}

	private void drawBond(Graphics g, Bond b) {
		double s = dispscale;
		Color c = b.isSelect() ? highC : (b.getColor() != null ? b.getColor() : foreC);
		g.setColor(c);
		Atom a1 = b.getAtom1();
		Atom a2 = b.getAtom2();
		Vector v;
		// The bond is flagged so coordinate() below recomputes from current positions.
		b.setRecalc(true);
		switch (b.getOrder()) {
		case 1:
			switch (b.getStereo()) {
			case Bond.Stereo_Up:
				v = b.coordinate(s, font_margin, bold_width);
				// An Up wedge is the whole point list filled as one polygon.
				fillPoly(g, v, 0, v.size());
				break;
			case Bond.Stereo_Either:
				v = b.coordinate(s, font_margin, bold_width);
				// Either is drawn as a polyline through every returned point.
				for (int i = 1; i < v.size(); i++) line(g, v, i - 1, i);
				break;
			case Bond.Stereo_Down:
				v = b.coordinate(s, font_margin, bold_width, hash_spacing);
				// From index 8 on, consecutive pairs (8–9, 10–11, ...) are hash strokes. The first
				// eight points form two quadrilaterals, filled with the background after the
				// strokes.
				for (int i = 8; i + 1 < v.size(); i += 2) line(g, v, i, i + 1);
				if (v.size() >= 8) {
					g.setColor(backC);
					fillPoly(g, v, 0, 4);
					fillPoly(g, v, 4, 4);
					g.setColor(c);
				}
				break;
			default:
				g.drawLine(a1.DX(s), a1.DY(s), a2.DX(s), a2.DY(s));
				break;
			}
			break;
		case 2:
			v = b.coordinate(s, font_margin, bond_spacing);
			// When coordinate() returns too few points, a single line is drawn instead of a double
			// one.
			if (v.size() >= 4) {
				line(g, v, 0, 1);
				line(g, v, 2, 3);
			} else {
				g.drawLine(a1.DX(s), a1.DY(s), a2.DX(s), a2.DY(s));
			}
			break;
		case 3:
			v = b.coordinate(s, font_margin, bond_spacing);
			if (v.size() >= 6) {
				line(g, v, 0, 1);
				line(g, v, 2, 3);
				line(g, v, 4, 5);
			} else {
				g.drawLine(a1.DX(s), a1.DY(s), a2.DX(s), a2.DY(s));
			}
			break;
		default:
			g.drawLine(a1.DX(s), a1.DY(s), a2.DX(s), a2.DY(s));
			break;
		}
	}

	private static void line(Graphics g, Vector v, int i, int j) {
		Dimension p = (Dimension) v.elementAt(i);
		Dimension q = (Dimension) v.elementAt(j);
		g.drawLine(p.width, p.height, q.width, q.height);
	}

	private static void fillPoly(Graphics g, Vector v, int from, int n) {
		int[] x = new int[n];
		int[] y = new int[n];
		for (int i = 0; i < n; i++) {
			Dimension d = (Dimension) v.elementAt(from + i);
			x[i] = d.width;
			y[i] = d.height;
		}
		g.fillPolygon(x, y, n);
		// The outline after the fill keeps very thin shapes visible.
		g.drawPolygon(x, y, n);
	}

	/** Label, isotope, charge or radical and implicit hydrogens; the layout follows SVGWriter. */
	private void drawAtom(Graphics g, Atom a) {
		double s = dispscale;
		String label = a.getDrawLabel(editmode.hydrogen_draw);
		Color atomC = a.isSelect() ? highC : (a.getColor() != null ? a.getColor() : labelC);
		g.setFont(getlFont(a));
		FontMetrics fm = g.getFontMetrics();
		int fHeight = fm.getAscent() + fm.getDescent() - 1;
		int x = a.DX(s);
		int y = a.DY(s);
		int hX = x;
		int isoX = x;
		int isoY = y;
		// An unlabelled atom without isotope: an atom with no bonds gets a 5×5 dot. With no charge
		// or radical nothing more is drawn; otherwise the charge goes above and to the right.
		if (label.length() == 0 && a.getIsotope() == 0) {
			if (a.numBond() == 0) {
				g.setColor(atomC);
				g.fillRect(x - 2, y - 2, 5, 5);
			}
			if (a.getCharge() == 0 && a.getRadical() == 0) return;
			isoY = y - fHeight / 2 - 2;
			x += 3;
		} else {
			// An unlabelled atom with an isotope is written as "C" so the isotope has a label to
			// sit beside.
			if (label.length() == 0) label = "C";
			int fWidth = fm.stringWidth(label);
			// The label is centred on its first letter, so the atom point falls on the element
			// symbol; left-directed groups centre on the last letter. If "O" is 10 pixels wide,
			// "OH" starts 5 pixels left of the atom.
			int fHalfW = fm.stringWidth(label.substring(0, 1)) / 2;
			if (a.isExpress_group() && a.getGroupLabelDirection() == Atom.GROUP_DIRECT_LEFT) {
				fHalfW = fWidth - fm.stringWidth(label.substring(label.length() - 1)) / 2;
			}
			x -= fHalfW;
			y += fHeight / 2;
			isoX = x;
			hX = x;
			isoY = y - fHeight + 2;
			g.setColor(backC);
			// The background rectangle hides bond ends under the label.
			g.fillRect(x - 1, y - fHeight, fWidth + 2, fHeight);
			y -= fm.getDescent() - 2;
			g.setColor(atomC);
			g.drawString(label, x, y);
			// x now marks the label's right edge, where the charge and the right-hand hydrogens
			// continue.
			x += fWidth;
		}
		g.setColor(atomC);
		if (a.getIsotope() != 0) {
			String iso = Integer.toString(a.getIsotope());
			g.setFont(getlFontSup(a));
			FontMetrics sm = g.getFontMetrics();
			int h = sm.getHeight();
			// The isotope is right-aligned 1 pixel left of the label, in superscript size.
			isoX -= sm.stringWidth(iso) + 1;
			g.drawString(iso, isoX, isoY + h - (h / 2 + 2));
			isoX--;
		}
		if (a.getCharge() != 0 && a.getHydrogenDraw() != Atom.Hydrogen_Right) {
			drawCharge(g, a, x, isoY);
			if (a.getHydrogenDraw() == Atom.Hydrogen_Above) {
				FontMetrics sm = g.getFontMetrics();
				isoY -= (sm.getAscent() + sm.getDescent()) / 2;
			}
		} else if (a.getRadical() != 0 && a.getCharge() == 0) {
			String rad = "";
			for (int i = 0; i < a.getRadical(); i++) rad += "*";
			g.setFont(getlFontSup(a));
			g.drawString(rad, x, isoY + g.getFontMetrics().getHeight());
		}
		// Hydrogens need the global hydrogen_draw switch, a placement other than None, a label,
		// and a positive implicit count.
		if (editmode.hydrogen_draw && a.getHydrogenDraw() != Atom.Hydrogen_None && label.length() > 0
				&& a.getImplicitHydrogen() > 0) {
			g.setFont(getlFont(a));
			FontMetrics hm = g.getFontMetrics();
			int n = a.getImplicitHydrogen();
			String cnt = Integer.toString(n);
			switch (a.getHydrogenDraw()) {
			case Atom.Hydrogen_Right:
				g.drawString("H", x, y);
				x += hm.stringWidth("H");
				// A count is written only above 1: one hydrogen shows "H", two show "H2".
				if (n > 1) {
					g.setFont(getlFontSup(a));
					x++;
					g.drawString(cnt, x, y + 3);
					x += g.getFontMetrics().stringWidth(cnt);
				}
				break;
			case Atom.Hydrogen_Below: {
				int yy = y + hm.getHeight() - 6;
				g.drawString("H", hX, yy);
				if (n > 1) {
					g.setFont(getlFontSup(a));
					g.drawString(cnt, hX + hm.stringWidth("H") + 1, yy + 3);
				}
				break;
			}
			case Atom.Hydrogen_Left:
				// For the left side the count goes first and then H to its left, so it reads
				// "H2N".
				if (n > 1) {
					g.setFont(getlFontSup(a));
					isoX -= g.getFontMetrics().stringWidth(cnt) + 1;
					g.drawString(cnt, isoX, y + 3);
					g.setFont(getlFont(a));
				}
				isoX -= hm.stringWidth("H") + 1;
				g.drawString("H", isoX, y);
				break;
			case Atom.Hydrogen_Above: {
				int yy = isoY - 3;
				g.drawString("H", hX, yy);
				if (n > 1) {
					g.setFont(getlFontSup(a));
					g.drawString(cnt, hX + hm.stringWidth("H") + 1, yy + 3);
				}
				break;
			}
			default:
				break;
			}
		}
		if (a.getCharge() != 0 && a.getHydrogenDraw() == Atom.Hydrogen_Right) {
			drawCharge(g, a, x, isoY);
		}
	}

	private void drawCharge(Graphics g, Atom a, int x, int isoY) {
		int c = a.getCharge();
		// Examples: -1 gives "-", -2 gives "2-", 1 gives "+", 3 gives "3+".
		String t = (c < -1) ? (-c) + "-" : (c == -1) ? "-" : (c == 1) ? "+" : c + "+";
		g.setFont(getlFontSup(a));
		FontMetrics fm = g.getFontMetrics();
		g.drawString(t, x, isoY + fm.getAscent() + fm.getDescent());
	}

	private Rectangle atomBox(Graphics g, Atom a) {
		double s = dispscale;
		int x = a.DX(s);
		int y = a.DY(s);
		String label = a.getDrawLabel(editmode.hydrogen_draw);
		// An atom with nothing to draw gets a 6×6 box around its point.
		if (label.length() == 0 && a.getIsotope() == 0 && a.getCharge() == 0) {
			return new Rectangle(x - 3, y - 3, 6, 6);
		}
		FontMetrics fm = metrics(g, getlFont(a));
		if (label.length() == 0) label = "C";
		int w = fm.stringWidth(label);
		int hw = fm.getHeight();
		Rectangle r = new Rectangle(x - fm.stringWidth(label.substring(0, 1)) / 2, y - hw / 2, w, hw);
		int extra = fm.stringWidth("H") + fm.stringWidth("0");
		// Room for the hydrogens or charge marks is added as one "H" plus one digit width on each
		// side.
		if (editmode.hydrogen_draw && a.getImplicitHydrogen() > 0) r.grow(extra, hw / 2);
		if (a.getIsotope() != 0 || a.getCharge() != 0 || a.getRadical() != 0) r.grow(extra, hw / 3);
		return r;
	}

	private Rectangle textBox(Graphics g, Text t) {
		FontMetrics fm = metrics(g, t.getFont());
		Rectangle r = new Rectangle(t.getX(), t.getY() - fm.getAscent(), fm.stringWidth(t.getText()),
				fm.getAscent() + fm.getDescent());
		// The bounds are stored on the Text for hit tests, the selection frame and selectRegion;
		// paintTexts refreshes them on every paint.
		t.setBounds(r);
		return new Rectangle(r);
	}

	private static Rectangle union(Rectangle a, Rectangle b) {
		// A null accumulator starts from a copy of b.
		if (a == null) return new Rectangle(b);
		return a.union(b);
	}

	private void drawArrow(Graphics g, ReactionArrow ar) {
		g.setColor(ar.isSelect() ? highC : (ar.getColor() != null ? ar.getColor() : foreC));
		g.drawLine(ar.DX1(), ar.DY1(), ar.DX2(), ar.DY2());
		Vector h = ar.arrowHead();
		fillPoly(g, h, 0, h.size());
	}

	private Rectangle bracketBox(Bracket br) {
		double s = dispscale;
		// The box spans all eight corner points of the two sides.
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		for (int side = 1; side <= 2; side++) {
			for (int pos = 1; pos <= 4; pos++) {
				int x = br.DX(s, side, pos);
				int y = br.DY(s, side, pos);
				minx = Math.min(minx, x);
				maxx = Math.max(maxx, x);
				miny = Math.min(miny, y);
				maxy = Math.max(maxy, y);
			}
		}
		return new Rectangle(minx, miny, maxx - minx, maxy - miny);
	}

	private static String bracketLabel(Bracket br) {
		String l = br.getLabel();
		return (l == null) ? "" : l;
	}

	private void drawBracket(Graphics g, Bracket br) {
		double s = dispscale;
		for (int side = 1; side <= 2; side++) {
			// A side is highlighted when the whole bracket, or that side alone, is selected.
			boolean sel = br.isSelectAll() || br.getSelectSide() == side;
			g.setColor(sel ? highC : blC);
			int[] x = new int[4];
			int[] y = new int[4];
			for (int pos = 1; pos <= 4; pos++) {
				x[pos - 1] = br.DX(s, side, pos);
				y[pos - 1] = br.DY(s, side, pos);
			}
			g.drawPolyline(x, y, 4);
		}
		String label = bracketLabel(br);
		if (label.length() > 0) {
			g.setFont(bFont);
			g.setColor(br.isSelect() ? highC : bC);
			// The label sits at side 0, position 0. The baseline is lowered by half the ascent, so
			// the text centres vertically on that point.
			g.drawString(label, br.DX(s, 0, 0), br.DY(s, 0, 0) + g.getFontMetrics().getAscent() / 2);
		}
	}

	private void paintTexts(Graphics g) {
		for (int i = 0; i < texts.size(); i++) {
			Text t = (Text) texts.elementAt(i);
			g.setFont(t.getFont());
			// A text counts as selected by being in editmode.selected, not by a flag of its own.
			g.setColor(editmode.selected.contains(t) ? highC : (t.getColor() != null ? t.getColor() : labelC));
			g.drawString(t.getText(), t.getX(), t.getY());
			textBox(g, t);
		}
	}

	/** Selection frame, hover mark and the preview of the gesture in progress. */
	private void paintFeedback(Graphics g) {
		if (parentK == null) return;
		double s = dispscale;
		Rectangle sa = editmode.select_area;
		// select_area.x of -1 means no selection area has been worked out.
		if (editmode.selected.size() > 0 && sa.x != -1) {
			g.setColor(selectC);
			int m = tolerance + 2;
			g.drawRect(sa.x - m, sa.y - m, sa.width + m * 2, sa.height + m * 2);
		}
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (o instanceof Atom && visibleAtom((Atom) o)) {
				Atom a = (Atom) o;
				g.setColor(highC);
				g.drawRect(a.DX(s) - 3, a.DY(s) - 3, 6, 6);
			} else if (o instanceof Text) {
				Rectangle r = ((Text) o).getBounds();
				if (r != null) {
					g.setColor(selectC);
					g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
				}
			}
		}
		Object near = editmode.near_object;
		// The hover mark is hidden while a move is in progress.
		if (near != null && editmode.status != EditMode.status_MOVE) {
			g.setColor(highC);
			if (near instanceof Atom) {
				Atom a = (Atom) near;
				int r = tolerance + 3;
				g.drawOval(a.DX(s) - r, a.DY(s) - r, r * 2, r * 2);
			} else if (near instanceof Bond) {
				Bond b = (Bond) near;
				thick(g, b.getAtom1().DX(s), b.getAtom1().DY(s), b.getAtom2().DX(s), b.getAtom2().DY(s));
			} else if (near instanceof ReactionArrow) {
				ReactionArrow ar = (ReactionArrow) near;
				thick(g, ar.DX1(), ar.DY1(), ar.DX2(), ar.DY2());
			} else if (near instanceof Bracket) {
				Rectangle r = bracketBox((Bracket) near);
				g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
			} else if (near instanceof Text) {
				Rectangle r = ((Text) near).getBounds();
				if (r != null) g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
			}
		}
		// Gesture previews are drawn only between a press and its release.
		if (pressPt == null || curPt == null) return;
		if (editmode.status == EditMode.status_SELECT) {
			g.setColor(selectC);
			if (editmode.select_mode == EditMode.select_RECT) {
				Rectangle r = rect(pressPt, curPt);
				g.drawRect(r.x, r.y, r.width, r.height);
			} else if (lasso.size() > 1) {
				Polygon p = lassoPolygon();
				g.drawPolygon(p);
			}
		} else if (editmode.status == EditMode.status_DRAW && dragged) {
			g.setColor(highC);
			switch (editmode.operation) {
			case EditMode.operation_DRAW: {
				Vector pts = previewPoints();
				for (int i = 1; i < pts.size(); i++) {
					Point p = (Point) pts.elementAt(i - 1);
					Point q = (Point) pts.elementAt(i);
					g.drawLine(p.x, p.y, q.x, q.y);
				}
				break;
			}
			case EditMode.operation_ARROW: {
				int[] ad = arrowSpec();
				// The preview arrow comes from the same arrowSpec that buildArrow uses.
				drawArrowShape(g, new ReactionArrow(pressPt.x, pressPt.y, ad[0], ad[1]));
				break;
			}
			case EditMode.operation_BRACKET: {
				Rectangle r = rect(pressPt, curPt);
				drawBracketShape(g, r);
				break;
			}
			default:
				break;
			}
		}
	}

	private static void drawArrowShape(Graphics g, ReactionArrow ar) {
		g.drawLine(ar.DX1(), ar.DY1(), ar.DX2(), ar.DY2());
		Vector h = ar.arrowHead();
		fillPoly(g, h, 0, h.size());
	}

	private void drawBracketShape(Graphics g, Rectangle r) {
		// The arms are a quarter of fixed_length, at least 4 pixels; 20 gives 5.
		int t = Math.max(4, fixed_length / 4);
		g.drawPolyline(new int[] {r.x + t, r.x, r.x, r.x + t}, new int[] {r.y, r.y, r.y + r.height, r.y + r.height}, 4);
		int rx = r.x + r.width;
		g.drawPolyline(new int[] {rx - t, rx, rx, rx - t}, new int[] {r.y, r.y, r.y + r.height, r.y + r.height}, 4);
	}

	private static void thick(Graphics g, int x1, int y1, int x2, int y2) {
		if (g instanceof Graphics2D) {
			Graphics2D g2 = (Graphics2D) g;
			// The 3-pixel stroke is set only for this line; the old stroke is put back.
			Stroke old = g2.getStroke();
			g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawLine(x1, y1, x2, y2);
			g2.setStroke(old);
		} else {
			g.drawLine(x1, y1, x2, y2);
		}
	}

	private static Rectangle rect(Point a, Point b) {
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	private Polygon lassoPolygon() {
		Polygon p = new Polygon();
		for (int i = 0; i < lasso.size(); i++) {
			Dimension d = (Dimension) lasso.elementAt(i);
			p.addPoint(d.width, d.height);
		}
		return p;
	}

	// ------------------------------------------------------------------ hit testing

	private Atom nearAtom(Point p, Atom omit) {
		Reaction r = getReaction();
		if (r == null) return null;
		double s = dispscale;
		Atom best = null;
		// Atoms farther than tolerance + 0.5 pixels are ignored. Because the test is <=, a later
		// atom at an equal distance replaces an earlier one.
		double bestD = tolerance + 0.5;
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) {
				Atom a = m.getAtom(j);
				// omit keeps the starting atom of a drag from catching the pointer.
				if (a == null || a == omit || !visibleAtom(a)) continue;
				double d = Math.hypot(a.DX(s) - p.x, a.DY(s) - p.y);
				if (d <= bestD) {
					bestD = d;
					best = a;
				}
			}
		}
		return best;
	}

	private Bond nearBond(Point p) {
		Reaction r = getReaction();
		if (r == null) return null;
		double s = dispscale;
		Bond best = null;
		double bestD = tolerance + 0.5;
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getBondNum(); j++) {
				Bond b = m.getBond(j);
				if (b == null || !visibleBond(b)) continue;
				// Bonds are measured as segments between their atoms' display points.
				double d = segDist(p, b.getAtom1().DX(s), b.getAtom1().DY(s), b.getAtom2().DX(s), b.getAtom2().DY(s));
				if (d <= bestD) {
					bestD = d;
					best = b;
				}
			}
		}
		return best;
	}

	private ReactionArrow nearArrow(Point p) {
		Reaction r = getReaction();
		if (r == null) return null;
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof ReactionArrow) {
				ReactionArrow ar = (ReactionArrow) r.getObject(i);
				// The first arrow within tolerance + 2 pixels wins, oldest first.
				if (segDist(p, ar.DX1(), ar.DY1(), ar.DX2(), ar.DY2()) <= tolerance + 2) return ar;
			}
		}
		return null;
	}

	private Bracket nearBracket(Point p) {
		Reaction r = getReaction();
		return (r == null) ? null : r.nearBracket(p.x, p.y, dispscale, tolerance);
	}

	private Text nearText(Point p) {
		// The newest text wins.
		for (int i = texts.size() - 1; i >= 0; i--) {
			Text t = (Text) texts.elementAt(i);
			if (t.contains(p)) return t;
		}
		return null;
	}

	private Object hitObject(Point p) {
		// Priority is atom, bond, arrow, bracket, then text, so a press near a bond's end picks
		// the atom.
		Object o = nearAtom(p, null);
		if (o == null) o = nearBond(p);
		if (o == null) o = nearArrow(p);
		if (o == null) o = nearBracket(p);
		if (o == null) o = nearText(p);
		return o;
	}

	private static double segDist(Point p, double x1, double y1, double x2, double y2) {
		double dx = x2 - x1, dy = y2 - y1;
		double l2 = dx * dx + dy * dy;
		// Projects p onto the segment and clamps to its ends. For (0,0)-(10,0): p=(5,5) gives
		// t=0.5 and distance 5, and p=(15,0) clamps t to 1, also distance 5. A zero-length segment
		// uses t=0.
		double t = (l2 == 0) ? 0 : ((p.x - x1) * dx + (p.y - y1) * dy) / l2;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(p.x - (x1 + t * dx), p.y - (y1 + t * dy));
	}

	// ------------------------------------------------------------------ model helpers

	private Point pos(Atom a) {
		return new Point(a.DX(dispscale), a.DY(dispscale));
	}

	/** A new atom at display point p, in mol or, when mol is null, in a new Molecule. */
	private Atom newAtom(Molecule mol, Point p) {
		Reaction r = getReaction();
		if (mol == null) {
			mol = new Molecule();
			// A new molecule starts at the reaction's origin and gets the current
			// editmode.category.
			mol.set0point(r.getCoordinate());
			r.addObject(mol, editmode.category);
		}
		Dimension o = mol.getCoordinate();
		// Model coordinates are relative to the molecule origin, in units: p=(140,60) with origin
		// (100,20) at scale 20 gives (2,2).
		Atom a = new Atom(mol, (p.x - o.width) / dispscale, (p.y - o.height) / dispscale, 0, "C");
		mol.addAtom(a);
		a.setRecalc(true);
		return a;
	}

	/** The existing atom at p, else a new atom there (in mol, or a new molecule). */
	private Atom atomAt(Point p, Molecule mol, Atom omit) {
		Atom a = nearAtom(p, omit);
		return (a != null) ? a : newAtom(mol, p);
	}

	/** Moves every atom and bond of gone into keep (the drawing does not move). */
	private void merge(Molecule keep, Molecule gone) {
		if (keep == gone || gone == null) return;
		Dimension ok = keep.getCoordinate();
		Dimension og = gone.getCoordinate();
		// Converts the origin difference into units. With keep at (0,0) and gone at (40,0), scale
		// 20 gives dx=2, so the drawing stays in place.
		double dx = (og.width - ok.width) / dispscale;
		double dy = (og.height - ok.height) / dispscale;
		// Atoms and bonds are gathered first and then moved into keep.
		Vector atoms = new Vector();
		Vector bonds = new Vector();
		for (int i = 1; i <= gone.getAtomNum(); i++) atoms.addElement(gone.getAtom(i));
		for (int i = 1; i <= gone.getBondNum(); i++) bonds.addElement(gone.getBond(i));
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			if (a == null) continue;
			a.x += dx;
			a.y += dy;
			a.setMol(keep);
			keep.addAtom(a);
			a.setRecalc(true);
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			if (b == null) continue;
			b.setMol(keep);
			keep.addBond(b);
			b.setRecalc(true);
		}
		// The emptied molecule is removed from the reaction's objects and categories.
		getReaction().delObject(gone);
	}

	private int[] bondType(int draw) {
		switch (draw) {
		case EditMode.draw_DOUBLE:
			return new int[] {Bond.Order_Double, Bond.Stereo_None};
		case EditMode.draw_TRIPLE:
			return new int[] {Bond.Order_Triple, Bond.Stereo_None};
		case EditMode.draw_UP:
			return new int[] {Bond.Order_Single, Bond.Stereo_Up};
		case EditMode.draw_DOWN:
			return new int[] {Bond.Order_Single, Bond.Stereo_Down};
		case EditMode.draw_EITHER:
			return new int[] {Bond.Order_Single, Bond.Stereo_Either};
		default:
			return new int[] {Bond.Order_Single, Bond.Stereo_None};
		}
	}

	/** Bonds a1 and a2 (merging their molecules); an existing bond is changed as a click would. */
	private Bond connect(Atom a1, Atom a2, int order, int stereo) {
		// Null, or both ends the same atom, creates nothing.
		if (a1 == null || a2 == null || a1 == a2) return null;
		if (a1.isConnect(a2)) {
			Bond b = a1.getBond(a2);
			modifyBond(b);
			return b;
		}
		Molecule m = a1.getMol();
		// Merging first puts both atoms in m before the bond is added to it.
		merge(m, a2.getMol());
		try {
			Bond b = new Bond(m, a1, a2, order);
			if (stereo != Bond.Stereo_None) b.setStereo(stereo);
			m.addBond(b);
			return b;
		} catch (IllegalFormatException e) {
			return null;
		}
	}

	/** Clicking a bond with the DRAW tool. */
	private void modifyBond(Bond b) {
		int order = b.getOrder();
		int stereo = b.getStereo();
		switch (editmode.draw) {
		case EditMode.draw_DOUBLE:
			if (order == Bond.Order_Double) {
				int o = b.getOrientation();
				// Orient_User is added to orientations set by clicks and taken off before cycling.
				// The cycle runs Right, Left, Center, Right, ...; Right becomes Left +
				// Orient_User.
				if (o >= Bond.Orient_User) o -= Bond.Orient_User;
				int next = (o == Bond.Orient_Right) ? Bond.Orient_Left
						: (o == Bond.Orient_Left) ? Bond.Orient_Center : Bond.Orient_Right;
				b.setOrientation(next + Bond.Orient_User);
			} else {
				b.setOrder(Bond.Order_Double);
				b.setStereo(Bond.Stereo_None);
			}
			break;
		case EditMode.draw_TRIPLE:
			b.setOrder(Bond.Order_Triple);
			b.setStereo(Bond.Stereo_None);
			break;
		case EditMode.draw_UP:
		case EditMode.draw_DOWN:
		case EditMode.draw_EITHER: {
			int st = bondType(editmode.draw)[1];
			// Clicking again with the same stereo tool calls swapAtom on the bond instead of
			// changing its type.
			if (order == Bond.Order_Single && stereo == st) {
				b.swapAtom();
			} else {
				b.setOrder(Bond.Order_Single);
				b.setStereo(st);
			}
			break;
		}
		default:
			// The plain tool first clears stereo on a single bond; otherwise it cycles single,
			// double, triple, then back to single.
			if (order == Bond.Order_Single && stereo != Bond.Stereo_None) {
				b.setStereo(Bond.Stereo_None);
			} else {
				b.setOrder(order == Bond.Order_Single ? Bond.Order_Double
						: order == Bond.Order_Double ? Bond.Order_Triple : Bond.Order_Single);
				b.setStereo(Bond.Stereo_None);
			}
			break;
		}
		b.setRecalc(true);
		// Both ends recount their connections after any order change.
		b.getAtom1().setNumberOfConnections();
		b.getAtom2().setNumberOfConnections();
	}

	/** Free direction (angle, screen radians) for a new bond from a. */
	private double freeAngle(Atom a) {
		Point p = pos(a);
		int n = a.numBond();
		// A lone atom gets -30 degrees, which points up and right on screen because y grows
		// downwards.
		if (n == 0) return -Math.PI / 6;
		double[] ang = new double[n];
		for (int i = 0; i < n; i++) {
			Point q = pos(a.getBond(i).pairAtom(a));
			ang[i] = Math.atan2(q.y - p.y, q.x - p.x);
		}
		// With one neighbour the new bond goes 120 degrees either side of it, on whichever side
		// has more clearance.
		if (n == 1) {
			double c1 = ang[0] + Math.PI * 2 / 3;
			double c2 = ang[0] - Math.PI * 2 / 3;
			return (clearance(a, c1) >= clearance(a, c2)) ? c1 : c2;
		}
		// With two or more neighbours, the angles are sorted and the widest gap is bisected,
		// including the gap from the last angle round to the first plus 2π. Neighbours at 0 and
		// π/2 give gaps of π/2 and 3π/2, so the result is 5π/4.
		java.util.Arrays.sort(ang);
		double best = 0, bestGap = -1;
		for (int i = 0; i < n; i++) {
			double a1 = ang[i];
			double a2 = (i + 1 < n) ? ang[i + 1] : ang[0] + Math.PI * 2;
			if (a2 - a1 > bestGap) {
				bestGap = a2 - a1;
				best = (a1 + a2) / 2;
			}
		}
		return best;
	}

	/** Distance from the point one bond away from a (direction th) to the nearest other atom. */
	private double clearance(Atom a, double th) {
		// Only atoms of a's own molecule count; with none, the result is Double.MAX_VALUE.
		Point p = pos(a);
		Point q = new Point(p.x + (int) Math.round(fixed_length * Math.cos(th)), p.y + (int) Math.round(fixed_length * Math.sin(th)));
		double min = Double.MAX_VALUE;
		Molecule m = a.getMol();
		for (int j = 1; j <= m.getAtomNum(); j++) {
			Atom o = m.getAtom(j);
			if (o == null || o == a) continue;
			min = Math.min(min, q.distance(pos(o)));
		}
		return min;
	}

	private Point step(Point p, double th, double len) {
		return new Point(p.x + (int) Math.round(len * Math.cos(th)), p.y + (int) Math.round(len * Math.sin(th)));
	}

	/** End of a dragged bond: an atom under the pointer, else fixed_length along a 15 degree step. */
	private Point bondEnd(Point from, Point to, Atom omit) {
		Atom t = nearAtom(to, omit);
		// The end snaps to an existing atom under the pointer, other than the start.
		if (t != null) return pos(t);
		double th = Math.atan2(to.y - from.y, to.x - from.x);
		double stepA = Math.PI / 12;
		// Rounded to a multiple of π/12: a 50-degree drag becomes 45 degrees.
		th = Math.round(th / stepA) * stepA;
		return step(from, th, fixed_length);
	}

	private Point drawStart() {
		if (startAtom != null) return pos(startAtom);
		// Starting on a bond uses whichever of its atoms is nearer the press point.
		if (pressBond != null) return pos(pressBond.nearSide(pressPt.x, pressPt.y, dispscale));
		return pressPt;
	}

	private Atom drawStartAtom() {
		if (startAtom != null) return startAtom;
		if (pressBond != null) return pressBond.nearSide(pressPt.x, pressPt.y, dispscale);
		return null;
	}

	private int ringSize(int draw) {
		switch (draw) {
		case EditMode.draw_4RING:
			return 4;
		case EditMode.draw_6RING:
		case EditMode.draw_BENZENE:
			return 6;
		default:
			// 5 also covers the 5RING, 5RINGB and 5RINGBB tools.
			return 5;
		}
	}

	private boolean isRing(int draw) {
		return draw == EditMode.draw_4RING || draw == EditMode.draw_5RING || draw == EditMode.draw_6RING
				|| draw == EditMode.draw_BENZENE || draw == EditMode.draw_5RINGB || draw == EditMode.draw_5RINGBB;
	}

	/** Ring vertices in display pixels for the current gesture. */
	private Vector ringPoints() {
		int n = ringSize(editmode.draw);
		Vector pts = new Vector();
		double step = Math.PI * 2 / n;
		// A ring fused on a pressed bond. It shares the bond's two atoms and is placed on the side
		// away from their other neighbours, judged by the sum of their signed distances. Ties fall
		// back to the pointer side, then to the positive normal.
		if (pressBond != null && startAtom == null) {
			Point p1 = pos(pressBond.getAtom1());
			Point p2 = pos(pressBond.getAtom2());
			double len = Math.max(1, p1.distance(p2));
			double nx = -(p2.y - p1.y) / len, ny = (p2.x - p1.x) / len;
			double side = 0;
			Atom[] ends = {pressBond.getAtom1(), pressBond.getAtom2()};
			for (int e = 0; e < 2; e++) {
				for (int i = 0; i < ends[e].numBond(); i++) {
					Atom o = ends[e].getBond(i).pairAtom(ends[e]);
					if (o == ends[1 - e]) continue;
					Point q = pos(o);
					side -= (q.x - p1.x) * nx + (q.y - p1.y) * ny;
				}
			}
			Point ref = dragged ? curPt : pressPt;
			if (side == 0) side = (ref.x - p1.x) * nx + (ref.y - p1.y) * ny;
			if (side == 0) side = 1;
			double sg = (side > 0) ? 1 : -1;
			// Apothem and circumradius of a regular n-gon with side len. For a hexagon with len
			// 20, the apothem is about 17.32 and the radius is 20.
			double apo = len / (2 * Math.tan(Math.PI / n));
			double cx = (p1.x + p2.x) / 2.0 + sg * nx * apo;
			double cy = (p1.y + p2.y) / 2.0 + sg * ny * apo;
			double a0 = Math.atan2(p1.y - cy, p1.x - cx);
			double a1 = Math.atan2(p2.y - cy, p2.x - cx);
			// The turning direction is chosen so the vertex one step from p1 lands on p2.
			double dir = (Math.abs(norm(a1 - (a0 + step))) < Math.abs(norm(a1 - (a0 - step)))) ? 1 : -1;
			double rad = len / (2 * Math.sin(Math.PI / n));
			pts.addElement(p1);
			pts.addElement(p2);
			for (int k = 2; k < n; k++) {
				double a = a0 + dir * step * k;
				pts.addElement(new Point((int) Math.round(cx + rad * Math.cos(a)), (int) Math.round(cy + rad * Math.sin(a))));
			}
			return pts;
		}
		// A ring grown from an atom: its centre lies one radius from the atom along th. Because a0
		// = th + π points back to the atom, the atom is the first vertex.
		double rad = fixed_length / (2 * Math.sin(Math.PI / n));
		if (startAtom != null) {
			Point p = pos(startAtom);
			double th = (dragged && curPt.distance(p) > tolerance) ? Math.atan2(curPt.y - p.y, curPt.x - p.x) : freeAngle(startAtom);
			double cx = p.x + rad * Math.cos(th), cy = p.y + rad * Math.sin(th);
			double a0 = th + Math.PI;
			pts.addElement(p);
			for (int k = 1; k < n; k++) {
				double a = a0 + step * k;
				pts.addElement(new Point((int) Math.round(cx + rad * Math.cos(a)), (int) Math.round(cy + rad * Math.sin(a))));
			}
			return pts;
		}
		// A free ring is centred on the press point. Without a drag the first vertex is at π/2 +
		// π/n, which is 120 degrees for a hexagon.
		double a0 = Math.PI / 2 + Math.PI / n;
		if (dragged && curPt.distance(pressPt) > tolerance) {
			a0 = Math.atan2(curPt.y - pressPt.y, curPt.x - pressPt.x);
		}
		for (int k = 0; k < n; k++) {
			double a = a0 + step * k;
			pts.addElement(new Point((int) Math.round(pressPt.x + rad * Math.cos(a)), (int) Math.round(pressPt.y + rad * Math.sin(a))));
		}
		return pts;
	}

	/**
	 * Brings an angle into the range -π..π, so angle differences stay small.
	 */
	private static double norm(double a) {
		while (a > Math.PI) a -= Math.PI * 2;
		while (a < -Math.PI) a += Math.PI * 2;
		return a;
	}

	/** Zig-zag chain from the start point towards the pointer. */
	private Vector chainPoints() {
		Vector pts = new Vector();
		Point s = drawStart();
		pts.addElement(s);
		double dist = s.distance(curPt);
		double th = Math.atan2(curPt.y - s.y, curPt.x - s.x);
		// Each zig-zag bond leans 30 degrees off the drag line, so each bond advances
		// fixed_length·cos30. A 70-pixel drag with length 20 advances 17.32 per bond and gives
		// round(4.04) = 4 bonds, and never fewer than 1.
		double adv = fixed_length * Math.cos(Math.PI / 6);
		int nb = Math.max(1, (int) Math.round(dist / adv));
		Point p = s;
		for (int k = 0; k < nb; k++) {
			double a = th + ((k % 2 == 0) ? -Math.PI / 6 : Math.PI / 6);
			p = step(p, a, fixed_length);
			pts.addElement(p);
		}
		return pts;
	}

	/** Outline of what a DRAW gesture would create (for the preview). */
	private Vector previewPoints() {
		if (isRing(editmode.draw)) {
			Vector v = ringPoints();
			// Repeating the first vertex closes the preview outline.
			if (v.size() > 0) v.addElement(v.elementAt(0));
			return v;
		}
		if (editmode.draw == EditMode.draw_CHAIN) return chainPoints();
		Vector v = new Vector();
		Point s = drawStart();
		v.addElement(s);
		v.addElement(bondEnd(s, curPt, drawStartAtom()));
		return v;
	}

	private boolean hasMultiple(Atom a) {
		for (int i = 0; i < a.numBond(); i++) {
			// Orders from Order_Double to Order_Aromatic count as multiple.
			if (a.getBond(i).getOrder() >= Bond.Order_Double && a.getBond(i).getOrder() <= Bond.Order_Aromatic) return true;
		}
		return false;
	}

	private void buildRing() {
		Vector pts = ringPoints();
		int n = pts.size();
		Atom[] at = new Atom[n];
		Molecule mol = null;
		for (int k = 0; k < n; k++) {
			Point p = (Point) pts.elementAt(k);
			// The pressed bond's atoms, or the start atom, fill the first slots; other vertices
			// reuse any atom already near them.
			if (k < 2 && pressBond != null && startAtom == null) {
				at[k] = (k == 0) ? pressBond.getAtom1() : pressBond.getAtom2();
			} else if (k == 0 && startAtom != null) {
				at[k] = startAtom;
			} else {
				at[k] = nearAtom(p, null);
			}
			if (at[k] != null && mol == null) mol = at[k].getMol();
		}
		for (int k = 0; k < n; k++) {
			if (at[k] == null) {
				at[k] = newAtom(mol, (Point) pts.elementAt(k));
				// New atoms join the molecule of the first atom that was reused, or else the
				// molecule made for the first new atom.
				if (mol == null) mol = at[k].getMol();
			}
		}
		int[] dbl;
		switch (editmode.draw) {
		case EditMode.draw_BENZENE:
			// Index k names the bond at[k]–at[k+1]. Fused on a double bond, benzene doubles bonds
			// 2 and 4; on a single bond it doubles 1, 3 and 5, so the alternation carries on. A
			// free ring doubles 0, 2 and 4.
			if (at[0].isConnect(at[1])) {
				dbl = (at[0].getBond(at[1]).getOrder() == Bond.Order_Double) ? new int[] {2, 4} : new int[] {1, 3, 5};
			} else {
				dbl = new int[] {0, 2, 4};
			}
			break;
		case EditMode.draw_5RINGB:
			dbl = new int[] {2};
			break;
		case EditMode.draw_5RINGBB:
			dbl = new int[] {1, 3};
			break;
		default:
			dbl = new int[0];
			break;
		}
		for (int k = 0; k < n; k++) {
			Atom a1 = at[k];
			Atom a2 = at[(k + 1) % n];
			// Bonds that already exist, or vertices that snapped to the same atom, are skipped.
			if (a1 == a2 || a1.isConnect(a2)) continue;
			boolean d = false;
			for (int i = 0; i < dbl.length; i++) {
				if (dbl[i] == k) d = true;
			}
			// A double bond is downgraded when either atom already has a multiple bond.
			if (d && (hasMultiple(a1) || hasMultiple(a2))) d = false;
			Molecule m = a1.getMol();
			// The ring may join two molecules, so they are merged before bonding.
			merge(m, a2.getMol());
			try {
				Bond b = new Bond(m, a1, a2, d ? Bond.Order_Double : Bond.Order_Single);
				m.addBond(b);
			} catch (IllegalFormatException e) {
			}
		}
	}

	private void buildChain() {
		Vector pts = chainPoints();
		Atom prev = drawStartAtom();
		if (prev == null) prev = atomAt((Point) pts.elementAt(0), null, null);
		for (int k = 1; k < pts.size(); k++) {
			// Omitting prev keeps each new vertex from snapping back onto the atom it grows from.
			Atom next = atomAt((Point) pts.elementAt(k), prev.getMol(), prev);
			connect(prev, next, Bond.Order_Single, Bond.Stereo_None);
			prev = next;
		}
	}

	private void buildBond() {
		int[] bt = bondType(editmode.draw);
		// A click without a drag: from an atom it adds a bond in the free direction, on a bond it
		// changes that bond, and on empty space it adds a bond of two new atoms at -30 degrees.
		if (!dragged) {
			if (startAtom != null) {
				Point e = step(pos(startAtom), freeAngle(startAtom), fixed_length);
				connect(startAtom, atomAt(e, startAtom.getMol(), startAtom), bt[0], bt[1]);
			} else if (pressBond != null) {
				modifyBond(pressBond);
			} else {
				Atom a1 = newAtom(null, pressPt);
				Atom a2 = newAtom(a1.getMol(), step(pressPt, -Math.PI / 6, fixed_length));
				connect(a1, a2, bt[0], bt[1]);
			}
			return;
		}
		Atom a1 = drawStartAtom();
		Point s = drawStart();
		Point e = bondEnd(s, curPt, a1);
		// A fresh start atom is created only after bondEnd has run, so omit is null for an
		// empty-space start.
		if (a1 == null) a1 = newAtom(null, s);
		Atom a2 = atomAt(e, a1.getMol(), a1);
		connect(a1, a2, bt[0], bt[1]);
	}

	/** Implicit hydrogens, double-bond placement and connection counts after an edit. */
	private void refreshChemistry() {
		Reaction r = getReaction();
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) r.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) {
				Atom a = m.getAtom(j);
				if (a == null) continue;
				a.setNumberOfConnections();
				a.calcImplicitHydrogen();
				a.decisideHydrogenDraw();
				a.setRecalc(true);
			}
			// Double-bond placement runs per molecule, after all its atoms are updated.
			m.setDBond();
		}
	}

	/** Common end of every edit. */
	private void finishEdit() {
		Reaction r = getReaction();
		editmode.flag_edit = true;
		// Refining comes before the chemistry update. Stale references are then dropped, so
		// painting and later tools never see deleted items.
		r.refine();
		refreshChemistry();
		for (int i = editmode.selected.size() - 1; i >= 0; i--) {
			if (!exists(editmode.selected.elementAt(i))) editmode.selected.removeElementAt(i);
		}
		if (editmode.near_object != null && !exists(editmode.near_object)) editmode.near_object = null;
		if (editmode.atom != null && !exists(editmode.atom)) editmode.atom = null;
		if (editmode.bond != null && !exists(editmode.bond)) editmode.bond = null;
		editmode.resetArea();
		if (parentK != null) parentK.checkButton();
		repaint();
	}

	/** True while o is still part of the drawing. */
	private boolean exists(Object o) {
		Reaction r = getReaction();
		// Texts are looked up among the canvas's texts, brackets among the reaction's brackets,
		// and atoms and bonds through their own molecule by identity.
		if (o instanceof Text) return texts.contains(o);
		if (o instanceof Bracket) {
			for (int i = 0; i < r.bracketNum(); i++) {
				if (r.getBracket(i) == o) return true;
			}
			return false;
		}
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject c = r.getObject(i);
			if (c == o) return true;
			if (c instanceof Molecule) {
				Molecule m = (Molecule) c;
				if (o instanceof Atom && ((Atom) o).getMol() == m) {
					for (int j = 1; j <= m.getAtomNum(); j++) {
						if (m.getAtom(j) == o) return true;
					}
				} else if (o instanceof Bond && ((Bond) o).getMol() == m) {
					for (int j = 1; j <= m.getBondNum(); j++) {
						if (m.getBond(j) == o) return true;
					}
				}
			}
		}
		return false;
	}

	private void undoOnce() {
		// Only the first call of a gesture takes a snapshot; pressed resets undoDone.
		if (!undoDone) {
			editmode.setUNDO(getReaction());
			undoDone = true;
		}
	}

	// ------------------------------------------------------------------ erase

	private void deleteAtom(Atom a) {
		Molecule m = a.getMol();
		if (m == null) return;
		// Deleting an isExpress_group atom first deletes the group atoms in the same molecule. The
		// group list is copied before deleting begins.
		if (a.isExpress_group()) {
			Vector group = new Vector();
			for (int i = 0; i < a.getGroupAtomSize(); i++) group.addElement(a.getGroupAtom(i));
			for (int i = 0; i < group.size(); i++) {
				Atom g = (Atom) group.elementAt(i);
				if (g != a && g.getMol() == m) removeAtom(m, g);
			}
		}
		removeAtom(m, a);
	}

	private void removeAtom(Molecule m, Atom a) {
		Vector bonds = new Vector();
		// The bonds are copied first, because removeBond detaches each one from the atom and
		// shortens its bond list.
		for (int i = 0; i < a.numBond(); i++) bonds.addElement(a.getBond(i));
		for (int i = 0; i < bonds.size(); i++) removeBond((Bond) bonds.elementAt(i));
		m.deleteAtom(a);
		editmode.selected.removeElement(a);
	}

	private void removeBond(Bond b) {
		Molecule m = b.getMol();
		if (m != null) m.deleteBond(b);
		// Both ends drop the bond and recount their connections.
		b.getAtom1().breakBond(b);
		b.getAtom2().breakBond(b);
		b.getAtom1().setNumberOfConnections();
		b.getAtom2().setNumberOfConnections();
		editmode.selected.removeElement(b);
	}

	private boolean eraseAt(Point p) {
		Object o = hitObject(p);
		if (o == null) return false;
		// One snapshot per press, so an erasing drag that deletes many items is undone in one
		// step.
		undoOnce();
		Reaction r = getReaction();
		if (o instanceof Atom) {
			deleteAtom((Atom) o);
		} else if (o instanceof Bond) {
			removeBond((Bond) o);
		} else if (o instanceof ReactionArrow) {
			r.delObject((ReactionArrow) o);
		} else if (o instanceof Bracket) {
			r.delBracket((Bracket) o);
		} else if (o instanceof Text) {
			texts.removeElement(o);
		}
		editmode.selected.removeElement(o);
		editmode.near_object = null;
		finishEdit();
		return true;
	}

	// ------------------------------------------------------------------ select, move, rotate

	private void selectObject(Object o, boolean toggle) {
		if (o instanceof Atom) {
			Atom a = (Atom) o;
			if (toggle) a.select_reverse(editmode);
			else a.select(true, editmode);
		} else if (o instanceof Bond) {
			Bond b = (Bond) o;
			if (toggle) {
				b.select_reverse(editmode);
			} else {
				// A plain click on a bond also selects both of its atoms; a toggle flips only the
				// bond.
				b.select(true, editmode);
				b.getAtom1().select(true, editmode);
				b.getAtom2().select(true, editmode);
			}
		} else if (o instanceof Bracket) {
			Bracket br = (Bracket) o;
			// Sets both the bracket's own flag and its membership in the selection.
			boolean on = toggle ? !editmode.selected.contains(br) : true;
			br.select(on);
			br.select(on, editmode);
		} else if (o instanceof ChemObject) {
			ChemObject c = (ChemObject) o;
			if (toggle) c.select_reverse(editmode);
			else c.select(true, editmode);
		} else if (o instanceof Text) {
			// Texts have no flag; selection is their membership in editmode.selected alone.
			if (toggle && editmode.selected.contains(o)) editmode.selected.removeElement(o);
			else if (!editmode.selected.contains(o)) editmode.selected.addElement(o);
		}
	}

	private void clearSelection() {
		Reaction r = getReaction();
		r.unselect();
		for (int i = 0; i < r.bracketNum(); i++) {
			if (r.getBracket(i) != null) r.getBracket(i).unselect();
		}
		editmode.clear();
	}

	private void selectMolecule(Molecule m) {
		for (int j = 1; j <= m.getAtomNum(); j++) {
			Atom a = m.getAtom(j);
			// Only visible atoms and bonds are selected, so hidden group members stay unselected.
			if (a != null && visibleAtom(a)) a.select(true, editmode);
		}
		for (int j = 1; j <= m.getBondNum(); j++) {
			Bond b = m.getBond(j);
			if (b != null && visibleBond(b)) b.select(true, editmode);
		}
	}

	private void selectAll() {
		Reaction r = getReaction();
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject o = r.getObject(i);
			if (o instanceof Molecule) selectMolecule((Molecule) o);
			else o.select(true, editmode);
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			if (r.getBracket(i) != null) selectObject(r.getBracket(i), false);
		}
		for (int i = 0; i < texts.size(); i++) selectObject(texts.elementAt(i), false);
	}

	/** Selects what the rubber band or lasso encloses. */
	private void selectRegion(boolean toggle) {
		Reaction r = getReaction();
		double s = dispscale;
		boolean rectMode = editmode.select_mode == EditMode.select_RECT;
		Rectangle rc = rect(pressPt, curPt);
		Polygon poly = rectMode ? null : lassoPolygon();
		// A band under 2 pixels in both directions, or a lasso of fewer than 3 vertices, selects
		// nothing.
		if (rectMode && rc.width < 2 && rc.height < 2) return;
		if (!rectMode && lasso.size() < 3) return;
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject o = r.getObject(i);
			if (o instanceof Molecule) {
				Molecule m = (Molecule) o;
				for (int j = 1; j <= m.getAtomNum(); j++) {
					Atom a = m.getAtom(j);
					if (a == null || !visibleAtom(a)) continue;
					if (inside(rc, poly, a.DX(s), a.DY(s))) selectObject(a, toggle);
				}
				for (int j = 1; j <= m.getBondNum(); j++) {
					Bond b = m.getBond(j);
					if (b == null || !visibleBond(b)) continue;
					// A bond is taken only when both ends are inside the region.
					if (inside(rc, poly, b.getAtom1().DX(s), b.getAtom1().DY(s))
							&& inside(rc, poly, b.getAtom2().DX(s), b.getAtom2().DY(s))) {
						if (toggle) b.select_reverse(editmode);
						else b.select(true, editmode);
					}
				}
			} else if (o instanceof ReactionArrow) {
				ReactionArrow ar = (ReactionArrow) o;
				if (rectMode) ar.selectItems(rc.x, rc.y, rc.x + rc.width, rc.y + rc.height, editmode, toggle);
				else ar.selectItems(lasso, editmode, toggle);
			}
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket br = r.getBracket(i);
			if (br == null) continue;
			Rectangle b = bracketBox(br);
			// Brackets need two opposite corners of their bounding box inside; texts need their
			// centre inside.
			if (inside(rc, poly, b.x, b.y) && inside(rc, poly, b.x + b.width, b.y + b.height)) selectObject(br, toggle);
		}
		for (int i = 0; i < texts.size(); i++) {
			Text t = (Text) texts.elementAt(i);
			Rectangle b = t.getBounds();
			if (b != null && inside(rc, poly, b.x + b.width / 2, b.y + b.height / 2)) selectObject(t, toggle);
		}
	}

	private static boolean inside(Rectangle rc, Polygon poly, int x, int y) {
		if (poly != null) return poly.contains(x, y);
		// Edges count as inside.
		return x >= rc.x && x <= rc.x + rc.width && y >= rc.y && y <= rc.y + rc.height;
	}

	/** Atoms moved with the selection: selected atoms, ends of selected bonds, hidden group members. */
	private Vector selectedAtoms() {
		Vector v = new Vector();
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (o instanceof Atom) addAtom(v, (Atom) o);
			else if (o instanceof Bond) {
				addAtom(v, ((Bond) o).getAtom1());
				addAtom(v, ((Bond) o).getAtom2());
			}
		}
		return v;
	}

	private void addAtom(Vector v, Atom a) {
		// The contains check stops repeats, for example an atom shared by two selected bonds,
		// which would otherwise move twice.
		if (v.contains(a)) return;
		v.addElement(a);
		if (a.isExpress_group()) {
			for (int i = 0; i < a.getGroupAtomSize(); i++) addAtom(v, a.getGroupAtom(i));
		}
	}

	private void moveSelection(int dx, int dy) {
		if (dx == 0 && dy == 0) return;
		undoOnce();
		// The snapshot is marked as a move for the undo handling.
		editmode.undo_action = EditMode.UNDO_MOVE;
		Vector atoms = selectedAtoms();
		for (int i = 0; i < atoms.size(); i++) ((Atom) atoms.elementAt(i)).moveInternal(dx, dy, dispscale);
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (o instanceof ReactionArrow) ((ReactionArrow) o).move(dx, dy);
			else if (o instanceof Bracket) ((Bracket) o).moveInternal(dx, dy, dispscale);
			else if (o instanceof Text) ((Text) o).moveBy(dx, dy);
		}
		editmode.flag_edit = true;
		editmode.resetArea();
	}

	private void rotateSelection(double d) {
		if (d == 0) return;
		undoOnce();
		Vector atoms = selectedAtoms();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			Dimension o = a.getMol().getCoordinate();
			// The rotation centre is converted into each atom's molecule coordinates in units.
			// Atoms and brackets rotate step by step during the drag, while arrows and texts wait
			// for endRotation.
			a.rotate((rotCenter.x - o.width) / dispscale, (rotCenter.y - o.height) / dispscale, -d);
		}
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (o instanceof Bracket) ((Bracket) o).rotate(rotCenter.x, rotCenter.y, -d);
		}
		editmode.flag_edit = true;
	}

	private void endRotation() {
		// Without a snapshot nothing rotated, so there is nothing to finish.
		if (!undoDone) return;
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (o instanceof ReactionArrow) {
				((ReactionArrow) o).rotate(rotCenter.x, rotCenter.y, totalAngle);
			} else if (o instanceof Text) {
				Text t = (Text) o;
				double c = Math.cos(totalAngle), s = Math.sin(totalAngle);
				double x = t.getX() - rotCenter.x, y = t.getY() - rotCenter.y;
				// The standard rotation about rotCenter: a text 10 pixels right of the centre,
				// turned by π/2, ends up 10 pixels below it.
				t.moveTo(new Point(rotCenter.x + (int) Math.round(c * x - s * y), rotCenter.y + (int) Math.round(s * x + c * y)));
			}
		}
		finishEdit();
	}

	// ------------------------------------------------------------------ label, charge, arrow, bracket

	private void showLabelPopup(int sx, int sy) {
		buildAtomPopups();
		popupPoint = new Point(sx, sy);
		// With no popup items, the typed input is shown instead.
		if (atomPopup == null || atomPopup.getItemCount() == 0) {
			showLabelInput();
			return;
		}
		atomPopup.show(this, sx, sy);
	}

	private void labelChosen(String s) {
		if (s == null) return;
		// ATOM1 and ATOM2 open the secondary menus at the same spot, and "other" opens the typed
		// input; anything else is applied as a label.
		if (s.equals("ATOM1")) {
			if (atomPopup1 != null && popupPoint != null) atomPopup1.show(this, popupPoint.x, popupPoint.y);
			return;
		}
		if (s.equals("ATOM2")) {
			if (atomPopup2 != null && popupPoint != null) atomPopup2.show(this, popupPoint.x, popupPoint.y);
			return;
		}
		if (s.equals("other")) {
			showLabelInput();
			return;
		}
		applyLabel(s);
	}

	private void showLabelInput() {
		if (labelWindow == null) {
			Frame owner = (parentK != null) ? parentK.kegF : null;
			// An undecorated, non-modal window holding one text field. Enter applies the text, an
			// empty entry cancels, and Escape cancels.
			labelWindow = new Dialog(owner, false);
			labelWindow.setUndecorated(true);
			labelField = new TextField(8);
			labelWindow.add(labelField);
			labelField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String t = labelField.getText().trim();
					labelWindow.setVisible(false);
					if (t.length() > 0) applyLabel(t);
					else cancelAtomLabel();
				}
			});
			labelField.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) cancelAtomLabel();
				}
			});
			labelField.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// Losing focus cancels only when focus moved to another component;
					// getOppositeComponent is null when focus left the application.
					if (e.getOppositeComponent() != null) cancelAtomLabel();
				}
			});
			labelWindow.pack();
		}
		// Prefilled with the atom's current label, or with the last label used for a new atom.
		labelField.setText((labelAtom != null) ? labelAtom.getFullLabel() : editmode.atom_label);
		labelField.selectAll();
		Point on = getLocationOnScreen();
		Point p = (popupPoint != null) ? popupPoint : new Point(0, 0);
		// Placed in screen coordinates at the canvas's screen position plus the popup point.
		labelWindow.setLocation(on.x + p.x, on.y + p.y);
		editmode.status = EditMode.status_LABEL;
		labelWindow.setVisible(true);
		labelField.requestFocus();
	}

	private void applyLabel(String label) {
		Reaction r = getReaction();
		if (r == null || label == null || label.trim().length() == 0) {
			cancelAtomLabel();
			return;
		}
		label = label.trim();
		// The label is remembered for the next typed input.
		editmode.atom_label = label;
		editmode.setUNDO(r);
		// Relabels the atom only if it is still in the drawing; otherwise a new atom is created at
		// the press point in a new molecule.
		if (labelAtom != null && exists(labelAtom)) {
			setAtomLabel(labelAtom, label);
		} else if (labelPoint != null) {
			Atom a = newAtom(null, labelPoint);
			setAtomLabel(a, label);
		}
		editmode.status = EditMode.status_NORMAL;
		labelAtom = null;
		labelPoint = null;
		finishEdit();
	}

	private void applyCharge(Point p) {
		Atom a = nearAtom(p, null);
		if (a == null) return;
		editmode.setUNDO(getReaction());
		editmode.old_charge = a.getCharge();
		// charge_NONE resets the charge to 0; other settings add their step to the current charge.
		// The old value is saved first.
		int c = (editmode.charge == EditMode.charge_NONE) ? 0 : a.getCharge() + editmode.charge;
		a.setCharge(c);
		a.setNumberOfConnections();
		finishEdit();
	}

	/** {direction, length} of the arrow being dragged. */
	private int[] arrowSpec() {
		int dx = curPt.x - pressPt.x;
		int dy = curPt.y - pressPt.y;
		// A click, or a drag under 10 pixels, gives a rightward arrow 3 × fixed_length long.
		// Otherwise the dominant axis decides: dx=-40, dy=15 gives LEFT, length 40.
		if (!dragged || Math.max(Math.abs(dx), Math.abs(dy)) < 10) {
			return new int[] {ReactionArrow.RIGHT, fixed_length * 3};
		}
		if (Math.abs(dx) >= Math.abs(dy)) {
			return new int[] {dx > 0 ? ReactionArrow.RIGHT : ReactionArrow.LEFT, Math.abs(dx)};
		}
		return new int[] {dy > 0 ? ReactionArrow.DOWN : ReactionArrow.UP, Math.abs(dy)};
	}

	private void buildArrow() {
		Reaction r = getReaction();
		int[] ad = arrowSpec();
		editmode.setUNDO(r);
		// A reaction holds one arrow: existing arrows leave the selection and the reaction. The
		// loop runs backwards because delObject shifts the later indices.
		for (int i = r.objectNum() - 1; i >= 0; i--) {
			if (r.getObject(i) instanceof ReactionArrow) {
				editmode.selected.removeElement(r.getObject(i));
				r.delObject(r.getObject(i));
			}
		}
		ReactionArrow ar = new ReactionArrow(pressPt.x, pressPt.y, ad[0], ad[1]);
		r.addObject(ar, Reaction.NoCategory);
		finishEdit();
	}

	private void buildBracket() {
		Reaction r = getReaction();
		Rectangle rc = rect(pressPt, curPt);
		// A click, or a drag under 8×8, wraps the current selection area instead, grown by the
		// larger of margin_width and half of fixed_length (5 versus 10 gives 10). With no
		// selection, nothing is built and no snapshot is taken.
		if (!dragged || rc.width < 8 || rc.height < 8) {
			if (editmode.selected.size() == 0 || editmode.select_area.x == -1) return;
			rc = new Rectangle(editmode.select_area);
			int m = Math.max(margin_width, fixed_length / 2);
			rc.grow(m, m);
		}
		editmode.setUNDO(r);
		Bracket br = newBracket(rc);
		if (br == null) return;
		r.addBracket(br);
		finishEdit();
	}

	/** A "SRU" bracket pair with label "n" on the sides of rc (display pixels). */
	private Bracket newBracket(Rectangle rc) {
		return new Bracket(getReaction(), rc.x, rc.y, rc.x + rc.width, rc.y + rc.height, dispscale);
	}

	// ------------------------------------------------------------------ mouse handling

	private Point modelPoint(MouseEvent e) {
		return new Point(e.getX() + hoffset, e.getY() + voffset);
	}

	private boolean isPopup(MouseEvent e) {
		// A right button counts as a popup on press too, even on platforms that report the trigger
		// only on release.
		return e.isPopupTrigger() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
	}

	private void contextDialog(MouseEvent e) {
		Point p = modelPoint(e);
		Atom a = nearAtom(p, null);
		// An atom takes priority over a bond under the pointer.
		Bond b = (a == null) ? nearBond(p) : null;
		if (a == null && b == null) return;
		Object o = (a != null) ? a : b;
		// The selection is cleared unless the target is already selected, so the dialog applies to
		// the whole existing selection only when the target is part of it.
		if (!editmode.selected.contains(o)) {
			clearSelection();
			editmode.resetArea();
		}
		Point on = getLocationOnScreen();
		// The dialog position is in screen coordinates.
		Point sp = new Point(on.x + e.getX(), on.y + e.getY());
		if (a != null) {
			editmode.atom = a;
			showAtomPreferenceDialog(sp);
		} else {
			editmode.bond = b;
			showBondPreferenceDialog(sp);
		}
	}

	private void updateHover(Point p) {
		Object o = hitObject(p);
		// editmode.atom and editmode.bond keep the last item hovered; moving onto empty space does
		// not clear them.
		if (o instanceof Atom) editmode.atom = (Atom) o;
		if (o instanceof Bond) editmode.bond = (Bond) o;
		if (o != editmode.near_object) {
			editmode.near_object = o;
			repaint();
		}
	}

	private void pressed(MouseEvent e) {
		requestFocus();
		Reaction r = getReaction();
		if (r == null) return;
		// A new press dismisses any pending label input first.
		if (editmode.status == EditMode.status_LABEL) cancelAtomLabel();
		if (isPopup(e)) {
			contextDialog(e);
			return;
		}
		Point p = modelPoint(e);
		// Gesture state starts fresh: no drag, no snapshot yet, and no start atom or bond.
		pressPt = p;
		lastPt = p;
		curPt = p;
		dragged = false;
		undoDone = false;
		shiftDown = e.isShiftDown();
		startAtom = null;
		pressBond = null;
		editmode.click = e.getClickCount();
		switch (editmode.operation) {
		case EditMode.operation_DRAW:
			startAtom = nearAtom(p, null);
			if (startAtom == null) pressBond = nearBond(p);
			editmode.status = EditMode.status_DRAW;
			break;
		case EditMode.operation_ERASE:
			editmode.status = EditMode.status_EREASE;
			// Erasing starts on the press; dragged() keeps erasing along the path.
			eraseAt(p);
			break;
		case EditMode.operation_SELECT:
			pressSelect(e, p);
			break;
		case EditMode.operation_LABEL:
			labelAtom = nearAtom(p, null);
			labelPoint = p;
			editmode.status = EditMode.status_LABEL;
			showLabelPopup(e.getX(), e.getY());
			break;
		case EditMode.operation_CHARGE:
			applyCharge(p);
			break;
		case EditMode.operation_ARROW:
		case EditMode.operation_BRACKET:
			editmode.status = EditMode.status_DRAW;
			break;
		case EditMode.operation_ROTATION:
			pressRotation(p);
			break;
		default:
			break;
		}
		repaint();
	}

	private void pressSelect(MouseEvent e, Point p) {
		Object hit = hitObject(p);
		// A double click on an atom or bond selects its whole molecule, and Shift adds it to the
		// current selection.
		if (hit != null && e.getClickCount() >= 2 && (hit instanceof Atom || hit instanceof Bond)) {
			Molecule m = (hit instanceof Atom) ? ((Atom) hit).getMol() : ((Bond) hit).getMol();
			if (!shiftDown) clearSelection();
			selectMolecule(m);
			editmode.resetArea();
			editmode.status = EditMode.status_MOVE;
			return;
		}
		if (hit != null) {
			// A Shift-click toggles the item and starts no move.
			if (shiftDown) {
				selectObject(hit, true);
				editmode.resetArea();
				editmode.status = EditMode.status_NORMAL;
				return;
			}
			Bracket br = (hit instanceof Bracket) ? (Bracket) hit : null;
			// An unselected item replaces the selection. So does a bracket with one side selected,
			// so the side under the pointer can be chosen again.
			if (!editmode.selected.contains(hit) || (br != null && br.getSelectSide() != 0)) {
				clearSelection();
				selectObject(hit, false);
				// a click on one side of a bracket selects that side alone, so a drag moves just it
				if (br != null) br.selectSide(br.nearSide(p.x, p.y, dispscale, tolerance), editmode);
				editmode.resetArea();
			}
			editmode.status = EditMode.status_MOVE;
			return;
		}
		Rectangle sa = editmode.select_area;
		// A press inside the selection frame, grown like the painted frame, moves the selection
		// unchanged.
		if (!shiftDown && editmode.selected.size() > 0 && sa.x != -1) {
			Rectangle fr = new Rectangle(sa);
			fr.grow(tolerance + 2, tolerance + 2);
			if (fr.contains(p)) {
				editmode.status = EditMode.status_MOVE;
				return;
			}
		}
		if (!shiftDown) {
			clearSelection();
			editmode.resetArea();
		}
		// Otherwise a new band or lasso selection starts at the press point.
		lasso.removeAllElements();
		lasso.addElement(new Dimension(p.x, p.y));
		editmode.status = EditMode.status_SELECT;
	}

	private void pressRotation(Point p) {
		// With nothing selected, the hit molecule is selected, or everything when the press hits
		// no atom or bond.
		if (editmode.selected.size() == 0) {
			Object hit = hitObject(p);
			if (hit instanceof Atom) selectMolecule(((Atom) hit).getMol());
			else if (hit instanceof Bond) selectMolecule(((Bond) hit).getMol());
			else selectAll();
		}
		editmode.resetArea();
		Rectangle sa = editmode.select_area;
		if (editmode.selected.size() == 0 || sa.x == -1) return;
		// The rotation centre is the middle of the selection area.
		rotCenter = new Point(sa.x + sa.width / 2, sa.y + sa.height / 2);
		lastAngle = Math.atan2(p.y - rotCenter.y, p.x - rotCenter.x);
		totalAngle = 0;
		editmode.status = EditMode.status_ROTATION;
	}

	private void dragged(MouseEvent e) {
		Reaction r = getReaction();
		if (r == null || pressPt == null || isPopup(e)) return;
		Point p = modelPoint(e);
		curPt = p;
		// Movement over 3 pixels turns the press into a drag for good.
		if (p.distance(pressPt) > 3) dragged = true;
		switch (editmode.status) {
		case EditMode.status_DRAW:
			if (editmode.operation == EditMode.operation_DRAW) {
				// During a draw the hover shows the atom the bond would snap to, leaving out the
				// start atom.
				Atom t = nearAtom(p, drawStartAtom());
				editmode.near_object = t;
			}
			break;
		case EditMode.status_EREASE:
			eraseAt(p);
			break;
		case EditMode.status_SELECT:
			if (editmode.select_mode != EditMode.select_RECT) {
				Dimension last = (Dimension) lasso.lastElement();
				// A vertex is added only after a move of more than 2 pixels (x plus y distance),
				// which keeps the lasso small.
				if (Math.abs(last.width - p.x) + Math.abs(last.height - p.y) > 2) lasso.addElement(new Dimension(p.x, p.y));
			}
			break;
		case EditMode.status_MOVE:
			// Moves by the step since lastPt, which is updated at the end of each drag event.
			moveSelection(p.x - lastPt.x, p.y - lastPt.y);
			break;
		case EditMode.status_ROTATION: {
			double ang = Math.atan2(p.y - rotCenter.y, p.x - rotCenter.x);
			// norm stops a jump of a full turn where atan2 wraps: going from 179 to -179 degrees
			// rotates +2 degrees, not -358.
			double d = norm(ang - lastAngle);
			rotateSelection(d);
			totalAngle += d;
			lastAngle = ang;
			editmode.resetArea();
			break;
		}
		default:
			break;
		}
		lastPt = p;
		repaint();
	}

	private void released(MouseEvent e) {
		Reaction r = getReaction();
		if (r == null || pressPt == null) return;
		if (isPopup(e)) return;
		curPt = modelPoint(e);
		if (curPt.distance(pressPt) > 3) dragged = true;
		int status = editmode.status;
		// The status is saved and reset before acting. LABEL stays, because its popup or input
		// window is still open.
		if (status != EditMode.status_LABEL) editmode.status = EditMode.status_NORMAL;
		switch (status) {
		case EditMode.status_DRAW:
			editmode.near_object = null;
			if (editmode.operation == EditMode.operation_DRAW) {
				editmode.setUNDO(r);
				// A chain needs a drag; a chain-tool click falls through to buildBond.
				if (isRing(editmode.draw)) buildRing();
				else if (editmode.draw == EditMode.draw_CHAIN && dragged) buildChain();
				else buildBond();
				finishEdit();
			} else if (editmode.operation == EditMode.operation_ARROW) {
				buildArrow();
			} else if (editmode.operation == EditMode.operation_BRACKET) {
				buildBracket();
			}
			break;
		case EditMode.status_SELECT:
			selectRegion(shiftDown);
			editmode.resetArea();
			if (parentK != null) parentK.checkButton();
			break;
		case EditMode.status_MOVE:
			// undoDone is set only when something actually moved; otherwise the release just
			// refreshes the area and buttons.
			if (undoDone) {
				finishEdit();
			} else {
				editmode.resetArea();
				if (parentK != null) parentK.checkButton();
			}
			break;
		case EditMode.status_ROTATION:
			endRotation();
			break;
		case EditMode.status_EREASE:
			break;
		default:
			if (parentK != null) parentK.checkButton();
			break;
		}
		lasso.removeAllElements();
		pressPt = null;
		curPt = null;
		repaint();
	}

	/** Key events go to the panel unless it listens on this canvas itself. */
	private boolean panelListens() {
		// If the panel listens on this canvas directly, forwarding would hand it every key event
		// twice.
		KeyListener[] ls = getKeyListeners();
		for (int i = 0; i < ls.length; i++) {
			if (ls[i] == parentK) return true;
		}
		return false;
	}

	/**
	 * A single listener for mouse, motion and key events, each passed on to the canvas's gesture
	 * methods or to the panel.
	 */
	private class Handler extends KeyAdapter implements MouseListener, MouseMotionListener {
		public void mousePressed(MouseEvent e) {
			pressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			released(e);
		}

		public void mouseDragged(MouseEvent e) {
			dragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			if (getReaction() != null) updateHover(modelPoint(e));
		}

		public void mouseExited(MouseEvent e) {
			if (editmode.near_object != null && editmode.status == EditMode.status_NORMAL) {
				editmode.near_object = null;
				repaint();
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (parentK != null && !panelListens()) parentK.keyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			if (parentK != null && !panelListens()) parentK.keyReleased(e);
		}

		public void keyTyped(KeyEvent e) {
			if (parentK != null && !panelListens()) parentK.keyTyped(e);
		}
	}
}
