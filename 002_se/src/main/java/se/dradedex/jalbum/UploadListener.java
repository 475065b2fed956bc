package se.dradedex.jalbum;

/**
 * Follows an album upload: the album events for each file sent, and the byte count of the file
 * being transferred.
 */
public interface UploadListener extends AlbumBeanListener {
  /**
   * Bytes of the current file sent so far.
   */
  void bytesTransferred(long progress);
}
