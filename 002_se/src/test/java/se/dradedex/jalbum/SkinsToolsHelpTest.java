/*
 * Writes a skin called H11TestSkin into the program's skins folder and two BeanShell tools into
 * its tools folder, points user.home at a temporary folder, and opens one main window that all
 * tests share. Choosing the skin must load its styles, layout hints and the panel that onload.bsh
 * installs. Skin panel values must reach the user variables table and come back when tabs change.
 * Tools must run against the window's settings, and the Help items must show their dialogs. Items
 * that open modal dialogs are pressed with click, so the test thread stays free to find and close
 * them. closeFrame deletes what was written and restores user.home.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Item;

/**
 * The main window's skin choice (styles, layout hints, onload.bsh and its panel, preview), Tools
 * menu and Help menu, on a skin and tools written by the test.
 */
public class SkinsToolsHelpTest {
  /** The panel the test skin's onload.bsh hands to the window. */
  public static class Panel extends ControlPanel {
    /**
     * The field's name is the user variable key it maps to, so text typed here appears under
     * "title".
     */
    public JTextField title = new JTextField("Default", 10);
  }

  /** A skin panel with a nested panel, a combo box of Items and an empty combo box. */
  public static class ItemPanel extends ControlPanel {
    /**
     * The variable stores an Item's first value ("ByName"), not its label, and setting it back
     * selects the matching Item.
     */
    public JComboBox order = new JComboBox(new Object[] {new Item("ByDate", "By date"), new Item("ByName", "By name")});
    /**
     * It has no items and therefore no selection, and the round trip must still work.
     */
    public JComboBox iconSet = new JComboBox();
    /**
     * A nested panel: its title field is still synced under the plain key "title".
     */
    public Panel inner = new Panel();
  }

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /** Skins are read from the program folder's skins/. */
  static File skinDir = new File(Config.getConfig().skinsDir, "H11TestSkin");
  static File toolsDir = new File(Config.getConfig().progDir, "tools");
  /**
   * Set only when the test created the tools folder itself, so that closeFrame removes the folder
   * only in that case.
   */
  static boolean madeTools;
  static JAlbumFrame frame;
  /**
   * Holds the original user.home so that closeFrame can restore it.
   */
  static String userHome;

  @BeforeClass
  public static void openFrame() throws Exception {
    File styles = new File(skinDir, "styles");
    styles.mkdirs();
    write(new File(styles, "A.css"), "");
    write(new File(styles, "B.css"), "");
    // The 20-pixel-wide picture that shares B.css's base name is what the preview must show.
    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(styles, "B.jpg"));
    // cols=7 must arrive in the cols field, and user.hinted=yes must appear as user variable
    // "hinted" without the prefix.
    write(new File(skinDir, "hints.jap"), "cols=7\nuser.hinted=yes\n");
    write(new File(skinDir, "onload.bsh"), "window.setSkinUI(new se.dradedex.jalbum.SkinsToolsHelpTest.Panel());\n");
    // The Tools menu lists <progDir>/tools when the window is built.
    madeTools = toolsDir.mkdir();
    // The tool writes engine.getCols() to cols.txt. Backslashes become slashes so a Windows path
    // remains a valid string literal in the script.
    write(new File(toolsDir, "h11writecols.bsh"), "w = new java.io.FileWriter(\""
        + new File(tmp.getRoot(), "cols.txt").getPath().replace('\\', '/') + "\"); w.write(\"\" + engine.getCols()); w.close();\n");
    // This tool fails on purpose, so a scripting error dialog is expected.
    write(new File(toolsDir, "h11broken.bsh"), "throw new Exception(\"broken\");\n");
    userHome = System.getProperty("user.home");
    // Changed before the window is built, so the window starts with the temporary folder as its
    // home.
    System.setProperty("user.home", tmp.getRoot().getPath());
    frame = Fixtures.showFrame();
  }

  @AfterClass
  public static void closeFrame() throws Exception {
    if (frame != null) {
      frame.setExitOnClose(false);
      frame.dispose();
      // The preview is its own window and needs its own dispose.
      frame.previewSkinFrame.dispose();
    }
    System.setProperty("user.home", userHome);
    new File(toolsDir, "h11writecols.bsh").delete();
    new File(toolsDir, "h11broken.bsh").delete();
    if (madeTools) {
      toolsDir.delete();
    }
    Fixtures.delete(skinDir);
  }

  static void write(File f, String text) throws Exception {
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  /** Clicks on the event thread without waiting, for items that open a modal dialog. */
  static void click(final javax.swing.AbstractButton b) {
    // invokeLater returns at once, whereas invokeAndWait would block until the modal dialog
    // closed, and closing it is the test thread's job.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  @Test
  public void choosingASkinAppliesItsHintsStylesAndPanel() throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // The skin's hints are expected in the fields only while this box is ticked.
        frame.useLayoutHints.setSelected(true);
        frame.skin.setSelectedItem("H11TestSkin");
      }
    });
    // onload.bsh runs on its own thread; setSkinUI adds the tab last.
    for (int n = 0; n < 100 && frame.tabbedPanel.indexOfComponent(frame.appearancePanel) != 1; n++) {
      Thread.sleep(50);
    }
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // Only the two .css files count, so B.jpg is not in the list.
        assertEquals(2, frame.style.getItemCount());
        assertEquals("B.css", frame.style.getItemAt(1));
        assertEquals("7", frame.cols.getText());
        assertEquals("yes", frame.userVariablesTable.getMap().get("hinted"));
        // The skin's tab, its value going to the user variables and back.
        assertEquals("H11TestSkin", frame.tabbedPanel.getTitleAt(1));
        Panel panel = (Panel) frame.getSkinUI();
        panel.title.setText("Trip");
        // Leaving the skin tab and opening the advanced tab is what copies the panel's values into
        // the variables table.
        frame.tabbedPanel.setSelectedComponent(frame.appearancePanel);
        frame.tabbedPanel.setSelectedComponent(frame.advancedPanel);
        assertEquals("Trip", frame.userVariablesTable.getMap().get("title"));
        frame.userVariablesTable.put("title", "Home");
        // Returning to the first tab copies the variables back into the panel.
        frame.tabbedPanel.setSelectedIndex(0);
        assertEquals("Home", panel.title.getText());
        // ui2Engine carries the window's variables into the engine.
        frame.ui2Engine();
        assertEquals("Home", frame.engine.getUserVariables().get("title"));
        // Preview shows the style's picture.
        frame.style.setSelectedItem("B.css");
        frame.previewSkinButton.doClick();
        assertTrue(frame.previewSkinFrame.isShowing());
        // Width 20 is the picture written for B.css.
        assertEquals(20, frame.previewSkinFrame.imageLabel.getIcon().getIconWidth());
      }
    });
  }

  @Test
  public void toolsRunWithTheWindowSettingsAndShowTheirErrors() throws Exception {
    File out = new File(tmp.getRoot(), "cols.txt");
    // The two scripts written become two menu items, in listing order.
    assertEquals(2, frame.jMenuTools.getItemCount());
    frame.cols.setText("5");
    // The listing order is not fixed, so the broken tool's index is looked up before its item is
    // pressed.
    int broken = "h11broken".equals(frame.jMenuTools.getItem(0).getText()) ? 0 : 1;
    click(frame.jMenuTools.getItem(broken));
    // Waits for the error dialog and closes it, which also shows the failure was reported.
    Fixtures.dialog(Msg.getString("ui.scriptingError")).dispose();
    click(frame.jMenuTools.getItem(1 - broken));
    // The tool runs on its own, so the loop waits up to about five seconds for the file to be
    // written.
    for (int n = 0; n < 100 && out.length() == 0; n++) {
      Thread.sleep(50);
    }
    // "5" rather than the hinted 7 shows that the tool saw the current text of the cols field.
    assertEquals("5", new String(Files.readAllBytes(out.toPath())));
  }

  @Test
  public void checkForUpdatesReadsThePadFile() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/pad.xml", new HttpHandler() {
      public void handle(HttpExchange ex) throws java.io.IOException {
        // The served version equals the running one, so the check must report it as current.
        byte[] body = ("<XML>\n<Program_Version>" + AlbumBean.PRODUCT_DISPLAY_VERSION + "</Program_Version>\n</XML>\n").getBytes();
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    String padUrl = JAlbumFrame.padUrl;
    // padUrl is static and is restored in finally, so other tests get the original.
    JAlbumFrame.padUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pad.xml";
    try {
      click(frame.jMenuHelpCheckForUpdates);
      JDialog d = Fixtures.dialog(Msg.getString("ui.checkForUpdates"));
      assertEquals(Msg.getString("ui.versionIsCurrentInfo"), Fixtures.pane(d).getMessage());
      d.dispose();
      // The server gone: the check says so.
      server.stop(0);
      click(frame.jMenuHelpCheckForUpdates);
      d = Fixtures.dialog(Msg.getString("ui.checkForUpdatesTitle"));
      assertTrue(String.valueOf(Fixtures.pane(d).getMessage()), String.valueOf(Fixtures.pane(d).getMessage()).contains("ConnectException"));
      d.dispose();
    } finally {
      JAlbumFrame.padUrl = padUrl;
    }
  }

  @Test
  public void helpMenuShowsAboutAndSupporting() throws Exception {
    // Supporting must be the fourth item of the Help menu.
    assertSame(frame.jMenuHelpSupporting, frame.jMenuHelp.getItem(3));
    click(frame.jMenuHelpAbout);
    JAlbumFrame_AboutBox about = (JAlbumFrame_AboutBox) Fixtures.dialog(Msg.getString("ui.aboutMenu"));
    about.closeButton.doClick();
    assertFalse(about.isShowing());
  }

  @Test
  public void skinPanelValuesGoToTheVariablesAndBack() throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        ItemPanel panel = new ItemPanel();
        frame.setSkinUI(panel);
        panel.order.setSelectedIndex(1);
        panel.inner.title.setText("Trip");
        frame.tabbedPanel.setSelectedComponent(frame.appearancePanel);
        frame.tabbedPanel.setSelectedComponent(frame.advancedPanel);
        assertEquals("ByName", frame.userVariablesTable.getMap().get("order"));
        assertEquals("Trip", frame.userVariablesTable.getMap().get("title"));
        frame.userVariablesTable.put("order", "ByDate");
        frame.userVariablesTable.put("title", "Home");
        frame.tabbedPanel.setSelectedIndex(0);
        // Setting "ByDate" back selects the Item at index 0.
        assertEquals(0, panel.order.getSelectedIndex());
        assertEquals("Home", panel.inner.title.getText());
        // Removes the panel so that later tests see no skin UI.
        frame.setSkinUI(null);
      }
    });
  }
}
