/*
 * Builds HTML fragments and layout numbers for album pages on top of a scripting base class whose
 * per-page state (image number, totals, page links, per-file variables, output stream) these
 * methods read and write. The constructor reads fixed skin settings once, while each page method
 * also fetches its own values through get. The output covers index-page options, a sliding strip
 * of mini thumbnails, navigation buttons with a slide-show script, and frame padding.
 * thumbScaleInit saves the current thumbnail size, and getFolderIcons restores that saved size
 * when a folder has no icon, so thumbScaleInit must run before getFolderIcons.
 */
import java.io.File;
import java.io.IOException;
import java.util.Map;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.CompiledScript;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class Utils extends CompiledScript {

    int numberOfMiniThumbs;
    String thumbStyle;
    boolean portraitMode;
    boolean sameSizeFilterIndex;
    int miniThumbAdjust;
    String portraitModeLinefeed;
    String buttonSetPath;
    boolean slideShowContinuous;
    String firstPage;
    String lastPage;
    String indexPage;
    int imagePaddingAdjust;
    boolean polaroidMode;
    public int imagePaddingBottom;
    public int imageFrameWidth;
    public int imageFrameHeight;
    public int imagePaddingSlide;
    public int imageWidthBy3;
    public int imageWidthDoubleBy3;
    public int origThumbWidth;
    public int origThumbHeight;
    int folderThumbScale;
    public int origOrigThumbWidth;
    public int origOrigThumbHeight;
    public int miniThumbContainer;

    /**
     * Each skin variable is cast and unboxed into a primitive field, so a missing key yields null
     * and throws NullPointerException during construction.
     */
    public Utils(AlbumBean engine) {
        super(engine);
        Map skinVariables = engine.getSkinVariables();
        numberOfMiniThumbs = (Integer) skinVariables.get("numberOfMiniThumbs");
        sameSizeFilterIndex = (Boolean) skinVariables.get("sameSizeFilterIndex");
        miniThumbAdjust = (Integer) skinVariables.get("miniThumbAdjust");
        slideShowContinuous = (Boolean) skinVariables.get("slideShowContinuous");
        imagePaddingAdjust = (Integer) skinVariables.get("imagePaddingAdjust");
        polaroidMode = (Boolean) skinVariables.get("polaroidMode");
        folderThumbScale = (Integer) skinVariables.get("folderThumbScale");
    }

    public void addLinks() {
        // A count of zero is treated as one page, so the option list always has at least one
        // entry.
        if (totalIndexes == 0) {
            totalIndexes = 1;
        }
        for (int i = 1; i <= totalIndexes; i++) {
            out.print("<option");

            if (i == indexNum) {
                out.print(" selected=\"selected\"");
            }

            // Page 1 links to the index page name plus the extension with no number, while page 3
            // links to the name, then "3", then the extension; the label is the literal text
            // followed by the page number.
            out.println(" value=\"" + engine.getIndexPageName()

                    + (i == 1 ? "" : i + "")

                    + engine.getPageExtension()

                    + "\">" + "$text.page " + i + "</option>");

        }
    }

    String makeThumbLinks() {
        portraitMode = (Boolean) get("portraitMode");
        thumbStyle = (String) get("thumbStyle");
        int miniThumbOverride = 0;

        // The local copy shadows the field, so an override changes only this call and never the
        // skin setting.
        int numberOfMiniThumbs = this.numberOfMiniThumbs;
        if (miniThumbOverride != 0) {
            numberOfMiniThumbs = miniThumbOverride;
        }

        // The image number as the index: 0 = first image, 1 = second ...
        int imageIdx = imageNum - 1;
        // The minithumb index of the first one.
        int startImage = 0;
        // The strip is centred on the current image when there are more images than slots. With 5
        // slots and 20 images, image 10 gives index 9 and start 7 (shows 7..11); image 19 gives
        // start 16, and 16+5 reaches 20, so start drops to 15 (shows 15..19). With slots at or
        // above the total, start stays 0.
        if (numberOfMiniThumbs < totalImages) {
            startImage = imageIdx - numberOfMiniThumbs / 2;
            if (startImage < 0) {
                startImage = 0;
            } else {
                if (startImage + numberOfMiniThumbs >= totalImages) {
                    startImage = totalImages - numberOfMiniThumbs;
                }
            }
        }
        StringBuffer stringBuffer = new StringBuffer();

        // The value read from get is overwritten here; portrait mode stacks thumbnails as blocks,
        // otherwise no style is added.
        thumbStyle = portraitMode ? " style=\"display: block; padding-bottom: 2px; \"" : "";

        // Both bounds are needed because a window starting at 0 may extend past the last image.
        for (int i = startImage; i < startImage + numberOfMiniThumbs && i < totalImages; i++) {
            Map fileVar = (Map) fileVariables.get(files[i]);
            // With same-size filtering, the maximum thumbnail dimensions give every mini thumbnail
            // the same box. The float multiply writes decimals: 120 at an adjust of 50 becomes
            // "60.0".
            if (sameSizeFilterIndex) {
                stringBuffer.append("<a href=\"" + fileVar.get("currentPage") + "\">"
                        + "<img src=\"" + fileVar.get("thumbPath") + "\"" + " class=\"minithumb" + (i == imageIdx ? "Current" : "") + "\"" + " width=\"" + ((Integer) fileVar.get("maxThumbWidth")) * (miniThumbAdjust / 100.0f) + "\" height=\"" + ((Integer) fileVar.get("maxThumbHeight")) * (miniThumbAdjust / 100.0f) + "\"" + " alt=\"" + fileVar.get("label") + "\"" + thumbStyle + " title=\"" + fileVar.get("label") + "\" /></a>\n");
            } else {
                stringBuffer.append("<a href=\"" + fileVar.get("currentPage") + "\">"
                        + "<img src=\"" + fileVar.get("thumbPath") + "\"" + " class=\"minithumb" + (i == imageIdx ? "Current" : "") + "\""
                        + " width=\"" + ((Integer) fileVar.get("thumbWidth")) * (miniThumbAdjust / 100.0f)
                        + "\" height=\"" + ((Integer) fileVar.get("thumbHeight")) * (miniThumbAdjust / 100.0f) + "\""
                        + " alt=\"" + fileVar.get("label") + "\"" + thumbStyle + " title=\"" + fileVar.get("label") + "\" /></a>\n");
            }
        }

        return stringBuffer.toString();
    }

    String makeNavElement() {
        portraitModeLinefeed = (String) get("portraitModeLinefeed");
        buttonSetPath = (String) get("buttonSetPath");
        firstPage = (String) get("firstPage");
        lastPage = (String) get("lastPage");
        indexPage = (String) get("indexPage");

        StringBuffer result = new StringBuffer();

        result.append("<!-- First button -->\n");
        // First and previous are live links only when a previous page exists; otherwise the
        // disabled images carry the "at first page" text.
        if (previousPage != null) {
            result.append("<a href=\"" + firstPage + "\"><img src=\"" + buttonSetPath + "/first.gif\" alt=\"" + texts.getString("firstPage") + "\" title=\"" + texts.getString("firstPage") + "\" /></a>" + portraitModeLinefeed + "\n");
        } else {
            result.append("<img src=\"" + buttonSetPath + "/first_disabled.gif\" alt=\"" + texts.getString("atFirstPage") + "\" title=\"" + texts.getString("atFirstPage") + "\" />" + portraitModeLinefeed + "\n");
        }

        result.append("<!-- Previous button -->\n");
        if (previousPage != null) {
            result.append("<a href=\"" + previousPage + "\"><img src=\"" + buttonSetPath + "/previous.gif\" alt=\"" + texts.getString("previousPage") + "\" title=\"" + texts.getString("previousPage") + "\" /></a>" + portraitModeLinefeed + "\n");
        } else {
            result.append("<img src=\"" + buttonSetPath + "/previous_disabled.gif\" alt=\"" + texts.getString("atFirstPage") + "\" title=\"" + texts.getString("atFirstPage") + "\" />" + portraitModeLinefeed + "\n");
        }

        result.append("<!-- Index button -->\n");
        // The index link always points one directory up, whatever the current position.
        result.append("<a href=\"../" + indexPage + "\"><img src=\"" + buttonSetPath + "/index.gif\" alt=\"" + texts.getString("indexPage") + "\" title=\"" + texts.getString("indexPage") + "\" /></a>" + portraitModeLinefeed + "\n");

        result.append("<!-- Next button -->\n");
        if (nextPage != null) {
            result.append("<a href=\"" + nextPage + "\"><img src=\"" + buttonSetPath + "/next.gif\" alt=\"" + texts.getString("nextPage") + "\" title=\"" + texts.getString("nextPage") + "\" /></a>" + portraitModeLinefeed + "\n");
        } else {
            result.append("<img src=\"" + buttonSetPath + "/next_disabled.gif\" alt=\"" + texts.getString("atLastPage") + "\" title=\"" + texts.getString("atLastPage") + "\" />" + portraitModeLinefeed + "\n");
        }

        result.append("<!-- Last button -->\n");
        // Next and last depend on nextPage in the same way that first and previous depend on
        // previousPage.
        if (nextPage != null) {
            result.append("<a href=\"" + lastPage + "\"><img src=\"" + buttonSetPath + "/last.gif\" alt=\"" + texts.getString("lastPage") + "\" title=\"" + texts.getString("lastPage") + "\" /></a>" + portraitModeLinefeed + "\n");
        } else {
            result.append("<img src=\"" + buttonSetPath + "/last_disabled.gif\" alt=\"" + texts.getString("atLastPage") + "\" title=\"" + texts.getString("atLastPage") + "\" />" + portraitModeLinefeed + "\n");
        }

        result.append("<!-- Slide show button -->\n");
        // On the last image the slide-show button is left out unless the slide show is continuous.
        if (imageNum != totalImages || slideShowContinuous) {
            result.append("<script type=\"text/javascript\">\n");
            result.append("<!--\n");
            result.append("if (readCookie('slideShow') == 'true') {\n");
            // The quotes are escaped for three levels: the Java string, the JavaScript string
            // passed to document.write, and the HTML attribute inside it.
            result.append("\tdocument.write(\"\t<a onclick=\\\"stopSlideShow(); document.location.reload(false); return false;\\\" href=\\\"#\\\"><img src=\\\"" + buttonSetPath + "/slideshowstop.gif\\\" alt=\\\"" + texts.getString("stopSlideShow") + "\\\" title=\\\"" + texts.getString("stopSlideShow") + "\\\" /></" + "a>\");\n");
            result.append("} else {\n");
            // Starting from the last image, which only happens in continuous mode, links to the
            // first page so the show wraps around.
            result.append("\tdocument.write(\"\t<a onclick=\\\"setSlideShowCookie();\\\" href=\\\"" + (imageNum == totalImages ? firstPage : nextPage) + "\\\"><img src=\\\"" + buttonSetPath + "/slideshowstart.gif\\\" alt=\\\"" + texts.getString("startSlideShow") + "\\\" title=\\\"" + texts.getString("startSlideShow") + "\\\"/></" + "a>\");\n");
            result.append("}\n");
            result.append("-->\n");
            result.append("</script>\n");

            result.append(portraitModeLinefeed + "\n");
        }

        return result.toString();
    }

    public void imageCalc() {
        double polaroidStretchFactor = (Double) get("polaroidStretchFactor");

        // Padding scales with the image diagonal. For 800x600 the diagonal is 1000 and 1000/33 ≈
        // 30.3; at an adjust of 100 it truncates to 30.
        imagePaddingSlide = (int) (Math.sqrt(imageWidth * imageWidth + imageHeight * imageHeight) / 33.0 * (imagePaddingAdjust / 100.0f));

        if (polaroidMode) {
            // Polaroid mode stretches only the bottom padding; a factor of 2.0 turns 30 into 60.
            imagePaddingBottom = (int) (imagePaddingSlide * polaroidStretchFactor);
        } else {
            imagePaddingBottom = imagePaddingSlide;
        }

        // Continuing the example, the frame is 800+60-1 = 859 wide and 600+30+60-1 = 689 high.
        imageFrameWidth = imageWidth + 2 * imagePaddingSlide - 1;
        imageFrameHeight = imageHeight + (imagePaddingSlide + imagePaddingBottom) - 1;

        imageWidthBy3 = imageWidth / 3;
        // Multiplying before dividing keeps precision: for a width of 800, 2*800/3 = 533 and 800/3
        // = 266.
        imageWidthDoubleBy3 = 2 * imageWidth / 3;
    }

    public void getFolderIcons() throws IOException {

        // Non-directories are left untouched, including the thumbnail sizes.
        if (currentFile.isDirectory()) {
            File baseDir = currentFile;
            File iconDir = baseDir;
            File iconFile = null;
            String folderIconDirectory = null;
            File metaFile = new File(baseDir, "meta.properties");
            // Without meta.properties, the scan below picks the first supported file in the folder
            // itself.
            if (metaFile.exists()) {

                Map meta = IO.readMapFile(metaFile);

                folderIconDirectory = (String) meta.get("folderIconDirectory");
                if (folderIconDirectory != null && folderIconDirectory.length() > 0) {
                    iconDir = new File(baseDir, "/" + folderIconDirectory);
                }
                // A configured icon directory that does not exist falls back to the folder. In
                // that case iconDir is again the same object as baseDir, so the path built below
                // ignores the configured name.
                if (!iconDir.exists()) {
                    iconDir = baseDir;
                }

                String folderIcon = (String) meta.get("folderIcon");
                if (folderIcon != null && folderIcon.length() > 0) {
                    iconFile = new File(iconDir, folderIcon);
                    // A named icon that is missing is discarded so the directory scan can choose
                    // one instead.
                    if (!iconFile.exists()) {
                        iconFile = null;
                    }
                }

            }

            if (iconFile == null) {
                // listFiles returns null if iconDir cannot be read; the folder then has no icon.
                // The first supported file in listing order becomes the icon.
                File[] filesInDir = iconDir.listFiles();
                for (int i = 0; filesInDir != null && i < filesInDir.length; i++) {
                    if (FileFilters.isFileSupported(filesInDir[i])) {
                        iconFile = filesInDir[i];
                        break;
                    }
                }
            }

            if (iconFile != null) {

                // The icon's variables are registered before fileVariables is read for it on the
                // next lines.
                engine.registerVariables(iconFile, outputDirectory);

                Map fileVar = (Map) fileVariables.get(iconFile);
                // The reference comparison is true exactly when no icon subdirectory is used. The
                // path is either folder/thumbs/name or folder/subdir/thumbs/name, with the name
                // passed through jpegName.
                iconPath = encode((iconDir == baseDir ? iconDir.getName() : baseDir.getName() + "/" + folderIconDirectory) + "/thumbs/" + AlbumBean.jpegName(iconFile.getName()));
                thumbPath = iconPath;
                thumbWidth = (Integer) fileVar.get("thumbWidth");
                thumbHeight = (Integer) fileVar.get("thumbHeight");

            } else {
                // A folder with no icon gets back the unscaled sizes saved by thumbScaleInit.
                origThumbWidth = origOrigThumbWidth;
                origThumbHeight = origOrigThumbHeight;
            }
        }

    } // getFolderIcons

    /**
     * Saves the unscaled size before applying the folder scale. For 160x120 at a scale of 50, this
     * gives 80x60 and a container of 0.5*160*1.4 = 112.
     */
    public void thumbScaleInit() {
        origOrigThumbWidth = thumbWidth;
        origOrigThumbHeight = thumbHeight;
        origThumbWidth = (int) (thumbWidth * (folderThumbScale / 100.0f));
        origThumbHeight = (int) (thumbHeight * (folderThumbScale / 100.0f));
        miniThumbContainer = (int) (folderThumbScale / 100.0f * origOrigThumbWidth * 1.4);
    }

    /**
     * URL-encodes only when the engine has encoding enabled; otherwise the path is returned as it
     * is.
     */
    private String encode(String str){
        if(engine.isUrlEncode()){
            return IO.urlEncode(str);
        }
        return str;
    }
}
