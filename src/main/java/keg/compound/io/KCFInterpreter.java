/*
 * Parses KCF text, one line per Vector element, into a Molecule or a Reaction. interpret
 * dispatches on the type of the container it is given. A Molecule request parses the whole input
 * as one entry into a new Molecule. A Reaction request splits the input on "///" lines and parses
 * each entry with a nested KCFInterpreter that shares the result Vector, so each entry's Bracket
 * objects are added ahead of its Molecule. Inside an entry, a section state set by the ATOM, BOND
 * and BRACKET header lines decides how each line is read.
 */
package keg.compound.io;

import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.common.tools.VectorTool;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemConteiner;
import keg.compound.Molecule;
import keg.compound.Reaction;

public class KCFInterpreter implements ChemObjectInterpreter {
	Vector input;              // target to interpret.
	/**
	 * Null for a top-level Molecule parse, so BRACKET blocks are consumed but dropped; when set,
	 * each parsed Bracket is appended to it.
	 */
	Vector output = null;      // collects Bracket objects

	public KCFInterpreter(Vector input) {
		this.input = input;
	}

	public KCFInterpreter(Vector input, Vector output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * Interpret the KCFFile. Both Molecule and Reaction is supported KCF format file include one or many
	 * molecule.
	 */
	public ChemConteiner interpret(ChemConteiner container) throws UnmatchedChemConteiner, IllegalFormatException {
		// The passed container is used here only for its type; a new Molecule is built and
		// returned.
		if (container instanceof Molecule) {
			return interpretMolecule();

		} else if (container instanceof Reaction) {
			// Holds Molecules and Brackets together, because each entry's sub-interpreter appends
			// its brackets to this same Vector ahead of its molecule.
			Vector mols = interpretMolecules();
			if (mols.size() == 0)
				throw new IllegalFormatException("No Molecule element exists");
			// Molecules are added under Reaction.NoCategory. Each bracket was built with a null
			// reaction, so it gets this reaction as its owner before it is added.
			for (int i = 0; i < mols.size(); i++) {
				if (mols.elementAt(i) instanceof Molecule) {
					((Reaction) container).addObject((Molecule) mols.elementAt(i), Reaction.NoCategory);
				} else if (mols.elementAt(i) instanceof Bracket) {
					((Bracket) mols.elementAt(i)).setReaction((Reaction) container);
					((Reaction) container).addBracket((Bracket) mols.elementAt(i));
				}
			}
			return container;
		} else
			throw new UnmatchedChemConteiner("KCFfile is supported only Molecule.");
	}

	/** read Reaction object in KCF Format completely. */
	private Vector interpretMolecules() throws IllegalFormatException {
		// begin and end bound the current entry; end falls back to the last input line when no
		// further marker follows.
		int begin = 0;
		int end = input.size() - 1;
		Vector retv = new Vector();
		for (int i = 0; i < input.size(); i++) {
			if (((String) input.elementAt(i)).startsWith("///")) {
				end = i - 1;
				// An entry is parsed only when it spans at least four lines; shorter stretches
				// between markers are dropped without error.
				if (end - begin > 2) {
					ChemObjectInterpreter cc = new KCFInterpreter(VectorTool.partial(input, begin, end), retv);
					try {
						retv.addElement(cc.interpret(new Molecule()));
					} catch (UnmatchedChemConteiner e) {
						e.printStackTrace();
					} catch (IllegalFormatException e) {
						throw e;
					}
				}
				begin = i + 1;
				end = input.size() - 1;
			}
		}
		// Handles text after the last marker. Input that ends in "///" leaves begin = size and end
		// = size - 1, so nothing more is parsed.
		if (end - begin > 1) {
			ChemObjectInterpreter cc = new KCFInterpreter(VectorTool.partial(input, begin, end), retv);
			try {
				retv.addElement(cc.interpret(new Molecule()));
			} catch (UnmatchedChemConteiner e) {
				e.printStackTrace();
			} catch (IllegalFormatException e) {
				throw e;
			}
		}
		return retv;
	}

	/**
	 * read a Molecule object in KCF Format.
	 */
	private Molecule interpretMolecule() throws IllegalFormatException {
		String EITHER = "Either".toUpperCase();
		String UP = "Up".toUpperCase();
		String DOWN = "Down".toUpperCase();
		String POSITIVE = "+";
		String NEGATIVE = "-";
		String[] toks = null;
		String currentLine = "";
		int section = 0;

		Molecule mol = new Molecule();
		mol.setTitle("");
		try {
			for (int i = 0; i < input.size(); i++) {
				toks = toker((String) input.elementAt(i));
				// one based counting of input lines
				String context = (i + 1) + ": " + (String) input.elementAt(i);
				currentLine = (String) input.elementAt(i);
				// Header lines only switch the section and are then consumed; their count values
				// are not read, so the atom and bond lines present decide the result.
				if (currentLine.startsWith("ATOM")) {
					section = 1;
					continue;
				} else if (currentLine.startsWith("BOND")) {
					section = 2;
					continue;
				} else {
					// A BRACKET line switches the section and is handled in the same iteration,
					// because it is itself the first of the bracket's three lines. After "///",
					// lines are ignored unless a new header appears.
					if (currentLine.startsWith("BRACKET")) {
						section = 3;
					} else if (currentLine.startsWith("///")) {
						section = 4;
					}
				}
				switch (section) {
				case 0:
					// Lines before the first header, such as ENTRY, are ignored.
					continue;
				case 1:
					try {
						Atom atom = new Atom();
						atom.setMol(mol);
						// The indented line gives toker an empty first token, so toks[2] is the
						// KEGG name, toks[3] the label and toks[4]/toks[5] the coordinates;
						// toks[1] is not read. Coordinates are floored to one decimal: 1.27
						// becomes 1.2 and -0.05 becomes -0.1.
						atom.x = Math.floor(Double.parseDouble(toks[4]) * 10) / 10.0;
						atom.y = Math.floor(Double.parseDouble(toks[5]) * 10) / 10.0;
						atom.setKEGGAtomName(toks[2]);
						atom.setLabel(toks[3]);
						if (toks.length > 5) {
							for (int j = 6; j < toks.length; j++) {
								String tok = toks[j];
								if (tok.startsWith("#")) {
									tok = toks[j].substring(1).toUpperCase();
								}
								// A trailing token that ends in a sign sets the charge: "2+" gives
								// 2, "3-" gives -3, and a bare "-" gives -1. A non-numeric prefix
								// such as "x+" raises a format error, and tokens without a sign
								// are ignored.
								if (tok.endsWith(POSITIVE) || tok.endsWith(NEGATIVE)) {
									int charge = 1;
									if (tok.length() > 1) {
										charge = Integer.parseInt(tok.substring(0, tok.length() - 1));
									}
									if (tok.endsWith(NEGATIVE)) {
										charge = charge * -1;
									}
									atom.setCharge(charge);
								}
							}
						}
						mol.addAtom(atom);
					} catch (NumberFormatException e) {
						System.out.println(context);
						throw new IllegalFormatException("Format error in ATOM Block.");
					}
					break;
				case 2:
					try {
						// Endpoints are looked up by the atom numbers in toks[2] and toks[3], so
						// the atoms they name must already have been added from the ATOM block.
						Atom atom1 = mol.getAtom(Integer.parseInt(toks[2]));
						Atom atom2 = mol.getAtom(Integer.parseInt(toks[3]));
						// A bond from an atom to itself is rejected as a format error.
						if (atom1.equals(atom2)) {
							System.err.println(context);
							throw new IllegalFormatException("Format error in Bond Block.");
						} else {
							Bond bond = new Bond();
							bond.setMol(mol);
							bond.setAtom1(atom1);
							bond.setAtom2(atom2);
							bond.setOrder(Integer.parseInt(toks[4]));
							if (toks.length > 5) {
								for (int j = 5; j < toks.length; j++) {
									String tok = toks[j];
									// Stereo words are upper-cased only when written with a
									// leading '#', so "#Up" sets Stereo_Up while a bare token is
									// compared exactly as written.
									if (tok.startsWith("#")) {
										tok = toks[j].substring(1).toUpperCase();
									}
									// stereo codes: 4 either, 1 up, 6 down
									if (tok.equals(EITHER)) {
										bond.setStereo(Bond.Stereo_Either);
									} else if (tok.equals(UP)) {
										bond.setStereo(Bond.Stereo_Up);
									} else if (tok.equals(DOWN)) {
										bond.setStereo(Bond.Stereo_Down);
									}
								}
							}
							// The bond is registered on both atoms and on the molecule, so each of
							// them can reach it.
							atom1.makeBond(bond);
							atom2.makeBond(bond);
							mol.addBond(bond);
						}

					} catch (NumberFormatException e) {
						System.err.println(context);
						throw new IllegalFormatException("Format error in Bond Block.");
					}
					break;
				case 3: {
					// Takes the next two lines as the rest of the bracket whatever they contain; a
					// BRACKET line without two lines after it is a format error.
					if (i + 2 < input.size()) {
						if (output != null) {
							output.addElement(new Bracket((Reaction) null, currentLine, (String) input
									.elementAt(i + 1), (String) input.elementAt(i + 2)));
						}
						i = i + 2; // skip 2 lines AND another +1 at the bottom
						// of loop
					} else {
						throw new IllegalFormatException("Format error in BRACKET Block!.");
					}
					break;
				}
				case 4:
					break;
				}
			}
		} catch (IllegalFormatException ife) {
			System.out.println(currentLine);
			System.out.println(ife);
			mol = null;
			toks = null;
			throw ife;
		} catch (Exception E) {
			System.out.println(currentLine);
			System.out.println(E);
			mol = null;
			throw new IllegalFormatException("Format error: " + E);
		}
		if (mol != null) {
			mol.doFixedLength();
		}
		return mol;
	}

	/**
	 * Splits on the space character only, so tabs stay inside tokens. A leading space gives an
	 * empty first token and a trailing space adds no empty token: "  1 C" becomes "", "1", "C". An
	 * empty string yields one empty token.
	 */
	static private String[] toker(String str) {
		// collapses all consecutive whitespace to one blank

		char last = 'a'; // just a nonwhitespace

		Vector tok = new Vector();

		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == ' ') { // white space
				if (last == ' ') {
				} else {
					tok.addElement(tmp.toString());
					tmp = new StringBuffer();
				}
			} else {
				tmp.append(c);
			}
			last = c;
		}
		if (last != ' ') {
			tok.addElement(tmp.toString());
		}
		return (String[]) tok.toArray(new String[0]);
	}

	private static final int STATE_NODEFINE = 0;

	private static final int STATE_ATOM = 1;

	private static final int STATE_BOND = 2;

	private static final int STATE_BRACKET = 3;
}
