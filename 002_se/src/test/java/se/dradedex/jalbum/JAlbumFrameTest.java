package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peldavik.component.dnd.FileDropEvent;

import se.dradedex.util.BeanBinder;

/**
 * The main window under a display, driven through its own handlers: making an album from the Main
 * tab, project files, and a non-numeric number. Message boxes are answered OK/Yes by a watcher.
 */
public class JAlbumFrameTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  /** The image folder, given relative to the working directory 002_se. */
  private File photos = new File("frametest-photos");
  private String userHome;
  private JAlbumFrame frame;
  private final List messages = Collections.synchronizedList(new ArrayList());
  private Thread answerer;
  private final Map answered = Collections.synchronizedMap(new IdentityHashMap());

  @Before
  public void openFrame() throws Exception {
    userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getRoot().getPath());
    answerer = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          Window[] windows = Window.getWindows();
          for (int i = 0; i < windows.length; i++) {
            final JOptionPane pane = windows[i] instanceof JDialog && windows[i].isShowing() ? find((JDialog) windows[i]) : null;
            if (pane != null && !answered.containsKey(pane)) {
              answered.put(pane, pane);
              messages.add(String.valueOf(pane.getMessage()));
              // Answered on the event thread, after the dialog's own reset when it is shown.
              EventQueue.invokeLater(new Runnable() {
                public void run() {
                  pane.setValue(new Integer(JOptionPane.OK_OPTION));
                }
              });
            }
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException ex) {
            return;
          }
        }
      }
    };
    answerer.setDaemon(true);
    answerer.start();
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        frame = new JAlbumFrame();
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  @After
  public void closeFrame() {
    answerer.interrupt();
    frame.setExitOnClose(false);
    frame.dispose();
    System.setProperty("user.home", userHome);
    delete(photos);
  }

  private static JOptionPane find(Container c) {
    Component[] comps = c.getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] instanceof JOptionPane) {
        return (JOptionPane) comps[i];
      }
      if (comps[i] instanceof Container && find((Container) comps[i]) != null) {
        return find((Container) comps[i]);
      }
    }
    return null;
  }

  private static void delete(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    f.delete();
  }

  private static void image(File f, long date) throws Exception {
    BufferedImage bi = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    g.setColor(Color.ORANGE);
    g.fillRect(0, 0, 200, 300);
    g.dispose();
    ImageIO.write(bi, "jpg", f);
    f.setLastModified(date);
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  private void onEdt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  /** Waits for the album run started by a make button. */
  private void awaitRun() throws Exception {
    Thread run = frame.processThread;
    if (run != null) {
      run.join(60000);
    }
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  @Test
  public void makesViewsAndAbortsAnAlbumInTheImageFolder() throws Exception {
    photos.mkdirs();
    // Date order c, a, b; the custom order below is b, c, a.
    image(new File(photos, "a.jpg"), 2000000000000L);
    image(new File(photos, "b.jpg"), 2100000000000L);
    image(new File(photos, "c.jpg"), 1900000000000L);
    onEdt(new Runnable() {
      public void run() {
        frame.directory.setText(photos.getPath());
        frame.directory_keyReleased(null);
        frame.sameDirectory.setSelected(true);
        frame.sameDirectory_actionPerformed(null);
        frame.cols.setText("2");
        frame.rows.setText("1");
        frame.thumbSize.setSelectedItem("90x90");
        // With "same directory" and a relative folder, View opens <folder>/index.html.
        frame.viewAlbumButton_actionPerformed(null);
      }
    });
    File index = new File(photos, "index.html");
    assertTrue(frame.statusBar.getText() + messages, frame.statusBar.getText().contains(": " + index.getPath() + " "));

    frame.editImageOrderingButton_actionPerformed(null);
    File order = new File(photos, "albumfiles.txt");
    assertTrue(frame.statusBar.getText() + messages, order.exists());
    String listed = read(order);
    assertTrue(listed, listed.indexOf("c.jpg") < listed.indexOf("a.jpg") && listed.indexOf("a.jpg") < listed.indexOf("b.jpg"));
    Files.write(order.toPath(), "# edited\nb.jpg\nc.jpg\na.jpg\n".getBytes("UTF-8"));

    frame.makeAlbumButton_actionPerformed(null);
    awaitRun();
    assertEquals(0, frame.errorBuffer.length());
    String page1 = read(index);
    assertTrue(page1, page1.indexOf("thumbs/b.jpg") > 0 && page1.indexOf("thumbs/b.jpg") < page1.indexOf("thumbs/c.jpg"));
    assertTrue(read(new File(photos, "index2.html")).contains("thumbs/a.jpg"));
    assertEquals(90, ImageIO.read(new File(photos, "thumbs/a.jpg")).getWidth());

    // Rebuild all, held at its first image (b) until Abort is pressed in the progress dialog.
    final CountDownLatch aborted = new CountDownLatch(1);
    frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
      public void errorOccured(Throwable t, File f) {
      }

      public void imageProcessingStarted(AlbumBeanEvent e) {
        try {
          if ("b.jpg".equals(e.msg)) {
            aborted.await();
          }
        } catch (InterruptedException ex) {
        }
      }

      public void imageProcessingFinished(AlbumBeanEvent e) {
      }
    });
    delete(new File(photos, "thumbs"));
    frame.rebuildAllButton_actionPerformed(null);
    for (int i = 0; i < 200 && !frame.progressDialog.isVisible(); i++) {
      Thread.sleep(50);
    }
    onEdt(new Runnable() {
      public void run() {
        frame.progressDialog.abortButton.doClick();
      }
    });
    aborted.countDown();
    awaitRun();
    assertEquals(Msg.getString("ui.operationAborted"), frame.statusBar.getText());
    assertTrue(new File(photos, "thumbs/b.jpg").exists());
    assertFalse(new File(photos, "thumbs/a.jpg").exists());
    assertFalse(frame.progressDialog.isVisible());
  }

  /** Every setting as the engine receives it from the window, user variables included. */
  private String settings() throws Exception {
    final String[] result = new String[1];
    onEdt(new Runnable() {
      public void run() {
        frame.ui2Engine();
        try {
          result[0] = new java.util.TreeMap(BeanBinder.getProperties(frame.engine)).toString();
        } catch (Exception ex) {
          result[0] = ex.toString();
        }
      }
    });
    return result[0];
  }

  @Test
  public void projectKeepsEverySettingAndUserVariables() throws Exception {
    final File imageDir = home.newFolder("photos");
    final int styles = frame.style.getItemCount();
    onEdt(new Runnable() {
      public void run() {
        frame.directory.setText(imageDir.getPath());
        frame.outputDirectory.setText("web");
        frame.directory_keyReleased(null);
        frame.jSmallIndexMenuItem_actionPerformed(null);
        frame.jCDROMIndexMenuItem_actionPerformed(null);
        frame.imageOrdering.setSelectedIndex(1);
        frame.reverseOrder.setSelected(true);
        frame.indexPageName.setText("start");
        frame.pageExtension.setText(".htm");
        frame.textEncoding.setSelectedItem("ISO-8859-1");
        frame.writeUTF8.setSelected(false);
        frame.dateFormat.setText("yyyy-MM-dd");
        frame.ignorePattern.setText("tmp.*");
        frame.metaData.setSelected(false);
        frame.includeDirectories.setSelected(false);
        frame.qualityPercent.setText("90");
        frame.highQualityThumbs.setSelected(false);
        frame.debugMode.setSelected(true);
        frame.userVariablesTable.put("title", "Trip");
        frame.saveProject(new File(home.getRoot(), "trip"));
        frame.jMenuFileSaveAsDefault_actionPerformed(null);
        frame.jMenuFileSaveProjectInImageDirectory_actionPerformed(null);
        new File(imageDir, "web").mkdir();
        frame.jMenuFileSaveProjectInAlbum_actionPerformed(null);
      }
    });
    String changed = settings();
    File project = new File(home.getRoot(), "trip.jap");
    String saved = read(project);
    assertTrue(saved, saved.contains("user.title=Trip") && saved.contains("debugMode=true") && saved.contains("highQualityThumbs=false"));
    // The 4 images preset is in the Presets menu and sets its layout.
    assertTrue(java.util.Arrays.asList(frame.jMenuPresets.getMenuComponents()).contains(frame.jSmallIndexMenuItem));
    assertTrue(saved, saved.contains("thumbSize=360x360") && saved.contains("rows=2"));
    assertTrue(new File(imageDir, JAlbumFrame.PROJECT_FILE_NAME).exists());
    assertTrue(new File(imageDir, "web/" + JAlbumFrame.PROJECT_FILE_NAME).exists());
    assertTrue(messages.contains(Msg.getString("ui.projectSavedInImageDirectoryInfo")));

    // New starts from the saved defaults; without them, from the engine's own.
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
      }
    });
    assertEquals(changed, settings());
    new File(home.getRoot(), ".jalbum-defaults.jap").delete();
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
      }
    });
    assertEquals("", frame.dateFormat.getText());
    assertFalse(frame.debugMode.isSelected());
    assertEquals(null, frame.userVariablesTable.getMap().get("title"));
    assertEquals(styles, frame.style.getItemCount());
    assertFalse(frame.jMenuFileSave.isEnabled());

    // A recent project and a dropped project file load every value back into the window.
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileRecentProjects_fileSelected(new ActionEvent(this, 0, project.getAbsolutePath()));
      }
    });
    assertEquals(changed, settings());
    assertTrue(frame.debugMode.isSelected() && !frame.highQualityThumbs.isSelected());
    assertEquals("Trip", frame.userVariablesTable.getMap().get("title"));
    assertTrue(frame.jMenuFileSave.isEnabled());
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
        frame.jFileDropPanel1_filesDropped(new FileDropEvent(this, Collections.singletonList(project)));
      }
    });
    assertEquals(changed, settings());
    // A dropped image folder offers its project file, and Yes loads it.
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
        frame.jFileDropPanel1_filesDropped(new FileDropEvent(this, Collections.singletonList(imageDir)));
      }
    });
    for (int i = 0; i < 100 && !Msg.getString("ui.loadProjectFile").equals(messages.get(messages.size() - 1)); i++) {
      Thread.sleep(50);
    }
    assertEquals(changed, settings());
  }

  @Test
  public void nonNumericRowsGiveAMessage() throws Exception {
    photos.mkdirs();
    onEdt(new Runnable() {
      public void run() {
        frame.directory.setText(photos.getPath());
        frame.sameDirectory.setSelected(true);
        frame.rows.setText("three");
        frame.makeAlbumButton_actionPerformed(null);
      }
    });
    // The make confirmation, then the error of the field, and no run.
    assertEquals(null, frame.processThread);
    assertEquals(2, messages.size());
    assertEquals("For input string: \"three\"", messages.get(1));
  }
}
