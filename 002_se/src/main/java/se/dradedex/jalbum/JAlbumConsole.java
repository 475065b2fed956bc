package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.util.BeanBinder;

/**
 * This class uses the AlbumBean to create albums without using the GUI.
 */
public class JAlbumConsole implements AlbumBeanListener
{
    AlbumBean engine = new AlbumBean();

    /**
     * Create a new instance.
     * 
     * @param props command line properties
     * @throws Exception
     */
    public JAlbumConsole( Properties props ) throws Exception
    {
        engine.addAlbumBeanListener( this );

        System.out.println( MessageFormat.format( Msg.getString( "console.startupInfo" ), AlbumBean.PRODUCT_DISPLAY_VERSION ) );

        if ( props.containsKey( "help" ) || props.containsKey( "?" ) )
        {
            Properties defs = BeanBinder.getProperties( engine, true );
            // Added so the listing also shows projectFile, which is not a bean property, with an
            // empty default.
            defs.setProperty( "projectFile", "" );

            System.out.println( '\n' + Msg.getString( "console.helpInfo" ) );

            // Print details of all property settings.
            Iterator it = defs.entrySet().iterator();
            while ( it.hasNext() )
            {
                Map.Entry e = (Map.Entry)it.next();
                // These two properties are hidden from the listing.
                if ( !e.getKey().equals( "class" ) && !e.getKey().equals( "userVariables" ) )
                    System.out.println( '-' + (String)e.getKey() + ' ' + e.getValue() );
            }

            System.out.println( Msg.getString( "console.userVariableInfo" ) );
            System.out.println( Msg.getString( "console.requiredArgumentsInfo" ) );
        }
        else
        {
            if ( props.containsKey( "projectFile" ) )
            {
                // Load properties from the project file.
                Properties fileProps = new Properties();
                FileInputStream fis = new FileInputStream( props.getProperty( "projectFile" ) );
                fileProps.load( fis );
                fis.close();

                // Overwrite properties with ones from the command line.
                fileProps.putAll( props );
                props = fileProps;
            }

            BeanBinder.setProperties( engine, props );
            // User variables are extracted from the same merged properties.
            engine.setUserVariables( JAlbumFrame.getUserVariables( props ) );

            // Make the album
            engine.makeAlbum();

            System.out.println( Msg.getString( "console.albumCreationInfo" ) + engine.getOutputDirectory() );
        }
    }

    /**
     * This method is called when an error has been encountered.
     * 
     * @param ex The encountered exception
     * @param f the faulty file.
     */
    public void errorOccured( Throwable ex, File f )
    {
        // Reports to stderr only. Album generation is not stopped here.
        System.err.println( MessageFormat.format( Msg.getString( "console.errorProcessingInfo" ), f, ex.toString() ) );
    }

    /**
     * This method is called when the image processing finishes
     */
    public void imageProcessingFinished( AlbumBeanEvent e )
    {
        System.out.println( Msg.getString( "console.processingDoneInfo" ) );
    }

    /**
     * This method is called when the processing of a directory starts.
     */
    public void imageProcessingStarted( AlbumBeanEvent e )
    {
        // imageNum 0 marks the first event for a directory and prints the source and output paths.
        // Later events print without a newline, so progress stays on one line.
        if ( e.imageNum == 0 )
        {
            // First start
            System.out.println( "\n" + MessageFormat.format( Msg.getString( "console.processingInfo" ),
                    e.dir.getAbsolutePath(), engine.getOutputDirectory() ) );
            System.out.println( e.msg );
        }
        else
        {
            // Not yet finished.
            System.out.print( Msg.getString( "console.FileInfo" ) + e.msg + " (" + e.processedFiles + '/'
                    + e.totalFiles + ") " );
        }
    }

    /**
     * Starts the program from a command line.
     * 
     * @param args commandline arguments
     * @throws Exception
     */
    public static void main( String[] args ) throws Exception
    {
        Properties commandLineProperties = BeanBinder.parseArgsOptions( args );
        new JAlbumConsole( commandLineProperties );
        System.exit( 0 );
    }
}
