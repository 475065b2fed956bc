/*
 * Builds the frames settings screen. A warning sits on top, a column of boxes runs down the left,
 * and a FramePreviewPanel fills the rest. Four boxes pair a frame type control and a ratio control
 * from ui with Preview and Edit buttons. A fifth box holds a link label. Both button actions are
 * static nested classes that keep a reference to this section and read its window, engine and
 * preview fields only when clicked. Preview first copies the UI values into the engine, then reads
 * the chosen frame type and shows it at the box's level. Edit opens the frames folder of the skin
 * directory. Either action catches any exception, prints it and shows a message box.
 */
import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.JAlbumFrame;

public class SkinFramesSection extends SkinAbstractSection
{

    /**
     * These three fields are set once in the constructor. The nested actions read them through
     * their section reference when clicked.
     */
    private JAlbumFrame window;
    private AlbumBean engine;
    private FramePreviewPanel pnlFramePreview;

    public SkinFramesSection(SkinPanel skinPanel, JAlbumFrame window, AlbumBean engine)
    {
        super(new BorderLayout(), skinPanel);

        this.window = window;
        this.engine = engine;

        // The preview panel shares the window and engine with this section. It starts with nothing
        // chosen, and only a Preview click calls setCurrentPreview.
        pnlFramePreview = new FramePreviewPanel(window, engine);

        JLabel warningLabel = new JLabel("Note: Use Rebuild All if these settings are changed between album generations.");

        JPanel frames = new JPanel();
        // The Y_AXIS BoxLayout stacks the boxes top to bottom in the order they are added below.
        frames.setLayout(new BoxLayout(frames, BoxLayout.Y_AXIS));
        frames.add(getSlideFramePanel());
        frames.add(getMovieSlideFramePanel());
        frames.add(getThumbnailFramePanel());
        frames.add(getFolderThumbnailFramePanel());
        frames.add(getDownloadFramePanel());

        // In BorderLayout the center region gets the space left over by the others. The warning
        // sits on top, the frame boxes take the west column, and the preview gets everything else.
        add(warningLabel, BorderLayout.NORTH);

        add(frames, BorderLayout.WEST);
        add(pnlFramePreview, BorderLayout.CENTER);
    }

    /**
     * The Preview action is given APPLY_LEVEL_SLIDE and the name of the skin variable that holds
     * the selected slide frame type. The other frame panels pass their own levels in the same place.
     */
    private ControlPanel getSlideFramePanel()
    {

        PreviewAction actPreviewSlideFrame = new PreviewAction(this, BPPFrameHandler.APPLY_LEVEL_SLIDE, "slideFrameType");
        EditAction actEditSlideFrame = new EditAction(this, "slideFrameType");

        // Rows: type, ratio with a "%" label, then a row with both buttons.
        ControlPanel slideFrameOptions = createControlPanel("Slide", 1, 1);

        slideFrameOptions.add(new JLabel("Type"));
        slideFrameOptions.add("tab", ui.slideFrameType);
        slideFrameOptions.add("br", new JLabel("Ratio"));
        slideFrameOptions.add("tab", ui.slideFrameRatio);
        slideFrameOptions.add(new JLabel("%"));
        // An empty label fills the label slot of the button row, as "Type" and "Ratio" do above.
        // This lets the buttons follow "tab" the same way the controls do.
        slideFrameOptions.add("br", new JLabel());
        slideFrameOptions.add("tab", new JButton(actPreviewSlideFrame));
        slideFrameOptions.add(new JButton(actEditSlideFrame));

        return slideFrameOptions;
    }

    private ControlPanel getMovieSlideFramePanel()
    {

        // Built the same way as the slide box. It uses the movie slide level and the
        // movieSlideFrameType variable.
        PreviewAction actPreviewMovieSlideFrame = new PreviewAction(this, BPPFrameHandler.APPLY_LEVEL_MOVIE_SLIDE, "movieSlideFrameType");
        EditAction actEditMovieSlideFrame = new EditAction(this, "movieSlideFrameType");

        ControlPanel slideFrameOptions = createControlPanel("Movie Slide", 1, 1);

        slideFrameOptions.add(new JLabel("Type"));
        slideFrameOptions.add("tab", ui.movieSlideFrameType);
        slideFrameOptions.add("br", new JLabel("Ratio"));
        slideFrameOptions.add("tab", ui.movieSlideFrameRatio);
        slideFrameOptions.add(new JLabel("%"));
        slideFrameOptions.add("br", new JLabel());
        slideFrameOptions.add("tab", new JButton(actPreviewMovieSlideFrame));
        slideFrameOptions.add(new JButton(actEditMovieSlideFrame));

        return slideFrameOptions;
    }

    private ControlPanel getThumbnailFramePanel()
    {
        // The thumbnail box uses the thumbnail level and the thumbnailFrameType variable.
        PreviewAction actPreviewThumbFrame = new PreviewAction(this, BPPFrameHandler.APPLY_LEVEL_THUMBNAIL, "thumbnailFrameType");
        EditAction actEditThumbFrame = new EditAction(this, "thumbnailFrameType");
        ControlPanel thumbFrameOptions = createControlPanel("Thumbnail", 1,
                1);

        thumbFrameOptions.add(new JLabel("Type"));
        thumbFrameOptions.add("tab", ui.thumbnailFrameType);
        thumbFrameOptions.add("br", new JLabel("Ratio"));
        thumbFrameOptions.add("tab", ui.thumbnailFrameRatio);
        thumbFrameOptions.add(new JLabel("%"));
        thumbFrameOptions.add("br", new JLabel());
        thumbFrameOptions.add("tab", new JButton(actPreviewThumbFrame));
        thumbFrameOptions.add(new JButton(actEditThumbFrame));

        return thumbFrameOptions;
    }

    private ControlPanel getFolderThumbnailFramePanel()
    {
        // The folder thumbnail box uses the folder level and the folderThumbnailFrameType
        // variable.
        PreviewAction actPreviewFldThumbFrame = new PreviewAction(this, BPPFrameHandler.APPLY_LEVEL_FOLDER, "folderThumbnailFrameType");
        EditAction actEditFldThumbFrame = new EditAction(this, "folderThumbnailFrameType");

        ControlPanel fltiFrameOptions = createControlPanel("Folder Thumbnail", 1, 1);

        fltiFrameOptions.add(new JLabel("Type"));
        fltiFrameOptions.add("tab", ui.folderThumbnailFrameType);
        fltiFrameOptions.add("br", new JLabel("Ratio"));
        fltiFrameOptions.add("tab", ui.folderThumbnailFrameRatio);
        fltiFrameOptions.add(new JLabel("%"));
        fltiFrameOptions.add("br", new JLabel());
        fltiFrameOptions.add("tab", new JButton(actPreviewFldThumbFrame));
        fltiFrameOptions.add(new JButton(actEditFldThumbFrame));

        return fltiFrameOptions;
    }

    /**
     * Ends the column with a link to more frames, padded by a 5-pixel empty border on every side.
     */
    private JPanel getDownloadFramePanel()
    {

        JPanel downloadPanel = new JPanel(new BorderLayout());

        JLinkLabel downloadsLabel = new JLinkLabel("View & Download more Frames...");
        downloadsLabel.setURL("http://skins.example/frames.html");
        // The tooltip shows the same target as the link, so the user can see it before clicking.
        downloadsLabel.setToolTipText("http://skins.example/frames.html");

        downloadPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        downloadPanel.add(downloadsLabel, BorderLayout.NORTH);

        // Glue fills the center region, so the link stays at the top of this small panel.
        downloadPanel.add(Box.createGlue(), BorderLayout.CENTER);

        return downloadPanel;
    }

    private static class EditAction extends AbstractAction
    {

        /**
         * The section reference is final. Through it the action reaches the private engine and
         * window fields, which a nested class may access.
         */
        private final SkinFramesSection section;

        public EditAction(SkinFramesSection section, String name)
        {
            super("Edit");
            this.section = section;

            putValue(Action.SHORT_DESCRIPTION, "Click to open the folder containing the currently selected frame's configuration.");
        }

        public void actionPerformed(ActionEvent ev)
        {
            try
            {
                // A BPPCompiledScript is built from the engine, and its skinDirectory gives the
                // base of the folder to open.
                BPPCompiledScript compiledScript = new BPPCompiledScript(section.engine);
                BrowserLauncher.openLocal(new File(compiledScript.skinDirectory, "/frames/"));
            } catch (Exception exc)
            {
                exc.printStackTrace();
                section.window.messageBox("Can not edit the currently selected frame! Please check the logs...");
            }
        }
    }

    private static class PreviewAction extends AbstractAction
    {
        private String frameTypeVariableName;
        /**
         * The -1 start value is always replaced by the constructor argument.
         */
        private int applyLevel = -1;

        private final SkinFramesSection section;

        public PreviewAction(SkinFramesSection section, int applyLevel, String frameTypeVariableName)
        {
            super("Preview");
            this.section = section;

            putValue(Action.SHORT_DESCRIPTION, "Click to see a preview of the currently selected frame.");

            this.applyLevel = applyLevel;
            this.frameTypeVariableName = frameTypeVariableName;
        }

        public void actionPerformed(ActionEvent ev)
        {
            try
            {
                // The UI values must be pushed to the engine first. Without this the user variable
                // would still hold the previous selection and the preview would be out of date.
                section.window.ui2Engine();
                // The cast to String throws ClassCastException if the variable holds another type.
                // The catch below reports that like any other error.
                String frameTypeName = (String) section.engine.getUserVariables().get(frameTypeVariableName);
                // For example, the Thumbnail box passes APPLY_LEVEL_THUMBNAIL together with the
                // current value of thumbnailFrameType.
                section.pnlFramePreview.setCurrentPreview(applyLevel, frameTypeName);
            } catch (Exception exc)
            {
                exc.printStackTrace();
                section.window.messageBox("Can not display a preview for the currently selected frame! Please check the logs...");
            }
        }

    }
}
