package se.dradedex.jalbum;

import java.awt.Dimension;
import java.util.Map;

/**
 * A filter that changes the size of the images it filters, so that the engine can predict it.
 */
public interface ModifiesSize {
	/**
	 * Returns the size that filtering an image of the given size gives, for the same vars.
	 */
	Dimension getModifiedSize(Dimension size, Map vars);
}
