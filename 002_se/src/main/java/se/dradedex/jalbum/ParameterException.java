package se.dradedex.jalbum;

/**
 * An album setting has an invalid or missing value.
 */
public class ParameterException extends Exception {
	/**
	 * Checked, so every caller must handle or declare it.
	 */
	public ParameterException(String msg) {
		super(msg);
	}
}
