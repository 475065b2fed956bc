/*
 * Builds the "General" settings tab by placing controls that already exist as SkinPanel fields
 * into one titled ControlPanel; the section itself only creates the text labels.
 */
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;

public class SkinGeneralSection extends SkinAbstractSection {
	public SkinGeneralSection(SkinPanel ui) {
		super(new RiverLayout(0, 0), ui);

		// In RiverLayout, "p" starts a new paragraph, "vtop" aligns it to the top and "hfill"
		// stretches the panel across the section's width.
		this.add("p vtop hfill", getGeneralPanel());
	}

	private ControlPanel getGeneralPanel() {
		ControlPanel generalPanel = createControlPanel("General", 5, 3);

		// Rows hold two controls each: "br" starts a new row and "tab" moves the second control to
		// the next tab stop, so the two columns line up.
		generalPanel.add(ui.includeKeyboardSupport);
		generalPanel.add("tab", ui.includeSaveProtection);
		generalPanel.add("br", ui.includeFirstLastPageActions);
		generalPanel.add("tab", ui.includeJumpToPageAction);
		generalPanel.add("br", ui.chooseRandomIconForFolder);
		generalPanel.add("tab", ui.includeNavigationHelpTips);
		generalPanel.add("br", new JLabel("Navigation Bar Location"));
		generalPanel.add(ui.navigationBarVerticalLocation);
		generalPanel.add("tab", new JLabel("Context Help Style"));
		generalPanel.add(ui.contextHelpStyle);
		generalPanel.add("br", new JLabel("Icon Set"));
		generalPanel.add(ui.iconSet);
		generalPanel.add("tab", new JLabel("Language"));
		generalPanel.add(ui.language);
		generalPanel.add("br", new JLabel("Album Title"));
		generalPanel.add("hfill", ui.title);
		generalPanel.add("br", new JLabel("External HOME Path"));
		generalPanel.add("hfill", ui.externalHomePath);
		generalPanel.add("br", new JLabel("Copyright Message"));
		generalPanel.add("hfill", ui.albumCopyright);

		return generalPanel;
	}
}
