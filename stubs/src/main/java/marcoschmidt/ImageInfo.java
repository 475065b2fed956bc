/*
 * Stand-in for marcoschmidt.ImageInfo (Marco Schmidt's ImageInfo in the package of its early
 * releases): an adapter over org.devlib.schmidt:imageinfo, adding setEncoding so comments are
 * decoded with the album's text encoding.
 */
package marcoschmidt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ImageInfo extends org.devlib.schmidt.imageinfo.ImageInfo {
  private Charset encoding;

  /**
   * The character encoding of the comments in the image.
   * @throws java.nio.charset.UnsupportedCharsetException for an unknown encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = Charset.forName(encoding);
  }

  /**
   * Comment number index, decoded with the encoding set (the library reads the bytes as
   * ISO-8859-1, which keeps them intact).
   */
  public String getComment(int index) {
    String comment = super.getComment(index);
    if (comment == null || encoding == null)
      return comment;
    return new String(comment.getBytes(StandardCharsets.ISO_8859_1), encoding);
  }
}
