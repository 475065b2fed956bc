package se.dradedex.jalbum;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter the engine applies at one stage of image processing.
 */
public interface JAFilter {
	/**
	 * A filter that also implements ModifiesSize lets the engine predict its output size.
	 */
	String getName();

	String getDescription();

	/** Returns the filtered image; vars are the current file's variables. */
	BufferedImage filter(BufferedImage bi, Map vars);
}
