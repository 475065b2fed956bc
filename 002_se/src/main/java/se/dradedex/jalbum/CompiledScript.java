package se.dradedex.jalbum;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;
import se.dradedex.util.SmartResourceBundle;

/**
 * Base of skin helper classes written in Java. Its public fields mirror the template variables of
 * the same name as they are at the time of construction or of the last updateVars() call, so a
 * subclass can read them as fields instead of asking the interpreter.
 */
public class CompiledScript {
	public AlbumBean engine;
	public Map album;
	public Map fileVariables;
	public Map current;
	public Map meta;
	public File imageDirectory;
	public File outputDirectory;
	public File currentFile;
	public File[] files;
	public File resDirectory;
	public File programDirectory;
	public File skinDirectory;
	public File rootImageDirectory;
	public int imageNum;
	public int totalImages;
	public int totalIndexes;
	public int indexNum;
	public int maxThumbWidth;
	public int maxThumbHeight;
	public int imageWidth;
	public int imageHeight;
	public int thumbWidth;
	public int thumbHeight;
	public SmartResourceBundle texts;
	public PrintWriter out;
	public String nextPage;
	public String previousPage;
	public String firstIndexPage;
	public String lastIndexPage;
	public String previousIndexPage;
	public String nextIndexPage;
	public String parentIndexPage;
	public String thumbPath;
	public String iconPath;
	public String originalPath;
	public String fileName;
	public String label;
	public String resPath;
	public String language;

	public CompiledScript(AlbumBean engine) {
		this.engine = engine;
		readVars();
	}

	/**
	 * Reads every mirror field again from the interpreter's current variables. A variable that is
	 * not set, or has another type, gives null or 0. fileVariables is the engine's own map, which
	 * also exists before the first page sets the variable (in init.bsh).
	 */
	public void updateVars() {
		readVars();
	}

	/** Not overridable, as the constructor calls it before subclass fields are set up. */
	private void readVars() {
		// Only CompiledScript's own fields are mirrored, not getClass()'s, so subclass fields are
		// never overwritten by template variables.
		Field[] fields = CompiledScript.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			// engine is the constructor's argument and the source of all the values, so it is kept
			// as given.
			if (!Modifier.isPublic(f.getModifiers()) || f.getName().equals("engine"))
				continue;
			Object v = get(f.getName());
			try {
				// A number is truncated to int, e.g. 3.7 gives 3. A non-number or unset variable
				// gives 0.
				if (f.getType() == int.class)
					f.setInt(this, v instanceof Number ? ((Number) v).intValue() : 0);
				else
					f.set(this, f.getType().isInstance(v) ? v : null);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		// The engine's map is the fallback when the variable is unset or not a Map.
		if (fileVariables == null)
			fileVariables = engine.fileVariables;
	}

	/**
	 * The current value of a template variable, or null if it is not set.
	 */
	public Object get(String name) {
		// Before the engine has an interpreter, every variable reads as unset, so every mirror
		// field is 0 or null.
		if (engine.interpreter == null)
			return null;
		try {
			NameSpace ns = engine.interpreter.getNameSpace();
			Object v = ns.getVariable(name);
			// VOID is BeanShell's mark for an undeclared variable and NULL for one set to null.
			// Both read as null.
			if (v == Primitive.VOID || v == Primitive.NULL)
				return null;
			// Unwrapping turns BeanShell primitives into boxed Java values such as Integer, which
			// readVars can test with instanceof.
			return Primitive.unwrap(v);
		} catch (UtilEvalError ex) {
			// A lookup error is treated like an unset variable.
			return null;
		}
	}

	public void log(String msg) {
		// The runtime subclass name tells which helper wrote the line.
		System.err.println(getClass().getName() + ": " + msg);
	}

	public void log(String msg, Throwable t) {
		log(msg + ": " + t);
		t.printStackTrace();
	}

	public void log(Throwable t) {
		log(t.toString(), t);
	}

	/**
	 * Tells the user something: in a dialog when the main window is up, else on the console.
	 */
	public void displayMessage(String msg) {
		if (JAlbum.mainFrame != null)
			javax.swing.JOptionPane.showMessageDialog(JAlbum.mainFrame, msg);
		else
			System.out.println(msg);
	}
}
