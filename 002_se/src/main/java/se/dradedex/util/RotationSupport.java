package se.dradedex.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Turns images upright as the Exif orientation tag of their file tells.
 * Orientations are "normal" or the clockwise turn in degrees that makes the image upright:
 * "90", "180" or "270".
 */
public class RotationSupport {
  /**
   * Reads the orientation of a JPEG file
   * @return "normal" when the file has no or a plain orientation tag, else "90", "180" or "270"
   * @throws IOException if the file can't be read as a JPEG
   */
  public static String getOrientationAsString(File file) throws IOException {
    try {
      Directory exif = JpegMetadataReader.readMetadata(file).getDirectory(ExifDirectory.class);
      if(exif.containsTag(ExifDirectory.TAG_ORIENTATION)) {
        // Exif 3, 6 and 8 are the plain turns. Value 1 and the mirrored values 2, 4, 5 and 7 give
        // "normal".
        switch(exif.getInt(ExifDirectory.TAG_ORIENTATION)) {
          case 3: return "180";
          case 6: return "90";
          case 8: return "270";
        }
      }
      return "normal";
    }
    catch(JpegProcessingException ex) {
      // Library errors become IOException with only the message kept, so callers catch one type.
      throw new IOException(ex.getMessage());
    }
    catch(MetadataException ex) {
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Turns an image upright
   * @param orientation as from getOrientationAsString; null, "normal" or unknown values leave
   *  the image as it is
   * @return the turned image, or the given one when no turn is needed
   */
  public static BufferedImage adjustOrientation(BufferedImage img, String orientation) {
    int degrees;
    if("90".equals(orientation)) degrees = 90;
    else if("180".equals(orientation)) degrees = 180;
    else if("270".equals(orientation)) degrees = 270;
    else return img;
    int w = img.getWidth(), h = img.getHeight();
    // Quarter turns swap the sides, so 400x300 turned by 90 degrees becomes 300x400.
    boolean swap = degrees != 180;
    BufferedImage result = new BufferedImage(swap ? h : w, swap ? w : h,
      img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    AffineTransform at = new AffineTransform();
    // Applied last step first: move the source centre to the origin, turn, then move it to the
    // result's centre. For 400x300 at 90 degrees, the centre (200,150) lands at (150,200).
    at.translate(result.getWidth() / 2.0, result.getHeight() / 2.0);
    at.rotate(Math.toRadians(degrees));
    at.translate(-w / 2.0, -h / 2.0);
    Graphics2D g = result.createGraphics();
    g.drawImage(img, at, null);
    g.dispose();
    return result;
  }
}
