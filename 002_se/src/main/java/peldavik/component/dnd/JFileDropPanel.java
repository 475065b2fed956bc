/*
 * Swing panel that serves as its own drop-target listener, accepting file drags as copies and
 * passing the dropped file list to registered listeners. Registering the first listener installs a
 * DropTarget on the panel itself unless setComponent already chose another component. On drop, the
 * transferable is read as a Java file list, the drop is completed, and fireFilesDropped then gives
 * each listener one FileDropEvent. Adding or removing a listener replaces the Vector with a
 * changed copy, so firing walks a Vector that is never modified in place.
 */
package peldavik.component.dnd;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class JFileDropPanel extends JPanel implements DropTargetListener
	{
	private Component component;
	private transient Vector fileDropListeners;

	public JFileDropPanel(LayoutManager layout)
		{
		super(layout);
		try
			{
			jbInit();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}

	public JFileDropPanel()
		{
		try
			{
			jbInit();
			}
		catch (Exception ex)
			{
			ex.printStackTrace();
			}
		}

	public synchronized void addFileDropListener(FileDropListener l)
		{
		// Without a component no DropTarget exists, so the first registration makes the panel the
		// target.
		if (component == null)
			setComponent(this);

		Vector v = fileDropListeners == null ? new Vector(2) : (Vector) fileDropListeners.clone();
		if (!v.contains(l))
			{
			v.addElement(l);
			fileDropListeners = v;
			}
		}

	public void dragEnter(DropTargetDragEvent e)
		{
		e.acceptDrag(DnDConstants.ACTION_COPY);
		}

	public void dragExit(DropTargetEvent e)
		{
		}

	public void dragOver(DropTargetDragEvent e)
		{
		e.acceptDrag(DnDConstants.ACTION_COPY);
		}

	public void dragScroll(DropTargetDragEvent e)
		{
		}

	public void drop(DropTargetDropEvent e)
		{
		// A drag whose source actions lack the copy bit, such as a move-only drag, is rejected.
		if ((e.getSourceActions() & DnDConstants.ACTION_COPY) != 0)
			{
			e.acceptDrop(DnDConstants.ACTION_COPY);
			try
				{
				List files = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				// The drop is marked complete before listeners run, so an exception from a
				// listener cannot leave it pending.
				e.dropComplete(true);
				fireFilesDropped(new FileDropEvent(this, files));
				}
			catch (IOException ex)
				{
				System.err.println(ex);
				e.dropComplete(false);
				}
			catch (UnsupportedFlavorException ex)
				{
				System.err.println(ex);
				e.dropComplete(false);
				}
			}
		else
			e.rejectDrop();
		}

	public void dropActionChanged(DropTargetDragEvent e)
		{
		}

	protected void fireFilesDropped(FileDropEvent e)
		{
		if (fileDropListeners != null)
			{
			Vector listeners = fileDropListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				{
				((FileDropListener) listeners.elementAt(i)).filesDropped(e);
				}
			}
		}

	public Component getComponent()
		{
		return component;
		}

	private void jbInit() throws Exception
		{
		}

	public synchronized void removeFileDropListener(FileDropListener l)
		{
		if (fileDropListeners != null && fileDropListeners.contains(l))
			{
			Vector v = (Vector) fileDropListeners.clone();
			v.removeElement(l);
			fileDropListeners = v;
			}
		}

	public void setComponent(Component newComponent)
		{
		Component oldComponent = component;
		component = newComponent;
		// Each call installs a new DropTarget with this panel as its listener; a null component
		// throws here.
		component.setDropTarget(new DropTarget(component, this));

		firePropertyChange("component", oldComponent, newComponent);
		}
	}
