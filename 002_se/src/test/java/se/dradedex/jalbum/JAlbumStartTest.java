package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GUI program's start and its Exit, run from the program folder under a display.
 */
public class JAlbumStartTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /** Run as its own program by the Exit test: starts the window, then chooses File, Exit. */
  public static void main(String[] args) throws Exception {
    JAlbum.main(args);
    // mainFrame is set and shown after main returns, so the click waits until the window is
    // showing.
    while (JAlbum.mainFrame == null || !JAlbum.mainFrame.isShowing()) {
      Thread.sleep(100);
    }
    // The click runs on the event thread. main then returns, and from then on only the Exit action
    // can end the process.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        JAlbum.mainFrame.jMenuFileExit.doClick();
      }
    });
  }

  @Test
  public void exitEndsTheProgram() throws Exception {
    // Runs this class's main in a separate JVM, so the Exit that ends that process cannot end the
    // test JVM. Pointing user.home at the temporary folder keeps the child's settings out of the
    // real home folder.
    Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "--add-exports", "java.desktop/sun.java2d=ALL-UNNAMED", "-Duser.home=" + home.getRoot(),
      "-cp", System.getProperty("java.class.path"), getClass().getName()).inheritIO().start();
    try {
      // waitFor returns false if the child is still running after 60 s, and then this assertion
      // fails.
      assertTrue(program.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, program.exitValue());
    } finally {
      // Always ends the child, so a window that never closed does not outlive the test.
      program.destroyForcibly();
    }
  }

  @Test
  public void mainOpensTheWindowWithItsTabs() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures everything printed to stderr during start-up, so that the check below can reject a
    // printed exception or error.
    System.setErr(new PrintStream(printed, true));
    try {
      JAlbum.main(new String[0]);
      // Waits at most 30 s; if the window never shows, the isShowing assertion fails instead of
      // the test hanging.
      long end = System.currentTimeMillis() + 30000;
      while ((JAlbum.mainFrame == null || !JAlbum.mainFrame.isShowing()) && System.currentTimeMillis() < end) {
        Thread.sleep(100);
      }
      // Let the window's queued start-up work finish.
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
    } finally {
      System.setErr(err);
    }
    JAlbumFrame frame = JAlbum.mainFrame;
    try {
      assertTrue(frame.isShowing());
      String[] tabs = {"ui.mainPanel", "ui.editPanel", "ui.publishPanel", "ui.advancedPanel"};
      assertEquals(tabs.length, frame.tabbedPanel.getTabCount());
      for (int i = 0; i < tabs.length; i++) {
        assertEquals(Msg.getString(tabs[i]), frame.tabbedPanel.getTitleAt(i));
      }
      // The first New runs after the window is built and ends with the intro text.
      assertEquals(Msg.getString("ui.introInfo"), frame.statusBar.getText());
      assertFalse(printed.toString(), printed.toString().matches("(?s).*(Exception|Error)\\b.*"));
    } finally {
      // Exit-on-close is turned off before dispose, so closing the window does not end the test
      // JVM.
      frame.setExitOnClose(false);
      frame.dispose();
    }
  }
}
