/*
 * Writes an RDfile into the output Vector: a "$RDFILE 1" line, a "$DATM" line with the current
 * date and time, then a "$MFMT" line before each molecule, whose lines MDLMOLDescriptor appends to
 * the same Vector. A container that is neither a Molecule nor a Reaction produces no lines.
 */
package keg.compound.io;

import java.util.Date;
import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.common.util.DEBTutil;
import keg.compound.ChemConteiner;
import keg.compound.ChemObject;
import keg.compound.Molecule;
import keg.compound.Reaction;

public class MDLRDDescriptor implements ChemObjectDescriptor {
	Vector out;

	public MDLRDDescriptor(Vector v) {
		this.out = v;
	}

	public void describe(ChemConteiner g) throws UnmatchedChemConteiner {
		if ((g instanceof Molecule))
			describeMolecules(g);
		else if ((g instanceof Reaction)) {
			describeMolecules(g);
		}
	}

	private void describeMolecules(ChemConteiner cont) {
		// Date.getYear() counts from 1900, so % 100 keeps the last two digits: 2024 gives 124,
		// which is written as 24.
		Date d = new Date();
		this.out.addElement(new String("$RDFILE 1"));
		// Date.getMonth() is zero-based.
		this.out.addElement(new String("$DATM "
				+ DEBTutil.printf(d.getMonth() + 1, "02") + "/"
				+ DEBTutil.printf(d.getDate(), "02") + "/"
				+ DEBTutil.printf(d.getYear() % 100, "02") + " "
				+ DEBTutil.printf(d.getHours(), "02") + ":"
				+ DEBTutil.printf(d.getMinutes(), "02")));

		if ((cont instanceof Molecule)) {
			this.out.addElement(new String("$MFMT"));

			ChemObjectDescriptor cod = new MDLMOLDescriptor(this.out);
			try {
				cod.describe(cont);
			} catch (UnmatchedChemConteiner e) {
				// The failure is printed, and the header lines already written stay in the output.
				System.out.println(e);
			}
		} else if ((cont instanceof Reaction)) {
			// One "$MFMT" record per molecule. Only objects for which isNoCategory(i) is true are
			// written.
			ChemObjectDescriptor cod = new MDLMOLDescriptor(this.out);
			int onum = cont.objectNum();
			for (int i = 0; i < onum; i++) { 
				if(((Reaction)cont).isNoCategory(i)){
					ChemObject obj = cont.getObject(i);
					if ((obj instanceof Molecule)) {
						this.out.addElement(new String("$MFMT"));
						try {
							cod.describe((Molecule)obj);
						} catch (UnmatchedChemConteiner e) {
							System.out.println(e);
						}
					}
				}
			}
		}
	}
}
