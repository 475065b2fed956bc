import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import se.dradedex.jalbum.JAFilter;

/**
 * Draws a small logo image (e.g. the folder or movie sign) into the lower left corner of an image.
 */
public class LogoFilter implements JAFilter {
	private String src;
	private BufferedImage logo;

	public String getName() {
		return "Logo filter";
	}

	public String getDescription() {
		return "Draws a logo image into the lower left corner";
	}

	/** The URL of the logo image. */
	public void setSrc(String src) {
		// The cached logo is kept while the URL stays the same.
		if (!src.equals(this.src))
			logo = null;
		this.src = src;
	}

	public BufferedImage filter(BufferedImage img, Map vars) {
		if (src == null)
			return img;
		try {
			// Loaded once on first use; a failure is printed and the image returned unchanged.
			if (logo == null)
				logo = ImageIO.read(new URL(src));
		} catch (IOException ex) {
			System.err.println("Logo " + src + ": " + ex);
		}
		if (logo == null)
			return img;
		// The result has no alpha, whatever the input had.
		BufferedImage result = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(img, 0, 0, null);
		// Bottom-aligned at the left edge: a 20-pixel-high logo on a 100-pixel-high image starts
		// at y 80.
		g.drawImage(logo, 0, img.getHeight() - logo.getHeight(), null);
		g.dispose();
		return result;
	}
}
