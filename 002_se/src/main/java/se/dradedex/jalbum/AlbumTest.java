/*
 * Manual driver: it sets a fixed source directory, thumbnail size and slide options on an
 * AlbumBean, prints progress from the listener callbacks, builds the album and exits.
 */
package se.dradedex.jalbum;

import java.io.File;

public class AlbumTest
{
    AlbumBean ab = new AlbumBean();

    public AlbumTest()
    {
        try
        {
            jbInit();
            ab.makeAlbum();
            // Exits with status 0 only after makeAlbum returns. An exception is printed instead
            // and the constructor returns.
            System.exit( 0 );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    void ab_imageProcessingFinished( AlbumBeanEvent e )
    {
        System.out.println( "Done" );
    }

    void ab_imageProcessingStarted( AlbumBeanEvent e )
    {
        // Prints without a newline; the finished callback's "Done" completes the line.
        System.out.print( "Processing " + e.dir.getName() + " (" + e.imageNum + "/" + e.imageSum + ")..." );
    }

    private void jbInit() throws Exception
    {
        ab.setDirectory( "E:\\Kodak kameran\\Hundfjället01\\landskap" );
        ab.setThumbSize( "120 x 120" );
        ab.setSlides( true );
        ab.setHighQualityThumbs( false );

        // Forwards the start and finish events to the handler methods and ignores error reports.
        ab.addAlbumBeanListener( new AlbumBeanListener()
        {

            public void imageProcessingStarted( AlbumBeanEvent e )
            {
                ab_imageProcessingStarted( e );
            }

            public void imageProcessingFinished( AlbumBeanEvent e )
            {
                ab_imageProcessingFinished( e );
            }

            public void errorOccured( Throwable ex, File f )
            {
            }
        } );
    }

    public static void main( String[] args )
    {
        new AlbumTest();
    }

}
