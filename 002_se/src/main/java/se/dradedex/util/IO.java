package se.dradedex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Static file utilities.
 *
 * <p>Text files without a named encoding are read and written in the encoding of the
 * "file.encoding" system property, which AlbumBean.setTextEncoding sets.
 *
 * <p>Map files hold one "key=value" pair a line. The key ends at the first '=' not
 * preceded by a backslash, so keys may hold spaces (file names in comments.properties).
 * Lines starting with '#' or '!' and blank lines are skipped. Escapes as in property
 * files: \\ \n \r \t backslash-u with four hex digits, and a backslash before any other character stands for that
 * character. Blanks around the key and before the value are dropped.
 */
public class IO {
  private static String defaultEncoding() {
    // Read on every call, so a later change to file.encoding applies to the next read or write.
    return System.getProperty("file.encoding");
  }

  public static String readTextFile(File f) throws IOException {
    // The whole file is read at once. Bytes invalid in the encoding are replaced, not reported.
    return new String(Files.readAllBytes(f.toPath()), defaultEncoding());
  }

  public static void writeTextFile(String text, File f) throws IOException {
    writeTextFile(text, f, defaultEncoding());
  }

  public static void writeTextFile(String text, File f, String enc) throws IOException {
    // getBytes runs first, so an unsupported enc throws before the file is created or truncated.
    Files.write(f.toPath(), text.getBytes(enc));
  }

  /**
   * Writes a text file only if its content would change, so an unchanged file keeps its date
   */
  public static void writeChangedTextFile(String text, File f, String enc) throws IOException {
    byte[] data = text.getBytes(enc);
    // The length check comes first, so a file of another size is never read.
    if(f.exists() && f.length() == data.length && Arrays.equals(data, Files.readAllBytes(f.toPath())))
      return;
    Files.write(f.toPath(), data);
  }

  public static Properties readPropertyFile(File f) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(f);
    try {
      // Properties.load reads ISO 8859-1, not the file.encoding used by the text files.
      props.load(in);
    }
    finally {
      in.close();
    }
    return props;
  }

  /**
   * Reads a map file (format in the class comment)
   * @return the pairs in file order
   */
  public static Map readMapFile(File f) throws IOException {
    Map map = new LinkedHashMap();
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), defaultEncoding()));
    try {
      String line;
      while((line = in.readLine()) != null) {
        String trimmed = line.trim();
        // The comment test uses the trimmed line, so an indented '#' also marks a comment.
        if(trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) continue;
        int eq = 0;
        while(eq < line.length() && line.charAt(eq) != '=')
          eq += line.charAt(eq) == '\\' ? 2 : 1;
        // With no unescaped '=', the whole line is the key and the value is "". Otherwise the key
        // is trimmed on both sides, but the value loses only leading blanks, so trailing blanks
        // survive.
        if(eq >= line.length())
          map.put(unescape(trimmed), "");
        else
          map.put(unescape(line.substring(0, eq).trim()), unescape(line.substring(eq+1).replaceFirst("^\\s+", "")));
      }
    }
    finally {
      in.close();
    }
    return map;
  }

  /**
   * Writes a map file that readMapFile reads back to an equal map
   */
  public static void writeMapFile(Map map, File f) throws IOException {
    // Lines end in "\n" on every platform, and readLine accepts that.
    Writer out = new OutputStreamWriter(new FileOutputStream(f), defaultEncoding());
    try {
      for(Iterator it = map.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        // A null key or value is written as "null" and reads back as the string "null".
        out.write(escape(String.valueOf(e.getKey()), true) + "=" + escape(String.valueOf(e.getValue()), false) + "\n");
      }
    }
    finally {
      out.close();
    }
  }

  private static String escape(String s, boolean key) {
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Backslashes are doubled so that unescape doesn't take them as the start of an escape.
      if(c == '\\') buf.append("\\\\");
      else if(c == '\n') buf.append("\\n");
      else if(c == '\r') buf.append("\\r");
      else if(c == '\t') buf.append("\\t");
      // A leading blank would be trimmed, and a key's leading '#' or '!' taken as a comment
      else if((c == '=' && key) || (i == 0 && (c == ' ' || (key && (c == '#' || c == '!'))))) buf.append('\\').append(c);
      else buf.append(c);
    }
    return buf.toString();
  }

  private static String unescape(String s) {
    StringBuffer buf = new StringBuffer();
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A lone backslash at the end is kept as it is.
      if(c != '\\' || i == s.length()-1) {
        buf.append(c);
        continue;
      }
      c = s.charAt(++i);
      if(c == 'n') buf.append('\n');
      else if(c == 'r') buf.append('\r');
      else if(c == 't') buf.append('\t');
      else if(c == 'u' && i+4 < s.length()) {
        // Needs four characters after the 'u'; with fewer, the 'u' is kept as a plain character.
        // Non-hex digits throw NumberFormatException.
        buf.append((char)Integer.parseInt(s.substring(i+1, i+5), 16));
        i += 4;
      }
      else buf.append(c);
    }
    return buf.toString();
  }

  /**
   * @return the name without its last extension, e.g. "a.b" for "a.b.jpg"
   */
  public static String baseName(String name) {
    int i = name.lastIndexOf('.');
    // Only the last dot counts, so ".htaccess" gives "".
    return i == -1 ? name : name.substring(0, i);
  }

  /**
   * @return the extension of the file name as it is written, without the dot; "" if none
   */
  public static String extensionOf(File f) {
    String name = f.getName();
    int i = name.lastIndexOf('.');
    // "a." gives "", and ".htaccess" gives "htaccess".
    return i == -1 ? "" : name.substring(i+1);
  }

  /**
   * Copies a file to a file, replacing it
   */
  public static void copyFile(File src, File dest) throws IOException {
    // A missing parent directory of dest makes the copy fail.
    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Copies a file into a directory
   * @param overwrite false keeps a file that already exists there
   */
  public static void copyFile(File src, File destDir, boolean overwrite) throws IOException {
    File dest = new File(destDir, src.getName());
    if(overwrite || !dest.exists())
      copyFile(src, dest);
  }

  /**
   * Copies the files and subdirectories of a directory into another, creating it if needed
   * @param overwrite false keeps files that already exist in dest
   */
  public static void copyDirectoryContent(File src, File dest, boolean overwrite) throws IOException {
    // Made before listing, so an empty source still leaves an empty dest.
    dest.mkdirs();
    File[] files = src.listFiles();
    // listFiles gives null when src is not a directory or can't be read.
    if(files == null)
      throw new IOException("Cannot list directory " + src);
    for(int i = 0; i < files.length; i++) {
      if(files[i].isDirectory())
        copyDirectoryContent(files[i], new File(dest, files[i].getName()), overwrite);
      else
        copyFile(files[i], dest, overwrite);
    }
  }

  /**
   * @return the latest modification time of a file, or of a directory and everything in it
   */
  public static long deepLastModified(File f) {
    long latest = f.lastModified();
    // listFiles is null for plain files, which ends the recursion.
    File[] files = f.listFiles();
    if(files != null)
      for(int i = 0; i < files.length; i++)
        latest = Math.max(latest, deepLastModified(files[i]));
    return latest;
  }

  /**
   * Gets the path of a file as seen from a directory, with '/' separators for use in URLs
   * @param target the file
   * @param base the directory; null means the working directory
   * @return e.g. "../b/c.jpg"; "." when target is base; the absolute path of target when
   *  no relative path exists (another drive)
   */
  public static String relativePath(File target, File base) {
    Path t = target.getAbsoluteFile().toPath().normalize();
    // Both paths are made absolute and normalized, so ".." parts don't skew the result.
    Path b = (base != null ? base : new File("")).getAbsoluteFile().toPath().normalize();
    String rel;
    try {
      // relativize throws IllegalArgumentException when the roots differ, such as C: against D: on
      // Windows.
      rel = b.relativize(t).toString();
    }
    catch(IllegalArgumentException ex) {
      return t.toString();
    }
    // An empty relative path means target and base are the same.
    if(rel.length() == 0) return ".";
    // Backslashes become '/' here, but the absolute fallback above keeps native separators.
    return rel.replace(File.separatorChar, '/');
  }

  /**
   * Joins two paths with one '/' between them
   * @param a first path, may be ""
   * @param b second path, may be ""
   */
  public static String combinePaths(String a, String b) {
    if(a.length() == 0) return b;
    if(b.length() == 0) return a;
    boolean slashA = a.endsWith("/"), slashB = b.startsWith("/");
    // Leaves exactly one slash at the joint, so "a/" + "/b" gives "a/b".
    if(slashA && slashB) return a + b.substring(1);
    if(slashA || slashB) return a + b;
    return a + "/" + b;
  }

  /**
   * URL-encodes a path in UTF-8, keeping the '/' separators; spaces become "%20"
   */
  public static String urlEncode(String s) {
    try {
      // A '+' in the input is already "%2B", so only spaces are turned into "%20".
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }
    catch(UnsupportedEncodingException ex) {
      // UTF-8 is always supported by the platform, so this is not expected to be reached.
      throw new RuntimeException(ex.toString());
    }
  }
}
