/*
 * Forwards key-released events from the output directory field to the frame's handler.
 */
package se.dradedex.jalbum;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class OutputDirectoryKeyAdapter extends KeyAdapter
{
    private final JAlbumFrame frame;

    OutputDirectoryKeyAdapter( JAlbumFrame frame )
    {
        this.frame = frame;
    }

    public void keyReleased( KeyEvent e )
    {
        frame.outputDirectory_keyReleased( e );
    }
}
