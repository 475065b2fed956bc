/*
 * Checks IO's map-file round trip, how it reads hand-written lines, relative paths, and that
 * writeChangedTextFile leaves an unchanged file untouched.
 */
package se.dradedex.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

public class IOTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mapFileRoundTrip() throws Exception {
    File f = tmp.newFile("comments.properties");
    Map map = new HashMap();
    // Keys and values include spaces, "=", "#", "!", a newline, a trailing space, a backslash and
    // a leading space, all of which must survive the write and read.
    map.put("my photo.jpg", "line 1\nline 2 \\ end");
    map.put("a=b", " lead");
    map.put("#x", "!y");
    IO.writeMapFile(map, f);
    assertEquals(map, IO.readMapFile(f));

    // The comment and the blank line are skipped. The line splits at the first "=", and the spaces
    // around it are trimmed.
    IO.writeTextFile("# comment\n\nmy pic.jpg = Hello = you\n", f);
    Map read = IO.readMapFile(f);
    assertEquals(1, read.size());
    assertEquals("Hello = you", read.get("my pic.jpg"));
  }

  @Test
  public void relativePath() throws Exception {
    File root = tmp.getRoot();
    // The space stays literal, and a path seen from x climbs one level first.
    assertEquals("../a/b c.jpg", IO.relativePath(new File(root, "a/b c.jpg"), new File(root, "x")));
    assertEquals(".", IO.relativePath(new File(root, "a"), new File(root, "a/.")));
    // With a null base the path is returned as given.
    assertEquals("a", IO.relativePath(new File("a"), null));
  }

  @Test
  public void writeChangedTextFileKeepsUnchangedFile() throws Exception {
    File f = tmp.newFile("index.html");
    IO.writeChangedTextFile("<p>\u00e5</p>", f, "UTF-8");
    // An old time is set so that a rewrite would show as a changed time.
    f.setLastModified(1000000000L);
    IO.writeChangedTextFile("<p>\u00e5</p>", f, "UTF-8");
    assertEquals(1000000000L, f.lastModified());
    IO.writeChangedTextFile("<p>a</p>", f, "UTF-8");
    assertEquals("<p>a</p>", new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
  }
}
