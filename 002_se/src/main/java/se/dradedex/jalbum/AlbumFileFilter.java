package se.dradedex.jalbum;

import java.io.File;

/**
 * The files and folders an album is made of. Folders only when an output directory is given,
 * never the output directory itself nor, when the album goes into the image folders, the
 * album's own thumbs, slides and resource folders. Files must match the bean's include pattern,
 * if it has one.
 */
public class AlbumFileFilter extends MediaOrDirectoryFileFilter {
	private AlbumBean bean;

	public AlbumFileFilter(AlbumBean bean, File outputDir, String ignorePattern) {
		super(outputDir != null ? outputDir.getAbsoluteFile() : null, ignorePattern);
		this.bean = bean;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			// Without an output directory no folder is taken, so only files are.
			if (outputDir == null)
				return false;
			String name = f.getName();
			// These folders are skipped by name, and only when the album goes into the image
			// folders.
			if (bean.isSameDirectory()
					&& (name.equals(bean.getThumbnailDirectory()) || name.equals(bean.getSlideDirectory())
							|| name.equals(bean.getResourceDirectory()) || name.equals(AlbumBean.GIFS_DIR)))
				return false;
		} else if (bean.getIncludePattern().length() > 0 && !f.getName().matches(bean.getIncludePattern())) {
			return false;
		}
		// Whatever passes here still goes through the checks of MediaOrDirectoryFileFilter.
		return super.accept(f);
	}
}
