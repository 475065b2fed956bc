/*
 * Passes each action event it gets, unchanged, to language_actionPerformed of the JPrefsPanel
 * given at construction, and keeps no other state.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JPrefsPanel_language_actionAdapter implements ActionListener {

  private final JPrefsPanel adaptee;

  JPrefsPanel_language_actionAdapter(JPrefsPanel adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.language_actionPerformed(e);
  }
}
