/*
 * Parsing contract: the passed container selects the target type, the result comes back as a
 * container, and a mismatched type or malformed input throws.
 */
package keg.compound.io;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.ChemConteiner;

public interface ChemObjectInterpreter {

	/** try to interpret out the container. */
	public abstract ChemConteiner interpret(ChemConteiner co) throws UnmatchedChemConteiner, IllegalFormatException;

}
