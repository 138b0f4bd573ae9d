/*
 * Accepts input lines but reads none of them: interpret rejects every container by throwing
 * UnmatchedChemConteiner, and interpretMolecules returns a new empty Vector.
 */
package keg.compound.io;

import java.util.Vector;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.ChemConteiner;

public class MDLRDInterpreter implements ChemObjectInterpreter {
    Vector input;

    public MDLRDInterpreter(Vector in) {
	this.input = in;
    }

    public ChemConteiner interpret(ChemConteiner con) throws UnmatchedChemConteiner, IllegalFormatException {
	throw new UnmatchedChemConteiner("SDfile is supported only Group.");	
    }
    
    private Vector interpretMolecules(){
	return new Vector();
    }
}
