import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.StringTokenizer;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.JAFilter;
import se.dradedex.jalbum.ModifiesSize;

/**
 * A filter that makes all images the same fixed shape and size by cropping them
 * if needed. It does use information from the AlbumBean to check what size the
 * images should have.
 */
public class FixedShapeFilter implements JAFilter, ModifiesSize {

	/*
	 * @see se.dradedex.jalbum.JAFilter#getName()
	 */
	public String getName() {
		return "Fixed shape filter";
	}

	/*
	 * @see se.dradedex.jalbum.JAFilter#getDescription()
	 */
	public String getDescription() {
		return "Makes all images the same fixed shape set by the user interface by cropping them if needed";
	}

	/*
	 * @see se.dradedex.jalbum.JAFilter#filter(java.awt.image.BufferedImage,
	 * java.util.Map)
	 */
	public BufferedImage filter(BufferedImage img, Map params) {
		// Get the real size
		Dimension size = new Dimension(img.getWidth(), img.getHeight());

		// Get the goal fixed size depending on the stage
		AlbumBean bean = (AlbumBean) params.get("engine");
		// A missing stage counts as 4, so the thumbnail size applies. Lower stages use the image
		// size.
		int stage = 4;
		if (params.get("stage") != null)
			stage = ((Integer) params.get("stage")).intValue();

		Dimension newSize;
		if (stage >= 4)
			newSize = parseSize(bean.getThumbSize());
		else
			newSize = parseSize(bean.getImageSize());

		// Check if we need to modify anything
		double ratio1 = (double) size.width / size.height;
		double ratio2 = (double) newSize.width / newSize.height;
		// Center-crops to the target aspect ratio without scaling. A 1000x500 image with a 4:3
		// target keeps 666x500, starting at x=167.
		if (ratio1 > ratio2) {
			// Crop left and right
			int newWidth = (int) (ratio2 * size.height);
			int dx = (size.width - newWidth) / 2;
			return img.getSubimage(dx, 0, newWidth, size.height);
		} else if (ratio1 < ratio2) {
			// Crop top and bottom
			int newHeight = (int) (size.width / ratio2);
			int dy = (size.height - newHeight) / 2;
			return img.getSubimage(0, dy, size.width, newHeight);
		} else {
			// Do not modify anything!
			return img;
		}
	}

	/**
	 * Expects "WxH" or "W H", case-insensitive. A malformed value throws.
	 */
	private Dimension parseSize(String str) {
		str = str.toLowerCase();
		StringTokenizer st = new StringTokenizer(str, "x ");
		int w = Integer.parseInt(st.nextToken());
		int h = Integer.parseInt(st.nextToken());
		return new Dimension(w, h);
	}

	/**
	 * Reports the size of the crop that filter makes of an image of the given size.
	 */
	public Dimension getModifiedSize(Dimension orig, Map params) {
		AlbumBean bean = (AlbumBean) params.get("engine");
		int stage = 4;
		if (params.get("stage") != null)
			stage = ((Integer) params.get("stage")).intValue();
		Dimension newSize = parseSize(stage >= 4 ? bean.getThumbSize() : bean.getImageSize());
		double ratio1 = (double) orig.width / orig.height;
		double ratio2 = (double) newSize.width / newSize.height;
		if (ratio1 > ratio2)
			return new Dimension((int) (ratio2 * orig.height), orig.height);
		else if (ratio1 < ratio2)
			return new Dimension(orig.width, (int) (orig.width / ratio2));
		return orig;
	}
}
