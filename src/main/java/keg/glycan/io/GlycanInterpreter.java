/*
 * Turns a vector of text lines into a Glycan or a Reaction. interpret dispatches on the type of
 * the given container. For a Reaction, interpretGlycans cuts the lines at each "///" and hands
 * every chunk to a fresh interpreter whose output is the shared result vector, so glycans and the
 * brackets they hold end up in one list. For a Glycan, interpretGlycan walks the NODE, EDGE and
 * BRACKET blocks, and readBracket fills unitSPA and unitSAL. When shrinkFlag is set,
 * shrinkRepeatStructure then uses those two lists to drop repeated units, so readBracket must run
 * on the same interpreter before shrinking.
 */
package keg.glycan.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.common.tools.VectorTool;
import keg.glycan.Bracket;
import keg.glycan.ChemConteiner;
import keg.glycan.Connection;
import keg.glycan.Glycan;
import keg.glycan.Reaction;
import keg.glycan.Unit;

/**
 * this class interpreter object between flat file structure and program structure
 *
 * @see keg.glycan
 */
public class GlycanInterpreter implements ChemObjectInterpreter {
	/**
	 * When true, a glycan read through interpret is shrunk with shrinkRepeatStructure; it is true
	 * unless setShrinkFlag changes it.
	 */
	private boolean shrinkFlag = true;
	/**
	 * Lines to parse, one String per element; the parser reads leading keywords and fixed columns
	 * from column 12 on.
	 */
	Vector input;
	/**
	 * Sink for brackets read; null with the one-argument constructor. interpretGlycans passes its
	 * result vector here, so it also holds the glycans already read.
	 */
	Vector output = null;
	/**
	 * Units listed on bracket lines before the first REPEAT line; a shrink keeps these.
	 */
	Vector unitSPA = new Vector();
	/**
	 * Units listed on the REPEAT line and after it; a shrink removes each one that is not also in
	 * unitSPA.
	 */
	Vector unitSAL = new Vector();

	public GlycanInterpreter(Vector input) {this.input = input;}

	public GlycanInterpreter(Vector input, Vector output) {
		this.input = input;
		this.output = output;
	}

	/**
	 * A Reaction is filled in place and returned; for a Glycan the argument only selects the path
	 * and a new Glycan is returned. Any other container throws UnmatchedChemConteiner.
	 */
	public ChemConteiner interpret(ChemConteiner obj)
		throws UnmatchedChemConteiner, IllegalFormatException {

		if (obj instanceof Reaction) {
			try {
				// Each chunk is read by its own interpreter with its own lists, so these stay
				// empty for the rest of this call.
				unitSPA.removeAllElements();
				unitSAL.removeAllElements();

				Reaction r = (Reaction) obj;
				Vector v = interpretGlycans();
				if (v.size() == 0) throw new IllegalFormatException("No GLYCAN element exists.");
				for (int i = 0; i < v.size(); i++) {
					if (v.elementAt(i) instanceof Glycan) {
						// Every glycan is added with no category.
						r.addObject((Glycan)v.elementAt(i), Reaction.NoCategory);
					} else if (v.elementAt(i) instanceof Bracket) {
						Bracket b = (Bracket)v.elementAt(i);
						b.setReaction(r);
						r.addBracket(b);
						b.setRecalc(true);
					}
				}
				return obj;
			} catch (IllegalFormatException e) {
				throw e;
			}
		} else if (obj instanceof Glycan) {
			try {
				Glycan g = interpretGlycan();

				// Shrinking uses unitSPA and unitSAL, which interpretGlycan has just filled
				// through readBracket.
				if (isShrinkFlag()) g = shrinkRepeatStructure(g);

				return g;
			} catch (IllegalFormatException e) { throw e; }
		} else throw new UnmatchedChemConteiner("invalid data type.");
	}

	// Drops the units listed only in REPEAT lines, keeping the ORIGINAL ones,
	// and redirects SBL connections to the kept unit at the same position.
	private Glycan shrinkRepeatStructure(Glycan g) {
		// With no units listed before a REPEAT line there is nothing to keep, so the glycan is
		// returned untouched.
		if (unitSPA.size() <= 0) return g;

		// Maps a position key to the first kept unit, in unit order, at that position; later kept
		// units at the same position don't replace it.
		Hashtable set = new Hashtable();
		for (int i = 0; i < g.getUnitNum(); i++) {
			Unit u = g.getUnit(i+1);
			// A unit is kept if it was never listed from a REPEAT line on, or if it was also
			// listed before that line.
			if (!unitSAL.contains(u) || unitSPA.contains(u)) {
				if (set.get(createKey(u)) == null) {
					set.put(createKey(u), u);
				}
			}
		}
      // A connection end with no kept unit at its position is left as it is.
      try {
         Vector scons = new Vector();
         scons.addAll(g.getSBLConnections());
         for (int i = 0; i < scons.size(); i++) {
            Connection c = (Connection)scons.get(i);
            Unit u1 = c.getUnit1();
            Unit n1 = (Unit)set.get(createKey(u1));
            // An end already on the kept unit is left alone.
            if (n1 != null && !(n1.equals(u1))) {
               c.setUnit1(n1);
            }

            Unit u2 = c.getUnit2();
            Unit n2 = (Unit)set.get(createKey(u2));
            if (n2 != null && !(n2.equals(u2))) {
               c.setUnit2(n2);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

		// A connection is deleted only when both of its ends are dropped units; one with a single
		// dropped end stays.
		for (int i = 0; i < g.getConnectionNum(); i++) {
			Connection c = g.getConnection(i+1);
			Unit u1 = c.getUnit1();
			Unit u2 = c.getUnit2();
			boolean flg1 = true;
			boolean flg2 = true;

			if (unitSAL.contains(u1) && !unitSPA.contains(u1)) flg1 = false;
			if (unitSAL.contains(u2) && !unitSPA.contains(u2)) flg2 = false;
			if (!flg1 && !flg2) {
				g.deleteConnection(c);
				// Stepping back re-reads this index, so a connection that moves into it after the
				// deletion is not skipped.
				i--;
			}
		}
		for (int i = 0; i < g.getUnitNum(); i++) {
			Unit u = g.getUnit(i+1);
			if (unitSAL.contains(u) && !unitSPA.contains(u)) {
				g.deleteUnit(u);
				// As with connections, the index is stepped back after a deletion.
				i--;
			}
		}
		return g;
	}

	/**
	 * Writes a dump to standard error: the unit and connection counts, then each unit with its
	 * number of connections and the numbers of the units at their other ends, then every
	 * connection.
	 */
	private static void printGlycan(Glycan g) {
		System.err
			.println(
				"### " + g.getUnitNum() + " _ " + g.getConnectionNum() + " ###");
		for (int i = 0; i < g.getUnitNum(); i++) {
			Unit u = g.getUnit(i + 1);
			System.err.println(u.toString());
			System.err.print("\t\t" + u.numConnection() + ":");
			for (int j = 0; j < u.numConnection(); j++) {
				System.err.print(
					" " + g.getUnitNo(u.getConnection(j).pairUnit(u)));
			}
			System.err.println();
		}
		for (int i = 0; i < g.getConnectionNum(); i++) {
			Connection c = g.getConnection(i + 1);
			System.err.println(c.toString());
		}
	}

	/**
	 * Two units at the same x and y give the same key, so shrinkRepeatStructure treats them as one
	 * place.
	 */
	public static String createKey(Unit u) {
		return u.x + ":" + u.y;
	}

	//////////////////////////////////////////////////////
	////////// Interpret Methods /////////////////////////
	private Vector interpretGlycans() throws IllegalFormatException {
		// head and tail bound the current chunk; a "///" line ends it, and the next chunk starts
		// on the line after.
		int head = 0, tail = input.size() - 1;
		Vector ret = new Vector();
		for (int i = 0; i < input.size(); i++) {
			if (((String) input.elementAt(i)).startsWith("///")) {
				tail = i - 1;
				// A chunk ended by "///" is parsed only if it spans at least four lines: for head
				// 0 and "///" at index 16, tail is 15 and 15 - 0 > 2. Shorter chunks are skipped
				// without error.
				if (tail - head > 2) {
					ChemObjectInterpreter interpreter =
						new GlycanInterpreter(VectorTool.partial(input, head, tail), ret);
					try {
						ret.addElement(interpreter.interpret(new Glycan()));
					} catch (IllegalFormatException e) {
						throw e;
					} catch (UnmatchedChemConteiner e) {
						System.out.println(e);
					}
				}
				head = i + 1;
				tail = input.size() - 1;
			}
		}
		// The lines after the last "///" are parsed if they span at least three lines, one fewer
		// than for a chunk ended by "///". With a trailing "///", head passes the last index and
		// nothing remains.
		if (tail - head > 1) {
			ChemObjectInterpreter interpreter =
				new GlycanInterpreter(VectorTool.partial(input, head, tail), ret);
			try {
				ret.addElement(interpreter.interpret(new Glycan()));
			} catch (IllegalFormatException e) {
				throw e;
			} catch (UnmatchedChemConteiner e) {
				System.out.println(e);
			}
		}
		return ret;

	}

	private Glycan interpretGlycan() throws IllegalFormatException {
		String line = "";
		// flag holds the current block: 0 before any header, 1 for NODE lines, 2 for EDGE lines
		// and 3 for BRACKET lines. Lines read while it is 0, such as ENTRY, are ignored.
		int flag = 0;
		Glycan g = new Glycan();

		try {
            for (int i = 0; i < input.size(); i++) {
                line = (String) input.elementAt(i);
                if (line.startsWith("///")) {
                    break;
                } else if (line.startsWith("NODE")) {
                    flag = 1;
                    // The header line is consumed here, so the count on it is never read.
                    continue;
                } else if (line.startsWith("EDGE")) {
                    flag = 2;
                    continue;
                } else if (line.startsWith("BRACKET")) {
                    // There is no continue here: the BRACKET header is itself the first bracket
                    // line and is parsed below.
                    flag = 3;
                }
                switch (flag) {
                    case 1 :
                        g.addUnit(new Unit(g, line));
                        break;
                    case 2 :
                        g.addConnection(new Connection(g, line));
                        break;
                    case 3 :
                        // A bracket needs two more lines after this one; without them the block is
                        // a format error.
                        if (i + 2 < input.size()) {
                            // The length of the third line picks the layout. Over 18 characters,
                            // the three raw lines go to the Bracket constructor and are skipped.
                            // Otherwise the bracket is read field by field, as for the
                            // 15-character line "            1 3" in the tests.
                            if (((String) input.elementAt(i + 2)).length() > 18) {
                                // In this layout the bracket is kept only in output; with output
                                // null it is neither stored nor set on the glycan.
                                if (output != null)
                                    output
                                        .addElement(
                                            new Bracket(
                                                null,
                                                line,
                                                (String) input.elementAt(i + 1),
                                                (String) input.elementAt(i + 2)));
                                i += 2;
                            } else {
                                Vector v = new Vector();
                                int flg = 1;
                                String str = (String) input.elementAt(i + 0);
                                v.addElement(str);
                                // collect the following lines that share this bracket number
                                String key = str.substring(12, str.indexOf(" ", 12));
                                int j = 1;
                                while (flg == 1) {
                                    str = (String) input.elementAt(i + j);
                                    // The group ends at a line with a space at column 12, a line
                                    // with no space from column 12 on (such as "///"), or a line
                                    // with a different number. ORIGINAL and REPEAT lines with the
                                    // same number are included.
                                    if (str.indexOf(" ", 12) > 12 && key.equals(str.substring(12, str.indexOf(" ", 12)))) {
                                        v.addElement(str);
                                    } else
                                        flg = 0;
                                    j++;
                                    // The group also ends at the last input line.
                                    if (i + j >= input.size())
                                        flg = 0;
                                }
                                Bracket b =
                                    this.readBracket(
                                        g,
                                        (String[]) v.toArray(new String[v.size()]));
                                if (output != null)
                                    output.addElement(b);
                                g.setBracket(b);
                                // Moves to the group's last line, and the loop's own increment
                                // then reaches the line after it; for five grouped lines, i moves
                                // forward four.
                                i = i + v.size() - 1;
                            }
                        } else
                            throw new IllegalFormatException("Format error in BRACKET Block.");
                }
            }
        } catch (IllegalFormatException e) {
			e.printStackTrace();
			System.out.println(line);
			System.out.println(e);
			throw e;
		} catch (Exception e) {
			// Other exceptions, such as a malformed colour, are reported as a format error too.
			e.printStackTrace();
			System.out.println(line);
			System.out.println(e);
			throw new IllegalFormatException("Format error: " + e);
		}
		// With the constructor that leaves output null, only the units count.
		if (g.getUnitNum() + (output == null ? 0 : output.size()) == 0) {
			throw new IllegalFormatException("No GLYCAN element exists.");
		}
		return g;
	}

	/**
	 * args holds the grouped lines: three lines of bracket geometry and label, then any ORIGINAL
	 * and REPEAT lines. Fewer than three elements throw ArrayIndexOutOfBoundsException, which
	 * interpretGlycan reports as a format error.
	 */
	private Bracket readBracket(Glycan g, String[] args)
		throws IllegalFormatException {
		Bracket b = new Bracket();
		b.setReaction(null);

		//for first line
		if (args[0].length() < 13)
			throw new IllegalFormatException("Format error in BRACKET Block.");
		// Fields start at column 12: the bracket number, then four numbers for the first bracket
		// line, then an optional colour.
		StringTokenizer st = new StringTokenizer(args[0].substring(12));
		String svalue = st.nextToken();
		String bracketNo = svalue;
		// A bracket number starting with "-" marks the bracket selected; the number, minus sign
		// included, must still match the next two lines exactly.
		if (svalue.startsWith("-")) {
			b.select();
		}
		try {

			svalue = st.nextToken();
			b.b1x1 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b1y1 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b1x2 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b1y2 = new Double(svalue.trim());
			if (st.hasMoreTokens()) {
				svalue = st.nextToken();
				// A colour token is "#" and six hex digits. A shorter one makes substring throw
				// StringIndexOutOfBoundsException, which this catch does not handle, and a token
				// without "#" is ignored.
				if (svalue.startsWith("#"))
					b.col1 =
						new Color(Integer.valueOf(svalue.substring(1, 7), 16).intValue());
			}
		} catch (NumberFormatException e) {
			System.out.println(args[0]);
			throw new IllegalFormatException("Format error in BRACKET Block.");
		}

		//for 2nd line
		if (args[1].length() < 13)
			throw new IllegalFormatException("Format error in BRACKET Block.");
		st = new StringTokenizer(args[1].substring(12));
		svalue = st.nextToken();
		// Each of the three lines must carry the same bracket number.
		if (!bracketNo.equals(svalue)) throw new IllegalFormatException("Format error in BRACKET Block.");
		try {
			svalue = st.nextToken();
			b.b2x1 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b2y1 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b2x2 = new Double(svalue.trim());
			svalue = st.nextToken();
			b.b2y2 = new Double(svalue.trim());
			if (st.hasMoreTokens()) {
				svalue = st.nextToken();
				if (svalue.startsWith("#"))
					b.col2 =
						new Color(Integer.valueOf(svalue.substring(1, 7), 16).intValue());
			}
		} catch (NumberFormatException e) {
			System.out.println(args[1]);
			throw new IllegalFormatException("Format error in BRACKET Block.");
		}

		//for 3rd line
		if (args[2].length() < 13)
			throw new IllegalFormatException("Format error in BRACKET Block.");
		StringTokenizer st2 = new StringTokenizer(args[2].substring(12));
		svalue = st2.nextToken();
		if (!bracketNo.equals(svalue)) throw new IllegalFormatException("Format error in BRACKET Block.");
		try {
			svalue = st2.nextToken();
			// The third line has no coordinates, only the label and an optional colour stored in
			// col0.
			b.setLabel(svalue);
			if (st2.hasMoreTokens()) {
				svalue = st2.nextToken();
				if (svalue.startsWith("#"))
					b.col0 =
						new Color(Integer.valueOf(svalue.substring(1, 7), 16).intValue());
			}
		} catch (NumberFormatException e) {
			System.out.println(args[2]);
			throw new IllegalFormatException("Format error in BRACKET Block.");
		}

		//for other changeset line
		if (args.length > 3) {
			int j;
			// Lines before the first one containing REPEAT are ORIGINAL lines; with none, all are.
			for (j = 3; j < args.length && args[j].indexOf("REPEAT") == -1; j++) {
				// Cutting 11 characters and then three more starts reading at column 14, past a
				// one-character bracket number and its space; "  ORIGINAL  1 5   2" leaves "5
				// 2".
				String str = args[j].substring(11);
				str = str.substring(1);
				str = str.substring(1);
				str = str.substring(1);
				// Fields are read three characters wide at a stride of four, so "5   2" gives unit
				// 5 here and then the short remainder "2" is read after the loop.
				while (str.length() > 2) {
					String s = str.substring(0, 3);
					svalue = s.trim();
					try {
						// An exception here, such as from a field that is not a number, is printed
						// and the field skipped; the contains check keeps each unit once.
						Unit u = g.getUnit(Integer.valueOf(svalue));
						if (!unitSPA.contains(u))
							unitSPA.addElement(u);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (str.length() > 3)
						str = str.substring(4);
					else
						str = "";
				}
				if (str.trim().length() > 0) {
					svalue = str.trim();
					try {
						Unit u = g.getUnit(Integer.valueOf(svalue));
						if (!unitSPA.contains(u))
							unitSPA.addElement(u);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The REPEAT line and every line after it in the group fill unitSAL in the same way;
			// the test's line "1 5   2   7   3   6   4" yields units 5, 2, 7, 3, 6 and 4.
			for (; j < args.length; j++) {
				String str = args[j].substring(11);
				str = str.substring(1);
				str = str.substring(1);
				str = str.substring(1);
				while (str.length() > 2) {
					String s = str.substring(0, 3);
					svalue = s.trim();
					try {
						Unit u = g.getUnit(Integer.valueOf(svalue));
						if (!unitSAL.contains(u))
							unitSAL.addElement(u);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (str.length() > 3)
						str = str.substring(4);
					else
						str = "";
				}
				if (str.trim().length() > 0) {
					svalue = str.trim();
					try {
						Unit u = g.getUnit(Integer.valueOf(svalue));
						if (!unitSAL.contains(u))
							unitSAL.addElement(u);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return b;
	}

	public boolean isShrinkFlag() {
		return shrinkFlag;
	}
	public void setShrinkFlag(boolean shrinkFlag) {
		this.shrinkFlag = shrinkFlag;
	}
}
