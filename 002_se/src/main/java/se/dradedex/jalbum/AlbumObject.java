package se.dradedex.jalbum;

import java.io.File;

import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;

/**
 * A file or folder of an album, as the engine and the explorer see it.
 */
public class AlbumObject {
	private AlbumBean engine;
	private File file;
	private AlbumObject parent;
	private String ordering;
	private File iconFile;
	/**
	 * iconKnown tells "not looked up yet" apart from "looked up, none found", since iconFile is
	 * null in both cases.
	 */
	private boolean iconKnown;

	AlbumObject(AlbumBean engine, File file, AlbumObject parent) {
		this.engine = engine;
		this.file = file;
		this.parent = parent;
	}

	/** The file; a LinkFile for an entry that stands for a file elsewhere. */
	public File getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
	}

	public AlbumObject getParent() {
		return parent;
	}

	/** The ordering of a folder's contents, e.g. "custom"; null if not set. */
	public String getOrdering() {
		return ordering;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	/** Forget what was found out about the file, so it is looked up again. */
	public void invalidate() {
		iconKnown = false;
		iconFile = null;
	}

	/**
	 * The image that stands for this object on index pages: for a folder its folder icon
	 * (meta.properties or the first image), for a file its .THM file; null if there is none.
	 */
	public File getRepresentingIconFile() {
		if (!iconKnown) {
			// A LinkFile is followed to its link, so the icon is looked up where the real file or
			// folder lives.
			File f = file instanceof LinkFile ? ((LinkFile) file).getLink() : file;
			if (f.isDirectory()) {
				iconFile = engine.getFolderThumbnailFile(f);
			} else {
				File thm = new File(f.getParentFile(), IO.baseName(f.getName()) + ".THM");
				iconFile = thm.exists() ? thm : null;
			}
			// The result is kept until invalidate(), even when it is null.
			iconKnown = true;
		}
		return iconFile;
	}
}
