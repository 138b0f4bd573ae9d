package keg.compound.gui;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MenuBar;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import keg.IEditTool;
import keg.KegFrame;
import keg.common.gui.AlertDialog;
import keg.common.gui.ButtonActivatable;
import keg.common.gui.GraphicButton;
import keg.common.gui.GraphicButton2;
import keg.common.tools.SVGWriter;
import keg.common.tools.VectorTool;
import keg.common.tools.service.DBGETService;
import keg.common.tools.service.KCFService;
import keg.common.tools.service.LigandDBService;
import keg.common.tools.service.SendService;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemObject;
import keg.compound.EditMode;
import keg.compound.Molecule;
import keg.compound.Reaction;
import keg.compound.ReactionArrow;
import keg.compound.Text;
import keg.compound.io.KCFDescriptor;
import keg.compound.io.KCFInterpreter;
import keg.compound.io.MDLMOLDescriptor;
import keg.compound.io.MDLMOLInterpreter;
import keg.compound.io.MDLSDDescriptor;
import keg.draw.util.PropertiesManager;

/**
 * The compound editor: tool palette, scroll bars and canvas, with the file, clipboard, database
 * and functional-group operations behind the menus of CompoundInterface. The canvas does the mouse
 * gestures of each tool.
 */
public class CompoundPanel extends Panel implements ButtonActivatable, IEditTool,
		KeyListener, ComponentListener {

	/** Flavor of MOL text on the system clipboard. */
	public static final DataFlavor molFlavor =
		new DataFlavor("chemical/x-mdl-molfile; class=java.lang.String", "MDL Molfile");

	/** Flavor of the SVG put by exportToClipboard. */
	static final DataFlavor svgFlavor =
		new DataFlavor("image/svg+xml; class=java.lang.String", "SVG");

	public static final String EXPORTTYPE_IMAGE_PNG = "EXPORTTYPE_IMAGE_PNG";

	/**
	 * Action ids of the palette. ERASE to ROTATION equal the EditMode operation codes; a draw
	 * button carries DRAW_BASE + its EditMode.draw_* sub-type.
	 */
	public static final int NO_ACTION    = -1;
	public static final int UNDO         = 0;
	public static final int ERASE        = EditMode.operation_ERASE;
	public static final int SELECT       = EditMode.operation_SELECT;
	public static final int LABEL        = EditMode.operation_LABEL;
	public static final int CHARGE_PLUS  = EditMode.operation_CHARGE;
	public static final int ARROW        = EditMode.operation_ARROW;
	public static final int BRACKET      = EditMode.operation_BRACKET;
	public static final int ROTATION     = EditMode.operation_ROTATION;
	/**
	 * CHARGE_MINUS, DRAW_BASE + a sub-type and TO_GLYCAN must not equal any other id. Buttons and
	 * hints are keyed by id, and checkButton maps operations onto these ids.
	 */
	public static final int CHARGE_MINUS = 9;
	public static final int DRAW_BASE    = 20;
	public static final int TO_GLYCAN    = 102;

	/** Palette after the Select button: id, image name under /etc/compound/images/, hint. */
	private static final int[] TOOL_IDS = {
		ERASE, LABEL, ROTATION,
		DRAW_BASE + EditMode.draw_SINGLE, DRAW_BASE + EditMode.draw_DOUBLE,
		DRAW_BASE + EditMode.draw_TRIPLE, DRAW_BASE + EditMode.draw_UP,
		DRAW_BASE + EditMode.draw_DOWN, DRAW_BASE + EditMode.draw_EITHER,
		DRAW_BASE + EditMode.draw_CHAIN, DRAW_BASE + EditMode.draw_4RING,
		DRAW_BASE + EditMode.draw_5RING, DRAW_BASE + EditMode.draw_6RING,
		DRAW_BASE + EditMode.draw_BENZENE, DRAW_BASE + EditMode.draw_5RINGB,
		DRAW_BASE + EditMode.draw_5RINGBB, BRACKET,
		CHARGE_PLUS, CHARGE_MINUS, ARROW, UNDO };
	private static final String[] TOOL_IMAGES = {
		"erase", "label", "rotation",
		"single", "double", "triple", "up", "down", "either",
		"chain", "ring4", "ring5", "ring6", "benzene", "ring5b", "ring5bb", "bracket",
		"charge_plus", "charge_minus", "arrow", "undo" };
	private static final String[] TOOL_HINTS = {
		"Erase", "Label", "Rotate", "Single", "Double", "Triple", "Up", "Down", "Either",
		"Chain", "4-ring", "5-ring", "6-ring", "Benzene", "5-ring B", "5-ring BB", "Bracket",
		"Charge +", "Charge -", "Arrow", "Undo" };

	public Reaction reaction = new Reaction();
	public EditMode editmode;
	public CompoundCanvas canvas;
	protected KegFrame kegF;

	public Scrollbar hscroll;
	public Scrollbar vscroll;
	int frame_margin = 3;
	int icon_W = 23, icon_H = 23;

	/** Buttons and hint strips by action id. */
	Hashtable buttons = new Hashtable();
	Hashtable hints = new Hashtable();
	GraphicButton2 selectButton;
	Label label_select;
	Font hint_font = new Font("Helvetica", Font.PLAIN, 10);
	Color hint_bg = new Color(204, 204, 255);

	Vector atom_template = new Vector();
	Vector atom_template1 = new Vector();
	Vector atom_template2 = new Vector();

	private CompoundInterface compoundPI;
	private MenuBar menuBar;
	public LigandDBService ligandDB;
	private DBGETService dbgetDB;
	private KCFService kcfService;
	private SendService sendService;
	private Hashtable pTable = new Hashtable();

	/** Description at the last load or save; null means anything drawn is unsaved. */
	private String prevStruct = null;
	private boolean warningFlag1 = true;
	private boolean warningFlag2 = true;
	String title = "";
	public File openFileForWait = null;

	/**
	 * All services share pTable, so an entry loaded through DBGET is what ligandDB reads too. The
	 * whole UI is built here, before the panel is shown.
	 */
	public CompoundPanel(KegFrame f) {
		super();
		this.kegF = f;
		this.addKeyListener(this);
		this.addComponentListener(this);

		// Services are made before init, whose clearParameter empties pTable in place, so they
		// keep the same table.
		compoundPI = new CompoundInterface(this, kegF);
		ligandDB = new LigandDBService(kegF, pTable, this, null);
		dbgetDB = new DBGETService(kegF, pTable, this, null);
		kcfService = new KCFService(kegF, this);
		sendService = new SendService(kegF, this);

		init();
	}

	/**
	 * EditMode comes before the canvas that shares it, the palette before updateDatam sets its
	 * states.
	 */
	public synchronized void init() {
		editmode = new EditMode();
		editmode.select_mode = EditMode.select_RECT;
		setLayout(new BorderLayout());
		setBackground(Color.white);

		readAtomTemplate();

		Panel pp = new Panel(new BorderLayout());
		hscroll = new Scrollbar(Scrollbar.HORIZONTAL);
		vscroll = new Scrollbar(Scrollbar.VERTICAL);
		// The canvas gets the same EditMode as the panel.
		canvas = new CompoundCanvas(this, editmode);
		pp.add(canvas, BorderLayout.CENTER);
		pp.add(vscroll, BorderLayout.EAST);
		pp.add(hscroll, BorderLayout.SOUTH);
		AdjustmentListener al = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getSource() == hscroll) canvas.setHoffset(hscroll.getValue());
				else canvas.setVoffset(vscroll.getValue());
				canvas.repaint();
			}
		};
		hscroll.addAdjustmentListener(al);
		vscroll.addAdjustmentListener(al);
		// The canvas is listened to as well, so resizing it refreshes the scroll bars.
		canvas.addComponentListener(this);
		add(pp, BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.WEST);
		// The scale is read from the canvas once the canvas exists.
		editmode.setScale(canvas.getDispscale());

		clearParameter();
		updateDatam();
	}

//############################################################################ palette

	private Panel createButtonPanel() {
		Panel panel = new Panel(new BorderLayout());
		Color IO_background = new Color(221, 221, 221);
		panel.setBackground(IO_background);

		// mode icons: compound (this editor) and glycan
		Panel p_io = new Panel(new FlowLayout(FlowLayout.LEFT, frame_margin, frame_margin));
		p_io.setBackground(IO_background);
		Panel pp_first = new Panel(new GridLayout(1, 2, 0, 0));
		int[] modeIds = {NO_ACTION, TO_GLYCAN};
		for (int k = 0; k < modeIds.length; k++) {
			Image[] img = new Image[3];
			// Both mode buttons show one image in all three states. The compound one carries
			// NO_ACTION, which only refreshes the button states.
			img[0] = getImage("/etc/compound/images/mode_compound-" + (k + 1) + ".gif");
			img[1] = img[0];
			img[2] = img[0];
			pp_first.add(new GraphicButton(icon_W, icon_H, img, modeIds[k], this));
		}
		p_io.add(pp_first);
		panel.add(p_io, BorderLayout.NORTH);

		// tools: two columns at absolute positions, hints below each button
		Panel p_buttom = new Panel((LayoutManager)null);
		Image[] select_img = new Image[6];
		String[] sel = {"select", "select_r", "select_m", "lasso", "lasso_r", "lasso_m"};
		for (int k = 0; k < 6; k++) {
			select_img[k] = getImage("/etc/compound/images/" + sel[k] + ".gif");
		}
		selectButton = new GraphicButton2(icon_W, icon_H - 1, select_img, SELECT, this);
		label_select = new Label("Select : Rect");
		addTool(p_buttom, selectButton, SELECT, label_select, frame_margin, 0);

		int rows = 1;
		for (int i = 0; i < TOOL_IDS.length; i++) {
			int slot = i + 1;
			int col = slot % 2;
			// Slot 0 is Select, so tool i sits in slot i + 1: column slot % 2, row slot / 2. Erase
			// (i = 0) goes right of Select, and Label starts row 1 on the left. The 21 tools end
			// at slot 21, row 10, so rows = 11.
			int h = frame_margin + (slot / 2) * icon_H;
			Image[] img = new Image[3];
			img[0] = getImage("/etc/compound/images/" + TOOL_IMAGES[i] + ".gif");
			img[1] = getImage("/etc/compound/images/" + TOOL_IMAGES[i] + "_r.gif");
			img[2] = getImage("/etc/compound/images/" + TOOL_IMAGES[i] + "_m.gif");
			// Undo is a one-shot button; the tools stay down while active.
			GraphicButton b = new GraphicButton(icon_W, icon_H - 1, img, TOOL_IDS[i], this,
				TOOL_IDS[i] != UNDO);
			buttons.put(new Integer(TOOL_IDS[i]), b);
			addTool(p_buttom, b, TOOL_IDS[i], new Label(TOOL_HINTS[i]), h, col * icon_W);
			rows = slot / 2 + 1;
		}
		// The width is two icons plus margins, 52 px. The height is 11 x 23 + 6 + 40 = 299 px, and
		// the 40 leaves room for the hints under the last row.
		Dimension d = new Dimension(icon_W * 2 + frame_margin * 2, rows * icon_H + frame_margin * 2 + 40);
		p_buttom.setSize(d);
		p_buttom.setPreferredSize(d);
		panel.add(p_buttom, BorderLayout.CENTER);
		return panel;
	}

	private void addTool(Panel p, GraphicButton b, int id, Label label, int h, int l) {
		p.add(b);
		b.setLocation(frame_margin + l, h);
		b.setSize(icon_W, icon_H - 1);
		Panel hint = new Panel(new FlowLayout(FlowLayout.CENTER, 1, 1));
		hint.setBackground(Color.black);
		label.setFont(hint_font);
		label.setBackground(hint_bg);
		hint.add(label);
		p.add(hint);
		// hints start at the left edge, so the palette's whole width is free for the text
		hint.setLocation(0, h + icon_H - 1);
		// Hints stay hidden until mouseIn shows them.
		hint.setVisible(false);
		hints.put(new Integer(id), hint);
	}

	private GraphicButton button(int id) {
		return (GraphicButton)buttons.get(new Integer(id));
	}

	/**
	 * Re-derives every toggle from editmode.operation, draw and charge. Also refreshes the menus
	 * and the scroll bars, since the canvas calls this after each gesture.
	 */
	public void checkButton() {
		// Returns early until the palette exists.
		if (selectButton == null) return;
		clearButton();
		switch (editmode.operation) {
			case EditMode.operation_DRAW:
				setButton(DRAW_BASE + editmode.draw, 1);
				break;
			case EditMode.operation_SELECT:
				selectButton.setStatus(1);
				break;
			case EditMode.operation_CHARGE:
				setButton(editmode.charge == EditMode.charge_MINUS ? CHARGE_MINUS : CHARGE_PLUS, 1);
				break;
			default:
				// ERASE, LABEL, ARROW, BRACKET and ROTATION use their operation code as button id.
				// An operation without a button is ignored by setButton.
				setButton(editmode.operation, 1);
				break;
		}
		// Undo gets status 2 while undoOK is false, and 0 otherwise.
		setButton(UNDO, editmode.undoOK() ? 0 : 2);
		checkMI();
		updateScrollbars();
	}

	private void setButton(int id, int status) {
		GraphicButton b = button(id);
		if (b != null) b.setStatus(status);
	}

	void clearButton() {
		for (int i = 0; i < TOOL_IDS.length; i++) {
			setButton(TOOL_IDS[i], 0);
		}
		selectButton.setStatus(0);
	}

	/** A hint strip is shown at its preferred size while the pointer is on its button. */
	public void mouseIn(int act) {
		Panel hint = (Panel)hints.get(new Integer(act));
		if (hint == null) return;
		if (act == SELECT) {
			// The hint text follows whichever select set the button shows.
			label_select.setText(selectButton.getStatus() / 3 == 0 ? "Select : Rect" : "Select : Lasso");
			label_select.setSize(label_select.getPreferredSize());
		}
		hint.setSize(hint.getPreferredSize());
		hint.setVisible(true);
		hint.validate();
	}

	public void mouseOut(int act) {
		Panel hint = (Panel)hints.get(new Integer(act));
		if (hint != null) hint.setVisible(false);
	}

	/**
	 * Button callback. A pending inline label is ended first; the states are re-derived by
	 * checkButton at the end.
	 */
	public void activateCB(int i) {
		if (i == NO_ACTION) {
			checkButton();
			return;
		}
		// A label still being typed is cancelled before the tool changes.
		if (editmode.status == EditMode.status_LABEL) {
			canvas.cancelAtomLabel();
		}
		switch (i) {
			case UNDO:
				doUndo();
				break;
			case TO_GLYCAN:
				exportToGlycan();
				break;
			case SELECT:
				// status 0-2 is the rectangle set, 3-5 the lasso set
				editmode.select_mode = (selectButton.getStatus() / 3 == 0)
					? EditMode.select_RECT : EditMode.select_LASSO;
				editmode.operation = EditMode.operation_SELECT;
				editmode.resetArea();
				mouseIn(SELECT);
				break;
			case ROTATION:
				// rotation works on the current selection
				editmode.operation = EditMode.operation_ROTATION;
				editmode.resetArea();
				break;
			case CHARGE_PLUS:
			case CHARGE_MINUS:
				editmode.old_charge = editmode.charge;
				editmode.charge = (i == CHARGE_PLUS) ? EditMode.charge_PLUS : EditMode.charge_MINUS;
				startTool(EditMode.operation_CHARGE);
				break;
			case ERASE:
			case LABEL:
			case ARROW:
			case BRACKET:
				startTool(i);
				break;
			default:
				// Ids outside DRAW_BASE .. DRAW_BASE + draw_5RINGBB fall through without a tool
				// change.
				if (i >= DRAW_BASE && i <= DRAW_BASE + EditMode.draw_5RINGBB) {
					editmode.draw = i - DRAW_BASE;
					startTool(EditMode.operation_DRAW);
				}
				break;
		}
		// Every branch leaves the status NORMAL.
		editmode.status = EditMode.status_NORMAL;
		checkButton();
		canvas.repaint();
	}

	private void startTool(int operation) {
		editmode.operation = operation;
		// Starting a tool drops the selection.
		reaction.unselect();
		editmode.clear();
	}

	public void alertCB(int i, int o) {
	}

	public void valuechangeCB(int i, Checkbox cb) {
	}

	public boolean menuCB(int i) {
		checkButton();
		canvas.repaint();
		return false;
	}

	public boolean changeCB(int i) {
		return false;
	}

	/** Scroll bars follow the canvas's virtual screen. */
	void updateScrollbars() {
		if (canvas == null || hscroll == null) return;
		Dimension cs = canvas.getSize();
		// Skipped while the canvas has no size yet.
		if (cs.width <= 0 || cs.height <= 0) return;
		Dimension vs = canvas.getVirtualScreen();
		// The maximum covers the visible part at the current offset, so the value is not clamped
		// back when the virtual screen is smaller. A 400-px view at offset 300 over a 600-px
		// screen gives 700.
		int hmax = Math.max(vs.width, cs.width + canvas.getHoffset());
		int vmax = Math.max(vs.height, cs.height + canvas.getVoffset());
		hscroll.setValues(canvas.getHoffset(), cs.width, 0, hmax);
		vscroll.setValues(canvas.getVoffset(), cs.height, 0, vmax);
		// A page is half a view, at least 1.
		hscroll.setBlockIncrement(Math.max(1, cs.width / 2));
		vscroll.setBlockIncrement(Math.max(1, cs.height / 2));
		hscroll.setUnitIncrement(10);
		vscroll.setUnitIncrement(10);
	}

//############################################################################ parameters, loading

	private String getParameter(String key) {
		return (String)pTable.get(key);
	}

	private void clearParameter() {
		editmode.save_file = "";
		prevStruct = "";
		// pTable is cleared in place, not replaced, since the services hold the same table.
		pTable.clear();
	}

	/**
	 * Reloads from the parameter table: title from "entry" (plus Public/Private for staff), the
	 * structure from "structure". The baseline becomes null, so a loaded entry counts as unsaved.
	 */
	public void updateDatam() {
		editmode.save_file = "";
		prevStruct = null;
		setTitle(titleFromParams(getParameter("entry"), getParameter("public_flag")));
		updateDatam(getParameter("structure"));
	}

	private static String titleFromParams(String entry, String public_flag) {
		String t = "";
		if (entry != null) {
			t += entry;
			if (KegFrame.FORSTAFF && public_flag != null) {
				// Only "1" gives Public; any other non-null flag gives Private.
				t += " " + (public_flag.equals("1") ? "Public" : "Private");
			}
		}
		return t;
	}

	/**
	 * Replaces the drawing with the MOL or KCF text (an empty drawing for null or unreadable
	 * text). The editor starts in Select when something was loaded, otherwise in Draw.
	 */
	public void updateDatam(String structure) {
		canvas.cancelAtomLabel();
		Reaction r = null;
		// Blank text is not parsed and yields an empty drawing.
		if (structure != null && structure.trim().length() > 0) {
			r = interpret(structure, new Reaction());
		}
		if (r == null) r = new Reaction();
		// Offsets go back to 0 first, since absolute placement ignores them.
		canvas.setHoffset(0);
		canvas.setVoffset(0);
		placeReaction(r, true);
		prepare(r);
		editmode.clear();
		setReaction(r);
		editmode.operation = (reaction.objectNum() > 0)
			? EditMode.operation_SELECT : EditMode.operation_DRAW;
		checkButton();
		canvas.repaint();
	}

	private void setReaction(Reaction r) {
		reaction = r;
		canvas.setConteiner(reaction);
		reaction.register(editmode);
	}

	/**
	 * Parses MOL/SD text (one Molecule per record) or KCF text (starting with ENTRY) into the
	 * given Reaction, with y turned to the screen direction. Returns null on a parse failure.
	 */
	public static Reaction interpret(String text, Reaction into) {
		try {
			if (text.trim().startsWith("ENTRY")) {
				new KCFInterpreter(resolveString(text.trim())).interpret(into);
			} else {
				Vector v = resolveString(text);
				Vector rec = new Vector();
				for (int i = 0; i < v.size(); i++) {
					String line = (String)v.elementAt(i);
					// Each $$$$ line ends a record. The lines after the last one form a final
					// record, which is read after the loop.
					if (line.startsWith("$$$$")) {
						addMolRecord(rec, into);
						rec = new Vector();
					} else {
						rec.addElement(line);
					}
				}
				addMolRecord(rec, into);
			}
		} catch (Exception e) {
			// On any parse exception null is returned, though into may already hold the records
			// read before the failure.
			System.out.println(e);
			return null;
		}
		// files are y-up, the screen is y-down
		for (int i = 0; i < into.objectNum(); i++) {
			if (!(into.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)into.getObject(i);
			for (int j = 1; j <= mol.getAtomNum(); j++) {
				mol.getAtom(j).y = -mol.getAtom(j).y;
				mol.getAtom(j).setRecalc(true);
			}
		}
		return into;
	}

	/**
	 * One MOL record. The header is realigned on the V2000 counts line, so a missing or extra
	 * leading line does not shift the blocks. Brackets go to the reaction as in EditMode.getUNDO.
	 */
	private static void addMolRecord(Vector rec, Reaction r) throws Exception {
		// The V2000 counts line must sit at index 3, after the three header lines. With counts at
		// 5 the record is cut to start at index 2. With counts at 1, two empty lines are put in
		// front. A record with no V2000 line is passed on unchanged.
		int counts = -1;
		for (int i = 0; i < rec.size(); i++) {
			if (((String)rec.elementAt(i)).indexOf("V2000") >= 0) {
				counts = i;
				break;
			}
		}
		if (counts > 3) {
			rec = VectorTool.partial(rec, counts - 3, rec.size() - 1);
		} else if (counts >= 0) {
			for (int i = counts; i < 3; i++) rec.insertElementAt("", 0);
		}
		// Fewer than four lines cannot hold a header and a counts line. This also drops the empty
		// record that follows a final $$$$.
		if (rec.size() < 4) return;
		MDLMOLInterpreter mi = new MDLMOLInterpreter(rec);
		mi.setConteiner(r);
		Molecule mol = (Molecule)mi.interpret(new Molecule());
		if (mol == null) return;
		r.addObject(mol, Reaction.NoCategory);
		for (int b = 1; b <= mol.getBracketNum(); b++) {
			r.addBracket(mol.getBracket(b));
		}
	}

	/** Hydrogens, double-bond placement, bracket ownership and fragments of a loaded reaction. */
	private void prepare(Reaction r) {
		r.calcImplicitHydrogen();
		r.decisideHydrogenDraw();
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Molecule) ((Molecule)r.getObject(i)).setDBond();
		}
		r.checkOverlapedBracketWithRefine();
	}

	/** Bounding box {minx, miny, maxx, maxy} of all atoms of a freshly read reaction, model units. */
	private static double[] modelBox(Reaction r) {
		double[] box = null;
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)r.getObject(i);
			for (int j = 1; j <= mol.getAtomNum(); j++) {
				Atom a = mol.getAtom(j);
				if (box == null) {
					box = new double[] {a.x, a.y, a.x, a.y};
				} else {
					box[0] = Math.min(box[0], a.x);
					box[1] = Math.min(box[1], a.y);
					box[2] = Math.max(box[2], a.x);
					box[3] = Math.max(box[3], a.y);
				}
			}
		}
		return (box == null) ? new double[4] : box;
	}

	/**
	 * Before the canvas is laid out its size is 0, so the virtual screen is used instead, then 600
	 * x 400.
	 */
	private Dimension viewSize() {
		Dimension d = canvas.getSize();
		if (d.width > 0 && d.height > 0) return d;
		d = canvas.getVirtualScreen();
		if (d.width > 0 && d.height > 0) return d;
		return new Dimension(600, 400);
	}

	/**
	 * Gives every molecule and bracket of a freshly read reaction one origin, so the drawing is
	 * centred in the view (absolute) or in the visible area (paste); a drawing larger than the view
	 * starts at the margin. The virtual screen grows to hold it.
	 */
	private void placeReaction(Reaction r, boolean absolute) {
		// Worked example: at scale 20, a box from x = -2 to 3 gives w = 100. In a 600-px view with
		// margin 10, left = 250 and ox = 250 + 40 = 290. An empty reaction has a zero box, so w
		// and h are 0.
		double scale = canvas.getDispscale();
		int margin = Math.max(canvas.margin_width, 10);
		double[] box = modelBox(r);
		Dimension view = viewSize();
		int w = (int)Math.ceil((box[2] - box[0]) * scale);
		int h = (int)Math.ceil((box[3] - box[1]) * scale);
		int left = (w + margin * 2 > view.width) ? margin : (view.width - w) / 2;
		int top = (h + margin * 2 > view.height) ? margin : (view.height - h) / 2;
		// For a paste, the scroll offsets move the origin into the visible part of the virtual
		// screen.
		if (!absolute) {
			left += canvas.getHoffset();
			top += canvas.getVoffset();
		}
		int ox = left - (int)Math.round(box[0] * scale);
		int oy = top - (int)Math.round(box[1] * scale);
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Molecule) {
				((Molecule)r.getObject(i)).set0point(new Dimension(ox, oy));
			}
		}
		for (int i = 0; i < r.bracketNum(); i++) {
			r.getBracket(i).set0point(ox, oy);
		}
		// The virtual screen only grows here, never shrinks.
		Dimension vs = canvas.getVirtualScreen();
		vs.width = Math.max(vs.width, left + w + margin);
		vs.height = Math.max(vs.height, top + h + margin);
		canvas.setVirtualScreen(vs);
	}

	/** Standard bond length in model units: the new-bond length over the display scale. */
	private double standardLength() {
		return canvas.fixed_length / canvas.getDispscale();
	}

	/** Rescales every molecule of r so its mean bond length is the standard one. */
	private void normalizeBondLength(Reaction r) {
		double sum = 0;
		int n = 0;
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)r.getObject(i);
			for (int j = 1; j <= mol.getBondNum(); j++) {
				sum += mol.getBond(j).length();
				n++;
			}
		}
		if (n == 0 || sum <= 0) return;
		// With fixed_length 30 and scale 20 the standard is 1.5, so a mean bond of 0.75 gives f =
		// 2. Nothing changes without bonds or with a zero total length.
		double f = standardLength() / (sum / n);
		for (int i = 0; i < r.objectNum(); i++) {
			if (!(r.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)r.getObject(i);
			for (int j = 1; j <= mol.getAtomNum(); j++) mol.getAtom(j).zoom(f);
			for (int j = 1; j <= mol.getBondNum(); j++) mol.getBond(j).setRecalc(true);
		}
	}

	/**
	 * Adds the MOL or KCF text to the drawing as a selected, undoable addition in the visible
	 * area, shifted until none of its atoms lies on an existing atom or bond. Returns false when nothing could be read.
	 */
	boolean pasteStructure(String text, boolean toStandardLength) {
		canvas.cancelAtomLabel();
		Reaction buf = (text == null) ? null : interpret(text, new Reaction());
		if (buf == null || (buf.objectNum() == 0 && buf.bracketNum() == 0)) {
			showError("No structure could be read.");
			return false;
		}
		// Scaling comes before placement, since placeReaction measures the box of the scaled
		// atoms.
		if (toStandardLength) normalizeBondLength(buf);
		// The undo copy is taken before the drawing changes.
		editmode.setUNDO(reaction);
		reaction.unselect();
		editmode.clear();
		placeReaction(buf, false);
		prepare(buf);
		double scale = canvas.getDispscale();
		// At most 50 steps of 7 px right and down, 350 px in all. After that the paste stays where
		// it is, even if it still overlaps.
		for (int n = 0; n < 50 && collides(buf); n++) {
			for (int i = 0; i < buf.objectNum(); i++) {
				if (buf.getObject(i) instanceof Molecule) ((Molecule)buf.getObject(i)).moveInternal(7, 7, scale);
			}
			for (int i = 0; i < buf.bracketNum(); i++) buf.getBracket(i).moveInternal(7, 7, scale);
		}
		// Items are selected while still in buf, and the drawing was unselected above, so
		// afterwards only the pasted items are selected.
		buf.selectAllItems(editmode, true);
		for (int i = 0; i < buf.objectNum(); i++) {
			reaction.addObject(buf.getObject(i), Reaction.NoCategory);
		}
		for (int i = 0; i < buf.bracketNum(); i++) {
			reaction.addBracket(buf.getBracket(i));
		}
		editmode.operation = EditMode.operation_SELECT;
		editmode.resetArea();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
		return true;
	}

	private boolean collides(Reaction buf) {
		double scale = canvas.getDispscale();
		for (int i = 0; i < buf.objectNum(); i++) {
			if (!(buf.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)buf.getObject(i);
			for (int j = 1; j <= mol.getAtomNum(); j++) {
				Atom a = mol.getAtom(j);
				// A pasted atom within 6 px of an existing atom or bond counts as a collision.
				// Only molecule atoms of the paste are tested.
				if (reaction.nearAtom(a.DX(scale), a.DY(scale), scale, 6) != null
						|| reaction.nearBond(a.DX(scale), a.DY(scale), scale, 6) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/** Called by DBGETService and LigandDBService for ADD_CANVAS. */
	public void importString(String structure) {
		pasteStructure(structure, false);
	}

	/**
	 * Loads into this panel while it is empty, otherwise into a new window's panel. "liganddb"
	 * parameters go to ligandDB, others to dbgetDB; both share the panel's table.
	 */
	public void openString(String structure, Hashtable params) {
		CompoundPanel panel = this;
		// A new window is opened only when this one holds objects. The chosen panel's services get
		// the params.
		if (reaction.objectNum() != 0) {
			panel = kegF.openNew(editmode.clipboard, 1).compoundP;
		}
		if ("liganddb".equals(params.get("db"))) {
			panel.ligandDB.setParams(params);
		} else {
			panel.dbgetDB.setParams(params);
		}
		panel.editmode.save_file = "";
		panel.prevStruct = null;
		panel.updateDatam(structure);
		setWindowTitleByDBAccessResultWithPanel(panel);
	}

	public void setWindowTitleByDBAccessResultWithPanel(CompoundPanel panel) {
		panel.editmode.save_file = "";
		panel.setTitle(titleFromParams(panel.ligandDB.getParameter("entry"),
			panel.ligandDB.getParameter("public_flag")));
	}

	/** Replaces the drawing after an upload; the result does not count as an edit. */
	public void resetStructure(String structure) {
		updateDatam(structure);
		setWindowTitleByDBAccessResultWithPanel(this);
		clearUNDO();
		editmode.flag_edit = false;
		// The baseline is taken last, after updateDatam has set it to null, so the uploaded
		// drawing counts as saved.
		prevStruct = snapshot();
	}

	public void clearUNDO() {
		editmode.clearUNDO();
	}

//############################################################################ files

	public void openFile() {
		if (!doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_OpenNewFile"))) return;
		File file = chooseFile("Open");
		if (file == null) return;
		// Type 2 is a glycan KCF (see importFile) and goes to the glycan editor.
		if (KegFrame.checkKCFFileType(file) == 2) {
			kegF.changetab(2);
			kegF.glycanP.openFile(file);
		} else {
			openFile(file);
		}
	}

	/** File chooser for MOL/KCF, starting where the last compound file was opened. */
	private File chooseFile(String title) {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(title);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("MOL / KCF (*.mol, *.sdf, *.kcf)", "mol", "sdf", "kcf"));
		String prop = PropertiesManager.getProperties("Compound_Last_Open_File");
		if (prop != null && prop.length() > 0) {
			fc.setCurrentDirectory(new File(prop).getParentFile());
		}
		if (fc.showOpenDialog(kegF) != JFileChooser.APPROVE_OPTION) return null;
		File file = fc.getSelectedFile();
		if (file != null) {
			// The path is kept for the next chooser even when the file was chosen for Import.
			PropertiesManager.setProperties("Compound_Last_Open_File", file.getAbsolutePath());
		}
		return file;
	}

	/** Replaces the drawing with the file; an unreadable file leaves an empty drawing. */
	public void openFile(File srcFile) {
		canvas.cancelAtomLabel();
		Reaction buf = readFile(kegF, srcFile);
		editmode.clear();
		editmode.flag_edit = false;
		// The table is cleared so an entry from an earlier database load no longer names the
		// drawing or the default save name.
		pTable.clear();
		canvas.setHoffset(0);
		canvas.setVoffset(0);
		if (buf != null) {
			placeReaction(buf, true);
			prepare(buf);
			setReaction(buf);
			editmode.operation = EditMode.operation_SELECT;
			editmode.save_file = srcFile.toString();
			setTitle(editmode.save_file);
		} else {
			setReaction(new Reaction());
			editmode.operation = EditMode.operation_DRAW;
			editmode.save_file = "";
			setTitle("");
		}
		// The baseline is taken even when reading failed. An empty drawing is never reported as
		// unsaved anyway.
		prevStruct = snapshot();
		checkButton();
		canvas.repaint();
	}

	/** Reads a MOL, SD or compound KCF file; null when it is missing or unreadable. */
	public static Reaction readFile(KegFrame frame, File srcFile) {
		String text = readText(frame, srcFile);
		return (text == null) ? null : interpret(text, new Reaction());
	}

	private static String readText(KegFrame frame, File srcFile) {
		try {
			if (srcFile == null || !srcFile.exists() || !srcFile.canRead()) return null;
			InputStream is = new FileInputStream(srcFile);
			String s = readStream(is);
			is.close();
			return s;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "I/O error occured. Can't load Data.", "Error",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private static String readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n = is.read(b); n >= 0; n = is.read(b)) bo.write(b, 0, n);
		// The bytes are always decoded as UTF-8.
		return new String(bo.toByteArray(), "UTF-8");
	}

	/** File > Import: adds the structures of a MOL or compound KCF file to the drawing. */
	public void importFile() {
		File file = chooseFile("Import");
		if (file == null) return;
		if (KegFrame.checkKCFFileType(file) == 2) {
			showError("A glycan KCF file can not be imported into the compound editor.");
			return;
		}
		String text = readText(kegF, file);
		if (text != null) pasteStructure(text, false);
	}

	/**
	 * File > Import From Templates: the bundled structures listed in
	 * /etc/compound/templates/templates.txt ("file TAB name" per line), scaled to the standard
	 * bond length.
	 */
	public void importTemplates() {
		Vector files = new Vector();
		Vector names = new Vector();
		try {
			InputStream is = getResourceURL("/etc/compound/templates/templates.txt").openStream();
			Vector v = VectorTool.trim(resolveString(readStream(is)));
			is.close();
			for (int i = 0; i < v.size(); i++) {
				String line = ((String)v.elementAt(i)).trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				int t = line.indexOf('\t');
				// A line without a tab is used as both file and shown name. Duplicate names
				// resolve to the first (indexOf).
				files.addElement(t < 0 ? line : line.substring(0, t).trim());
				names.addElement(t < 0 ? line : line.substring(t + 1).trim());
			}
		} catch (Exception e) {
			showError("Can not read the template list.");
			return;
		}
		if (names.size() == 0) return;
		Object choice = JOptionPane.showInputDialog(kegF, "Template:", "Import From Templates",
			JOptionPane.PLAIN_MESSAGE, null, names.toArray(), names.elementAt(0));
		if (choice == null) return;
		String file = (String)files.elementAt(names.indexOf(choice));
		try {
			InputStream is = getResourceURL("/etc/compound/templates/" + file).openStream();
			String text = readStream(is);
			is.close();
			pasteStructure(text, true);
		} catch (Exception e) {
			showError("Can not read the template " + file + ".");
		}
	}

	/**
	 * Writes the drawing as MOL. Save As always asks; Save asks only while no file has been saved.
	 * Returns true once the text is written.
	 */
	public boolean saveFile(boolean is_save_as) {
		canvas.cancelAtomLabel();
		if (!confirmWarningThing()) {
			// The flags are reset on both paths, so the next save asks again.
			warningFlag1 = true;
			warningFlag2 = true;
			return false;
		}
		warningFlag1 = true;
		warningFlag2 = true;
		String fileName = null;
		String dirName = "";
		if (is_save_as || editmode.save_file.length() == 0) {
			FileDialog filedialog = new FileDialog(kegF, "", FileDialog.SAVE);
			String entry = getParameter("entry");
			// The entry name is offered only while no file has been saved.
			if (editmode.save_file.length() == 0 && entry != null && entry.length() != 0) {
				filedialog.setFile(entry + ".mol");
			}
			filedialog.setVisible(true);
			fileName = filedialog.getFile();
			dirName = filedialog.getDirectory();
			if (dirName == null) dirName = "";
		} else {
			fileName = editmode.save_file;
		}
		if (fileName == null || fileName.length() == 0) return false;
		File file = (dirName.length() > 0) ? new File(dirName, fileName) : new File(fileName);
		// ".mol" is added only when the typed name does not exist and lacks it. An existing name
		// is used as typed.
		if (!file.exists() && !fileName.endsWith(".mol")) {
			file = (dirName.length() > 0) ? new File(dirName, fileName + ".mol") : new File(fileName + ".mol");
		}
		// Plain Save to the current file also asks before overwriting.
		if (file.exists()) {
			if (JOptionPane.showConfirmDialog(kegF, "The File(" + file.getName() + ") exist! \n Overwrite ?",
					"Overwrite ?", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
				return false;
			}
		}
		try {
			String so = getMDLMOL();
			OutputStream os = new FileOutputStream(file);
			os.write(so.getBytes("UTF-8"));
			os.close();
			editmode.save_file = file.toString();
			editmode.flag_edit = false;
			prevStruct = snapshot();
			// Only plain Save updates the window title here.
			if (!is_save_as) {
				kegF.setTitle("KegDraw/Compound : " + editmode.save_file);
			}
			return true;
		} catch (Exception e) {
			showError("I/O error occured. Can't save MOL file.");
			return false;
		}
	}

	/**
	 * Asks before saving brackets that cross no bond or more than two, and overlapping brackets.
	 * Each warning is asked once per save.
	 */
	private boolean confirmWarningThing() {
		if (reaction.bracketNum() == 0) return true;
		double scale = editmode.getScale();
		boolean problem1 = false;
		boolean problem2 = false;
		reaction.setOverlapedBracket(scale);
		for (int i = 0; i < reaction.bracketNum(); i++) {
			int n = reaction.getBracket(i).getSgroupBonds().size();
			// A bracket crossing no bond, or more than two, is problem 1. Any pair of intersecting
			// bracket rectangles is problem 2.
			if (n == 0 || n > 2) problem1 = true;
			for (int j = i + 1; j < reaction.bracketNum(); j++) {
				if (reaction.getBracket(i).getRect(scale).intersects(reaction.getBracket(j).getRect(scale))) {
					problem2 = true;
				}
			}
		}
		// Overlap marks are cleared before any dialog shows.
		reaction.clearOverlapedBracket();
		if (warningFlag1 && problem1) {
			if (!warn("BracketProblem1WarningMessageForCompound")) return false;
			warningFlag1 = false;
		}
		if (warningFlag2 && problem2) {
			if (!warn("BracketProblem2WarningMessageForCompound")) return false;
			warningFlag2 = false;
		}
		return true;
	}

	private boolean warn(String key) {
		return JOptionPane.showConfirmDialog(kegF, KegFrame.getResource(key), "Warning",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
	}

	public boolean exportFile(String exportType) {
		String extend = getExtendByType(exportType);
		FileDialog filedialog = new FileDialog(kegF, "", FileDialog.SAVE);
		String entry = getParameter("entry");
		if (editmode.save_file.length() == 0 && entry != null && entry.length() != 0) {
			filedialog.setFile(entry + extend);
		} else {
			filedialog.setFile("Untitled" + extend);
		}
		filedialog.setVisible(true);
		return exportFile(exportType, filedialog.getFile(), extend, filedialog.getDirectory());
	}

	public boolean exportFile(String exportType, String fileName, String extend, String dirName) {
		if (fileName == null || fileName.length() == 0) return false;
		if (dirName == null) dirName = "";
		File file = (dirName.length() > 0) ? new File(dirName, fileName) : new File(fileName);
		if (!file.exists() && !fileName.endsWith(extend)) {
			file = (dirName.length() > 0) ? new File(dirName, fileName + extend) : new File(fileName + extend);
		}
		try {
			if (exportType.equals(EXPORTTYPE_IMAGE_PNG)) {
				// The selection is cleared first, so its marks are not in the image.
				canvas.unselect();
				// ImageIO.write returns false when no writer exists. That case is raised as an
				// error, so the user sees the message.
				if (!ImageIO.write((RenderedImage)copyCanvas(reaction), "png", file)) {
					throw new IOException("no PNG writer");
				}
			} else {
				// Types other than PNG write nothing and return false.
				return false;
			}
			return true;
		} catch (Exception e) {
			showError("I/O error occured. Can't save " + extend + " file.");
			return false;
		}
	}

	private String getExtendByType(String exportType) {
		return exportType.equals(EXPORTTYPE_IMAGE_PNG) ? ".png" : "";
	}

	/** The drawing cropped to its bounds with a margin, on white. */
	private Image copyCanvas(Reaction r) {
		// A 10 x 10 scratch image only supplies a Graphics for measuring the bounds.
		Graphics gm = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		Rectangle r0 = canvas.getBoundSize(gm, r);
		gm.dispose();
		int margin = Math.max(canvas.margin_width, 10);
		// At least 1 px, since BufferedImage rejects a zero size. Bounds (120, 80, 200, 100) with
		// margin 10 give a 220 x 120 image translated by (-110, -70).
		int mmw = Math.max(1, r0.width + margin * 2);
		int mmh = Math.max(1, r0.height + margin * 2);
		BufferedImage image = new BufferedImage(mmw, mmh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, mmw, mmh);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		AffineTransform transform = new AffineTransform();
		transform.translate(-r0.x + margin, -r0.y + margin);
		g.setTransform(transform);
		canvas.paintReaction(g, r);
		g.dispose();
		return image;
	}

	public Image getReactionImage() {
		return copyCanvas(reaction);
	}

	/** Only Cancel aborts; the cropped drawing is printed at the page origin. */
	public void printFile() {
		canvas.unselect();
		canvas.repaint();
		int i = JOptionPane.showConfirmDialog(kegF, KegFrame.getResource("PrintMessage"),
			"Message", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (i == JOptionPane.CANCEL_OPTION) return;
		PrintJob pj = getToolkit().getPrintJob(kegF, "Printing Compound", null);
		if (pj != null) {
			Graphics pg = pj.getGraphics();
			if (pg != null) {
				pg.setPaintMode();
				pg.drawImage(copyCanvas(reaction), 0, 0, null);
				pg.dispose();
			}
			pj.end();
		}
	}

//############################################################################ descriptions

	/** MOL text of the whole drawing as one connection table; "" when there is no atom. */
	public String getMDLMOL() {
		return describeMOL(null);
	}

	/**
	 * A single molecule is described as it is, with its brackets. Several molecules, or the atoms
	 * of a selection, are merged into one copy first; brackets (all of them, or the selected ones)
	 * are carried over onto the copy.
	 */
	private String describeMOL(Vector sel) {
		Molecule target = null;
		Vector atoms = sel;
		Vector mols = new Vector();
		for (int i = 0; i < reaction.objectNum(); i++) {
			if (!(reaction.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)reaction.getObject(i);
			if (mol.getAtomNum() > 0) mols.addElement(mol);
		}
		if (sel == null) {
			if (mols.size() == 1) target = (Molecule)mols.elementAt(0);
			atoms = new Vector();
			for (int i = 0; i < mols.size(); i++) {
				Molecule mol = (Molecule)mols.elementAt(i);
				for (int j = 1; j <= mol.getAtomNum(); j++) atoms.addElement(mol.getAtom(j));
			}
		}
		Vector out = new Vector();
		// The overlap marks must be cleared even when describing fails, hence the finally.
		reaction.setOverlapedBracket(editmode.getScale());
		try {
			// With sel given, target is still null here, so a selection is always merged, even
			// when it lies in one molecule. When there are no atoms at all, mergeAtoms gives null
			// and the result is "".
			if (target == null) target = mergeAtoms(atoms, sel);
			if (target != null) new MDLMOLDescriptor(out).describe(target);
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			reaction.clearOverlapedBracket();
		}
		return join(out, "\n");
	}

	/**
	 * Copies the given atoms, the bonds between them and their group relations into one new
	 * Molecule, in the frame of the first atom's molecule, plus copies of the brackets set by
	 * setOverlapedBracket (only those in sel when sel is given). Null when there is no atom.
	 */
	private Molecule mergeAtoms(Vector atoms, Vector sel) {
		double scale = editmode.getScale();
		Molecule m = new Molecule();
		m.setTitle("");
		m.setParent(reaction);
		Hashtable map = new Hashtable();
		Vector src = new Vector();
		Dimension base = null;
		for (int i = 0; i < atoms.size(); i++) {
			if (!(atoms.elementAt(i) instanceof Atom)) continue;
			Atom a = (Atom)atoms.elementAt(i);
			// map holds both atoms and bonds, keyed by the original. An atom listed twice is
			// copied once, and an atom outside any molecule is skipped.
			if (a.getMol() == null || map.containsKey(a)) continue;
			Dimension org = a.getMol().getCoordinate();
			if (base == null) {
				base = org;
				m.set0point(new Dimension(org));
			}
			// Coordinates are moved into the frame of the first atom's molecule. With base origin
			// (100, 50), another origin (160, 50) and scale 20, that molecule's atoms move by +3
			// model units in x.
			Atom c = new Atom(m, a.x + (org.width - base.width) / scale, a.y + (org.height - base.height) / scale,
				0, a.getLabel(), a.getCharge(), a.getIsotope(), a.getChiral());
			if (a.getRadical() != 0) c.setRadical(a.getRadical());
			c.col = a.col;
			c.setFontsize(a.getFontsize());
			c.setHydrogenDraw(a.getHydrogenDraw());
			c.setHydrogenDrawAuto(a.isHydrogenDrawAuto());
			c.setExpress_group(a.isExpress_group());
			c.setGroupLabelDirection(a.getGroupLabelDirection());
			c.setNonGroupedAtom(true);
			m.addAtom(c);
			map.put(a, c);
			src.addElement(a);
		}
		if (base == null) return null;
		// Group links are set in a second pass, once every atom has its copy. Members or partners
		// outside the copied set are left out.
		for (int i = 0; i < src.size(); i++) {
			Atom a = (Atom)src.elementAt(i);
			if (!a.isExpress_group()) continue;
			Atom c = (Atom)map.get(a);
			for (int j = 0; j < a.getGroupAtomSize(); j++) {
				Atom g = (Atom)map.get(a.getGroupAtom(j));
				if (g != null) {
					c.addGroupedAtom(g);
					g.setNonGroupedAtom(false);
				}
			}
			for (int j = 0; j < a.getGroupPartnerSize(); j++) {
				Atom p = (Atom)map.get(a.getGroupPartner(j));
				if (p != null) c.addGroupPartner(p);
			}
		}
		for (int i = 0; i < src.size(); i++) {
			Atom a = (Atom)src.elementAt(i);
			for (int k = 0; k < a.numBond(); k++) {
				Bond b = a.getBond(k);
				// Each bond is seen from both of its atoms, and the map entry keeps it from being
				// added twice. Bonds with an end outside the set are dropped.
				if (map.containsKey(b)) continue;
				Atom a1 = (Atom)map.get(b.getAtom1());
				Atom a2 = (Atom)map.get(b.getAtom2());
				if (a1 == null || a2 == null) continue;
				try {
					Bond nb = new Bond(m, a1, a2, b.getOrder(), b.getStereo(), b.getOrientation());
					nb.col = b.col;
					m.addBond(nb);
					map.put(b, nb);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}
		for (int i = 0; i < reaction.bracketNum(); i++) {
			Bracket br = reaction.getBracket(i);
			if (sel != null && !sel.contains(br)) continue;
			// The clone's atom, bond and partner lists are switched to the copies. A bracket left
			// with no atom is not added.
			Bracket c = (Bracket)br.clone();
			remap(c.getSgroupAtoms(), map);
			remap(c.getSgroupBonds(), map);
			remap(c.getPartnerAtoms(), map);
			if (c.getSgroupAtoms().size() > 0) m.addBracket(c);
		}
		return m;
	}

	/** Replaces each element by its copy, dropping those not copied. */
	private static void remap(Vector v, Hashtable map) {
		// Runs backwards, so a removal does not shift the elements still to visit.
		for (int i = v.size() - 1; i >= 0; i--) {
			Object c = map.get(v.elementAt(i));
			if (c == null) v.removeElementAt(i);
			else v.setElementAt(c, i);
		}
	}

	/** KCF text of the drawing; several molecules are merged first, so their origins count. */
	public String getKCF() {
		canvas.cancelAtomLabel();
		Vector atoms = new Vector();
		int mols = 0;
		for (int i = 0; i < reaction.objectNum(); i++) {
			if (!(reaction.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)reaction.getObject(i);
			if (mol.getAtomNum() > 0) mols++;
			for (int j = 1; j <= mol.getAtomNum(); j++) atoms.addElement(mol.getAtom(j));
		}
		Vector out = new Vector();
		try {
			// One molecule, or none, is described through the reaction. Several are merged into
			// one copy first.
			if (mols <= 1) {
				new KCFDescriptor(out).describe(reaction);
			} else {
				reaction.setOverlapedBracket(editmode.getScale());
				try {
					new KCFDescriptor(out).describe(mergeAtoms(atoms, null));
				} finally {
					reaction.clearOverlapedBracket();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return join(out, "\n");
	}

	/** Full-fidelity description used as the saved-state baseline. */
	private String snapshot() {
		Vector out = new Vector();
		reaction.setOverlapedBracket(editmode.getScale());
		try {
			MDLSDDescriptor d = new MDLSDDescriptor(out);
			d.setModeUndo(true);
			d.setScale(editmode.getScale());
			d.describe(reaction);
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			reaction.clearOverlapedBracket();
		}
		// Canvas texts are added as TEXT lines, so adding or moving a text also counts as a
		// change.
		Vector texts = canvas.getTexts();
		for (int i = 0; i < texts.size(); i++) {
			Text t = (Text)texts.elementAt(i);
			out.addElement("TEXT " + t.getX() + " " + t.getY() + " " + t.getText());
		}
		return join(out, "\n");
	}

	private static String join(Vector v, String sep) {
		// Every line, the last one too, is followed by sep.
		StringBuffer so = new StringBuffer(512);
		for (int i = 0; i < v.size(); i++) {
			so.append((String)v.elementAt(i)).append(sep);
		}
		return so.toString();
	}

	public keg.common.tools.KCFFrame getKCFFrame(boolean edit) {
		return keg.common.tools.KCFFrame.show("Compound", getKCF(), edit);
	}

//############################################################################ edit menu

	/**
	 * getUNDO comes before setUNDO, which would clear the move reserve; in UNDOING mode setUNDO
	 * pushes the current drawing onto the redo stack.
	 */
	public void doUndo() {
		if (!editmode.undoOK()) return;
		canvas.cancelAtomLabel();
		editmode.setUNDOREODMODE(EditMode.UNDOING);
		int op = editmode.getUndoOperation();
		Reaction prev = editmode.getUNDO();
		editmode.setUNDO(reaction);
		editmode.setUNDOREODMODE(EditMode.NOTHING);
		installUndo(prev, op);
	}

	/** clearUNDO first, so getUNDO pops the redo stack instead of restoring the reserve. */
	public void doRedo() {
		if (!editmode.redoOK()) return;
		canvas.cancelAtomLabel();
		editmode.clearUNDO();
		editmode.setUNDOREODMODE(EditMode.REDOING);
		int op = editmode.getUndoOperation();
		Reaction next = editmode.getUNDO();
		editmode.setUNDO(reaction);
		editmode.setUNDOREODMODE(EditMode.NOTHING);
		installUndo(next, op);
	}

	private void installUndo(Reaction r, int op) {
		editmode.clear();
		setReaction(r);
		// Only Select is restored from the undo entry; any other tool stays as it is.
		if (op == EditMode.operation_SELECT) editmode.operation = op;
		editmode.resetArea();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	public void cutSelectObject() {
		copySelectObject();
		deleteSelectObject();
	}

	/** Editor clipboard through EditMode, and the MOL text on the system clipboard. */
	public void copySelectObject() {
		canvas.cancelAtomLabel();
		editmode.flag_copy = true;
		editmode.sendClipboard();
		// Only the selected atoms are described. A selection without atoms leaves the system
		// clipboard as it was.
		String mol = describeMOL(editmode.selected);
		if (mol.length() == 0) return;
		KegDrawTransfer t = new KegDrawTransfer();
		t.put(molFlavor, mol);
		// Plain text is offered too, for targets that take only strings.
		t.put(DataFlavor.stringFlavor, mol);
		setSystemClipboard(t);
	}

	private void setSystemClipboard(KegDrawTransfer t) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, t);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/** MOL or KCF text on the system clipboard, or null. */
	private String systemClipboardStructure() {
		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (cb.isDataFlavorAvailable(molFlavor)) {
				return (String)cb.getData(molFlavor);
			}
			if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String s = (String)cb.getData(DataFlavor.stringFlavor);
				// Plain text is taken only if it has a MOL "M  END" line or starts with ENTRY, as
				// KCF does.
				if (s.indexOf("M  END") >= 0 || s.trim().startsWith("ENTRY")) return s;
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * The editor clipboard goes to the centre of the visible area; without one, a structure on the
	 * system clipboard (e.g. copied in another window) is pasted.
	 */
	public void pasteSelectObject() {
		canvas.cancelAtomLabel();
		// The editor clipboard wins over the system clipboard whenever it holds anything.
		if (editmode.clipboard.size() > 0) {
			reaction.unselect();
			editmode.setUNDO(reaction);
			// The centre of the visible area, in virtual-screen coordinates.
			editmode.getClipboard(new Dimension(
				canvas.getSize().width / 2 + canvas.getHoffset(),
				canvas.getSize().height / 2 + canvas.getVoffset()), reaction);
			editmode.operation = EditMode.operation_SELECT;
			editmode.flag_edit = true;
		} else {
			String s = systemClipboardStructure();
			if (s != null) pasteStructure(s, false);
		}
		checkButton();
		canvas.repaint();
	}

	/**
	 * Removes the selected atoms, bonds, arrows, brackets and texts. A group atom goes with its
	 * members; a member leaves its group.
	 */
	public void deleteSelectObject() {
		if (editmode.selected.size() == 0) return;
		canvas.cancelAtomLabel();
		editmode.setUNDO(reaction);
		// Works on a copy of the selection, whatever the deletions do to editmode.selected.
		Vector v = (Vector)editmode.selected.clone();
		// Selected bonds go first, while both end atoms still exist.
		for (int k = 0; k < v.size(); k++) {
			Object obj = v.elementAt(k);
			if (obj instanceof Bond && ((Bond)obj).getMol() != null) {
				((Bond)obj).getMol().deleteBond((Bond)obj);
			}
		}
		for (int k = 0; k < v.size(); k++) {
			Object obj = v.elementAt(k);
			if (obj instanceof Atom) {
				deleteAtom((Atom)obj);
			} else if (obj instanceof Bracket) {
				reaction.delBracket((Bracket)obj);
			} else if (obj instanceof ReactionArrow) {
				reaction.delObject((ChemObject)obj);
			} else if (obj instanceof Text) {
				canvas.deleteText((Text)obj);
			}
		}
		// refine runs once, after all removals.
		reaction.refine();
		editmode.clear();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	private void deleteAtom(Atom a) {
		Molecule mol = a.getMol();
		// Number 0 means the atom is no longer in its molecule, for example because it was removed
		// earlier in this loop as a member of a deleted group.
		if (mol == null || mol.getAtomNo(a) == 0) return;
		if (a.isExpress_group()) {
			Vector members = new Vector();
			// Members are copied out before deleting, so the loop does not walk the group's own
			// list.
			for (int j = 0; j < a.getGroupAtomSize(); j++) members.addElement(a.getGroupAtom(j));
			for (int j = 0; j < members.size(); j++) mol.deleteAtom((Atom)members.elementAt(j));
		} else if (!a.isNonGroupedAtom()) {
			Atom g = mol.getExpressionAtomWithGroupedAtom(a);
			if (g != null) g.removeGroupedAtom(a);
		}
		if (mol.getAtomNo(a) != 0) mol.deleteAtom(a);
	}

	/** The copy is offset by 8 px and becomes the selection (EditMode.duplicate). */
	public void duplicateSelectObject() {
		if (editmode.selected.size() == 0) return;
		canvas.cancelAtomLabel();
		editmode.setUNDO(reaction);
		editmode.duplicate(reaction);
		editmode.resetArea();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	public void selectAllObject() {
		canvas.cancelAtomLabel();
		reaction.selectAllItems(editmode, true);
		editmode.operation = EditMode.operation_SELECT;
		editmode.resetArea();
		checkButton();
		canvas.repaint();
	}

	public void flipHorizontal() {
		flip(true);
	}

	public void flipVertical() {
		flip(false);
	}

	/**
	 * Mirrors the selected atoms within their common display box. The box is converted into each
	 * molecule's own model frame, since molecules may have different origins.
	 */
	private void flip(boolean horizontal) {
		Vector atoms = selectedAtoms();
		if (atoms.size() == 0) return;
		editmode.setUNDO(reaction);
		double scale = editmode.getScale();
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom)atoms.elementAt(i);
			// The box is in display pixels, so selected atoms of different molecules share one
			// mirror line. Only atoms are flipped here.
			int p = horizontal ? a.DX(scale) : a.DY(scale);
			min = Math.min(min, p);
			max = Math.max(max, p);
		}
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom)atoms.elementAt(i);
			Dimension org = a.getMol().getCoordinate();
			double o = horizontal ? org.width : org.height;
			// For example, min 200 px, molecule origin 100 and scale 20 give lo = 5 model units.
			double lo = (min - o) / scale, hi = (max - o) / scale;
			if (horizontal) a.flipHorizontal(lo, hi);
			else a.flipVertical(lo, hi);
			recalc(a);
		}
		editmode.resetArea();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	private static void recalc(Atom a) {
		a.setRecalc(true);
		for (int k = 0; k < a.numBond(); k++) a.getBond(k).setRecalc(true);
	}

	/** Selected atoms; a selected group atom brings its members along. */
	private Vector selectedAtoms() {
		Vector v = new Vector();
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (!(o instanceof Atom) || ((Atom)o).getMol() == null) continue;
			Atom a = (Atom)o;
			// contains keeps each atom once, even when it is selected and is also a member of a
			// selected group.
			if (!v.contains(a)) v.addElement(a);
			if (a.isExpress_group()) {
				for (int j = 0; j < a.getGroupAtomSize(); j++) {
					if (!v.contains(a.getGroupAtom(j))) v.addElement(a.getGroupAtom(j));
				}
			}
		}
		return v;
	}

	/**
	 * Tools > Adjust Structure: scales the selection (or the whole drawing when nothing is
	 * selected) about its centre, per molecule, so its mean bond length is the standard one.
	 */
	public void adjustmentSelectObjects() {
		canvas.cancelAtomLabel();
		Vector atoms = selectedAtoms();
		if (atoms.size() == 0) {
			for (int i = 0; i < reaction.objectNum(); i++) {
				if (!(reaction.getObject(i) instanceof Molecule)) continue;
				Molecule mol = (Molecule)reaction.getObject(i);
				for (int j = 1; j <= mol.getAtomNum(); j++) atoms.addElement(mol.getAtom(j));
			}
		}
		if (atoms.size() == 0) return;
		editmode.setUNDO(reaction);
		Hashtable byMol = new Hashtable();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom)atoms.elementAt(i);
			Vector v = (Vector)byMol.get(a.getMol());
			if (v == null) byMol.put(a.getMol(), v = new Vector());
			v.addElement(a);
		}
		double target = standardLength();
		for (java.util.Enumeration e = byMol.elements(); e.hasMoreElements();) {
			Vector v = (Vector)e.nextElement();
			double sum = 0, cx = 0, cy = 0;
			int n = 0;
			Vector done = new Vector();
			for (int i = 0; i < v.size(); i++) {
				Atom a = (Atom)v.elementAt(i);
				cx += a.x;
				cy += a.y;
				for (int k = 0; k < a.numBond(); k++) {
					Bond b = a.getBond(k);
					// Only bonds with both ends in the set count, each one once.
					if (done.contains(b) || !v.contains(b.pairAtom(a))) continue;
					done.addElement(b);
					sum += b.length();
					n++;
				}
			}
			// A molecule whose atoms share no bond is left as it is.
			if (n == 0 || sum <= 0) continue;
			// Scaling is about the mean atom position. A mean of 0.75 against a standard of 1.5
			// gives f = 2 and doubles each distance from the centre.
			double f = target / (sum / n);
			cx /= v.size();
			cy /= v.size();
			for (int i = 0; i < v.size(); i++) {
				Atom a = (Atom)v.elementAt(i);
				a.resize(cx, cy, f, f);
				recalc(a);
			}
		}
		editmode.resetArea();
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	/**
	 * The dialog for the first selected atom, else the first selected bond, at that place on the
	 * screen.
	 */
	public void showSelectedObjectPreferenceDialog() {
		canvas.cancelAtomLabel();
		Atom atom = null;
		Bond bond = null;
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (atom == null && o instanceof Atom) atom = (Atom)o;
			if (bond == null && o instanceof Bond) bond = (Bond)o;
		}
		// getLocationOnScreen throws while the canvas is not showing, so the frame's position is
		// used then.
		Point base = canvas.isShowing() ? canvas.getLocationOnScreen() : kegF.getLocation();
		double s = canvas.getDispscale();
		if (atom != null) {
			// The screen point is the canvas origin on screen, plus the display position, minus
			// the scroll offset.
			canvas.showAtomPreferenceDialog(new Point(base.x + atom.DX(s) - canvas.getHoffset(),
				base.y + atom.DY(s) - canvas.getVoffset()));
		} else if (bond != null) {
			// A bond's dialog opens at the bond's midpoint.
			int dx = (bond.getAtom1().DX(s) + bond.getAtom2().DX(s)) / 2;
			int dy = (bond.getAtom1().DY(s) + bond.getAtom2().DY(s)) / 2;
			canvas.showBondPreferenceDialog(new Point(base.x + dx - canvas.getHoffset(),
				base.y + dy - canvas.getVoffset()));
		}
		checkButton();
	}

	/** The selection as SVG, MOL and text on the system clipboard. */
	public void exportToClipboard() {
		if (editmode.selected.size() == 0) return;
		KegDrawTransfer t = new KegDrawTransfer();
		String svg = new SVGWriter(editmode, canvas).stringWithSelectedObjcts(editmode.selected);
		t.put(svgFlavor, svg);
		// Plain-text targets receive the SVG, not the MOL.
		t.put(DataFlavor.stringFlavor, svg);
		String mol = describeMOL(editmode.selected);
		if (mol.length() > 0) t.put(molFlavor, mol);
		setSystemClipboard(t);
	}

	public boolean hasReactionAtom() {
		for (int i = 0; i < reaction.objectNum(); i++) {
			if (reaction.getObject(i) instanceof Molecule
					&& ((Molecule)reaction.getObject(i)).getAtomNum() > 0) {
				return true;
			}
		}
		return false;
	}

//############################################################################ staff tools

	/** Tools > Create Text: a Text at the centre of the visible area. */
	public void createText() {
		canvas.cancelAtomLabel();
		String s = JOptionPane.showInputDialog(kegF, "Text:", "Create Text", JOptionPane.PLAIN_MESSAGE);
		if (s == null || s.trim().length() == 0) return;
		Text t = new Text(s);
		t.setFont(canvas.lFont);
		t.setColor(canvas.labelC);
		// In virtual-screen coordinates.
		t.moveTo(new Point(canvas.getHoffset() + viewSize().width / 2,
			canvas.getVoffset() + viewSize().height / 2));
		canvas.addText(t);
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	/**
	 * Tools > Define Functional Group: the selected atoms of each molecule collapse into a group
	 * atom with the label asked for, placed on the member bonded to the outside (else at the
	 * centre); the outside neighbours become its partners. Shrink mode is turned on.
	 */
	public void definedShrinkPart() {
		canvas.cancelAtomLabel();
		Hashtable byMol = new Hashtable();
		Vector mols = new Vector();
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (!(o instanceof Atom)) continue;
			Atom a = (Atom)o;
			// Group atoms and atoms already in a group are left out, so no atom ends up in two
			// groups.
			if (a.getMol() == null || a.isExpress_group() || !a.isNonGroupedAtom()) continue;
			Vector v = (Vector)byMol.get(a.getMol());
			if (v == null) {
				byMol.put(a.getMol(), v = new Vector());
				mols.addElement(a.getMol());
			}
			if (!v.contains(a)) v.addElement(a);
		}
		if (mols.size() == 0) return;
		String label = JOptionPane.showInputDialog(kegF, "Label of the functional group:",
			"Define Functional Group", JOptionPane.PLAIN_MESSAGE);
		if (label == null || label.trim().length() == 0) return;
		label = label.trim();
		editmode.setUNDO(reaction);
		// Each molecule gets its own group atom with the same label, and one undo step covers them
		// all.
		for (int m = 0; m < mols.size(); m++) {
			Molecule mol = (Molecule)mols.elementAt(m);
			Vector members = (Vector)byMol.get(mol);
			Vector partners = new Vector();
			Atom anchor = null;
			double cx = 0, cy = 0;
			for (int i = 0; i < members.size(); i++) {
				Atom a = (Atom)members.elementAt(i);
				cx += a.x;
				cy += a.y;
				for (int k = 0; k < a.numBond(); k++) {
					Atom o = a.getBond(k).pairAtom(a);
					if (o != null && !members.contains(o) && !partners.contains(o)) {
						partners.addElement(o);
						// The anchor is the first member with a bond leaving the selection. Each
						// outside neighbour becomes a partner once.
						if (anchor == null) anchor = a;
					}
				}
			}
			Atom g = new Atom(mol, anchor != null ? anchor.x : cx / members.size(),
				anchor != null ? anchor.y : cy / members.size(), 0, label);
			g.setExpress_group(true);
			double px = 0;
			for (int i = 0; i < partners.size(); i++) px += ((Atom)partners.elementAt(i)).x;
			// When the partners lie on average to the right of the group, the label reads
			// leftwards. No partner gives RIGHT.
			g.setGroupLabelDirection((partners.size() > 0 && px / partners.size() > g.x)
				? Atom.GROUP_DIRECT_LEFT : Atom.GROUP_DIRECT_RIGHT);
			mol.addAtom(g);
			for (int i = 0; i < members.size(); i++) {
				Atom a = (Atom)members.elementAt(i);
				g.addGroupedAtom(a);
				a.setNonGroupedAtom(false);
			}
			for (int i = 0; i < partners.size(); i++) g.addGroupPartner((Atom)partners.elementAt(i));
			g.setRecalc(true);
		}
		reaction.unselect();
		editmode.clear();
		setShrinkMode(true);
		editmode.flag_edit = true;
		checkButton();
	}

	/** Tools > Undefine Functional Group: the group atoms of the selection are removed. */
	public void undefinedShrinkPart() {
		canvas.cancelAtomLabel();
		Vector groups = new Vector();
		for (int i = 0; i < editmode.selected.size(); i++) {
			Object o = editmode.selected.elementAt(i);
			if (!(o instanceof Atom) || ((Atom)o).getMol() == null) continue;
			Atom a = (Atom)o;
			Atom g = a.isExpress_group() ? a
				: (!a.isNonGroupedAtom() ? a.getMol().getExpressionAtomWithGroupedAtom(a) : null);
			if (g != null && !groups.contains(g)) groups.addElement(g);
		}
		if (groups.size() == 0) return;
		editmode.setUNDO(reaction);
		for (int i = 0; i < groups.size(); i++) {
			Atom g = (Atom)groups.elementAt(i);
			for (int j = 0; j < g.getGroupAtomSize(); j++) {
				// Members are freed before the group atom is deleted.
				g.getGroupAtom(j).setNonGroupedAtom(true);
				recalc(g.getGroupAtom(j));
			}
			g.getMol().deleteAtom(g);
		}
		reaction.unselect();
		editmode.clear();
		// Shrink mode stays on while any group remains.
		if (!hasExpressGroup()) setShrinkMode(false);
		editmode.flag_edit = true;
		checkButton();
		canvas.repaint();
	}

	private boolean hasExpressGroup() {
		for (int i = 0; i < reaction.objectNum(); i++) {
			if (!(reaction.getObject(i) instanceof Molecule)) continue;
			Molecule mol = (Molecule)reaction.getObject(i);
			for (int j = 1; j <= mol.getAtomNum(); j++) {
				if (mol.getAtom(j).isExpress_group()) return true;
			}
		}
		return false;
	}

	public void switchShrinkMode() {
		setShrinkMode(!isShrinkMode());
	}

	public void switchShrinkPartMarker() {
		canvas.shrinkPartMarker = !canvas.shrinkPartMarker;
		canvas.repaint();
	}

	/** EditMode holds the one flag that the canvas, SVGWriter and sendClipboard read. */
	public void setShrinkMode(boolean on) {
		// The selection is dropped only when the mode really changes.
		if (editmode.isShrinkMode() != on) {
			reaction.unselect();
			editmode.clear();
		}
		editmode.setShrinkMode(on);
		canvas.repaint();
	}

	public boolean isShrinkMode() {
		return editmode.isShrinkMode();
	}

	public void uploadCompoundDB() {
		ligandDB.upload("compound");
	}

	public void uploadDrugDB() {
		ligandDB.upload("drug");
	}

	public void uploadDrugGroupDB() {
		ligandDB.upload("drug_group");
	}

	public void uploadBlockDB() {
		ligandDB.upload("block");
	}

	public void sendStrucutre() {
		sendService.send();
	}

	public void convertMolToKCF() {
		kcfService.send();
	}

	/**
	 * The mode icon: a selected structure becomes a glycan node in the glycan editor; the editor
	 * switches in any case.
	 */
	public void exportToGlycan() {
		canvas.cancelAtomLabel();
		boolean hasAtom = false;
		for (int i = 0; i < editmode.selected.size(); i++) {
			if (editmode.selected.elementAt(i) instanceof Atom) hasAtom = true;
		}
		if (hasAtom && kegF.glycanP != null) {
			editmode.resetArea();
			// The area is reset before exportG, and the scroll offsets are passed to it.
			keg.glycan.Molecule m = editmode.exportG(canvas.getHoffset(), canvas.getVoffset());
			if (m != null) {
				kegF.glycanP.importMol(m);
				kegF.glycanP.canvas.repaint();
			}
		}
		// Tab 2 is shown even when nothing was exported.
		kegF.changetab(2);
	}

//############################################################################ searches

	public void search(Class serviceClass) {
		if (serviceClass == LigandDBService.class) {
			ligandDB.search_COMPOUND_SIMCOMP();
		}
	}

	public void search_SUBCOMP(Class serviceClass) {
		if (serviceClass == LigandDBService.class) {
			ligandDB.search_COMPOUND_SUBCOMP();
		}
	}

	public void find(LigandDBService.CANVASENV mode) {
		find(mode, null);
	}

	/** Staff look up through ligandDB, others through DBGET. */
	public void find(LigandDBService.CANVASENV mode, String key) {
		if (KegFrame.FORSTAFF) {
			ligandDB.find(mode, key);
		} else {
			dbgetDB.find(mode, key);
		}
	}

	public void find(String key, String delimiter) {
		if (KegFrame.FORSTAFF) {
			ligandDB.find(key, delimiter);
		} else {
			// Outside staff, the delimiter is not used and the result opens in a new window.
			dbgetDB.find(LigandDBService.CANVASENV.NEW_WINDOW, key);
		}
	}

//############################################################################ keys

	public void keyTyped(KeyEvent evt) {
	}

	public void keyPressed(KeyEvent evt) {
	}

	public void keyReleased(KeyEvent evt) {
		// Keys act on release, and the key code is passed as keyChar.
		doKeyEvent(evt, evt.getKeyCode());
	}

	/**
	 * Delete/Backspace delete, Esc clears the selection, arrows nudge it (1 px, 10 px with
	 * Shift). Nothing happens while a label is being typed.
	 */
	public boolean doKeyEvent(KeyEvent keyevent, int keyChar) {
		if (editmode.status == EditMode.status_LABEL) return false;
		int code = keyevent.getKeyCode();
		int step = keyevent.isShiftDown() ? 10 : 1;
		if (keyChar == KeyEvent.VK_BACK_SPACE || keyChar == KeyEvent.VK_DELETE) {
			deleteSelectObject();
		} else if (keyChar == KeyEvent.VK_ESCAPE) {
			if (editmode.selected.size() > 0) {
				reaction.unselect();
				editmode.clear();
				checkButton();
				canvas.repaint();
			}
		} else if (code == KeyEvent.VK_V && KegFrame.FORSTAFF && !keyevent.isMetaDown()
				&& !keyevent.isShiftDown() && !keyevent.isAltDown() && !keyevent.isControlDown()) {
			activateCB(SELECT); // staff: 'v' switches to Select
		} else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_KP_UP) {
			nudge(0, -step);
		} else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN) {
			nudge(0, step);
		} else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_KP_LEFT) {
			nudge(-step, 0);
		} else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_KP_RIGHT) {
			nudge(step, 0);
		}
		return false;
	}

	/** Moves the selection by a pixel delta (+dy down); one undo step per run of nudges. */
	private void nudge(int dx, int dy) {
		if (editmode.selected.size() == 0) return;
		double scale = editmode.getScale();
		editmode.setUNDOreserve(reaction);
		// Atoms come through selectedAtoms, so group members move with their group atom.
		Vector atoms = selectedAtoms();
		for (int i = 0; i < atoms.size(); i++) {
			((Atom)atoms.elementAt(i)).moveInternal(dx, dy, scale);
		}
		for (int k = 0; k < editmode.selected.size(); k++) {
			Object obj = editmode.selected.elementAt(k);
			if (obj instanceof Bracket) {
				((Bracket)obj).moveInternal(dx, dy, scale);
			} else if (obj instanceof ReactionArrow) {
				((ReactionArrow)obj).move(dx, dy);
			} else if (obj instanceof Text) {
				((Text)obj).moveBy(dx, dy);
			}
		}
		// The selection rectangle follows by the same pixel delta.
		editmode.select_area.x += dx;
		editmode.select_area.y += dy;
		editmode.flag_edit = true;
		canvas.repaint();
	}

//############################################################################ atom templates

	/**
	 * AtomTemplate.txt: three lists separated by lines starting with ##ATOM1## and ##ATOM2##, at
	 * most 20 lines each. A file in the working directory wins over the bundled one. The first
	 * list gets " " in front and "other", "ATOM1", "ATOM2" appended.
	 */
	void readAtomTemplate() {
		try {
			InputStream is;
			File file = new File("AtomTemplate.txt");
			if (file.exists() && file.canRead()) {
				is = new FileInputStream(file);
			} else {
				is = getResourceURL("/etc/compound/ini/AtomTemplate.txt").openStream();
			}
			Vector receiver = VectorTool.trim(resolveString(readStream(is)));
			is.close();
			// Without markers, m1 and m2 stay at the end: the first list is the whole file (at
			// most 20 lines) and the others are empty. A repeated marker counts at its last place.
			// A ##ATOM2## before ##ATOM1## gives an empty second list.
			int m1 = receiver.size(), m2 = receiver.size();
			for (int i = 0; i < receiver.size(); i++) {
				String s = (String)receiver.elementAt(i);
				if (s.startsWith("##ATOM1##")) m1 = i;
				else if (s.startsWith("##ATOM2##")) m2 = i;
			}
			atom_template = section(receiver, 0, m1);
			atom_template1 = section(receiver, m1 + 1, m2);
			atom_template2 = section(receiver, m2 + 1, receiver.size());
		} catch (Exception e) {
			System.out.println("Can not read ATOM template.");
		}
		// This runs outside the try, so even when reading fails the first list holds " ", "other",
		// "ATOM1" and "ATOM2". Twenty lines become 24 entries.
		decorate(atom_template);
	}

	/** Lines from (inclusive) to (exclusive), at most 20. */
	private static Vector section(Vector v, int from, int to) {
		Vector r = new Vector();
		for (int i = from; i < to && i < v.size() && r.size() < 20; i++) {
			String s = (String)v.elementAt(i);
			// Lines starting with ## are dropped and do not count toward the 20.
			if (!s.startsWith("##")) r.addElement(s);
		}
		return r;
	}

	private static void decorate(Vector v) {
		v.insertElementAt(" ", 0);
		v.addElement("other");
		v.addElement("ATOM1");
		v.addElement("ATOM2");
	}

	public Vector getAtomTemplate() {
		return atom_template;
	}

	public Vector getAtomTemplate1() {
		return atom_template1;
	}

	public Vector getAtomTemplate2() {
		return atom_template2;
	}

	public void resetAtomTemplate(String so) {
		// Only the first list is decorated.
		atom_template = section(VectorTool.trim(resolveString(so)), 0, Integer.MAX_VALUE);
		decorate(atom_template);
	}

	public void resetAtomTemplate1(String so) {
		atom_template1 = section(VectorTool.trim(resolveString(so)), 0, Integer.MAX_VALUE);
	}

	public void resetAtomTemplate2(String so) {
		atom_template2 = section(VectorTool.trim(resolveString(so)), 0, Integer.MAX_VALUE);
	}

	/** Writes AtomTemplate.txt in the working directory; "" on success, else the error. */
	public String saveAtomTemplate(String so, String so1, String so2) {
		String ls = System.getProperty("line.separator");
		String[] marks = {"", "##ATOM1##", "##ATOM2##"};
		String[] texts = {so, so1, so2};
		StringBuffer buf = new StringBuffer();
		for (int k = 0; k < 3; k++) {
			// A marker line goes before the second and third lists only. Each list is cut to 20
			// lines, as on reading.
			if (k > 0) buf.append(marks[k]).append(ls);
			Vector v = section(VectorTool.trim(resolveString(texts[k])), 0, Integer.MAX_VALUE);
			for (int i = 0; i < v.size(); i++) buf.append((String)v.elementAt(i)).append(ls);
		}
		try {
			File file = new File("AtomTemplate.txt");
			// An existing read-only file is left alone, and the message is returned.
			if (file.exists() && !file.canWrite()) return "Cannot save ATOM list file.";
			OutputStream os = new FileOutputStream(file);
			os.write(buf.toString().getBytes());
			os.close();
			return "";
		} catch (Exception e) {
			return "I/O error occuerd. Cannot save ATOM list file.";
		}
	}

//############################################################################ lifecycle

	/** True when something is drawn and it differs from the last loaded or saved state. */
	public boolean isSavingNeeded() {
		if (!hasDrawnObject()) return false;
		return prevStruct == null || !prevStruct.equals(snapshot());
	}

	public boolean hasDrawnObject() {
		return reaction.objectNum() > 0 || reaction.bracketNum() > 0 || canvas.getTexts().size() > 0;
	}

	/** Yes saves, No goes on, Cancel (false) stops the operation. */
	public boolean doesItSave(String operation) {
		if (!isSavingNeeded()) return true;
		Object[] options = {"Yes", "No", "Cancel"};
		int n = JOptionPane.showOptionDialog(new JFrame(),
			KegFrame.getResource("ConfirmSaveDialogMessage_PREFIX") + " " + operation + "?",
			"Compound", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
			null, options, options[0]);
		// Yes returns whatever saving returns, so a cancelled save dialog stops the operation.
		// Closing the dialog (-1) counts as No.
		if (n == 0) return saveFile(false);
		return n != 2;
	}

	/** Clears the drawing after the save prompt. */
	public void openNew() {
		if (doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_CreateNewCanvas"))) {
			clearParameter();
			updateDatam();
		}
	}

	public void openNew_For_Multi() {
		kegF.openNew(editmode.clipboard, 1);
	}

	public void close() {
		kegF.windowClosing(null);
	}

	/** Shows the compound tab before asking. */
	public boolean finish() {
		if (isSavingNeeded()) {
			kegF.changetab(1);
			if (!doesItSave(KegFrame.getResource("ConfirmSaveDialogMessage_SUFFIX_Exit"))) return false;
		}
		return true;
	}

	public MenuBar getMenuBar() {
		// Menus are built once, on the first request.
		if (menuBar == null) menuBar = compoundPI.addMenus();
		return menuBar;
	}

	public String getTitleString() {
		return "Compound " + title;
	}

	public void setTitle(String title_) {
		title = title_;
		kegF.changetab(1);
	}

	public void checkMI() {
		compoundPI.checkMI();
	}

	public void quit() {
		compoundPI.quit();
	}

	public void preferences() {
		compoundPI.preferences();
	}

	public void componentResized(ComponentEvent evt) {
		updateScrollbars();
	}

	public void componentMoved(ComponentEvent evt) {
	}

	/** Opens a file that waited for the panel to be shown. */
	public void componentShown(ComponentEvent evt) {
		if (openFileForWait != null) {
			// The field is cleared before opening, so the file is opened once.
			File f = openFileForWait;
			openFileForWait = null;
			openFile(f);
		}
		updateScrollbars();
	}

	public void componentHidden(ComponentEvent evt) {
	}

//############################################################################ utilities

	/**
	 * Splits text into lines at \r\n, \r or \n; a trailing line end adds no empty line.
	 */
	static Vector resolveString(String buff) {
		Vector v = new Vector();
		int j = 0;
		int i = 0;
		while (i < buff.length()) {
			char c = buff.charAt(i);
			if (c == '\r' || c == '\n') {
				v.addElement(buff.substring(j, i));
				// \r\n is one break: "a\r\nb\n" gives ["a", "b"], and "a\n\nb" gives ["a", "",
				// "b"].
				if (c == '\r' && i + 1 < buff.length() && buff.charAt(i + 1) == '\n') i++;
				j = i + 1;
			}
			i++;
		}
		if (j < buff.length()) v.addElement(buff.substring(j));
		return v;
	}

	private void showError(String message) {
		if (KegFrame.isFlag4NotJUnit()) {
			new AlertDialog(kegF, 1, 1, message, null, this, "Confirm");
		} else {
			KegFrame.setMessage4JUnit(message);
		}
	}

	public void showMessage(String message) {
	}

	/** Resources resolve relative to kegF's class; a missing image gives a blank one. */
	public Image getImage(String name) {
		URL url = getResourceURL(name);
		if (url == null) {
			System.out.println("Can not find image " + name);
			// A blank icon-sized image keeps the palette laid out.
			return new BufferedImage(icon_W, icon_H, BufferedImage.TYPE_INT_ARGB);
		}
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public URL getResourceURL(String name) {
		// A name with a leading "/" resolves from the classpath root of that class's loader.
		return ((kegF != null) ? kegF.getClass() : getClass()).getResource(name);
	}
}
