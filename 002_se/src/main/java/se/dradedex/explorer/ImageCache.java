package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import se.dradedex.io.LinkFile;
import se.dradedex.jalbum.AlbumObject;

/**
 * Holds the images of the last few album objects, scaled to fit the given bounds. The least
 * recently used image is dropped when more than size images are held. preload reads an image on
 * a background thread, so it is ready when the slide show steps to it.
 */
public class ImageCache {
  private final Dimension bounds;
  private final Map images;
  private Thread loader;

  public ImageCache(final int size, Dimension bounds) {
    this.bounds = bounds;
    // Access order makes get move an entry to the end, so the eldest entry is the least recently
    // used one. It is dropped after a put that goes over size.
    images = new LinkedHashMap(size, 0.75f, true) {
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > size;
      }
    };
  }

  /**
   * The cached image of the object, read and scaled first if it is not held.
   */
  public synchronized Image getImage(AlbumObject ao) throws IOException {
    // The lock guards the map against the preload thread; even get reorders an access-order map.
    Image image = (Image) images.get(ao);
    if (image == null) {
      // The read runs under the lock, so a caller waits for a running preload instead of reading
      // the file twice.
      image = loadScaled(ao.getFile(), bounds);
      images.put(ao, image);
    }
    return image;
  }

  /**
   * Reads the object's image on a background thread. A failure is only printed; getImage reports
   * it again when the image is asked for.
   */
  public void preload(final AlbumObject ao) {
    // Only the latest loader is held, so dispose interrupts only that one.
    loader = new Thread("ImageCache preloader") {
      public void run() {
        try {
          getImage(ao);
        } catch (IOException ex) {
          ex.printStackTrace(System.err);
        }
      }
    };
    loader.setPriority(Thread.MIN_PRIORITY);
    loader.start();
  }

  /**
   * Drops all images. A running preload is interrupted.
   */
  public void dispose() {
    if (loader != null) {
      loader.interrupt();
    }
    synchronized (this) {
      images.clear();
    }
  }

  /**
   * Reads an image file (the target of a link) and scales it down to fit the bounds, keeping its
   * proportions. A smaller image is kept at its size.
   */
  static BufferedImage loadScaled(File file, Dimension bounds) throws IOException {
    if (file instanceof LinkFile) {
      file = ((LinkFile) file).getLink();
    }
    BufferedImage image = ImageIO.read(file);
    // ImageIO.read returns null when no reader takes the file.
    if (image == null) {
      throw new IOException("Not a readable image: " + file);
    }
    // The scale never goes above 1: 2000x1000 in bounds of 400x300 gives min(0.2, 0.3) = 0.2, that
    // is 400x200.
    double scale = Math.min(1.0, Math.min((double) bounds.width / image.getWidth(),
                                          (double) bounds.height / image.getHeight()));
    if (scale >= 1.0) {
      return image;
    }
    // A very thin image keeps at least one pixel on each side.
    int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
    // The scaled copy has alpha only when the source has it.
    BufferedImage scaled = new BufferedImage(w, h, image.getColorModel().hasAlpha()
        ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(image, 0, 0, w, h, null);
    g.dispose();
    return scaled;
  }
}
