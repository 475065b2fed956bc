import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.JAFilter;
import se.dradedex.jalbum.ModifiesSize;
import se.dradedex.util.BeanBinderException;

/**
 * A named chain of filters applied in the order they were added, each taking the previous one's
 * result. Before each filter runs, its style-sheet values are looked up again for the folder of
 * the current image.
 */
public class BPPFilterGroup extends BPPStyleSheet implements JAFilter, ModifiesSize {
        private List filterProperties = new LinkedList();
        private String name;
        private int applyLevel;

        public BPPFilterGroup(AlbumBean engine, String name, int applyLevel) {
            super(engine);
            this.name = name;
            this.applyLevel = applyLevel;
        }

        private File getCurrentFile(Map settings) {
            File[] files = (File[]) settings.get("files");
            if (files == null) {
                // Settings don't contain the necessary info. Use default values.
                return null;
            }
            // "imageNum" is one-based, so image 1 reads files[0]. It must be present whenever
            // "files" is.
            int fileIndex = ((Integer) settings.get("imageNum")).intValue() - 1;
            return files[fileIndex];
        }

        private void prepareFilter(BPPFilterProperties filterProps, File currentFolder) {
            // Cleared first so that a lookup which fails or is skipped below leaves its value
            // unset rather than the previous image's.
            filterProps.resetDynamicAttributes();
            // Inject the dynamic properties if necessary
            if (filterProps.needStyleSheetBackgroundFile()) {
                try {
                    File sourceFile = extractStyleSheetBackgroundImage(currentFolder);
                    // An empty string, not null, is stored when no existing file is found.
                    filterProps.setBackgroundFile(sourceFile != null
                            && sourceFile.exists() ? sourceFile.getAbsolutePath() : "");
                } catch (IOException ex) {
                    log("Error extracting the dynamic background file for the filter!", ex);
                }
            }
            if (filterProps.needStyleSheetBackgroundColor()) {
                try {
                    String bg = extractStyleSheetBackgroundColor(currentFolder, applyLevel);
                    // Falls back to white when the style sheet gives no color. The negative
                    // background variant is computed from this value too.
                    filterProps.setBackgroundColor(!isEmptyString(bg) ? bg : "white");
                } catch (IOException ex) {
                    log("Error extracting the dynamic background color for the filter!",
                            ex);
                }
            }
            if (filterProps.needStyleSheetForegroundColor()) {
                try {
                    String fg = extractStyleSheetForegroundColor(currentFolder);
                    filterProps.setForegroundColor(!isEmptyString(fg) ? fg : "black");
                } catch (IOException ex) {
                    log("Error extracting the dynamic foreground color for the filter!",
                            ex);
                }
            }
            // Runs even when a lookup above failed. Values that were not set are then left as the
            // filter has them.
            try {
                filterProps.applyDynamicAttributes();
            } catch (BeanBinderException ex) {
                log("Error applying the dynamic attributes to the filter!", ex);
            }
        }

        /**
         * Extract the background image defined in the stylesheet.
         * 
         * @return The background image file or <code>null</code> if none can be
         *         found.
         */
        private File extractStyleSheetBackgroundImage(File currentFolder) throws IOException {
            File bgImage = null;
            if (currentFolder != null) {
                // Check if this image is a normal slide image or a movie slide
                switch (applyLevel) {
                    case BPPFrameHandler.APPLY_LEVEL_SLIDE: {
                        // Apply the settings on the normal slide image
                        bgImage = getBackgroundImageFile("slideBackgroundImage",
                                currentFolder);
                        break;
                    }
                    case BPPFrameHandler.APPLY_LEVEL_MOVIE_SLIDE: {
                        // Apply the settings on the movie slide image
                        bgImage = getBackgroundImageFile("slideBackgroundImage",
                                currentFolder);
                        break;
                    }
                }
                // Fetch the background image of the folder or use the existing image. 
                if (bgImage == null) {
                    bgImage = getBackgroundImageFile("indexBackgroundImage",
                            currentFolder);
                }
                if (bgImage != null) {
                    return bgImage;
                }
            }
            // Get the default background for the given level
            return extractStyleSheetBackgroundImage(currentFolder, applyLevel);
        }

        public void addFilter(BPPFilterProperties props) throws Exception {
            // createFilter builds and configures the instance, so getFilter() is non-null for
            // every entry kept in the list. Entries without a filter class are left out.
            if (props.createFilter() == null) {
                log("No filter class defined for '" + props.getName() + "'!");
                return;
            }
            filterProperties.add(props);
        }

        public BufferedImage filter(BufferedImage source, Map settings) {
            Iterator iter = filterProperties.iterator();
            BufferedImage bufferedImage = source;
            // Get the link to the current master image
            File masterImage = getCurrentFile(settings);
            while (iter.hasNext()) {
                BPPFilterProperties props = (BPPFilterProperties) iter.next();
                // Inject the dynamic properties if necessary
                prepareFilter(props,
                        masterImage != null ? masterImage.getParentFile() : null);
                bufferedImage = props.getFilter().filter(bufferedImage, settings);
            }
            return bufferedImage;
        }

        public Dimension getModifiedSize(Dimension d, Map settings) {
            Iterator iter = filterProperties.iterator();
            Dimension newSize = d;
            // Get the link to the current master image
            File masterImage = getCurrentFile(settings);
            while (iter.hasNext()) {
                BPPFilterProperties props = (BPPFilterProperties) iter.next();
                // Only size-changing filters are prepared and consulted. The others leave the size
                // as it stands at this point.
                if (props.getFilter() instanceof ModifiesSize) {
                    // Inject the dynamic properties if necessary
                    prepareFilter(props, masterImage != null ? masterImage.getParentFile()
                            : null);
                    newSize = ((ModifiesSize) props.getFilter()).getModifiedSize(newSize,
                            settings);
                }
            }
            return newSize;
        }

        public String getDescription() {
            return "Filter Group";
        }

        public String getName() {
            return name;
        }
    }
