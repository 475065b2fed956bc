package se.dradedex.util;

import java.awt.Color;

/**
 * Color utilities
 */
public class Colors {
  /**
   * Parses an HTML color
   * @param htmlColor hexadecimal RGB, with or without a leading '#', e.g. "#ff0000"
   * @return the color
   * @throws NumberFormatException if the text is not hexadecimal
   */
  public static Color getHTMLColor(String htmlColor) {
    if(htmlColor.startsWith("#"))
      htmlColor = htmlColor.substring(1);
    // Color(int) keeps the low 24 bits at full opacity; three-digit forms are not expanded.
    return new Color(Integer.parseInt(htmlColor, 16));
  }
}
