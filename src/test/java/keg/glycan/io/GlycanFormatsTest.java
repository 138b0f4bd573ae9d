package keg.glycan.io;

import java.util.Arrays;
import java.util.Vector;

import junit.framework.TestCase;

import keg.glycan.Glycan;
import keg.glycan.Reaction;
import keg.glycan.Unit;
import keg.glycan.gui.SymboleArranger;
import keg.script.Kcf_Manager;

/**
 * L2: glycan KCF with brackets and LINUCS; L3: Kcf_Manager reformat and the SymboleArranger
 * layouts, on line Vectors as GlycanPanel passes them.
 */
public class GlycanFormatsTest extends TestCase {

	/**
	 * Kcf_Manager is given text with the platform's line separator.
	 */
	static final String LS = System.getProperty("line.separator");

	/** GlcNAc-(b1-4)-[Gal]n-(b1-3)-GlcNAc-(a1-4)-Man, the bracket around Gal. */
	static final String REPEAT = "ENTRY       G99999                      Glycan\n"
			+ "NODE        4\n"
			+ "            1   GlcNAc     10     0\n"
			+ "            2   Gal         0     0\n"
			+ "            3   GlcNAc    -10     0\n"
			+ "            4   Man       -20     0\n"
			+ "EDGE        3\n"
			+ "            1     2:b1    1:4\n"
			+ "            2     3:b1    2:3\n"
			+ "            3     4:a1    3:4\n"
			+ "BRACKET     1  -5.0   3.0  -5.0  -3.0\n"
			+ "            1   5.0  -3.0   5.0   3.0\n"
			+ "            1  n\n"
			+ "///\n";

	/** G00004: GlcNAc-GlcNAc-Man with two Man branches (a1-3 below, a1-6 above). */
	static final String BRANCHED = "ENTRY       G00004                      Glycan\n"
			+ "NODE        5\n"
			+ "            1   GlcNAc      0     0\n"
			+ "            2   GlcNAc    -10     0\n"
			+ "            3   Man       -20     0\n"
			+ "            4   Man       -30     5\n"
			+ "            5   Man       -30    -5\n"
			+ "EDGE        4\n"
			+ "            1     2:b1    1:4\n"
			+ "            2     3:b1    2:4\n"
			+ "            3     4:a1    3:6\n"
			+ "            4     5:a1    3:3\n"
			+ "///\n";

	static Vector lines(String s) {
		// Splitting on \r?\n reads both line endings, and String.split drops the empty piece after
		// the final newline.
		return new Vector(Arrays.asList(s.split("\r?\n")));
	}

	static Reaction read(String kcf, boolean shrink) throws Exception {
		GlycanInterpreter gi = new GlycanInterpreter(lines(kcf));
		gi.setShrinkFlag(shrink);
		Reaction r = (Reaction) gi.interpret(new Reaction());
		r.refine();
		return r;
	}

	/** As GlycanPanel.describeGlycan(true, false, r). */
	static String describe(Reaction r) throws Exception {
		Vector out = new Vector();
		GlycanDescriptor d = new GlycanDescriptor(out);
		d.setModeSimple(true);
		d.setModeUndo(false);
		d.describe(r);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < out.size(); i++)
			b.append(out.elementAt(i)).append('\n');
		return b.toString();
	}

	static String units(Reaction r) {
		StringBuffer b = new StringBuffer();
		Glycan g = (Glycan) r.getObject(0);
		for (int i = 1; i <= g.getUnitNum(); i++) {
			Unit u = g.getUnit(i);
			// Adding 0.0 turns −0.0 into 0.0, so a sign of zero cannot make two equal layouts
			// compare unequal.
			b.append(u.getLabel() + " " + (u.x + 0.0) + " " + (u.y + 0.0) + ";");
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ L2

	public void testKcfWithBracketRoundTrip() throws Exception {
		Reaction r = read(REPEAT, true);
		assertEquals(1, r.bracketNum());
		String kcf = describe(r);
		assertTrue(kcf, kcf.contains("\nNODE        4\n"));
		// The describer writes positions with one decimal.
		assertTrue(kcf, kcf.contains("\n            2   Gal       0.0   0.0\n"));
		assertTrue(kcf, kcf.contains("\n            2     3:b1    2:3"));
		assertTrue(kcf, kcf.contains("\nBRACKET     1   -5.0    3.0   -5.0   -3.0\n"
				+ "            1    5.0   -3.0    5.0    3.0\n            1 n\n///\n"));
		Reaction back = read(kcf, true);
		assertEquals(units(r), units(back));
		assertEquals(3, ((Glycan) back.getObject(0)).getConnectionNum());
		assertEquals("n", back.getBracket(0).getLabel());
		// Describing the re-read reaction gives the same text, so the format is stable after one
		// round trip.
		assertEquals(kcf, describe(back));
	}

	public void testLinucsOfABranchedGlycan() throws Exception {
		// as GlycanPanel.exportGlycan: the drawing described, read back with shrinking off
		Reaction r = read(describe(read(BRANCHED, true)), false);
		// The two Man branches appear in link-position order, 3 before 6.
		assertEquals("[][GlcNAc]{[(4+1)][b-GlcNAc]{[(4+1)][b-Man]{[(3+1)][a-Man]{}[(6+1)][a-Man]{}}}}\n",
				r.getLinucs(false));
		String indented = r.getLinucs(true);
		assertEquals(r.getLinucs(false).trim(), indented.replaceAll("\\s", ""));
		assertTrue(indented, indented.contains("\n  [(4+1)][b-GlcNAc]{\n    [(4+1)][b-Man]{\n"));
		// the branches come out in key order, also with the a1-3 branch drawn above
		String swapped = BRANCHED.replace("3:6", "#").replace("3:3", "3:6").replace("#", "3:3");
		// The swap goes through "#" so that the second replacement does not undo the first.
		assertEquals(r.getLinucs(false), read(describe(read(swapped, true)), false).getLinucs(false));
	}

	public void testKcfWithABoundedAndAnOpenBracket() throws Exception {
		// [Gal]2 and a later [Man]n: each edge is written once, the Gal copy is node 6
		String kcf = describe(read(REPEAT.replace("NODE        4", "NODE        5")
				.replace("-20     0\n", "-20     0\n            5   Fuc       -30     0\n")
				.replace("EDGE        3", "EDGE        4").replace("3:4\n", "3:4\n            4     5:a1    4:2\n")
				.replace("1  n", "1  2\nBRACKET     2 -25.0   3.0 -25.0  -3.0\n"
						+ "            2 -15.0  -3.0 -15.0   3.0\n            2  n"), true));
		// The Gal copy for the repeat count 2 adds a fifth edge.
		assertTrue(kcf, kcf.contains("\nEDGE        5\n"));
		// The first and last index agree, so this edge is written exactly once.
		assertEquals(kcf, kcf.indexOf("2:b1    1:4"), kcf.lastIndexOf("2:b1    1:4"));
		assertTrue(kcf, kcf.contains("  REPEAT    1   2   6\n"));
	}

	public void testUnitsInAReaction() throws Exception {
		Reaction r = read(BRANCHED, true);
		Glycan g = (Glycan) r.getObject(0);
		Unit u = g.getUnit(1);
		// the pixel position is the glycan origin plus the unit's offset, once
		g.set0point(new java.awt.Dimension(100, 200));
		// The pixel position is (100 + x·40, 200 − y·40): y grows upwards in the model and
		// downwards on screen.
		u.setRecalc(true);
		u.DX(40);
		assertEquals(new java.awt.Dimension(100 + (int) (u.x * 40), 200 - (int) (u.y * 40)), u.getCoordinate());
		// descent through the tree, and a unit out of reach
		assertEquals(3, u.hasChild(g.getUnit(5)));
		// A unit outside the tree gives −1; unit 5 above is three links down from unit 1, through
		// 2 and 3.
		assertEquals(-1, u.hasChild(new Unit(g, 0, 0)));
		// an object that is no glycan leaves the bracket check to the glycans
		r = read(REPEAT, true);
		// A bare Unit as a second object must not change the bracket check on the glycan.
		r.addObject(new Unit(), 0);
		r.checkOverlapedBracket();
		assertEquals(1, r.getBracket(0).getSgroup().size());
	}

	// ------------------------------------------------------------------ L3

	public void testReformatTidiesTheLayout() throws Exception {
		// Every node except the first is moved off its place in BRANCHED.
		String messy = BRANCHED.replace("-10     0", "-13     2").replace("-20     0", "-25    -1")
				.replace("-30     5", "-33     9").replace("-30    -5", "-40    -7");
		Kcf_Manager m = new Kcf_Manager(messy.replace("\n", LS));
		// reFormat returns 0 on success.
		assertEquals(0, m.reFormat());
		// as GlycanPanel REFORM: the result replaces the drawing
		Reaction r = read(m.getKcfFormat(), true);
		// Reformatting restores exactly the layout of BRANCHED.
		assertEquals(units(read(BRANCHED, true)), units(r));
		assertEquals(4, ((Glycan) r.getObject(0)).getConnectionNum());
	}

	public void testReformatRefusesBrackets() {
		Kcf_Manager m = new Kcf_Manager(REPEAT.replace("\n", LS));
		// A KCF with a bracket is flagged before any reformatting starts.
		assertEquals(Kcf_Manager.BRACKET_ERROR, m.isError());
		assertTrue(m.reFormat() != 0);
	}

	public void testArrangers() throws Exception {
		// mode 0: every link keeps its direction and gets the connection length 6
		Reaction r = read(BRANCHED, true);
		SymboleArranger.arrange(r, 0);
		Glycan g = (Glycan) r.getObject(0);
		for (int i = 1; i <= g.getConnectionNum(); i++) {
			Unit a = g.getConnection(i).getUnit1(), b = g.getConnection(i).getUnit2();
			assertEquals(6.0, Math.hypot(a.x - b.x, a.y - b.y), 1e-9);
		}
		// Both branches hang at one x, one above their parent and one below.
		assertEquals(g.getUnit(4).x, g.getUnit(5).x, 1e-9);
		assertTrue(g.getUnit(4).y > g.getUnit(3).y && g.getUnit(5).y < g.getUnit(3).y);

		// mode 1: layers 8 apart from the leaves (left) to the root (right), parents centred
		r = read(BRANCHED, true);
		SymboleArranger.arrange(r, 1);
		// Layers at x 24, 16, 8 and 0. The leaves Man 4 and Man 5 are at y 8 and 0, and their
		// parent sits midway at 4, as do the units to its right.
		assertEquals("GlcNAc 24.0 4.0;GlcNAc 16.0 4.0;Man 8.0 4.0;Man 0.0 8.0;Man 0.0 0.0;", units(r));
	}
}
