package se.dradedex.jalbum;

import java.io.File;
import java.util.EventListener;

/**
 * Receives the progress and errors of album generation.
 */
public interface AlbumBeanListener extends EventListener {
	void imageProcessingStarted(AlbumBeanEvent e);

	void imageProcessingFinished(AlbumBeanEvent e);

	/** An error occured while processing file f; generation goes on. */
	void errorOccured(Throwable t, File f);
}
