package se.dradedex.net;

/**
 * A folder made available by the built-in web server at a URI.
 * Shares are equal when their URIs are equal: one URI serves one folder.
 */
public class Share {

  /** Path on the server, starting with "/", for example "/summer" */
  public String uri;

  /** The folder served at uri */
  public String localPath;

  /** Only active shares are served */
  public boolean active;

  /** Ask for userName and password (HTTP Basic authentication) */
  public boolean passwordProtect;

  public String userName = "";

  public String password = "";

  /**
   * passwordProtect starts false, and the credentials start empty.
   */
  public Share(String localPath, String uri, boolean active) {
    this.localPath = localPath;
    this.uri = uri;
    this.active = active;
  }

  /**
   * Equality uses uri alone, matching hashCode, so a set or map keeps one share per URI.
   */
  public boolean equals(Object o) {
    return o instanceof Share && ((Share) o).uri.equals(uri);
  }

  public int hashCode() {
    return uri.hashCode();
  }

  /** Shown in the list of shares */
  public String toString() {
    return uri;
  }
}
