package se.dradedex.util;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * Class containing static file filter methods, and utilities for image load/store
 */
public class FileFilters {
  private static Set basicTypes = new HashSet();
  private static Set extendedTypes;

  static {
    basicTypes.add("jpg");
    basicTypes.add("jpeg");
    basicTypes.add("gif");
    basicTypes.add("png");
  }

  /**
   * Gets the extension of a file name in lower case
   * @param f the file
   * @return the extension of the file, or an empty string if no extension exists
   */
  public static String getExtensionOf(File f) {
    String name = f.getName();
    int dotIndex = name.lastIndexOf('.');
    // Without a dot this yields an empty string: "photo" has length 5, so substring(5) is "".
    if(dotIndex == -1)
      dotIndex = name.length()-1;
    // Lower-cased, so "PIC.JPG" gives "jpg".
    return name.substring(dotIndex+1).toLowerCase();
  }

  public static boolean isFileSupported(File file) {
    if(extendedTypes == null) {
      extendedTypes = new HashSet();
      Set allTypes = new HashSet(basicTypes);
      allTypes.addAll(extendedTypes);
    }
    // Directories never count as supported, even with an image extension.
    if(file.isDirectory()) return false;
    String extension = getExtensionOf(file);
    return basicTypes.contains(extension) || extendedTypes.contains(extension);
  }

  /**
   * Tells if the file is a media file
   * @param file the file
   * @return true if the file is a media file
   */
  public static boolean isMediaFile(File file) {
    String ext = FileFilters.getExtensionOf(file);
    if(ext.equals("avi") ||
       ext.equals("mpg") ||
       ext.equals("mpeg") ||
       ext.equals("mp3") ||
       ext.equals("mov") ||
       ext.equals("wmv") ||
       ext.equals("asf") ||
       ext.equals("ram") ||
       ext.equals("rm") ||
       ext.equals("qt")) return true;
    return false;
  }

  /**
   * Loads an image file
   * @param file image file to load
   * @return the image together with any parameters of the image file
   * @throws java.io.IOException
   * @throws com.sun.image.codec.jpeg.ImageFormatException
   */
  public static ImageAndParam loadImage(File file)
		throws IOException, ImageFormatException {
    // All basic types go to the JPEG decoder first; GIF and PNG files fail there and are loaded
    // through ImageIcon below.
    if(basicTypes.contains(getExtensionOf(file))) {
      JPEGDecodeParam p = null;
      BufferedInputStream in = null;
      try {
	in = new BufferedInputStream(new FileInputStream(file));
	JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
	BufferedImage img = decoder.decodeAsBufferedImage();
	p = decoder.getJPEGDecodeParam();
	in.close();
	in = null;
	// Only the encoded color ids 3 and 2 are accepted
	if(p.getEncodedColorID() != 3 &&
	   p.getEncodedColorID() != 2)
	  throw new ImageFormatException("Image must be stored in RGB color model");
	return new ImageAndParam(img, p);
      }
      catch(Exception ex) {
	ImageIcon tmp = new ImageIcon(file.getAbsolutePath());
	return new ImageAndParam(tmp.getImage(), p);
      }
      finally {
	// Closes the stream when decoding threw before it was closed above.
	if(in != null) in.close();
      }
    }
    else
      throw new ImageFormatException("Unsupported file format");
  }

  /**
   * Saves an image as a JPEG
   * @param img the image to save
   * @param file the file to save the image in
   * @param qualityPercent quality in percent
   * @throws java.io.IOException
   * @throws com.sun.image.codec.jpeg.ImageFormatException
   */
  public static void saveJPEG(BufferedImage img, File file, int qualityPercent)
		throws IOException, ImageFormatException {
    FileOutputStream out = new FileOutputStream(file);

    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);

    JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(img);
    // Percent becomes the 0..1 scale: 75 gives 0.75.
    param.setQuality(((float) qualityPercent / 100.0f), true);

    encoder.encode(img, param);
    out.close();
  }
}
