/*
 * Uploads the album on its own thread. It wires an UploadBean's album and FTP events to one
 * progress dialog, copies the UI settings into frame.engine and uploads that engine, fully or not
 * as fullUpdate says. Parameter, FTP and I/O errors show an error dialog and status text, and an
 * abort only sets the status. The dialog is hidden afterwards in every case where it was created.
 */
package se.dradedex.jalbum;

import ftp.FtpException;

import java.io.IOException;

import se.dradedex.util.Debug;

class UploadThread extends Thread
{
    private final JAlbumFrame frame;

    private final boolean fullUpdate;

    UploadThread( JAlbumFrame frame, String name, boolean fullUpdate )
    {
        super( name );
        this.frame = frame;
        this.fullUpdate = fullUpdate;
    }

    public void run()
    {
        UploadProgressDialog uploadProgress = null;
        try
        {
            UploadBean uploader = new UploadBean();
            uploadProgress = new UploadProgressDialog( frame, Msg
                    .getString( "ui.uploadingAlbumTitle" ), false );

            // The same dialog receives both the album progress events and the FTP transfer events.
            uploader.addAlbumBeanListener( uploadProgress );
            uploader.setFtpObserver( uploadProgress );
            // ui2Engine runs before uploadAlbum reads frame.engine.
            frame.ui2Engine();
            uploader.uploadAlbum( frame.engine, fullUpdate );
        } catch ( ParameterException ex )
        {
            Debug.showErrorDialog( frame, ex );
            frame.statusBar.setText( ex.getMessage() );
        } catch ( FtpException ex )
        {
            Debug.showErrorDialog( frame, ex );
            frame.statusBar.setText( ex.getMessage() );
        } catch ( IOException ex )
        {
            Debug.showErrorDialog( frame, ex );
            frame.statusBar.setText( ex.getMessage() );
        } catch ( OperationAbortedException ex )
        {
            // An abort shows no dialog, only a status message.
            frame.statusBar.setText( Msg.getString( "ui.uploadAborted" ) );
        } catch ( Throwable t )
        {
            Debug.showErrorDialog( frame, t );
        } finally
        {
            // The progress dialog is hidden after a failure or abort too.
            if ( uploadProgress != null )
                uploadProgress.setVisible( false );
        }
    }
}
