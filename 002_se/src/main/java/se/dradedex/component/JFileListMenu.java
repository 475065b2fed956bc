package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * JFileListMenu, display a popup menu of recently used filenames
 * 
 */
public class JFileListMenu extends JMenu implements ActionListener
{
	final private String CLEAR_LIST="<< Clear list >>";

	private transient Vector fileListMenuListeners;	
	private String label;
	private Vector names;
	private File storeFile;
	// Hash code at last load, used to check if we should save
	private int loadedHashCode;
	
	private int maxFiles=8;
	
//===============================================================================================================================
// Constructors
//===============================================================================================================================
	
	// Constructor with the menu text and the file the list is stored in
	public JFileListMenu(String label, File newStoreFile) 
	{
		super(label);
		storeFile = newStoreFile;
		init();
	}


	// Default constructor
	public JFileListMenu() 
	{
		super();
		// Without a store file, the list is kept in the user's home directory.
		storeFile = new File(System.getProperty("user.home"),"RecentFileList.cfg");
		init();
	}


	
//===============================================================================================================================
// ActionListener interface implementation
//===============================================================================================================================
	
	public void actionPerformed(ActionEvent e) 
	{
		fireFileSelected(e);
	}
	
				


	
//===============================================================================================================================
// Action handling
//===============================================================================================================================
	
	// Adds a file list menu listener
	public synchronized void addFileListMenuListener(FileListMenuListener l) 
	{
		// Copy-on-write: changes replace the Vector, so fireFileSelected can walk a snapshot
		// without locking.
		Vector v = (fileListMenuListeners == null ? new Vector(2) : (Vector) fileListMenuListeners.clone());
		if (!v.contains(l)) 
			{
		    v.addElement(l);
		    fileListMenuListeners = v;
			}
		}




	
	// Adds a filename to the top of the list
	public void addFileName(String fileName)
		{
		// Removing first moves a repeated name to the top instead of listing it twice; a ninth
		// name drops the oldest, at index 8.
		names.remove(fileName);
		names.add(0,fileName);
		if ( names.size() > maxFiles ) names.removeElementAt(maxFiles);
		rebuildMenu();
		}




	// Fire an action event to all registered listeners
	protected void fireFileSelected(ActionEvent e) 
	{
		if (fileListMenuListeners != null) 
			{
		    // The reference is read once; a later add or remove swaps in a new Vector and leaves
		    // this one unchanged.
		    Vector listeners = fileListMenuListeners;
		    int count = listeners.size();
			
		    for (int i = 0; i < count; i++)
		    	((FileListMenuListener)listeners.elementAt(i)).fileSelected(e);
			}
		}




	
	// Initialisation
	private void init()
	{
		names = new Vector();
		
		Properties props = new Properties();
		try	{
			FileInputStream fis = new FileInputStream( storeFile );
			props.load(fis);
			fis.close();
			// Keys run File1, File2 and so on, and reading stops at the first missing number, so
			// entries after a gap are not loaded.
			int i=1;
			while ( true )
				{
				String name = props.getProperty("File"+i);
				if ( name == null ) break;
				names.add(name);
				i++;
				}
			// Recorded so save can skip an unchanged list. If loading fails this stays 0, while an
			// empty Vector hashes to 1, so save still writes at exit.
			loadedHashCode = names.hashCode();
			rebuildMenu();
		} catch ( IOException ex ) 
			{
			}
		// The hook is registered even when loading fails, so the list is saved at JVM exit.
		Runtime.getRuntime().addShutdownHook( new Thread()
			{
			public void run()
				{
				save();
				}
			});
		}
		



	// Rebuild the menu list so that names.get(0) is top
	protected void rebuildMenu()
		{
		this.removeAll();
		JMenuItem item;
		for ( int i=0; i<names.size(); i++ )
			{
			item = new JMenuItem((String) names.get(i));
			// Filename items report to this menu, which forwards them to fileSelected listeners.
			item.addActionListener(this);
			this.add(item);
			}
		if ( names.size()>0 )
			{
			item = new JMenuItem(CLEAR_LIST);
			item.addActionListener( new ActionListener()
				{
				public void actionPerformed(ActionEvent e)
					{
					names.removeAllElements();
					rebuildMenu();
					}
				});
			this.add(item);
			}
		}




	
	// Removes a file list menu listener
	public synchronized void removeFileListMenuListener(FileListMenuListener l) 
		{
		if ( fileListMenuListeners == null ) return;
		if (fileListMenuListeners.contains(l)) 
			{
		    Vector v = (Vector) fileListMenuListeners.clone();
		    v.removeElement(l);
		    fileListMenuListeners = v;
			}
		}

		
		
		
	// Save name list
	public boolean save()
		{
		// Equal hash codes count as unchanged, and nothing is written.
		if ( names.hashCode() == loadedHashCode ) return false;
		
		// Save list
		Properties props = new Properties();
		try	{
			FileOutputStream fos = new FileOutputStream( storeFile );
			for ( int i=0; i<names.size(); i++ )
				{
				// Numbering starts at 1 to match the keys init reads.
				props.setProperty("File"+(i+1),(String) names.get(i));
				}
			props.store(fos,"Recent file list");
			fos.close();
			
			return true;
		} catch ( IOException ex ) 
			{
 			System.err.println(ex.getMessage());
			}
			
		// A failed write returns false; the error goes to stderr.
		return false;
		}
     
		
}
