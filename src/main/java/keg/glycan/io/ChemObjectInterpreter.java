/*
 * Defines the contract for turning one chemical container into another, rejecting unsuitable or
 * malformed input.
 */
package keg.glycan.io;

import keg.common.exception.IllegalFormatException;
import keg.common.exception.UnmatchedChemConteiner;
import keg.glycan.ChemConteiner;

public interface ChemObjectInterpreter {
    ChemConteiner interpret(ChemConteiner chemConteiner) throws UnmatchedChemConteiner, IllegalFormatException;
}
