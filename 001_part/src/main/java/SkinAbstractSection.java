import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;

/**
 * One tab of the skin's settings panel. The controls belong to the SkinPanel; a section only
 * places them.
 */
public class SkinAbstractSection extends JPanel {
	/** The panel owning the controls. */
	protected SkinPanel ui;

	public SkinAbstractSection(LayoutManager layout, SkinPanel ui) {
		super(layout);
		this.ui = ui;
	}

	public SkinAbstractSection(SkinPanel ui) {
		// Keeps JPanel's default layout.
		this.ui = ui;
	}

	/** A titled group (no border for an empty title) with the default gaps. */
	protected ControlPanel createControlPanel(String title) {
		ControlPanel panel = new ControlPanel();
		// An empty title gives no border.
		if (title.length() > 0)
			panel.setTitle(title);
		return panel;
	}

	/** A titled group whose controls are gap pixels apart in both directions. */
	protected ControlPanel createControlPanel(String title, int gap) {
		return createControlPanel(title, gap, gap);
	}

	protected ControlPanel createControlPanel(String title, int hgap, int vgap) {
		ControlPanel panel = createControlPanel(title);
		// Replaces the RiverLayout that ControlPanel starts with.
		panel.setLayout(new RiverLayout(hgap, vgap));
		return panel;
	}

	protected void addToContainer(Component c, Container container, GridBagLayout layout, GridBagConstraints cons) {
		// The constraints must be set before the control is added to the container.
		layout.setConstraints(c, cons);
		container.add(c);
	}
}
