/*
 * Loads classes and resources as plain files under one base directory. findClass turns a class
 * name into a relative path ending in .class, reads the whole file, and defines the class in a
 * protection domain built once in the constructor. getResourceAsStream reads files from the same
 * directory.
 */
package se.dradedex.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * ClassLoader that loads classes from
 * a directory.
 *
 */
public class DirectoryClassLoader extends ClassLoader {
    private File baseDir;
    private ProtectionDomain pd;

    /**
     * Create a new DirectoryClassLoader.
     */
    public DirectoryClassLoader(File baseDir) {
        this.baseDir = baseDir;
        try {
            CodeSource codeSource =
                    new CodeSource(baseDir.toURL(), (Certificate[]) null);
            Permissions permissions = new Permissions();
            // AllPermission gives every class defined by this loader full permissions.
            permissions.add(new AllPermission());
            pd = new ProtectionDomain(codeSource, permissions);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Find a class in the directory.
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        try {
            byte[] classBytes = readClass(name);
            return defineClass(name, classBytes, 0, classBytes.length, pd);
        } catch (IOException ex) {
            // Any read failure, including a missing file, is reported as ClassNotFoundException.
            throw new ClassNotFoundException("Unable to load class " + name + " from " + baseDir);
        }
    }

    public InputStream getResourceAsStream(String name) {
        try {
            return new ByteArrayInputStream(readFile(new File(baseDir, name)));
        } catch (IOException ex) {
        }
        // A missing or unreadable resource gives null rather than an exception.
        return null;
    }

    private byte[] readClass(String className) throws IOException {
        // For example, com.foo.Bar becomes com/foo/Bar on Unix and is read from
        // baseDir/com/foo/Bar.class.
        className = replaceAll(className, ".", File.separator);
        return readFile(new File(baseDir, className + ".class"));
    }

    private static byte[] readFile(File file) throws IOException {
        // The array is sized from the file length at the time of the call.
        byte[] data = new byte[(int) file.length()];
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            fin.read(data);
            return data;
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    private static String replaceAll(String where, String what, String with) {
        StringBuffer buf = new StringBuffer(where.length());
        int whatLength = what.length();
        int startIndex = -1;
        int lastIndex = 0;

        // Each match appends the text before it plus the replacement, then resumes just past the
        // match. The search string must be non-empty, or indexOf keeps matching at the same index.
        while ((startIndex = where.indexOf(what, lastIndex)) != -1) {
            buf.append(where.substring(lastIndex, startIndex)).append(with);
            lastIndex = startIndex + whatLength;
        }
        buf.append(where.substring(lastIndex));
        return buf.toString();
    }
}
