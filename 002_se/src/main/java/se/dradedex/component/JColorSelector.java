/*
 * A small square panel whose background shows the current color. Clicking it opens the Swing color
 * chooser, and a confirmed pick becomes the new color. Each setColor call notifies the registered
 * ActionListeners, passing the color as a "#rrggbb" command string. Adding or removing a listener
 * replaces the Vector with a changed copy rather than editing it in place.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.util.Colors;

/**
 * Color selector component. Clicking it opens a color chooser dialog.
 */

public class JColorSelector extends JPanel {
	protected Color color = Color.black;
	Vector listeners;
	protected String title = "";

	/**
	 * Creates a color selector whose chooser dialog gets the title
	 * specified by the <code>title</code> parameter.
	 */

	public JColorSelector(String title) {
		this.title = title;
		try	{
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Creates a color selector with an empty dialog box title.
     */
	public JColorSelector() {
		this("");
	}

        /**
         * Adds an ActionListener.
         */
	public synchronized void addActionListener(ActionListener l) {
		// Copy-on-write: a Vector already handed to fireActionOccured is never modified, and
		// adding a listener that is already present changes nothing.
		Vector v = (listeners == null) ? new Vector(2) : (Vector)listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireActionOccured(ActionEvent e) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((ActionListener)listeners.elementAt(i)).actionPerformed(e);
			}
		}
	}

	public Color getColor(){
		return color;
	}

	public String getHTMLColor(){
		// getRGB puts alpha in the top byte, so opaque red gives "ffff0000"; dropping the first
		// two hex digits leaves "#ff0000".
		return "#" + Integer.toHexString(color.getRGB()).substring(2);
	}

	private void jbInit() throws Exception {
		this.setPreferredSize(new Dimension(18, 18));
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Passing the current color preselects it in the dialog; showDialog returns null
				// on cancel, which keeps the old color.
				Color newColor = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(JColorSelector.this), title, color);
				if (newColor != null) {
					setColor(newColor);
				}
			}
		});
		// Paints the initial black background; no listener can be registered yet, so nothing is
		// notified.
		setColor(color);
	}

        /**
         * Removes an ActionListener.
         */

	public synchronized void removeActionListener(ActionListener l) {
		if (listeners != null && listeners.contains(l)) {
			Vector v = (Vector)listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	public void setColor(Color color){
		this.color = color;
		setBackground(color);
		fireActionOccured(new ActionEvent(this, 0, getHTMLColor()));
	}

	public void setColor(String htmlColor){
		setColor(Colors.getHTMLColor(htmlColor));
	}
}
