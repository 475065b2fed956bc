/*
 * Builds the album settings dialog and keeps its form state as Swing widgets, which the rest of
 * the program reads and writes through the package-level getters and setters near the end. The
 * constructor must run init, populateWithDefaultTabs and setTexts in that order: init creates
 * listeners and layouts, the second adds the four fixed button-bar tabs, and the third titles
 * those tabs and fills the localized widgets. Directory choices, drops and Enter key presses flow
 * back into the owning JAlbumFrame, which also receives every linking or same-directory change so
 * it can re-enable controls. An optional skin panel can be installed later as a fifth tab, and
 * switching to or away from it fires skin UI events on the frame.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.DeferredChooser;
import se.dradedex.component.JDirectoryChooser;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.buttonbar.JButtonBarPane;
import se.dradedex.component.buttonbar.PercentLayout;
import peldavik.component.dnd.FileDropEvent;
import peldavik.component.dnd.FileDropListener;
import peldavik.component.dnd.JFileDropPanel;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.util.Item;
import se.dradedex.util.PropertyBinder;

public class JSettingsWindow extends JSmartDialog {
  /**
   * Owning frame used for callbacks (directory selection, scanning, enabling controls, skin
   * events), shared icons and the engine's variable maps, so it must be fully built before this
   * dialog is constructed.
   */
  JAlbumFrame mainFrame;
  //-------------------------------------------------------------------------
  // Components
  //-------------------------------------------------------------------------
  private JButtonBarPane buttonBarPane = new JButtonBarPane();
  private ControlPanel generalPanel = new ControlPanel();
  private ControlPanel imagesPanel = new ControlPanel();
  private ControlPanel navigationPanel = new ControlPanel();
  private JTabbedPane advancedPanel = new JTabbedPane();
  private ControlPanel advGeneralPanel = new ControlPanel();
  private ControlPanel advMetadataPanel = new ControlPanel();
  private ControlPanel advNamingPanel = new ControlPanel();
  private ControlPanel advUserVariablesPanel = new ControlPanel();
  private ImageIcon thumbnailsSlideIcon = new ImageIcon(getClass().getResource("images/linking/thsd.png"));
  private ImageIcon thumbnailsSlideOriginalIcon = new ImageIcon(getClass().getResource("images/linking/thsdor.png"));
  private ImageIcon thumbnailsOriginalIcon = new ImageIcon(getClass().getResource("images/linking/thor.png"));
  private ImageIcon thumbnailsOriginalsNoSlidesIcon = new ImageIcon(getClass().getResource("images/linking/thorns.png"));
  private ImageIcon thumbnailsScaledNoSlidesIcon = new ImageIcon(getClass().getResource("images/linking/thsdns.png"));
  private ImageIcon bboxIcon = new ImageIcon(getClass().getResource("images/bbox.png"));
  /**
   * Button-bar component shown before the latest selection change; starts null and is only updated
   * by the change listener in init.
   */
  private Component currentPanel;
  JPanel skinSettingsPanel = new JPanel();
  /**
   * Skin-supplied panel currently inside skinSettingsPanel, or null when no skin tab is shown;
   * setSkinUI needs it to remove the old panel before adding a new one.
   */
  ControlPanel skinUI = null;
  JLabel directoryLabel = new JLabel();
  public JTextField directory = new JSmartTextField(30);
  JButton chooseDirectoryButton = new JButton();
  JLabel outputDirectoryLabel = new JLabel();
  JTextField outputDirectory = new JSmartTextField(30);
  JButton chooseOutputDirectoryButton = new JButton();
  JFileDropPanel outputDirectoryPanel = new JFileDropPanel();
  JCheckBox sameDirectory = new JCheckBox();
  JCheckBox copyOriginals = new JCheckBox();
  JCheckBox subdirs = new JCheckBox();
  JCheckBox slides = new JCheckBox();
  ControlPanel imageLinkingPanel = new ControlPanel();
  JLabel linkingGuide = new JLabel(thumbnailsSlideOriginalIcon);
  ButtonGroup imageLinking = new ButtonGroup();
  JRadioButton linkOriginals = new JRadioButton();
  JRadioButton linkOriginalsViaScaled = new JRadioButton();
  JRadioButton linkScaled = new JRadioButton();
  ControlPanel imageBoundsPanel = new ControlPanel();
  JLabel thumbSizeLabel = new JLabel();
  /**
   * Entries are text sizes in "WxH" form; the box is made editable in init, so getThumbsSize may
   * return any typed text.
   */
  JComboBox thumbSize = new JComboBox(new String[]{"240x240", "180x180", "160x160", "124x124", "90x90"});
  JLabel imageSizeLabel = new JLabel();
  JComboBox imageSize = new JComboBox(new String[]{"1024x1024", "800x800", "720x720", "640x640", "512x512", "400x400"});
  ControlPanel thumbnailLayoutPanel = new ControlPanel();
  JLabel colsLabel = new JLabel();
  JTextField cols = new JSmartTextField(4);
  JLabel rowsLabel = new JLabel();
  JTextField rows = new JSmartTextField(4);
  ControlPanel imageOrderingPanel = new ControlPanel();
  JComboBox imageOrdering = new JComboBox();
  JCheckBox reverseOrder = new JCheckBox();
  JCheckBox directoriesFirst = new JCheckBox();
  DeferredChooser directoryChooser = new DeferredChooser(JDirectoryChooser.class);
  DeferredChooser outputDirectoryChooser = new DeferredChooser(JDirectoryChooser.class);
  JFileDropPanel directoryDropPanel = new JFileDropPanel();
  JLabel qualityPercentLabel = new JLabel();
  /**
   * Range 0 to 100 with 75 preselected; init adds snapping to 5-step ticks, so user-set values are
   * multiples of 5.
   */
  JSlider qualityPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 75);
  JLabel sharpenPercentLabel = new JLabel();
  JSlider sharpenPercent = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
  JLabel scalingMethodLabel = new JLabel();
  JComboBox scalingMethod = new JComboBox();
  JCheckBox progressiveMode = new JCheckBox();
  JCheckBox keepMetaData = new JCheckBox();
  ControlPanel commentSourcesPanel = new ControlPanel();
  JCheckBox textFileComment = new JCheckBox();
  JCheckBox jpegComment = new JCheckBox();
  JCheckBox iptcCaption = new JCheckBox();
  JCheckBox exifUserComment = new JCheckBox();
  JCheckBox exifImageDescription = new JCheckBox();
  JTextField dateFormat = new JSmartTextField(16);
  JLabel dateFormatLabel = new JLabel();
  JCheckBox urlEncode = new JCheckBox();
  JTextField indexPageName = new JTextField(20);
  JLabel indexPageNameLabel = new JLabel();
  JCheckBox metaData = new JCheckBox();
  JCheckBox updatedDirsOnly = new JCheckBox();
  JCheckBox excludeByDefault = new JCheckBox();
  JCheckBox classicReaders = new JCheckBox();
  JCheckBox useThumbForFolderIcon = new JCheckBox();
  JLabel dateFormatTemplateLabel = new JLabel();
  JTextField pageExtension = new JTextField(20);
  JLabel pageExtensionLabel = new JLabel();
  JTextField thumbnailDirectory = new JTextField(20);
  JLabel thumbnailDirectoryLabel = new JLabel();
  JTextField closeupDirectory = new JTextField(20);
  JLabel closeupDirectoryLabel = new JLabel();
  JTextField slideDirectory = new JTextField(20);
  JLabel slideDirectoryLabel = new JLabel();
  JTextField thumbnailPrefix = new JTextField(20);
  JLabel thumbnailPrefixLabel = new JLabel();
  JTextField closeupPrefix = new JTextField(20);
  JLabel closeupPrefixLabel = new JLabel();
  JCheckBox includeDirectories = new JCheckBox();
  JLabel encodingLabel = new JLabel();
  /**
   * Starts with the names from Msg.getCharsetNames; made editable in init so a name outside that
   * list can also be typed.
   */
  JComboBox textEncoding = new JComboBox(Msg.getCharsetNames());
  JCheckBox writeUTF8 = new JCheckBox();
  JScrollPane userVariablesScrollPane = new JScrollPane();
  JMapTable userVariablesTable = new JMapTable();
  JLabel ignorePatternLabel = new JLabel();
  JTextField ignorePattern = new JSmartTextField(16);
  //-------------------------------------------------------------------------
  // Constructor and initialization
  //-------------------------------------------------------------------------
  JSettingsWindow(JAlbumFrame mainFrame) {
    // The parent frame is passed to the dialog before the field is set, so nothing in the
    // superclass constructor can use mainFrame.
    super(mainFrame);
    this.mainFrame = mainFrame;
    // Tabs must exist before setTexts runs, because renameTab silently skips any component it
    // cannot find in the button bar.
    init();
    populateWithDefaultTabs();
    setTexts();
  }

  private void init() {
    directoryLabel.setLabelFor(directory);

    // Opens the chooser at the typed path only when that path is an existing directory; otherwise
    // the chooser keeps its previous location. On approval it stores the absolute path, notifies
    // the frame and then rescans; a cancel changes nothing.
    chooseDirectoryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String dir = directory.getText();
        if (dir.length() > 0) {
          File d = new File(dir);
          if (d.isDirectory())
            directoryChooser.setCurrentDirectory(d);
        }
        int returnVal = directoryChooser.showOpenDialog(JSettingsWindow.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());
          directorySelected();
          mainFrame.scanImageDirectory();
        }
      }
    });

    // Subdirectory processing starts switched on until loaded settings say otherwise.
    subdirs.setSelected(true);

    colsLabel.setLabelFor(cols);
    thumbSizeLabel.setLabelFor(thumbSize);
    imageSizeLabel.setLabelFor(imageSize);
    // Swing consults this verifier when the column field is about to give up focus.
    cols.setInputVerifier(new NumericVerifier());
    // Only Enter or an action key (arrows, function keys and similar) counts as confirming the
    // path, and only a path naming an existing directory reaches the frame; typing ordinary
    // characters never triggers it.
    directory.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        if (e.isActionKey() || e.getKeyCode() == KeyEvent.VK_ENTER) {
          File f = new File(directory.getText());
          if (f.isDirectory())
            mainFrame.directorySelected();
        }
      }
    });

    directoryChooser.setTitle(Msg.getString("ui.chooseDirectoryToolTip"));
    outputDirectoryChooser.setTitle(Msg.getString("ui.chooseDirectoryToolTip"));
    // Both choosers return folders only, so getSelectedFile in the approve branches is always
    // meant to be a directory.
    directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    outputDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    chooseDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
    chooseDirectoryButton.setIcon(mainFrame.icons.openIcon);

    outputDirectoryPanel.setComponent(outputDirectory);
    outputDirectoryPanel.setComponent(outputDirectoryPanel);
    directoryDropPanel.setComponent(directory);
    // Only the first dropped file is used, and a non-directory is ignored without a message.
    // Unlike the chooser button, this path writes the field but calls neither directorySelected
    // nor a rescan.
    directoryDropPanel.addFileDropListener(new FileDropListener() {
      public void filesDropped(FileDropEvent e) {
        File droppedFile = e.getFirstFile();
        if (droppedFile.isDirectory()) {
          directory.setText(e.getFirstFile().getAbsolutePath());
        }
      }
    });
    // Editable sizes let the user enter bounds not in the preset list, such as "1200x900".
    imageSize.setEditable(true);
    thumbSize.setEditable(true);
    rowsLabel.setLabelFor(rows);

    // A dropped directory replaces the output path and notifies the frame; any other first file
    // produces an error message box and leaves the field unchanged.
    outputDirectoryPanel.addFileDropListener(new FileDropListener() {
      public void filesDropped(FileDropEvent e) {
        if (e.getFirstFile().isDirectory()) { // only first file honored
          outputDirectory.setText(e.getFirstFile().getAbsolutePath());
          directorySelected();
        } else {
          mainFrame.messageBox(Msg.getString("ui.filesDroppedError2"));
        }
      }
    });

    outputDirectoryPanel.setLayout(new RiverLayout());
    outputDirectoryLabel.setLabelFor(outputDirectory);
    chooseOutputDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
    chooseOutputDirectoryButton.setIcon(mainFrame.icons.openIcon);

    chooseOutputDirectoryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A relative output path is resolved against the image directory to choose where the
        // dialog opens. For example, directory "/photos" and output "album" open the chooser at
        // "/photos/album", while an absolute output is used as is.
        if (outputDirectory.getText().length() > 0) { /* set starting point */
          File dir = new File(outputDirectory.getText());
          if (!dir.isAbsolute()) {
            dir = new File(directory.getText(), outputDirectory.getText());
          }
          outputDirectoryChooser.setCurrentDirectory(dir);
        }
        int returnVal = outputDirectoryChooser.showOpenDialog(JSettingsWindow.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());
          directorySelected();
        }
      }
    });

    // Toggling this tells the frame to recompute which controls are enabled; this class does not
    // disable anything itself.
    sameDirectory.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mainFrame.fixUIdisabling();
      }
    });

    // The action command travels with the button model, so the group's selection can be identified
    // by the strings set here.
    linkOriginals.setActionCommand("LinkOriginals");
    // Choosing any link to originals forces copyOriginals on before the frame refreshes enabling;
    // the user may still untick it afterwards.
    linkOriginals.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        copyOriginals.setSelected(true);
        mainFrame.fixUIdisabling();
      }
    });

    linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
    linkOriginalsViaScaled.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        copyOriginals.setSelected(true);
        mainFrame.fixUIdisabling();
      }
    });

    // Scaled-only linking is the default choice; adding the radio to imageLinking later keeps this
    // selection.
    linkScaled.setSelected(true);
    linkScaled.setActionCommand("LinkScaled");
    linkScaled.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mainFrame.fixUIdisabling();
      }
    });

    // Update guide image
    ActionListener linkingGuideListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateLinkingGuide();
      }
    };
    linkScaled.addActionListener(linkingGuideListener);
    linkOriginalsViaScaled.addActionListener(linkingGuideListener);
    linkOriginals.addActionListener(linkingGuideListener);
    slides.addActionListener(linkingGuideListener);

    // Same confirmation rule as the image directory field, but routed through directorySelected
    // here.
    outputDirectory.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        if (e.isActionKey() || e.getKeyCode() == KeyEvent.VK_ENTER) {
          File f = new File(outputDirectory.getText());
          if (f.isDirectory())
            directorySelected();
        }
      }
    });

    // The warning appears only when the box is ticked, never when it is cleared.
    keepMetaData.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (keepMetaData.isSelected())
          JOptionPane.showMessageDialog(JSettingsWindow.this, Msg.getString("ui.keepMetaDataWarning"), Msg.getString("ui.keepMetaDataInfo"), JOptionPane.WARNING_MESSAGE);
      }
    });

    // ---------------------------------------------------------------------------------
    // Set up layouts
    // ---------------------------------------------------------------------------------

    if (JAlbum.isMac()) {
      // Each main tab gets extra side padding on the Mac only; the same pattern repeats for the
      // navigation and images tabs.
      generalPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }
    generalPanel.add("p", directoryLabel);
    generalPanel.add("tab hfill", directory);
    generalPanel.add(chooseDirectoryButton);

    generalPanel.add("br", outputDirectoryLabel);
    generalPanel.add("tab hfill", outputDirectory);
    generalPanel.add(chooseOutputDirectoryButton);
    generalPanel.add("p hfill", sameDirectory);

    // Holds the ordering group and the thumbnail grid group side by side on one row under the
    // directory fields.
    ControlPanel cp = new ControlPanel();
    cp.setLayout(new PercentLayout(PercentLayout.HORIZONTAL, 9));

    imageOrderingPanel.add("hfill", imageOrdering);
    imageOrderingPanel.add("p hfill", reverseOrder);
    imageOrderingPanel.add("br hfill", directoriesFirst);
    cp.add(imageOrderingPanel);

    thumbnailLayoutPanel.add("br", colsLabel);
    thumbnailLayoutPanel.add("tab", cols);
    thumbnailLayoutPanel.add("br", rowsLabel);
    thumbnailLayoutPanel.add("tab", rows);
    cp.add(thumbnailLayoutPanel);

    generalPanel.add("p hfill", cp);

    if (JAlbum.isMac()) {
      navigationPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }
    // The group makes the three linking radios mutually exclusive; the order of the add calls does
    // not affect which one is selected.
    imageLinking.add(linkScaled);
    imageLinking.add(linkOriginals);
    imageLinking.add(linkOriginalsViaScaled);
    imageLinkingPanel.add("br", linkingGuide);
    imageLinkingPanel.add("p hfill", linkScaled);
    imageLinkingPanel.add("br hfill", linkOriginals);
    imageLinkingPanel.add("br hfill", linkOriginalsViaScaled);
    imageLinkingPanel.add("p hfill", copyOriginals);
    imageLinkingPanel.add("br hfill", slides);
    navigationPanel.add("br", imageLinkingPanel);

    navigationPanel.addComponentListener(new ComponentListener() {
      public void componentResized(ComponentEvent e) {
      }

      public void componentMoved(ComponentEvent e) {
      }

      public void componentShown(ComponentEvent e) {
      }

      public void componentHidden(ComponentEvent e) {
      }
    });

    if (JAlbum.isMac()) {
      imagesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    }

    // Scaling method, sharpening and JPEG quality settings are grouped in one bordered block above
    // the size bounds.
    ControlPanel imageGenerationGroup = new ControlPanel();
    imageGenerationGroup.add("br", scalingMethodLabel);
    imageGenerationGroup.add("tab", scalingMethod);
    imageGenerationGroup.add("p hfill", sharpenPercentLabel);
    imageGenerationGroup.add("tab", sharpenPercent);
    imageGenerationGroup.add("br hfill", qualityPercentLabel);
    imageGenerationGroup.add("tab", qualityPercent);
    imageGenerationGroup.add("", progressiveMode);
    imagesPanel.add("br", imageGenerationGroup);

    // Size fields go in their own column so the bounding box picture can sit to their right.
    JPanel left = new JPanel();
    left.setLayout(new RiverLayout());
    left.add("", thumbSizeLabel);
    left.add("tab", thumbSize);
    left.add("br", imageSizeLabel);
    left.add("tab", imageSize);
    imageBoundsPanel.add(left);
    imageBoundsPanel.add("", new JLabel(bboxIcon));
    imagesPanel.add("p", imageBoundsPanel);

    // Major ticks every 25 carry the labels, and snapping to the minor ticks keeps the value on a
    // multiple of 5, for example a drag to 77 ending at 75.
    qualityPercent.setMajorTickSpacing(25);
    qualityPercent.setMinorTickSpacing(5);
    qualityPercent.setSnapToTicks(true);
    qualityPercent.setPaintTicks(true);
    qualityPercent.setPaintLabels(true);
    qualityPercentLabel.setLabelFor(qualityPercent);

    sharpenPercent.setMajorTickSpacing(25);
    sharpenPercent.setMinorTickSpacing(5);
    sharpenPercent.setSnapToTicks(true);
    sharpenPercent.setPaintTicks(true);
    sharpenPercent.setPaintLabels(true);
    sharpenPercentLabel.setLabelFor(sharpenPercent);

    textEncoding.setEditable(true);
    dateFormatLabel.setLabelFor(dateFormat);
    indexPageNameLabel.setLabelFor(indexPageName);
    // Smaller font marks the template hint as secondary text next to the date format field.
    dateFormatTemplateLabel.setFont(new Font("Dialog", Font.PLAIN, 10));

    // The naming fields and their labels all start disabled; nothing in this class enables them
    // again.
    pageExtensionLabel.setLabelFor(pageExtension);
    thumbnailDirectoryLabel.setLabelFor(thumbnailDirectory);
    thumbnailDirectoryLabel.setEnabled(false);
    thumbnailDirectory.setEnabled(false);
    closeupDirectoryLabel.setLabelFor(closeupDirectory);
    closeupDirectoryLabel.setEnabled(false);
    closeupDirectory.setEnabled(false);
    slideDirectoryLabel.setLabelFor(slideDirectory);
    slideDirectoryLabel.setEnabled(false);
    slideDirectory.setEnabled(false);
    thumbnailPrefixLabel.setLabelFor(thumbnailPrefix);
    thumbnailPrefixLabel.setEnabled(false);
    thumbnailPrefix.setEnabled(false);
    closeupPrefixLabel.setLabelFor(closeupPrefix);
    closeupPrefixLabel.setEnabled(false);
    closeupPrefix.setEnabled(false);

    // ---------------------------------------------------------------------------------
    // Advanced panel
    // ---------------------------------------------------------------------------------

    advancedPanel.setBorder(BorderFactory.createEmptyBorder(12, 9, 6, 9));

    advGeneralPanel.add("p", encodingLabel);
    advGeneralPanel.add("tab", textEncoding);
    advGeneralPanel.add("hfill", writeUTF8);

    advGeneralPanel.add("br", dateFormatLabel);
    advGeneralPanel.add("tab", dateFormat);
    advGeneralPanel.add("hfill", dateFormatTemplateLabel);

    advGeneralPanel.add("br", ignorePatternLabel);
    advGeneralPanel.add("tab", ignorePattern);

    // Two columns of check boxes: directory-scanning options on the left, folder icon and reader
    // options on the right.
    JPanel checkboxes = new JPanel(new PercentLayout(PercentLayout.HORIZONTAL, 12));
    JPanel leftColumn = new ControlPanel();
    leftColumn.setLayout(new PercentLayout(PercentLayout.VERTICAL, 3));
    leftColumn.add(subdirs);
    leftColumn.add(updatedDirsOnly);
    leftColumn.add(includeDirectories);
    leftColumn.add(excludeByDefault);
    checkboxes.add(leftColumn);

    JPanel right = new ControlPanel();
    right.setLayout(new PercentLayout(PercentLayout.VERTICAL, 3));
    right.add(useThumbForFolderIcon);
    right.add(classicReaders);
    checkboxes.add(right);

    // An empty label gives a blank row before the check box columns.
    advGeneralPanel.add("br", new JLabel());
    advGeneralPanel.add("p hfill", checkboxes);

    advancedPanel.addTab(Msg.getString("ui.mainPanel"), advGeneralPanel);

    // The comment sources box is placed now and its check boxes are added further down; the layout
    // sees the children once they are present.
    advMetadataPanel.add("br", commentSourcesPanel);
    advMetadataPanel.add("p hfill", metaData);
    advMetadataPanel.add("br hfill", keepMetaData);

    advancedPanel.addTab(Msg.getString("ui.metadataPanel"), advMetadataPanel);

    advNamingPanel.add("p hfill", indexPageNameLabel);
    advNamingPanel.add("tab", indexPageName);
    advNamingPanel.add("br hfill", pageExtensionLabel);
    advNamingPanel.add("tab", pageExtension);
    advNamingPanel.add("br hfill", thumbnailDirectoryLabel);
    advNamingPanel.add("tab", thumbnailDirectory);
    advNamingPanel.add("br hfill", closeupDirectoryLabel);
    advNamingPanel.add("tab", closeupDirectory);
    advNamingPanel.add("br hfill", slideDirectoryLabel);
    advNamingPanel.add("tab", slideDirectory);
    advNamingPanel.add("br hfill", thumbnailPrefixLabel);
    advNamingPanel.add("tab", thumbnailPrefix);
    advNamingPanel.add("br hfill", closeupPrefixLabel);
    advNamingPanel.add("tab", closeupPrefix);
    advNamingPanel.add("p hfill", urlEncode);

    advancedPanel.addTab(Msg.getString("ui.namingPanel"), advNamingPanel);

    commentSourcesPanel.add("hfill", textFileComment);
    commentSourcesPanel.add("br hfill", jpegComment);
    commentSourcesPanel.add("br hfill", iptcCaption);
    commentSourcesPanel.add("br hfill", exifUserComment);
    commentSourcesPanel.add("br hfill", exifImageDescription);

    // The small preferred size keeps the table from dictating the dialog size, while
    // BorderLayout.CENTER stretches it over the whole tab.
    userVariablesScrollPane.getViewport().add(userVariablesTable);
    userVariablesScrollPane.setPreferredSize(new Dimension(50, 50));
    if (JAlbum.isMac()) {
      // On the Mac the vertical scroll bar is always shown for the variables table.
      userVariablesScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }
    advUserVariablesPanel.setLayout(new BorderLayout());
    advUserVariablesPanel.add(userVariablesScrollPane, BorderLayout.CENTER);

    advUserVariablesPanel.setBorder(BorderFactory.createEmptyBorder(9, 9, 9, 9));
    advancedPanel.addTab(Msg.getString("ui.varsPanel"), advUserVariablesPanel);

    skinSettingsPanel.setLayout(new BorderLayout());

    // Compares the previous and new selection to raise exactly one skin event per change. For
    // example, skin tab then images tab fires hidden; images tab then skin tab fires displayed;
    // moves between two default tabs fire nothing.
    buttonBarPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Component previousPanel = currentPanel;
        currentPanel = buttonBarPane.getSelectedComponent();
        if (previousPanel == skinSettingsPanel) {
          mainFrame.fireSkinUIHidden(new JAlbumEvent(JSettingsWindow.this));
        } else if (currentPanel == skinSettingsPanel) {
          mainFrame.fireSkinUIDisplayed(new JAlbumEvent(JSettingsWindow.this));
        }
      }
    });

    Container c = getContentPane();
    c.add(buttonBarPane, BorderLayout.CENTER);

    // Closing only hides the dialog, so all widget values and listeners stay in place for the next
    // time it is shown.
    Action closeAction = new AbstractAction(Msg.getString("close")) {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };
    registerActions(closeAction);
  }

  /**
   * True only while the skin tab is the visible page of the button bar.
   */
  boolean isSkinUISelected() {
    return buttonBarPane.getSelectedComponent() == skinSettingsPanel;
  }

  /**
   * Replaces the skin panel and rebuilds its tab. The new panel's widgets are synced from the user
   * variables and then from the skin variables. The tab is always removed and re-added at the end,
   * titled with the selected skin name; a null panel leaves no skin tab.
   */
  void setSkinUI(ControlPanel ui) {
    if (skinUI != null) {
      skinSettingsPanel.remove(skinUI);
    }
    skinUI = ui;
    if (ui != null) {
      skinSettingsPanel.add(ui);
      PropertyBinder.syncUI(mainFrame.engine.getUserVariables(), ui);
      PropertyBinder.syncUI(mainFrame.engine.getSkinVariables(), ui);
    }
    buttonBarPane.remove(skinSettingsPanel);
    if (ui != null) {
      buttonBarPane.addTab(mainFrame.mainSettingsPanel.getSelectedSkin(), mainFrame.icons.skinTabIcon, skinSettingsPanel);
      buttonBarPane.validate();
    }
  }

  /**
   * Chooses the guide picture from two inputs. With slides on, each linking choice has its own
   * icon; with slides off, scaled-only and via-scaled share one icon and originals has another. If
   * no radio is selected the icon is cleared to null.
   */
  final void updateLinkingGuide() {
    ImageIcon icon = null;
    if (slides.isSelected()) {
      if (linkScaled.isSelected()) {
        icon = thumbnailsSlideIcon;
      } else if (linkOriginalsViaScaled.isSelected()) {
        icon = thumbnailsSlideOriginalIcon;
      } else if (linkOriginals.isSelected()) {
        icon = thumbnailsOriginalIcon;
      }
    } else if (linkScaled.isSelected()) {
      icon = thumbnailsScaledNoSlidesIcon;
    } else if (linkOriginalsViaScaled.isSelected()) {
      icon = thumbnailsScaledNoSlidesIcon;
    } else if (linkOriginals.isSelected()) {
      icon = thumbnailsOriginalsNoSlidesIcon;
    }
    linkingGuide.setIcon(icon);
  }

  /**
   * Adds the four fixed tabs in display order; a skin tab, if any, is appended after them by
   * setSkinUI.
   */
  void populateWithDefaultTabs() {
    buttonBarPane.addTab(Msg.getString("ui.mainPanel"), mainFrame.icons.mainTabIcon, generalPanel);
    buttonBarPane.addTab(Msg.getString("ui.imagesPanel"), mainFrame.icons.imagesTabIcon, imagesPanel);
    buttonBarPane.addTab(Msg.getString("ui.navigationPanel"), mainFrame.icons.navigationTabIcon, navigationPanel);
    buttonBarPane.addTab(Msg.getString("ui.advancedPanel"), mainFrame.icons.advancedTabIcon, advancedPanel);
  }

  /**
   * Titles every tab and fills all labels, tool tips and localized combo items from Msg. Because
   * both item-based combo boxes are cleared before being refilled, running this again does not
   * duplicate their entries.
   */
  void setTexts() {
    renameTab(generalPanel, Msg.getString("ui.mainPanel"));
    renameTab(imagesPanel, Msg.getString("ui.imagesPanel"));
    renameTab(navigationPanel, Msg.getString("ui.navigationPanel"));
    renameTab(advancedPanel, Msg.getString("ui.advancedPanel"));

    renameAdvancedTab(advGeneralPanel, Msg.getString("ui.mainPanel"));
    renameAdvancedTab(advMetadataPanel, Msg.getString("ui.metadataPanel"));
    renameAdvancedTab(advNamingPanel, Msg.getString("ui.namingPanel"));
    renameAdvancedTab(advUserVariablesPanel, Msg.getString("ui.varsPanel"));

    directoryLabel.setText(Msg.getString("ui.imageDirectoryLabel"));
    imageBoundsPanel.setTitle(Msg.getString("ui.imageBoundsBorder"));
    imageOrderingPanel.setTitle(Msg.getString("ui.imageOrderingBorder"));
    imageLinkingPanel.setTitle(Msg.getString("ui.imageLinkingBorder"));
    thumbnailLayoutPanel.setTitle(Msg.getString("ui.thumbnailLayoutBorder"));
    subdirs.setText(Msg.getString("ui.processSubdirectoriesCheckbox"));
    subdirs.setToolTipText(Msg.getString("ui.processSubdirectoriesToolTip"));

    imageSizeLabel.setText(Msg.getString("ui.imagesLabel"));
    colsLabel.setText(Msg.getString("ui.columnsLabel"));
    thumbSizeLabel.setText(Msg.getString("ui.thumbnailsLabel"));

    chooseDirectoryButton.setToolTipText(Msg.getString("ui.chooseDirectoryToolTip"));
    directory.setToolTipText(Msg.getString("ui.imageDirectoryToolTip"));
    imageSize.setToolTipText(Msg.getString("ui.imageSizeToolTip"));
    thumbSize.setToolTipText(Msg.getString("ui.thumbSizeToolTip"));
    slides.setText(Msg.getString("ui.makeSlides"));
    slides.setToolTipText(Msg.getString("ui.makeSlidesToolTip"));
    rowsLabel.setText(Msg.getString("ui.rows"));

    outputDirectoryLabel.setText(Msg.getString("ui.outputDirectory"));
    chooseOutputDirectoryButton.setToolTipText(Msg.getString("ui.outputDirectoryToolTip"));

    copyOriginals.setText(Msg.getString("ui.copyOriginals"));
    copyOriginals.setToolTipText(Msg.getString("ui.copyOriginalsToolTip"));

    sameDirectory.setText(Msg.getString("ui.sameDirectory"));

    linkOriginals.setText(Msg.getString("ui.linkToOriginals"));
    linkOriginalsViaScaled.setText(Msg.getString("ui.linkToOriginalsViaScaledImages"));
    linkScaled.setText(Msg.getString("ui.linkToScaledImagesOnly"));

    scalingMethod.removeAllItems();
    // Each Item pairs a fixed key such as "ScaleFast" with its translated label, so the stored
    // value does not change with the language.
    scalingMethod.addItem(new Item("ScaleFast", Msg.getString("ui.scaleFast")));
    scalingMethod.addItem(new Item("ScaleMedium", Msg.getString("ui.scaleMedium")));
    scalingMethod.addItem(new Item("ScaleSmooth", Msg.getString("ui.scaleSmooth")));

    imageOrdering.removeAllItems();
    imageOrdering.addItem(new Item("OrderByDate", Msg.getString("ui.dateOrdering")));
    imageOrdering.addItem(new Item("OrderByName", Msg.getString("ui.nameOrdering")));
    imageOrdering.addItem(new Item("OrderBySimpleName", Msg.getString("ui.simpleNameOrdering")));

    rows.setToolTipText(Msg.getString("ui.rowsToolTip") + Msg.getString("ui.rowsToolTip2"));

    reverseOrder.setText(Msg.getString("ui.reverseOrder"));
    directoriesFirst.setText(Msg.getString("ui.directoriesFirst"));
    directoriesFirst.setToolTipText(Msg.getString("ui.directoriesFirstToolTip"));

    outputDirectory.setToolTipText(Msg.getString("ui.outputDirectoryToolTip"));

    dateFormatLabel.setText(Msg.getString("ui.dateFormat"));

    urlEncode.setText(Msg.getString("ui.urlEncode"));
    urlEncode.setToolTipText(Msg.getString("ui.urlEncodeToolTip"));

    indexPageNameLabel.setText(Msg.getString("ui.indexPageName"));

    metaData.setText(Msg.getString("ui.metaData"));
    metaData.setToolTipText(Msg.getString("ui.metaDataToolTip"));

    updatedDirsOnly.setText(Msg.getString("ui.updatedDirsOnly"));
    updatedDirsOnly.setToolTipText(Msg.getString("ui.updatedDirsOnlyToolTip"));
    excludeByDefault.setText(Msg.getString("ui.excludeByDefault"));
    excludeByDefault.setToolTipText(Msg.getString("ui.excludeByDefaultToolTip"));
    classicReaders.setText(Msg.getString("ui.classicReaders"));
    classicReaders.setToolTipText(Msg.getString("ui.classicReadersToolTip"));
    useThumbForFolderIcon.setText(Msg.getString("ui.useThumbForFolderIcon"));
    useThumbForFolderIcon.setToolTipText(Msg.getString("ui.useThumbForFolderIconToolTip"));

    dateFormatTemplateLabel.setText(Msg.getString("ui.dateFormatTemplate"));
    dateFormat.setToolTipText(Msg.getString("ui.dateFormatTemplateToolTip"));

    ignorePatternLabel.setText(Msg.getString("ui.ignorePattern"));
    commentSourcesPanel.setTitle(Msg.getString("ui.commentSourcesBorder"));
    commentSourcesPanel.setToolTipText(Msg.getString("ui.commentSourcesToolTip"));

    textFileComment.setText(Msg.getString("ui.textFileComment"));
    jpegComment.setText(Msg.getString("ui.jpegComment"));
    iptcCaption.setText(Msg.getString("ui.iptcCaption"));
    exifUserComment.setText(Msg.getString("ui.exifUserComment"));
    exifImageDescription.setText(Msg.getString("ui.exifImageDescription"));

    ignorePattern.setToolTipText(Msg.getString("ui.ignorePatternToolTip"));

    qualityPercentLabel.setText(Msg.getString("ui.jpegQuality"));
    sharpenPercentLabel.setText(Msg.getString("ui.sharpenAmount"));
    scalingMethodLabel.setText(Msg.getString("ui.scalingMethod"));
    progressiveMode.setText(Msg.getString("ui.progressiveMode"));
    progressiveMode.setToolTipText(Msg.getString("ui.progressiveModeToolTip"));
    keepMetaData.setText(Msg.getString("ui.keepMetaDataInfo"));
    keepMetaData.setToolTipText(Msg.getString("ui.metaDataToolTip"));

    qualityPercent.setToolTipText(Msg.getString("ui.qualityPercentToolTip"));

    pageExtensionLabel.setText(Msg.getString("ui.pageExtension"));
    thumbnailDirectoryLabel.setText(Msg.getString("ui.thumbnailDirectory"));
    closeupDirectoryLabel.setText(Msg.getString("ui.closeupDirectory"));
    slideDirectoryLabel.setText(Msg.getString("ui.slideDirectory"));
    thumbnailPrefixLabel.setText(Msg.getString("ui.thumbnailPrefix"));
    closeupPrefixLabel.setText(Msg.getString("ui.closeupPrefix"));
    includeDirectories.setText(Msg.getString("ui.includeDirectories"));

    userVariablesTable.setToolTipText(Msg.getString("ui.userVariablesToolTip"));

    encodingLabel.setText(Msg.getString("ui.encoding"));
    writeUTF8.setText(Msg.getString("ui.writeUTF8"));
    writeUTF8.setToolTipText(Msg.getString("ui.writeUTF8ToolTip"));
    textEncoding.setToolTipText(Msg.getString("ui.textEncodingToolTip"));

    userVariablesTable.setHeaderNames(Msg.getString("ui.userVariablesNameColumn"), Msg.getString("ui.userVariablesValueColumn"));
  }

  /**
   * indexOfTab returns -1 for a component not in the button bar, and then the title is left alone.
   */
  private void renameTab(JComponent comp, String newName) {
    int index = buttonBarPane.indexOfTab(comp);
    if (index != -1) {
      buttonBarPane.setTitleAt(index, newName);
    }
  }

  /**
   * Scans the advanced tabs by identity and renames only the first match; an absent component is
   * ignored.
   */
  private void renameAdvancedTab(Component comp, String newName) {
    for (int i = 0; i < advancedPanel.getTabCount(); i++) {
      Component c = advancedPanel.getComponentAt(i);
      if (c == comp) {
        advancedPanel.setTitleAt(i, newName);
        break;
      }
    }
  }

  /**
   * Returns the combo box's current item as text, which may be a typed value rather than a listed
   * size.
   */
  String getImageSize() {
    return imageSize.getSelectedItem().toString();
  }

  /**
   * A size not in the list is still accepted and shown, since the combo box is editable.
   */
  void setImageSize(String size) {
    imageSize.setSelectedItem(size);
  }

  String getThumbsSize() {
    return thumbSize.getSelectedItem().toString();
  }

  void setThumbsSize(String size) {
    thumbSize.setSelectedItem(size);
  }

  boolean getSameDirectory() {
    return sameDirectory.isSelected();
  }

  /**
   * The three linking radios share one group, so at most one of this and getLinkOriginals is true;
   * both false means the via-scaled choice or no choice.
   */
  boolean getLinkScaled() {
    return linkScaled.isSelected();
  }

  boolean getLinkOriginals() {
    return linkOriginals.isSelected();
  }

  /**
   * Independent of the radios except that choosing either originals option ticks it.
   */
  boolean getCopyOriginals() {
    return copyOriginals.isSelected();
  }

  /**
   * Raw field text, possibly empty or relative; no resolution is done here.
   */
  String getDirectory() {
    return directory.getText();
  }

  /**
   * Raw field text; only the chooser button resolves a relative value against the image directory,
   * and only to pick its starting folder.
   */
  String getOutputDirectory() {
    return outputDirectory.getText();
  }

  /**
   * Shared path used by the output chooser, the output drop and the Enter key handler to notify
   * the frame of a new directory.
   */
  void directorySelected() {
    mainFrame.directorySelected();
  }
}
