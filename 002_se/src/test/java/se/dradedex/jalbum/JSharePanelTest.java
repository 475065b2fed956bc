package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The share panel serving albums from the built-in web server on 127.0.0.1.
 */
public class JSharePanelTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String userHome;
  private JAlbumFrame frame;
  private JSharePanel panel;
  private int port;

  @Before
  public void setUp() throws Exception {
    // The panel keeps its settings and shares in the user's home folder
    userHome = System.getProperty("user.home");
    // Set before the frame and panel are built, so both see the temporary folder; the earlier
    // value is kept for tearDown.
    System.setProperty("user.home", tmp.newFolder("home").getPath());
    frame = new JAlbumFrame();
    panel = new JSharePanel(frame);
    // Port 0 lets the system pick a free port; the socket is closed at once so the server can bind
    // that port later.
    ServerSocket s = new ServerSocket(0);
    port = s.getLocalPort();
    s.close();
    panel.shareBean.setPort(port);
    panel.shareBean.setHostName("127.0.0.1");
  }

  @After
  public void tearDown() throws Exception {
    panel.shareBean.stop();
    frame.dispose();
    System.setProperty("user.home", userHome);
  }

  private File album(String name) throws IOException {
    File dir = tmp.newFolder(name);
    FileWriter w = new FileWriter(new File(dir, "index.html"));
    w.write("<html><body>Album " + name + "</body></html>");
    w.close();
    return dir;
  }

  /** Enters a share in the panel's fields and security dialog, then presses Update */
  private void share(String uri, File dir, String user, String password) {
    panel.uri.setText(uri);
    panel.localPath.setText(dir.getPath());
    panel.active.setSelected(true);
    // Password protection follows whether a user is given; a null user or password becomes an
    // empty field.
    panel.securityDialog.passwordProtect.setSelected(user != null);
    panel.securityDialog.userName.setText(user == null ? "" : user);
    panel.securityDialog.password.setText(password == null ? "" : password);
    panel.updateShareButton.doClick();
  }

  private static int get(String url, String credentials) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    if (credentials != null) {
      // Basic credentials are "user:password" in Base64, so "guest:secret" is sent as
      // "Z3Vlc3Q6c2VjcmV0".
      con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
    }
    // getResponseCode returns 401 as a code rather than throwing, so callers can compare it; a
    // refused connection still throws.
    return con.getResponseCode();
  }

  @Test
  public void servesSharesWhileStarted() throws Exception {
    share("/summer", album("summer"), null, null);
    panel.startButton.doClick();
    assertTrue(panel.shareBean.isRunning());
    // A share added while the server runs is served at once
    share("/private", album("private"), "guest", "secret");

    // The URL shown is that of the share selected last (Update clears the selection, the fields stay)
    assertEquals("http://127.0.0.1:" + port + "/private/", panel.url.getText());
    HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/summer/").openConnection();
    assertEquals(200, con.getResponseCode());
    InputStream in = con.getInputStream();
    assertEquals("<html><body>Album summer</body></html>", new String(in.readAllBytes(), "UTF-8"));
    in.close();
    // The private share answers 401 both with no credentials and with a wrong password, and 200
    // only for guest:secret.
    assertEquals(401, get(panel.url.getText(), null));
    assertEquals(401, get(panel.url.getText(), "guest:wrong"));
    assertEquals(200, get(panel.url.getText(), "guest:secret"));

    panel.stopButton.doClick();
    assertFalse(panel.shareBean.isRunning());
    assertEquals("Web server not running", panel.url.getText());
    // After Stop the connection itself is expected to be refused; any answer from the server
    // reaches the AssertionError.
    try {
      get("http://127.0.0.1:" + port + "/summer/", null);
      throw new AssertionError("still served after Stop");
    }
    catch (java.net.ConnectException e) {
      // Stopped
    }
  }

  @Test
  public void busyPortGivesMessage() throws Exception {
    share("/summer", album("summer"), null, null);
    final String[] message = new String[1];
    // Reads and closes the error dialog that Start shows
    Thread closer = new Thread() {
      public void run() {
        try {
          JDialog d = Fixtures.dialog(Msg.getString("share.shareAlbum"));
          message[0] = "" + Fixtures.pane(d).getMessage();
          d.dispose();
        }
        catch (Exception e) {
          // Interrupted
        }
      }
    };
    // Holding the chosen port with another socket makes the server's bind fail when Start is
    // clicked.
    ServerSocket busy = new ServerSocket(port);
    try {
      // The closer runs beside the click because Start shows the error dialog while the test
      // thread is still inside doClick; it finds the dialog by its title and keeps its message.
      closer.start();
      panel.startButton.doClick();
      // Waiting here makes sure message[0] is set before the checks below read it.
      closer.join();
    }
    finally {
      busy.close();
    }
    assertFalse(panel.shareBean.isRunning());
    assertTrue(panel.stopButton.isSelected());
    // The port-in-use message, naming the port
    assertEquals(Msg.getString("share.bindErrorInfo").replace("{0,number,#}", "" + port), message[0]);
  }
}
