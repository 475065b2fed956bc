package se.dradedex.util;

import java.awt.Image;

import javax.imageio.metadata.IIOMetadata;

/**
 * An image loaded by FileFilters together with the metadata of its file
 * @see se.dradedex.util.FileFilters#loadImage(java.io.File)
 */
public class ImageAndParam {
  public Image image;
  /**
   * Metadata of the image file, or null when the image came through the fallback loader.
   */
  public IIOMetadata param;

  public ImageAndParam(Image image, IIOMetadata param) {
    // Both values are taken as given, null included, and the fields stay writable.
    this.image = image;
    this.param = param;
  }
}
