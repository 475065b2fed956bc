/*
 * Forwards mouse-entered events on the output directory button to the frame. Other mouse events
 * keep MouseAdapter's empty defaults.
 */
package se.dradedex.jalbum;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChooseOutputDirectoryButtonMouseAdapter extends MouseAdapter
{
    private final JAlbumFrame frame;

    ChooseOutputDirectoryButtonMouseAdapter( JAlbumFrame frame )
    {
        this.frame = frame;
    }

    public void mouseEntered( MouseEvent e )
    {
        frame.chooseOutputDirectoryButton_mouseEntered( e );
    }
}
