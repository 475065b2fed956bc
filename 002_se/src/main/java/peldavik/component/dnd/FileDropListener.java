/*
 * Callback that receives a FileDropEvent each time files are dropped.
 */
package peldavik.component.dnd;

import java.util.EventListener;

public interface FileDropListener extends EventListener
	{
	public void filesDropped(FileDropEvent evt);
	}
