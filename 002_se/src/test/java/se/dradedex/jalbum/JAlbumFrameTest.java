/*
 * Drives a shown JAlbumFrame by calling its handler methods directly, mostly on the event thread
 * through invokeAndWait, and checks the album files, status bar, project files and engine settings
 * that result. Each test gets a new frame, with user.home pointed at a temporary folder and a
 * daemon thread that answers every message box OK and records its text in messages. Album runs
 * happen on frame.processThread. awaitRun joins that thread and then flushes the event queue,
 * while holdAt blocks it inside an engine listener so the progress dialog can be used during a
 * run.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peldavik.component.dnd.FileDropEvent;

import se.dradedex.component.JFileListMenu;
import se.dradedex.util.BeanBinder;

/**
 * The main window under a display, driven through its own handlers: making an album from the Main
 * tab, project files, and a non-numeric number. Message boxes are answered OK/Yes by a watcher.
 */
public class JAlbumFrameTest {
  /**
   * This folder stands in as user.home, so project, defaults and recent-list files go here and
   * vanish after each test.
   */
  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  /** The image folder, given relative to the working directory 002_se. */
  private File photos = new File("frametest-photos");
  /**
   * The real user.home is kept here and put back in closeFrame.
   */
  private String userHome;
  private JAlbumFrame frame;
  /**
   * The list is synchronized because the answering thread adds to it while the test thread reads
   * it.
   */
  private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  private Thread answerer;

  @Before
  public void openFrame() throws Exception {
    userHome = System.getProperty("user.home");
    // The home folder is switched before the frame is built. The answerer is started before the
    // frame, so any box shown while the frame opens is already answered.
    System.setProperty("user.home", home.getRoot().getPath());
    answerer = Fixtures.answerOk(messages);
    frame = Fixtures.showFrame();
  }

  @After
  public void closeFrame() {
    // Interrupting the answerer ends its loop. Exit on close is turned off before dispose. The
    // property is restored and the relative photo folder is deleted.
    answerer.interrupt();
    frame.setExitOnClose(false);
    frame.dispose();
    System.setProperty("user.home", userHome);
    Fixtures.delete(photos);
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  private void onEdt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  /** Waits for the album run started by a make button. */
  private void awaitRun() throws Exception {
    // processThread is null when no run was started. The join is limited to 60 seconds.
    Thread run = frame.processThread;
    if (run != null) {
      run.join(60000);
    }
    // The empty task returns only after the events queued before it, such as status bar updates
    // from the run, have been handled.
    onEdt(new Runnable() {
      public void run() {
      }
    });
  }

  /** Holds the engine at the named image until the latch opens. */
  private void holdAt(final String name, final CountDownLatch latch) {
    // The listener blocks the engine's thread inside imageProcessingStarted when e.msg equals
    // name. An interrupt is swallowed and only ends the wait.
    frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
      public void errorOccured(Throwable t, File f) {
      }

      public void imageProcessingStarted(AlbumBeanEvent e) {
        try {
          if (name.equals(e.msg)) {
            latch.await();
          }
        } catch (InterruptedException ex) {
        }
      }

      public void imageProcessingFinished(AlbumBeanEvent e) {
      }
    });
  }

  @Test
  public void makesViewsAndAbortsAnAlbumInTheImageFolder() throws Exception {
    photos.mkdirs();
    // Date order c, a, b; the custom order below is b, c, a.
    Fixtures.jpeg(new File(photos, "a.jpg"), 400, 300, Color.ORANGE).setLastModified(2000000000000L);
    // The times are c 1,900,000,000,000, a 2,000,000,000,000 and b 2,100,000,000,000 ms, so date
    // order is c, a, b.
    Fixtures.jpeg(new File(photos, "b.jpg"), 400, 300, Color.ORANGE).setLastModified(2100000000000L);
    Fixtures.jpeg(new File(photos, "c.jpg"), 400, 300, Color.ORANGE).setLastModified(1900000000000L);
    onEdt(new Runnable() {
      public void run() {
        frame.directory.setText(photos.getPath());
        // Setting text fires no handlers, so each handler is called after it, with a null event.
        frame.directory_keyReleased(null);
        frame.sameDirectory.setSelected(true);
        frame.sameDirectory_actionPerformed(null);
        frame.cols.setText("2");
        // Two columns and one row give two thumbnails per page, so three images need index.html
        // and index2.html.
        frame.rows.setText("1");
        frame.thumbSize.setSelectedItem("90x90");
        // With "same directory" and a relative folder, View opens <folder>/index.html.
        frame.viewAlbumButton_actionPerformed(null);
      }
    });
    File index = new File(photos, "index.html");
    // The status bar must show the index path between ": " and a space. A failure also prints the
    // message boxes seen.
    assertTrue(frame.statusBar.getText() + messages, frame.statusBar.getText().contains(": " + index.getPath() + " "));

    // The handler writes albumfiles.txt listing the images in their current date order, which the
    // next line checks.
    frame.editImageOrderingButton_actionPerformed(null);
    File order = new File(photos, "albumfiles.txt");
    assertTrue(frame.statusBar.getText() + messages, order.exists());
    String listed = read(order);
    assertTrue(listed, listed.indexOf("c.jpg") < listed.indexOf("a.jpg") && listed.indexOf("a.jpg") < listed.indexOf("b.jpg"));
    // The file is rewritten in the custom order b, c, a; the "#" line is a comment.
    Files.write(order.toPath(), "# edited\nb.jpg\nc.jpg\na.jpg\n".getBytes("UTF-8"));

    frame.makeAlbumButton_actionPerformed(null);
    awaitRun();
    // The run must log no errors.
    assertEquals(0, frame.errorBuffer.length());
    String page1 = read(index);
    // Page 1 holds b then c, and a moves to page 2, so the custom order overrides date order.
    assertTrue(page1, page1.indexOf("thumbs/b.jpg") > 0 && page1.indexOf("thumbs/b.jpg") < page1.indexOf("thumbs/c.jpg"));
    assertTrue(read(new File(photos, "index2.html")).contains("thumbs/a.jpg"));
    // The 400x300 image scaled into 90x90 comes out 90 wide (400 × 90/400).
    assertEquals(90, ImageIO.read(new File(photos, "thumbs/a.jpg")).getWidth());

    // Rebuild all, held at its first image (b) until Abort is pressed in the progress dialog.
    final CountDownLatch aborted = new CountDownLatch(1);
    holdAt("b.jpg", aborted);
    // The thumbnails are deleted so the rebuild has to write each one again and a missing file
    // shows it was skipped.
    Fixtures.delete(new File(photos, "thumbs"));
    frame.rebuildAllButton_actionPerformed(null);
    // Waits up to 200 × 50 ms = 10 seconds for the progress dialog to show.
    for (int i = 0; i < 200 && !frame.progressDialog.isVisible(); i++) {
      Thread.sleep(50);
    }
    onEdt(new Runnable() {
      public void run() {
        // The dialog is wide enough for all its buttons, Abort included.
        javax.swing.JButton abort = frame.progressDialog.abortButton;
        // The Abort button's right edge, in content-pane coordinates, must lie inside the pane's
        // width.
        assertTrue(javax.swing.SwingUtilities.convertRectangle(abort.getParent(), abort.getBounds(), frame.progressDialog.getContentPane()).getMaxX()
          <= frame.progressDialog.getContentPane().getWidth());
        frame.progressDialog.abortButton.doClick();
      }
    });
    // The latch is opened only after Abort is clicked, so the engine sees the abort while still on
    // b. b's thumbnail is finished and the later c and a are skipped.
    aborted.countDown();
    awaitRun();
    assertEquals(Msg.getString("ui.operationAborted"), frame.statusBar.getText());
    assertTrue(new File(photos, "thumbs/b.jpg").exists());
    assertFalse(new File(photos, "thumbs/a.jpg").exists());
    // The aborted run also hides the progress dialog.
    assertFalse(frame.progressDialog.isVisible());

    // Paused after c, then the dialog's window closed: the run ends as with Abort.
    final CountDownLatch paused = new CountDownLatch(1);
    holdAt("c.jpg", paused);
    frame.rebuildAllButton_actionPerformed(null);
    for (int i = 0; i < 200 && !frame.progressDialog.isVisible(); i++) {
      Thread.sleep(50);
    }
    // The thread is kept in a local so the checks below still have it if the field changes.
    Thread run = frame.processThread;
    onEdt(new Runnable() {
      public void run() {
        // Pause is clicked while the engine is held at c, and the hold is then released.
        frame.progressDialog.pauseButton.doClick();
      }
    });
    paused.countDown();
    // The WAITING state shows the run thread has stopped in its pause, and only then is the
    // dialog's window closed.
    for (int i = 0; i < 200 && run.getState() != Thread.State.WAITING; i++) {
      Thread.sleep(50);
    }
    onEdt(new Runnable() {
      public void run() {
        frame.progressDialog.dispatchEvent(new java.awt.event.WindowEvent(frame.progressDialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
      }
    });
    // The closed window must end the paused run within 20 seconds, before a, the last image, gets
    // a thumbnail.
    run.join(20000);
    assertFalse(run.isAlive());
    assertFalse(new File(photos, "thumbs/a.jpg").exists());
  }

  /** Runs action on the event thread, approves f in the file chooser it opens, and waits for its end. */
  private void choose(final Runnable action, final File f) throws Exception {
    final CountDownLatch done = new CountDownLatch(1);
    // The action is queued with invokeLater, not invokeAndWait, because the modal chooser keeps it
    // from returning until the chooser closes.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        action.run();
        done.countDown();
      }
    });
    // For up to 10 seconds, the test looks for a showing dialog whose content pane's first child
    // is a JFileChooser. It then approves f on the event thread and waits up to 30 seconds for the
    // action to end.
    for (int i = 0; i < 200; i++) {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponentCount() > 0
          && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JFileChooser) {
          final javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
          onEdt(new Runnable() {
            public void run() {
              chooser.setSelectedFile(f);
              chooser.approveSelection();
            }
          });
          assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
          return;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no file chooser");
  }

  /** Every setting as the engine receives it from the window, user variables included. */
  private String settings() throws Exception {
    final String[] result = new String[1];
    onEdt(new Runnable() {
      public void run() {
        // ui2Engine copies the window's fields into the engine first. A TreeMap sorts the
        // properties so that two snapshots compare as equal strings.
        frame.ui2Engine();
        try {
          result[0] = new java.util.TreeMap(BeanBinder.getProperties(frame.engine)).toString();
        } catch (Exception ex) {
          // An exception here becomes the result text, so it shows up in the comparison instead of
          // being lost on the event thread.
          result[0] = ex.toString();
        }
      }
    });
    return result[0];
  }

  @Test
  public void projectKeepsEverySettingAndUserVariables() throws Exception {
    final File imageDir = home.newFolder("photos");
    // The style count is kept to check that New later leaves the style list at the same size.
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
      }
    });
    // Save as, through its file chooser; the extension is added.
    choose(new Runnable() {
      public void run() {
        // The chosen name "trip" is saved as trip.jap.
        frame.jMenuFileSaveAs_actionPerformed(null);
      }
    }, new File(home.getRoot(), "trip"));
    onEdt(new Runnable() {
      public void run() {
        // The settings are saved as defaults, then into the image folder, then into its output
        // folder "web", which must exist first.
        frame.jMenuFileSaveAsDefault_actionPerformed(null);
        frame.jMenuFileSaveProjectInImageDirectory_actionPerformed(null);
        new File(imageDir, "web").mkdir();
        frame.jMenuFileSaveProjectInAlbum_actionPerformed(null);
      }
    });
    // This snapshot, taken after the saves, is what every load below must restore.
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
    // Without the defaults file, New falls back to the engine's own values: an empty date format,
    // debug off, no user variables, the same styles, and Save disabled.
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

    // A recent project, Open through its file chooser, and a dropped project file, saved with its
    // extension in capitals, load every value back into the window.
    onEdt(new Runnable() {
      public void run() {
        // The recent-projects handler takes the project's absolute path as the event's action
        // command.
        frame.jMenuFileRecentProjects_fileSelected(new ActionEvent(this, 0, project.getAbsolutePath()));
      }
    });
    assertEquals(changed, settings());
    assertTrue(frame.debugMode.isSelected() && !frame.highQualityThumbs.isSelected());
    assertEquals("Trip", frame.userVariablesTable.getMap().get("title"));
    // After a load, Save is enabled again.
    assertTrue(frame.jMenuFileSave.isEnabled());
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
      }
    });
    choose(new Runnable() {
      public void run() {
        frame.jMenuFileOpen_actionPerformed(null);
      }
    }, project);
    assertEquals(changed, settings());
    final File capitals = new File(home.getRoot(), "TRIP.JAP");
    onEdt(new Runnable() {
      public void run() {
        // saveProject returns true for the capitalised name, and dropping that file on the window
        // loads it back.
        assertTrue(frame.saveProject(capitals));
        frame.jMenuFileNew_actionPerformed(null);
        frame.jFileDropPanel1_filesDropped(new FileDropEvent(this, Collections.singletonList(capitals)));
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
    // Waits up to 100 × 50 ms for the load-project box to be answered, which the answerer records
    // as the last message. The list already holds earlier messages, so the last one can be read.
    for (int i = 0; i < 100 && !Msg.getString("ui.loadProjectFile").equals(messages.get(messages.size() - 1)); i++) {
      Thread.sleep(50);
    }
    assertEquals(changed, settings());
    // The image folder's chooser offers the folder's project file too; the output folder's sets it.
    onEdt(new Runnable() {
      public void run() {
        frame.jMenuFileNew_actionPerformed(null);
      }
    });
    choose(new Runnable() {
      public void run() {
        // Choosing the image folder offers its project file, which the answerer accepts.
        frame.chooseDirectoryButton_actionPerformed(null);
      }
    }, imageDir);
    assertEquals(changed, settings());
    choose(new Runnable() {
      public void run() {
        frame.chooseOutputDirectoryButton_actionPerformed(null);
      }
    }, home.getRoot());
    // The output chooser puts the chosen folder's absolute path in the field.
    assertEquals(home.getRoot().getAbsolutePath(), frame.outputDirectory.getText());
  }

  @Test
  public void nonNumericRowsGiveAMessage() throws Exception {
    photos.mkdirs();
    onEdt(new Runnable() {
      public void run() {
        frame.directory.setText(photos.getPath());
        frame.sameDirectory.setSelected(true);
        frame.rows.setText("three");
        // Rows holds a non-number when Make album is pressed.
        frame.makeAlbumButton_actionPerformed(null);
      }
    });
    // The make confirmation, then the error of the field, and no run.
    assertEquals(null, frame.processThread);
    assertEquals(2, messages.size());
    assertEquals("For input string: \"three\"", messages.get(1));
  }

  @Test
  public void variablesTableReportsEachNewRow() throws Exception {
    final javax.swing.JTable table = frame.userVariablesTable;
    // The row count each listener of the table's model (the table itself among them) sees.
    final List<Integer> seen = new ArrayList<Integer>();
    onEdt(new Runnable() {
      public void run() {
        // The listener records the row count after each model change, so the counts show which
        // rows were added.
        table.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
          public void tableChanged(javax.swing.event.TableModelEvent e) {
            seen.add(table.getRowCount());
          }
        });
        // Typed into the blank last row, which gets a new blank row below it.
        table.editCellAt(0, 0);
        ((javax.swing.JTextField) table.getEditorComponent()).setText("title");
        // Committing "title" in the single blank row adds a blank row below it, giving 2 rows; put
        // then adds another, giving 3.
        table.getCellEditor().stopCellEditing();
        assertTrue(seen.contains(2));
        frame.userVariablesTable.put("caption", "Trip");
        assertTrue(seen.contains(3));
      }
    });
  }

  @Test
  public void recentListWithoutStoreFileIsKeptInTheHomeFolder() {
    JFileListMenu menu = new JFileListMenu();
    menu.addFileName("trip.jap");
    // The menu has no store file, so save writes RecentFileList.cfg to user.home, here the
    // temporary folder. A new menu reads the name back from it.
    assertTrue(menu.save());
    assertTrue(new File(home.getRoot(), "RecentFileList.cfg").exists());
    assertEquals("trip.jap", new JFileListMenu().getItem(0).getText());
  }
}
