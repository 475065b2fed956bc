/*
 * Starts an embedded Apache FtpServer on loopback with one writable user, builds an album from two
 * generated JPEGs and then drives the main window's publish fields and buttons directly. A
 * listener on the frame's engine records each started item, and that list is how the test counts
 * what was sent. A wrong password must yield a 530 status, the right one must create the missing
 * remote folder, and Upload all must mirror the local tree. After b.jpg changes and the album is
 * rebuilt, the smart upload must send only b's images and the pages. The frame and the server are
 * closed in the finally block.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Publish tab against an FTP server on 127.0.0.1: Test connection, Upload all, then a smart
 * upload after one image changed. Needs a display; run from the program folder.
 */
public class PublishTabTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testsConnectionAndUploadsAllThenOnlyWhatChanged() throws Exception {
    File home = tmp.newFolder("ftphome");
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listenerFactory = new ListenerFactory();
    listenerFactory.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port, which is read back from the listener named
    // "default" after start.
    listenerFactory.setPort(0);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    // Passive data connections also use loopback, matching the passive mode that is selected in
    // the window.
    data.setPassiveAddress("127.0.0.1");
    listenerFactory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    serverFactory.addListener("default", listenerFactory.createListener());
    BaseUser user = new BaseUser();
    user.setName("FtpUser");
    user.setPassword("FtpPwd");
    user.setHomeDirectory(home.getPath());
    // Without write permission the server would refuse both the folder creation and the stored
    // files.
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    serverFactory.getUserManager().save(user);
    FtpServer server = serverFactory.createServer();
    server.start();

    File photos = tmp.newFolder("photos");
    File album = new File(photos, "album");
    Fixtures.jpeg(new File(photos, "a.jpg"), 400, 300, Color.RED);
    Fixtures.jpeg(new File(photos, "b.jpg"), 400, 300, Color.BLUE);
    makeAlbum(photos);

    final JAlbumFrame frame = Fixtures.showFrame();
    // Synchronized because events can arrive from the upload thread while the test thread reads
    // and clears the list.
    final List sent = Collections.synchronizedList(new ArrayList());
    frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
      public void imageProcessingStarted(AlbumBeanEvent e) {
        // An entry looks like "album/slides/b.jpg", which is the form the sorted list is compared
        // against.
        sent.add(e.relPath + "/" + e.msg);
      }
      public void imageProcessingFinished(AlbumBeanEvent e) {
      }
      public void errorOccured(Throwable t, File f) {
      }
    });
    try {
      frame.directory.setText(photos.getPath());
      frame.outputDirectory.setText(album.getPath());
      frame.ftpServer.setText("127.0.0.1");
      // The cast gives access to the listener, so the window is given the port that was actually
      // bound.
      frame.ftpPort.setText(String.valueOf(((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort()));
      frame.ftpUser.setText("FtpUser");
      frame.ftpPassword.setText("wrong");
      frame.remoteDirectory.setText("album");
      frame.passiveMode.setSelected(true);

      frame.testConnectionButton_actionPerformed(null);
      // 530 is the FTP reply for a failed login, and the status text must begin with that code.
      assertTrue(frame.statusBar.getText(), frame.statusBar.getText().startsWith("530"));

      // The remote folder is missing: the tab offers to make it.
      frame.ftpPassword.setText("FtpPwd");
      // Set before the press, so the offer to create the missing remote folder gets a yes.
      Fixtures.answer("OptionPane.yesButtonText");
      frame.testConnectionButton_actionPerformed(null);
      assertEquals(Msg.getString("ui.connectedOk"), frame.statusBar.getText());
      File remote = new File(home, "album");
      assertTrue(remote.isDirectory());

      upload(frame, true);
      List local = tree(album, "");
      // Names and sizes must match file for file, so a partly transferred file fails here.
      assertEquals(local, tree(remote, ""));
      // One started event is expected per local file.
      assertEquals(local.size(), sent.size());
      assertTrue(new File(remote, JAlbumFrame.PROJECT_FILE_NAME).exists());
      // The project file goes to the server, but the password must not appear in it.
      assertFalse(new String(Files.readAllBytes(new File(remote, JAlbumFrame.PROJECT_FILE_NAME).toPath())).contains("FtpPwd"));

      // b changes; the album is made again; the smart upload sends b's images and nothing of a,
      // and the pages, as asked.
      Fixtures.jpeg(new File(photos, "b.jpg"), 400, 300, Color.GREEN);
      // Setting the time a minute ahead makes b.jpg newer than the first album's output.
      new File(photos, "b.jpg").setLastModified(System.currentTimeMillis() + 60000);
      makeAlbum(photos);
      // Cleared so that only the smart upload's events are compared.
      sent.clear();
      frame.alwaysUploadPages.setSelected(true);
      upload(frame, false);
      // Uploads may come in any order, so the list is sorted before it is compared with the fixed
      // string.
      Collections.sort(sent);
      assertEquals("[album/index.html, album/slides/a.html, album/slides/b.html, album/slides/b.jpg, album/thumbs/b.jpg]", sent.toString());
      // Comparing bytes shows that the new green image reached the server and not just a file of
      // the same size.
      assertArrayEquals(Files.readAllBytes(new File(album, "slides/b.jpg").toPath()),
        Files.readAllBytes(new File(remote, "slides/b.jpg").toPath()));
    } finally {
      frame.setExitOnClose(false);
      frame.dispose();
      server.stop();
    }
  }

  /**
   * The relative output directory "album" ends up under photos, which is where the test looks for
   * it.
   */
  private static void makeAlbum(File photos) throws Exception {
    AlbumBean maker = new AlbumBean();
    maker.setDirectory(photos.getPath());
    maker.setOutputDirectory("album");
    maker.makeAlbum();
  }

  /** Presses Upload all or Upload, answers OK and waits for the upload thread. */
  private static void upload(JAlbumFrame frame, boolean all) throws Exception {
    Fixtures.answer("OptionPane.okButtonText");
    if (all)
      frame.uploadAll_actionPerformed(null);
    else
      frame.smartUploadButton_actionPerformed(null);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("FTP upload"))
        t.join(60000);
    }
  }

  /** The relative paths and sizes of the files under dir but the project file, sorted. */
  private static List tree(File dir, String prefix) {
    List list = new ArrayList();
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory())
        list.addAll(tree(files[i], prefix + files[i].getName() + "/"));
      else if (!files[i].getName().equals(JAlbumFrame.PROJECT_FILE_NAME))
        list.add(prefix + files[i].getName() + " " + files[i].length());
    }
    // Each level is sorted, so the order that listFiles returns does not affect the comparison.
    Collections.sort(list);
    return list;
  }
}
