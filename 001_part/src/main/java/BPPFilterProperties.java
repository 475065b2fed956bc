import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.jalbum.JAFilter;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Colors;

/**
 * The raw settings of one filter read from a frame file, plus the filter built from them. A value
 * equal to one of the $style keywords is not set when the filter is created. Instead it is filled
 * for each image from the album's style sheet.
 */
public class BPPFilterProperties extends Properties {
        private static final String KEY_FILTER_CLASS = "class";
        /**
         * Keyword for indicating the need for a background file attribute taken from
         * the album.
         */
        public static final String STYLE_BACKGROUND_FILE = "$styleBackgroundFile";
        /**
         * Keyword for indicating the need for a background color attribute taken from
         * the album.
         */
        private static final String STYLE_BACKGROUND_COLOR = "$styleBackgroundColor";
        /**
         * Keyword for indicating the need for a background color attribute taken from
         * the album.
         */
        private static final String STYLE_NEGATIVE_BACKGROUND_COLOR = "$styleNegativeBackgroundColor";
        /**
         * Keyword for indicating the need for a foreground color attribute taken from
         * the album.
         */
        private static final String STYLE_FOREGROUND_COLOR = "$styleForegroundColor";
        /**
         * Keyword for indicating the need for a foreground color attribute taken from
         * the album.
         */
        private static final String STYLE_NEGATIVE_FOREGROUND_COLOR = "$styleNegativeForegroundColor";
        /** The filter attribute for a background image file. */
        public static final String FILTER_BACKGROUND_FILE_ATTRIBUTE_NAME = "bgFile";

        private JAFilter filter = null;
        /** The collection of the dynamic filter properties. */
        private Properties dynamicProps = null;
        /** The collection of the old filter property values. */
        private Properties oldPropValues = null;
        /** The filter name and key into the property collection of Frame Filters. */
        private String name;
        // Some values defined in the dynamic resources
        /** The background image taken from the album. */
        private String backgroundFile = null;
        /** The background color taken from the album. */
        private String backgroundColor = null;
        /** The foreground color taken from the album. */
        private String foregroundColor = null;

        /**
         * Create a new filter properties object with the given filter name.
         * 
         * @param filterName The name of the filter.
         */
        public BPPFilterProperties(String filterName) {
            super();
            name = filterName;
        }

        public String getName() {
            return name;
        }

        public JAFilter createFilter() throws ClassNotFoundException,
                IllegalAccessException, InstantiationException, BeanBinderException {
            // The instance is built only once. Later calls return the same object even if the
            // properties have changed since.
            if (filter != null) {
                return filter;
            }
            String className = getProperty(KEY_FILTER_CLASS);
            if (className == null || className.trim().equals("")) {
                // No filter class is defined
                return null;
            }
            // Loaded through this class's class loader and created with its no-argument
            // constructor.
            filter = (JAFilter) getClass().getClassLoader().loadClass(className)
                    .newInstance();
            Iterator iter = entrySet().iterator();
            Properties normalProps = new Properties();

            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Check which attributes that are to be filled at runtime
                if (entry.getValue() == null
                        || entry.getKey().equals(KEY_FILTER_CLASS)) {
                    continue;
                } else if (entry.getValue().equals(BPPFilterProperties.STYLE_BACKGROUND_FILE)
                        || entry.getValue().equals(STYLE_BACKGROUND_COLOR)
                        || entry.getValue().equals(STYLE_FOREGROUND_COLOR)
                        || entry.getValue().equals(STYLE_NEGATIVE_BACKGROUND_COLOR)
                        || entry.getValue().equals(STYLE_NEGATIVE_FOREGROUND_COLOR)) {
                    // Both maps are created together, so oldPropValues is non-null whenever
                    // dynamicProps is. applyDynamicAttributes relies on this.
                    if (dynamicProps == null) {
                        dynamicProps = new Properties();
                        oldPropValues = new Properties();
                    }
                    // Indicate that this attribute is dynamic
                    dynamicProps.put(entry.getKey(), entry.getValue());
                } else {
                    normalProps.put(entry.getKey(), entry.getValue());
                }
            }
            // Only static values are bound here. Dynamic ones wait for applyDynamicAttributes.
            BeanBinder.setProperties(filter, normalProps);
            return filter;
        }

        public JAFilter getFilter() {
            return filter;
        }

        /**
         * Called before each image so values that are not looked up again end up null rather than
         * stale.
         */
        public void resetDynamicAttributes() {
            backgroundColor = null;
            backgroundFile = null;
            foregroundColor = null;
        }

        public void applyDynamicAttributes() throws BeanBinderException {
            if (dynamicProps == null) {
                return;
            }
            Properties toApply = new Properties();
            Iterator iter = dynamicProps.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String newValue = null;
                if (entry.getValue().equals(STYLE_BACKGROUND_COLOR)) {
                    newValue = backgroundColor;
                } else if (entry.getValue().equals(STYLE_NEGATIVE_BACKGROUND_COLOR) && backgroundColor != null) {
                    Color c = Colors.getHTMLColor(backgroundColor);
                    // Each channel is inverted to 255 minus its value, e.g. rgb(16,32,200) becomes
                    // "#efdf37" and white becomes "#000000".
                    newValue = "#" + negateChannel(c.getRed()) + negateChannel(c.getGreen())
                            + negateChannel(c.getBlue());
                } else if (entry.getValue().equals(STYLE_BACKGROUND_FILE)) {
                    newValue = backgroundFile;
                } else if (entry.getValue().equals(STYLE_FOREGROUND_COLOR)) {
                    newValue = foregroundColor;
                } else if (entry.getValue().equals(STYLE_NEGATIVE_FOREGROUND_COLOR) && foregroundColor != null) {
                    Color c = Colors.getHTMLColor(foregroundColor);
                    newValue = "#" + negateChannel(c.getRed()) + negateChannel(c.getGreen())
                            + negateChannel(c.getBlue());
                }
                // Only changed values are bound, so a filter keeps its settings across images that
                // share the same style, and BeanBinder runs only when something differs.
                if (newValue != null && (!oldPropValues.containsKey(entry.getKey())
                        || !oldPropValues.get(entry.getKey()).equals(newValue))) {
                    // Prepare for actual injection. This way we don't change the
                    // objects setting every time.
                    toApply.put(entry.getKey(), newValue);
                }
            }
            if (!toApply.isEmpty()) {
                // Inject the new settings if something has changed
                BeanBinder.setProperties(filter, toApply);
                // Records what was bound so the next image compares against it.
                oldPropValues.putAll(toApply);
            }
        }

        /**
         * For 0..255 input, returns the inverted channel as two lowercase hex digits, padding with
         * a leading zero, e.g. 250 gives "05".
         */
        private String negateChannel(int colorChannel) {
            String value = Integer.toHexString(255 - colorChannel);
            if (value.length() == 2) {
                return value;
            }
            return "0" + value;
        }

        public void setBackgroundFile(String backgroundFile) {
            this.backgroundFile = backgroundFile;
        }

        public void setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setForegroundColor(String foregroundColor) {
            this.foregroundColor = foregroundColor;
        }

        /**
         * Check if normal or negative background color settings are present.
         */
        public boolean needStyleSheetBackgroundColor() {
            return needStyleSheetDynamicValue(STYLE_BACKGROUND_COLOR)
                    || needStyleSheetDynamicValue(STYLE_NEGATIVE_BACKGROUND_COLOR);
        }

        /**
         * Check if the background file setting is present in the filter properties.
         */
        public boolean needStyleSheetBackgroundFile() {
            return needStyleSheetDynamicValue(STYLE_BACKGROUND_FILE);
        }

        /**
         * Check if normal or negative foreground color settings are present.
         */
        public boolean needStyleSheetForegroundColor() {
            return needStyleSheetDynamicValue(STYLE_FOREGROUND_COLOR)
                    || needStyleSheetDynamicValue(STYLE_NEGATIVE_FOREGROUND_COLOR);
        }

        /**
         * Check if any of the filter properties is equal to the specified value.
         */
        private boolean needStyleSheetDynamicValue(String value) {
            // Before createFilter has found a keyword value, nothing counts as dynamic.
            if (dynamicProps == null) {
                return false;
            }
            Iterator iter = dynamicProps.values().iterator();
            while (iter.hasNext()) {
                String v = (String) iter.next();
                if (v != null && v.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }
