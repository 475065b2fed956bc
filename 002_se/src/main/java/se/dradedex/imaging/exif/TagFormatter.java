package se.dradedex.imaging.exif;

/**
 * Turns the value of a metadata tag into the form to show
 * @see se.dradedex.imaging.exif.ImageInfoFormatter#put(int, TagFormatter)
 */
public interface TagFormatter {
  Object format(Object data);
}
