package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.Config;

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
   * Tells if a file is shown with a type icon, from the program's icons folder, instead of an image
   * @param file the file
   * @return true for media files (see isMediaFile)
   */
  public static boolean hasIcon(File file) {
    return !file.isDirectory() && isMediaFile(file);
  }

  /**
   * Gets the type icon of a file
   * @param file a file for which hasIcon is true
   * @param bean the engine
   * @return the file "icons/&lt;extension&gt;.gif" of the program directory
   */
  public static File getIconFor(File file, AlbumBean bean) {
    return new File(new File(Config.getConfig().progDir, "icons"), getExtensionOf(file) + ".gif");
  }

  /**
   * Loads an image file
   * @param file image file to load
   * @return the image together with the metadata of the image file
   * @throws java.io.IOException if the file is not of a basic type
   */
  public static ImageAndParam loadImage(File file)
		throws IOException {
    // Basic types are read by ImageIO first; files that its readers reject are loaded through
    // ImageIcon below.
    if(basicTypes.contains(getExtensionOf(file))) {
      ImageInputStream in = null;
      try {
	in = ImageIO.createImageInputStream(file);
	ImageReader reader = ImageIO.getImageReaders(in).next();
	reader.setInput(in);
	BufferedImage img = reader.read(0);
	IIOMetadata p = reader.getImageMetadata(0);
	reader.dispose();
	return new ImageAndParam(img, p);
      }
      catch(Exception ex) {
	ImageIcon tmp = new ImageIcon(file.getAbsolutePath());
	return new ImageAndParam(tmp.getImage(), null);
      }
      finally {
	// Closes the stream whether decoding succeeded or threw.
	if(in != null) in.close();
      }
    }
    else
      throw new IOException("Unsupported file format");
  }

  /**
   * Loads an image file as the engine's settings say: with classic readers through the
   * AWT toolkit, else through ImageIO
   * @param file image file to load
   * @param bean the engine
   * @return the image
   * @throws java.io.IOException if the file can't be read as an image
   */
  public static BufferedImage loadImage(File file, AlbumBean bean)
		throws IOException {
    if(bean.isClassicReaders()) {
      Image tmp = new ImageIcon(file.getAbsolutePath()).getImage();
      if(tmp.getWidth(null) <= 0)
	throw new IOException("Cannot read image " + file);
      BufferedImage img = new BufferedImage(tmp.getWidth(null), tmp.getHeight(null), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.drawImage(tmp, 0, 0, null);
      g.dispose();
      tmp.flush();
      return img;
    }
    BufferedImage img = ImageIO.read(file);
    if(img == null)
      throw new IOException("Unsupported file format: " + file);
    return img;
  }

  /**
   * Saves an image as a JPEG with the engine's quality and progressive settings
   */
  public static void saveJPEG(BufferedImage img, File file, AlbumBean bean)
		throws IOException {
    saveJPEG(img, file, bean, null);
  }

  /**
   * Saves an image as a JPEG with the engine's quality and progressive settings
   * @param meta metadata to write with the image, or null
   */
  public static void saveJPEG(BufferedImage img, File file, AlbumBean bean, IIOMetadata meta)
		throws IOException {
    saveJPEG(img, file, bean.getQualityPercent(), bean.isProgressiveMode(), meta);
  }

  /**
   * Saves an image as a JPEG
   * @param img the image to save
   * @param file the file to save the image in
   * @param qualityPercent quality in percent
   * @throws java.io.IOException
   */
  public static void saveJPEG(BufferedImage img, File file, int qualityPercent)
		throws IOException {
    saveJPEG(img, file, qualityPercent, false, null);
  }

  private static void saveJPEG(BufferedImage img, File file, int qualityPercent,
		boolean progressive, IIOMetadata meta) throws IOException {
    // The JPEG writer takes no alpha channel, so such images are drawn onto an opaque one.
    if(img.getColorModel().hasAlpha()) {
      BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = rgb.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();
      img = rgb;
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    // Percent becomes the 0..1 scale: 75 gives 0.75.
    param.setCompressionQuality(qualityPercent / 100.0f);
    param.setProgressiveMode(progressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);

    file.delete();
    ImageOutputStream out = ImageIO.createImageOutputStream(file);
    try {
      writer.setOutput(out);
      writer.write(null, new IIOImage(img, null, meta), param);
    }
    finally {
      writer.dispose();
      out.close();
    }
  }
}
