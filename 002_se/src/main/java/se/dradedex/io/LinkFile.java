package se.dradedex.io;

import java.io.File;

/**
 * An entry of a folder that stands for a file somewhere else. Its existence, kind, date and size
 * are those of the file it links to.
 */
public class LinkFile extends File {
	/**
	 * getName and getPath stay those of the entry; only the methods below go to the target.
	 */
	private File link;

	public LinkFile(File parent, String name, File link) {
		super(parent, name);
		this.link = link;
	}

	/** The file this entry links to. */
	public File getLink() {
		return link;
	}

	public boolean exists() {
		return link.exists();
	}

	public boolean isDirectory() {
		return link.isDirectory();
	}

	public boolean isFile() {
		return link.isFile();
	}

	public long lastModified() {
		return link.lastModified();
	}

	public long length() {
		return link.length();
	}
}
