/*
 * Builds the slide-page settings tab with a GridBagLayout instead of the RiverLayout used by the
 * sibling sections. Five titled ControlPanels, each filled from SkinPanel fields, are placed in a
 * grid whose shape comes from one GridBagConstraints object that is changed between addToContainer
 * calls. The values in cons at each call decide that panel's cell, so the order of the assignments
 * matters. A final glue component takes all spare height so the panels stay at the top.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;

public class SkinSlideSection extends SkinAbstractSection {
	public SkinSlideSection(SkinPanel ui) {
		super(ui);

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints cons = new GridBagConstraints();

		this.setLayout(layout);

		// BOTH with weightx 1 makes every panel fill its cell and share extra width, while
		// NORTHWEST pins content to the top-left corner.
		cons.fill = GridBagConstraints.BOTH;
		cons.anchor = GridBagConstraints.NORTHWEST;
		cons.weightx = 1;

		// With the default gridwidth of 1, the first two panels sit side by side; the REMAINDER
		// set next makes the Misc panel close that first row.
		addToContainer(getSlideShowPanel(), this, layout, cons);
		addToContainer(getSlidePageThumbnailsPanel(), this, layout, cons);
		cons.gridwidth = GridBagConstraints.REMAINDER;
		addToContainer(getSlideMiscPanel(), this, layout, cons);
		// gridwidth is still REMAINDER here, so the content and comment panels each take a row of
		// their own.
		addToContainer(getSlideContentPanel(), this, layout, cons);
		addToContainer(getSlideCommentPanel(), this, layout, cons);
		cons.gridwidth = GridBagConstraints.REMAINDER;
		// The glue spans the remaining rows and, as the only component with weighty 1, absorbs all
		// leftover vertical space.
		cons.gridheight = GridBagConstraints.REMAINDER;
		cons.weighty = 1;
		addToContainer(Box.createGlue(), this, layout, cons);
	}

	private ControlPanel getSlideShowPanel() {
		ControlPanel slideShowPanel = createControlPanel("Slide Show", 3);

		slideShowPanel.add(ui.includeSlideShow);
		slideShowPanel.add("br", ui.cyclicSlideShow);
		slideShowPanel.add("br", new JLabel("Delay (sec)"));
		slideShowPanel.add("tab", ui.slideShowDelay);
		slideShowPanel.add("br", new JLabel("Delay on Movies (sec)"));
		slideShowPanel.add("tab", ui.slideShowMovieDelay);
		slideShowPanel.add("br", new JLabel("Delay on Comments (sec)"));
		slideShowPanel.add("tab", ui.slideShowCommentDelay);

		return slideShowPanel;
	}

	private ControlPanel getSlidePageThumbnailsPanel() {
		ControlPanel slidePageThumbnailsPanel = createControlPanel(
			"Slide Page Thumbnails", 3, 5);

		slidePageThumbnailsPanel.add(ui.includeSlidePageThumbnails);
		slidePageThumbnailsPanel.add("br", new JLabel("Count"));
		slidePageThumbnailsPanel.add(ui.slidePageThumbnailCount);
		slidePageThumbnailsPanel.add("br", new JLabel("Ratio"));
		slidePageThumbnailsPanel.add(ui.slidePageThumbnailRatio);
		// The "%" label follows the ratio field on the same row because the ratio is entered as a
		// percentage.
		slidePageThumbnailsPanel.add(new JLabel("%"));

		return slidePageThumbnailsPanel;
	}

	private ControlPanel getSlideMiscPanel() {
		ControlPanel slideMiscPanel = createControlPanel("Misc", 3);

		slideMiscPanel.add(new JLabel("Movie Slides Dimension"));
		slideMiscPanel.add(ui.movieSlideDimension);

		slideMiscPanel.add("br", ui.prefetchSiblingSlides);
		slideMiscPanel.add("br", ui.includeBlendingEffectOnSlides);
		slideMiscPanel.add("br", ui.includeMoveForwardFacility);

		return slideMiscPanel;
	}

	private ControlPanel getSlideContentPanel() {
		ControlPanel slideContentPanel = createControlPanel(
			"Slide Displayed Information", 3);

		slideContentPanel.add(new JLabel("Slide Caption Content"));
		slideContentPanel.add("tab hfill", ui.slideCaptionContent);

		return slideContentPanel;
	}

	private ControlPanel getSlideCommentPanel() {
		ControlPanel slideCommentPanel = createControlPanel("Slide Comment");

		slideCommentPanel.add(new JLabel("Horizontal Align"));
		slideCommentPanel.add("tab", ui.slideCommentHorizontalAlign);
		// No "br" is given, so both label-field pairs stay on one row.
		slideCommentPanel.add(new JLabel("Vertical Position"));
		slideCommentPanel.add(ui.slideCommentVerticalPosition);

		return slideCommentPanel;
	}

}
