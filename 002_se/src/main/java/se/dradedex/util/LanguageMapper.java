package se.dradedex.util;

import java.util.Locale;

/**
 * Maps language codes to language names
 */
public class LanguageMapper {
  /**
   * Gets the name of a language in that language
   * @param code language code, optionally with a country, e.g. "sv" or "pt_BR"
   * @return the name, e.g. "svenska" or "português (Brasil)"
   */
  public static String getFullName(String code) {
    int i = code.indexOf('_');
    // Everything after the first '_' becomes the country, so a variant stays part of it.
    Locale locale = i == -1 ? new Locale(code) : new Locale(code.substring(0, i), code.substring(i+1));
    return locale.getDisplayName(locale);
  }
}
