/*
 * Produces the HTML fragments a slide page asks for: caption text, the framed slide image or
 * movie, strips of neighbouring thumbnails, voice annotation players and download links, plus an
 * optional page for the original image. Values come from per-folder user variables and from the
 * per-file maps in fileVariables, while thumbnail blocks are memoized in each file's variable
 * container. Several calls write files as a side effect: they copy voice notes, render movie frame
 * JPEGs and process the original-slide template. purgeUnnecessaryDirectoryCachedData clears
 * memoized fragments once nextPage is empty.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumImage;
import se.dradedex.tags.ElementException;
import se.dradedex.util.FileFilters;

public class Slide extends AbstractSlide {

	/**
	 * {0} and {1} are the frame width and height, {2} is the background image URL and {3} is the
	 * inner movie markup, centred over that background.
	 */
	private static final String MOVIE_FRAME_BLOCK_TEMPLATE = "<table align=\"center\" width=\"{0}\" height=\"{1}\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" background=\"{2}\">\n\t<tr>\n\t\t<td align=\"center\" width=\"{0}\" height=\"{1}\">\n\t\t\t{3}\t\t</td>\n\t</tr>\n</table>";

	public Slide(AlbumBean engine) {
		super(engine);
	}

	/**
	 * Get the voice annotation as an embedded audio console. The console is
	 * visible when showAudioConsole is 'true', sized by the audio console
	 * size; otherwise a hidden player is embedded.
	 */
	public String getSlideVoiceAnnotationConsole() {
		// A null path means the slide has no voice annotation, and callers then get null instead
		// of markup.
		String voicePath = getSlideVoiceAnnotationPath();
		if (voicePath == null)
			return null;

		// With showAudioConsole true the player is visible at the audio console size; otherwise a
		// zero-size hidden player still autostarts the sound.
		if (isVariableValueEqual("showAudioConsole", imageDirectory, true)) {
			Dimension d = getAudioConsoleSize();
			return MessageFormat
					.format(
						"<embed src=\"{0}\" width=\"{1}\" height=\"{2}\" controls=\"console\" autostart=\"true\"></embed>",
						new Object[] {
						voicePath, new Integer(d.width), new Integer(d.height)
					});
		} else {
			return MessageFormat
					.format(
						"<embed src=\"{0}\" hidden=\"true\" width=\"0\" height=\"0\" autostart=\"true\"></embed>",
						new Object[] { voicePath });
		}
	}

	/**
	 * Get the relative path of the original/unscaled voice annotations file
	 * relative to the slide HTML file.
	 */
	public String getSlideVoiceAnnotationPath() {
		File voicePath = this.getOriginalVoiceAnnotationFile(new File(
			imageDirectory, fileName));
		if (voicePath == null)
			return null;

		// The voice file is copied into the closeup directory under outputDirectory; mkdirs
		// creates that directory first so the copy has a target.
		File folder = new File(outputDirectory.getPath(), engine
				.getCloseupDirectory()
				+ "/");
		folder.mkdirs();
		this.copyFile(voicePath, folder);

		// When the output and image folders differ, a same-named copy lying directly in
		// outputDirectory is deleted, leaving only the copy in the closeup directory.
		if (!outputDirectory.equals(imageDirectory)) {
			File oldImage = new File(outputDirectory.getPath(), voicePath
					.getName());
			if (oldImage.exists())
				oldImage.delete();
		}

		return voicePath.getName();
	}

	public String getSlideInformation(int contentIndex) {
		// getSlideInformationContent selects one "||"-separated group of codes; null means that
		// group does not exist.
		String content = getSlideInformationContent(contentIndex);
		if (content == null)
			return null;

		String text = "";

		// Any of , ; | ~ separates codes. Built-in codes match regardless of case, and each result
		// is joined through appendString with " - ", e.g. "FileName|Dimension" gives the file
		// name, a dash, then the dimension.
		StringTokenizer st = new StringTokenizer(content, ",;|~");
		while (st.hasMoreTokens()) {
			String code = st.nextToken().trim();
			if (code.equalsIgnoreCase("title")) {
				text = appendString(text, getSlideTitle(null), " - ");

			} else if (code.equalsIgnoreCase("filename")) {
				text = appendString(text, getFileName(null), " - ");

			} else if (code.equalsIgnoreCase("filetype")) {
				text = appendString(text, "("
					+ FileFilters.getExtensionOf(currentFile) + ")", " - ");

			} else if (code.equalsIgnoreCase("dimension")) {
				text = appendString(text, getFileDimension(null, true), " - ");

			} else if (code.equalsIgnoreCase("slidedimension")) {
				text = appendString(text, getFileDimension(null, false), " - ");

			} else if (code.equalsIgnoreCase("filesize")) {
				text = appendString(text, "(" + getFileSize(null) + ")", " - ");

			} else if (code.equalsIgnoreCase("date")) {
				text = appendString(text, getSlideDate(null), " - ");

			} else {
				// Any other code is treated as a metadata key and formatted through
				// transformMetadataValue; codes that are not found add nothing.
				if (meta != null && meta.containsKey(code)) {
					text = appendString(text,
						transformMetadataValue(code, meta.get(code)), " - ");
				}
			}
		}

		return text;
	}

	private String getSlideInformationContent(int contentIndex) {
		// By default, group 0 shows file name, dimension and size, and group 1 shows the date.
		String content = readUserVariableAsString("slideCaptionContent", imageDirectory,
			"FileName|Dimension|FileSize||Date");

		// Mapping ; , ~ to | makes "||" the group separator no matter which characters were typed,
		// so ",," or "|;" also split groups.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < content.length(); i++) {
			char ch = content.charAt(i);
			if (ch == ';' || ch == ',' || ch == '~')
				sb.append('|');
			else
				sb.append(ch);
		}

		// Each pass drops everything up to and including the next "||". With the default, index 1
		// strips "FileName|Dimension|FileSize||" and leaves "Date"; index 2 finds no "||" and
		// returns null. A "||" at the very end also gives null because nothing follows it.
		while (contentIndex > 0) {
			int ix = sb.toString().indexOf("||");
			if (ix == -1 || ix == (sb.length() - 2))
				return null;

			sb.replace(0, ix + 2, "");
			contentIndex--;
		}

		// The remaining text is cut at its first "||", so index 0 on the default gives
		// "FileName|Dimension|FileSize".
		int ix = sb.toString().indexOf("||");
		if (ix != -1)
			sb.replace(ix, sb.length(), "");
		return sb.toString();
	}

	public String getSlideCommentHorizontalAlign() {
		String align = readUserVariableAsString(
			"slideCommentHorizontalAlign", imageDirectory, "LEFT");
		// Known values match regardless of case and surrounding spaces and come back lowercase;
		// any other value is returned unchanged and untrimmed.
		if (align.trim().equalsIgnoreCase("Center"))
			align = "center";
		else if (align.trim().equalsIgnoreCase("Left"))
			align = "left";
		else if (align.trim().equalsIgnoreCase("Right"))
			align = "right";
		return align;
	}

	private int getSlideThumbnailCount() {
		return readUserVariableAsInteger("slidePageThumbnailCount",
			imageDirectory, 5);
	}

	private double getThumbLinksRatio() {
		double ratio = readUserVariableAsDouble("slidePageThumbnailRatio",
			imageDirectory, 50.0);
		// The setting is a percentage: the default 50.0 becomes 0.5.
		return ratio / 100.0;
	}

	public int getThumbLinksColumnWidth() {
		// When thumbnails are switched off the column shrinks to 5; otherwise it is maxThumbWidth
		// scaled by the ratio, e.g. 160 * 0.5 = 80.
		if (isVariableValueEqual("includeSlidePageThumbnails", imageDirectory,
			false))
			return 5;
		return (int) (maxThumbWidth * getThumbLinksRatio());
	}

	public String getThumbnails(boolean following) {
		if (isVariableValueEqual("includeSlidePageThumbnails", imageDirectory,
			false)) {
			return "";
		}

		int thumbLinksCount = getSlideThumbnailCount();
		// Both ranges skip files[imageNum - 1]. With imageNum 10 and a count of 5, the following
		// range covers files[10] to files[14] and the preceding range covers files[4] to files[8].
		int startPos = following ? imageNum : (imageNum - thumbLinksCount - 1);
		int endPos;

		StringBuffer thumbLinks = new StringBuffer();

		// Clamping keeps the indices inside files. With imageNum 3, the preceding start of -3
		// becomes 0 and the end is capped at 2, so only files[0] and files[1] are shown.
		if (startPos > totalImages)
			startPos = totalImages;
		if (startPos < 0)
			startPos = 0;

		endPos = startPos + thumbLinksCount;
		if (following) {
			if (endPos > totalImages)
				endPos = totalImages;
		} else {
			if (endPos >= imageNum)
				endPos = imageNum - 1;
		}

		if (endPos < 0)
			endPos = 0;

		// An empty range, such as the preceding strip on slide 1 (start 0, end capped at 0), emits
		// a spacer one pixel high and as wide as the thumbnail column, so the layout keeps its
		// width.
		if (startPos != endPos) {
			for (int i = startPos; i < endPos; i++) {
				thumbLinks.append(getThumbnailFrameBlock(files[i]));
				thumbLinks.append("\n<br/>\n");
			}
		} else {
			thumbLinks.append("<img src=\"" + resPath + "/empty.gif" +
				"\" width=\"" + getThumbLinksColumnWidth() +
				"\" height=\"1\" border=\"0\" alt=\"\"/>");
			thumbLinks.append('\n');
		}

		return thumbLinks.toString();
	}

	private String getThumbnailFrameBlock(File file) {
		// Each file's block is built once and stored in that file's variable container, so every
		// neighbouring slide page reuses it; purgeUnnecessaryDirectoryCachedDataImpl removes this
		// key later.
		Map cache = this.getVariableContainer(file);
		if (!cache.containsKey("CacheKey_ThumbnailFrameBlock")) {
			cache.put("CacheKey_ThumbnailFrameBlock",
				getThumbnailFrameBlockImpl(file));
		}
		return (String) cache.get("CacheKey_ThumbnailFrameBlock");
	}

	private String getThumbnailFrameBlockImpl(File file) {
		Map data = (Map) fileVariables.get(file);
		Dimension d = new Dimension();
		String url;
		String tooltip;
		boolean enabled = true;
		double ratio = getThumbLinksRatio();

		// Movies take their thumbnail from the generated image directory and fall back to
		// movie_icon.jpg, with the link disabled, when getMovieThumbnailFile finds none.
		if (isMovieFile(file)) {
			File movieThumbnail = getMovieThumbnailFile(file);
			if (movieThumbnail == null) {
				url = "../" + this.getBPPGeneratedImageDirectory()
					+ "movie_icon.jpg";
				enabled = false;
			} else {
				url = "../"
					+ this.getBPPGeneratedImageDirectory()
					+ this.replaceFileExtension(movieThumbnail.getName(), "_moviethumb.jpg");
			}
			// The URL is relative to the slide directory (it starts with "../"), so the file is
			// located by joining outputDirectory, the slide directory and the URL; the maximum
			// thumbnail size is passed along with it.
			d = getImageDimension(new File(outputDirectory, engine
					.getSlideDirectory()
					+ "/" + url), maxThumbWidth, maxThumbHeight);
		} else {
			// Still images use the thumbnail path and size already recorded in the file's data
			// map.
			url = (String) data.get("thumbPath");
			d.width = ((Integer) data.get("thumbWidth")).intValue();
			d.height = ((Integer) data.get("thumbHeight")).intValue();
		}

		tooltip = getThumbnailTooltip(file);
		String href = (String) data.get("currentPage");
		// The ratio shrinks the strip: a 120 x 90 thumbnail at 50% becomes 60 x 45, and the int
		// casts drop any fractions.
		d.width = (int) (d.width * ratio);
		d.height = (int) (d.height * ratio);

		return getFrameBlock(url, href, false, tooltip, d, enabled);
	}

	public String getDownloadLink() {
		// Movies link to fileName and other files to originalPath; the link text is the localized
		// download label followed by the file size in parentheses.
		return getActionBlock(isMovieFile(null) ? fileName : originalPath,
			"target=\"_blank\"", texts.getString("download-file") + " ("
				+ getFileSize(null) + ")", getIconSetPath(imageDirectory)
				+ "/download.gif", "align=\"middle\"");
	}

	private String getMovieFrameBlock(File file) {
		// The frame filter is shared through the album map under a cache key, so it has to be
		// stored there before any movie slide is built.
		BPPFrameHandler filter = (BPPFrameHandler) album
				.get("CacheKey_MovieSlideFrameFilter");

		Dimension slideDim = getMovieSlideSize();
		// A new TYPE_INT_RGB image starts all black and serves as a blank canvas of the movie
		// slide size for the filter.
		BufferedImage img = new BufferedImage(slideDim.width, slideDim.height,
			BufferedImage.TYPE_INT_RGB);

		AlbumImage image = new AlbumImage(img, engine);

		Map cache = (Map) fileVariables.get(file);
		String url = this.getBPPGeneratedImageDirectory() + getLabel(file)
			+ "_movieframe.jpg";
		// The table uses the output size the filter reports, which may differ from slideDim, while
		// the inner movie block keeps slideDim.
		Dimension outDim = filter.getModifiedSize(slideDim, cache);
		// String.valueOf hands MessageFormat plain digits, so no number formatting such as
		// grouping separators is applied to the sizes.
		Object[] args = new Object[] { String.valueOf(outDim.width),
				String.valueOf(outDim.height), "../" + url,
				getMovieBlock(file.getName(), slideDim) };
		// A failed JPEG write is only logged; the markup is still returned and may point at a
		// background that was not written.
		try {
			image.applyFilter(filter, cache).saveJPEG(
				ensureParentFoldersExist(new File(outputDirectory, url)),
				engine.getQualityPercent());
		} catch (IOException ex) {
			log(ex);
		}

		return MessageFormat.format(MOVIE_FRAME_BLOCK_TEMPLATE, args);
	}

	public String getCurrentSlideContent() {
		if (isMovieFile(currentFile)) {
			// When the output and source folders differ, a copy of the movie lying directly in
			// outputDirectory is deleted, as is done for voice files.
			if (!outputDirectory.equals(imageDirectory)) {
				File oldImage = new File(outputDirectory.getPath(), currentFile
						.getName());
				if (oldImage.exists())
					oldImage.delete();
			}
			return getMovieFrameBlock(currentFile);
		}

		Map cache = (Map) fileVariables.get(currentFile);
		Dimension d = new Dimension();
		String href = "";
		String tooltip = "";

		// When move-forward is on and originals are not linked via scaled images, clicking the
		// image goes to the next slide; on the last slide href stays empty and only the tooltip
		// tells the viewer.
		if (isVariableValueEqual("includeMoveForwardFacility", imageDirectory,
			true)
			&& !engine.getImageLinking().equals("LinkOriginalsViaScaled")) {
			if (!isEmptyString(nextPage)) {
				href = (String) cache.get("nextPage");
				tooltip = texts.getString("next-slide");
			} else {
				tooltip = texts.getString("on-last-slide");
			}
		} else {
			// Otherwise the image links to the originalPage entry, which may be absent, and in
			// that case the tooltip stays empty.
			href = (String) cache.get("originalPage");
			if (href != null)
				tooltip = texts.getString("orig-image");
		}

		// Image path and size come from this file's data map, and the image link is always
		// enabled.
		d.width = ((Integer) cache.get("imageWidth")).intValue();
		d.height = ((Integer) cache.get("imageHeight")).intValue();
		return getFrameBlock((String) cache.get("imagePath"), href, false,
			tooltip, d, true);
	}

	public boolean hasCurrentSlideOriginalSource() {
		// An original slide exists only in LinkOriginalsViaScaled mode and only when the file has
		// an original path.
		return !isEmptyString(originalPath)
			&& engine.getImageLinking().equals("LinkOriginalsViaScaled");
	}

	public void setupOriginalSlide() throws IOException, ElementException {
		if (!hasCurrentSlideOriginalSource())
			return;

		// Without the template, the link points straight at the original file.
		String href = originalPath;

		File templateFile = new File(skinDirectory, "slide-original.htt");
		// If the skin has slide-original.htt, a page named label + "-orig" + the page extension is
		// generated in the slide directory from the current map, and the link targets that page,
		// URL-encoded if needed.
		if (templateFile.exists()) {
			String outputFile = label + "-orig" + engine.getPageExtension();
			engine.processTemplateFile(templateFile, new File(outputDirectory,
				engine.getSlideDirectory() + "/" + outputFile), current);

			href = encodeUrlIfNecessary(outputFile);
		}

		current.put("originalPage", href);
	}

	/**
	 * Purge data that was needed when generating slides, but is not going to be
	 * needed anymore
	 */
	public void purgeUnnecessaryDirectoryCachedData() {
		/* Do not purge information that is required for slide generation */
		if (!isEmptyString(nextPage))
			return;

		/* Remove information from the current directory and its files */
		File[] files = listFiles(imageDirectory, false, outputDirectory);
		// The directory's own container is purged as well as the container of each listed file.
		purgeUnnecessaryDirectoryCachedDataImpl(getVariableContainer(imageDirectory));

		for (int i = 0; i < files.length; i++) {
			purgeUnnecessaryDirectoryCachedDataImpl(getVariableContainer(files[i]));
		}
	}

	public void purgeUnnecessaryDirectoryCachedDataImpl(Map cache) {
		/* Remove the cached page fragments from the given container */
		Iterator i = cache.keySet().iterator();
		// Matching keys are removed through the iterator, so the key set can shrink while it is
		// being walked; key matching ignores case.
		while (i.hasNext()) {
			Object key = i.next();

			// Empty keys are skipped before the cast to String.
			if (isEmptyString(key))
				continue;
			if (((String) key)
				.equalsIgnoreCase("CacheKey_FirstSlideOfIndexPageKey")
				|| ((String) key)
					.equalsIgnoreCase("CacheKey_IndexJumpToPage")
				|| ((String) key)
					.equalsIgnoreCase("CacheKey_IndexTopPathBar")
				|| ((String) key).equalsIgnoreCase("CacheKey_SlideExternalComment")
				|| ((String) key).equalsIgnoreCase("CacheKey_SlideInternalComment")
				|| ((String) key).equalsIgnoreCase("CacheKey_SlideJumpToPage")
				|| ((String) key)
					.equalsIgnoreCase("CacheKey_SlideTopPathBar")
				|| ((String) key)
					.equalsIgnoreCase("CacheKey_ThumbnailFrameBlock")
				|| ((String) key).equalsIgnoreCase("CacheKey_ThumbnailTooltip")) {
				i.remove();
				continue;
			}
		}
	}
}
