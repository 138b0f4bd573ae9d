package keg.glycan.io;

import java.util.Vector;

import junit.framework.TestCase;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.glycan.Glycan;

public class GlycanInterpreterTest extends TestCase {
		/**
		 * Nine nodes with one bracket, where unit 5 is in both ORIGINAL and REPEAT.
		 */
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
				v.addElement("BRACKET     1  -5.0   3.0  -5.0  -3.0");
				v.addElement("            1  15.0  -3.0  15.0   3.0");
				v.addElement("            1 3");
				v.addElement("  ORIGINAL  1 5   2");
				v.addElement("  REPEAT    1 5   2   7   3   6   4");
				v.addElement("///");
				
				// A non-null output is needed because the BRACKET block has ORIGINAL and REPEAT
				// lines.
				GlycanInterpreter gi = new GlycanInterpreter(v, new Vector());
				try{
						gi.interpret(new Glycan());
				}catch(UnmatchedChemConteiner e){
						e.printStackTrace();
				}catch(IllegalFormatException e){
						e.printStackTrace();
				}
				// ORIGINAL "5 2" gives two units.
				assertEquals(2, gi.unitSPA.size());
				// REPEAT "5 2 7 3 6 4" gives six distinct units; shrinking then deletes 3, 4, 6
				// and 7.
				assertEquals(6, gi.unitSAL.size());
		}
}
