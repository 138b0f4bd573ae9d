/*
 * Checked exception that carries only a message, passed to Exception.
 */
package keg.common.exception;

public class IllegalFormatException extends Exception {
	public IllegalFormatException(String msg) {
		super(msg);
	}
}
