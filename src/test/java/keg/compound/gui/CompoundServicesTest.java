package keg.compound.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import junit.framework.TestCase;
import keg.DialogDriver;
import keg.KegDraw;
import keg.KegFrame;
import keg.common.tools.KCFFrame;
import keg.compound.Atom;
import keg.compound.Molecule;
import keg.compound.Text;
import keg.draw.util.PropertiesManager;

/** Compound editor staff tools (C15) through CompoundPanel. */
public class CompoundServicesTest extends TestCase {

	CompoundPanel cp;

	/** A staff window (its menus depend on FORSTAFF) with acetate (C00033: 4 atoms, 3 bonds). */
	protected void setUp() throws Exception {
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = true;
		PropertiesManager.setProperties("USE_NETWORK", "true");
		// The frame is built only after the flags above are set, so its menus are made as a staff
		// window with network use on.
		KegFrame kegF = (KegFrame) new KegDraw(new String[] {}).getFrame();
		kegF.doEdit();
		cp = kegF.compoundP;
		cp.openFile(new File("stubs/data/C00033.mol"));
	}

	protected void tearDown() throws Exception {
		// FORSTAFF is static, so it is reset here or later tests would open staff windows too.
		KegFrame.FORSTAFF = false;
		// Every frame still displayable is disposed, so dialogs and text windows opened by one
		// test are gone before the next.
		for (Frame f : Frame.getFrames()) {
			if (f.isDisplayable()) f.dispose();
		}
	}

	Molecule mol() {
		return (Molecule) cp.reaction.getObject(0);
	}

	/**
	 * Collects the text of every TextArea under the component, depth first, and returns "" when
	 * there is none.
	 */
	static String text(Component c) {
		if (c instanceof TextArea) return ((TextArea) c).getText();
		String s = "";
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents()) s += text(k);
		}
		return s;
	}

	// Views > Show Text Data: the KCF of the drawing in the text window.
	public void testShowTextData() {
		KCFFrame f = cp.getKCFFrame(false);
		assertTrue(f.isShowing());
		String kcf = text(f);
		assertTrue(kcf, kcf.matches("(?s)ENTRY.*ATOM +4\\n.*BOND +3\\n.*"));
	}

	// Define Functional Group, Switch View Mode, Switch Functional Group Marker, Undefine.
	public void testFunctionalGroup() throws Exception {
		// Atoms 2 to 4 are the group's members; the group atom is then added as atom 5 and holds 3
		// atoms.
		for (int j = 2; j <= 4; j++) mol().getAtom(j).select(true, cp.editmode);
		// The answers are queued before the call that shows the dialog, and finish() then returns
		// what the dialogs showed.
		DialogDriver d = new DialogDriver().then("OK", "COOH").go();
		cp.definedShrinkPart();
		d.finish();
		assertTrue(cp.isShrinkMode());
		Atom g = mol().getAtom(5);
		assertTrue(g.isExpress_group());
		assertEquals("COOH", g.getLabel());
		assertEquals(3, g.getGroupAtomSize());
		cp.switchShrinkMode();
		assertFalse(cp.isShrinkMode());
		int[] plain = pixels(cp.getReactionImage());
		cp.switchShrinkPartMarker();
		assertFalse(Arrays.equals(plain, pixels(cp.getReactionImage())));
		// One member of the group is selected so that undefining has a group to act on; afterwards
		// the original 4 atoms are plain again.
		mol().getAtom(3).select(true, cp.editmode);
		cp.undefinedShrinkPart();
		assertEquals(4, mol().getAtomNum());
		for (int j = 1; j <= 4; j++) assertTrue(mol().getAtom(j).isNonGroupedAtom());
	}

	static int[] pixels(java.awt.Image i) {
		// Assumes the reaction image is a BufferedImage; any other Image type fails the cast.
		BufferedImage b = (BufferedImage) i;
		return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
	}

	// Tools > Upload Structure > Drug DB: sign in, the new entry is registered and shown.
	public void testUploadNewDrug() throws Exception {
		DialogDriver d = new DialogDriver().then("OK", "tester", "secret");
		// a stand-in server kept by another test JVM may hold an earlier upload: then confirm it
		String dup = new String(new java.net.URL("http://127.0.0.1:18080/ligand/identical_entry_list.cgi?db=drug&structure="
			+ java.net.URLEncoder.encode(cp.getMDLMOL(), "UTF-8")).openStream().readAllBytes(), "UTF-8");
		// The extra "Yes" is queued ahead of the final OK, in the order the dialogs appear.
		if (dup.matches("(?s).*<pre>D.*")) d.then("Yes");
		d.then("OK").go();
		cp.uploadDrugDB();
		String seen = d.finish();
		String entry = cp.ligandDB.getParameter("entry");
		assertTrue(seen, entry != null && entry.matches("D\\d{5}"));
		assertTrue(seen, seen.contains("Registered " + entry + " (Private) by tester."));
		assertTrue(cp.getTitleString().contains(entry + " Private"));
		assertEquals(4, mol().getAtomNum());
		// Registering leaves no undo step behind.
		assertFalse(cp.editmode.undoOK());
	}

	// Upload Structure without a password is refused before anything is sent.
	public void testUploadNeedsPassword() throws Exception {
		DialogDriver d = new DialogDriver().then("OK", "tester", "").then("OK").go();
		cp.uploadCompoundDB();
		assertTrue(d.finish().contains("Please, input user and password."));
		// The refusal comes before any upload, so no entry is set.
		assertNull(cp.ligandDB.getParameter("entry"));
	}

	// Tools > Send Structure: the target CGI gets the drawing as MOL; its page opens.
	public void testSendStructure() throws Exception {
		PropertiesManager.setProperties("Destination_URL", "http://127.0.0.1:18080/cgi-bin/printenv");
		// The browser line count is taken first, so only the page opened by this send is read.
		int before = CompoundFilesTest.browserLines();
		DialogDriver d = new DialogDriver().then("OK").go();
		cp.sendStrucutre();
		d.finish();
		String page = CompoundFilesTest.browserPage(before);
		assertTrue(page, page.contains("Received structure"));
		assertTrue(page, page.contains("4 atoms, 3 bonds, C2H4O2"));
	}

	// Tools > Adjust Structure: bonds get the standard length about the same centre.
	public void testAdjustStructure() {
		// The standard length in model units is the fixed pixel length over the display scale.
		double standard = cp.canvas.fixed_length / cp.canvas.getDispscale();
		// The file's bond 1 must start more than 10% off the standard length, or the adjustment
		// could not be seen.
		assertTrue(Math.abs(mol().getBond(1).length() - standard) > standard * 0.1);
		double[] c = centre();
		cp.adjustmentSelectObjects();
		for (int j = 1; j <= 3; j++) assertEquals(standard, mol().getBond(j).length(), standard * 0.01);
		assertEquals(c[0], centre()[0], 1e-6);
		assertEquals(c[1], centre()[1], 1e-6);
		assertTrue(cp.editmode.undoOK());
	}

	/**
	 * Centre is the plain mean of the four atom positions.
	 */
	double[] centre() {
		double x = 0, y = 0;
		for (int j = 1; j <= 4; j++) {
			x += mol().getAtom(j).x / 4;
			y += mol().getAtom(j).y / 4;
		}
		return new double[] {x, y};
	}

	// Tools > Create Text: the typed text is placed on the drawing.
	public void testCreateText() throws Exception {
		DialogDriver d = new DialogDriver().then("OK", "note").go();
		cp.createText();
		d.finish();
		assertEquals(1, cp.canvas.getTexts().size());
		assertEquals("note", ((Text) cp.canvas.getTexts().elementAt(0)).getText());
		assertTrue(cp.isSavingNeeded());
	}
}
