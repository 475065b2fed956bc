package se.dradedex.jalbum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

class FileCollection
{
    File baseDir;

    File customOrderFile;

    /**
     * The custom order applies exactly when albumfiles.txt exists in baseDir.
     */
    public FileCollection( File baseDir )
    {
        this.baseDir = baseDir;
        this.customOrderFile = new File( baseDir, "albumfiles.txt" );
    }

    /**
     * Returns true if the directory is set to use a custom file order.
     * 
     * @return
     */
    public boolean isCustomOrder()
    {
        return customOrderFile.exists();
    }

    /**
     * List the files in this FileCollection according to the given FileFilter.
     * 
     * @param ff FileFilter deciding which files to return
     * @return array of Files
     * @throws IOException
     */
    public File[] listFiles( FileFilter ff ) throws IOException
    {
        if ( !isCustomOrder() )
            return baseDir.listFiles( ff );
        else
        {
            // The file order should be in custom order
            LinkedList<File> list = new LinkedList<File>();

            BufferedReader in = new BufferedReader( new FileReader( customOrderFile ) );
            String s;

            // One path per line, in file order. Relative paths resolve against baseDir,
            // nonexistent files are skipped, and duplicates are kept.
            while ( ( s = in.readLine() ) != null )
            {
                String line = s.trim();
                if ( line.length() == 0 || line.charAt( 0 ) == '#' )
                    // empty or a comment
                    continue;
                File f = new File( line );
                if ( !f.isAbsolute() )
                    f = new File( baseDir, line );
                if ( f.exists() )
                {
                    if ( ff.accept( f ) )
                        list.addLast( f );
                }
            }

            in.close();

            // Convert the list to a File array and return it
            return (File[])list.toArray( new File[list.size()] );
        }
    }
}
