/*
 * Checks the compound model's text formats and editing support without a window. MOL, KCF and RD
 * text is parsed with CompoundPanel.interpret into a Reaction, written back by the descriptors
 * into a Vector of lines, joined and parsed again. Results are compared as strings: model() lists
 * atoms, bonds and brackets in model units, while picture() lists each molecule, arrow and
 * reaction bracket in pixels at SCALE, sorted so that object order does not matter. The undo tests
 * drive EditMode's snapshot calls and mode switches in a fixed order. The clipboard test selects,
 * sends, pastes at a point and duplicates.
 */
package keg.compound.io;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemObject;
import keg.compound.EditMode;
import keg.compound.Molecule;
import keg.compound.PeriodicTable;
import keg.compound.Reaction;
import keg.compound.ReactionArrow;
import keg.compound.gui.CompoundPanel;

/**
 * L1: the compound readers and writers on line Vectors, the SD undo snapshots, refine, the
 * periodic table and the editor clipboard, joined as CompoundPanel and EditMode join them.
 */
public class CompoundFormatsTest extends TestCase {

	/**
	 * Pixels per model unit for every DX/DY and bracket conversion here, and the scale each
	 * EditMode is given so its snapshots match picture(); a molecule origin 30 pixels off is 1.0
	 * model unit.
	 */
	static final double SCALE = 30;

	/** C-N(+)=O-[13C] with an SRU bracket "n" around N and O. */
	static final String MOL = "Title\n  KegDraw\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    2.0000    0.5000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    3.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  1  0\n  2  3  2  0\n  3  4  1  1\n"
			+ "M  CHG  1   2   1\nM  ISO  1   4  13\nM  STY  1   1 SRU\nM  SMT   1 n\n"
			+ "M  SDI   1  4    0.5000   -0.5000    0.5000    1.0000\n"
			+ "M  SDI   1  4    2.5000    1.0000    2.5000   -0.5000\nM  END\n";

	/** Two atoms bonded, then two more bonded, with no bond between the pairs. */
	static final String TWO_PAIRS = "\n\n\n  4  2  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    1.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    5.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "    6.0000    1.0000    0.0000 S   0  0  0  0  0  0  0  0  0  0  0  0\n"
			+ "  1  2  1  0\n  3  4  2  0\nM  END\n";

	/**
	 * A null result fails at once with the input text as the message, so callers can use the
	 * Reaction without checking it.
	 */
	static Reaction read(String text) {
		Reaction r = CompoundPanel.interpret(text, new Reaction());
		assertNotNull(text, r);
		return r;
	}

	static String join(Vector v) {
		// Each line is followed by '\n', so the joined text ends with a newline, which the KCF
		// check for a closing "///\n" relies on; an empty Vector gives "".
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			b.append(v.elementAt(i)).append('\n');
		return b.toString();
	}

	static Molecule mol(Reaction r, int i) {
		// Objects of a Reaction are counted from 0, while the atoms, bonds and brackets of a
		// Molecule are counted from 1 in the loops below.
		return (Molecule) r.getObject(i);
	}

	/** Atoms, bonds, charges, isotopes and brackets of a molecule, in model units. */
	static String model(Molecule m) {
		StringBuffer b = new StringBuffer();
		for (int i = 1; i <= m.getAtomNum(); i++) {
			Atom a = m.getAtom(i);
			// Adding 0.0 turns a negative zero into 0.0, so an atom on an axis prints "0.00" and
			// not "-0.00"; the first MOL atom gives "C 0.00 0.00 c0 i0;".
			b.append(String.format("%s %.2f %.2f c%d i%d;", a.getLabel(), a.x + 0.0, a.y + 0.0, a.getCharge(), a.getIsotope()));
		}
		for (int i = 1; i <= m.getBondNum(); i++) {
			Bond o = m.getBond(i);
			// Each bond is written as the atom numbers of its ends, then its order and stereo, for
			// example "3-4:1/1;" for the last bond of MOL.
			b.append(m.getAtomNo(o.getAtom1()) + "-" + m.getAtomNo(o.getAtom2()) + ":" + o.getOrder() + "/" + o.getStereo() + ";");
		}
		for (int i = 1; i <= m.getBracketNum(); i++) {
			Bracket br = m.getBracket(i);
			b.append(br.getType() + " " + br.getLabel());
			// Each side is turned back into model units about the molecule's origin at SCALE and
			// gives four numbers, so a bracket adds eight values, as in the two SDI lines of MOL.
			for (int s = 1; s <= 2; s++)
				for (double d : br.getSideMOL(s, m.get0point(), SCALE))
					b.append(String.format(" %.2f", d));
		}
		return b.toString();
	}

	/** Everything on screen, in pixels, order-free. */
	static List<String> picture(Reaction r) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject o = r.getObject(i);
			if (o instanceof Molecule) {
				Molecule m = (Molecule) o;
				StringBuffer b = new StringBuffer("mol");
				for (int j = 1; j <= m.getAtomNum(); j++) {
					Atom a = m.getAtom(j);
					a.setRecalc(true);
					b.append(" " + a.getLabel() + "@" + a.DX(SCALE) + "," + a.DY(SCALE));
				}
				// Only the bond count is kept for a molecule, so changes to bond order or stereo
				// do not show in a picture.
				l.add(b + " bonds " + m.getBondNum());
			} else if (o instanceof ReactionArrow) {
				ReactionArrow a = (ReactionArrow) o;
				l.add("arrow@" + a.DX1() + "," + a.DY1() + " " + a.getDirection() + " " + a.getLength());
			}
		}
		// Brackets held by the Reaction itself follow its objects, each given as two sides of four
		// points in pixels.
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket br = r.getBracket(i);
			StringBuffer b = new StringBuffer("bracket " + br.getType() + " " + br.getLabel());
			for (int s = 1; s <= 2; s++)
				for (int p = 1; p <= 4; p++)
					b.append(" " + br.DX(SCALE, s, p) + "," + br.DY(SCALE, s, p));
			l.add(b.toString());
		}
		// Sorting makes the list independent of the order in which objects and brackets are
		// stored, so a snapshot that reorders them still compares equal.
		Collections.sort(l);
		return l;
	}

	// ------------------------------------------------------------------ readers and writers

	public void testMolRoundTripKeepsAtomsBondsChargesIsotopesAndBrackets() throws Exception {
		// The O atom at y 0.5 in the file reads as -0.50 in the model; the N charge and the
		// isotope 13 of atom 4 come from the CHG and ISO lines.
		Molecule m = mol(read(MOL), 0);
		assertEquals("C 0.00 0.00 c0 i0;N 1.00 0.00 c1 i0;O 2.00 -0.50 c0 i0;C 3.00 0.00 c0 i13;"
				+ "1-2:1/0;2-3:2/0;3-4:1/1;SRU n 0.50 -0.50 0.50 1.00 2.50 1.00 2.50 -0.50", model(m));
		Vector out = new Vector();
		new MDLMOLDescriptor(out).describe(m);
		// Writing with MDLMOLDescriptor and reading the text again must give the same fingerprint,
		// brackets included.
		assertEquals(model(m), model(mol(read(join(out)), 0)));
	}

	public void testMolRadicalIsReadAndWrittenAsRadical() throws Exception {
		// Swapping the ISO line for a RAD line leaves atom 3 with radical 2 and isotope 0.
		Molecule m = mol(read(MOL.replace("M  ISO  1   4  13\n", "M  RAD  1   3   2\n")), 0);
		assertEquals("2 0", m.getAtom(3).getRadical() + " " + m.getAtom(3).getIsotope());
		Vector out = new Vector();
		new MDLMOLDescriptor(out).describe(m);
		assertTrue(join(out), join(out).contains("\nM  RAD  1   3   2\n"));
		assertEquals(2, mol(read(join(out)), 0).getAtom(3).getRadical());
	}

	public void testMolBracketConnectivityRoundTrip() throws Exception {
		// An SCN line giving Sgroup 1 the connectivity HT is put before the SMT line of MOL.
		Molecule m = mol(read(MOL.replace("M  SMT", "M  SCN  1   1 HT \nM  SMT")), 0);
		assertEquals("HT", m.getBracket(1).getSgroupConnectivity());
		Vector out = new Vector();
		new MDLMOLDescriptor(out).describe(m);
		assertEquals("HT", mol(read(join(out)), 0).getBracket(1).getSgroupConnectivity());
	}

	public void testMolBracketReadKeepsRecordsAndBonds() throws Exception {
		// a copy of atom 2 bonded to atom 4 by an Sgroup bond is merged into atom 2, which then holds both bonds
		String dup = TWO_PAIRS.replace("5.0000    0.0000    0.0000 N", "1.0000    0.0000    0.0000 O").replace("  3  4  2", "  4  3  2");
		Molecule m = mol(read(dup.replace("M  END", "M  STY  1   1 MUL\nM  SAL   1  2   2   3\nM  SBL   1  1   2\nM  SPA   1  1   2\nM  END")), 0);
		assertEquals("3 2", m.getAtomNum() + " " + m.getAtom(2).numBond());
		// a bad Sgroup number ends that record only
		Reaction r = read(MOL.replace("M  SMT", "M  SAL   1  1   2\nM  SBL   x  1  1\nM  SMT") + "$$$$\n" + TWO_PAIRS);
		assertEquals(1, r.objectNum());
	}

	public void testMolLineInTheParentFrame() throws Exception {
		Molecule m = mol(read(TWO_PAIRS), 0);
		m.set0point(new Dimension(30, 60));
		// With the origin at pixel (30, 60) and SCALE 30, atom 1 at model (0, 0) is written as
		// 30/30 = 1.0 and -(60/30) = -2.0.
		assertTrue(m.getAtom(1).toString(true, SCALE), m.getAtom(1).toString(true, SCALE).startsWith("    1.0000   -2.0000"));
	}

	public void testKcfRoundTripKeepsTheStructure() throws Exception {
		Reaction r = read(MOL);
		Vector out = new Vector();
		new KCFDescriptor(out).describe(r);
		String kcf = join(out);
		// The KCF text starts with ENTRY, carries the bracket in a BRACKET section and closes with
		// "///".
		assertTrue(kcf, kcf.startsWith("ENTRY") && kcf.contains("\nBRACKET ") && kcf.endsWith("///\n"));
		Reaction back = read(kcf);
		Molecule m = mol(back, 0);
		assertEquals(4, m.getAtomNum());
		// the reader may rescale to the standard bond length; labels, charges, bonds and the
		// bracket label stay
		String s = model(m);
		assertTrue(s, s.matches("C .* c0 i0;N .* c1 i0;O .* c0 i0;C .*;1-2:1/0;2-3:2/0;3-4:1/1;.*"));
		assertEquals(1, back.bracketNum());
		assertEquals("n", back.getBracket(0).getLabel());
		// the bracket is read in the atoms' frame: it still encloses N and O and not the ends
		java.awt.Polygon p = back.getBracket(0).getPolygon(SCALE);
		// Each atom gives "+" if its pixel position lies inside the bracket polygon, so "-++-"
		// means atoms 2 and 3 only.
		String in = "";
		for (int i = 1; i <= 4; i++)
			in += p.contains(m.getAtom(i).DX(SCALE), m.getAtom(i).DY(SCALE)) ? "+" : "-";
		assertEquals("-++-", in);
	}

	public void testRdFileHoldsEachUncategorisedMolecule() throws Exception {
		Reaction r = read(MOL + "$$$$\n" + TWO_PAIRS);
		// A copy of TWO_PAIRS is added as a reactant, so the reaction holds two molecules of no
		// category and one with a category.
		r.addObject(mol(read(TWO_PAIRS), 0), Reaction.Reactant);
		Vector out = new Vector();
		new MDLRDDescriptor(out).describe(r);
		assertEquals("$RDFILE 1", out.elementAt(0));
		assertTrue((String) out.elementAt(1), ((String) out.elementAt(1)).matches("\\$DATM \\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// one $MFMT record for each molecule of no category, and no empty record
		String[] blocks = join(out).split("\\$MFMT\n", -1);
		assertEquals(3, blocks.length);
		assertEquals(model(mol(r, 0)), model(mol(read(blocks[1]), 0)));
		assertEquals(model(mol(r, 1)), model(mol(read(blocks[2]), 0)));
	}

	// ------------------------------------------------------------------ undo snapshots

	public void testUndoAndRedoRestoreMoleculesBracketAndArrowInPlace() throws Exception {
		EditMode em = new EditMode();
		em.setScale(SCALE);
		Reaction r = read(MOL + "$$$$\n" + TWO_PAIRS);
		// Refine splits TWO_PAIRS into its two fragments before the origins are set, so objects 1
		// and 2 are those fragments.
		r.refine();
		r.setCoordinate(new Dimension(15, 25));
		mol(r, 0).set0point(new Dimension(100, 120));
		mol(r, 1).set0point(new Dimension(300, 200));
		ReactionArrow arrow = new ReactionArrow(200, 140, 0, 60);
		r.addObject(arrow, 0);
		Bracket drawn = new Bracket(r, 290, 180, 340, 230, SCALE);
		r.addBracket(drawn);
		r.calcImplicitHydrogen();
		List<String> before = picture(r);
		assertEquals(before.toString(), 6, before.size());

		// The snapshot is taken before the arrow, the drawn bracket and an atom are removed; the
		// later picture is the state Redo must bring back.
		em.setUNDO(r);
		r.delObject(arrow);
		r.delBracket(drawn);
		mol(r, 0).deleteAtom(mol(r, 0).getAtom(1));
		List<String> after = picture(r);

		// Undo as CompoundPanel.doUndo does it
		em.setUNDOREODMODE(EditMode.UNDOING);
		Reaction prev = em.getUNDO();
		em.setUNDO(r);
		em.setUNDOREODMODE(EditMode.NOTHING);
		// The snapshot returned by Undo must draw exactly as the reaction did before the
		// deletions.
		assertEquals(before, picture(prev));
		assertTrue(em.redoOK());

		// Redo as CompoundPanel.doRedo does it
		em.clearUNDO();
		em.setUNDOREODMODE(EditMode.REDOING);
		Reaction next = em.getUNDO();
		em.setUNDO(prev);
		em.setUNDOREODMODE(EditMode.NOTHING);
		assertEquals(after, picture(next));
		// Redo returns the state after the deletions, and once that step is redone nothing is left
		// to redo.
		assertFalse(em.redoOK());
	}

	public void testUndoSnapshotKeepsWhatMolCannotCarry() throws Exception {
		EditMode em = new EditMode();
		em.setScale(SCALE);
		Reaction r = read(MOL);
		// Product category, radical, colour, hydrogen drawing, a multi-letter label and a
		// functional group are each set so the snapshot is checked for each.
		r.setCategory(0, Reaction.Product);
		Molecule m = mol(r, 0);
		m.set0point(new Dimension(60, 70));
		Atom n = m.getAtom(2);
		n.setRadical(2);
		n.setColor(new Color(0x123456));
		n.setHydrogenDraw(3);
		m.getBond(2).setColor(Color.red);
		m.getAtom(1).setLabel("Glu-NH2");
		// a functional group "CN" standing for atoms 1 and 2, bound to partner atom 3
		Atom g = new Atom(m, 0.5, 0, 0, "CN");
		g.setExpress_group(true);
		g.setGroupLabelDirection(1);
		g.addGroupedAtom(m.getAtom(1));
		g.addGroupedAtom(m.getAtom(2));
		m.getAtom(1).setNonGroupedAtom(false);
		m.getAtom(2).setNonGroupedAtom(false);
		g.addGroupPartner(m.getAtom(3));
		m.addAtom(g);

		em.setUNDO(r);
		em.setUNDOREODMODE(EditMode.UNDOING);
		Reaction back = em.getUNDO();
		assertEquals(1, back.objectNum());
		assertEquals(Reaction.Product, back.getCategory(0));
		Molecule b = mol(back, 0);
		// The four atoms read from MOL plus the group atom added last make five.
		assertEquals(5, b.getAtomNum());
		Atom bn = b.getAtom(2), bg = b.getAtom(5);
		// Setting the hydrogen drawing explicitly is expected to leave its automatic mode off in
		// the copy.
		assertEquals("2 " + n.getColor() + " 3 false " + Color.red + " Glu-NH2", bn.getRadical() + " " + bn.getColor() + " "
				+ bn.getHydrogenDraw() + " " + bn.isHydrogenDrawAuto() + " " + b.getBond(2).getColor() + " " + b.getAtom(1).getLabel());
		assertEquals("true CN 1 2 false", bg.isExpress_group() + " " + bg.getLabel() + " " + bg.getGroupLabelDirection()
				+ " " + bg.getGroupAtomSize() + " " + b.getAtom(1).isNonGroupedAtom());
		// The group partner must be the copy's own atom 3 and not the original atom, so the
		// snapshot does not point back into the live reaction.
		assertSame(b.getAtom(3), bg.getGroupPartner(0));
		assertEquals(picture(r), picture(back));
	}

	// ------------------------------------------------------------------ model rules

	public void testRefineSplitsDisconnectedFragments() {
		Reaction r = read(TWO_PAIRS);
		// An origin is set so picture() has pixel positions to compare before and after refine.
		mol(r, 0).set0point(new Dimension(40, 50));
		List<String> before = picture(r);
		assertEquals(1, r.objectNum());
		r.refine();
		assertEquals(2, r.objectNum());
		assertEquals("2 1 2 1", mol(r, 0).getAtomNum() + " " + mol(r, 0).getBondNum() + " " + mol(r, 1).getAtomNum() + " "
				+ mol(r, 1).getBondNum());
		// the pieces stay where they were
		assertEquals(atomsAt(before), atomsAt(picture(r)));
	}

	/**
	 * Gathers every token holding '@' from a picture, which are the atom positions and any arrow
	 * position, and sorts them, so fragments compare equal however they are grouped into
	 * molecules.
	 */
	static List<String> atomsAt(List<String> pic) {
		List<String> l = new ArrayList<String>();
		for (String s : pic)
			for (String t : s.split(" "))
				if (t.contains("@"))
					l.add(t);
		Collections.sort(l);
		return l;
	}

	public void testPeriodicTableNormalisesLabels() {
		// Element symbols are matched without regard to case and returned with a capital first
		// letter and a small second one.
		assertEquals("Cl", PeriodicTable.getName("cl"));
		assertEquals("Cl", PeriodicTable.getName("CL"));
		assertEquals("Br", PeriodicTable.getName("Br"));
		// group labels and pseudo atoms stay as written
		assertEquals("CO", PeriodicTable.getName("CO"));
		assertEquals("OH", PeriodicTable.getName("OH"));
		assertEquals("R#", PeriodicTable.getName("R#"));
		// The Atom constructor applies the same normalisation to its label.
		assertEquals("Cl", new Atom(null, 0, 0, 0, "cl").getLabel());
	}

	// ------------------------------------------------------------------ clipboard

	public void testCopyPasteAndDuplicateOnAReaction() {
		EditMode em = new EditMode();
		em.setScale(SCALE);
		Reaction r = read(TWO_PAIRS);
		// Refine gives two molecules and the second is deleted, leaving a single C-O pair at
		// origin (200, 200) to copy.
		r.refine();
		r.delObject(r.getObject(1));
		mol(r, 0).set0point(new Dimension(200, 200));
		r.selectAllItems(em, true);
		em.resetArea();
		assertEquals(em.selected.toString(), 3, em.selected.size());
		em.sendClipboard();

		r.unselect();
		em.clear();
		// The paste goes to pixel (215, 200), 15 pixels right of the original's origin.
		em.getClipboard(new Dimension(215, 200), r);
		assertEquals(2, r.objectNum());
		Molecule orig = mol(r, 0), pasted = mol(r, 1);
		assertEquals("2 1", pasted.getAtomNum() + " " + pasted.getBondNum());
		// same shape, moved off the original (which sat under the paste point)
		Atom p1 = pasted.getAtom(1), p2 = pasted.getAtom(2), o1 = orig.getAtom(1), o2 = orig.getAtom(2);
		// The offset between the two atoms must match within one pixel, which allows for rounding
		// in DX/DY.
		assertEquals(o2.DX(SCALE) - o1.DX(SCALE), p2.DX(SCALE) - p1.DX(SCALE), 1);
		assertEquals(o2.DY(SCALE) - o1.DY(SCALE), p2.DY(SCALE) - p1.DY(SCALE), 1);
		// No original atom may lie within 6 pixels of the pasted first atom.
		assertNull(orig.nearAtom(p1.DX(SCALE), p1.DY(SCALE), SCALE, 6));
		assertTrue(em.selected.contains(p1) && em.selected.contains(p2));

		em.resetArea();
		em.duplicate(r);
		assertEquals(3, r.objectNum());
		Molecule dup = mol(r, 2);
		assertEquals("2 1", dup.getAtomNum() + " " + dup.getBondNum());
		// Duplicate places its copy 8 pixels right of and below the selected pasted molecule, and
		// the selection moves to the copy.
		assertEquals(p1.DX(SCALE) + 8, dup.getAtom(1).DX(SCALE), 1);
		assertEquals(p1.DY(SCALE) + 8, dup.getAtom(1).DY(SCALE), 1);
		assertEquals("O", dup.getAtom(2).getLabel());
		assertTrue(em.selected.contains(dup.getAtom(1)) && !em.selected.contains(p1));
	}
}
