package se.dradedex.jalbum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import se.dradedex.io.LinkFile;

class FileCollection
{
    File baseDir;

    File customOrderFile;

    /** The album's settings (ordering, encoding); null for the plain form. */
    AlbumBean bean;

    boolean doSort;

    public FileCollection( AlbumBean bean, File baseDir )
    {
        this( baseDir );
        this.bean = bean;
    }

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
     * Whether listFiles sorts by the bean's ordering (imageOrdering or customImageOrdering,
     * reverseOrder, directoriesFirst) when there is no albumfiles.txt.
     */
    public void setDoSort( boolean doSort )
    {
        this.doSort = doSort;
    }

    /**
     * As listFiles(FileFilter), but files that albumfiles.txt names from other folders come back,
     * if links is set, as LinkFile entries of this folder. A read error is printed and gives the
     * folder's own files.
     */
    public File[] listFiles( FileFilter ff, boolean links )
    {
        try
        {
            File[] files = listFiles( ff );
            for ( int i = 0; links && files != null && i < files.length; i++ )
                if ( !baseDir.getAbsoluteFile().equals( files[i].getAbsoluteFile().getParentFile() ) )
                    files[i] = new LinkFile( baseDir, files[i].getName(), files[i] );
            return files;
        } catch ( IOException ex )
        {
            System.err.println( ex );
            return baseDir.listFiles( ff );
        }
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
        {
            File[] files = baseDir.listFiles( ff );
            if ( doSort && bean != null && files != null )
            {
                Comparator c = bean.getCustomImageOrdering();
                if ( c == null )
                    c = AlbumBean.ORDER_BY_DATE.equals( bean.getImageOrdering() )
                            ? new FileDateComparator( bean.isReverseOrder(), bean.isDirectoriesFirst() )
                            : new FileNameComparator( bean.isReverseOrder(), bean.isDirectoriesFirst() );
                Arrays.sort( files, c );
            }
            return files;
        }
        else
        {
            // The file order should be in custom order
            LinkedList<File> list = new LinkedList<File>();

            // Read in the encoding the pages are written in, as the GUI writes the file.
            String enc = bean == null || bean.isWriteUTF8() ? "UTF-8" : bean.getTextEncoding();
            BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( customOrderFile ), enc ) );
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
            return list.toArray( new File[list.size()] );
        }
    }
}
