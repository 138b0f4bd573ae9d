/*
 * Defines the contract for writing a chemical container out in some form.
 */
package keg.glycan.io;

import keg.common.exception.UnmatchedChemConteiner;
import keg.glycan.ChemConteiner;

public interface ChemObjectDescriptor {
    void describe(ChemConteiner chemConteiner) throws UnmatchedChemConteiner;
}
