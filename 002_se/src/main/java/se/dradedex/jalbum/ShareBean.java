package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import net.sbbi.upnp.messages.UPNPResponseException;

import org.mortbay.http.BasicAuthenticator;
import org.mortbay.http.HashUserRealm;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.http.handler.SecurityHandler;
import org.mortbay.util.MultiException;

import se.dradedex.jalbum.event.StatusListener;
import se.dradedex.net.Share;

/**
 * The built-in web server: serves the folder of each active share at its URI.
 * Settings and shares are kept in a file in the user's home folder.
 */
public class ShareBean {

  /**
   * Each protected share's single user gets this role, and its context requires it.
   */
  private static final String ROLE = "viewer";

  /**
   * Used until loadSettings or setPort changes it. It applies at the next start.
   */
  private int port = 8080;

  /** Host name used in the URLs of shares; empty means the gateway's external address */
  private String hostName = "";

  private boolean doPortMapping;

  /** Log requests to a file in the user's home folder */
  private boolean logging;

  /**
   * The index in this list is the share's number in the settings file.
   */
  private List shares = new ArrayList();

  private HttpServer server;

  /**
   * fireStatusChanged iterates a copy, so a listener may add listeners while being notified.
   */
  private Vector statusListeners = new Vector();

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  public boolean isDoPortMapping() {
    return doPortMapping;
  }

  public void setDoPortMapping(boolean doPortMapping) {
    this.doPortMapping = doPortMapping;
  }

  public boolean isLogging() {
    return logging;
  }

  public void setLogging(boolean logging) {
    this.logging = logging;
  }

  /**
   * @return the shares in display order; the list itself, so changes to it change the shares
   */
  public List getShares() {
    return shares;
  }

  /**
   * Replaces the shares. A running server serves them at once: its contexts are made anew.
   */
  public synchronized void setShares(List shares) {
    // The list is kept, not copied. Later changes to it reach the server only through another
    // setShares or start.
    this.shares = shares;
    // A stopped server picks up the shares at its next start.
    if (!isRunning()) return;
    try {
      // Every old context is stopped and removed, including those of shares that did not change.
      HttpContext[] contexts = server.getContexts();
      for (int i = 0; i < contexts.length; i++) {
        contexts[i].stop();
        server.removeContext(contexts[i]);
      }
      addContexts();
      // Contexts added to a running server are started here, because addContexts only adds them.
      contexts = server.getContexts();
      for (int i = 0; i < contexts.length; i++) {
        contexts[i].start();
      }
    }
    catch (Exception e) {
      // Reported to listeners rather than thrown, so the caller does not hear of the failure.
      fireStatusChanged("Web server could not serve the shares: " + e);
    }
  }

  public void addStatusListener(StatusListener l) {
    statusListeners.add(l);
  }

  private void fireStatusChanged(String msg) {
    for (Iterator i = new ArrayList(statusListeners).iterator(); i.hasNext();) {
      ((StatusListener) i.next()).statusChanged(msg);
    }
  }

  public boolean isRunning() {
    return server != null && server.isStarted();
  }

  /**
   * Starts serving the active shares on the port.
   * @throws MultiException holding a java.net.BindException if the port is taken
   */
  public synchronized void start() throws Exception {
    // Every start builds a new server from the current port, shares and logging setting.
    server = new HttpServer();
    SocketListener listener = new SocketListener();
    listener.setPort(port);
    server.addListener(listener);
    addContexts();
    // setLogger acts only on a non-null server, so it must come after the server is made.
    setLogger();
    try {
      server.start();
    }
    catch (Exception e) {
      // Let go of whatever did start
      server.stop();
      // After this, isRunning() is false and stop() does nothing.
      server = null;
      fireStatusChanged("Web server could not start on port " + port + ": " + e);
      // Rethrown after listeners are told, e.g. a MultiException holding a BindException for a
      // taken port.
      throw e;
    }
    fireStatusChanged("Web server started on port " + port);
  }

  /**
   * Adds a context for each active share, password protected where the share asks for it.
   */
  private void addContexts() {
    for (Iterator i = shares.iterator(); i.hasNext();) {
      Share share = (Share) i.next();
      // An inactive share gets no context, so its folder is not served.
      if (!share.active) continue;
      // For example, uri "/trip" serves everything under "/trip/".
      HttpContext context = server.addContext(share.uri + "/*");
      // The trailing separator marks the base as a folder.
      context.setResourceBase(new File(share.localPath).getAbsolutePath() + File.separator);
      if (share.passwordProtect) {
        // The realm is named after the uri, and the realm name is what Basic authentication shows
        // at the login prompt.
        HashUserRealm realm = new HashUserRealm(share.uri);
        realm.put(share.userName, share.password);
        realm.addUserToRole(share.userName, ROLE);
        context.setRealm(realm);
        context.setAuthenticator(new BasicAuthenticator());
        // The constraint covers every path in the context and demands ROLE.
        context.addSecurityConstraint("/*", new SecurityConstraint(share.uri, ROLE));
        // Handlers run in the order added, so the security check comes before the files are
        // served.
        context.addHandler(new SecurityHandler());
      }
      context.addHandler(new ResourceHandler());
    }
  }

  public synchronized void stop() throws Exception {
    if (server != null) {
      server.stop();
      server = null;
      fireStatusChanged("Web server stopped");
    }
  }

  /**
   * Applies the logging setting: with logging on, requests are appended to a log file in the user's home folder.
   * Takes effect at the next start.
   */
  public void setLogger() throws IOException {
    if (server != null) {
      // The log is in NCSA format, in .jalbum-share.log in the home folder. With logging off, no
      // log is set.
      server.setRequestLog(logging ? new NCSARequestLog(new File(System.getProperty("user.home"), ".jalbum-share.log").getPath()) : null);
    }
  }

  /**
   * The address of this network on the Internet, as told by the UPnP Internet gateway device.
   * No UPnP gateway search is done here (its multicast would leave this machine), so there is no gateway to ask.
   * @throws IOException as no gateway is found
   */
  public String getExternalAddress() throws IOException, UPNPResponseException {
    // Always throws, so callers always take their no-gateway path.
    throw new IOException("No UPnP Internet gateway device found");
  }

  /**
   * Asks the UPnP Internet gateway device to forward the port to this machine.
   * @throws IOException as no gateway is found
   */
  public void ensurePortMapping() throws Exception {
    // Listeners hear of it before the exception reaches the caller.
    fireStatusChanged("No UPnP Internet gateway device found: the port is not forwarded");
    throw new IOException("No UPnP Internet gateway device found");
  }

  /**
   * Fetches the server's own root URL through the host name (or external address), as others would reach it.
   * @return true if the server answered
   */
  public boolean albumAccessTest() {
    try {
      // With an empty hostName, getExternalAddress() throws, so the test fails with a status
      // message.
      String host = hostName.length() > 0 ? hostName : getExternalAddress();
      HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + ":" + port + "/").openConnection();
      // The 5-second connect and read limits keep an unreachable address from blocking the caller.
      con.setConnectTimeout(5000);
      con.setReadTimeout(5000);
      // Any answer, even "not found" or "unauthorized", shows the server can be reached
      con.getResponseCode();
      con.disconnect();
      return true;
    }
    catch (Exception e) {
      fireStatusChanged("Web server not reachable: " + e);
      return false;
    }
  }

  private static File getSettingsFile() {
    return new File(System.getProperty("user.home"), ".jalbum-shares.properties");
  }

  public void saveSettings() throws IOException {
    Properties props = new Properties();
    // The values are saved as text, e.g. "8080" or "true", which loadSettings parses back.
    props.setProperty("port", "" + port);
    props.setProperty("hostName", hostName);
    props.setProperty("doPortMapping", "" + doPortMapping);
    props.setProperty("logging", "" + logging);
    // A count plus indexed keys, e.g. share0.uri, share1.uri. loadSettings reads indexes 0 to
    // count-1.
    props.setProperty("shares", "" + shares.size());
    for (int i = 0; i < shares.size(); i++) {
      Share share = (Share) shares.get(i);
      // Properties rejects null values, so uri, localPath, userName and password must all be
      // non-null.
      props.setProperty("share" + i + ".uri", share.uri);
      props.setProperty("share" + i + ".localPath", share.localPath);
      props.setProperty("share" + i + ".active", "" + share.active);
      props.setProperty("share" + i + ".passwordProtect", "" + share.passwordProtect);
      props.setProperty("share" + i + ".userName", share.userName);
      props.setProperty("share" + i + ".password", share.password);
    }
    OutputStream out = new FileOutputStream(getSettingsFile());
    try {
      props.store(out, "Web server settings and shares");
    }
    finally {
      // The file is closed even when store fails. The exception still reaches the caller.
      out.close();
    }
  }

  /**
   * Reads the settings saved by saveSettings, if any. A file that can't be read leaves the settings as they are.
   */
  public void loadSettings() {
    File file = getSettingsFile();
    if (!file.exists()) return;
    Properties props = new Properties();
    try {
      InputStream in = new FileInputStream(file);
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
      // A missing key keeps the current port. A non-number throws and is caught below.
      port = Integer.parseInt(props.getProperty("port", "" + port));
      hostName = props.getProperty("hostName", hostName);
      // Only "true", in any case, gives true. A missing value gives false.
      doPortMapping = Boolean.valueOf(props.getProperty("doPortMapping")).booleanValue();
      logging = Boolean.valueOf(props.getProperty("logging")).booleanValue();
      // Values are assigned as they are read, so an error keeps those assigned before it. Lists
      // returned earlier by getShares are no longer the shares.
      shares = new ArrayList();
      int n = Integer.parseInt(props.getProperty("shares", "0"));
      for (int i = 0; i < n; i++) {
        // The Share constructor takes localPath first, then uri, then active.
        Share share = new Share(props.getProperty("share" + i + ".localPath"), props.getProperty("share" + i + ".uri"),
                                Boolean.valueOf(props.getProperty("share" + i + ".active")).booleanValue());
        share.passwordProtect = Boolean.valueOf(props.getProperty("share" + i + ".passwordProtect")).booleanValue();
        // A missing user name or password reads as "".
        share.userName = props.getProperty("share" + i + ".userName", "");
        share.password = props.getProperty("share" + i + ".password", "");
        shares.add(share);
      }
    }
    catch (Exception e) {
      // Reported to listeners, not thrown, so starting up goes on.
      fireStatusChanged("Could not read " + file + ": " + e);
    }
  }
}
