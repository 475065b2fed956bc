/*
 * File chooser filter that accepts directories, so the user can navigate, and names ending in
 * ".jap". The suffix match is case-sensitive, so ".JAP" is not accepted.
 */
package se.dradedex.jalbum;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class JAlbumProjectFileFilter extends FileFilter
{
    private final JAlbumFrame frame;

    JAlbumProjectFileFilter( JAlbumFrame frame )
    {
        this.frame = frame;
    }

    public boolean accept( File file )
    {
        return ( file.isDirectory() || file.getName().endsWith( ".jap" ) );
    }

    public String getDescription()
    {
        return "JAlbum Project files (*.jap)";
    }
}
