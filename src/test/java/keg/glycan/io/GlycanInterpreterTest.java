/*
 * Checks GlycanInterpreter on in-memory line vectors. One test reads a hand-built entry and
 * inspects the unit lists that readBracket fills. The other reads sample text from
 * GlycanFormatsTest as a Reaction and as a Glycan, and expects a malformed bracket colour to be
 * rejected.
 */
package keg.glycan.io;

import java.util.Vector;

import junit.framework.TestCase;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.glycan.Glycan;
import keg.glycan.Reaction;

public class GlycanInterpreterTest extends TestCase {
		public void test_BRACKETLINE(){
				Vector v = new Vector();
				v.addElement("ENTRY");
				v.addElement("NODE        9");
				v.addElement("            1   *          20     0");
				v.addElement("            2   GlcNAc     10     0");
				v.addElement("            3   GlcNAc     10     0");
				v.addElement("            4   GlcNAc     10     0");
				v.addElement("            5   GlcA        0     0");
				v.addElement("            6   GlcA        0     0");
				v.addElement("            7   GlcA        0     0");
				v.addElement("            8   Gal       -10     0");
				v.addElement("            9   *         -20     0");
				v.addElement("EDGE        0");
				// The third bracket line "            1 3" is 15 characters long, so the group is
				// read through readBracket.
				v.addElement("BRACKET     1  -5.0   3.0  -5.0  -3.0");
				v.addElement("            1  15.0  -3.0  15.0   3.0");
				v.addElement("            1 3");
				v.addElement("  ORIGINAL  1 5   2");
				v.addElement("  REPEAT    1 5   2   7   3   6   4");
				v.addElement("///");
				
				// The output Vector collects the bracket read.
				GlycanInterpreter gi = new GlycanInterpreter(v, new Vector());
				try{
						gi.interpret(new Glycan());
				}catch(UnmatchedChemConteiner e){
						e.printStackTrace();
				}catch(IllegalFormatException e){
						e.printStackTrace();
				}
				// Both lists are read from column 14 on: the ORIGINAL line gives units 5 and 2,
				// and the REPEAT line gives units 5, 2, 7, 3, 6 and 4.
				assertEquals(2, gi.unitSPA.size());
				assertEquals(6, gi.unitSAL.size());
		}

		/** A bracket group with an ORIGINAL line and no REPEAT line, and a bad bracket colour. */
		public void testBracketBlocks() throws Exception {
				// Inserts an ORIGINAL line after the line ending in "1  n", so its listed units go
				// to unitSPA.
				String kcf = GlycanFormatsTest.REPEAT.replace("1  n\n", "1  n\n  ORIGINAL  1   2\n");
				Reaction r = (Reaction) new GlycanInterpreter(GlycanFormatsTest.lines(kcf)).interpret(new Reaction());
				assertEquals(4, ((Glycan) r.getObject(0)).getUnitNum());
				// the one-argument interpreter reads a single glycan
				Glycan g = (Glycan) new GlycanInterpreter(GlycanFormatsTest.lines(kcf)).interpret(new Glycan());
				assertEquals(4, g.getUnitNum());
				assertEquals(3, g.getConnectionNum());
				try {
						// Appending "#12" gives a colour token too short for substring(1, 7), and
						// the resulting exception surfaces as IllegalFormatException.
						new GlycanInterpreter(GlycanFormatsTest.lines(kcf.replace("  3.0\n", "  3.0 #12\n"))).interpret(new Reaction());
						fail();
				} catch (IllegalFormatException e) {
						// a malformed colour is a format error
				}
		}
}
