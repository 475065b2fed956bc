package se.dradedex.jalbum.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import se.dradedex.jalbum.AlbumBean;

/**
 * Scales images by one of the engine's scaling methods: ScaleFast (nearest neighbour),
 * ScaleMedium (bilinear) or ScaleSmooth (bilinear in steps of at most one half).
 */
public class ImageScaler {
	/**
	 * A RenderingHints interpolation value.
	 */
	private Object interpolation;
	private boolean inSteps;

	private ImageScaler(Object interpolation, boolean inSteps) {
		this.interpolation = interpolation;
		this.inSteps = inSteps;
	}

	/** The scaler for a method name; unknown names give ScaleMedium. */
	public static ImageScaler getScaler(String method) {
		if (AlbumBean.SCALE_FAST.equals(method))
			return new ImageScaler(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, false);
		if (AlbumBean.SCALE_SMOOTH.equals(method))
			return new ImageScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, true);
		return new ImageScaler(RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
	}

	/** Returns the image scaled to width x height as an RGB image. */
	public BufferedImage scale(Image image, int width, int height) {
		Image current = image;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		do {
			// In steps, each pass halves the size but never goes below the target. For example,
			// 1000 wide to 240 goes 500, 250, 240. Enlarging always takes one pass.
			w = inSteps ? Math.max(width, w / 2) : width;
			h = inSteps ? Math.max(height, h / 2) : height;
			// TYPE_INT_RGB drops any alpha channel.
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
			g.drawImage(current, 0, 0, w, h, null);
			g.dispose();
			current = bi;
		} while (w != width || h != height);
		return (BufferedImage) current;
	}
}
