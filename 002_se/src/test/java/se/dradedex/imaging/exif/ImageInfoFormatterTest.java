/*
 * Writes a JPEG with a hand-built Exif segment and runs ImageInfoFormatter on it in this JVM with
 * System.out captured. The dump must contain the Make and Orientation tags, and RotationSupport
 * must read the orientation as 90. A second test runs the formatter in a child JVM on a missing
 * file, then checks its exit status and usage text.
 */
package se.dradedex.imaging.exif;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import se.dradedex.util.RotationSupport;
import static org.junit.Assert.*;

public class ImageInfoFormatterTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A JPEG with an Exif segment holding Make "Cam" and Orientation 6. The segment ends with
   * 8 spare bytes, because metadata-extractor 2.4.0-beta-1 counts the Exif header twice when
   * it checks that a directory fits in the segment.
   */
  private File exifJpeg() throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A plain 8x8 JPEG from ImageIO serves as the base that the Exif segment is spliced into.
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] plain = jpeg.toByteArray();
    int[] app1 = {0xFF, 0xE1, 0, 54, 'E', 'x', 'i', 'f', 0, 0,
      'M', 'M', 0, 42, 0, 0, 0, 8, 0, 2,
      0x01, 0x0F, 0, 2, 0, 0, 0, 4, 'C', 'a', 'm', 0,
      0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The segment goes right after the JPEG's two-byte start marker, ahead of every segment
    // ImageIO wrote.
    out.write(plain, 0, 2);
    for(int i = 0; i < app1.length; i++) out.write(app1[i]);
    out.write(plain, 2, plain.length - 2);
    File f = tmp.newFile("photo.jpg");
    Files.write(f.toPath(), out.toByteArray());
    return f;
  }

  @Test
  public void dumpsExifTags() throws Exception {
    File f = exifJpeg();
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The stream flushes automatically, so all output is in buf once main returns. System.out is
    // restored in finally, even when main throws.
    System.setOut(new PrintStream(buf, true));
    try {
      ImageInfoFormatter.main(new String[] {f.getPath()});
    }
    finally {
      System.setOut(old);
    }
    String s = buf.toString();
    assertTrue(s, s.contains("Make Cam"));
    assertTrue(s, s.contains("Orientation"));
    assertEquals("90", RotationSupport.getOrientationAsString(f));
  }

  @Test
  public void missingFileGivesUsage() throws Exception {
    // The formatter runs in a separate JVM with this test's class path, since its exit status is
    // checked.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-cp", System.getProperty("java.class.path"), ImageInfoFormatter.class.getName(),
      new File(tmp.getRoot(), "none.jpg").getPath()).redirectErrorStream(true).start();
    // Output and errors are merged and read to the end before waitFor, so a full pipe cannot stall
    // the child.
    String s = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(s, s.contains("java se.dradedex.imaging.exif.ImageInfoFormatter <filename>"));
  }
}
