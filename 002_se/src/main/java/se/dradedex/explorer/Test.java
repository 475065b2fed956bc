/*
 * Entry point whose main only creates an instance of this class.
 */
package se.dradedex.explorer;

public class Test {
	public static void main(String[] args) {
		new Test();
	}
}
