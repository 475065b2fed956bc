/*
 * Shows its text in blue with a hand cursor; a click passes the URL last given to setURL to
 * BrowserLauncher, which opens it in the browser. Until a URL is set, clicks do nothing.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JLabel;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * A label looking like a web link; clicking it opens its URL in the browser.
 */
public class JLinkLabel extends JLabel {
  /**
   * Read at click time, so a later setURL changes where the next click goes.
   */
  private String url;

  public JLinkLabel(String text) {
    super(text);
    setForeground(Color.blue);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (url == null)
          return;
        try {
          BrowserLauncher.openURL(url);
        } catch (IOException ex) {
          // A failed launch is only printed; the label stays usable for further clicks.
          ex.printStackTrace();
        }
      }
    });
  }

  public void setURL(String url) {
    this.url = url;
  }
}
