/*
 * Main window of an album builder. It creates the tabbed settings form, menus and presets, and
 * moves settings between the widgets and an AlbumBean engine through BeanBinder: ui2Engine copies
 * widgets into the engine and bean2UI copies them back. Projects are property files with the .jap
 * suffix, written from the engine's properties with user variables flattened to user.* keys and
 * read back the same way; a default project in the home directory seeds each New project. The
 * user-variables table is shared with optional option panels (generalUI, skinUI), and tab changes
 * decide which side takes the other's values. Album generation and FTP upload run on background
 * threads, and the volatile processThread field is the shared state that stops them: engine
 * progress callbacks abort the run once it is null.
 */
package se.dradedex.jalbum;

import edu.stanford.ejalbert.BrowserLauncher;

import ftp.FtpBean;
import ftp.FtpException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.DeferredChooser;
import se.dradedex.component.FileListMenuListener;
import se.dradedex.component.JFileListMenu;
import se.dradedex.component.JDirectoryChooser;
import se.dradedex.component.JIconButton;
import se.dradedex.component.JMapTable;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.JAlbumExplorer;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.PropertyBinder;

import peldavik.EasyJFrame;
import peldavik.component.dnd.FileDropEvent;
import peldavik.component.dnd.FileDropListener;
import peldavik.component.dnd.JFileDropPanel;

public class JAlbumFrame extends EasyJFrame {

    /**
     * Project files are recognised by this suffix in any letter case. The chooser filter and the
     * drop handler lower-case the name before testing it, and saveProject appends the suffix when
     * a chosen name lacks it.
     */
    public static final String PROJECT_EXTENSION = ".jap";
    /**
     * The fixed project name inside a folder: scanImageDirectory looks for it in a chosen image
     * directory, and the two Save project in ... menu items write it into the image or album
     * directory.
     */
    public static final String PROJECT_FILE_NAME = "jalbum-settings" + PROJECT_EXTENSION;
    /** Where Help > Check for updates reads the latest version (its Program_Version tag). */
    static String padUrl = "http://www.album-maker.example/jalbum/pad.xml";

    JPanel advancedPanel;
    JAlbumExplorer albumExplorer;
    /**
     * Icons of the settings window (JSettingsWindow).
     */
    Icons icons = new Icons();
    /**
     * This frame holds the main settings itself, so it is the settings window's main settings panel.
     */
    final JAlbumFrame mainSettingsPanel = this;
    JCheckBox alwaysUploadPages;
    JPanel appearancePanel;
    JPanel appearanceSubPanel;
    BorderLayout borderLayout1;
    ButtonModel buttonModel1;
    /**
     * Offered in the editable text-encoding combo. When writeUTF8 is off, the selected entry's
     * text is the encoding editImageOrderingButton_actionPerformed passes to IO.writeTextFile;
     * since the combo is editable, a name not in this list can be typed too.
     */
    static final String[] charsetNames = new String[]{
        "ISO-8859-1",
        "US-ASCII",
        "UTF-16",
        "UTF-16BE",
        "UTF-16LE",
        "UTF-8",
        "windows-1252",
        Msg.getString("ui.internationalJavaInfo"),
        "Big5",
        "Big5-HKSCS",
        "EUC-CN",
        "EUC-JP",
        "euc-jp-linux",
        "EUC-KR",
        "EUC-TW",
        "GB18030",
        "GBK",
        "ISCII91",
        "ISO-2022-CN-CNS",
        "ISO-2022-CN-GB",
        "ISO-2022-KR",
        "ISO-8859-2",
        "ISO-8859-3",
        "ISO-8859-4",
        "ISO-8859-5",
        "ISO-8859-6",
        "ISO-8859-7",
        "ISO-8859-8",
        "ISO-8859-9",
        "ISO-8859-13",
        "ISO-8859-15",
        "JIS0201",
        "JIS0208",
        "JIS0212",
        "Johab",
        "KOI8-R",
        "Shift_JIS",
        "TIS-620",
        "windows-1250",
        "windows-1251",
        "windows-1253",
        "windows-1254",
        "windows-1255",
        "windows-1256",
        "windows-1257",
        "windows-1258",
        "windows-936",
        "windows-949",
        "windows-950",};
    JButton chooseDirectoryButton;
    JButton chooseOutputDirectoryButton;
    JTextField cols;
    JLabel colsLabel;
    JPanel connectionPanel;
    JPanel contentPane;
    JCheckBox copyOriginals;
    /**
     * The tab that was selected before the latest tab change, null until the first change.
     * tabbedPanel_stateChanged compares it with appearancePanel and advancedPanel to pick the
     * synchronisation to run, then moves it to the new tab.
     */
    Component currentPanel;
    JTextField dateFormat;
    JLabel dateFormatLabel;
    JLabel dateFormatTemplateLabel;
    JCheckBox debugMode;
    /**
     * Lives in the user's home directory. New project loads it when it exists and Save as default
     * writes it; loadProject and saveProject leave the recent list and the chooser's current file
     * untouched for it.
     */
    final File defaultProjectFile = new File(System.getProperty("user.home"), ".jalbum-defaults" + PROJECT_EXTENSION);
    JCheckBox directoriesFirst;
    JTextField directory;
    DeferredChooser directoryChooser;
    JLabel directoryLabel;
    ImageIcon editIcon;
    JButton editImageOrderingButton;
    JEditPanel editPanel;
    JButton editSkinButton;
    JLabel encodingLabel;
    /**
     * Replaced by a fresh AlbumBean on every New project. Listeners are attached to each new
     * instance there, and ui2Engine, bean2UI, loadProject and saveProject all work on whichever
     * instance is current.
     */
    AlbumBean engine;
    ImageIcon engineIcon;
    /**
     * Collects one line per failed file from the engine's errorOccured callback; a heading line is
     * added first whenever the buffer is empty.
     */
    StringBuffer errorBuffer;
    /**
     * True from the constructor. When set false through setExitOnClose, the Exit menu item and
     * window closing no longer end the JVM.
     */
    boolean exitOnClose;
    FlowLayout flowLayout1;
    /**
     * One FTP client shared by Test connection and the upload thread; each sets port and passive
     * mode, connects, and closes it again in a finally block.
     */
    FtpBean ftpBean;
    JPasswordField ftpPassword;
    JLabel ftpPasswordLabel;
    JTextField ftpPort;
    JLabel ftpPortLabel;
    JTextField ftpServer;
    JLabel ftpServerLabel;
    JTextField ftpUser;
    JLabel ftpUserNameLabel;
    /**
     * Optional option panel kept in step with the user-variables table in the same way as skinUI;
     * every use here checks it for null first.
     */
    ControlPanel generalUI = null;
    JCheckBox highQualityThumbs;
    JTextField ignorePattern;
    JLabel ignoreListLabel;
    JPanel imageBoundsPanel;
    ButtonGroup imageLinking;
    JPanel imageLinkingPanel;
    /**
     * Holds Item entries whose value is OrderByDate, OrderByName or OrderBySimpleName;
     * editImageOrderingButton_actionPerformed reads that value to pick a comparator.
     */
    public JComboBox imageOrdering;
    JPanel imageOrderingPanel;
    JComboBox imageSize;
    JLabel imageSizeLabel;
    TitledBorder imageTitle;
    JCheckBox includeDirectories;
    JTextField indexPageName;
    JLabel indexPageNameLabel;
    JMenuItem jCDROMIndexMenuItem;
    JFileDropPanel jFileDropPanel1;
    JMenuItem jHQWebAlbumMenuItem;
    JMenuItem jHardDiskAlbumMenuItem;
    JMenuItem jLargeIndexMenuItem;
    JMenuItem jMediumIndexMenuItem;
    JMenuBar jMenuBar1;
    JMenu jMenuFile;
    JMenuItem jMenuFileExit;
    JMenuItem jMenuFileNew;
    JMenuItem jMenuFileOpen;
    /**
     * Recent projects list, backed by a properties file in the user's home directory; loadProject
     * and saveProject add the absolute path of each non-default project they handle.
     */
    JFileListMenu jMenuFileRecentProjects;
    JMenuItem jMenuFileSave;
    JMenuItem jMenuFileSaveAs;
    JMenuItem jMenuFileSaveAsDefault;
    JMenuItem jMenuFileSaveProjectInAlbum;
    JMenuItem jMenuFileSaveProjectInImageDirectory;
    JMenu jMenuHelp;
    JMenuItem jMenuHelpAbout;
    JMenuItem jMenuHelpCheckForUpdates;
    JMenuItem jMenuHelpSupporting;
    JMenuItem jMenuHelpTopics;
    JMenuItem jMenuHelpWeb;
    JMenu jMenuPresets;
    JMenu jMenuTools;
    JMenuItem jSmallIndexMenuItem;
    JMenuItem jSmallSizeWebAlbumMenuItem;
    JMenuItem jWebAlbumMenuItem;
    JRadioButton linkOriginals;
    JRadioButton linkOriginalsViaScaled;
    JRadioButton linkScaled;
    JPanel mainPanel;
    JButton makeAlbumButton;
    JCheckBox metaData;
    JPanel namingPanel;
    ImageIcon nextIcon;
    ImageIcon openIcon;
    JTextField outputDirectory;
    DeferredChooser outputDirectoryChooser;
    JLabel outputDirectoryLabel;
    JFileDropPanel outputDirectoryPanel;
    JTextField pageExtension;
    JLabel pageExtensionLabel;
    JCheckBox passiveMode;
    ImageIcon previewIcon;
    JButton previewSkinButton;
    JImageFrame previewSkinFrame;
    JPrefsPanel prefsPanel;
    ImageIcon previousIcon;
    /**
     * Non-null only while an album run or an upload is in progress. Setting it back to null is
     * also how a run is stopped: the engine progress callbacks see null and call abortProcessing,
     * so every place that clears it ends or cancels the current run.
     */
    volatile Thread processThread = null;
    ProgressDialog progressDialog;
    /**
     * Its selected file is the current project: Save writes to it, fixUIdisabling enables Save
     * only when it is non-null, and New project clears it.
     */
    DeferredChooser projectChooser;
    JPanel publishPanel;
    JTextField qualityPercent;
    JLabel qualityPercentLabel;
    JButton rebuildAllButton;
    /**
     * The running reminder animation, if any; chooseDirectoryButton_mouseEntered starts a new one
     * only when this is null or the old thread has finished.
     */
    JAlbumFrame.BlinkerThread rememberDNDblinker;
    JLabel rememberLabel;
    JTextField remoteDirectory;
    JLabel remoteDirectoryLabel;
    public JCheckBox reverseOrder;
    JTextField rows;
    JLabel rowsLabel;
    JCheckBox sameDirectory;
    ImageIcon saveIcon;
    JCheckBox savePassword;
    JComboBox skin;
    /**
     * Rebuilds styles and skin state on a skin change. bean2UI in quick mode and scanSkins detach
     * it while they change the skin combo programmatically.
     */
    ActionListener skinActionListener;
    /**
     * Loads a skin's hints on a skin change. bean2UI and scanSkins detach it during their own
     * changes, so binding a project does not apply hints; scanSkins reattaches it before its
     * reselect, which can fire it.
     */
    ActionListener skinHintListener;
    JLabel skinLabel;
    /**
     * The current skin's option panel, or null. setSkinUI swaps it in and out of appearancePanel;
     * its values go to the table when the appearance tab is left and come back from the table when
     * the advanced tab is left.
     */
    ControlPanel skinUI = null;
    JCheckBox slides;
    JButton smartUploadButton;
    JPanel smartUploadPanel;
    JLabel statusBar;
    JComboBox style;
    JLabel styleLabel;
    JCheckBox subdirs;
    JTabbedPane tabbedPanel;
    JButton testConnectionButton;
    JComboBox textEncoding;
    JComboBox thumbSize;
    JLabel thumbSizeLabel;
    JPanel thumbnailLayoutPanel;
    ImageIcon tipIcon;
    TitledBorder titledBorder1;
    TitledBorder titledBorder10;
    TitledBorder titledBorder11;
    TitledBorder titledBorder12;
    TitledBorder titledBorder14;
    TitledBorder titledBorder5;
    TitledBorder titledBorder6;
    TitledBorder titledBorder7;
    TitledBorder titledBorder8;
    JButton uploadAll;
    ImageIcon uploadIcon;
    JCheckBox urlEncode;
    JCheckBox useLayoutHints;
    JLabel userVariablesLabel;
    JScrollPane userVariablesScrollPanel;
    /**
     * Name/value table of user variables, created in jbInit. It is where the engine's user
     * variables and the option panels generalUI and skinUI meet.
     */
    JMapTable userVariablesTable;
    JButton viewAlbumButton;
    ImageIcon viewIcon;
    ImageIcon windowIcon;
    JCheckBox writeUTF8;

    /**
     * Every widget is created first because jbInit configures and lays out these fields; the two
     * skin listeners must also exist before jbInit calls scanSkins, which removes and re-adds
     * them.
     */
    public JAlbumFrame() {
        jMenuBar1 = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuFileExit = new JMenuItem();
        jMenuHelp = new JMenu();
        jMenuHelpTopics = new JMenuItem();
        jMenuHelpWeb = new JMenuItem();
        jMenuHelpSupporting = new JMenuItem();
        jMenuHelpAbout = new JMenuItem();
        previewSkinFrame = new JImageFrame(Msg.getString("ui.skinPreviewTitle"));
        statusBar = new JLabel();
        borderLayout1 = new BorderLayout();
        errorBuffer = new StringBuffer();
        mainPanel = new JPanel();
        appearancePanel = new JPanel();
        directoryLabel = new JLabel();
        directory = new JTextField();
        chooseDirectoryButton = new JIconButton();
        subdirs = new JCheckBox();
        thumbnailLayoutPanel = new JPanel();
        colsLabel = new JLabel();
        cols = new JTextField(4);
        // Sizes are strings of the form widthxheight. doMakeAlbum compares the selection with the
        // engine's last used sizes using equals on these strings, and jbInit makes both combos
        // editable.
        thumbSize = new JComboBox(new Object[]{"240x240", "180x180", "160x160", "120x120", "90x90"});
        thumbSizeLabel = new JLabel();
        imageSize = new JComboBox(new Object[]{"1024x1024", "800x800", "640x640", "512x512", "400x400"});
        imageSizeLabel = new JLabel();
        makeAlbumButton = new JIconButton();
        directoryChooser = new DeferredChooser(JDirectoryChooser.class);
        outputDirectoryChooser = new DeferredChooser(JDirectoryChooser.class);
        projectChooser = new DeferredChooser(JFileChooser.class);
        jFileDropPanel1 = new JFileDropPanel();
        tabbedPanel = new JTabbedPane();
        advancedPanel = new JPanel();
        slides = new JCheckBox();
        imageOrderingPanel = new JPanel();
        dateFormat = new JTextField(16);
        dateFormatLabel = new JLabel();
        urlEncode = new JCheckBox();
        namingPanel = new JPanel();
        indexPageName = new JTextField(8);
        indexPageNameLabel = new JLabel();
        viewAlbumButton = new JIconButton();
        metaData = new JCheckBox();
        dateFormatTemplateLabel = new JLabel();
        rebuildAllButton = new JIconButton();
        rows = new JTextField(4);
        rowsLabel = new JLabel();
        appearanceSubPanel = new JPanel();
        skinLabel = new JLabel();
        styleLabel = new JLabel();
        skin = new JComboBox();
        useLayoutHints = new JCheckBox();
        skinActionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                skin_actionPerformed(e);
            }
        };
        // Hints load only when the skin has a hints.jap file and layout hints are enabled.
        skinHintListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The hints path is the skins directory, then the selected skin's folder, then
                // hints.jap; only an existing file with layout hints switched on is applied.
                File hintsFile = new File(Config.getConfig().skinsDir, skin.getSelectedItem() + "/hints.jap");
                if (hintsFile.exists() && useLayoutHints.isSelected()) {
                    loadHints(hintsFile);
                }
            }
        };
        style = new JComboBox();
        outputDirectory = new JTextField();
        outputDirectoryPanel = new JFileDropPanel();
        outputDirectoryLabel = new JLabel();
        chooseOutputDirectoryButton = new JIconButton();
        copyOriginals = new JCheckBox();
        sameDirectory = new JCheckBox();
        imageLinkingPanel = new JPanel();
        linkOriginals = new JRadioButton();
        linkOriginalsViaScaled = new JRadioButton();
        linkScaled = new JRadioButton();
        imageBoundsPanel = new JPanel();
        qualityPercentLabel = new JLabel();
        qualityPercent = new JTextField(4);
        highQualityThumbs = new JCheckBox();
        imageLinking = new ButtonGroup();
        jMenuPresets = new JMenu();
        jSmallSizeWebAlbumMenuItem = new JMenuItem();
        jHQWebAlbumMenuItem = new JMenuItem();
        jWebAlbumMenuItem = new JMenuItem();
        jCDROMIndexMenuItem = new JMenuItem();
        jHardDiskAlbumMenuItem = new JMenuItem();
        pageExtension = new JTextField();
        pageExtensionLabel = new JLabel();
        jLargeIndexMenuItem = new JMenuItem();
        jMediumIndexMenuItem = new JMenuItem();
        jSmallIndexMenuItem = new JMenuItem();
        includeDirectories = new JCheckBox();
        jMenuFileNew = new JMenuItem();
        jMenuFileOpen = new JMenuItem();
        jMenuFileRecentProjects = new JFileListMenu(Msg.getString("ui.recentProjectsMenu"),
          new File(System.getProperty("user.home"), ".jalbum-recent-projects.properties"));
        jMenuFileSave = new JMenuItem();
        jMenuFileSaveAs = new JMenuItem();
        jMenuFileSaveAsDefault = new JMenuItem();
        jMenuFileSaveProjectInImageDirectory = new JMenuItem();
        jMenuFileSaveProjectInAlbum = new JMenuItem();
        editSkinButton = new JIconButton();
        userVariablesLabel = new JLabel();
        userVariablesScrollPanel = new JScrollPane();
        editPanel = new JEditPanel();
        // The preferences panel and the album explorer receive this frame while it is still being
        // constructed, before jbInit has run.
        prefsPanel = new JPrefsPanel(this);
        albumExplorer = new JAlbumExplorer(this);
        publishPanel = new JPanel();
        connectionPanel = new JPanel();
        ftpServerLabel = new JLabel();
        ftpServer = new JTextField();
        ftpUserNameLabel = new JLabel();
        ftpUser = new JTextField();
        ftpPasswordLabel = new JLabel();
        ftpPassword = new JPasswordField();
        remoteDirectoryLabel = new JLabel();
        remoteDirectory = new JTextField();
        passiveMode = new JCheckBox();
        testConnectionButton = new JIconButton();
        savePassword = new JCheckBox();
        smartUploadButton = new JIconButton();
        uploadAll = new JIconButton();
        ftpBean = new FtpBean();
        smartUploadPanel = new JPanel();
        alwaysUploadPages = new JCheckBox();
        reverseOrder = new JCheckBox();
        directoriesFirst = new JCheckBox();
        debugMode = new JCheckBox();
        rememberLabel = new JLabel();
        ignoreListLabel = new JLabel(Msg.getString("ui.ignoreListLabel"));
        ignorePattern = new JTextField();
        exitOnClose = true;
        ftpPortLabel = new JLabel();
        ftpPort = new JTextField();
        previewSkinButton = new JIconButton();
        imageOrdering = new JComboBox();
        editImageOrderingButton = new JIconButton();
        flowLayout1 = new FlowLayout();
        encodingLabel = new JLabel();
        textEncoding = new JComboBox(charsetNames);
        writeUTF8 = new JCheckBox();
        jMenuHelpCheckForUpdates = new JMenuItem();
        // Needed so processWindowEvent receives window events and a closing window can reach
        // jMenuFileExit_actionPerformed.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            // jbInit must come before the New call below: it creates progressDialog and
            // userVariablesTable, which New project and bean2UI use.
            jbInit();
            cols.setInputVerifier(new NumericVerifier());
            qualityPercent.setInputVerifier(new NumericVerifier());
            // Creates the first engine; until this call engine is null. It also loads the default
            // project if that file exists.
            jMenuFileNew_actionPerformed(null);
        } catch (Exception e) {
            // Any exception here is only printed, leaving the window as far as it got built.
            e.printStackTrace();
        }
    }

    /**
     * Order matters: panel values go into the table first, then widget values into the engine
     * through BeanBinder, then the table becomes the engine's user variables, so panel edits made
     * since the last tab switch are included.
     */
    public void ui2Engine() {
        try {
            appearancePanelLeft(null);
            BeanBinder.setProperties(engine, this);
            engine.setUserVariables(userVariablesTable.getMap());
        } catch (BeanBinderException ex) {
            // A binding error shows its cause's message in a dialog and the binder's own message
            // in the status bar; the method then returns normally, so callers carry on.
            messageBox(ex.getCause().getMessage(), ERROR);
            statusBar.setText(ex.getMessage());
        }
    }

    private Properties addUserVariables(Properties props) {
        for (Iterator it = userVariablesTable.getMap().entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            // Each variable becomes a user.-prefixed property, the form getUserVariables reads
            // back; for example title=Trip is stored as user.title=Trip. Values are written with
            // toString.
            props.setProperty("user." + item.getKey(), item.getValue().toString());
        }
        return props;
    }

    /**
     * Direction table to panels, the reverse of appearancePanelLeft: after the user may have
     * edited variables in the table, the option panels take those values.
     */
    void advancedPanelLeft() {
        if (generalUI != null || skinUI != null) {
            Map vars = userVariablesTable.getMap();
            if (generalUI != null) {
                PropertyBinder.syncUI(vars, generalUI);
            }
            if (skinUI != null) {
                PropertyBinder.syncUI(vars, skinUI);
            }
        }
    }

    /**
     * The event argument is not read; callers pass null.
     */
    void appearancePanelLeft(FocusEvent e) {
        if (generalUI != null || skinUI != null) {
            // The TreeMap copy keeps the table sorted by name. Panel values are laid over it,
            // generalUI first and skinUI last, so for a key in both the skin panel wins: table
            // x=1, generalUI x=2, skinUI x=3 ends as x=3.
            Map vars = new TreeMap(userVariablesTable.getMap());
            if (generalUI != null) {
                vars.putAll(PropertyBinder.getProperties(generalUI));
            }
            if (skinUI != null) {
                vars.putAll(PropertyBinder.getProperties(skinUI));
            }
            // The table is emptied and refilled rather than patched, then refreshed through
            // updateUI so the new rows show.
            userVariablesTable.clear();
            userVariablesTable.putAll(vars);
            userVariablesTable.updateUI();
        }
    }

    /**
     * Copies engine settings into the widgets. skinHintListener is detached on every call so
     * setting the skin combo does not load hints; with quick true skinActionListener is detached
     * too, so the skin change does not rebuild styles or run the skin's onload script.
     */
    final void bean2UI(boolean quick) {
        try {
            if (quick) {
                skin.removeActionListener(skinActionListener);
            }
            skin.removeActionListener(skinHintListener);
            // BeanBinder fills this frame's fields from the engine's properties; this is the step
            // where the skin combo can change.
            BeanBinder.getProperties(engine, this);
            if (quick) {
                skin.addActionListener(skinActionListener);
            }
            skin.addActionListener(skinHintListener);
            userVariablesTable.clear();
            // The engine's variables are sorted once and used for the table and both panels, so
            // all three show the same values.
            Map vars = new TreeMap(engine.getUserVariables());
            userVariablesTable.putAll(vars);
            userVariablesTable.updateUI();

            if (generalUI != null) {
                PropertyBinder.syncUI(vars, generalUI);
            }
            if (skinUI != null) {
                PropertyBinder.syncUI(vars, skinUI);
            }

            // Enabled states depend on the checkboxes and text fields just set, so they are
            // recomputed after binding.
            fixUIdisabling();
            repaint();
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
            statusBar.setText(ex.getMessage());
        }
    }

    private void bean2UI() {
        bean2UI(false);
    }

    /**
     * Reads the version document line by line and returns the text of the first Program_Version
     * element; tag and value must sit on one line. Example: the line
     * <Program_Version>v</Program_Version> finds the opening tag, the > after it and the < of the
     * closing tag, and returns v. End of input without the tag throws IOException naming the URL.
     */
    private static String checkPadVersion(String padUrl) throws IOException {
        URL versionUrl = new URL(padUrl);
        // The stream is decoded with the platform default charset; connection errors surface to
        // the caller as IOException.
        BufferedReader in = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
        String s;
        try {
            for (;;) {
                if ((s = in.readLine()) == null) {
                    in.close();
                    throw new IOException(Msg.getString("ui.cannotFindVersionInformationError") + " " + versionUrl);
                }
                int versionIndex = s.indexOf("<Program_Version>");
                if (versionIndex != -1) {
                    int versionStartIndex = s.indexOf(">", versionIndex);
                    int versionEndIndex = s.indexOf("<", versionStartIndex);
                    return s.substring(versionStartIndex + 1, versionEndIndex);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * The chooser starts at the typed directory only when the text names an existing directory;
     * otherwise it keeps its previous location.
     */
    void chooseDirectoryButton_actionPerformed(ActionEvent e) {
        String dir = directory.getText();
        if (dir.length() > 0) {
            File d = new File(dir);
            if (d.isDirectory()) {
                directoryChooser.setCurrentDirectory(d);
            }
        }
        int returnVal = directoryChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // After a choice the text field, the button states and the offer to load that folder's
            // project file follow in that order.
            directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());
            directorySelected();
            scanImageDirectory();
        }
    }

    /**
     * Hovering either directory button blinks the drag-and-drop tip. The isAlive check keeps a
     * single blinker running, so moving the mouse in and out quickly does not stack threads.
     */
    void chooseDirectoryButton_mouseEntered(MouseEvent e) {
        if (rememberDNDblinker == null || !rememberDNDblinker.isAlive()) {
            rememberDNDblinker = new BlinkerThread(this, rememberLabel);
            rememberDNDblinker.start();
        }
    }

    /**
     * A relative output directory is resolved against the image directory before it seeds the
     * chooser, as viewAlbumButton_actionPerformed does; image directory /pics and output album
     * start the chooser at /pics/album.
     */
    void chooseOutputDirectoryButton_actionPerformed(ActionEvent e) {
        if (outputDirectory.getText().length() > 0) {
            File dir = new File(outputDirectory.getText());
            if (!dir.isAbsolute()) {
                dir = new File(directory.getText(), outputDirectory.getText());
            }
            outputDirectoryChooser.setCurrentDirectory(dir);
        }
        int returnVal = outputDirectoryChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());
            directorySelected();
        }
    }

    void chooseOutputDirectoryButton_mouseEntered(MouseEvent e) {
        chooseDirectoryButton_mouseEntered(e);
    }

    /**
     * Closes quietly: null is skipped and a close failure is ignored, so a finally block can call
     * it without hiding the first error.
     */
    private void close(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Input counterpart of close(OutputStream), with the same null and error handling.
     */
    private void close(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Stuff to do every time the directory text field changes:
     */
    void directorySelected() {
        // The edit tab's get-images button needs only an image directory.
        editPanel.getImagesButton.setEnabled(directory.getText().length() > 0);
        // Building, viewing and saving into the album need an image directory plus a target:
        // same-directory mode or a non-empty output directory. Example: image /pics,
        // same-directory off and output empty disables them all; typing any output text enables
        // them.
        if (directory.getText().length() > 0 && (sameDirectory.isSelected() || outputDirectory.getText().length() > 0)) {
            rebuildAllButton.setEnabled(true);
            makeAlbumButton.setEnabled(true);
            viewAlbumButton.setEnabled(true);
            jMenuFileSaveProjectInImageDirectory.setEnabled(true);
            jMenuFileSaveProjectInAlbum.setEnabled(true);
            editImageOrderingButton.setEnabled(true);
        } else {
            rebuildAllButton.setEnabled(false);
            makeAlbumButton.setEnabled(false);
            viewAlbumButton.setEnabled(false);
            jMenuFileSaveProjectInImageDirectory.setEnabled(false);
            jMenuFileSaveProjectInAlbum.setEnabled(false);
            editImageOrderingButton.setEnabled(false);
        }
    }

    void directory_keyReleased(KeyEvent e) {
        directorySelected();
    }

    /**
     * Builds or extends the album. Checks run in this order: size change when appending,
     * external-links warning, confirmation of a new target; any Cancel returns before the engine
     * is touched. Then the settings are bound and the work starts on its own thread.
     */
    void doMakeAlbum() {
        // Since && binds tighter than ||, each size is checked on its own: appending, and either a
        // recorded last image size differs or a recorded last thumb size differs. Example: last
        // image size 800x800 with 640x640 selected warns even when thumbnails match.
        if (engine.isAppendImages()
          && (engine.getLastImageSize() != null && !imageSize.getSelectedItem().equals(engine.getLastImageSize())
          || engine.getLastThumbSize() != null && !thumbSize.getSelectedItem().equals(engine.getLastThumbSize()))) {
            /*
             * Warn only if appending and a different size is about to be used.
             * Be permissive: warn only when thumbSize or imageSize have been used
             * historically...
             */
            String def = Msg.getString("ui.ignore");
            // Answer indexes follow this array: 0 ignore and continue, 1 rebuild all, 2 restore
            // the old sizes, 3 cancel; 0 is the default button.
            String[] options = new String[]{def, Msg.getString("ui.rebuildAll"), Msg.getString("ui.useOldSizes"), Msg.getString("cancel")};
            int res = JOptionPane.showOptionDialog(this,
              MessageFormat.format(Msg.getString("ui.newSizeWarning"),
              imageSize.getSelectedItem(), thumbSize.getSelectedItem(),
              engine.getLastImageSize(), engine.getLastThumbSize()),
              Msg.getString("ui.newSizeWarningLabel"),
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null, options, def);
            if (res == JOptionPane.CLOSED_OPTION || res == 3) { //Closed dialog or Canceled
                return;
            }
            // Rebuild all only turns append mode off; the run below then regenerates everything.
            if (res == 1) { //re-build all
                engine.setAppendImages(false);
            }
            if (res == 2) { // keep old sizes
                // The old sizes go back into the combos; the binding below then copies them into
                // the engine.
                imageSize.setSelectedItem(engine.getLastImageSize());
                thumbSize.setSelectedItem(engine.getLastThumbSize());
            }
        }
        // warn is set when the target differs from the directory the engine last held, as on a
        // first build or after a new output path was typed; the later confirmation names that
        // target.
        boolean warn = false;
        String dir;
        // In same-directory mode the image directory is the target; otherwise the output directory
        // text as typed, relative or not.
        if (sameDirectory.isSelected()) {
            dir = directory.getText();
            if (!dir.equals(engine.getDirectory())) {
                warn = true;
            }
        } else {
            dir = outputDirectory.getText();
            if (!dir.equals(engine.getOutputDirectory())) {
                warn = true;
            }
        }
        // This check stands apart from warn. It applies whenever the album goes to another
        // directory while originals are neither copied nor avoided by linking scaled images only.
        // It goes ahead only on an OK answer.
        if (!directory.getText().equals(dir) && !linkScaled.isSelected() && !copyOriginals.isSelected()) { //Important warning - always display when necessary
            int res = messageBox(Msg.getString("ui.externalLinksWarning"),
              WARNING | OK | CANCEL,
              Msg.getString("ui.makeAlbum"));
            if (res != OK) {
                return;
            }
        }
        if (warn) {
            int res = messageBox(
              MessageFormat.format(Msg.getString("ui.makeAlbumInfo"), dir),
              OK | CANCEL,
              Msg.getString("ui.makeAlbum"));
            if (res != OK) {
                return;
            }
        }
        try {
            // The binding is repeated here because the dialogs above may have changed the size
            // combos. Unlike ui2Engine it does not pull panel values into the table first.
            BeanBinder.setProperties(engine, this);
            engine.setUserVariables(userVariablesTable.getMap());
            // A null processThread means nothing is running, so a new generation thread starts;
            // otherwise clearing the field is what stops the running one, through the progress
            // callbacks.
            if (processThread == null) {
                // The engine runs makeAlbum on its own thread. The progress dialog shows itself
                // at the first image, so the worker never waits on the modal dialog.
                progressDialog.setTitle(Msg.getString("ui.generatingAlbumInfo"));
                processThread = new AlbumGenerationThread(this);
                // Lowest thread priority, below the event dispatch thread that drives the window.
                processThread.setPriority(Thread.MIN_PRIORITY);
                // The dialog's abort flag is reset so a cancel left over from a previous run does
                // not stop this one at once.
                progressDialog.abort = false;
                processThread.start();
            } else {
                processThread = null;
            }
        } catch (BeanBinderException ex) {
            messageBox(ex.getCause().getMessage(), ERROR);
        }
    }

    /**
     * Uploads the album over FTP. The confirmation and ui2Engine run on the calling thread;
     * connecting, changing directory and the transfer run on a new thread, which marks itself as
     * processThread only once connected. fullUpdate is true from Upload all and false from Smart
     * upload.
     */
    void doUploadAlbum(final boolean fullUpdate) {
        // The question is built from four text pieces; the second depends on whether this is a
        // full or a smart update.
        int res = messageBox(Msg.getString("ui.uploadConfirmation") + " " + (fullUpdate ? Msg.getString("ui.uploadConfirmation2") : Msg.getString("ui.uploadConfirmation3")) + " " + Msg.getString("ui.uploadConfirmation4") + " ",
          OK | CANCEL,
          Msg.getString("ui.uploadConfirmationTitle"));
        if (res != OK) {
            return;
        }
        ui2Engine();
        Thread uploadThread = new Thread("FTP upload") {

            public void run() {
                try {
                    progressDialog.setTitle(Msg.getString("ui.uploadingAlbumInfo"));
                    statusBar.setText(Msg.getString("ui.connectingToServer") + ftpServer.getText() + "...");
                    statusBar.repaint();
                    // The dialog shows itself at the first file sent, so the upload never waits on it.
                    progressDialog.abort = false;
                    // A port field that is not a number throws NumberFormatException here; the
                    // generic catch below shows it in the status bar and in an error dialog.
                    ftpBean.setPort(Integer.parseInt(ftpPort.getText()));
                    ftpBean.setPassiveModeTransfer(passiveMode.isSelected());
                    ftpBean.ftpConnect(ftpServer.getText(),
                      ftpUser.getText(),
                      new String(ftpPassword.getPassword()));
                    // With an empty remote directory the upload goes to whatever directory the
                    // login lands in.
                    if (remoteDirectory.getText().length() > 0) {
                        try {
                            ftpBean.setDirectory(remoteDirectory.getText());
                        } catch (FtpException ex) {
                            // When changing to the remote directory fails, the user is asked. Only
                            // a YES answer creates it.
                            int answer = messageBox(MessageFormat.format(Msg.getString("ui.remoteDirectoryWarning"), remoteDirectory.getText()), YES | NO);
                            // After creating it the code changes into it; a NO answer leaves the
                            // connection in the login directory and the upload continues there.
                            if (answer == YES) {
                                ftpBean.makeDirectory(remoteDirectory.getText());
                                ftpBean.setDirectory(remoteDirectory.getText());
                            }
                        }
                    }
                    statusBar.setText(Msg.getString("ui.connectedOk"));
                    // On systems whose separator is not '/', forward slashes in the output path
                    // become backslashes before the File is built.
                    String fileName = File.separatorChar == '/' ? outputDirectory.getText() : outputDirectory.getText().replace('/', '\\');
                    //Create properties with relative paths:
                    Properties props = BeanBinder.getProperties(engine);
                    // The three path entries are overwritten with the text fields as typed, and
                    // the userVariables entry is replaced by flat user.* keys, the same layout
                    // saveProject writes.
                    props.setProperty("outputDirectory", outputDirectory.getText());
                    props.setProperty("sameDirectory", String.valueOf(sameDirectory.isSelected()));
                    props.setProperty("directory", directory.getText());
                    props.remove("userVariables");
                    addUserVariables(props);
                    // The engine uses this already connected client for the transfer.
                    engine.ftpBean = ftpBean;
                    // The engine events are aborted while processThread is null, so the upload
                    // is the current run until it ends.
                    processThread = this;
                    engine.uploadAlbumWithFeedback(new File(fileName), props, fullUpdate);
                } catch (FtpException ex) {
                    // FTP and abort errors only update the status bar; any other exception also
                    // gets an error dialog.
                    statusBar.setText(ex.getMessage());
                } catch (OperationAbortedException ex) {
                    statusBar.setText(Msg.getString("ui.operationAborted"));
                } catch (Exception ex) {
                    statusBar.setText(ex.getMessage());
                    Debug.showErrorDialog(JAlbumFrame.this, ex);
                } finally {
                    // However the thread ends, the run ends with it: processThread is cleared, the
                    // dialog hidden and the connection closed, with errors in that cleanup
                    // ignored.
                    processThread = null;
                    try {
                        progressDialog.hide();
                        ftpBean.close();
                    } catch (Exception ex) {
                    }
                }
            }
        };
        uploadThread.start();
    }

    /**
     * Creates a custom ordering file in the image directory the first time, after confirmation,
     * then opens it with the system's handler; an existing file is opened as it is.
     */
    void editImageOrderingButton_actionPerformed(ActionEvent e) {
        try {
            // albumfiles.txt sits directly in the image directory; whether it exists decides
            // between create-and-open and just open.
            File orderingFile = new File(directory.getText(), "albumfiles.txt");
            if (!orderingFile.exists()) {
                int res = messageBox(Msg.getString("ui.customOrderingConfirmation"),
                  OK | CANCEL,
                  Msg.getString("ui.customOrderingConfirmationTitle"));
                if (res != OK) {
                    return;
                }
                StringBuffer content = new StringBuffer();
                // Header lines start with # and end with CRLF; a blank line separates them from
                // the file names.
                content.append("# This file is created by JAlbum. It sets custom file ordering for this image directory.\r\n");
                content.append("# Please edit by hand. You can easily omit files by adding a # in front of the file name\r\n");
                content.append("# To have the file list in this file updated, simply remove this file and generate a new one from JAlbum\r\n");
                content.append("# To revert to filename or date ordering, remove or rename this file\r\n");
                content.append("# Note: This file allows absolute paths to files and directories in other locations and thereby\r\n");
                content.append("# allows you to compile albums consisting of files from several different locations.\r\n\r\n");
                // Entries are filtered by MediaOrDirectoryFileFilter, which receives the output
                // directory and the ignore pattern.
                FileFilter ff = new MediaOrDirectoryFileFilter(new File(outputDirectory.getText()), ignorePattern.getText());
                // The ordering file's parent is the image directory. If that directory does not
                // exist, listFiles returns null and the sort throws; the catch below shows the
                // error in the status bar.
                File[] files = orderingFile.getParentFile().listFiles(ff);
                boolean reverseOrder = this.reverseOrder.isSelected();
                boolean directoriesFirst = this.directoriesFirst.isSelected();
                Comparator fileComparator;
                // Only OrderByDate sorts by date; OrderByName and OrderBySimpleName both use the
                // name comparator. Both comparators take the reverse and directories-first flags.
                if (((Item) imageOrdering.getSelectedItem()).value.equals("OrderByDate")) {
                    fileComparator = new FileDateComparator(reverseOrder, directoriesFirst);
                } else {
                    fileComparator = new FileNameComparator(reverseOrder, directoriesFirst);
                }
                Arrays.sort(files, fileComparator);
                for (int i = 0; i < files.length; i++) {
                    // Only bare names are written, one per CRLF-terminated line, in sorted order.
                    content.append(files[i].getName() + "\r\n");
                }
                // UTF-8 when writeUTF8 is checked, otherwise the text of the encoding combo.
                IO.writeTextFile(content.toString(), orderingFile, writeUTF8.isSelected() ? "UTF-8" : textEncoding.getSelectedItem().toString());
            }
            BrowserLauncher.openLocal(orderingFile);
        } catch (Exception ex) {
            // Any failure, including opening the file, is shown as the exception's text in the
            // status bar.
            statusBar.setText(ex.toString());
        }
    }

    /**
     * Opens the skin's folder under the skins folder. Errors are ignored.
     */
    void editSkinButton_actionPerformed(ActionEvent e) {
        try {
            File skinLocation = new File(Config.getConfig().skinsDir, skin.getSelectedItem().toString());
            BrowserLauncher.openLocal(skinLocation);
        } catch (IOException ex) {
        }
    }

    /**
     * Sets the enabled state on the component and, depth first, on every JComponent inside it;
     * plain AWT children are skipped. For a single text field only that field changes.
     */
    private static void enableComponents(JComponent comp, boolean enable) {
        comp.setEnabled(enable);
        java.awt.Component[] components = comp.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JComponent) {
                enableComponents((JComponent) components[i], enable);
            }
        }
    }

    /**
     * The progress text fills the template with image number, total and folder name, for example
     * 3, 10 and summer, and appends the done text.
     */
    void engine_imageProcessingFinished(AlbumBeanEvent e) {
        statusBar.setText(
          MessageFormat.format(Msg.getString("ui.albumGenerationProgress"), new Integer(e.imageNum), new Integer(e.imageSum), e.dir.getName())
          + Msg.getString("ui.albumGenerationDone"));
        // A null processThread means the run was stopped; the engine is told to abort and the
        // status text replaced.
        if (processThread == null) {
            e.abortProcessing();
            statusBar.setText(Msg.getString("ui.processingAborted"));
        }
    }

    /**
     * Same check as when an image finishes, so a stop takes effect at the next image boundary
     * either way.
     */
    void engine_imageProcessingStarted(AlbumBeanEvent e) {
        statusBar.setText(
          MessageFormat.format(Msg.getString("ui.albumGenerationProgress"), new Integer(e.imageNum), new Integer(e.imageSum), e.dir.getName()));
        if (processThread == null) {
            e.abortProcessing();
            statusBar.setText(Msg.getString("ui.processingAborted"));
        }
    }

    /**
     * Run a BeanShell script
     */
    void executeScript(File f) {
        // A missing script file is skipped without a message.
        if (f.exists()) {
            try {
                // Runs on the caller's thread; skin_actionPerformed calls it from a new thread.
                engine.processBeanShellFile(f);
            } catch (ElementException ex) {
                // Script errors get a copyable error dialog, an abort only a status message,
                // anything else the general error dialog.
                Debug.showCopyableError(this, ex, Msg.getString("ui.scriptingError"));
            } catch (OperationAbortedException ex) {
                statusBar.setText(Msg.getString("ui.operationAborted"));
            } catch (Exception ex) {
                Debug.showErrorDialog(this, ex);
            }
        }
    }

    /**
     * Appends the sorted names of the matching entries under path, so callers that refill a combo
     * clear it first. A path that is not a directory adds nothing.
     */
    private static void fillCombo(JComboBox combo, File dir, FileFilter filter) {
        if (!dir.isDirectory()) {
            return;
        }
        // Sorting File objects orders them by path, which inside one folder means by name.
        File[] files = dir.listFiles(filter);
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            // Only the entry's name goes into the combo, not its path.
            combo.addItem(files[i].getName());
        }
    }

    /**
     * Recomputes enabled states from the current selections. It runs after each linking or
     * same-directory change and after bean2UI.
     */
    void fixUIdisabling() {
        // Save needs a current project file.
        jMenuFileSave.setEnabled(projectChooser.getSelectedFile() != null);
        // In same-directory mode the output directory label, field and copy-originals option are
        // disabled.
        enableComponents(outputDirectoryLabel, !sameDirectory.isSelected());
        enableComponents(outputDirectory, !sameDirectory.isSelected());
        enableComponents(copyOriginals, !sameDirectory.isSelected());
        // Image size is disabled while linking to originals.
        imageSize.setEnabled(!linkOriginals.isSelected());
        // Ends with the directory-based button states.
        directorySelected();

    }

    public AlbumBean getEngine() {
        return engine;
    }

    public ControlPanel getSkinUI() {
        return skinUI;
    }

    /**
     * The skin chosen in the skin combo.
     */
    String getSelectedSkin() {
        return (String) skin.getSelectedItem();
    }

    /**
     * The settings window shows the skin panel: the panels take the variables table's values, as
     * when leaving the advanced tab.
     */
    void fireSkinUIDisplayed(JAlbumEvent e) {
        advancedPanelLeft();
    }

    /**
     * The settings window hides the skin panel: the panel values go to the variables table, as
     * when leaving the appearance tab.
     */
    void fireSkinUIHidden(JAlbumEvent e) {
        appearancePanelLeft(null);
    }

    /**
     * Reverses addUserVariables: keys starting with user. lose that five-character prefix, the
     * rest are ignored. Example: user.title=Trip becomes title=Trip, while skin=x is skipped. The
     * HashMap is unordered; bean2UI sorts it for display.
     */
    static Map getUserVariables(Properties props) {
        Map theMap = new HashMap();
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry item = (Map.Entry) it.next();
            String name = item.getKey().toString();
            if (name.startsWith("user.")) {
                theMap.put(name.substring(5), item.getValue().toString());
            }
        }
        return theMap;
    }

    /**
     * Starts a new project on an image folder that has no project file yet.
     */
    public void initProject(File dir) {
        // Resets to a new project, which can load the defaults, and only then sets the directory,
        // so the defaults cannot overwrite it. No project-file scan is made here.
        jMenuFileNew_actionPerformed(null);
        directory.setText(dir.getAbsolutePath());
        directorySelected();
    }

    public boolean isExitOnClose() {
        return exitOnClose;
    }

    /**
     * Preset: plain file names, a separate output directory and links to originals. setSelected
     * does not fire action listeners, so each change calls its handler to update enabled states.
     */
    void jCDROMIndexMenuItem_actionPerformed(ActionEvent e) {
        urlEncode.setSelected(false);
        sameDirectory.setSelected(false);
        sameDirectory_actionPerformed(null);
        linkOriginals.setSelected(true);
        linkOriginals_actionPerformed(null);
    }

    /**
     * Only the first dropped file counts. The project extension matches in any case, as in the
     * chooser filter in jbInit.
     */
    void jFileDropPanel1_filesDropped(final FileDropEvent e) {
        // Handle the drop later on the AWT event dispatch thread
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Only the first file of the drop counts. A folder is handled like a chooser
                // choice, a file with the project suffix is loaded, anything else gets an error
                // message.
                File droppedFile = e.getFirstFile();
                if (droppedFile.isDirectory()) {
                    //If directory dropped, load it:
                    directory.setText(e.getFirstFile().getAbsolutePath());
                    directorySelected();
                    scanImageDirectory();
                } else if (droppedFile.getName().toLowerCase().endsWith(PROJECT_EXTENSION)) {
                    loadProject(droppedFile);
                } else {
                    messageBox(Msg.getString("ui.filesDroppedError"));
                }
            }
        });
    }

    /**
     * Preset: encoded names, links to originals via scaled images and the album in the image
     * directory; handlers are called for the same reason as in the CD-ROM preset.
     */
    void jHQWebAlbumMenuItem_actionPerformed(ActionEvent e) {
        urlEncode.setSelected(true);
        linkOriginalsViaScaled.setSelected(true);
        linkOriginalsViaScaled_actionPerformed(null);
        sameDirectory.setSelected(true);
        sameDirectory_actionPerformed(null);
    }

    /**
     * Same linking and directory as the high-quality web album, but without URL encoding.
     */
    void jHardDiskAlbumMenuItem_actionPerformed(ActionEvent e) {
        urlEncode.setSelected(false);
        sameDirectory.setSelected(true);
        sameDirectory_actionPerformed(null);
        linkOriginalsViaScaled.setSelected(true);
        linkOriginalsViaScaled_actionPerformed(null);
    }

    /**
     * Index layout preset: 6 columns by 30 rows, 180 cells, with 120x120 thumbnails.
     */
    void jLargeIndexMenuItem_actionPerformed(ActionEvent e) {
        cols.setText("6");
        rows.setText("30");
        thumbSize.setSelectedItem("120x120");
    }

    /**
     * 4 columns by 3 rows, 12 cells, with 180x180 thumbnails.
     */
    void jMediumIndexMenuItem_actionPerformed(ActionEvent e) {
        cols.setText("4");
        rows.setText("3");
        thumbSize.setSelectedItem("180x180");
    }

    /**
     * Ends the JVM only when exitOnClose is set; otherwise this handler does nothing. Window
     * closing also comes here.
     */
    public void jMenuFileExit_actionPerformed(ActionEvent e) {
        if (exitOnClose) {
            System.exit(0);
        }
    }

    /**
     * Starts a fresh project: a new engine with its listeners, styles for the engine's default
     * skin, no current project file, then the default project or the engine's defaults shown in
     * the widgets.
     */
    void jMenuFileNew_actionPerformed(ActionEvent e) {
        engine = new AlbumBean();
        // progressDialog, created once in jbInit, is attached to each new engine here.
        engine.addAlbumBeanListener(progressDialog);
        engine.addAlbumBeanListener(new AlbumBeanListener() {
            public void errorOccured(Throwable ex, File f) {
                // In debug mode runtime errors are rethrown from the callback into the engine
                // instead of being collected.
                if (ex instanceof RuntimeException && debugMode.isSelected()) {
                    throw (RuntimeException) ex;
                }
                if (errorBuffer.length() == 0) {
                    errorBuffer.append(Msg.getString("ui.fileProcessingError") + "\n");
                }
                String msg = ex.getMessage();
                // A missing message, or any runtime exception, is reported with toString so the
                // exception class appears.
                if (msg == null || ex instanceof RuntimeException) {
                    msg = ex.toString();
                }
                // Each line is file name, colon, message; only the name is kept, not the path.
                errorBuffer.append(f.getName() + ": " + msg + "\n");
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
                engine_imageProcessingFinished(e);
            }

            public void imageProcessingStarted(AlbumBeanEvent e) {
                engine_imageProcessingStarted(e);
            }

        });
        // The style list is filled for the engine's default skin before binding, so the binding
        // can select a style that exists.
        style.removeAllItems();
        fillCombo(style, new File(Config.getConfig().skinsDir, engine.getSkin() + "/styles"), new StyleFileFilter()); //create styles
        // With the chooser's file cleared, Save stays disabled until a project is saved or opened.
        projectChooser.setSelectedFile(null);
        if (defaultProjectFile.exists()) {
            loadProject(defaultProjectFile);
        } else {
            bean2UI();
        }
        // The intro text replaces any status left by loading the defaults.
        statusBar.setText(Msg.getString("ui.introInfo"));
    }

    void jMenuFileOpen_actionPerformed(ActionEvent e) {
        int returnVal = projectChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            loadProject(projectChooser.getSelectedFile());
        }
    }

    /**
     * The chosen path arrives as the action command.
     */
    void jMenuFileRecentProjects_fileSelected(ActionEvent e) {
        loadProject(new File(e.getActionCommand()));
    }

    void jMenuFileSaveAsDefault_actionPerformed(ActionEvent e) {
        saveProject(defaultProjectFile);
    }

    void jMenuFileSaveAs_actionPerformed(ActionEvent e) {
        int returnVal = projectChooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            saveProject(projectChooser.getSelectedFile());
        }
    }

    /**
     * The project goes into the image directory when the album is built there, else into the
     * output directory (a relative one is under the image directory).
     */
    void jMenuFileSaveProjectInAlbum_actionPerformed(ActionEvent e) {
        String dir = sameDirectory.isSelected()
          ? directory.getText()
          : outputDirectory.getText();
        File projectFile = new File(dir, PROJECT_FILE_NAME);
        // Example: image directory /pics and output directory album give
        // /pics/album/jalbum-settings.jap; an absolute output directory is used as it is.
        if (!projectFile.isAbsolute() && !sameDirectory.isSelected()) {
            projectFile = new File(directory.getText(), projectFile.getPath());
        }
        // The confirmation appears only when saving succeeded.
        if (saveProject(projectFile)) {
            messageBox(Msg.getString("ui.projectSavedInAlbumInfo"));
        }
    }

    void jMenuFileSaveProjectInImageDirectory_actionPerformed(ActionEvent e) {
        File projectFile = new File(directory.getText(), PROJECT_FILE_NAME);
        if (saveProject(projectFile)) {
            messageBox(Msg.getString("ui.projectSavedInImageDirectoryInfo"));
        }
    }

    /**
     * Does nothing when there is no current project; Save as is the way to pick one.
     */
    void jMenuFileSave_actionPerformed(ActionEvent e) {
        if (projectChooser.getSelectedFile() != null) {
            saveProject(projectChooser.getSelectedFile());
        }
    }

    public void jMenuHelpAbout_actionPerformed(ActionEvent e) {
        JAlbumFrame_AboutBox dlg = new JAlbumFrame_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog over the frame: for a frame 800 wide at x 100 and a dialog 400 wide,
        // x is (800 - 400) / 2 + 100 = 300.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Modal, so show returns only after the dialog is closed.
        dlg.setModal(true);
        dlg.show();
    }

    void jMenuHelpCheckForUpdates_actionPerformed(ActionEvent e) {
        try {
            // Runs on the event thread, so the window waits while the version document is fetched.
            String padVersion = checkPadVersion(padUrl);
            String msg;
            // The fetched version is compared with the program's by String.compareTo. Anything
            // sorting at or before it is reported as current.
            if (padVersion.compareTo(AlbumBean.PRODUCT_DISPLAY_VERSION) <= 0) {
                msg = Msg.getString("ui.versionIsCurrentInfo");
                JOptionPane.showMessageDialog(this, msg, Msg.getString("ui.checkForUpdates"), JOptionPane.INFORMATION_MESSAGE);
            } else {
                msg = MessageFormat.format(Msg.getString("ui.newUpdateAvailable"), padVersion);
                int answer = JOptionPane.showConfirmDialog(this, msg, Msg.getString("ui.checkForUpdatesTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                // Only a YES answer opens the release history page in the browser.
                if (answer == JOptionPane.YES_OPTION) {
                    BrowserLauncher.openURL("http://www.album-maker.example/jalbum/history.jsp");
                }
            }
        } catch (IOException ex) {
            // Network failures and a document without a version both arrive here as IOException
            // and are shown in full.
            JOptionPane.showMessageDialog(this, ex.toString(), Msg.getString("ui.checkForUpdatesTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }

    void jMenuHelpSupporting_actionPerformed(ActionEvent e) {
        try {
            BrowserLauncher.openURL("http://www.album-maker.example/jalbum/supporting.html");
        } catch (IOException ex) {
            messageBox(ex.getMessage(), ERROR);
        }
    }

    void jMenuHelpTopics_actionPerformed(ActionEvent e) {
        try {
            // Help is a local HTML page under the program directory.
            BrowserLauncher.openLocal(new File(Config.getConfig().progDir, "help/index.html"));
        } catch (IOException ex) {
            messageBox(ex.getMessage(), ERROR);
        }
    }

    void jMenuHelpWeb_actionPerformed(ActionEvent e) {
        try {
            BrowserLauncher.openURL("http://www.album-maker.example/jalbum");
        } catch (IOException ex) {
            messageBox(ex.getMessage(), ERROR);
        }
    }

    void jSmallIndexMenuItem_actionPerformed(ActionEvent e) {
        cols.setText("2");
        rows.setText("2");
        thumbSize.setSelectedItem("360x360");
    }

    void jSmallSizeWebAlbumMenuItem_actionPerformed(ActionEvent e) {
        urlEncode.setSelected(true);
        linkScaled.setSelected(true);
        linkScaled_actionPerformed(null);
    }

    void jWebAlbumMenuItem_actionPerformed(ActionEvent e) {
        urlEncode.setSelected(true);
        linkOriginals.setSelected(true);
        linkOriginals_actionPerformed(null);
        sameDirectory.setSelected(true);
        sameDirectory_actionPerformed(null);
    }

    /**
     * Sets texts, icons and listeners on every widget the constructor created, then assembles
     * menus, panels and tabs.
     */
    private void jbInit() throws Exception {
        // The progress dialog is created first; New project later attaches it to each engine.
        progressDialog = new ProgressDialog(this, Msg.getString("ui.generatingAlbumInfo"), true);
        progressDialog.peekButton.setVisible(true);
        progressDialog.pack();

        // Stores this frame in the static JAlbum.mainFrame before the rest is built.
        JAlbum.mainFrame = this;

        titledBorder11 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.ftpConnectionPropertiesBorder"));
        titledBorder12 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.smartUploadBorder"));
        imageTitle = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.imageBorder"));
        titledBorder14 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.commentBorder"));
        // Directories pass the filter so the user can navigate; files pass only with the project
        // suffix, in any case.
        projectChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory()
                  || f.getName().toLowerCase().endsWith(PROJECT_EXTENSION);
            }

            public String getDescription() {
                return Msg.getString("ui.projectFilesTypeDescription") + " (*" + PROJECT_EXTENSION + ")";
            }
        });
        // Fills the skin combo from the skins directory before the skin widgets are laid out.
        scanSkins();
        skin.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                skin_mouseEntered(e);
            }
        });
        // Icons are class resources that sit next to this class.
        windowIcon = new ImageIcon(JAlbumFrame.class.getResource("smallicon.gif"));
        titledBorder5 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.imageBoundsBorder"));
        titledBorder6 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.imageOrderingBorder"));
        titledBorder7 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.namingBorder"));
        titledBorder8 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.appearanceBorder"));
        titledBorder10 = new TitledBorder(BorderFactory.createEtchedBorder(), Msg.getString("ui.imageLinkingBorder"));
        setIconImage(windowIcon.getImage());
        openIcon = new ImageIcon(JAlbumFrame.class.getResource("openFile.gif"));
        engineIcon = new ImageIcon(JAlbumFrame.class.getResource("engine.gif"));
        uploadIcon = new ImageIcon(JAlbumFrame.class.getResource("upload.gif"));
        editIcon = new ImageIcon(JAlbumFrame.class.getResource("edit.gif"));
        previewIcon = new ImageIcon(JAlbumFrame.class.getResource("preview.gif"));
        viewIcon = new ImageIcon(JAlbumFrame.class.getResource("view.gif"));
        tipIcon = new ImageIcon(JAlbumFrame.class.getResource("tip.gif"));
        saveIcon = new ImageIcon(JAlbumFrame.class.getResource("save.gif"));
        previousIcon = new ImageIcon(JAlbumFrame.class.getResource("previous.gif"));
        nextIcon = new ImageIcon(JAlbumFrame.class.getResource("next.gif"));
        contentPane = (JPanel) this.getContentPane();
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(),
          Msg.getString("ui.thumbnailLayoutBorder"));
        contentPane.setLayout(borderLayout1);
        setTitle(Msg.getString("ui.windowTitle"));
        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
        jMenuFile.setText(Msg.getString("ui.fileMenu"));
        jMenuFileExit.setText(Msg.getString("ui.exitMenu"));
        jMenuFileExit.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileExit_actionPerformed(e);
              }
          });
        jMenuHelp.setText(Msg.getString("ui.helpMenu"));
        jMenuHelpTopics.setText(Msg.getString("ui.helpTopicsMenu"));
        // F1 opens help topics; Ctrl+N, Ctrl+O and Ctrl+S are set further down for New, Open and
        // Save.
        jMenuHelpTopics.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false));
        jMenuHelpTopics.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuHelpTopics_actionPerformed(e);
              }
          });
        jMenuHelpWeb.setText(Msg.getString("ui.jalbumOnTheWebMenu"));
        jMenuHelpWeb.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuHelpWeb_actionPerformed(e);
              }
          });
        jMenuHelpSupporting.setText(Msg.getString("ui.supportingJAlbumMenu"));
        jMenuHelpSupporting.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuHelpSupporting_actionPerformed(e);
              }
          });
        jMenuHelpAbout.setText(Msg.getString("ui.aboutMenu"));
        jMenuHelpAbout.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuHelpAbout_actionPerformed(e);
              }
          });
        directoryLabel.setLabelFor(directory);
        directoryLabel.setText(Msg.getString("ui.imageDirectoryLabel"));
        chooseDirectoryButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  chooseDirectoryButton_actionPerformed(e);
              }
          });
        subdirs.setSelected(true);
        subdirs.setText(Msg.getString("ui.processSubdirectoriesCheckbox"));
        subdirs.setToolTipText(Msg.getString("ui.processSubdirectoriesToolTip"));
        thumbnailLayoutPanel.setLayout(new RiverLayout());
        thumbnailLayoutPanel.setBorder(titledBorder1);
        colsLabel.setLabelFor(cols);
        colsLabel.setText(Msg.getString("ui.columnsLabel"));
        thumbSizeLabel.setLabelFor(thumbSize);
        thumbSizeLabel.setText(Msg.getString("ui.thumbnailsLabel"));
        imageSizeLabel.setLabelFor(imageSize);
        imageSizeLabel.setText(Msg.getString("ui.imagesLabel"));
        makeAlbumButton.setEnabled(false);
        makeAlbumButton.setToolTipText(Msg.getString("ui.makeAlbumToolTip"));
        makeAlbumButton.setText(Msg.getString("ui.makeAlbum"));
        makeAlbumButton.setMnemonic('M');
        makeAlbumButton.setIcon(engineIcon);
        makeAlbumButton.setMargin(new Insets(2, 5, 2, 5));
        makeAlbumButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  makeAlbumButton_actionPerformed(e);
              }
          });
        directory.addKeyListener(
          new java.awt.event.KeyAdapter() {

              public void keyReleased(KeyEvent e) {
                  directory_keyReleased(e);
              }
          });
        directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        outputDirectoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooseDirectoryButton.setToolTipText(Msg.getString("ui.chooseDirectoryToolTip"));
        chooseDirectoryButton.setMargin(new Insets(1, 3, 1, 3));
        chooseDirectoryButton.setIcon(openIcon);
        chooseDirectoryButton.addMouseListener(
          new java.awt.event.MouseAdapter() {

              public void mouseEntered(MouseEvent e) {
                  chooseDirectoryButton_mouseEntered(e);
              }
          });
        jFileDropPanel1.setComponent(directory);
        jFileDropPanel1.setComponent(thumbnailLayoutPanel);
        jFileDropPanel1.setComponent(mainPanel);
        outputDirectoryPanel.setComponent(outputDirectory);
        outputDirectoryPanel.setComponent(outputDirectoryPanel);
        jFileDropPanel1.addFileDropListener(
          new FileDropListener() {

              public void filesDropped(FileDropEvent e) {
                  jFileDropPanel1_filesDropped(e);
              }
          });
        directory.setToolTipText(Msg.getString("ui.imageDirectoryToolTip"));
        imageSize.setToolTipText(Msg.getString("ui.imageSizeToolTip"));
        // Both size combos accept typed values, such as sizes not in the list.
        imageSize.setEditable(true);
        thumbSize.setToolTipText(Msg.getString("ui.thumbSizeToolTip"));
        thumbSize.setEditable(true);
        advancedPanel.setLayout(new RiverLayout());
        style.setToolTipText(Msg.getString("ui.styleToolTip"));
        style.setSelectedItem("Plain.css");
        style.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  setPreviewImage();
              }
          });
        useLayoutHints.setText(Msg.getString("ui.useLayoutHints"));
        useLayoutHints.setToolTipText(Msg.getString("ui.useLayoutHintsToolTip"));
        slides.setText(Msg.getString("ui.makeSlides"));
        slides.setToolTipText(Msg.getString("ui.makeSlidesToolTip"));
        imageOrderingPanel.setBorder(titledBorder6);
        imageOrderingPanel.setLayout(new RiverLayout());
        dateFormatLabel.setLabelFor(dateFormat);
        dateFormatLabel.setText(Msg.getString("ui.dateFormat"));
        urlEncode.setText(Msg.getString("ui.urlEncode"));
        urlEncode.setToolTipText(Msg.getString("ui.urlEncodeToolTip"));
        namingPanel.setBorder(titledBorder7);
        namingPanel.setLayout(new RiverLayout());
        indexPageNameLabel.setLabelFor(indexPageName);
        indexPageNameLabel.setText(Msg.getString("ui.indexPageName"));
        viewAlbumButton.setEnabled(false);
        viewAlbumButton.setMargin(new Insets(2, 5, 2, 5));
        viewAlbumButton.setText(Msg.getString("ui.viewAlbum"));
        viewAlbumButton.setMnemonic('V');
        viewAlbumButton.setIcon(viewIcon);
        viewAlbumButton.setToolTipText(Msg.getString("ui.viewAlbumToolTip"));
        viewAlbumButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  viewAlbumButton_actionPerformed(e);
              }
          });
        metaData.setText(Msg.getString("ui.metaData"));
        dateFormatTemplateLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        dateFormatTemplateLabel.setText(Msg.getString("ui.dateFormatTemplate"));
        dateFormat.setToolTipText(Msg.getString("ui.dateFormatTemplateToolTip"));
        ignorePattern.setToolTipText(Msg.getString("ui.ignoreListToolTip"));
        rebuildAllButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  rebuildAllButton_actionPerformed(e);
              }
          });
        rebuildAllButton.setText(Msg.getString("ui.rebuildAll"));
        rebuildAllButton.setMnemonic('R');
        rebuildAllButton.setMargin(new Insets(2, 5, 2, 5));
        rebuildAllButton.setIcon(engineIcon);
        rebuildAllButton.setToolTipText(Msg.getString("ui.rebuildAllToolTip"));
        rebuildAllButton.setEnabled(false);
        rowsLabel.setText(Msg.getString("ui.rows"));
        rowsLabel.setLabelFor(rows);
        appearanceSubPanel.setLayout(new RiverLayout());
        appearanceSubPanel.setBorder(titledBorder8);
        appearanceSubPanel.setToolTipText(Msg.getString("ui.appearancePanelToolTip"));
        skinLabel.setLabelFor(skin);
        skinLabel.setText(Msg.getString("ui.skin"));
        styleLabel.setLabelFor(style);
        styleLabel.setText(Msg.getString("ui.style"));
        outputDirectoryPanel.addFileDropListener(
          new FileDropListener() {

              public void filesDropped(FileDropEvent e) {
                  outputDirectoryPanel_filesDropped(e);
              }
          });
        outputDirectoryPanel.setLayout(new RiverLayout());
        outputDirectoryLabel.setLabelFor(outputDirectory);
        outputDirectoryLabel.setText(Msg.getString("ui.outputDirectory"));
        chooseOutputDirectoryButton.setMargin(new Insets(1, 3, 1, 3));
        chooseOutputDirectoryButton.setIcon(openIcon);
        chooseOutputDirectoryButton.addMouseListener(
          new java.awt.event.MouseAdapter() {

              public void mouseEntered(MouseEvent e) {
                  chooseOutputDirectoryButton_mouseEntered(e);
              }
          });
        chooseOutputDirectoryButton.setToolTipText(Msg.getString("ui.outputDirectoryToolTip"));
        chooseOutputDirectoryButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  chooseOutputDirectoryButton_actionPerformed(e);
              }
          });
        copyOriginals.setText(Msg.getString("ui.copyOriginals"));
        copyOriginals.setToolTipText(Msg.getString("ui.copyOriginalsToolTip"));
        sameDirectory.setText(Msg.getString("ui.sameDirectory"));
        sameDirectory.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  sameDirectory_actionPerformed(e);
              }
          });
        imageLinkingPanel.setLayout(new RiverLayout());
        imageLinkingPanel.setBorder(titledBorder10);
        linkOriginals.setText(Msg.getString("ui.linkToOriginals"));
        // Each linking radio button carries an action command naming its mode.
        linkOriginals.setActionCommand("LinkOriginals");
        linkOriginals.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  linkOriginals_actionPerformed(e);
              }
          });
        linkOriginalsViaScaled.setText(Msg.getString("ui.linkToOriginalsViaScaledImages"));
        linkOriginalsViaScaled.setActionCommand("LinkOriginalsViaScaled");
        linkOriginalsViaScaled.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  linkOriginalsViaScaled_actionPerformed(e);
              }
          });
        // Linking to scaled images only is the initial choice.
        linkScaled.setSelected(true);
        linkScaled.setText(Msg.getString("ui.linkToScaledImagesOnly"));
        linkScaled.setActionCommand("LinkScaled");
        linkScaled.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  linkScaled_actionPerformed(e);
              }
          });

        // Each Item pairs a stored value with a translated label.
        imageOrdering.addItem(new Item("OrderByDate", Msg.getString("ui.dateOrdering")));
        imageOrdering.addItem(new Item("OrderByName", Msg.getString("ui.nameOrdering")));
        imageOrdering.addItem(new Item("OrderBySimpleName", Msg.getString("ui.simpleNameOrdering")));
        imageBoundsPanel.setBorder(titledBorder5);
        imageBoundsPanel.setLayout(new RiverLayout());
        qualityPercentLabel.setLabelFor(qualityPercent);
        qualityPercentLabel.setText(Msg.getString("ui.jpegQuality"));
        highQualityThumbs.setText(Msg.getString("ui.highQualityScaling"));
        highQualityThumbs.setToolTipText(Msg.getString("ui.highQualityScalingToolTip"));
        outputDirectory.addKeyListener(
          new java.awt.event.KeyAdapter() {

              public void keyReleased(KeyEvent e) {
                  outputDirectory_keyReleased(e);
              }
          });
        rows.setToolTipText(
          Msg.getString("ui.rowsToolTip") + Msg.getString("ui.rowsToolTip2")
        );
        jMenuPresets.setText(Msg.getString("ui.presetsMenu"));
        // The tools menu receives this frame.
        jMenuTools = new JToolsMenu(Msg.getString("ui.toolsMenu"), this);
        jSmallSizeWebAlbumMenuItem.setText(Msg.getString("ui.smallSizeWebAlbumMenu"));
        jSmallSizeWebAlbumMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jSmallSizeWebAlbumMenuItem_actionPerformed(e);
              }
          });
        jHQWebAlbumMenuItem.setText(Msg.getString("ui.hiqhQualityWebAlbumMenu"));
        jHQWebAlbumMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jHQWebAlbumMenuItem_actionPerformed(e);
              }
          });
        jWebAlbumMenuItem.setText(Msg.getString("ui.smallOriginalsWebAlbumMenu"));
        jWebAlbumMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jWebAlbumMenuItem_actionPerformed(e);
              }
          });
        jCDROMIndexMenuItem.setText(Msg.getString("ui.indexWithLinksToCD-ROMOriginalsMenu"));
        jCDROMIndexMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jCDROMIndexMenuItem_actionPerformed(e);
              }
          });
        jHardDiskAlbumMenuItem.setText(Msg.getString("ui.localAlbumMenu"));
        jHardDiskAlbumMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jHardDiskAlbumMenuItem_actionPerformed(e);
              }
          });
        qualityPercent.setToolTipText(Msg.getString("ui.qualityPercentToolTip"));
        pageExtensionLabel.setLabelFor(pageExtension);
        pageExtensionLabel.setText(Msg.getString("ui.pageExtension"));
        jLargeIndexMenuItem.setText(Msg.getString("ui.180ImagesIndexMenu"));
        jLargeIndexMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jLargeIndexMenuItem_actionPerformed(e);
              }
          });
        jMediumIndexMenuItem.setText(Msg.getString("ui.12ImagesMenu"));
        jMediumIndexMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMediumIndexMenuItem_actionPerformed(e);
              }
          });
        jSmallIndexMenuItem.setText(Msg.getString("ui.4ImagesMenu"));
        jSmallIndexMenuItem.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jSmallIndexMenuItem_actionPerformed(e);
              }
          });
        includeDirectories.setText(Msg.getString("ui.includeDirectories"));
        jMenuFileNew.setText(Msg.getString("ui.newProjectMenu"));
        jMenuFileNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK, false));
        jMenuFileNew.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileNew_actionPerformed(e);
              }
          });
        jMenuFileOpen.setText(Msg.getString("ui.openProjectMenu"));
        jMenuFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK, false));
        jMenuFileOpen.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileOpen_actionPerformed(e);
              }
          });
        jMenuFileSave.setText(Msg.getString("ui.saveProjectMenu"));
        jMenuFileSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK, false));
        jMenuFileSave.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileSave_actionPerformed(e);
              }
          });
        jMenuFileSaveAs.setText(Msg.getString("ui.saveProjectAsMenu"));
        jMenuFileSaveAs.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileSaveAs_actionPerformed(e);
              }
          });
        jMenuFileSaveAsDefault.setText(Msg.getString("ui.saveAsDefaultMenu"));
        jMenuFileSaveAsDefault.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuFileSaveAsDefault_actionPerformed(e);
              }
          });
        // Recent-project choices are passed on as paths in the action command.
        jMenuFileRecentProjects.addFileListMenuListener(
          new FileListMenuListener() {

              public void fileSelected(ActionEvent e) {
                  jMenuFileRecentProjects_fileSelected(e);
              }
          });
        jMenuFileSaveProjectInImageDirectory.setText(Msg.getString("ui.saveProjectInImageDirectoryMenu"));
        jMenuFileSaveProjectInImageDirectory.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jMenuFileSaveProjectInImageDirectory_actionPerformed(e);
            }
        });
        jMenuFileSaveProjectInAlbum.setText(Msg.getString("ui.saveProjectInAlbumMenu"));
        jMenuFileSaveProjectInAlbum.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                jMenuFileSaveProjectInAlbum_actionPerformed(e);
            }
        });
        editSkinButton.setMargin(new Insets(2, 5, 2, 5));
        editSkinButton.setText(Msg.getString("ui.edit"));
        editSkinButton.setIcon(editIcon);
        editSkinButton.setToolTipText(Msg.getString("ui.editToolTip"));
        editSkinButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  editSkinButton_actionPerformed(e);
              }
          });
        userVariablesLabel.setText(Msg.getString("ui.userVariables"));
        userVariablesTable = new JMapTable(Msg.getString("ui.userVariablesNameColumn"), Msg.getString("ui.userVariablesValueColumn"));
        userVariablesTable.setToolTipText(Msg.getString("ui.userVariablesToolTip"));
        publishPanel.setLayout(new RiverLayout());
        connectionPanel.setBorder(titledBorder11);
        connectionPanel.setLayout(new RiverLayout());
        ftpServerLabel.setText(Msg.getString("ui.ftpServer"));
        ftpServer.setToolTipText(Msg.getString("ui.ftpServerToolTip"));
        ftpUserNameLabel.setText(Msg.getString("ui.userName"));
        ftpUser.setToolTipText(Msg.getString("ui.userNameToolTip"));
        ftpPasswordLabel.setText(Msg.getString("ui.password"));
        remoteDirectoryLabel.setText(Msg.getString("ui.remoteDirectory"));
        passiveMode.setText(Msg.getString("ui.passiveMode"));
        passiveMode.setToolTipText(Msg.getString("ui.passiveModeToolTip"));
        testConnectionButton.setText(Msg.getString("ui.testConnection"));
        testConnectionButton.setMnemonic('T');
        testConnectionButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  testConnectionButton_actionPerformed(e);
              }
          });
        // The save-password option is shown checked and cannot be changed.
        savePassword.setEnabled(false);
        savePassword.setSelected(true);
        savePassword.setText(Msg.getString("ui.savePassword"));
        smartUploadButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  smartUploadButton_actionPerformed(e);
              }
          });
        smartUploadButton.setText(Msg.getString("ui.smartUpload"));
        smartUploadButton.setMnemonic('M');
        smartUploadButton.setMargin(new Insets(2, 5, 2, 5));
        smartUploadButton.setIcon(uploadIcon);
        smartUploadButton.setToolTipText(Msg.getString("ui.smartUploadToolTip"));
        uploadAll.setToolTipText(Msg.getString("ui.uploadAllToolTip"));
        uploadAll.setMargin(new Insets(2, 5, 2, 5));
        uploadAll.setText(Msg.getString("ui.uploadAll"));
        uploadAll.setMnemonic('U');
        uploadAll.setIcon(uploadIcon);
        uploadAll.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  uploadAll_actionPerformed(e);
              }
          });
        smartUploadPanel.setBorder(titledBorder12);
        smartUploadPanel.setToolTipText(Msg.getString("ui.smartUploadPanelToolTip"));
        smartUploadPanel.setLayout(new RiverLayout());
        alwaysUploadPages.setText(Msg.getString("ui.alwaysUploadPages"));
        alwaysUploadPages.setToolTipText(Msg.getString("ui.alwaysUploadPagesToolTip"));
        reverseOrder.setText(Msg.getString("ui.reverseOrder"));
        directoriesFirst.setText(Msg.getString("ui.directoriesFirst"));
        directoriesFirst.setToolTipText(Msg.getString("ui.directoriesFirstToolTip"));
        debugMode.setText(Msg.getString("ui.debugMode"));
        debugMode.setToolTipText(Msg.getString("ui.debugModeToolTip"));
        rememberLabel.setIcon(tipIcon);
        rememberLabel.setText(Msg.getString("ui.tipLabel"));
        // Tab changes drive the table and panel synchronisation in tabbedPanel_stateChanged.
        tabbedPanel.addChangeListener(
          new ChangeListener() {

              public void stateChanged(ChangeEvent e) {
                  tabbedPanel_stateChanged(e);
              }
          });
        outputDirectory.setToolTipText(Msg.getString("ui.outputDirectoryToolTip"));
        ftpPortLabel.setText(Msg.getString("ui.portToolTip"));
        previewSkinButton.setActionCommand("previewSkin");
        previewSkinButton.setMargin(new Insets(2, 5, 2, 5));
        previewSkinButton.setText(Msg.getString("ui.preview"));
        previewSkinButton.setIcon(previewIcon);
        previewSkinButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  previewSkinButton_actionPerformed(e);
              }
          });
        editImageOrderingButton.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  editImageOrderingButton_actionPerformed(e);
              }
          });
        editImageOrderingButton.setText(Msg.getString("ui.editOrdering"));
        editImageOrderingButton.setMargin(new Insets(2, 5, 2, 5));
        editImageOrderingButton.setIcon(editIcon);
        editImageOrderingButton.setToolTipText(Msg.getString("ui.editOrderingToolTip"));
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setHgap(0);
        encodingLabel.setText(Msg.getString("ui.encoding"));
        writeUTF8.setText(Msg.getString("ui.writeUTF8"));
        writeUTF8.setToolTipText(Msg.getString("ui.writeUTF8ToolTip"));
        textEncoding.setToolTipText(Msg.getString("ui.textEncodingToolTip"));
        textEncoding.setEditable(true);
        jMenuHelpCheckForUpdates.setText(Msg.getString("ui.checkForUpdatesMenu"));
        jMenuHelpCheckForUpdates.addActionListener(
          new java.awt.event.ActionListener() {

              public void actionPerformed(ActionEvent e) {
                  jMenuHelpCheckForUpdates_actionPerformed(e);
              }
          });
        jMenuFile.add(jMenuFileNew);
        jMenuFile.add(jMenuFileOpen);
        jMenuFile.add(jMenuFileRecentProjects);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileSave);
        jMenuFile.add(jMenuFileSaveAs);
        jMenuFile.add(jMenuFileSaveProjectInImageDirectory);
        jMenuFile.add(jMenuFileSaveProjectInAlbum);
        jMenuFile.add(jMenuFileSaveAsDefault);
        jMenuFile.addSeparator();
        jMenuFile.add(jMenuFileExit);
        jMenuHelp.add(jMenuHelpCheckForUpdates);
        jMenuHelp.add(jMenuHelpTopics);
        jMenuHelp.add(jMenuHelpWeb);
        jMenuHelp.add(jMenuHelpSupporting);
        jMenuHelp.addSeparator();
        jMenuHelp.add(jMenuHelpAbout);
        jMenuBar1.add(jMenuFile);
        jMenuBar1.add(jMenuPresets);
        jMenuBar1.add(jMenuTools);
        jMenuBar1.add(jMenuHelp);
        jMenuPresets.add(jSmallSizeWebAlbumMenuItem);
        jMenuPresets.add(jHQWebAlbumMenuItem);
        jMenuPresets.add(jWebAlbumMenuItem);
        jMenuPresets.add(jCDROMIndexMenuItem);
        jMenuPresets.add(jHardDiskAlbumMenuItem);
        jMenuPresets.addSeparator();
        jMenuPresets.add(jLargeIndexMenuItem);
        jMenuPresets.add(jMediumIndexMenuItem);
        jMenuPresets.add(jSmallIndexMenuItem);
        setJMenuBar(jMenuBar1);

        // RiverLayout constraints: br starts a new line, p a new paragraph, tab aligns to a tab
        // stop, and hfill and vfill stretch the component.
        mainPanel.setLayout(new RiverLayout());
        mainPanel.add("br", directoryLabel);
        mainPanel.add("tab hfill", directory);
        mainPanel.add(chooseDirectoryButton);

        mainPanel.add("br", outputDirectoryLabel);
        mainPanel.add("tab hfill", outputDirectory);
        mainPanel.add(chooseOutputDirectoryButton);
        mainPanel.add("br", sameDirectory);
        mainPanel.add(copyOriginals);
        mainPanel.add(subdirs);
        mainPanel.add(slides);

        Box middleBox = Box.createHorizontalBox();

        imageLinkingPanel.add(linkOriginals);
        imageLinkingPanel.add("br", linkOriginalsViaScaled);
        imageLinkingPanel.add("br", linkScaled);
        middleBox.add(imageLinkingPanel);

        imageBoundsPanel.add(thumbSizeLabel);
        imageBoundsPanel.add("tab", thumbSize);
        imageBoundsPanel.add("br", imageSizeLabel);
        imageBoundsPanel.add("tab", imageSize);
        middleBox.add(Box.createHorizontalStrut(5));
        middleBox.add(imageBoundsPanel);
        thumbnailLayoutPanel.add("br", colsLabel);
        thumbnailLayoutPanel.add("tab", cols);
        thumbnailLayoutPanel.add("br", rowsLabel);
        thumbnailLayoutPanel.add("tab", rows);

        Box lowerBox = Box.createHorizontalBox();
        lowerBox.add(thumbnailLayoutPanel);
        lowerBox.add(Box.createHorizontalStrut(5));
        mainPanel.add("br hfill", middleBox);

        imageOrderingPanel.add(imageOrdering);
        imageOrderingPanel.add("br", reverseOrder);
        imageOrderingPanel.add("br", directoriesFirst);
        imageOrderingPanel.add("br", editImageOrderingButton);
        lowerBox.add(imageOrderingPanel);

        appearanceSubPanel.add(skinLabel);
        appearanceSubPanel.add("tab hfill", skin);
        appearanceSubPanel.add("br", styleLabel);
        appearanceSubPanel.add("tab hfill", style);
        appearanceSubPanel.add("br", useLayoutHints);
        appearanceSubPanel.add("br", previewSkinButton);
        appearanceSubPanel.add(editSkinButton);

        lowerBox.add(Box.createHorizontalStrut(5));
        lowerBox.add(appearanceSubPanel);
        mainPanel.add("br hfill", lowerBox);
        mainPanel.add("br hfill vfill", Box.createGlue());

        mainPanel.add("br hfill", rememberLabel);
        mainPanel.add(rebuildAllButton);
        mainPanel.add(makeAlbumButton);
        mainPanel.add(viewAlbumButton);

        // Rows are made a third taller; with integer arithmetic a height of 16 becomes 21.
        userVariablesTable.setRowHeight(userVariablesTable.getRowHeight() * 4 / 3);
        contentPane.add(tabbedPanel, BorderLayout.CENTER);
        contentPane.add(statusBar, BorderLayout.SOUTH);

        // Grouping makes the three linking choices mutually exclusive.
        imageLinking.add(linkOriginals);
        imageLinking.add(linkOriginalsViaScaled);
        imageLinking.add(linkScaled);
        // Tabs are added as main, edit, publish and advanced; the skin's appearance tab is
        // inserted at index 1 later by setSkinUI.
        tabbedPanel.add(mainPanel, Msg.getString("ui.mainPanel"));
        // appearancePanel is prepared here but not added to the tabs.
        appearancePanel.setLayout(new BorderLayout());
        appearancePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tabbedPanel.add(editPanel, Msg.getString("ui.editPanel"));
        editPanel.setJAlbumFrame(this);
        tabbedPanel.add(publishPanel, Msg.getString("ui.publishPanel"));
        publishPanel.add("hfill", connectionPanel);
        connectionPanel.add(ftpServerLabel);
        connectionPanel.add("tab hfill", ftpServer);
        connectionPanel.add("br", ftpPortLabel);
        connectionPanel.add("tab hfill", ftpPort);
        connectionPanel.add("br", ftpUserNameLabel);
        connectionPanel.add("tab hfill", ftpUser);
        connectionPanel.add("br", ftpPasswordLabel);
        connectionPanel.add("tab hfill", ftpPassword);
        connectionPanel.add(savePassword);
        connectionPanel.add("br", remoteDirectoryLabel);
        connectionPanel.add("tab hfill", remoteDirectory);
        connectionPanel.add("br", passiveMode);
        connectionPanel.add("p", testConnectionButton);
        publishPanel.add("p hfill", smartUploadPanel);
        smartUploadPanel.add(alwaysUploadPages);
        publishPanel.add("br hfill vfill", Box.createGlue());
        publishPanel.add("br hfill", Box.createGlue());
        publishPanel.add(smartUploadButton);
        publishPanel.add(uploadAll);
        tabbedPanel.add(advancedPanel, Msg.getString("ui.advancedPanel"));
        namingPanel.add(urlEncode);
        namingPanel.add("br", indexPageNameLabel);
        namingPanel.add("tab hfill", indexPageName);
        namingPanel.add("br", pageExtensionLabel);
        namingPanel.add("tab hfill", pageExtension);
        Box leftBox = Box.createVerticalBox();
        leftBox.add(namingPanel);
        ControlPanel leftOptionsPanel = new ControlPanel();
        leftOptionsPanel.add("br", encodingLabel);
        leftOptionsPanel.add("tab", textEncoding);
        leftOptionsPanel.add("br ", dateFormatLabel);
        leftOptionsPanel.add("tab", dateFormat);
        leftOptionsPanel.add("br tab", dateFormatTemplateLabel);
        leftOptionsPanel.add("br ", ignoreListLabel);
        leftOptionsPanel.add("tab hfill", ignorePattern);

        leftBox.add(leftOptionsPanel);
        advancedPanel.add("vtop", leftBox);
        ControlPanel rightOptionsPanel = new ControlPanel();
        rightOptionsPanel.add(metaData);
        rightOptionsPanel.add("br", includeDirectories);
        rightOptionsPanel.add("br", qualityPercentLabel);
        rightOptionsPanel.add("tab", qualityPercent);
        rightOptionsPanel.add(new JLabel("%"));
        rightOptionsPanel.add("br", highQualityThumbs);
        rightOptionsPanel.add("br", debugMode);
        rightOptionsPanel.add("br", writeUTF8);

        advancedPanel.add(rightOptionsPanel);
        advancedPanel.add("p vcenter", userVariablesLabel);
        userVariablesScrollPanel.setPreferredSize(new Dimension(100, 100));
        userVariablesScrollPanel.getViewport().add(userVariablesTable, null);
        advancedPanel.add("br hfill vfill", userVariablesScrollPanel);
    }

    void linkOriginalsViaScaled_actionPerformed(ActionEvent e) {
        fixUIdisabling();
    }

    /**
     * Linking changes only affect enabled states.
     */
    void linkOriginals_actionPerformed(ActionEvent e) {
        fixUIdisabling();
    }

    void linkScaled_actionPerformed(ActionEvent e) {
        fixUIdisabling();
    }

    /**
     * Applies a skin's hints file over the current settings. ui2Engine runs first so edits not yet
     * in the engine are kept. useLayoutHints is removed from the hints so a hints file cannot
     * switch the option off.
     */
    private void loadHints(File hintsFile) {
        // A hints file that cannot be read still refreshes the widgets; other errors are reported.
        try {
            Properties props = IO.readPropertyFile(hintsFile);
            props.remove("useLayoutHints"); //Avoid getting useLayoutHints from hints...
            ui2Engine();
            //Remove old style filters since they will otherwise remain in user variables:
            for (Iterator it = engine.getUserVariables().entrySet().iterator(); it.hasNext();) {
                java.util.Map.Entry e = (java.util.Map.Entry) it.next();
                if (((String) e.getKey()).startsWith("filter")) {
                    it.remove();
                }
            }
            // Hint properties overwrite the engine's matching properties.
            BeanBinder.setProperties(engine, props);
            //Preserve current user variables with overlay of hint props:
            java.util.Map userVariables = engine.getUserVariables();
            // Hint variables are laid over the current ones: current title=A with a hint
            // user.title=B ends as title=B, and variables the hints do not name stay.
            userVariables.putAll(getUserVariables(props));
            engine.setUserVariables(userVariables);

            statusBar.setText(Msg.getString("ui.layoutHintsLoaded") + " " + hintsFile.getAbsolutePath());
            // The widgets are refreshed from the engine so the applied hints show.
            bean2UI();
        } catch (IOException ex) {
            //No hints: it's ok
            bean2UI();
        } catch (Exception ex) {
            statusBar.setText(ex.getMessage());
            Debug.showErrorDialog(this, ex);
        }
    }

    /**
     * Binds a project file onto the current engine, sets its user variables from the file's user.*
     * keys, and refreshes the widgets.
     */
    public void loadProject(File projectFile) {
        try {
            Properties props = IO.readPropertyFile(projectFile);
            BeanBinder.setProperties(engine, props);
            engine.setUserVariables(getUserVariables(props));
            // Loading the default project neither adds it to the recent list nor makes it the
            // chooser's current file.
            if (!projectFile.equals(defaultProjectFile)) {
                jMenuFileRecentProjects.addFileName(projectFile.getAbsolutePath());
                projectChooser.setSelectedFile(projectFile);
                statusBar.setText(Msg.getString("ui.projectLoaded") + " " + projectFile.getAbsolutePath());
            }
            // A missing or unreadable file still refreshes the widgets from the engine as it
            // stands.
            bean2UI();
        } catch (IOException ex) {
            //No project: it's ok
            bean2UI();
        } catch (Exception ex) {
            statusBar.setText(ex.getMessage());
            Debug.showErrorDialog(this, ex);
        }
    }

    void makeAlbumButton_actionPerformed(ActionEvent e) {
        // Append mode, so doMakeAlbum may warn when the sizes changed since the last run.
        engine.setAppendImages(true);
        doMakeAlbum();
    }

    void outputDirectoryPanel_filesDropped(FileDropEvent e) {
        // Only a dropped folder is accepted as output directory; unlike the image-directory drop
        // it is handled directly, without invokeLater.
        if (e.getFirstFile().isDirectory()) {
            //If directory dropped, load it:
            outputDirectory.setText(e.getFirstFile().getAbsolutePath());
            directorySelected();
        } else {
            messageBox(Msg.getString("ui.filesDroppedError2"));
        }
    }

    void outputDirectory_keyReleased(KeyEvent e) {
        directorySelected();
    }

    void previewSkinButton_actionPerformed(ActionEvent e) {
        setPreviewImage();
        // setPreviewImage sets the image or the text before the frame is shown.
        previewSkinFrame.setVisible(true);
    }

    // Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // The superclass handles the event first; closing then goes through the Exit logic, so
        // exitOnClose decides whether the JVM ends.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            jMenuFileExit_actionPerformed(null);
        }
    }

    void rebuildAllButton_actionPerformed(ActionEvent e) {
        // Rebuild mode turns append off, so doMakeAlbum skips the size check.
        engine.setAppendImages(false);
        doMakeAlbum();
    }

    void sameDirectory_actionPerformed(ActionEvent e) {
        fixUIdisabling();
    }

    /**
     * Saves the project. Returns false if saving failed.
     */
    public boolean saveProject(File projectFile) {
        //Make sure file ends with .jap, in any case:
        String fileName = projectFile.getName();
        // Example: a chosen name trip becomes trip.jap; TRIP.JAP is kept as it is.
        if (!fileName.toLowerCase().endsWith(PROJECT_EXTENSION)) {
            fileName += PROJECT_EXTENSION;
        }
        // With no parent, File(null, name) resolves the bare name like new File(name).
        projectFile = new File(projectFile.getParentFile(), fileName);

        FileOutputStream fos = null;
        try {
            // ui2Engine runs first so unsaved field and panel edits are part of the written file.
            ui2Engine();
            Properties props = BeanBinder.getProperties(engine);
            // The userVariables property is replaced by flat user.* keys, which is the form
            // loadProject reads back.
            props.remove("userVariables");
            addUserVariables(props);
            // An existing file is overwritten; the stream is closed by close in the finally block.
            fos = new FileOutputStream(projectFile);
            // Properties.store writes the comment line and a timestamp before the entries.
            props.store(fos, "JAlbum Project");
            // A non-default file becomes the current project, enables Save and goes to the recent
            // list.
            if (!projectFile.equals(defaultProjectFile)) {
                jMenuFileRecentProjects.addFileName(projectFile.getAbsolutePath());
                jMenuFileSave.setEnabled(true);
                projectChooser.setSelectedFile(projectFile);
            }
            statusBar.setText(Msg.getString("ui.projectSaved") + projectFile.getAbsolutePath());
            // The return value lets callers confirm only on success.
            return true;
        } catch (Exception ex) {
            Debug.showErrorDialog(this, ex);
            statusBar.setText(ex.getMessage());
            return false;
        } finally {
            close(fos);
        }
    }

    /**
     * If the chosen image directory holds a project file, the user is offered to load it. Only a
     * YES answer loads it.
     */
    void scanImageDirectory() {
        File dir = new File(directory.getText());
        if (!dir.isDirectory()) {
            return;
        }
        File projectFile = new File(dir, PROJECT_FILE_NAME);
        if (projectFile.exists()) {
            int answer = messageBox(Msg.getString("ui.loadProjectFile"), YES | NO);
            if (answer == YES) {
                loadProject(projectFile);
            }
        }
    }

    void scanSkins() {
        // Both skin listeners are detached while the combo is emptied and refilled, so the
        // intermediate selections do not rebuild styles or load hints.
        skin.removeActionListener(skinActionListener);
        skin.removeActionListener(skinHintListener);
        Object selected = skin.getSelectedItem();
        skin.removeAllItems();
        fillCombo(skin, Config.getConfig().skinsDir, new DirectoryFilter());
        // If the old skin is no longer listed, setSelectedItem leaves the selection the refill
        // produced, which then differs from the old one.
        skin.setSelectedItem(selected);
        skin.addActionListener(skinActionListener);
        skin.addActionListener(skinHintListener);
        Object newSelected = skin.getSelectedItem();
        if (newSelected != null && !newSelected.equals(selected)) {
            //Re-select so the skin listeners run for the changed selection
            skin.setSelectedItem(skin.getSelectedItem());
        }
    }

    public void setExitOnClose(boolean exitOnClose) {
        this.exitOnClose = exitOnClose;
    }

    private void setPreviewImage() {
        String skin = (String) this.skin.getSelectedItem();
        String style = (String) this.style.getSelectedItem();
        // Without a skin or a style there is nothing to show.
        if (skin == null || style == null) {
            return;
        }
        // First choice is a picture named after the style's IO.baseName plus .jpg in the skin's
        // styles folder, then the skin's own preview.jpg, then a text saying none is available.
        File f = new File(Config.getConfig().skinsDir, skin + "/styles/" + IO.baseName(style) + ".jpg");
        if (!f.exists()) {
            f = new File(Config.getConfig().skinsDir, skin + "/preview.jpg");
        }
        if (f.exists()) {
            previewSkinFrame.setImage(f);
        } else {
            previewSkinFrame.setText(Msg.getString("ui.noPreviewAvailable"));
        }
    }

    public void setSkinUI(ControlPanel ui) {
        // The previous skin panel is removed before the new one is installed, so at most one sits
        // in appearancePanel.
        if (skinUI != null) {
            appearancePanel.remove(skinUI);
        }
        skinUI = ui;
        if (ui != null) {
            appearancePanel.add(ui);
            // The new panel takes values from the engine's variables, then all of its values are
            // copied into the table, so variables it defines appear there.
            PropertyBinder.syncUI(engine.getUserVariables(), ui);
            userVariablesTable.putAll(PropertyBinder.getProperties(ui));
        }
        // The appearance tab is removed and, only with a panel, re-inserted at index 1 with the
        // skin name as title; setSkinUI(null) therefore hides the tab.
        tabbedPanel.remove(appearancePanel);
        if (ui != null) {
            tabbedPanel.add(appearancePanel, skin.getSelectedItem(), 1);
        }
    }

    /**
     * Relabels the window title, menus and tabs and the preferences in the current language.
     */
    public void setTexts() {
        setTitle(Msg.getString("ui.windowTitle"));
        jMenuFile.setText(Msg.getString("ui.fileMenu"));
        jMenuPresets.setText(Msg.getString("ui.presetsMenu"));
        jMenuTools.setText(Msg.getString("ui.toolsMenu"));
        jMenuHelp.setText(Msg.getString("ui.helpMenu"));
        // Tabs are found by component, so the titles stay right after the appearance tab is
        // inserted at index 1.
        tabbedPanel.setTitleAt(tabbedPanel.indexOfComponent(mainPanel), Msg.getString("ui.mainPanel"));
        tabbedPanel.setTitleAt(tabbedPanel.indexOfComponent(editPanel), Msg.getString("ui.editPanel"));
        tabbedPanel.setTitleAt(tabbedPanel.indexOfComponent(publishPanel), Msg.getString("ui.publishPanel"));
        tabbedPanel.setTitleAt(tabbedPanel.indexOfComponent(advancedPanel), Msg.getString("ui.advancedPanel"));
        // The preferences panel relabels its own texts.
        prefsPanel.setTexts();
    }

    /**
     * Shows a dialog centred on this window.
     */
    public void show(JDialog dialog) {
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Runs on each skin change: the old skin panel is dropped, the style list rebuilt for the new
     * skin, the preview refreshed if open, the engine given the new skin, an onload script run,
     * and the panels resynced.
     */
    void skin_actionPerformed(ActionEvent e) {
        setSkinUI(null);
        Object selected = style.getSelectedItem();
        style.removeAllItems();
        fillCombo(style, new File(Config.getConfig().skinsDir, skin.getSelectedItem() + "/styles"), new StyleFileFilter()); //create styles
        style.setSelectedItem(selected);
        // When the previous style is not in the new list, the selection does not move to it; if
        // nothing is selected at that point, index 0 is chosen. A skin with no styles leaves the
        // combo empty.
        if (style.getSelectedIndex() == -1 && style.getItemCount() > 0) {
            style.setSelectedIndex(0);
        }
        if (previewSkinFrame.isVisible()) {
            // The preview is updated only while its frame is visible.
            setPreviewImage();
        }
        engine.setSkin(skin.getSelectedItem().toString());

        // An onload.bsh script in the skin folder runs on a new thread, so the event thread is not
        // held; the panel resync below may run before the script finishes.
        File onLoadScript = new File(Config.getConfig().skinsDir, engine.getSkin() + "/onload.bsh");
        if (onLoadScript.exists()) {
            new Thread() {

                public void run() {
                    executeScript(onLoadScript);
                }
            }.start();
        }

        if (generalUI != null) {
            PropertyBinder.syncUI(engine.getUserVariables(), generalUI);
        }
        if (skinUI != null) {
            PropertyBinder.syncUI(engine.getUserVariables(), skinUI);
        }
    }

    void skin_mouseEntered(MouseEvent e) {
        // Each hover over the skin combo rescans the skins directory, so skins added while the
        // program runs appear.
        scanSkins();
    }

    void smartUploadButton_actionPerformed(ActionEvent e) {
        doUploadAlbum(false);
    }

    void tabbedPanel_stateChanged(ChangeEvent e) {
        // Interrupts the edit panel's imageCacheUpdater on every tab change, whichever tab was
        // left.
        editPanel.imageCacheUpdater.interrupt();
        // Leaving appearance sends panel values to the table; leaving advanced sends table values
        // to the panels. currentPanel then moves to the new tab.
        if (currentPanel == appearancePanel) {
            appearancePanelLeft(null);
        } else if (currentPanel == advancedPanel) {
            advancedPanelLeft();
        }
        currentPanel = tabbedPanel.getSelectedComponent();
    }

    /**
     * Connects with the same steps as an upload, but on the event thread, then closes again; only
     * the status bar reports the outcome.
     */
    void testConnectionButton_actionPerformed(ActionEvent e) {
        try {
            statusBar.setText(Msg.getString("ui.connectingToServer") + ftpServer.getText() + "...");
            statusBar.repaint();
            // A non-numeric port throws, and its message ends up in the status bar.
            ftpBean.setPort(Integer.parseInt(ftpPort.getText()));
            ftpBean.setPassiveModeTransfer(passiveMode.isSelected());
            ftpBean.ftpConnect(ftpServer.getText(),
              ftpUser.getText(),
              new String(ftpPassword.getPassword()));
            if (remoteDirectory.getText().length() > 0) {
                try {
                    ftpBean.setDirectory(remoteDirectory.getText());
                } catch (FtpException ex) {
                    // On YES the remote directory is created but not entered; the connection
                    // closes right after.
                    int answer = messageBox(MessageFormat.format(Msg.getString("ui.remoteDirectoryWarning"), remoteDirectory.getText()), YES | NO);
                    if (answer == YES) {
                        ftpBean.makeDirectory(remoteDirectory.getText());
                    }
                }
            }
            statusBar.setText(Msg.getString("ui.connectedOk"));
        } catch (Exception ex) {
            statusBar.setText(ex.getMessage());
        } finally {
            try {
                ftpBean.close();
            } catch (Exception ex) {
            }
        }
    }

    void uploadAll_actionPerformed(ActionEvent e) {
        doUploadAlbum(true);
    }

    void viewAlbumButton_actionPerformed(ActionEvent e) {
        try {
            // The album directory is the image directory in same-directory mode, otherwise the
            // output directory.
            File dir = new File(sameDirectory.isSelected()
              ? directory.getText()
              : outputDirectory.getText());

            /* Support for absolute paths (with "same directory" the album is the image directory): */
            if (!dir.isAbsolute() && !sameDirectory.isSelected()) {
                dir = new File(directory.getText(), outputDirectory.getText());
            }
            // The index file is the page name plus extension; index and .html give index.html
            // inside the album directory.
            File indexFile = new File(dir, indexPageName.getText() + pageExtension.getText());
            BrowserLauncher.openLocal(indexFile);
        } catch (IOException ex) {
            // A failure to open the page only shows in the status bar.
            statusBar.setText(ex.getMessage());
        }
    }

    /**
     * Makes a component blink by toggling its visibility on its own thread.
     */
    static class BlinkerThread extends Thread {

        Component comp;
        int nblinks;
        private final JAlbumFrame owner;

        public BlinkerThread(
          JAlbumFrame owner,
          Component comp) {
            // Three blinks by default.
            this(owner, comp, 3);
        }

        public BlinkerThread(
          JAlbumFrame owner,
          Component comp,
          int nblinks) {
            super("ReminderAnimatorThread");
            this.owner = owner;
            this.comp = comp;
            this.nblinks = nblinks;
        }

        public void run() {
            // The starting visibility is remembered so the component ends in that state, and is
            // put back in it on interrupt.
            boolean visible = comp.isVisible();
            try {
                // Each blink flips visibility for 250 ms and restores it for 250 ms, so the
                // default three blinks take 1.5 s.
                for (int i = 0; i < nblinks; i++) {
                    comp.setVisible(!visible);
                    Thread.sleep(250);
                    comp.setVisible(visible);
                    Thread.sleep(250);
                }
            } catch (InterruptedException ex) {
                comp.setVisible(visible);
            }
        }
    }

}
