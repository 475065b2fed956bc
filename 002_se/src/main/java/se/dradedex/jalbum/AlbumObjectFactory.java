/*
 * Creates AlbumObjects bound to one engine; the one-argument form makes a root object, whose
 * parent is null.
 */
package se.dradedex.jalbum;

import java.io.File;

/**
 * Makes the AlbumObjects of an engine.
 */
public class AlbumObjectFactory {
	private AlbumBean engine;

	public AlbumObjectFactory(AlbumBean engine) {
		this.engine = engine;
	}

	public AlbumObject createInstance(File file) {
		return createInstance(file, null);
	}

	public AlbumObject createInstance(File file, AlbumObject parent) {
		return new AlbumObject(engine, file, parent);
	}
}
