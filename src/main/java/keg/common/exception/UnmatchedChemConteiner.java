/*
 * Checked exception that carries only a message, passed to Exception.
 */
package keg.common.exception;

public class UnmatchedChemConteiner extends Exception {
	public UnmatchedChemConteiner(String msg) {
		super(msg);
	}
}
