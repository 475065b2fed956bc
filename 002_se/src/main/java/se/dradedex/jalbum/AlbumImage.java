package se.dradedex.jalbum;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * An image on its way through filters and scaling, for plugins and skin helpers that make
 * images of their own with the album's settings.
 */
public class AlbumImage {
	private BufferedImage image;
	private AlbumBean engine;

	/**
	 * Loads an image file that ImageIO can read (JPEG, PNG, GIF, ...).
	 */
	public AlbumImage(File file, AlbumBean engine) throws IOException {
		BufferedImage bi = ImageIO.read(file);
		// ImageIO.read returns null when no reader takes the file.
		if (bi == null)
			throw new IOException("Unsupported image file: " + file);
		this.image = bi;
		this.engine = engine;
	}

	public AlbumImage(BufferedImage image, AlbumBean engine) {
		this.image = image;
		this.engine = engine;
	}

	public BufferedImage getImage() {
		return image;
	}

	public AlbumImage applyFilter(JAFilter filter, Map vars) {
		// Each step returns a new AlbumImage with the same engine.
		return new AlbumImage(filter.filter(image, vars), engine);
	}

	/**
	 * Scales to fit the album's thumbnail box with the engine's thumbnail scaling.
	 */
	public AlbumImage scaleToThumbnail() {
		// highQualityThumbs always uses SCALE_SMOOTH instead of the engine's scaling method.
		return new AlbumImage(engine.scaleToFit(image, engine.thumbDim,
				engine.highQualityThumbs ? AlbumBean.SCALE_SMOOTH : engine.getScalingMethod()), engine);
	}

	/**
	 * Writes the image as a JPEG file of the given quality (0-100).
	 */
	public void saveJPEG(File file, int qualityPercent) throws IOException {
		BufferedImage bi = image;
		// The JPEG writer is given an image without alpha; the copy starts all zero, so
		// transparent areas turn black.
		if (bi.getType() != BufferedImage.TYPE_INT_RGB) {
			bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality 0-100 becomes the writer's 0.0-1.0, so 85 gives 0.85.
		param.setCompressionQuality(qualityPercent / 100f);
		// Deletes first, so an older and longer file leaves no trailing bytes behind.
		file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			writer.write(null, new IIOImage(bi, null, null), param);
		} finally {
			// The stream is closed and the writer disposed even when writing fails.
			out.close();
			writer.dispose();
		}
	}
}
