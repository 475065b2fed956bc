package se.dradedex.jalbum;

/**
 * The user aborted the running operation. Unchecked, since scripts and template evaluation
 * throw it too.
 */
public class OperationAbortedException extends RuntimeException {
	/**
	 * No message is given, so callers tell an abort apart by its type.
	 */
	public OperationAbortedException() {
		super();
	}
}
