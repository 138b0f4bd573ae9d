package keg.compound.gui;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import junit.framework.TestCase;
import keg.DialogDriver;
import keg.KegDraw;
import keg.KegFrame;
import keg.common.tools.service.LigandDBService;
import keg.compound.Atom;
import keg.compound.Molecule;
import keg.compound.Reaction;
import keg.draw.util.PropertiesManager;

/** Compound editor jobs C8, C11, C12 (ADD_CANVAS, staff), C13, C14, C16 through CompoundPanel. */
public class CompoundFilesTest extends TestCase {

	KegFrame kegF;
	CompoundPanel cp;
	static final File DIR = new File("target/compound-files");

	protected void setUp() throws Exception {
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = false;
		// Find, SIMCOMP, SUBCOMP and Convert to KCF need the network switched on.
		PropertiesManager.setProperties("USE_NETWORK", "true");
		DIR.mkdirs();
		frame();
	}

	protected void tearDown() throws Exception {
		// FORSTAFF is static and the staff tests set it, so it is reset for the next test.
		KegFrame.FORSTAFF = false;
		// Tests open further windows (openNew, File > New, find into a new window), so every
		// displayable frame is closed, not just kegF.
		for (Frame f : Frame.getFrames()) {
			if (f.isDisplayable()) f.dispose();
		}
	}

	/** A new window built under the current FORSTAFF (its menus depend on it). */
	void frame() {
		// Menus depend on FORSTAFF, so the staff tests call this again after setting it.
		kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
		cp = kegF.compoundP;
	}

	/** Opens a stand-in data file, e.g. C00033 (acetate: 4 atoms, 3 bonds). */
	void open(String id) {
		cp.openFile(new File("stubs/data/" + id + ".mol"));
	}

	static int atoms(Reaction r) {
		return count(r, true);
	}

	static int count(Reaction r, boolean atoms) {
		int n = 0;
		for (int i = 0; i < r.objectNum(); i++) {
			if (r.getObject(i) instanceof Molecule) {
				Molecule m = (Molecule) r.getObject(i);
				n += atoms ? m.getAtomNum() : m.getBondNum();
			}
		}
		return n;
	}

	/** Labels and screen positions relative to the leftmost-topmost atom, sorted. */
	static List<String> geometry(CompoundPanel p) {
		double s = p.canvas.getDispscale();
		List<Atom> all = new ArrayList<Atom>();
		for (int i = 0; i < p.reaction.objectNum(); i++) {
			if (!(p.reaction.getObject(i) instanceof Molecule)) continue;
			Molecule m = (Molecule) p.reaction.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) all.add(m.getAtom(j));
		}
		// Positions relative to the top-left atom and sorted compare equal wherever and in
		// whatever atom order a structure is placed. No atoms gives an empty list.
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE;
		for (Atom a : all) {
			x0 = Math.min(x0, a.DX(s));
			y0 = Math.min(y0, a.DY(s));
		}
		List<String> out = new ArrayList<String>();
		for (Atom a : all) out.add(a.getLabel() + " " + (a.DX(s) - x0) + " " + (a.DY(s) - y0));
		Collections.sort(out);
		return out;
	}

	static int browserLines() throws Exception {
		// BROWSER_LOG must be set: new File(null) throws a NullPointerException.
		File log = new File(System.getenv("BROWSER_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
	}

	/** The page behind the URL the stand-in browser got after `before` lines. */
	static String browserPage(int before) throws Exception {
		File log = new File(System.getenv("BROWSER_LOG"));
		// Waits up to 100 x 100 ms, 10 s, for a new URL line.
		for (int i = 0; i < 100 && browserLines() <= before; i++) Thread.sleep(100);
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue("the browser got no URL", lines.size() > before);
		try (InputStream in = new URL(lines.get(lines.size() - 1)).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// C8 Copy, then Paste in another window: through the system clipboard (molFlavor), and in a New window.
	public void testCopyPasteIntoAnotherWindow() throws Exception {
		open("C00033");
		cp.selectAllObject();
		cp.copySelectObject();
		String mol = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(CompoundPanel.molFlavor);
		assertTrue(mol.contains("M  END"));
		CompoundPanel other = kegF.openNew(null, 1).compoundP;
		// The new window's editor clipboard is empty, so the paste below can only come from the
		// system clipboard.
		assertEquals(0, other.editmode.clipboard.size());
		other.pasteSelectObject();
		assertEquals(4, atoms(other.reaction));
		assertEquals(3, count(other.reaction, false));
		assertEquals(geometry(cp), geometry(other));
		cp.openNew_For_Multi(); // File > New shares the editor clipboard
		// The window from File > New is taken to be the last one Frame.getFrames returns.
		CompoundPanel shared = ((KegFrame) Frame.getFrames()[Frame.getFrames().length - 1]).compoundP;
		shared.pasteSelectObject();
		assertEquals(geometry(cp), geometry(shared));
	}

	// C8 Select All, Duplicate, Delete, Cut, Paste in one window.
	public void testSelectAllDuplicateDeleteCutPaste() {
		open("C00033");
		cp.selectAllObject();
		// 4 atoms and 3 bonds.
		assertEquals(7, cp.editmode.selected.size());
		cp.duplicateSelectObject();
		assertEquals(8, atoms(cp.reaction));
		// The copies end up selected, still 4 + 3.
		assertEquals(7, cp.editmode.selected.size());
		cp.deleteSelectObject();
		assertEquals(4, atoms(cp.reaction));
		cp.selectAllObject();
		cp.cutSelectObject();
		assertEquals(0, atoms(cp.reaction));
		cp.pasteSelectObject();
		assertEquals(4, atoms(cp.reaction));
		assertEquals(3, count(cp.reaction, false));
	}

	// C11 Open MOL, add a second structure, Save (editmode.save_file set, so no FileDialog), open again as drawn.
	public void testSaveOpensAgainAsDrawn() throws Exception {
		open("C00033");
		// D00109 brings 13 atoms: 4 + 13 = 17.
		cp.importString(new String(Files.readAllBytes(new File("stubs/data/D00109.mol").toPath()), "UTF-8"));
		List<String> drawn = geometry(cp);
		File f = new File(DIR, "saved.mol");
		f.delete();
		cp.editmode.save_file = f.getPath();
		assertTrue(cp.isSavingNeeded());
		assertTrue(cp.saveFile(false));
		assertFalse(cp.isSavingNeeded());
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("M  END"));
		DialogDriver d = new DialogDriver().then("Cancel").go();
		assertFalse(cp.saveFile(false)); // the file exists now: Save asks before overwriting it
		assertTrue(d.finish().contains("Overwrite"));
		frame();
		cp.openFile(f);
		assertEquals(17, atoms(cp.reaction));
		assertEquals(drawn, geometry(cp));
	}

	// C11 Save As a drawing of two molecules keeps each atom's charge.
	public void testSaveAsKeepsChargesOfTwoMolecules() throws Exception {
		open("C00033");
		cp.importString(new String(Files.readAllBytes(new File("stubs/data/D00109.mol").toPath()), "UTF-8"));
		((Molecule) cp.reaction.getObject(0)).getAtom(2).setCharge(1);
		((Molecule) cp.reaction.getObject(1)).getAtom(3).setCharge(-1);
		File f = new File(DIR, "charged.mol");
		f.delete();
		// Answers the save dialog on its own thread; join waits for it.
		Thread t = DialogDriver.fileDialog(f);
		assertTrue(cp.saveFile(true));
		t.join();
		// One M  CHG line with two entries: +1 on one atom, -1 on another.
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").matches("(?s).*\nM  CHG  2 +\\d+ +1 +\\d+ +-1\n.*"));
		frame();
		cp.openFile(f);
		String charges = "";
		for (int i = 0; i < cp.reaction.objectNum(); i++) {
			Molecule m = (Molecule) cp.reaction.getObject(i);
			for (int j = 1; j <= m.getAtomNum(); j++) if (m.getAtom(j).getCharge() != 0) charges += m.getAtom(j).getCharge() + " ";
		}
		assertEquals(2, cp.reaction.objectNum());
		assertEquals("1 -1 ", charges);
	}

	// C11 Open a compound KCF (the text data of a drawing).
	public void testOpenCompoundKCF() throws Exception {
		open("D00109");
		List<String> drawn = geometry(cp);
		File f = new File(DIR, "aspirin.kcf");
		Files.write(f.toPath(), cp.getKCF().getBytes("UTF-8"));
		// A compound KCF reports type 1, unlike the glycan KCF that opens in the glycan editor.
		assertEquals(1, KegFrame.checkKCFFileType(f));
		frame();
		cp.openFile(f);
		assertEquals(13, atoms(cp.reaction));
		assertEquals(13, count(cp.reaction, false));
		assertEquals(drawn.size(), geometry(cp).size());
		assertEquals(f.getPath(), cp.editmode.save_file);
	}

	// C11 Import (file chooser) adds the file's structure, selected, beside the drawing.
	public void testImportFile() throws Exception {
		open("C00033");
		DialogDriver d = new DialogDriver().then("Open", new File("stubs/data/D00109.mol").getAbsolutePath()).go();
		cp.importFile();
		d.finish();
		assertEquals(17, atoms(cp.reaction));
		// D00109's 13 atoms and 13 bonds are selected; the atoms already drawn are not.
		assertEquals(13 + 13, cp.editmode.selected.size());
		d = new DialogDriver().then("Open", new File("stubs/data/G00001.kcf").getAbsolutePath()).go();
		cp.importFile();
		d.finish();
		assertEquals("A glycan KCF file can not be imported into the compound editor.", KegFrame.getMessage4JUnit());
		assertEquals(17, atoms(cp.reaction));
	}

	// C11 Open (menu): an unsaved drawing is asked about first; a glycan KCF opens in the glycan editor.
	public void testOpenMenuAsksThenOpensGlycanKCF() throws Exception {
		open("C00033");
		cp.selectAllObject();
		cp.duplicateSelectObject();
		DialogDriver d = new DialogDriver().then("No")
			.then("Open", new File("stubs/data/G00001.kcf").getAbsolutePath()).go();
		cp.openFile();
		assertTrue(d.finish().contains("before opening another file?"));
		// Tab 2 is the glycan editor; the compound drawing is left as it was.
		assertEquals(2, kegF.getTab());
		assertEquals(1, kegF.glycanP.reaction.objectNum());
		assertEquals(8, atoms(cp.reaction));
	}

	// C11 Import From Templates: the chosen template at the standard bond length.
	public void testImportFromTemplates() throws Exception {
		DialogDriver d = new DialogDriver().then("OK", "Benzene").go();
		cp.importTemplates();
		d.finish();
		assertEquals(6, atoms(cp.reaction));
		Molecule m = (Molecule) cp.reaction.getObject(0);
		// The fixed length in pixels over the display scale gives the length in drawing units; 5%
		// tolerance.
		double standard = cp.canvas.fixed_length / cp.canvas.getDispscale();
		for (int j = 1; j <= m.getBondNum(); j++) assertEquals(standard, m.getBond(j).length(), standard * 0.05);
	}

	// C11 Export > PNG Image: a cropped picture of the drawing.
	public void testExportPNG() throws Exception {
		open("D00109");
		File f = new File(DIR, "aspirin.png");
		f.delete();
		assertTrue(cp.exportFile(CompoundPanel.EXPORTTYPE_IMAGE_PNG, "aspirin", ".png", DIR.getPath()));
		BufferedImage img = ImageIO.read(f);
		int dark = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			// The low byte is blue; a value under 128 counts the pixel as dark.
			for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) & 0xff) < 128) dark++;
		}
		assertTrue(dark > 50);
		// Under 600 px wide shows the picture was cropped to the drawing.
		assertTrue(img.getWidth() < 600);
	}

	// C12 Find Structure And Import (DBGET): the entry joins the drawing in this window.
	public void testFindAndImportAddsToDrawing() {
		open("C00033");
		cp.find(LigandDBService.CANVASENV.ADD_CANVAS, "D00109");
		assertSame(cp, kegF.compoundP);
		assertEquals(17, atoms(cp.reaction));
		// 13 atoms + 13 bonds of D00109 selected.
		assertEquals(26, cp.editmode.selected.size());
	}

	// C12 staff: Find Structure asks for the accession and loads through LigandDB; Find And Import adds.
	public void testStaffFindThroughLigandDB() throws Exception {
		KegFrame.FORSTAFF = true;
		frame();
		// Typed in lower case; the entry below is read back as C00033.
		DialogDriver d = new DialogDriver().then("OK", "c00033").go();
		cp.find(LigandDBService.CANVASENV.NEW_WINDOW);
		d.finish();
		assertEquals(4, atoms(cp.reaction));
		assertEquals("C00033", cp.ligandDB.getParameter("entry"));
		assertTrue(cp.getTitleString(), cp.getTitleString().contains("C00033 Public"));
		cp.find(LigandDBService.CANVASENV.ADD_CANVAS, "C00001");
		// C00001 adds its one atom to the 4 of C00033.
		assertEquals(5, atoms(cp.reaction));
		cp.find(LigandDBService.CANVASENV.NEW_WINDOW, "D00109");
		// NEW_WINDOW leaves this drawing and its entry as they were.
		assertEquals(5, atoms(cp.reaction));
		assertEquals("C00033", cp.ligandDB.getParameter("entry"));
		CompoundPanel other = ((KegFrame) Frame.getFrames()[Frame.getFrames().length - 1]).compoundP;
		assertEquals(13, atoms(other.reaction));
		assertEquals("D00109", other.ligandDB.getParameter("entry"));
	}

	// C12 staff: an unknown entry is reported and leaves the drawing alone.
	public void testStaffFindUnknownEntry() throws Exception {
		KegFrame.FORSTAFF = true;
		frame();
		open("C00033");
		DialogDriver d = new DialogDriver().then("OK").go();
		cp.find(LigandDBService.CANVASENV.ADD_CANVAS, "C99999");
		assertTrue(d.finish().contains("'C99999' have no data"));
		assertEquals(4, atoms(cp.reaction));
	}

	// C13 SIMCOMP: the result page ranks entries by similarity to the drawing.
	public void testSimcomp() throws Exception {
		open("C00033");
		int before = browserLines();
		cp.search(LigandDBService.class);
		String page = browserPage(before);
		assertTrue(page, page.contains("Query: 4 atoms, 3 bonds, C2H4O2"));
		// The drawing's own entry scores 1.000.
		assertTrue(page, page.matches("(?s).*>C00033</a></td><td>[^<]*</td><td>1\\.000<.*"));
	}

	// C13 SUBCOMP: the result page lists the entries containing the drawing.
	public void testSubcomp() throws Exception {
		open("C00033");
		int before = browserLines();
		cp.search_SUBCOMP(LigandDBService.class);
		String page = browserPage(before);
		assertTrue(page, page.contains("Query: 4 atoms, 3 bonds, C2H4O2"));
		assertTrue(page, page.contains(">C00033</a>"));
		assertFalse(page, page.contains(">C00001</a>"));
	}

	// C14 Convert to KCF: the result page holds the KCF of the drawing.
	public void testConvertToKCF() throws Exception {
		open("D00109");
		int before = browserLines();
		cp.convertMolToKCF();
		String page = browserPage(before);
		assertTrue(page, page.matches("(?s).*ATOM +13\\n.*BOND +13\\n.*"));
	}

	// C16 The mode icon turns the selected structure into a glycan node.
	public void testSelectionBecomesGlycanNode() {
		open("C00033");
		cp.selectAllObject();
		cp.activateCB(CompoundPanel.TO_GLYCAN);
		assertEquals(2, kegF.getTab());
		assertEquals(1, kegF.glycanP.reaction.objectNum());
		keg.glycan.Glycan g = (keg.glycan.Glycan) kegF.glycanP.reaction.getObject(0);
		assertEquals(4, ((keg.glycan.Molecule) g.getUnit(1)).getMol().getAtomNum());
	}
}
