package se.dradedex.jalbum;

import java.io.File;
import java.util.EventObject;

/**
 * Progress of album generation. A listener may abort the processing.
 */
public class AlbumBeanEvent extends EventObject {
	public File dir;
	public String relPath;
	public String msg;
	public int imageNum;
	public int imageSum;
	public int processedFiles;
	public int totalFiles;
	private boolean aborted;

	public AlbumBeanEvent(Object source, File dir, String relPath, String msg, int imageNum,
			int imageSum, int processedFiles, int totalFiles) {
		super(source);
		this.dir = dir;
		this.relPath = relPath;
		this.msg = msg;
		this.imageNum = imageNum;
		this.imageSum = imageSum;
		this.processedFiles = processedFiles;
		this.totalFiles = totalFiles;
	}

	/** Ask the engine to stop; it throws OperationAbortedException. */
	public void abortProcessing() {
		// This only sets a flag; nothing stops until the engine reads isAborted.
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}
}
