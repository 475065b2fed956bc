package se.dradedex.jalbum;

import javax.swing.ImageIcon;

/**
 * The icons of the settings window: its folder buttons and its tabs.
 */
class Icons {
  ImageIcon openIcon = icon("openFile.gif");
  ImageIcon mainTabIcon = icon("images/tabs/main.png");
  ImageIcon imagesTabIcon = icon("images/tabs/images.png");
  ImageIcon navigationTabIcon = icon("images/tabs/navigation.png");
  ImageIcon advancedTabIcon = icon("images/tabs/advanced.png");
  ImageIcon skinTabIcon = icon("images/tabs/skin.png");

  private static ImageIcon icon(String name) {
    // Names resolve against this class's package. A missing resource gives a null URL and fails
    // when Icons is made.
    return new ImageIcon(Icons.class.getResource(name));
  }
}
