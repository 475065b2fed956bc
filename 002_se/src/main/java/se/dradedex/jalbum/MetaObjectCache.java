package se.dradedex.jalbum;

import java.io.File;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;

/**
 * The metadata of an image as a map of tag descriptions ($meta in templates), keyed as in
 * AlbumBean.getMetaObjectContent. The file is read only when the map is first used.
 */
public class MetaObjectCache extends AbstractMap {
	private File file;
	private Metadata metadata;
	private Map content;

	/**
	 * @param metadata the file's metadata if already read, or null to read it when needed
	 */
	public MetaObjectCache(File file, Metadata metadata) {
		this.file = file;
		this.metadata = metadata;
	}

	/**
	 * Synchronized so that concurrent first use reads the file only once.
	 */
	private synchronized Map getContent() {
		if (content == null) {
			try {
				if (metadata == null)
					metadata = JpegMetadataReader.readMetadata(file);
				content = AlbumBean.getMetaObjectContent(metadata);
			} catch (Exception ex) {
				System.err.println(file + ": " + ex);
				content = new HashMap();
			}
			// After conversion only the map is kept, not the metadata.
			metadata = null;
		}
		return content;
	}

	/**
	 * AbstractMap builds size(), containsKey() and the rest on entrySet(), so each of them
	 * triggers the read.
	 */
	public Set entrySet() {
		return getContent().entrySet();
	}

	public Object get(Object key) {
		return getContent().get(key);
	}

	public String toString() {
		// Does not read the file.
		return "MetaObjectCache of " + file.getName();
	}
}
