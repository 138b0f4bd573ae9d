package keg.compound.io;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import keg.common.exception.UnmatchedChemConteiner;
import keg.common.util.DEBTutil;
import keg.compound.Atom;
import keg.compound.Bond;
import keg.compound.Bracket;
import keg.compound.ChemConteiner;
import keg.compound.DEBT;
import keg.compound.Molecule;

/**
 * Appends one V2000 MOL block per Molecule to the caller's Vector, one String per line, in the form
 * MDLMOLInterpreter reads: atoms (express-group atoms left out), bonds, M  CHG/RAD/ISO/RGP, the
 * Sgroups of the molecule's brackets, M  END, then the KEGG_Functional_Group item when the
 * molecule has functional groups. Coordinates are y-up as Atom.toString writes them. In undo mode
 * the tab-separated extras (colour, hydrogen side, font size) are added and a KEGDRAW_EXTRA item
 * carries what MOL cannot (double-bond sides, long labels, highlights, ids).
 */
public class MDLMOLDescriptor implements ChemObjectDescriptor {
	public static final String EXTRA_TAG = "<KEGDRAW_EXTRA>";
	public static final String GROUP_TAG = "<KEGG_Functional_Group>";

	Vector out;
	boolean undo = false;
	double scale = 0;
	/** Pixel origin the coordinates are written against; null = the molecule's own origin. */
	Dimension reference = null;

	public MDLMOLDescriptor(Vector out) {
		this.out = out;
	}

	public void setModeUndo(boolean undo) {
		this.undo = undo;
	}

	/** Display scale (pixels per unit) used to convert pixel origins and brackets. */
	public void setScale(double scale) {
		this.scale = scale;
	}

	public void setReference(Dimension d) {
		reference = d;
	}

	public void describe(ChemConteiner c) throws UnmatchedChemConteiner {
		if (!(c instanceof Molecule))
			throw new UnmatchedChemConteiner("MOLfile is supported only Molecule.");
		Molecule mol = (Molecule) c;
		Vector brs = new Vector();
		// Null brackets are skipped, so Sgroup numbers are positions in brs, not bracket indices.
		for (int i = 1; i <= mol.getBracketNum(); i++) {
			if (mol.getBracket(i) != null)
				brs.addElement(mol.getBracket(i));
		}
		write(mol, mol.getTitle(), brs);
	}

	/**
	 * An atomless block holding only the given brackets (brackets attached to no molecule).
	 */
	public void describeBrackets(Vector brackets, String title) {
		write(null, title, brackets);
	}

	/**
	 * Order: the scale set here, then the DISP_SCALE preference if positive and parseable, then
	 * 30.
	 */
	double getScale() {
		if (scale > 0)
			return scale;
		try {
			double d = Double.parseDouble(DEBT.pref.get(DEBT.DISP_SCALE).trim());
			if (d > 0)
				return d;
		} catch (Exception e) {
		}
		return 30.0;
	}

	private void write(Molecule mol, String title, Vector brs) {
		double sc = getScale();
		// An atomless block (brackets only) uses origin (0,0).
		Dimension org = (mol != null) ? mol.get0point() : new Dimension(0, 0);
		Dimension ref = (reference != null) ? reference : org;
		// Shift in units from the molecule origin to the written origin. Origin width 300,
		// reference 60 and scale 30 give dx 8.0 on every x.
		double dx = (org.width - ref.width) / sc;
		double dy = (org.height - ref.height) / sc;

		// atoms and bonds as written, with their new numbers
		Vector atoms = new Vector();
		Vector groups = new Vector();
		Vector bonds = new Vector();
		Hashtable ano = new Hashtable();
		Hashtable bno = new Hashtable();
		if (mol != null) {
			for (int i = 1; i <= mol.getAtomNum(); i++) {
				Atom a = mol.getAtom(i);
				if (a.isExpress_group()) {
					groups.addElement(a);
				} else {
					atoms.addElement(a);
					// Atoms are numbered 1.. in written order. Express-group atoms take no number,
					// so the atoms after one move down.
					ano.put(a, Integer.valueOf(atoms.size()));
				}
			}
			for (int i = 1; i <= mol.getBondNum(); i++) {
				Bond b = mol.getBond(i);
				// A bond touching an express-group atom has an end without a number and is left
				// out.
				if (ano.get(b.getAtom1()) != null && ano.get(b.getAtom2()) != null) {
					bonds.addElement(b);
					bno.put(b, Integer.valueOf(bonds.size()));
				}
			}
		}

		// header
		String[] head = {"", "", ""};
		if (title != null && title.length() > 0) {
			String[] t = title.split("\n", -1);
			for (int i = 0; i < 3 && i < t.length; i++)
				head[i] = t[i];
			if (t.length < 2 && !undo)
				head[1] = programLine();
		} else if (!undo) {
			head[1] = programLine();
		}
		for (int i = 0; i < 3; i++)
			out.addElement(head[i].startsWith("$$$$") ? "" : head[i]);
		out.addElement(DEBTutil.printf(atoms.size(), "3") + DEBTutil.printf(bonds.size(), "3")
				+ "  0  0  0  0  0  0  0  0999 V2000");

		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			String line = atomLine(a, a.x + dx, a.y + dy);
			if (undo) {
				Color c = a.getColor();
				// Undo extras follow the fixed columns, tab-separated. An auto hydrogen side is
				// written as 0.
				line += "\t" + ((c != null) ? Integer.toString(c.getRGB()) : "") + "\t"
						+ (a.isHydrogenDrawAuto() ? 0 : a.getHydrogenDraw()) + "\t" + a.getFontsize();
			}
			out.addElement(line);
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			String line = DEBTutil.printf(((Integer) ano.get(b.getAtom1())).intValue(), "3")
					+ DEBTutil.printf(((Integer) ano.get(b.getAtom2())).intValue(), "3")
					+ DEBTutil.printf(b.getOrder(), "3") + DEBTutil.printf(b.getStereo(), "3") + "  0  0  0";
			if (undo && b.getColor() != null)
				line += "\t" + b.getColor().getRGB();
			out.addElement(line);
		}

		// charges, radicals, isotopes, R groups
		Vector chg = new Vector(), rad = new Vector(), iso = new Vector(), rgp = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			Integer n = Integer.valueOf(i + 1);
			if (a.getCharge() != 0)
				chg.addElement(new int[] {n.intValue(), a.getCharge()});
			if (a.getRadical() != 0)
				rad.addElement(new int[] {n.intValue(), a.getRadical()});
			if (a.getIsotope() > 0)
				iso.addElement(new int[] {n.intValue(), a.getIsotope()});
			int r = rGroup(a.getLabel());
			if (r >= 0)
				rgp.addElement(new int[] {n.intValue(), r});
		}
		pairLines("M  CHG", chg);
		pairLines("M  RAD", rad);
		pairLines("M  ISO", iso);
		pairLines("M  RGP", rgp);

		// Sgroups: every type on one STY line, before SMT/SAL/SBL/SPA
		if (brs.size() > 0) {
			StringBuffer sty = new StringBuffer("M  STY" + DEBTutil.printf(brs.size(), "3"));
			for (int k = 1; k <= brs.size(); k++) {
				String type = ((Bracket) brs.elementAt(k - 1)).getType();
				if (type == null || type.trim().length() == 0)
					type = "GEN";
				// The STY field is space-separated, so spaces become '_'. A blank type is written
				// as GEN. The exact type is restored from the STY item in undo mode.
				sty.append(" " + DEBTutil.printf(k, "3") + " " + type.trim().replace(' ', '_'));
			}
			out.addElement(sty.toString());
			for (int k = 1; k <= brs.size(); k++) {
				Bracket br = (Bracket) brs.elementAt(k - 1);
				String con = br.getSgroupConnectivity();
				if (con != null && con.trim().length() > 0)
					out.addElement("M  SCN  1 " + DEBTutil.printf(k, "3") + " " + DEBTutil.printf(con.trim(), "-3"));
				String label = br.getLabel();
				if (label != null && label.trim().length() > 0)
					out.addElement("M  SMT " + DEBTutil.printf(k, "3") + " " + label.trim().replace(' ', '_'));
				Vector sal = numbers(br.getSgroupAtoms(), ano);
				listLines("M  SAL", k, sal, false);
				listLines("M  SBL", k, numbers(br.getSgroupBonds(), bno), true);
				Vector spa = numbers(br.getPartnerAtoms(), ano);
				// partners are written only when they cover every Sgroup atom, so the reader's
				// collapse step never meets an atom without a representative
				if (spa.size() > 0 && spa.containsAll(sal))
					listLines("M  SPA", k, spa, false);
			}
			for (int k = 1; k <= brs.size(); k++) {
				Bracket br = (Bracket) brs.elementAt(k - 1);
				for (int s = 1; s <= 2; s++) {
					double[] p = br.getSideMOL(s, ref, sc);
					// the reader takes the Sgroup number as the first field after the tag
					out.addElement("M  SDI   " + k + "  4" + fmt(p[0]) + fmt(p[1]) + fmt(p[2]) + fmt(p[3]));
				}
			}
		}
		out.addElement("M  END");

		// functional groups: LI first, then LS, GA, PA, for each group
		if (groups.size() > 0) {
			out.addElement("> " + GROUP_TAG);
			for (int g = 0; g < groups.size(); g++) {
				Atom a = (Atom) groups.elementAt(g);
				int id = g + 1;
				// y is negated like the atom lines (atomLine writes -y), so LI positions share the
				// atoms' y-up frame.
				out.addElement(id + " LI " + fmt(a.x + dx).trim() + " " + fmt(-(a.y + dy)).trim() + " "
						+ a.getGroupLabelDirection());
				String label = a.getLabel();
				if (label == null || label.trim().length() == 0)
					label = " ";
				out.addElement(id + " LS " + label.replaceAll(" ", "&nbsp;"));
				StringBuffer ga = new StringBuffer();
				for (int j = 0; j < a.getGroupAtomSize(); j++) {
					Object n = ano.get(a.getGroupAtom(j));
					if (n != null)
						ga.append(" " + n);
				}
				if (ga.length() > 0)
					out.addElement(id + " GA" + ga);
				StringBuffer pa = new StringBuffer();
				for (int j = 0; j < a.getGroupPartnerSize(); j++) {
					Object n = ano.get(a.getGroupPartner(j));
					if (n != null)
						pa.append(" " + n);
				}
				if (pa.length() > 0)
					out.addElement(id + " PA" + pa);
			}
			// The blank line ends the data item; MDLSDInterpreter.item reads up to it.
			out.addElement("");
		}

		if (undo)
			writeExtra(atoms, bonds, brs, ano);
	}

	/**
	 * Undo-only data item, read back by MDLSDInterpreter.applyExtra. Atoms are referred to by
	 * their written number, bonds by their two atom numbers.
	 */
	private void writeExtra(Vector atoms, Vector bonds, Vector brs, Hashtable ano) {
		Vector v = new Vector();
		for (int i = 0; i < atoms.size(); i++) {
			Atom a = (Atom) atoms.elementAt(i);
			int n = i + 1;
			// The tab field writes 0 for auto, so a non-auto 0 would read back as auto. Values up
			// to 0 are repeated here.
			if (!a.isHydrogenDrawAuto() && a.getHydrogenDraw() <= 0)
				v.addElement("HD " + n + " " + a.getHydrogenDraw());
			String l = a.getLabel();
			// The atom line keeps only 3 characters, so longer labels, or labels with blanks, are
			// stored whole. R labels are left out because R# with M  RGP carries them.
			if (l != null && (l.length() > 3 || l.indexOf(' ') >= 0 || l.indexOf('\t') >= 0) && rGroup(l) < 0)
				v.addElement("LBL " + n + " " + l.replaceAll("\t", " "));
			if (a.getHighLight() != 0)
				v.addElement("HLA " + n + " " + a.getHighLight());
			if (a.id != null && a.id.trim().length() > 0)
				v.addElement("AID " + n + " " + a.id.trim());
		}
		for (int i = 0; i < bonds.size(); i++) {
			Bond b = (Bond) bonds.elementAt(i);
			// Bonds are named by their two atom numbers. The reader finds the bond again through
			// a1.getBond(a2).
			String pair = ano.get(b.getAtom1()) + " " + ano.get(b.getAtom2());
			if (b.getOrientation() != Bond.Orient_Undefined)
				v.addElement("ORI " + pair + " " + b.getOrientation());
			if (b.getHighLight() != 0)
				v.addElement("HLB " + pair + " " + b.getHighLight());
			if (b.id != null && b.id.trim().length() > 0)
				v.addElement("BID " + pair + " " + b.id.trim());
		}
		for (int k = 1; k <= brs.size(); k++) {
			Bracket br = (Bracket) brs.elementAt(k - 1);
			String type = br.getType();
			// Only needed when the STY line changed the type: blank to GEN, trimmed, or spaces to
			// '_'.
			if (type == null || type.trim().length() == 0 || !type.equals(type.trim()) || type.indexOf(' ') >= 0)
				v.addElement("STY " + k + " " + ((type == null) ? "" : type));
			String label = br.getLabel();
			// Likewise only when the SMT line would trim the label, change its spaces or omit it.
			if (label != null && (label.trim().length() == 0 || !label.equals(label.trim())
					|| label.indexOf(' ') >= 0))
				v.addElement("SMT " + k + " " + label);
			String con = br.getSgroupConnectivity();
			if (con != null && con.trim().length() > 0)
				v.addElement("SCN " + k + " " + con.trim());
		}
		// No item at all when nothing needs carrying.
		if (v.size() == 0)
			return;
		out.addElement("> " + EXTRA_TAG);
		out.addAll(v);
		out.addElement("");
	}

	/**
	 * A fixed-column V2000 atom line at (x, -y), as Atom.toString writes it.
	 */
	static String atomLine(Atom a, double x, double y) {
		String label = a.getLabel();
		int md = 0;
		if (a.getIsotope() > 0) {
			for (int i = 1; i < DEBT.periodic_label.length; i++) {
				if (DEBT.periodic_label[i].equals(label)) {
					// Mass difference from the table mass: an isotope 2 above periodic_mass gives
					// md 2. A label not in the table keeps md 0.
					md = a.getIsotope() - DEBT.periodic_mass[i];
					break;
				}
			}
			// The 2-column mass-difference field only holds -3..4. A wider difference is written
			// as 0, and the isotope still goes out in M  ISO.
			if (md < -3 || md > 4)
				md = 0;
		}
		int c = a.getCharge();
		// MOL charge code is 4 - charge: +1 gives 3, -1 gives 5, +3 gives 1, -3 gives 7. Zero or
		// beyond ±3 gives 0, leaving the charge to M  CHG alone.
		int code = (c == 0 || Math.abs(c) > 3) ? 0 : 4 - c;
		// An empty or null label is written as carbon.
		String text = (label == null || label.length() == 0) ? "C" : label;
		if (rGroup(text) >= 0)
			text = "R#";
		if (text.length() > 3)
			text = text.substring(0, 3);
		return fmt(x) + fmt(-y) + fmt(0.0) + " " + DEBTutil.printf(text, "-3") + DEBTutil.printf(md, "2")
				+ DEBTutil.printf(code, "3") + DEBTutil.printf(a.getChiral(), "3")
				+ "  0  0  0  0  0  0  0  0  0";
	}

	/**
	 * The number n of a label "R<n>", else -1.
	 */
	static int rGroup(String label) {
		// "R" alone, "Rb" or "R-2" give -1. "R1" gives 1 and "R 2" gives 2.
		if (label == null || !label.startsWith("R") || label.length() < 2)
			return -1;
		try {
			return Integer.parseInt(label.substring(1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String fmt(double v) {
		// Adding 0.0 turns -0.0 into 0.0, so no "-0.0000" is written. Locale.US keeps '.' as the
		// decimal mark whatever the default locale.
		return String.format(Locale.US, "%10.4f", v + 0.0);
	}

	private static String programLine() {
		Date d = new Date();
		// Date months are 0-based, hence +1. The line is MMDDYYHHmm followed by "2D".
		return "  KegDraw " + DEBTutil.printf(d.getMonth() + 1, "02") + DEBTutil.printf(d.getDate(), "02")
				+ DEBTutil.printf(d.getYear() % 100, "02") + DEBTutil.printf(d.getHours(), "02")
				+ DEBTutil.printf(d.getMinutes(), "02") + "2D";
	}

	private static Vector numbers(Vector objs, Hashtable no) {
		Vector v = new Vector();
		for (int i = 0; objs != null && i < objs.size(); i++) {
			Object n = no.get(objs.elementAt(i));
			// Objects without a written number, and repeats, are dropped.
			if (n != null && !v.contains(n))
				v.addElement(n);
		}
		return v;
	}

	/**
	 * "M  XXXnn8 aaa vvv ..." lines, at most 8 pairs each.
	 */
	private void pairLines(String tag, Vector pairs) {
		// At most 8 pairs per line: 10 charges give lines of 8 and 2.
		for (int i = 0; i < pairs.size(); i += 8) {
			int n = Math.min(8, pairs.size() - i);
			StringBuffer buf = new StringBuffer(tag + DEBTutil.printf(n, "3"));
			for (int j = i; j < i + n; j++) {
				int[] p = (int[]) pairs.elementAt(j);
				buf.append(" " + DEBTutil.printf(p[0], "3") + " " + DEBTutil.printf(p[1], "3"));
			}
			out.addElement(buf.toString());
		}
	}

	/**
	 * Sgroup list lines (A6,I4,I3,15(1X,I3)). A one-bond SBL line is written with a bare 3-column
	 * field, since the reader parses short remainders that way.
	 */
	private void listLines(String tag, int k, Vector nums, boolean bondList) {
		// At most 15 entries per line: 20 atoms give lines of 15 and 5.
		for (int i = 0; i < nums.size(); i += 15) {
			int n = Math.min(15, nums.size() - i);
			StringBuffer buf = new StringBuffer(tag + DEBTutil.printf(k, "4") + DEBTutil.printf(n, "3"));
			for (int j = i; j < i + n; j++) {
				int v = ((Integer) nums.elementAt(j)).intValue();
				buf.append(((bondList && n == 1) ? "" : " ") + DEBTutil.printf(v, "3"));
			}
			out.addElement(buf.toString());
		}
	}
}
