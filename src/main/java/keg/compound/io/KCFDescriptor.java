/*
 * Writes a Molecule or a Reaction as KCF text lines appended to the Vector given at construction.
 * describe picks one of two private writers by runtime type. Each writer emits an ENTRY line, an
 * ATOM count followed by one line per atom, a BOND count followed by one line per bond, three
 * lines per bracket, and a closing "///" line. Tags start at the left margin, and packWhiteSpace
 * aligns values to fixed columns. For a reaction, the atoms and bonds of its Molecule objects are
 * merged into one numbered list, so the reaction is written as a single entry.
 */
package keg.compound.io;

import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.common.util.DEBTutil;
import keg.compound.ChemConteiner;
import keg.compound.Molecule;
import keg.compound.Reaction;

public class KCFDescriptor implements ChemObjectDescriptor {
	/**
	 * Every generated line is added here as a String; describe only appends, so anything already
	 * in the Vector stays ahead of the new entry.
	 */
	Vector out; // target to describe.
	public KCFDescriptor(Vector out) {
		this.out = out;
	}

	/**
	 * Any other container type is rejected.
	 */
	public void describe(ChemConteiner co) throws UnmatchedChemConteiner {
		if (co instanceof Molecule)
			describeMolecule((Molecule) co);
		else if (co instanceof Reaction)
			describeReaction((Reaction) co);
		else
			throw new UnmatchedChemConteiner("KCFfile is supported Reaction or Molecule.");
	}
	/**
	 * Reaction objects that are not Molecules are skipped both in the totals and in the listings,
	 * so the ATOM and BOND counts match the number of lines that follow them.
	 */
	private void describeReaction(Reaction rxn) {
		final int blanklmt = 13; // The length of the title is set to 12.
		String id = "";

		StringBuffer buff = new StringBuffer();
		String tag = null;
		int entry_col = 31;

		tag = "ENTRY";
		buff.append(tag);
		// Pads the line to 12 characters so the value starts in column 13; "ENTRY" (5 characters)
		// gets 7 spaces.
		packWhiteSpace(buff, blanklmt);
		buff.append(id);
		// Pads to 30 characters so "Compound" begins in column 31; an id that already reaches that
		// width gets no padding and pushes the word further right.
		packWhiteSpace(buff, entry_col);
		buff.append("Compound");
		out.addElement(buff.toString());

		String title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "NAME";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "FORMULA";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "REACTION";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "PATHWAY";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "ENZYME";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		int atomnumber = 0;
		int bondnumber = 0;

		// The totals are summed before anything else because the ATOM and BOND header lines come
		// before their listings; molecules of 5 and 3 atoms give an ATOM line with 8.
		for (int i = 0; i < rxn.objectNum(); i++) {
			if (rxn.getObject(i) instanceof Molecule) {
				atomnumber = atomnumber + ((Molecule) rxn.getObject(i)).getAtomNum();
				bondnumber = bondnumber + ((Molecule) rxn.getObject(i)).getBondNum();
			}
		}

		buff = new StringBuffer();
		tag = "ATOM";
		buff.append(tag);
		packWhiteSpace(buff, blanklmt);
		buff.append(atomnumber);
		out.addElement(buff.toString());

		int cntr = 1; // just sequential numbering instead of original atom
		// labels
		for (int i = 0; i < rxn.objectNum(); i++) {
			if (rxn.getObject(i) instanceof Molecule) {
				Molecule mol = (Molecule) rxn.getObject(i);
				// Atom indices are 1-based within each molecule, while cntr keeps counting across
				// molecules; with 5 then 3 atoms, the second molecule's atoms are written as 6 to
				// 8.
				for (int j = 1; j <= mol.getAtomNum(); j++) {
					buff = new StringBuffer();
					packWhiteSpace(buff, blanklmt);
					buff.append(DEBTutil.printf(cntr++, "-3"));
					buff.append(" ");
					buff.append(mol.getAtom(j).toKCFString());
					out.addElement(buff.toString());
				}
			}
		}

		buff = new StringBuffer();
		tag = "BOND";
		buff.append(tag);
		packWhiteSpace(buff, blanklmt);
		buff.append(bondnumber);
		out.addElement(buff.toString());

		cntr = 1; // just sequential numbering instead of original bond
		// labels
		int newcntr = 0; // atom offset of the current molecule
		for (int i = 0; i < rxn.objectNum(); i++) {
			if (rxn.getObject(i) instanceof Molecule) {
				Molecule mol = (Molecule) rxn.getObject(i);
				for (int j = 1; j <= mol.getBondNum(); j++) {
					buff = new StringBuffer();
					packWhiteSpace(buff, blanklmt);
					buff.append(DEBTutil.printf(cntr++, "-3"));
					buff.append(" ");
					// Hands the number of atoms written by earlier molecules to the bond's
					// formatter; this is 0 for the first molecule and 5 for the second when the
					// first has 5 atoms.
					buff.append(mol.getBond(j).toKCFString(newcntr));
					out.addElement(buff.toString());
				}
				// The offset grows only after this molecule's bonds are written, so those bonds
				// still see the count of the atoms before it.
				newcntr = newcntr + mol.getAtomNum();
			}
		}

		cntr = 1; // just sequential numbering instead of original labels
		boolean coordScaleAmbiguity = false;
		int bracketcntr = 1;

		// Reaction brackets are read with 0-based indices, unlike the 1-based atom, bond and
		// molecule bracket access. Only the first three strings of each result are written.
		for (int i = 0; i < rxn.bracketNum(); i++) {
			String[] line = rxn.getBracket(i).toKCFStrings(cntr++, coordScaleAmbiguity, bracketcntr);
			out.addElement(line[0]);
			out.addElement(line[1]);
			out.addElement(line[2]);
		}

		// Ends the entry; KCFInterpreter splits multi-entry input on lines that start with this
		// marker.
		out.addElement("///");
	}

	/**
	 * Uses the same layout as describeReaction for a single molecule: atoms and bonds keep their
	 * own 1-based indices, and bonds are formatted without an atom offset.
	 */
	private void describeMolecule(Molecule mol) {
		final int blanklmt = 13; // The length of the title is set to 12.
		String id = "";

		StringBuffer buff = new StringBuffer();
		String tag = null;
		int entry_col = 31;

		tag = "ENTRY";
		buff.append(tag);
		packWhiteSpace(buff, blanklmt);
		buff.append(id);
		packWhiteSpace(buff, entry_col);
		buff.append("Compound");
		out.addElement(buff.toString());

		String title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "NAME";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "FORMULA";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "REACTION";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "PATHWAY";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		title = "";
		if (title != null && title.length() != 0) {
			buff = new StringBuffer();
			tag = "ENZYME";
			buff.append(tag);
			out.addElement(buff.toString());
		}

		buff = new StringBuffer();
		tag = "ATOM";
		buff.append(tag);
		packWhiteSpace(buff, blanklmt);
		buff.append(mol.getAtomNum());
		out.addElement(buff.toString());

		for (int i = 1; i <= mol.getAtomNum(); i++) {
			buff = new StringBuffer();
			packWhiteSpace(buff, blanklmt);
			buff.append(DEBTutil.printf(i, "-3"));
			buff.append(" ");
			buff.append(mol.getAtom(i).toKCFString());
			out.addElement(buff.toString());
		}

		buff = new StringBuffer();
		tag = "BOND";
		buff.append(tag);
		packWhiteSpace(buff, blanklmt);
		buff.append(mol.getBondNum());
		out.addElement(buff.toString());

		for (int i = 1; i <= mol.getBondNum(); i++) {
			buff = new StringBuffer();
			packWhiteSpace(buff, blanklmt);
			buff.append(DEBTutil.printf(i, "-3"));
			buff.append(" ");
			buff.append(mol.getBond(i).toKCFString());
			out.addElement(buff.toString());
		}

		int cntr = 1; // just sequential numbering instead of original
		// labels
		boolean coordScaleAmbiguity = false;
		int bracketcntr = 1;

		// Molecule brackets run from 1 to getBracketNum() inclusive, and each one adds three
		// lines.
		for (int i = 1; i <= mol.getBracketNum(); i++) {
			buff = new StringBuffer();
			String[] line = mol.getBracket(i).toKCFStrings(cntr++, coordScaleAmbiguity, bracketcntr);
			out.addElement(line[0]);
			out.addElement(line[1]);
			out.addElement(line[2]);
		}

		out.addElement("///");
	}

	/**
	 * Appends spaces until the buffer holds lmt - 1 characters, so the next text starts at column
	 * lmt. A buffer that is already that long is left unchanged; an empty buffer with lmt 13 gets
	 * 12 spaces.
	 */
	private void packWhiteSpace(StringBuffer buff, int lmt) {
		for (int i = (buff.length()); i < lmt - 1; i++) {
			buff.append(" ");
		}
	}
}
