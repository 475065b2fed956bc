package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Character encoding utilities
 */
public class StringCodec {
  /**
   * Tells if every character of a text can be written in a character set
   * @param text the text
   * @param charset name of the character set, e.g. "ISO-8859-1"
   * @return true if the text can be encoded without loss
   */
  public static boolean isEncodable(String text, String charset) {
    // Charset.forName throws for an unknown or illegal charset name instead of returning false.
    return Charset.forName(charset).newEncoder().canEncode(text);
  }
}
