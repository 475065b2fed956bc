/*
 * Stand-in for photoorganizer.formats.StrippedJpeg (from MediaChest/PhotoOrganizer, not served from
 * Maven Central). Only the calls the image editor makes: read and write the JPEG comment (COM
 * segment) and turn or mirror the image, done with javax.imageio. The image is decoded and encoded
 * again with its own quantization tables and markers and standard Huffman tables, so the loss is
 * small but not nil.
 */
package photoorganizer.formats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StrippedJpeg {
  /** transform operations */
  public static final int FLIP_H = 1, FLIP_V = 2, ROT_90 = 5, ROT_270 = 7, COMMENT = 8;

  private static final String FORMAT = "javax_imageio_jpeg_image_1.0";
  private static Charset encoding = Charset.defaultCharset();

  private File file;
  /** Comment to write by the next transform, null to keep the file's comment. */
  private String comment;

  public StrippedJpeg(File file) {
    this.file = file;
  }

  /**
   * Character encoding of comments, for reading and writing.
   */
  public static void setEncoding(String enc) {
    encoding = Charset.forName(enc);
  }

  /**
   * The comment (first COM segment) of the file, "" if it has none or can't be read.
   */
  public String getComment() {
    try {
      ImageInputStream in = ImageIO.createImageInputStream(file);
      try {
        ImageReader reader = jpegReader(in);
        Node com = findCom(reader.getImageMetadata(0).getAsTree(FORMAT));
        reader.dispose();
        return com == null ? "" : new String((byte[]) ((IIOMetadataNode) com).getUserObject(), encoding);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      return "";
    }
  }

  /**
   * Sets the comment written by the next transform.
   */
  public void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Writes the file, changed by the operation, to destPath: FLIP_H (mirror), FLIP_V (flip),
   * ROT_90 (clockwise), ROT_270 (counter-clockwise) or COMMENT (only the comment changes). The
   * comment set by setComment replaces the file's.
   */
  public void transform(String destPath, int op) throws IOException {
    ImageInputStream in = ImageIO.createImageInputStream(file);
    IIOImage image;
    try {
      ImageReader reader = jpegReader(in);
      image = reader.readAll(0, null);
      reader.dispose();
    } finally {
      in.close();
    }
    BufferedImage src = (BufferedImage) image.getRenderedImage();
    if (op != COMMENT)
      image.setRenderedImage(turn(src, op));
    IIOMetadata meta = image.getMetadata();
    IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(FORMAT);
    // The file's Huffman tables may be optimised for its old image data; without them the writer
    // uses its standard tables, which fit any data.
    NodeList dht = tree.getElementsByTagName("dht");
    for (int i = dht.getLength() - 1; i >= 0; i--)
      dht.item(i).getParentNode().removeChild(dht.item(i));
    if (comment != null) {
      Node com = findCom(tree);
      if (com == null) {
        com = new IIOMetadataNode("com");
        // after the APPn segments kept as "unknown" (e.g. Exif), which must come first
        Node seq = tree.getElementsByTagName("markerSequence").item(0);
        Node next = seq.getFirstChild();
        while (next != null && next.getNodeName().equals("unknown"))
          next = next.getNextSibling();
        seq.insertBefore(com, next);
      }
      ((IIOMetadataNode) com).setUserObject(comment.getBytes(encoding));
    }
    meta.setFromTree(FORMAT, tree);
    ImageWriter writer = ImageIO.getImageWriter(jpegReader(null));
    File dest = new File(destPath);
    dest.delete();
    ImageOutputStream out = ImageIO.createImageOutputStream(dest);
    try {
      writer.setOutput(out);
      writer.write(null, image, null);
    } finally {
      writer.dispose();
      out.close();
    }
  }

  private static BufferedImage turn(BufferedImage src, int op) {
    int w = src.getWidth(), h = src.getHeight();
    boolean swap = op == ROT_90 || op == ROT_270;
    if (op != FLIP_H && op != FLIP_V && !swap)
      throw new IllegalArgumentException("Unknown operation " + op);
    BufferedImage dst = new BufferedImage(src.getColorModel(),
      src.getColorModel().createCompatibleWritableRaster(swap ? h : w, swap ? w : h), src.isAlphaPremultiplied(), null);
    Object pixel = null;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        pixel = src.getRaster().getDataElements(x, y, pixel);
        int dx = op == FLIP_H ? w - 1 - x : op == FLIP_V ? x : op == ROT_90 ? h - 1 - y : y;
        int dy = op == FLIP_H ? y : op == FLIP_V ? h - 1 - y : op == ROT_90 ? x : w - 1 - x;
        dst.getRaster().setDataElements(dx, dy, pixel);
      }
    }
    return dst;
  }

  private static ImageReader jpegReader(ImageInputStream in) throws IOException {
    Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
    ImageReader reader = (ImageReader) readers.next();
    if (in != null)
      reader.setInput(in);
    return reader;
  }

  private static Node findCom(Node tree) {
    return ((IIOMetadataNode) tree).getElementsByTagName("com").item(0);
  }
}
