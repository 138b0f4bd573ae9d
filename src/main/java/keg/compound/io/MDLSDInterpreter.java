package keg.compound.io;

import java.awt.Color;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemConteiner;
import keg.compound.Molecule;
import keg.compound.Reaction;
import keg.compound.ReactionArrow;

/**
 * Reads what MDLSDDescriptor wrote (a Vector of line Strings, records ending in "$$$$") into a
 * Reaction. Atom y is left as read (y up) and molecule brackets stay attached to their molecules;
 * EditMode.getUNDO flips the atoms and moves the brackets. The reaction origin is not set.
 */
public class MDLSDInterpreter implements ChemObjectInterpreter {
	Vector input;

	public MDLSDInterpreter(Vector in) {
		this.input = in;
	}

	public ChemConteiner interpret(ChemConteiner c) throws UnmatchedChemConteiner, IllegalFormatException {
		if (!(c instanceof Reaction))
			throw new UnmatchedChemConteiner("SDfile is supported only Reaction.");
		Reaction r = (Reaction) c;
		Vector rec = new Vector();
		for (int i = 0; i < input.size(); i++) {
			Object o = input.elementAt(i);
			if (o instanceof Vector) {
				// a nested record
				readRecord(r, (Vector) o);
				continue;
			}
			String line = String.valueOf(o);
			if (line.startsWith("$$$$")) {
				readRecord(r, rec);
				rec = new Vector();
			} else {
				rec.addElement(line);
			}
		}
		// A last record without a closing "$$$$" is still read. An empty one is dropped by the
		// size check.
		readRecord(r, rec);
		return r;
	}

	private void readRecord(Reaction r, Vector rec) {
		// MDLMOLInterpreter reads the header and counts lines unguarded
		if (rec.size() < 4)
			return;
		Vector arrow = item(rec, MDLSDDescriptor.ARROW_TAG);
		// An arrow record is never passed to the MOL reader. Each bad arrow line is reported and
		// skipped, and the others are kept.
		if (arrow != null) {
			for (int i = 0; i < arrow.size(); i++) {
				StringTokenizer st = new StringTokenizer((String) arrow.elementAt(i));
				try {
					int x = Integer.parseInt(st.nextToken());
					int y = Integer.parseInt(st.nextToken());
					int dir = Integer.parseInt(st.nextToken());
					int len = Integer.parseInt(st.nextToken());
					ReactionArrow a = new ReactionArrow(x, y, dir, len);
					if (st.hasMoreTokens())
						a.col = new Color(Integer.parseInt(st.nextToken()));
					r.addObject(a, Reaction.NoCategory);
				} catch (Exception e) {
					System.err.println("Format error in reaction arrow: " + arrow.elementAt(i));
				}
			}
			return;
		}
		Molecule mol = null;
		try {
			MDLMOLInterpreter mi = new MDLMOLInterpreter(rec);
			mi.setConteiner(r);
			mol = (Molecule) mi.interpret(new Molecule());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mol == null)
			return;
		// an empty title was written as three blank lines
		if (mol.getTitle().trim().length() == 0)
			mol.setTitle("");
		// Applied after reading, so the atom and bracket numbers it refers to exist.
		applyExtra(mol, item(rec, MDLMOLDescriptor.EXTRA_TAG));
		int category = Reaction.NoCategory;
		Vector sd = item(rec, MDLSDDescriptor.SD_TAG);
		for (int i = 0; sd != null && i < sd.size(); i++) {
			// If several CAT lines appear, the last valid one wins.
			String[] t = ((String) sd.elementAt(i)).trim().split(" +");
			if (t.length > 1 && t[0].equals("CAT")) {
				try {
					category = Integer.parseInt(t[1]);
				} catch (NumberFormatException e) {
				}
			}
		}
		r.addObject(mol, category);
	}

	/**
	 * Lines of the data item with the given tag, up to the first blank line; null if absent.
	 */
	static Vector item(Vector rec, String tag) {
		for (int i = 0; i < rec.size(); i++) {
			String line = String.valueOf(rec.elementAt(i));
			// The tag may appear anywhere on a line starting with '>'.
			if (line.startsWith(">") && line.indexOf(tag) > -1) {
				Vector v = new Vector();
				for (int j = i + 1; j < rec.size(); j++) {
					String l = String.valueOf(rec.elementAt(j));
					// Without a blank line the item runs to the end of the record.
					if (l.length() == 0)
						break;
					v.addElement(l);
				}
				return v;
			}
		}
		return null;
	}

	/**
	 * Restores what the MOL block cannot carry (see MDLMOLDescriptor.writeExtra). Atom numbers are
	 * those written, which the reader keeps: express-group atoms are appended after them.
	 */
	static void applyExtra(Molecule mol, Vector extra) {
		for (int i = 0; extra != null && i < extra.size(); i++) {
			String line = (String) extra.elementAt(i);
			// At most 4 parts, so t[3] keeps the rest of the line, spaces included, for
			// ORI/HLB/BID.
			String[] t = line.split(" ", 4);
			try {
				String key = t[0];
				if (key.equals("HD")) {
					mol.getAtom(Integer.parseInt(t[1])).setHydrogenDraw(Integer.parseInt(t[2]));
				} else if (key.equals("LBL")) {
					// The text after the atom number: "LBL 12 Ph OH" gives "Ph OH". Searching from
					// index 4 skips the space after the key.
					mol.getAtom(Integer.parseInt(t[1])).setLabel(line.substring(line.indexOf(' ', 4) + 1));
				} else if (key.equals("HLA")) {
					mol.getAtom(Integer.parseInt(t[1])).setHighLight(Integer.parseInt(t[2]));
				} else if (key.equals("AID")) {
					mol.getAtom(Integer.parseInt(t[1])).id = line.substring(line.indexOf(' ', 4) + 1);
				} else if (key.equals("ORI") || key.equals("HLB") || key.equals("BID")) {
					Atom a1 = mol.getAtom(Integer.parseInt(t[1]));
					Atom a2 = mol.getAtom(Integer.parseInt(t[2]));
					// A bond missing between the two atoms is skipped silently.
					Bond b = a1.getBond(a2);
					if (b == null)
						continue;
					if (key.equals("ORI"))
						b.setOrientation(Integer.parseInt(t[3]));
					else if (key.equals("HLB"))
						b.setHighLight(Integer.parseInt(t[3]));
					else
						b.id = t[3];
				} else if (key.equals("STY") || key.equals("SMT") || key.equals("SCN")) {
					Bracket br = mol.getBracket(Integer.parseInt(t[1]));
					if (br == null)
						continue;
					int p = line.indexOf(' ', 4);
					// An empty value (a line like "STY 3 ") sets an empty string.
					String v = (p < 0) ? "" : line.substring(p + 1);
					if (key.equals("STY"))
						br.setType(v);
					else if (key.equals("SMT"))
						br.setLabel(v);
					else
						br.setSgroupConnectivity(v);
				}
			} catch (Exception e) {
				// A bad line, or one naming an atom not present, is reported. The remaining lines
				// still apply.
				System.err.println("Wrong " + MDLMOLDescriptor.EXTRA_TAG + " line: " + line);
			}
		}
	}
}
