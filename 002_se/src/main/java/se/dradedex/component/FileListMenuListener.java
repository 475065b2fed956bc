/*
 * Listener that JFileListMenu calls through fileSelected when a listed name is chosen.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.util.EventListener;

public interface FileListMenuListener extends EventListener
{
	public void fileSelected(ActionEvent e);
}
