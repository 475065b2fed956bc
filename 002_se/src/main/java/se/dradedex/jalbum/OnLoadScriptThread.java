/*
 * Runs the frame's executeScript on the given file in its own thread, so the starting code does
 * not wait for the script.
 */
package se.dradedex.jalbum;

import java.io.File;

class OnLoadScriptThread extends Thread
{
    private final JAlbumFrame frame;
    private final File onLoadScript;

    OnLoadScriptThread( JAlbumFrame frame, File onLoadScript )
    {
        this.frame = frame;
        this.onLoadScript = onLoadScript;
    }

    public void run()
    {
        frame.executeScript( onLoadScript );
    }
}
