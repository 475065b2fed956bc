/*
 * Builds the HTML fragments and generated images for an album index page: the breadcrumb path bar,
 * the page jump menu, the previous/up/next bar, folder and slide thumbnails, voice annotation
 * embeds and the index background. Many results are memoized in the map that getVariableContainer
 * returns for a directory, under "CacheKey_" keys, so each directory computes them once and later
 * index pages reuse them. The two thumbnail writers print a frame or action block to the given
 * PrintWriter and return a four-element array: link, truncated caption, voice annotation path and
 * a type tag. Every method reads inherited per-directory state such as imageDirectory,
 * outputDirectory, totalIndexes, indexNum and the neighbouring index page names.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumImage;
import se.dradedex.jalbum.JAFilter;
import se.dradedex.util.Dates;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

/*
 * A class with methods to help generate the index pages of the album.
 */
public class Index extends Common {

    /**
     * Holds no state of its own; every field used below comes from the superclass, which receives
     * the bean here.
     */
    public Index(AlbumBean gBean) {
        super(gBean);
    }

    /**************** Top Path Bar ****************/
    public String getIndexTopPathBar() {
        // The breadcrumb is cached per current folder, and the empty upDirs tells the recursion to
        // start at the current folder itself.
        Map cache = getVariableContainer(imageDirectory);
        String key = "CacheKey_IndexTopPathBar";
        if (!cache.containsKey(key))
            cache.put(key, getIndexTopPathBarImpl(imageDirectory, ""));
        return (String) cache.get(key);
    }

    /**
     * Recurses up to the top-level folder first, so crumbs come out root first; each level up adds
     * one "../". For a current folder b under top-level folder a, a gets href "../" plus index
     * page name plus extension, then the separator, then b, which links to firstIndexPage.
     */
    private String getIndexTopPathBarImpl(File dir, String upDirs) {
        StringBuffer path = new StringBuffer();
        String dirName = getDirectoryTitle(dir);
        int length = getMaximumFolderLengthOnTopPathBar();
        if (!isTopLevelFolder(dir)) {
            path.append(getIndexTopPathBarImpl(dir.getParentFile(), upDirs + "../"));
            // Non-breaking space, a right-pointing double angle quote, and another non-breaking
            // space between crumbs.
            path.append("&nbsp;&#xbb;&nbsp;");
        }
        path.append("<a class=\"path\" href=\"");

        // Ancestors link to their own first index page through the relative "../" chain. The
        // current folder links to firstIndexPage, so from page 3 of a folder its crumb leads back
        // to page one.
        if (upDirs.length() > 0) {
            path.append(upDirs);
            path.append(engine.getIndexPageName());
            path.append(engine.getPageExtension());
        } else
            path.append(firstIndexPage);
        path.append("\"");

        // A limit of zero or less disables truncation. With a limit of 10, "Summer holidays" shows
        // as "Summer hol..." and keeps the full, HTML-stripped title as a tooltip.
        if (length > 0 && dirName.length() > length) {
            path.append(" title=\"");
            path.append(clearHtmlCode(dirName));
            path.append("\"");
            dirName = dirName.substring(0, length) + "...";
        }
        path.append(">");
        path.append(dirName);
        path.append("</a>");

        return path.toString();
    }

    /******** VOICE ANNOTATION *************/
    private String getSlideVoiceAnnotationPath(File imageFile) {
        // Null means the image has no voice note; otherwise the path is the closeup directory name
        // joined to the note's file name only.
        File f = getOriginalVoiceAnnotationFile(imageFile);

        if (f == null)
            return null;
        return engine.getCloseupDirectory() + "/" + f.getName();
    }

    public String getFolderVoiceAnnotationConsole() {
        // The note path is relative to the current index page; null suppresses the embed entirely.
        String noteFile = getFolderVoiceAnnotationPath(imageDirectory);

        //check if a note exist for the directory - bail out if not
        if (noteFile == null)
            return null;

        // With showAudioConsole set, a visible console sized by getAudioConsoleSize is shown.
        // Otherwise a hidden zero-size embed is used, which still autostarts.
        if (isVariableValueEqual("showAudioConsole", imageDirectory, true)) {
            Dimension d = getAudioConsoleSize();
            return MessageFormat.format(
                    "<embed src=\"{0}\" width=\"{1}\" height=\"{2}\" controls=\"console\" autostart=\"true\"></embed>", noteFile, new Integer(d.width),
                    new Integer(d.height));
        } else // Just autoplay without displaying console
            return MessageFormat.format("<embed src=\"{0}\" hidden=\"true\" width=\"0\" height=\"0\" autostart=\"true\"></embed>", noteFile);
    }

    /**
     * Produces a note path relative to the current page's output folder, or null when the
     * directory has no note.
     */
    private String getFolderVoiceAnnotationPath(File dir) {
        String noteName = null;

        // check if the directory has a note - bail out if not
        File f = getOriginalVoiceAnnotationFile(dir);
        if (f == null)
            return null;

        // if the output directory is the same as the image directory there is no
        // problem, just create a normal relative path
        if (!outputDirectory.equals(imageDirectory))
            if (imageDirectory.equals(dir)) {
                // copy file to the output directory
                copyFile(f, outputDirectory);
                // Only the current folder's own note is copied into the output folder, and it is
                // then referenced by bare file name.
                noteName = f.getName();
            } else // create relative path of notes in subdirectories
                noteName = dir.getName() + "/" + f.getName();
        else
            // create normal relative path from $base to note file
            noteName = IO.relativePath(f, outputDirectory);

        // A subfolder's note is addressed as "subfolder/note", and nothing is copied for it.
        return noteName;
    }

    /**************** Index background ****************/
    public String getFolderBackgroundPath() {
        // A null result (no background) is cached too, because the check is containsKey rather
        // than a null test, so the lookup is not repeated.
        Map cache = getVariableContainer(imageDirectory);
        String key = "CacheKey_indexBackgroundImage";
        if (!cache.containsKey(key))
            cache.put(key, getFolderBackgroundPathImpl());
        return (String) cache.get(key);
    }

    private String getFolderBackgroundPathImpl() {
        String retVal = "";
        File imageFile = getBackgroundImageFile("indexBackgroundImage", imageDirectory);
        if (imageFile == null)
            return null;

        // check if the output directory is the same as the image directory
        // if so, there is no problem, just create a normal relative path name
        if (outputDirectory.equals(imageDirectory) && isInsideAlbum(imageFile))
            retVal = IO.relativePath(imageFile, new File(outputDirectory.getPath()));
        else {
            copyFile(imageFile, outputDirectory);
            retVal = imageFile.getName();
        }
        return retVal;
    }

    /**************** Text helper methods  ****************/
    private String getDirectoryInfoImpl(File dir, String sKey, String sDefault, boolean clearHtml) {
        // The option list is read from the parent folder's variables, because the caption or
        // tooltip belongs to the parent's index page. Tokens may be split by any of ",;|~", are
        // matched case-insensitively, and unknown tokens are ignored. For "Title|SlideCount" the
        // result is the title followed by something like "(12 slides)".
        String optionList = readUserVariableAsString(sKey, dir.getParentFile(), sDefault);
        StringTokenizer st = new StringTokenizer(optionList, ",;|~");
        String s = "";
        while (st.hasMoreTokens()) {
            String option = st.nextToken().trim().toLowerCase();

            if (option.equals("title")) {
                s = appendString(s, getDirectoryTitle(dir), clearHtml);
            } else if (option.equals("filename")) {
                s = appendString(s, dir.getName(), clearHtml);
            } else if (option.equals("date")) {
                s = appendString(s, getDirectoryDate(dir), clearHtml);
            } else if (option.equals("header")) {
                // The header is always taken in its HTML-stripped cached form, whatever clearHtml
                // is.
                String header = getHeaderContent(dir, true);
                s = appendString(s, header, clearHtml);
            } else if (option.equals("footer")) {
                String footer = getFooterContent(dir, true);
                s = appendString(s, footer, clearHtml);
            } else if (option.equals("slidecount")) {
                String slideCount = "(" + getDirectorySlideCount(dir) + " " + texts.getString("slides") + ")";
                s = appendString(s, slideCount, clearHtml);
            }
        }
        // When clearHtml is set, the joined text is stripped once more, so parts joined by
        // appendString are also covered.
        return clearHtml ? clearHtmlCode(s) : s;
    }

    private String getDirectoryDate(File dir) {
        // Uses the directory's last-modified time, not any image date, formatted with the engine's
        // date format.
        return Dates.format(Dates.toDate(dir.lastModified()), engine.getDateFormat());
    }

    private String getDirectoryTooltip(File dir) {
        // Cached per directory. By default it shows the title, header and slide count, stripped of
        // HTML because it ends up in an attribute.
        Map cache = getVariableContainer(dir);
        String key = "CacheKey_ThumbnailTooltip";
        if (!cache.containsKey(key))
            cache.put(key, getDirectoryInfoImpl(dir, "folderTooltipContent", "Title|Header|SlideCount", true));
        return (String) cache.get(key);
    }

    private String getDirectoryCaption(File dir) {
        // Not cached, and it keeps HTML, since the caption is rendered as page content.
        return getDirectoryInfoImpl(dir, "folderCaptionContent", "Title", false);
    }

    private String getThumbnailCaption(File f) {
        // Mirrors getDirectoryCaption for a single slide, with Title as the default content.
        return getThumbnailInfoImpl(f, "thumbnailCaptionContent", "Title", false);
    }

    public String getHeaderContent() {
        // A null directory makes the implementation read header.inc from imageDirectory.
        return getHeaderContent(null, false);
    }

    private String getHeaderContent(File dir, boolean clearHtml) {
        Map cache = getVariableContainer(dir);
        // The clearHtml flag is part of the key, so the raw and stripped headers are cached
        // separately, for example "CacheKey_folderHeadertrue".
        String key = "CacheKey_folderHeader" + clearHtml;
        if (!cache.containsKey(key))
            cache.put(key, getHeaderContentImpl(dir, clearHtml));
        return (String) cache.get(key);
    }

    private String getHeaderContentImpl(File dir, boolean clearHtml) {
        // start with reading the contents of any header file
        File f = new File(dir != null ? dir : imageDirectory, "header.inc");
        // Stays null when there is no header.inc, so only the folder metadata header is used.
        String iHead = null;
        if (f.exists())
            iHead = readTextFile(f);

        // add any header info found in the db
        String s = appendString(iHead, readFromFolderMetadata("folderHeader", dir), clearHtml);
        return clearHtml ? clearHtmlCode(s) : s;
    }

    // find a random image to use for the directory, preferring images over movie thumbnails
    private File getRandomImageFile(File dir) {
        // An empty folder gives r = 0 and both loops are skipped, so null is returned. For 5
        // entries with r = 3, the scan order is 3, 4, 0, 1, 2, which gives a random start while
        // still checking every entry.
        File[] files = dir.listFiles();
        int r = (int) (Math.random() * (files.length));
        // first look for a non-movie image
        for (int i = 0; i < files.length; i++) {
            File f = files[(i + r) % files.length];
            if (FileFilters.isFileSupported(f))
                return f;
        }
        // if no image was found search for a movie image
        for (int i = 0; i < files.length; i++) {
            File f = files[(i + r) % files.length];
            // The second pass accepts movie still files ending in ".thm", in any letter case, only
            // when no supported image was found.
            if (f.getName().toLowerCase().endsWith(".thm"))
                return f;
        }
        return null;
    }

    /**
     * Requires a variable map for dir in fileVariables holding "closeupPath". With a mini folder
     * sign, a JPEG with the logo and frame applied is generated. Without it, the icon file is
     * referenced directly in an action block.
     */
    public String[] writeFolderThumbnail(File dir, PrintWriter out) {
        Map varTable = (Map) fileVariables.get(dir);
        String folderTooltip = getDirectoryTooltip(dir);
        String link = (String) varTable.get("closeupPath");
        File iconFile = getFolderIcon(dir);

        String s;
        if (getAddMiniFolderSign(dir)) {
            String destPath, relPath;

            // apply the logo filter and frame filter
            // the name is set when needed
            LogoFilter logoFilter = (LogoFilter) album.get("CacheKey_LogoFilter");
            BPPFrameHandler frameFilter = (BPPFrameHandler) album.get("CacheKey_FolderFrameFilter");

            File file = new File(resDirectory, "/actions/" + getIconSet(dir.getParentFile()) + "/folder_small.gif");
            // The generated thumbnail lives under the subfolder's generated image directory, so
            // the returned link stays relative to the current page.
            destPath = dir.getName() + "/" + getBPPGeneratedImageDirectory() + iconFile.getName();
            try {

                AlbumImage ai = buildAlbumImage(iconFile);
                ai = applyStandardFiltersAsThumbnail(ai, varTable);
                logoFilter.setSrc(file.toURL().toString());

                ai = ai.applyFilter(logoFilter, varTable).applyFilter(frameFilter, varTable);
                destPath = replaceFileExtension(destPath, "_folderthumb.jpg");
                iconFile = new File(outputDirectory, destPath);
                // The result is saved at the engine's JPEG quality, and the image is then flushed
                // to release its pixel memory before the next thumbnail.
                ai.saveJPEG(ensureParentFoldersExist(iconFile), engine.getQualityPercent());
                ai.getImage().flush();
            } catch (IOException ex) {
                // A failed save is only logged; the HTML block is still written.
                log(ex);
            }
            // The size is read back from the written file and bounded by the maximum thumbnail
            // box.
            Dimension dim = getImageDimension(iconFile, maxThumbWidth, maxThumbHeight);
            relPath = encodeUrlIfNecessary(destPath);
            s = getFrameBlock(relPath, link, false, folderTooltip, dim, true);

        } else { // create the action block when no mini folder sign is added
            Dimension dim = getImageDimension(iconFile, maxThumbWidth, maxThumbHeight);
            String dimension = "width=\"" + dim.width + "\" height=\"" + dim.height + "\"";

            // Without the sign, no image is generated, and the icon's path relative to the output
            // folder is URL-encoded into the block.
            s = getActionBlock(link, null, folderTooltip, encodeUrlIfNecessary(IO.relativePath(iconFile, outputDirectory)), dimension);
        }
        out.println(s);
        // The slots are link, caption, note path and a type tag, in the same layout as
        // writeSlideThumbnail.
        String[] retVal = new String[4];
        retVal[0] = link;
        retVal[1] = truncateCaptionIfNecessary(getDirectoryCaption(dir));
        retVal[2] = getFolderVoiceAnnotationPath(dir);
        retVal[3] = "TYPE_FOLDER";
        return retVal;
    }

    // gets either a random icon for the directory or the one specified in the db,
    // falling back to the folder icon of the icon set
    private File getFolderIcon(File dir) {
        // A folderIcon entry is resolved relative to the folder itself. A missing file is logged
        // and reported, then replaced by the icon set's folder.gif below.
        String file = readFromFolderMetadata("folderIcon", dir);
        File iconFile = null;
        if (isEmptyString(file)) {
            // The random-icon option is read from the parent folder's variables, because that is
            // where the thumbnail is shown.
            if (isVariableValueEqual("chooseRandomIconForFolder", dir.getParentFile(), true)) {
                iconFile = getRandomImageFile(dir);
            }
        } else {
            iconFile = new File(dir, file);
            if (!iconFile.exists()) {
                log("The specified folder icon '" + file + "' for '" + dir + "' directory does not exist!");
                displayMessage("The specified folder icon '" + file + "' does not exist!");
            }
        }

        // Getting here implies that the iconFile is only found if the random option was tested -
        // or specified and found - otherwise it is null
        if (iconFile == null || !iconFile.exists())
            iconFile = new File(resDirectory, "/actions/" + getIconSet(dir.getParentFile()) + "/folder.gif");

        return iconFile;
    }

    // Returns true if a folderIcon entry is set in the folder table, or if it is empty
    // and the option to use random icons is set and a random image was found
    private boolean getAddMiniFolderSign(File dir) {
        // Repeats the same decision as getFolderIcon. A folderIcon entry always yields true, while
        // the random case is true only when some image or ".thm" file exists.
        String file = readFromFolderMetadata("folderIcon", dir);
        boolean retVal = false;
        if (isEmptyString(file)) {
            if (isVariableValueEqual("chooseRandomIconForFolder", dir.getParentFile(), true))
                retVal = (getRandomImageFile(dir) != null);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**************** Jump menu methods  ****************/
    public String getJumpingMenuItemsContent() {

        // get the template and cached index menu items and fill in the 'selected' parameter
        String retVal = getJumpingMenuItems();
        Object parameters[];
        // There is one argument per index page, and only the entry for indexNum - 1 (indexNum
        // counts from 1) is marked selected. With 3 pages on page 2, "{1}" becomes the selected
        // attribute and "{0}" and "{2}" become empty.
        parameters = new Object[totalIndexes];
        for (int i = 0; i < totalIndexes; i++) {
            parameters[i] = (i == indexNum - 1 ? "selected=\"selected\"" : "");
        }
        return formatBigTemplate(retVal, parameters);
    }

    private String getJumpingMenuItems() {
        Map cache = getVariableContainer(imageDirectory);
        String key = "CacheKey_IndexJumpToPage";
        if (!cache.containsKey(key))
            cache.put(key, getJumpingMenuItemsImpl());
        return (String) cache.get(key);
    }

    /**
     * Inside the album, it lists the parent's subfolders with "- " before the current folder and
     * "+ " before the others. At the top it lists only the current folder's pages. The string is
     * cached per folder, so it must be the same for every page of that folder.
     */
    private String getJumpingMenuItemsImpl() {
        StringBuffer sbuff = new StringBuffer();
        File parent = imageDirectory.getParentFile();
        String template = "<option value=\"{0}\" {1}>{2}</option>\n";
        int length = getMaximumFolderLengthOnTopPathBar();
        Object[] dirName = new Object[3];

        if (isInsideAlbum(parent)) {
            // list all current (sub)directories
            File[] files = listFiles(parent, true, programDirectory);
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    String dirTitle = getDirectoryTitle(files[i]);
                    // Each sibling option points to that folder's first index page, reached
                    // through "../".
                    dirName[0] = "../" + encodeUrlIfNecessary(files[i].getName()) + "/" + engine.getIndexPageName() + engine.getPageExtension();
                    if (files[i].equals(imageDirectory)) {
                        // The selection is baked in only when the folder has a single page. With
                        // several pages, it is left to the per-page placeholders, which are filled
                        // later for each page.
                        dirName[1] = (totalIndexes == 1 ? "selected=\"selected\"" : "");
                        dirName[2] = "- ";
                    } else {
                        dirName[1] = "";
                        dirName[2] = "+ ";
                    }
                    // Uses the same truncation limit as the path bar.
                    if (length > 0 && dirTitle.length() > length)
                        dirTitle = dirTitle.substring(0, length) + "...";
                    dirName[2] = dirName[2] + dirTitle;
                    sbuff.append(MessageFormat.format(template, dirName));

                    if (files[i].equals(imageDirectory) && totalIndexes > 1) {
                        writeIndexCurrentFolderPages(sbuff, "&nbsp;&nbsp;&nbsp;&nbsp;- ");
                    }
                }
            }
        } else {
            writeIndexCurrentFolderPages(sbuff, "- ");
        }
        return sbuff.toString();
    }

    /*
     * Write the menu items for the pages of the current folder
     */
    private void writeIndexCurrentFolderPages(StringBuffer sbuff, String prefix) {
        // The prefix indents page entries under the current folder when siblings are listed.
        String template = "<option value=\"{0}\" {1}>" + prefix + texts.getString("page") + " {2}</option>\n";
        Object[] objects = new Object[3];
        for (int i = 1; i <= totalIndexes; i++) {
            // Page 1 uses the plain index page name and later pages append their number, so pages
            // 1, 2 and 3 become the name, name plus "2" and name plus "3".
            objects[0] = engine.getIndexPageName() + (i == 1 ? "" : "" + i) + engine.getPageExtension();
            // The literal text "{i-1}" is inserted as an argument, so the formatted option keeps a
            // placeholder; for i = 3 it keeps "{2}" for getJumpingMenuItemsContent to fill.
            objects[1] = "{" + (i - 1) + "}";
            objects[2] = "" + i;
            sbuff.append(MessageFormat.format(template, objects));
        }
    }

    /*************** Directory and thumbnail info ******************/
    public int getDirectorySlideCount(File dir) {
        // The count is cached per directory. If counting fails, the error is logged and 0 is
        // cached, so the failure is not retried.
        Map cache = getVariableContainer(dir);
        String key = "CacheKey_DirectorySlideCount";
        if (!cache.containsKey(key)) {
            int value = 0;
            try {
                value = engine.countFiles(dir);
            } catch (IOException ex) {
                log(ex);
            }
            cache.put(key, new Integer(value));
        }
        return ((Integer) cache.get(key)).intValue();
    }

    /**
     * Tries the engine's loader first. On any exception it decodes the file through ImageIcon and
     * paints it into an RGB BufferedImage, so every return path constructs an AlbumImage rather
     * than returning null.
     */
    private AlbumImage buildAlbumImage(File file) {
        try {
            return new AlbumImage(file, engine);
        } catch (Exception ex) {
            try {
                // fallback - retry to load the image
                ImageIcon icon = new ImageIcon(file.toURL());
                Image i = icon.getImage();
                // do some checking in case of any image load problems
                BufferedImage b;
                // After an errored or aborted load, the image reports -1 as its width and height,
                // which BufferedImage rejects, so a fixed 100x100 canvas is used instead.
                if (icon.getImageLoadStatus() == MediaTracker.ERRORED
                        || icon.getImageLoadStatus() == MediaTracker.ABORTED) {
                    log("The specified icon '" + file + "' is an invalid image!");
                    displayMessage("The specified icon '" + file + "' is an invalid image!");
                    // fall back to a default size
                    b = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
                } else
                    b = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
                // Drawing with a null observer copies the loaded pixels into the RGB buffer that
                // the AlbumImage wraps.
                b.getGraphics().drawImage(i, 0, 0, null);
                // release the loaded source image
                i.flush();
                return new AlbumImage(b, engine);
            } catch (IOException ex2) {
                log(ex2);
            }
            // If the fallback also fails, a blank 100x100 image, as for an invalid icon, so
            // filtering can go on.
            return new AlbumImage(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), engine);
        }
    }

    // apply the thumbnail filters before and after scaling, skipping frame handlers
    private AlbumImage applyStandardFiltersAsThumbnail(AlbumImage ai, Map varTable) {
        // Filters from engine.filterIterator(4) run on the full image, which is then scaled, and
        // filters from filterIterator(5) run on the thumbnail. Frame handlers are skipped because
        // callers apply their own frame filter last, after the logo.
        Iterator it = engine.filterIterator(4);
        while (it.hasNext()) {
            JAFilter filter = (JAFilter) it.next();
            if (!(filter instanceof BPPFrameHandler))
                ai = ai.applyFilter(filter, varTable);
        }
        AlbumImage thumb = ai.scaleToThumbnail();
        Iterator it2 = engine.filterIterator(5);
        while (it2.hasNext()) {
            JAFilter filter = (JAFilter) it2.next();
            if (!(filter instanceof BPPFrameHandler))
                thumb = thumb.applyFilter(filter, varTable);
        }
        return thumb;
    }

    // A movie thumbnail is a generated icon; the slide page link is returned first (info[0])
    public String[] writeSlideThumbnail(File imageFile, PrintWriter out) {
        // A movie gets a generated thumbnail and a link to its slide page. Any other file uses the
        // thumbnail path, link and size already stored in its variable map.
        Map varTable = (Map) fileVariables.get(imageFile);
        Dimension dim = new Dimension(maxThumbWidth, maxThumbHeight);
        String tips = getThumbnailTooltip(imageFile);
        boolean pad = true;
        String thumbPath, link;
        if (isMovieFile(imageFile)) {
            // The link is built from the slide directory, the file's "label" variable and the page
            // extension.
            link = engine.getSlideDirectory() + '/' + varTable.get("label") + engine.getPageExtension();
            BPPFrameHandler frameFilter = (BPPFrameHandler) album.get("CacheKey_ThumbnailFrameFilter");
            File thumbFile = getMovieThumbnailFile(imageFile);
            String iconSet = getIconSet(imageFile);
            if (thumbFile == null) {
                // Without a movie still, a shared movie icon is generated and shown without a link.
                thumbPath = getBPPGeneratedImageDirectory() + "movie_icon.jpg";
                pad = false;
                try {
                    AlbumImage ai = buildAlbumImage(new File(resDirectory, "/actions/" + iconSet + "/movie.gif"));
                    ai = ai.applyFilter(frameFilter, varTable);
                    ai.saveJPEG(ensureParentFoldersExist(new File(outputDirectory, thumbPath)), engine.getQualityPercent());
                    ai.getImage().flush();
                } catch (IOException ex) {
                    log(ex);
                }
            } else {
                thumbPath = replaceFileExtension(getBPPGeneratedImageDirectory() + thumbFile.getName(), "_moviethumb.jpg");
                try {
                    LogoFilter logoFilter = (LogoFilter) album.get("CacheKey_LogoFilter");

                    AlbumImage ai = buildAlbumImage(thumbFile);
                    ai = applyStandardFiltersAsThumbnail(ai, varTable);

                    File file = new File(outputDirectory, thumbPath);
                    // The logo is the icon set's small movie sign, overlaid before the frame so
                    // the frame stays outermost.
                    logoFilter.setSrc(new File(resDirectory, "/actions/" + iconSet + "/movie_small.gif").toURL().toString());
                    ai = ai.applyFilter(logoFilter, varTable).applyFilter(frameFilter, varTable);
                    ai.saveJPEG(ensureParentFoldersExist(file), engine.getQualityPercent());
                    ai.getImage().flush();
                    // If saving fails, dim keeps the maximum thumbnail size set above.
                    dim = getImageDimension(file, maxThumbWidth, maxThumbHeight);
                } catch (IOException ex) {
                    log(ex);
                }
            }
            // The movie itself is copied into the closeup directory so slide pages can reference
            // it.
            fixMovieLocation(imageFile);
        } else {
            // This is a normal thumbnail image
            link = (String) varTable.get("closeupPath");
            thumbPath = (String) varTable.get("thumbPath");
            // These entries must be Integers in the map; a missing entry fails here.
            dim.width = ((Integer) varTable.get("thumbWidth")).intValue();
            dim.height = ((Integer) varTable.get("thumbHeight")).intValue();
        }
        out.println(getFrameBlock(thumbPath, link, false, tips, dim, pad));
        String[] retVal = new String[4];
        retVal[0] = link;
        retVal[1] = truncateCaptionIfNecessary(getThumbnailCaption(imageFile));
        retVal[2] = getSlideVoiceAnnotationPath(imageFile);
        retVal[3] = "TYPE_SLIDE";
        return retVal;
    }

    // copy the movie file into the closeup directory
    private void fixMovieLocation(File movieFile) {
        // The closeup directory is created first so the copy has a target folder.
        File closeupDir = new File(outputDirectory.getPath(), engine.getCloseupDirectory() + "/");
        closeupDir.mkdirs();
        copyFile(movieFile, closeupDir);
    }

    /**************** Previous, Up and Next links  ****************/
    public String getCurrentIndexNavigationBar() {
        // The bar has three groups separated by four non-breaking spaces. First and previous, and
        // next and last, appear only for folders with more than one page. On the first or last
        // page they turn into unlinked disabled icons, since a null link gives a block with no
        // target.
        String iconSetPath = getIconSetPath(imageDirectory);
        StringBuffer sb = new StringBuffer();

        if (totalIndexes > 1) {
            if (!isEmptyString(previousIndexPage)) {
                // includeFirstLastPageActions adds the first and last buttons around previous and
                // next.
                if (isVariableValueEqual("includeFirstLastPageActions", imageDirectory, true)) {
                    sb.append(getActionBlock(firstIndexPage, texts.getString("first-page"), iconSetPath + "/first.gif"));
                    sb.append('\n');
                }
                sb.append(getActionBlock(previousIndexPage, texts.getString("prev-page"), iconSetPath + "/previous.gif"));
                sb.append('\n');
            } else {
                if (isVariableValueEqual("includeFirstLastPageActions", imageDirectory, true)) {
                    sb.append(getActionBlock(null, texts.getString("on-first-page"), iconSetPath + "/first_disabled.gif"));
                    sb.append('\n');
                }
                sb.append(getActionBlock(null, texts.getString("on-first-page"), iconSetPath + "/previous_disabled.gif"));
                sb.append('\n');
            }
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");

            sb.append('\n');
        }

        // put in an "up" link if we are not on the top level of this album
        if (!isEmptyString(parentIndexPage)) {
            sb.append(getActionBlock(parentIndexPage, texts.getString("up"), iconSetPath + "/up.gif"));
            sb.append('\n');
        } else {
            // At the album top, the up icon points to the external home page, if one is
            // configured.
            String homePath = getExternalHomePath(false);
            if (!isEmptyString(homePath)) {
                sb.append(getActionBlock(homePath, texts.getString("home"), iconSetPath + "/up.gif"));
                sb.append('\n');
            }
        }

        if (totalIndexes > 1) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
            sb.append('\n');
            if (!isEmptyString(nextIndexPage)) {
                sb.append(getActionBlock(nextIndexPage, texts.getString("next-page"), iconSetPath + "/next.gif"));
                sb.append('\n');
                if (isVariableValueEqual("includeFirstLastPageActions", imageDirectory, true)) {
                    sb.append(getActionBlock(lastIndexPage, texts.getString("last-page"), iconSetPath + "/last.gif"));
                    sb.append('\n');
                }
            } else {
                sb.append(getActionBlock(null, texts.getString("on-last-page"), iconSetPath + "/next_disabled.gif"));
                sb.append('\n');
                if (isVariableValueEqual("includeFirstLastPageActions", imageDirectory, true)) {
                    sb.append(getActionBlock(null, texts.getString("on-last-page"), iconSetPath + "/last_disabled.gif"));
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * -1 means no limit, returned both when truncation is disabled and when no maximum is
     * configured.
     */
    private int getMaximumThumbnailCaptionLength() {
        // With truncation disabled, -1 is returned, which truncateCaptionIfNecessary treats as no
        // limit.
        if (isVariableValueEqual("enableTextTruncation", imageDirectory, false))
            return -1;
        return readUserVariableAsInteger("maximumThumbnailCaptionLength", imageDirectory, -1);
    }

    private String truncateCaptionIfNecessary(String caption) {
        int l = getMaximumThumbnailCaptionLength();
        // Only a positive limit truncates. With a limit of 20, a 25-character caption becomes its
        // first 20 characters plus "...".
        if (l > 0 && caption.length() > l)
            caption = caption.substring(0, l) + "...";
        return caption;
    }
}
