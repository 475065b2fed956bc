/*
 * Combo box editor that edits through the supplied text field instead of the one
 * BasicComboBoxEditor creates.
 */
package se.dradedex.jalbum;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

class CompletingComboBoxEditor extends BasicComboBoxEditor
{
    private final JAlbumFrame frame;

    public CompletingComboBoxEditor( JAlbumFrame frame, JTextField newComponent )
    {
        super();
        this.frame = frame;
        // Replaces the inherited editor field after super() has created the default one.
        editor = newComponent;
    }
}
