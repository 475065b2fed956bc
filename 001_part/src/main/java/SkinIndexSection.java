/*
 * Builds the index-page settings tab from SkinPanel controls: an effects panel with one checkbox,
 * then a panel of label-and-field rows that choose what thumbnails and folders show as tooltip and
 * caption.
 */
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;

public class SkinIndexSection extends SkinAbstractSection {
	public SkinIndexSection(SkinPanel ui) {
		super(new RiverLayout(0, 0), ui);

		// The order of the add calls sets the vertical order, and "p" puts each panel in its own
		// paragraph, so the effects panel sits above the content panel.
		this.add("p vtop hfill", getIndexEffectsPanel());
		this.add("p hfill", getIndexContentPanel());
	}

	private ControlPanel getIndexContentPanel() {
		ControlPanel indexContentPanel = createControlPanel(
			"Index Displayed Information", 3);

		indexContentPanel.add(new JLabel("Thumbnail Tooltip Content"));
		// "tab hfill" aligns each field at a shared tab stop and lets it stretch to the right
		// edge.
		indexContentPanel.add("tab hfill", ui.thumbnailTooltipContent);
		indexContentPanel.add("br", new JLabel("Thumbnail Caption Content"));
		indexContentPanel.add("tab hfill", ui.thumbnailCaptionContent);
		indexContentPanel.add("br", new JLabel("Folder Tooltip Content"));
		indexContentPanel.add("tab hfill", ui.folderTooltipContent);
		indexContentPanel.add("br", new JLabel("Folder Caption Content"));
		indexContentPanel.add("tab hfill", ui.folderCaptionContent);

		return indexContentPanel;
	}

	private ControlPanel getIndexEffectsPanel() {
		ControlPanel indexEffectsPanel = createControlPanel("Page Effects", 3);

		indexEffectsPanel.add(ui.includeBlendingEffectOnIndexes);

		return indexEffectsPanel;
	}
}
