/*
 * Reads a MOL-file, given as a Vector of line strings, into a new Molecule. The three-line header
 * becomes the title, and the count line fixes how many atom and bond lines follow. Tab-separated
 * extras on those lines set color, hydrogen drawing and font size. The "M  " property lines after
 * the bonds set charges, isotopes, radicals, R-group labels and bracket (S-group) data, and a
 * functional-group data block is collected for shrinkInformation. Bracket membership from SAL, SBL
 * and SPA lines is then used to merge atoms that share a coordinate key from createKey and to drop
 * inner atoms and bonds.
 */
package keg.compound.io;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemConteiner;
import keg.compound.Molecule;

public class MDLMOLInterpreter implements ChemObjectInterpreter {
	/**
	 * Lines of the file, one String per element; index 0 is the first header line.
	 */
	Vector input;

	/**
	 * Optional parent given through setConteiner; when it is set before interpret, the new
	 * molecule gets it as its parent.
	 */
	ChemConteiner conteiner;

	public MDLMOLInterpreter(Vector input) {
		this.input = input;
	}

	/**
	 * The argument only selects the path: for a Molecule a fresh Molecule is built and returned,
	 * not the one passed in, and null comes back if reading fails.
	 */
	public ChemConteiner interpret(ChemConteiner conteiner)
			throws UnmatchedChemConteiner, IllegalFormatException {
		if ((conteiner instanceof Molecule)) {
			return interpretMolecule();
		}
		throw new UnmatchedChemConteiner("MOLfile is supported only Molecule.");
	}

	private Molecule interpretMolecule() {
		int atomCount = 0;
		int bondCount = 0;
		int i = 0;
		Molecule mol = new Molecule();
		// One Vector per bracket, indexed by bracket number minus one; these arrays are allocated
		// by the M  STY line, and the SAL, SBL and SPA handlers fill them.
		Vector[] bracketAtomVec = null;
		Vector[] bracketBondVec = null;
		Vector[] bracketPartnerAtomVec = null;
		Vector bondLines = null;
		Vector infoVec = null;
		// Maps each coordinate key "x:y" to how many atoms were read at that position; the merging
		// step uses it to recognise duplicated atoms.
		Hashtable atomNumberCounter = new Hashtable();
		
		if (this.conteiner != null) {
			mol.setParent(this.conteiner);
		}

		// The first three lines form the header block and are joined with newlines into the title.
		mol.setTitle((String) input.elementAt(0) + "\n"
				+ (String) input.elementAt(1) + "\n"
				+ (String) input.elementAt(2));
		try {
			i = 3;
			// The count line uses fixed columns: 0-3 hold the atom count and 3-6 the bond count.
			// For example, "  5  4..." gives atomCount=5 and bondCount=4.
			atomCount = Integer.parseInt(((String) this.input.elementAt(i))
					.substring(0, 3).trim());
			bondCount = Integer.parseInt(((String) this.input.elementAt(i))
					.substring(3, 6).trim());
			Hashtable atomHashTable = new Hashtable();

			Atom atom;

			// Atoms occupy lines 4 to 3+atomCount. Bonds follow from line 4+atomCount.
			for (int j = 0; j < atomCount; j++) {
				i = 4 + j;
				// Fields after the first tab-separated one are optional: an int RGB color, a
				// hydrogen draw mode used only if positive, and a font size; empty fields are
				// skipped.
				String[] tmpLine = ((String) this.input.elementAt(i)).split("\t");
				atom = new Atom(mol, tmpLine[0]);
				if ((tmpLine.length > 1) && (tmpLine[1].length()>0)) {
					int col = Integer.parseInt(tmpLine[1]);
					atom.setColor(new Color(col));
				}
				
				if ((tmpLine.length > 2) && (tmpLine[2].length()>0)) {
					int hydrogenDraw = Integer.parseInt(tmpLine[2]);
					if(hydrogenDraw>0)atom.setHydrogenDraw(hydrogenDraw);
				}
				
				if ((tmpLine.length > 3) && (tmpLine[3].length()>0)) {
					int fsize = Integer.parseInt(tmpLine[3]);
					atom.setFontsize(fsize);
				}
				
				/* When two or more atoms have same coordinate, notice that the atoms are same. */
				if (atomNumberCounter.get(MDLMOLInterpreter.createKey(atom)) == null) {
					atomNumberCounter.put(MDLMOLInterpreter.createKey(atom),
							new Counter());
				}
				((Counter) atomNumberCounter.get(MDLMOLInterpreter.createKey(atom)))
						.inc();
				mol.addAtom(atom);
			}

			bondLines = new Vector();
			for (int j = 0; j < bondCount; j++) {
				i = 4 + atomCount + j;
				try{
					// A bond line whose exact text was already read is skipped, so identical lines
					// yield one bond; a line that fails is printed and skipped without ending the
					// read.
					if (!bondLines.contains((String) this.input.elementAt(i))) {
						String[] tmpLine = ((String) this.input.elementAt(i)).split("\t");
						Bond bond = new Bond(mol, tmpLine[0]);
						if ((tmpLine.length > 1) && (tmpLine[1].length()>0)) {
							int col = Integer.parseInt(tmpLine[1]);
							bond.setColor(new Color(col));
						}
						mol.addBond(bond);
						bondLines.addElement((String) this.input.elementAt(i));
					}
				}catch(Exception e){e.printStackTrace();System.err.println((String)this.input.elementAt(i));}
			}

			/* Process the property lines following the bond block. */
			for (int j = i + 1; j < this.input.size(); j++) {
				// The scan began at i + 1, where i still holds the index of the last bond line, or
				// the last atom line when there are no bonds, so it starts right after the bond
				// block.
				String line = (String) this.input.elementAt(j);
				/*
				 * M CHG is charge information.
				 * M ISO is isotope information.
				 */
				StringTokenizer st;
				// A count comes first, then atom-number/value pairs: "M  CHG  2   1  -1   3   1"
				// sets atom 1 to -1 and atom 3 to +1; a bad token ends only this line.
				if (line.startsWith("M  CHG")) {
					st = new StringTokenizer(line.substring(6));
					try {
						int chargenum = Integer.parseInt(st.nextToken());
						for (int k = 0; k < chargenum; k++) {
							int chgatomno = Integer.parseInt(st.nextToken());
							int charge = Integer.parseInt(st.nextToken());
							mol.getAtom(chgatomno).setCharge(charge);
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else if (line.startsWith("M  ISO")) {
					/* M ISO is isotope information. */
					st = new StringTokenizer(line.substring(6));
					// Same count-and-pairs layout as CHG, with the isotope as the value.
					try {
						int chargenum = Integer.parseInt(st.nextToken());
						for (int k = 0; k < chargenum; k++) {
							int chgatomno = Integer.parseInt(st.nextToken());
							int isotope = Integer.parseInt(st.nextToken());
							mol.getAtom(chgatomno).setIsotope(isotope);
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else if (line.startsWith("M  RAD")) {
					/* M RAD is radical information. */
					st = new StringTokenizer(line.substring(6));
					// Same count-and-pairs layout, with the radical code as the value.
					try {
						int chargenum = Integer.parseInt(st.nextToken());
						for (int k = 0; k < chargenum; k++) {
							int chgatomno = Integer.parseInt(st.nextToken());
							int radical = Integer.parseInt(st.nextToken());
							mol.getAtom(chgatomno).setRadical(radical);
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else if (line.startsWith("M  RGP")) {
					/* M RGP is R-group information. */
					st = new StringTokenizer(line.substring(6));
					try {
						int rgnum = Integer.parseInt(st.nextToken());
						for (int k = 0; k < rgnum; k++) {
							int rgatomno = Integer.parseInt(st.nextToken());
							int rgno = Integer.parseInt(st.nextToken());
							
							// Only atoms labelled "R#" are renamed, e.g. group 2 turns "R#" into
							// "R2"; other labels stay as they are.
							if(mol.getAtom(rgatomno).getLabel().equals("R#")){
								mol.getAtom(rgatomno).setLabel("R"+rgno);
							}
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				}else if (line.startsWith("M  STY")) {
					/* M STY is S-group type information. */
					st = new StringTokenizer(line.substring(6));
					try {
						int bracketnum = Integer.parseInt(st.nextToken());
						// Allocating these arrays here discards any bracket atoms, bonds or
						// partners read from earlier SAL, SBL or SPA lines.
						bracketAtomVec = new Vector[bracketnum];
						bracketBondVec = new Vector[bracketnum];
						bracketPartnerAtomVec = new Vector[bracketnum];
						
						for(int k=0;k<bracketnum;k++){
							bracketAtomVec[k] = new Vector();
							bracketBondVec[k] = new Vector();
							bracketPartnerAtomVec[k] = new Vector();
						}
			
						mol.setBracketNum(bracketnum);
						for (int k = 0; k < bracketnum; k++) {
							int bno = Integer.parseInt(st.nextToken());
							String type = st.nextToken().trim();
							// A bracket number for which getBracket gives null is skipped.
							Bracket bracket = mol.getBracket(bno);
							
							if(bracket!=null){
								// MUL brackets start with label "1" and SRU with "n"; a later SMT
								// line for the same bracket replaces the label.
								if(type.equals("MUL")){
									bracket.setType("MUL");
									bracket.setLabel("1");
								}else if(type.equals("SRU")){
									bracket.setType("SRU");
									bracket.setLabel("n");
								}else if(type.equals("MON")){
									bracket.setType("MON");
								}else if(type.equals("GEN")){
									bracket.setType("GEN");
								}else {
									bracket.setType(type.trim());
								}
							}
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else if (line.startsWith("M  SCN")) {
					/* S-group connectivity information. */
					st = new StringTokenizer(line.substring(6));
					try {
						int bracketnum = Integer.parseInt(st.nextToken());
						for (int k = 0; k < bracketnum; k++) {
							int bno = Integer.parseInt(st.nextToken());
							String connectivity = st.nextToken().trim();
							Bracket b = mol.getBracket(bno);

							if (b != null) {
								b.setSgroupConnectivity(connectivity);
							}
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else if (line.startsWith("M  SMT")) {
					/* S-group label information. */
					st = new StringTokenizer(line.substring(6));
					try {
						int bno = Integer.parseInt(st.nextToken());
						String label = st.nextToken();

						// StringTokenizer splits on whitespace, so a label containing spaces keeps
						// only its first word.
						if (mol.getBracket(bno) != null) {
							mol.getBracket(bno).setLabel(label);
						}
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else
					/* S-group atom information. */
					if(line.startsWith("M  SAL")){
						String rest = line.substring(6);

					// Fixed columns: after "M  SAL" come a 4-char bracket number, a 3-char count
					// and 4-char atom numbers, so "M  SAL   1  2   3   4" gives bracket 1 with
					// atoms 3 and 4.
					int bno = Integer.parseInt(rest.substring(0, 4).trim());
					Bracket b = mol.getBracket(bno);
					if(b!=null){
						String bracketType = b.getType();
						rest = rest.substring(4);
						// The count field is skipped, and the line length decides how many atoms
						// are read.
						rest = rest.substring(3);
						while (rest.length() > 3) {
							String at = rest.substring(0, 4).trim();
							rest = rest.substring(4);
							try{
								bracketAtomVec[bno-1].addElement(mol.getAtom(Integer.valueOf(at)));
								// Every atom of an SRU or MON bracket is also recorded as a
								// partner, so such brackets take part in the merging step below.
								if(bracketType.equals("SRU")||bracketType.equals("MON")){
									Atom outatom = mol.getAtom(Integer.valueOf(at));
									if(!bracketPartnerAtomVec[bno-1].contains(outatom)){
										bracketPartnerAtomVec[bno-1].addElement(outatom);									
									}
								}
							}catch(Exception e){e.printStackTrace();}
						}
						
						// A trailing piece of one to three characters is parsed as one last atom
						// number.
						if (rest.trim().length() > 0) {
							String at = rest.trim();
							// S-group atom list information.
							try{
								bracketAtomVec[bno-1].addElement(mol.getAtom(Integer.valueOf(at)));
							}catch(Exception e){e.printStackTrace();}
						}
					}
					}else if(line.startsWith("M  SBL")){
						String rest = line.substring(6);
						// Same column layout as SAL, but the numbers are bond numbers and are
						// looked up with getBond.
						int bno = Integer.parseInt(rest.substring(0, 4).trim());
						rest = rest.substring(4);
						rest = rest.substring(3);
						
						// Remainders longer than 3 chars, such as one standard " bbb" field, are
						// read as 4-char fields, and errors in that path are ignored silently. A
						// bare 3-char remainder falls back to 3-char fields.
						if (rest.length() > 3) {	
							while(rest.length()>3){
								String at = rest.substring(0,4).trim();
								rest = rest.substring(4);
								try{
									bracketBondVec[bno-1].addElement(mol.getBond(Integer.valueOf(at)));
								}catch(Exception e){}
							}
							
							if (rest.trim().length() > 0) {
								String at = rest.trim();
								// S-group bond list information.
								try{
									bracketBondVec[bno-1].addElement(mol.getBond(Integer.valueOf(at)));
								}catch(Exception e){e.printStackTrace();}
							}
						}else{
							System.err.println("wrong: SBL line");
							while(rest.length() > 2){
								String at = rest.substring(0,3).trim();
								rest = rest.substring(3);
								// S-group bond list information.
								try{
									bracketBondVec[bno-1].addElement(mol.getBond(Integer.valueOf(at)));
								}catch(Exception e){e.printStackTrace();}
							}							
						}
				} else if (line.startsWith("M  SPA")) {
					/* S-group partner atom information. */
					String rest = line.substring(6);

					// Same column layout as SAL; each atom is added as a partner at most once.
					int bno = Integer.parseInt(rest.substring(0, 4).trim());

					rest = rest.substring(4);
					rest = rest.substring(3);

					while (rest.length() > 3) {
						String at = rest.substring(0, 4).trim();
						rest = rest.substring(4);
						try{
							Atom outatom = mol.getAtom(Integer.valueOf(at));
							if(!bracketPartnerAtomVec[bno-1].contains(outatom)){
								bracketPartnerAtomVec[bno-1].addElement(outatom);									
							}
						}catch(Exception e){e.printStackTrace();}
					}
					if (rest.trim().length() > 0) {
						String at = rest.trim();
						// S-group partner atom list information.
						try{
							Atom outatom = mol.getAtom(Integer.valueOf(at));
							if(!bracketPartnerAtomVec[bno-1].contains(outatom)){
								bracketPartnerAtomVec[bno-1].addElement(outatom);									
							}
						}catch(Exception e){e.printStackTrace();}
					}
				} else if (line.startsWith("M  SDI")) {
					// S-group coordinate.
					st = new StringTokenizer(line.substring(6));
					try {
						// After the bracket number, the count token is skipped and four numbers
						// follow: x1, y1, x2 and y2 of the bracket.
						int bno = Integer.parseInt(st.nextToken());
						st.nextToken();
						String s = st.nextToken();
						double x1 = new Double(s).doubleValue();
						s = st.nextToken();
						double y1 = new Double(s).doubleValue();
						s = st.nextToken();
						double x2 = new Double(s).doubleValue();
						s = st.nextToken();
						mol.setBracketCoordinate(bno, x1, y1, x2, new Double(s));
					} catch (Exception localException) {
						localException.printStackTrace();
					}
				} else {
					// "$$$$" ends the record, so nothing after it is read.
					if(line.startsWith("$$$$"))break;
					// Header of the functional-group data item; its lines up to the first empty
					// line are kept for shrinkInformation.
					if (line.startsWith(">")&&(line.indexOf("<KEGG_Functional_Group>")>-1)) {
						 infoVec = new Vector();
						 
						 // Consume the data lines up to the next blank line.
						 for(j = j + 1;j<input.size();j++){
							// j is shared with the outer loop, so the outer scan goes on after the
							// empty line instead of reading the data lines again.
							line = (String)input.elementAt(j);

							 if(line.length()==0)break;							 
							 infoVec.add(line);
						 }
					}
				}
			}
		} catch (IllegalFormatException ife) {
			// A failure outside the per-line try blocks prints the line at index i, the last
			// count, atom or bond line reached, and drops the whole molecule by setting mol to
			// null.
			System.err.println( ((String) this.input.elementAt(i)));
			System.err.println(ife); mol = null;
		} catch (Exception ife) {
			System.err.println( ((String) this.input.elementAt(i)));
			ife.printStackTrace(); mol = null;
		}

		// For each bracket that has partner atoms, atoms are collapsed by coordinate. Outside or
		// partner atoms act as representatives, bracket bonds are rebound to them, and bonds and
		// atoms lying wholly inside are removed. Nothing is done when the read failed.
		for (i = 0; (mol != null) && (bracketAtomVec != null) && (i < bracketAtomVec.length); ++i) {
			
			if(bracketPartnerAtomVec[i].size()>0){
				// Maps each coordinate key to the first atom, in atom order, at that position that
				// lies outside this bracket or is one of its partners.
				Hashtable atomHashTable = new Hashtable();
				for(int k=0;k<mol.getAtomNum();++k) {
					Atom a = mol.getAtom(k + 1);
					if(!bracketAtomVec[i].contains(a)||(bracketPartnerAtomVec[i].contains(a))){
						if(atomHashTable.get(MDLMOLInterpreter.createKey(a))==null){
							atomHashTable.put(MDLMOLInterpreter.createKey(a), a);
						}
					}
				}
				
				Atom a1,a2;
				for(int k=0;k<bracketBondVec[i].size();k++){
					Bond b = (Bond)bracketBondVec[i].elementAt(k);
					a1 = b.getAtom1();
					Atom na = (Atom)atomHashTable.get(MDLMOLInterpreter.createKey(a1));
					// Each end of a bracket bond is moved to the representative atom found at the
					// same coordinate.
					if(!na.equals(a1))b.setAtom1(na);
					a1 = b.getAtom2();
					na = (Atom)atomHashTable.get(MDLMOLInterpreter.createKey(a1));
					if(!na.equals(a1))b.setAtom2(na);
				}
				
				boolean val1,val2;
				for(int k=0;k<mol.getBondNum();++k){
					Bond b = mol.getBond(k + 1);
					a1 = b.getAtom1();
					a2 = b.getAtom2();
					val1 = true;
					val2 = true;
					// An end is inner when it is a bracket atom but not a partner; a bond with
					// both ends inner is deleted, and k-- makes the loop read the same index
					// again.
					if(bracketAtomVec[i].contains(a1)&&!bracketPartnerAtomVec[i].contains(a1)){
						val1 = false;
					}
					if(bracketAtomVec[i].contains(a2)&&!bracketPartnerAtomVec[i].contains(a2)){
						val2 = false;
					}
					if(!val1&&!val2){
						mol.deleteBond(b); k--;
					}
				}

				for(int k=0;k<mol.getAtomNum();++k) {
					Atom a = mol.getAtom(k + 1);
					int count = 0;
					if(atomNumberCounter.get(MDLMOLInterpreter.createKey(a))!=null)
						count = ((Counter)atomNumberCounter.get(MDLMOLInterpreter.createKey(a))).value;

					// An inner atom is deleted only if more than one atom was read at its
					// coordinate; a count of 2 means another atom stands at the same spot.
					if(bracketAtomVec[i].contains(a)
							&&!bracketPartnerAtomVec[i].contains(a)&&count>1){
						mol.deleteAtom(a); k--;
					}
				}				
			}
		}

//		 Apply the functional group information attached to the MOL file.
		if(infoVec!=null){
			shrinkInformation(infoVec,mol);
		}

		return mol;
	}

	private static void shrinkInformation(Vector<String> lines,
			Molecule mol) {
		// preID stays -1 until the first LI line, so no group is flushed before a position has
		// been read.
		int preID = -1;
		double x = 0;
		double y = 0;
		String label = null;
		int direction = 0;
		ArrayList groupedAtomNumberList = new ArrayList();
		ArrayList groupedPartnerAtomNumberList = new ArrayList();

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			line = line.trim();
			if (line.length()==0)
				continue;
			
			// Each line is "ID TYPE values" split on single spaces: LI gives x, y and label
			// direction, LS the label, GA grouped atom numbers and PA partner atom numbers.
			String[] tmpStrArray = line.split(" ");

			int ID = Integer.parseInt(tmpStrArray[0]);
			// A change of ID flushes the group collected so far: "1 LI 2.0 3.0 0", "1 LS COOH", "1
			// GA 5 6", then "2 LI ..." writes group 1 before reading group 2; label and position
			// carry over until they are overwritten.
			if ((preID > -1) && (ID != preID)) {
				setShrinkInformation(mol, x, y, direction, label,
						groupedAtomNumberList,
						groupedPartnerAtomNumberList);
				groupedAtomNumberList.clear();
				groupedPartnerAtomNumberList.clear();
			}
			String type = tmpStrArray[1];

			if (type.equals("LI")) {
				preID = ID;
				x = Double.parseDouble(tmpStrArray[2]);
				y = Double.parseDouble(tmpStrArray[3]);
				direction = Integer.parseInt(tmpStrArray[4]);
			} else if (type.equals("LS")) {
				// "&nbsp;" stands for a space in the label, because the line itself is split on
				// spaces.
				label = tmpStrArray[2].trim().replaceAll("&nbsp;", " ");
			} else if (type.equals("GA")) {
				for (int j = 2; j < tmpStrArray.length; j++) {
					if (tmpStrArray[j].trim().length() > 0) {
						groupedAtomNumberList.add(new Integer(
								tmpStrArray[j]));
					}
				}
			} else if (type.equals("PA")) {
				for (int j = 2; j < tmpStrArray.length; j++) {
					if (tmpStrArray[j].trim().length() > 0) {
						groupedPartnerAtomNumberList.add(new Integer(
								tmpStrArray[j]));
					}
				}
			}
		}
		// The last group has no following change of ID, so it is flushed here.
		setShrinkInformation(mol, x, y, direction, label,
				groupedAtomNumberList, groupedPartnerAtomNumberList);

		return;
	}

	private static void setShrinkInformation(Molecule mol, double x,
			double y, int direction, String label,
			ArrayList<Integer> groupedAtomNumberList,
			ArrayList<Integer> groupedPartnerAtomNumberList) {
		if (mol != null) {
			// The group is represented by one new atom at the stored position, marked as an
			// expressed group and linked to its grouped and partner atoms.
			Atom sa = new Atom(mol, x, y, 0, label);
			sa.setGroupLabelDirection(direction);
			mol.addAtom(sa);
			sa.setExpress_group(true);
			for (int j = 0; j < groupedAtomNumberList.size(); j++) {
				// Atom numbers are looked up with getAtom; a number for which it returns null is
				// skipped.
				Atom ga = mol.getAtom(groupedAtomNumberList.get(j)
						.intValue());
				if (ga != null) {
					sa.addGroupedAtom(ga);
					// This flips the flag rather than setting it, so an atom listed in two groups
					// ends with its flag back at its starting value.
					ga.setNonGroupedAtom(!ga.isNonGroupedAtom());
				}
			}

			for (int j = 0; j < groupedPartnerAtomNumberList.size(); j++) {
				Atom pa = mol.getAtom(groupedPartnerAtomNumberList
						.get(j).intValue());
				if (pa != null) {
					sa.addGroupPartner(pa);
				}
			}
		}
	}

	public static String createKey(Bond b) {
		return createKey(b.getAtom1(), b.getAtom2());
	}

	/**
	 * Orders the two hash codes so the key does not depend on which atom comes first: hashes 7 and
	 * 3 give "7:3" either way.
	 */
	public static String createKey(Atom atom1, Atom atom2){
		int hash1 = atom1.hashCode();
		int hash2 = atom2.hashCode();
		if(hash1>hash2){
			return new String(hash1+":"+hash2);
		}else{
			return new String(hash2+":"+hash1);
		}
	}

	/**
	 * Atoms with the same x and y get the same key, and this is how duplicates and representatives
	 * are matched in interpretMolecule.
	 */
	public static String createKey(Atom atom) {
		return new String(atom.x+":"+atom.y);
	}

	public void setConteiner(ChemConteiner con) {
		this.conteiner = con;
	}
	/**
	 * Mutable count stored as the value in atomNumberCounter, so a count can be raised in place.
	 */
	class Counter{
		int value = 0;
		
		public void inc(){
			value++;
		}
	}
}
