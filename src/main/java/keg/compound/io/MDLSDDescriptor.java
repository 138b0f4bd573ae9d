package keg.compound.io;

import java.awt.Dimension;
import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.Bracket;
import keg.compound.ChemConteiner;
import keg.compound.ChemObject;
import keg.compound.Molecule;
import keg.compound.Reaction;
import keg.compound.ReactionArrow;

/**
 * Appends SD records (one String per line, each record ending in "$$$$") to the caller's Vector:
 * one MOL record per Molecule of a Reaction, an atomless record for the brackets attached to no
 * molecule and, in undo mode, one record per ReactionArrow and the category of each molecule.
 * In undo mode every coordinate is written relative to the reaction origin, so that
 * MDLSDInterpreter gives molecules and brackets origin (0,0) and Reaction.setCoordinate puts them
 * back in place.
 */
public class MDLSDDescriptor implements ChemObjectDescriptor {
	public static final String ARROW_TAG = "<KEGDRAW_ARROW>";
	public static final String SD_TAG = "<KEGDRAW_SD>";
	public static final String BRACKET_TITLE = "KEGDRAW_BRACKETS";

	Vector out;
	boolean undo = false;
	double scale = 0;

	public MDLSDDescriptor(Vector out) {
		this.out = out;
	}

	public void setModeUndo(boolean undo) {
		this.undo = undo;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public void describe(ChemConteiner c) throws UnmatchedChemConteiner {
		if (c instanceof Molecule) {
			MDLMOLDescriptor md = newMOLDescriptor(null);
			md.describe(c);
			out.addElement("$$$$");
		} else if (c instanceof Reaction) {
			describeReaction((Reaction) c);
		} else {
			throw new UnmatchedChemConteiner("SDfile is supported only Reaction or Molecule.");
		}
	}

	private MDLMOLDescriptor newMOLDescriptor(Dimension ref) {
		MDLMOLDescriptor md = new MDLMOLDescriptor(out);
		md.setModeUndo(undo);
		md.setScale(scale);
		md.setReference(ref);
		return md;
	}

	private void describeReaction(Reaction r) throws UnmatchedChemConteiner {
		Dimension ref = r.getCoordinate();
		// In undo mode every molecule is written against the reaction origin. Otherwise each
		// molecule uses its own origin.
		MDLMOLDescriptor md = newMOLDescriptor(undo ? ref : null);
		Vector held = new Vector();
		Molecule first = null;
		for (int i = 0; i < r.objectNum(); i++) {
			ChemObject obj = r.getObject(i);
			if (obj instanceof Molecule) {
				Molecule mol = (Molecule) obj;
				if (first == null)
					first = mol;
				// Brackets held by a molecule are recorded so they are not written again as free
				// brackets.
				for (int k = 1; k <= mol.getBracketNum(); k++)
					held.addElement(mol.getBracket(k));
				md.describe(mol);
				// The category item must come before "$$$$" to stay in this molecule's record. It
				// is written only in undo mode, and only when a category is set.
				if (undo && r.getCategory(i) != Reaction.NoCategory) {
					out.addElement("> " + SD_TAG);
					out.addElement("CAT " + r.getCategory(i));
					out.addElement("");
				}
				out.addElement("$$$$");
			} else if (undo && obj instanceof ReactionArrow) {
				ReactionArrow a = (ReactionArrow) obj;
				// Three blank header lines and an empty counts line give the record the 4 lines
				// MDLSDInterpreter requires. The arrow item is found before any MOL parsing.
				out.addElement("");
				out.addElement("");
				out.addElement("");
				out.addElement("  0  0  0  0  0  0  0  0  0  0999 V2000");
				out.addElement("M  END");
				out.addElement("> " + ARROW_TAG);
				// Arrow position is relative to the reaction origin, matching the molecules in
				// undo mode.
				out.addElement((a.DX1() - ref.width) + " " + (a.DY1() - ref.height) + " " + a.getDirection() + " "
						+ a.getLength() + ((a.getColor() != null) ? " " + a.getColor().getRGB() : ""));
				out.addElement("");
				out.addElement("$$$$");
			}
		}
		// brackets attached to no molecule
		Vector free = new Vector();
		for (int i = 0; i < r.bracketNum(); i++) {
			Bracket b = r.getBracket(i);
			if (b != null && !held.contains(b))
				free.addElement(b);
		}
		if (free.size() > 0) {
			// Free brackets use the reaction origin in undo mode or when there is no molecule.
			// Otherwise they use the first molecule's origin.
			MDLMOLDescriptor bd = (undo || first == null) ? newMOLDescriptor(ref)
					: newMOLDescriptor(first.get0point());
			bd.describeBrackets(free, BRACKET_TITLE);
			out.addElement("$$$$");
		}
	}
}
