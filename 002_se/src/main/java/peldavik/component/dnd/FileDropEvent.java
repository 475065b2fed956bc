/*
 * Holds the list of files from one drop for listeners; getFirstFile casts element zero to File, so
 * the list must be non-empty.
 */
package peldavik.component.dnd;

import java.io.File;
import java.util.EventObject;
import java.util.List;

public class FileDropEvent extends EventObject
	{
	private List files;

	public FileDropEvent(Object source, List files)
		{
		super(source);
		this.files = files;
		}

	public List getFiles()
		{
		return files;
		}

	public File getFirstFile()
		{
		return (File) files.get(0);
		}
	}
