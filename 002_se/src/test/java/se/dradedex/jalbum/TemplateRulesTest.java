package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.util.BeanBinder;

/**
 * The template rules a skin's pages rest on, through a console run with a skin made by the test:
 * comments, ja:if with exists, not, test and else, ja:eval, ja:include's lookup order and
 * fallback, a definition scriptlet run once per album, ja:ignore and ja:fileiterator.
 */
public class TemplateRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * The console looks skins up by name in the program's skins folder; removed after each test.
   */
  private File skin = new File(Config.getConfig().skinsDir, "TemplateRulesTest");

  @After
  public void removeSkin() {
    Fixtures.delete(skin);
  }

  private static void write(File f, String text) throws Exception {
    Files.write(f.toPath(), text.getBytes("UTF-8"));
  }

  @Test
  public void pagesFollowTheTemplateRules() throws Exception {
    skin.mkdirs();
    // Each rule sits in its own brackets so the output shows every result apart.
    write(new File(skin, "index.htt"), "<%-- hidden --%>"
        + "[<ja:if exists=\"title\">T</ja:if><ja:else>E</ja:else>]"
        + "[<ja:if exists=\"nosuch\" not>N</ja:if>]"
        + "[<ja:if exists=\"nosuch\">X</ja:if><ja:else>Y</ja:else>]"
        + "[<ja:if test=\"<%= cols == 1 %>\">C1</ja:if>]"
        + "[<ja:eval>1+2</ja:eval>]"
        + "[<ja:include page=\"part.inc\"/>|<ja:include page=\"own.inc\"/>|<ja:include page=\"none.inc\">fallback</ja:include>]"
        + "[<%! int n = 0; %><% n++; %><%= n %>]"
        + "[<ja:ignore><%= 1 %></ja:ignore>]"
        + "[<ja:fileiterator>$fileName,</ja:fileiterator>]");
    write(new File(skin, "slide.htt"), "<img src=\"$imagePath\">");
    write(new File(skin, "part.inc"), "SKIN");
    write(new File(skin, "own.inc"), "SKIN2");
    File photos = tmp.newFolder("photos");
    // An include in the image folder wins over the skin's.
    write(new File(photos, "own.inc"), "IMG");
    Fixtures.jpeg(new File(photos, "a.jpg"), 40, 30, Color.RED);
    Fixtures.jpeg(new File(photos, "b.jpg"), 30, 40, Color.GREEN);

    // One column and one row give one image per index page, so two images give index.html and
    // index2.html, and cols == 1 holds.
    new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] { "-directory", photos.getPath(),
        "-outputDirectory", "album", "-skin", skin.getName(), "-cols", "1", "-rows", "1",
        "-imageOrdering", "OrderByName" }));

    File album = new File(photos, "album");
    // The JSP comment leaves nothing; ja:ignore keeps its scriptlet as text, unevaluated.
    assertEquals("[T][N][Y][C1][3][SKIN|IMG|fallback][1][<%= 1 %>][a.jpg,]",
        new String(Files.readAllBytes(new File(album, "index.html").toPath()), "UTF-8"));
    // The definition ran once: the second page counts on.
    assertEquals("[T][N][Y][C1][3][SKIN|IMG|fallback][2][<%= 1 %>][b.jpg,]",
        new String(Files.readAllBytes(new File(album, "index2.html").toPath()), "UTF-8"));
  }
}
