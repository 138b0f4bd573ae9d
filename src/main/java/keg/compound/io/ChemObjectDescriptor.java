package keg.compound.io;

import keg.common.exception.UnmatchedChemConteiner;
import keg.compound.ChemConteiner;

/**
 * This class defines an interface to describe a ChemObject to String.
 */
public interface ChemObjectDescriptor {

	/**
	 * Output goes wherever the implementation keeps it; a container type it does not support
	 * raises UnmatchedChemConteiner.
	 */
	public abstract void describe(ChemConteiner conteiner) throws UnmatchedChemConteiner;
}
