import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.JAFilter;
import se.dradedex.jalbum.ModifiesSize;

/**
 * Delegating filter that applies the configured frame filter group to an image.
 * 
 */
public class BPPFrameHandler extends Common implements JAFilter,
        ModifiesSize {
    /**
     * Constants defining the application level. Each group of filters have their
     * individual application level. These are used to select the correct parameters
     * in the album config file.
     */
    /**
     * Application level on all images shown in a slide, excluding movie slides. The
     * dimensions are expected to be the same as the resulting output image.
     */
    public static final int APPLY_LEVEL_SLIDE = 2;
    /**
     * Application level on all images shown in a thumbnail. The dimensions are
     * expected to be the that of a standard thumbnail.
     */
    public static final int APPLY_LEVEL_THUMBNAIL = 3;
    /**
     * Application level on the image used for preparing the folder thumbnails. The
     * dimensions are expected to be the that of a standard thumbnail which is used
     * for the folder thumbnail compositing.
     */
    public static final int APPLY_LEVEL_FOLDER = 4;
    /**
     * Application level on all movie slides. The dimensions are expected to be the
     * same as the resulting output image.
     */
    public static final int APPLY_LEVEL_MOVIE_SLIDE = 5;

    /** The key prefix of filter properties. */
    private static final String KEY_PREFIX = "filter";
    /**
     * Present and applied configuration files specifying the filter chain to apply.
     * The keys are the frame type names.
     */
    private Map filterGroupMap = new HashMap();
    /** The application level of the filters, one of the APPLY_LEVEL_* constants. */
    private int applyLevel = -1;
    /** The ratio to apply on the values in the filter properties. */
    private int applyRatio = 100;
    /** The directory where the style configurations are stored. */
    private File configDir;

    /**
     * Create a new JAlbum Filter Handler. This filter can handle all filter
     * configuration types and applies them to the images as intended.
     * 
     * @param engine The JAlbum parent.
     * @param applyLevel The application level indicating which group of filters this
     *            should handle. See the APPLY_LEVEL_* constants.
     */
    public BPPFrameHandler(AlbumBean engine, int applyLevel) {
        this(engine, applyLevel, null);
    }

    /**
     * A null configDir selects the "frames" folder under the skin directory. The folder must
     * exist, and the level must be one of the APPLY_LEVEL_* constants.
     */
    private BPPFrameHandler(AlbumBean engine, int applyLevel, File configDir) {
        super(engine);
        if (configDir == null) {
            configDir = new File(skinDirectory, "/frames/");
        }
        if (!configDir.isDirectory()) {
            throw new IllegalArgumentException(
                    "The 'configDir' parameter must be a directory!");
        }
        if (applyLevel != APPLY_LEVEL_FOLDER && applyLevel != APPLY_LEVEL_SLIDE
                && applyLevel != APPLY_LEVEL_THUMBNAIL
                && applyLevel != APPLY_LEVEL_MOVIE_SLIDE) {
            throw new IllegalArgumentException(
                    "The 'applyLevel' parameter is not valid!");
        }
        this.configDir = configDir;
        this.applyLevel = applyLevel;
        // The ratio is read once, from the root image folder, and applies to every image. The
        // frame type, by contrast, is looked up per folder in fetchFiltersToApply.
        switch (this.applyLevel) {
            case APPLY_LEVEL_SLIDE: {
                applyRatio = getSlideFrameRatio(rootImageDirectory);
                break;
            }
            case APPLY_LEVEL_THUMBNAIL: {
                applyRatio = getSlideThumbnailFrameRatio(rootImageDirectory);
                break;
            }
            case APPLY_LEVEL_FOLDER: {
                applyRatio = getFolderThumbnailFrameRatio(rootImageDirectory);
                break;
            }
            case APPLY_LEVEL_MOVIE_SLIDE: {
                applyRatio = getMovieSlideFrameRatio(rootImageDirectory);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "The 'applyLevel' parameter is not valid!");
            }
        }
    }

    /**
     * Forwards the refresh to every cached group. Cached groups are not re-read from their files.
     */
    public void updateVars() {
        super.updateVars();
        // Inform the style sheets that something has changed
        Iterator iter = filterGroupMap.values().iterator();
        while (iter.hasNext()) {
            BPPFilterGroup filterGroup = (BPPFilterGroup) iter.next();
            filterGroup.updateVars();
        }
    }

    private void processFilterGroup(File configFile) throws Exception {
        // The group name is the file name up to the first ".xbp", matched in any case, e.g.
        // "Shadow.XBP" gives "Shadow". The name must contain ".xbp".
        String name = configFile.getName().substring(0,
                configFile.getName().toLowerCase().indexOf(".xbp"));
        BPPFilterGroup filterGroup = new BPPFilterGroup(engine, name, applyLevel);
        // A missing file still yields an empty group, which is cached. The file is then not looked
        // for again, and images pass through that group unchanged.
        if (configFile.exists()) {
            List propList = buildPropertiesList(configFile);
            Iterator iter = propList.iterator();
            while (iter.hasNext()) {
                BPPFilterProperties props = (BPPFilterProperties) iter.next();
                filterGroup.addFilter(props);
            }
        }
        // Stored under the same name that fetchFiltersToApply used to build the file name.
        filterGroupMap.put(name, filterGroup);
    }

    /**
     * Build a list of filter properties from the specified filter file.
     * 
     * @param filterList The xbp file to read.
     * @return The property list.
     * @throws IOException If any IO errors occur during the reading of the file
     */
    private List buildPropertiesList(File filterList) throws IOException {
        // Each line has the form "filterN.attribute=value". Lines are grouped into one properties
        // object per lowercased prefix before the first dot, so "Filter1.width" and
        // "filter1.color" configure the same filter. The list keeps first-seen order, which is the
        // order the filters run in.
        BufferedReader reader = new BufferedReader(new FileReader(filterList));
        try {
            List propMapList = new LinkedList();
            String filterName = null;
            while (reader.ready()) {
                BPPFilterProperties props = null;
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                int i = line.indexOf('=');
                if (i <= 0 || i == line.length() - 1) {
                    continue; // There is no key or or no value
                }
                String key = line.substring(0, i);
                String value = line.substring(i + 1);
                // The key must start with "filter", in any case. Other keys are ignored.
                if (key.toLowerCase().indexOf(KEY_PREFIX) != 0) {
                    continue; // This property is for another filter
                }
                int j = key.indexOf('.');
                if (j <= KEY_PREFIX.length() || j == key.length() - 1) {
                    continue; // There is no key
                }
                filterName = key.substring(0, j).toLowerCase();
                // A linear search, so filters keep the order in which their prefix first appeared.
                for (int k = 0; k < propMapList.size(); k++) {
                    if (((BPPFilterProperties) propMapList.get(k)).getName()
                            .equals(filterName)) {
                        props = (BPPFilterProperties) propMapList.get(k);
                        break;
                    }
                }
                if (props == null) {
                    props = new BPPFilterProperties(filterName);
                    propMapList.add(props);
                }
                key = key.substring(j + 1);
                // A repeated key overwrites the earlier value. The attribute name keeps its case,
                // and the value is trimmed after it is transformed.
                props.put(key, transformValue(key, value).trim());
            }
            return propMapList;
        } finally {
            reader.close();
        }
    }

    /**
     * Transform attributes where it is necessary for the correct availability of the
     * resources.
     * 
     * @param key The key to transform
     * @param value The transformed value or the unmodified value.
     * @return the adapted value.
     */
    private String transformValue(String key, String value) {
        if (key.equalsIgnoreCase(BPPFilterProperties.FILTER_BACKGROUND_FILE_ATTRIBUTE_NAME)) {
            // Check if this is a special background file specification
            if (!value
                    .equalsIgnoreCase(BPPFilterProperties.STYLE_BACKGROUND_FILE)) {
                // The $styleBackgroundFile keyword passes through unchanged so that createFilter
                // can recognise it as dynamic. Other values are resolved against the frames
                // folder.
                return new File(configDir, value).getAbsolutePath();
            }
        } else if (key.equalsIgnoreCase("src")) {
            // If the source is relative, calculate the absolute path
            File src = new File(configDir, value);
            try {
                // Relative sources are resolved against the frames folder and handed on as a
                // "file:" URL. The absolute path is used if no URL can be formed.
                return src.toURL().toString();
            } catch (MalformedURLException e) {
                return src.getAbsolutePath();
            }
        } else if (applyRatio != 100
                && (key.toLowerCase().indexOf("width") != -1
                        || key.toLowerCase().indexOf("height") != -1
                        || key.toLowerCase().indexOf("thick") != -1
                        || key.toLowerCase().indexOf("margin") != -1
                        || key.indexOf("X") != -1 || key.indexOf("Y") != -1)) {
            // Each comma-separated token is scaled by the ratio and truncated toward zero. At
            // ratio 50, "10,3,1" becomes "5,1,1". A non-numeric token is dropped but its comma
            // stays, so "a,4" becomes ",2". Negative numbers are not recognised as numbers and are
            // dropped.
            StringTokenizer t = new StringTokenizer(value, ",");
            String newValue = "";
            while (t.hasMoreTokens()) {
                String dimension = t.nextToken().trim();
                if (isNumber(dimension)) {
                    double v = Double.parseDouble(dimension);
                    long finalValue = (long) (v * applyRatio / 100);
                    // Keeps a nonzero value from scaling away to nothing by using its truncated
                    // unscaled value instead. At ratio 10, 1.5 gives 0 and falls back to 1.
                    if (finalValue == 0 && v != 0) {
                        finalValue = (long) v;
                    }
                    newValue += String.valueOf(finalValue);
                }
                if (t.hasMoreTokens()) {
                    newValue += ",";
                }
            }
            return newValue;
        }
        // Nothing to transform
        return value;
    }

    /**
     * Check if the string is a valid number. Allows the string to contain decimals.
     * 
     * @param value The string to check
     * @return <code>true</code> If the string is a valid number.
     */
    private boolean isNumber(String value) {
        // Only digits and dots are accepted, so signs and exponents are not treated as numbers.
        if (isEmptyString(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!Character.isDigit(c) && !(c == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the current master image being processed.
     * 
     * @param settings The JAlbum image settings describing the current option.
     * @return The current master image or <code>null</code> if not known.
     */
    private File getCurrentFile(Map settings) {
        File[] files = (File[]) settings.get("files");
        if (files == null) {
            // Settings don't contain the necessary info. Use default values.
            return null;
        }
        // "imageNum" is one-based and must be present whenever "files" is.
        int fileIndex = ((Integer) settings.get("imageNum")).intValue() - 1;
        return files[fileIndex];
    }

    /**
     * Fetch a BPPFilterGroup object that contains all the filters to apply on this
     * image. If the filter group is not cached, it will be created. The result is
     * <code>null</code> if the filter group could not be created.
     * 
     * @param settings Used to identify the correct filter list and style settings.
     * @return The filter group based on the input.
     */
    private BPPFilterGroup fetchFiltersToApply(Map settings) {
        // When the settings carry no file list, the frame type is read with a null folder.
        File currentFile = getCurrentFile(settings);
        String key = "";
        switch (applyLevel) {
            case APPLY_LEVEL_SLIDE: {
                key = getSlideFrameType(currentFile != null ? currentFile
                        .getParentFile() : null);
                break;
            }
            case APPLY_LEVEL_THUMBNAIL: {
                key = getSlideThumbnailFrameType(currentFile != null ? currentFile
                        .getParentFile()
                        : null);
                break;
            }
            case APPLY_LEVEL_FOLDER: {
                key = getFolderThumbnailFrameType(currentFile != null ? currentFile
                        .getParentFile()
                        : null);
                break;
            }
            case APPLY_LEVEL_MOVIE_SLIDE: {
                key = getMovieSlideFrameType(currentFile != null ? currentFile
                        .getParentFile() : null);
                break;
            }
        }
        // Groups are cached by frame type name. If loading throws, the error is logged, nothing is
        // cached, null is returned, and the load is tried again on the next image.
        if (!filterGroupMap.containsKey(key)) {
            // Read the filter group, including stylesheet variables.
            File propertyFile = new File(configDir, key + ".xbp");
            try {
                processFilterGroup(propertyFile);
            } catch (Exception e) {
                log(e);
            }
        }
        return (BPPFilterGroup) filterGroupMap.get(key);
    }

    /*
     * Read the name of the current frame type as set by the slideFrameType variable.
     * This variable can be set by the album itself or by the main stylesheet through
     * the indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The frame type name to use.
     */
    private String getSlideFrameType(File currentFolder) {
        return readUserVariableAsString("slideFrameType", currentFolder, "shadow");
    }

    /*
     * Read the frame ratio by the slideFrameRatio variable. This variable can be set
     * by the album itself or by the main stylesheet through the indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The frame ratio to use.
     */
    private int getSlideFrameRatio(File currentFolder) {
        // A percentage. At 100, sizes from the frame file are used unchanged.
        return readUserVariableAsInteger("slideFrameRatio", currentFolder, 100);
    }

    /*
     * Read the name of the current movie frame type as set by the movieSlideFrameType
     * variable. This variable can be set by the album itself or by the main
     * stylesheet through the indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The movie frame type name to use.
     */
    private String getMovieSlideFrameType(File currentFolder) {
        return readUserVariableAsString("movieSlideFrameType", currentFolder,
                "shadow_full");
    }

    /*
     * Read the frame ratio by the movieSlideFrameRatio variable. This variable can be
     * set by the album itself or by the main stylesheet through the indexFilters
     * setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The frame ratio to use.
     */
    private int getMovieSlideFrameRatio(File currentFolder) {
        return readUserVariableAsInteger("movieSlideFrameRatio", currentFolder,
                100);
    }

    /**
     * Read the name of the current slide thumbnail frame type as set by the
     * thumbnailFrameType variable. This variable can be set by the album itself or by
     * the main stylesheet through the indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     *            not known.
     * @return The slide thumbnail frame type name to use.
     */
    private String getSlideThumbnailFrameType(File currentFolder) {
        return readUserVariableAsString("thumbnailFrameType", currentFolder, "frame");
    }

    /*
     * Read the frame ratio by the thumbnailFrameRatio variable. This variable
     * can be set by the album itself or by the main stylesheet through the
     * indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The frame ratio to use.
     */
    private int getSlideThumbnailFrameRatio(File currentFolder) {
        return readUserVariableAsInteger("thumbnailFrameRatio", currentFolder, 100);
    }

    /*
     * Read the name of the current folder thumbnail frame type as set by the
     * folderThumbnailFrameType variable. This variable can be set by the album itself
     * or by the main stylesheet through the indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The folder thumbnail frame type name to use.
     */
    private String getFolderThumbnailFrameType(File currentFolder) {
        return readUserVariableAsString("folderThumbnailFrameType", currentFolder,
                "frame");
    }

    /*
     * Read the frame ratio by the folderThumbnailFrameRatio variable. This variable
     * can be set by the album itself or by the main stylesheet through the
     * indexFilters setting.
     * 
     * @param currentFolder The folder currently processed or <code>null</code> if
     * not known.
     * @return The frame ratio to use.
     */
    private int getFolderThumbnailFrameRatio(File currentFolder) {
        return readUserVariableAsInteger("folderThumbnailFrameRatio", currentFolder,
                100);
    }

    public String getDescription() {
        return "BPP Frame Delegation Filter";
    }

    public String getName() {
        return "BPP Frame Filter";
    }

    public BufferedImage filter(BufferedImage source, Map settings) {
        BPPFilterGroup filterGroup = fetchFiltersToApply(settings);
        if (filterGroup == null) {
            // With no group the image passes through untouched.
            return source;
        }
        // Filter the supplied source with the generated filter chain
        return filterGroup.filter(source, settings);
    }

    public Dimension getModifiedSize(Dimension d, Map settings) {
        BPPFilterGroup filterGroup = fetchFiltersToApply(settings);
        if (filterGroup == null) {
            // With no group the size is left as it is.
            return d;
        }
        return filterGroup.getModifiedSize(d, settings);
    }
}
