/*
 * Runs album generation off the event thread by calling makeAlbum on the frame's engine. On
 * success or failure it hides the progress dialog and clears frame.processThread. Each failure
 * type is mapped to a message box, status text or error dialog, and the finally block restores the
 * UI from the bean. Non-fatal errors collected in frame.errorBuffer during the run are then shown
 * in a scrollable warning dialog.
 */
package se.dradedex.jalbum;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import peldavik.EasyJFrame;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;

class AlbumGenerationThread extends Thread
{
    private final JAlbumFrame frame;

    AlbumGenerationThread( JAlbumFrame frame )
    {
        this.frame = frame;
    }

    public void run()
    {
        try
        {
            // Each run gets a fresh buffer, so errors from an earlier generation are not shown
            // again.
            frame.errorBuffer = new StringBuffer();
            frame.engine.makeAlbum();

            // Close the progress dialog
            frame.progressDialog.setVisible( false );
            frame.processThread = null;
        } catch ( Throwable t )
        {
            // Close the progress dialog
            frame.progressDialog.setVisible( false );
            frame.processThread = null;

            try
            {
                // Rethrowing lets a single catch chain choose the handling by exception type.
                // UnsupportedEncodingException must come before IOException because it is a
                // subclass of it.
                throw t;
            } catch ( ParameterException ex )
            {
                frame.messageBox( ex.getMessage(), EasyJFrame.ERROR );
                frame.statusBar.setText( ex.getMessage() );
            } catch ( UnsupportedEncodingException ex )
            {
                frame.messageBox( MessageFormat.format( Msg.getString( "ui.unsupportedEncodingError" ),
                        frame.engine.getTextEncoding() ), EasyJFrame.ERROR );
                frame.statusBar.setText( ex.toString() );
            } catch ( IOException ex )
            {
                // Tell the user the error.
                frame.messageBox( ex.getMessage(), EasyJFrame.ERROR );
                frame.statusBar.setText( ex.getMessage() );
            } catch ( OperationAbortedException ex )
            {
                // An abort by the user only updates the status bar, with no dialog.
                frame.statusBar.setText( Msg.getString( "ui.operationAborted" ) );
            } catch ( ElementException ex )
            {
                Debug.showCopyableError( frame, ex, Msg.getString( "ui.scriptingError" ) );
            } catch ( Throwable t2 )
            {
                Debug.showStackTraceDialog( frame, t2 );
            }
        } finally
        {
            // Runs after success and after every handled failure, before the error list is shown.
            frame.bean2UI( true );
        }

        // Shown only after the UI has been restored from the bean.
        if ( frame.errorBuffer.length() > 0 )
        {
            // Verbose on errors. Show them...
            JScrollPane sp = new JScrollPane();
            JTextArea ta = new JTextArea( frame.errorBuffer.toString() );
            ta.setEditable( false );
            sp.getViewport().add( ta, null );

            JOptionPane.showMessageDialog( frame, sp, Msg.getString( "ui.errorsDuringAlbumGeneration" ),
                    JOptionPane.WARNING_MESSAGE );
        }
    }
}
