/*
 * Builds a static web album from a folder tree of images and can upload the finished album over
 * FTP. For each folder it lists the files, collects template variables per file from file data,
 * image metadata and property files, writes index pages and slide pages from the skin's templates,
 * and scales images and thumbnails through filters that run in numbered stages. Variables sit in a
 * chain of Scope objects: a global scope with the user and skin extras on top, then a folder
 * scope, an index-page scope and one scope per file. The inner TemplateParser copies these into
 * one shared BeanShell interpreter before it evaluates tags. makeAlbum must run first, because it
 * creates the interpreter, the parser, the global scope, the file-variable map and the root
 * folders that every later step reads. Image work can be split across threads that draw file
 * indices from a shared Counter, while page rendering is serialised on the parser.
 */
package se.dradedex.jalbum;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.ParseException;
import bsh.Primitive;
import bsh.TargetError;
import bsh.UtilEvalError;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDescriptor;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.iptc.IptcDirectory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import ftp.FtpBean;
import ftp.FtpException;
import ftp.FtpListResult;
import marcoschmidt.ImageInfo;

import se.dradedex.explorer.JAlbumObject;
import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.io.LinkFile;
import se.dradedex.jalbum.scaling.ImageScaler;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.PrintSafeHashMap;
import se.dradedex.util.Replacer;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;

/**
 * Implements ImageObserver so that AWT size queries such as getWidth(this) report to imageUpdate.
 * Serialization uses the default form: the transient listener list and FTP connection are not
 * saved.
 */
public class AlbumBean implements Serializable, ImageObserver {
	/**
	 * Both version strings reach templates through addGlobals: the display one inside $generator
	 * and the internal one as $internalVersion.
	 */
	public static final String PRODUCT_DISPLAY_VERSION = "7.3";
	public static final String PRODUCT_INTERNAL_VERSION = "7.3.1";

	/**
	 * setImageOrdering maps any input onto one of these three constants, and any unrecognised name
	 * becomes ORDER_BY_SIMPLE_NAME.
	 */
	public static final String ORDER_BY_DATE = "OrderByDate";
	public static final String ORDER_BY_NAME = "OrderByName";
	public static final String ORDER_BY_SIMPLE_NAME = "OrderBySimpleName";
	public static final String CUSTOM_ORDER_FILE = "albumfiles.txt";

	/**
	 * setImageLinking stores exactly these constant instances. That is why the engine can compare
	 * imageLinking with == and != instead of equals; an unknown name falls back to LINK_SCALED.
	 */
	public static final String LINK_ORIGINALS = "LinkOriginals";
	public static final String LINK_ORIGINALS_VIA_SCALED = "LinkOriginalsViaScaled";
	public static final String LINK_SCALED = "LinkScaled";

	/**
	 * Passed to ImageScaler.getScaler by scaleToFit. SCALE_FAST also switches off sharpening, and
	 * highQualityThumbs forces SCALE_SMOOTH for thumbnails whatever the chosen method is.
	 */
	public static final String SCALE_SMOOTH = "ScaleSmooth";
	public static final String SCALE_MEDIUM = "ScaleMedium";
	public static final String SCALE_FAST = "ScaleFast";

	/**
	 * Skin folder copied into every output folder. When the skin has no "res" folder, makeAlbum
	 * also uses it as srcResDir and sets resDir to null.
	 */
	final static String GIFS_DIR = "gifs";
	/**
	 * Name of the processed style sheet. It is written once into resDir, or into each output
	 * folder when there is no resDir.
	 */
	private static final String STYLES_FILE = "styles.css";

	/**
	 * Icon used for a folder that has no representing image. It is taken from the skin resources
	 * and linked through resPath.
	 */
	private static final String FOLDER_FILE = "folder.gif";

	/**
	 * Film strip overlay drawn on thumbnails and images of files that are
	 * represented by a .THM file. Static so that plugins can use the same
	 * image.
	 */
	static Image filmImage = new ImageIcon(JAlbumObject.class
			.getResource("images/bigfilm.png")).getImage();

	/**
	 * Base name of the index pages: getIndexName turns it into "index.html", "index2.html" and so
	 * on for the ".html" extension.
	 */
	private static final String DEFAULT_INDEX_PAGE_NAME = "index";

	/**
	 * Used as the page size when rows is 0, so a folder of up to 999 items fits on a single index
	 * page.
	 */
	private static final int MAX_ROWS = 999;

	/**
	 * Static, so it is shared by every bean in the JVM and keeps its entries between runs.
	 * Templates see it as $application.
	 */
	protected static final Map application = new PrintSafeHashMap();

	/**
	 * Recreated at the start of each generating run. Both addImageLinks and addFilteredImageSizes
	 * ask it for the icon that represents a file or folder.
	 */
	AlbumObjectFactory albumObjectFactory;
	private ImageInfoFormatter formatter = new ImageInfoFormatter();
	/**
	 * Program-wide settings: the skin, plugin and program folders, and the flag that decides
	 * whether old output files are deleted.
	 */
	private Config cfg = Config.getConfig();
	/**
	 * Object whose public fields are tried first when an undotted ${name} expression is looked up
	 * in handleExpressionLanguage; the interpreter's namespace is the fallback.
	 */
	Object using;
	/**
	 * Fresh map per run, exposed to templates as $album, so that scripts on different pages of one
	 * run can share data.
	 */
	private Map album;
	/**
	 * Root of the scope chain: the values from addGlobals with the extras pushed on top. Folder,
	 * index and file scopes are created as its children.
	 */
	Scope globalVariables;
	/**
	 * Maps each listed File, folders included, to its Scope. registerVariables fills it; index
	 * pages, slide pages and the iterators read it. It is replaced at each run.
	 */
	Map fileVariables;
	/**
	 * Progress counters carried in every AlbumBeanEvent. makeThumbs increments processedFiles
	 * under a lock, because several image threads share it.
	 */
	private int processedFiles;
	private int totalFiles;

	private String directory = "";
	/**
	 * The size string and its parsed box are kept in step by setThumbSize; the initial values
	 * match "124x124".
	 */
	private String thumbSize = "124x124";
	private String imageSize = "800x800";
	/**
	 * The size strings last actually written to disk. They are set only after a scaled image or
	 * thumbnail has been saved.
	 */
	private String lastThumbSize;
	private String lastImageSize;
	/**
	 * Bounding boxes used by calcDimension and scaleToFit. Images are only shrunk to fit, never
	 * enlarged.
	 */
	Dimension thumbDim = new Dimension(124, 124);
	Dimension imageDim = new Dimension(800, 800);
	private int cols = 6;
	private int rows = 4;
	private int qualityPercent = 75;
	private int sharpenPercent = 50;
	private boolean progressiveMode = true;
	private boolean classicReaders = true;
	private boolean useThumbForFolderIcon = false;
	/**
	 * A value above 1 makes makeAlbumForDirectory start that many worker threads per folder;
	 * otherwise images are processed on the calling thread.
	 */
	private int nThreads = 1;
	private boolean slides = true;
	/**
	 * Copy-on-write list: add and remove install a modified clone, so the fire methods can iterate
	 * over the reference they read without holding the lock.
	 */
	private transient Vector albumBeanListeners;
	private String dateFormat = "";
	private String scalingMethod = SCALE_MEDIUM;
	private boolean useLayoutHints = true;
	private boolean debugMode;
	private boolean subdirs = true;
	/**
	 * When set, existing output is kept: folders are not cleaned, and images and thumbnails are
	 * rebuilt only when their source is newer.
	 */
	private boolean appendImages = false;
	/**
	 * When set, a subfolder is processed only if its output folder is missing or older than the
	 * input, both measured deeply through IO.deepLastModified.
	 */
	private boolean updatedDirsOnly = false;
	private boolean excludeByDefault = false;
	private boolean keepMetaData = false;
	private String indexPageName = DEFAULT_INDEX_PAGE_NAME;
	/**
	 * Non-null only during a run with a frameset skin. It holds the user's index name while
	 * indexPageName carries a "-frame" suffix; makeAlbum restores both in a finally block.
	 */
	private String framesetPageName;
	private boolean urlEncode = false;
	/**
	 * Named ordering; setImageOrdering also clears customImageOrdering, so the last call of the
	 * two setters decides.
	 */
	private String imageOrdering = ORDER_BY_DATE;
	private Comparator customImageOrdering;
	private boolean metaData = true;
	/**
	 * When set, pages are written into the input folder itself, and makeAlbum overwrites
	 * outputDirectory with directory.
	 */
	private boolean sameDirectory = false;
	private String outputDirectory = "album";
	/**
	 * Holds one of the three LINK_ constants; see setImageLinking for why identity comparison
	 * works.
	 */
	private String imageLinking = LINK_SCALED;
	private boolean copyOriginals;
	private String skin = "Chameleon";
	private String style = "Black.css";
	private String resourceDirectory = "res";
	private String thumbDirectory = "thumbs";
	private String closeupDirectory = "slides";
	private String slideDirectory = "slides";
	private String thumbnailPrefix = "";
	private String closeupPrefix = "";
	private String pageExtension = ".html";
	private boolean includeDirectories = true;
	private Map userVariables = new PrintSafeHashMap();
	private Map skinVariables = new PrintSafeHashMap();
	private Map extras = new PrintSafeHashMap();
	private boolean frames;
	private String accountProfileName = "";
	private String remoteDirectory = "album";
	// FTP settings of the Publish tab (bound by field name, saved in projects)
	private String ftpServer = "";
	private String ftpPort = "21";
	private String ftpUser = "";
	private String ftpPassword = "";
	private boolean passiveMode;
	private boolean savePassword = true;
	private boolean alwaysUploadPages;
	/** The connection the Publish tab opened; uploadAlbumWithFeedback sends over it. */
	transient FtpBean ftpBean;
	private boolean reverseOrder;
	/**
	 * List of JAFilterNode entries, each pairing a filter with a stage from 1 to 5. Within one
	 * stage, filters run in the order they were added.
	 */
	private LinkedList filters = new LinkedList();
	private String characterEncoding;
	private String textEncoding;
	/**
	 * When set, every written page is encoded as UTF-8 and $textEncoding says so; otherwise
	 * textEncoding is used for both.
	 */
	private boolean writeUTF8 = true;
	private boolean directoriesFirst = true;
	/**
	 * Regular expression handed to every AlbumFileFilter; the default matches names that begin
	 * with a dot.
	 */
	private String ignorePattern = "\\..*";
	private String includePattern = "";

	/**
	 * Comment sources used by readComment, each later source overriding an earlier one: Exif user
	 * comment, Exif image description (only if still empty), IPTC caption, JPEG comment, and
	 * finally comments.properties.
	 */
	boolean textFileComment = true;
	boolean jpegComment = false;
	boolean iptcCaption = true;
	boolean exifUserComment = true;
	boolean highQualityThumbs = true;
	boolean exifImageDescription = false;
	/**
	 * Replaced at each run from dateFormat; an empty pattern gives the platform default. makeSlide
	 * formats with it under the parser lock, because the image threads share it.
	 */
	private DateFormat df = new SimpleDateFormat();

	/**
	 * Computed from the initial skin name; setSkin recomputes it together with srcResDir.
	 */
	private File skinDir = new File(cfg.skinsDir, skin);
	private File slidesDir;
	private File resDir;
	/**
	 * The skin's "res" folder, or its gifs folder when "res" is missing. Folder icons and copied
	 * file icons are taken from here.
	 */
	public File srcResDir;
	/**
	 * Absolute roots set by makeAlbum. Event paths are made relative to the parent of
	 * rootImageDir, and $rootPath is measured from rootOutputDir.
	 */
	private File rootImageDir;
	private File rootOutputDir;

	// State of the index page currently being generated
	int currentRows;
	/**
	 * indexNum, files, imagesPerIndex, indexImageCount, currentRows and indexVariables are written
	 * by makeIndexPages and read by the parser's iterators while index.htt is parsed. They hold
	 * meaningful values only during that loop.
	 */
	int indexNum;
	/**
	 * The items being paged; folders are included when includeDirectories is set.
	 */
	File[] files;
	int imagesPerIndex;
	int indexImageCount;
	Scope indexVariables;

	/**
	 * Beanshell interpreter. It is set up during the makeAlbum() phase.
	 */
	Interpreter interpreter;

	/**
	 * The parser used to interpret the template pages. Is set up during the
	 * makeAlbum() phase.
	 */
	TemplateParser parser;

	/**
	 * Takes the JVM's default encoding as the text encoding. The two listed platform encodings are
	 * replaced with ISO-8859-1 through setTextEncoding, which also rewrites the system property.
	 */
	public AlbumBean() {
		textEncoding = System.getProperty("file.encoding");
		if (textEncoding.equals("MacRoman") || textEncoding.equals("Cp1252"))
			setTextEncoding("ISO-8859-1");
		initInterpreter();
	}

	/**
	 * Each call creates a new interpreter, so variables and definitions from an earlier run are
	 * gone. Classes are looked up in the skin's plugins folder first, if it exists, then in the
	 * program's plugins folder.
	 */
	void initInterpreter() {
		interpreter = new Interpreter();
		File skinPluginsDir = new File(skinDir, "plugins");
		ClassLoader loader = null;
		try {
			if (skinPluginsDir.exists()) {
				loader = new URLClassLoader(new URL[] {
						skinPluginsDir.toURL(), cfg.pluginsDir.toURL() });
			} else {
				loader = new URLClassLoader(
						new URL[] { cfg.pluginsDir.toURL() });
			}
			// If a folder cannot be turned into a URL, the catch leaves the interpreter with its
			// default class loader.
			interpreter.setClassLoader(loader);
		} catch (MalformedURLException ex) {
		}
	}

	/**
	 * Writes every non-transient field. After reading, albumBeanListeners and ftpBean are null;
	 * the fire methods check for a null listener list.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
	}

	/**
	 * Set the album's input root directory.
	 */
	public void setDirectory(String newDirectory) {
		directory = newDirectory;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Set the maximum size of thumbnail images.
	 */
	public void setThumbSize(String newThumbSize) throws ParameterException {
		// parseSize accepts forms such as "800x600", "800X600" or "800 600", giving Dimension(800,
		// 600).
		thumbSize = newThumbSize;
		thumbDim = parseSize(thumbSize);
	}

	public String getThumbSize() {
		return thumbSize;
	}

	/**
	 * Set the maximum size of large images.
	 */
	public void setImageSize(String newImageSize) throws ParameterException {
		imageSize = newImageSize;
		imageDim = parseSize(imageSize);
	}

	public String getImageSize() {
		return imageSize;
	}

	/**
	 * Return the image size last stored to file. May be different from the
	 * image size set after a cancelled operation.
	 */
	String getLastImageSize() {
		return lastImageSize;
	}

	/**
	 * Return the thumb size last stored to file. May be different from the thumb
	 * size set after a cancelled operation.
	 */
	String getLastThumbSize() {
		return lastThumbSize;
	}

	/**
	 * Set the number of columns on the index pages.
	 */
	public void setCols(int newCols) {
		cols = newCols;
	}

	public int getCols() {
		return cols;
	}

	/**
	 * Set the JPEG quality of thumbnails and large images.
	 */
	public void setQualityPercent(int newQualityPercent) {
		qualityPercent = newQualityPercent;
	}

	public int getQualityPercent() {
		return qualityPercent;
	}

	/**
	 * Strength of sharpening to apply after resize. A value of 0 will give no
	 * sharpening, a value of 100 will give maximum sharpening and values
	 * between 0 and 100 will result in a blend between no and maximum
	 * sharpening.
	 */
	public void setSharpenPercent(int newSharpenPercent) {
		sharpenPercent = newSharpenPercent;
	}

	public int getSharpenPercent() {
		return sharpenPercent;
	}

	public void setProgressiveMode(boolean newProgressiveMode) {
		progressiveMode = newProgressiveMode;
	}

	public boolean isProgressiveMode() {
		return progressiveMode;
	}

	/*
	 * Use classic JPEG readers to get beter performance at the cost of less
	 * capable JPEGs being accepted
	 */
	public void setClassicReaders(boolean newClassicReaders) {
		classicReaders = newClassicReaders;
	}

	/*
	 * Use classic JPEG readers to get better performance at the cost of less
	 * capable JPEGs being accepted
	 */
	public boolean isClassicReaders() {
		return classicReaders;
	}

	public void setUseThumbForFolderIcon(boolean newUseThumbForFolderIcon) {
		useThumbForFolderIcon = newUseThumbForFolderIcon;
	}

	public boolean isUseThumbForFolderIcon() {
		return useThumbForFolderIcon;
	}

	public void setNThreads(int nThreads) {
		this.nThreads = nThreads;
	}

	public int getNThreads() {
		return nThreads;
	}

	public void setSlides(boolean newSlides) {
		slides = newSlides;
	}

	public boolean isSlides() {
		return slides;
	}

	public void setDateFormat(String newDateFormat) {
		dateFormat = newDateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * Uses the parser's current variables, so it needs a parser created by makeAlbum(true). The
	 * output is UTF-8 when writeUTF8 is set, otherwise textEncoding.
	 */
	public void processTemplateFile(File source, File dest) throws IOException,
			ElementException {
		String data = IO.readTextFile(source);
		data = processTemplate(data);
		IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
	}

	/**
	 * Replace $-tags and ja-tags in a template string with the appropriate
	 * values.
	 */
	public String processTemplate(String template) throws ElementException {
		String data = template;
		// $-variables are replaced textually first and ja-tags parsed second, so a $name inside a
		// scriptlet is already substituted when BeanShell sees it.
		Replacer replacer = fillReplacer(new Replacer(), parser.getVariables());
		data = replacer.replace(data);
		data = parser.parseElements(data);

		return data;
	}

	/**
	 * Renders a single template with its own variable map and leaves the parser's current set as
	 * it found it.
	 */
	public void processTemplateFile(File source, File dest, Map vars)
			throws IOException, ElementException {
		String data = IO.readTextFile(source);
		Replacer replacer = fillReplacer(new Replacer(), vars);
		data = replacer.replace(data);

		// Process ja-tags
		// The parser's variables are put back afterwards: a scriptlet of a page still being parsed
		// may call this (e.g. a slide page making its "-orig" page).
		Map outerVars = new HashMap(parser.getVariables());
		// reset also unsets the outer page's names in the interpreter, so none of them leak into
		// this template unless vars supplies them again.
		parser.reset();
		parser.putAll(vars);
		data = parser.parseElements(data);
		// Restoring with putAll also writes the saved values back into the interpreter, not only
		// into the parser's map.
		parser.reset();
		parser.putAll(outerVars);

		IO.writeTextFile(data, dest, writeUTF8 ? "UTF-8" : textEncoding);
	}

	/**
	 * Lists one folder sorted by FileCollection. The two calls differ only in the output folder
	 * handed to AlbumFileFilter: outputDir when folders are wanted, null otherwise.
	 */
	public File[] listFiles(File dir, boolean includeDirs, File outputDir)
			throws IOException {

		FileCollection fc = new FileCollection(this, dir);
		fc.setDoSort(true);

		FileFilter filter;
		if (includeDirs) {
			filter = new AlbumFileFilter(this, outputDir, ignorePattern);
		} else {
			filter = new AlbumFileFilter(this, null, ignorePattern);
		}
		return fc.listFiles(filter);
	}

	/**
	 * Clean the directory if Clean option is on and not appending images.
	 */
	private void cleanIfRequested(File dir) throws IOException {
		// The folder is created first, so cleanDirectory can list it. Cleaning happens only when
		// the config asks for it and images are not being appended.
		dir.mkdir();
		if (cfg.isCleanOutputFiles() && !appendImages)
			cleanDirectory(dir);
	}

	private void cleanDirectory(File dir) throws IOException {
		// Deletes only plain files older than startTime, so files already written in this run and
		// all subfolders survive.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			if (!files[i].isDirectory() && files[i].lastModified() < startTime)
				files[i].delete();
	}

	private void cleanDirectoryTree(File dir) throws IOException {
		File[] files = dir.listFiles();
		// Recurses into a subfolder before checking its own age. A folder can only be deleted once
		// the files inside it are gone, because File.delete fails on a non-empty folder.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				cleanDirectoryTree(files[i]);
			}
			if (files[i].lastModified() < startTime) {
				files[i].delete();
			}
		}
	}

	/**
	 * Set when makeAlbum starts. It is the cut-off that tells old output from output of the
	 * current run when cleaning.
	 */
	private long startTime;

	private void makeAlbumForDirectory(File dir, File outputDir, int level)
			throws ParameterException, IOException, OperationAbortedException,
			ElementException {
		// Processes one input folder into outputDir and then recurses into subfolders; level is 0
		// for the root and increases by one per depth.
		if (!dir.isDirectory())
			throw new ParameterException(Msg.getString("engine.invalidDirectoryError"));

		// files holds the album items without folders. filesDirs adds folders when either
		// subfolders or folder items are wanted; otherwise both names refer to the same array.
		File[] files = listFiles(dir, false, null);

		File[] filesDirs = files;
		if (subdirs || includeDirectories) {
			filesDirs = listFiles(dir, true, outputDir);
		}

		// Don't process anything if there are no files.
		if (filesDirs.length == 0)
			return;

		// Cleaning is skipped when output and input are the same folder, because the originals
		// there are older than startTime and would be deleted.
		outputDir.mkdirs();
		if (!outputDir.equals(dir)) {
			cleanIfRequested(outputDir);
		}
		// The thumbs folder is cleaned in every folder; when it is left empty at the end,
		// removeIfEmpty deletes it again.
		File thumbsDir = new File(outputDir, thumbDirectory);
		cleanIfRequested(thumbsDir);

		// Copy the skin's resource directory into the album.
		File styleResDir = new File(skinDir, "styles/"
				+ IO.baseName(style));
		// Skin resources are copied only at the root level. The per-style folder is copied second,
		// so its files overwrite same-named skin files. The style sheet is then rendered with the
		// global variables into resDir.
		if (resDir != null && level == 0) {
			IO.copyDirectoryContent(srcResDir, // Source
					resDir, // Destination
					true); // OverWrite?
			// If we have per-style resource files...
			if (styleResDir.exists())
				IO.copyDirectoryContent(styleResDir, // Source
						resDir, // Destination
						true); // Overwrite?

			// Process the style file, adding standard variables
			File styleFile = new File(skinDir, "styles/"
					+ style);
			if (style != null && styleFile.exists())
				processTemplateFile(styleFile, new File(resDir, STYLES_FILE),
						globalVariables);
		}

		// Copy gifs
		File gifsDir = new File(skinDir, GIFS_DIR);
		// Copied into each output folder, because pages refer to gifs relative to their own folder
		// when there is no resDir.
		if (gifsDir.exists()) {
			File outputGifsDir = new File(outputDir, GIFS_DIR);
			cleanIfRequested(outputGifsDir);
			IO.copyDirectoryContent(gifsDir, outputGifsDir, true);
		}

		// The first event announces the metadata phase and carries the running totals across all
		// folders.
		AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, IO
				.relativePath(dir, rootImageDir.getParentFile()), Msg.getString("engine.readingMetadataInfo"),
				0, files.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);
		// Files that fail registration are removed from both lists, so neither the index pages nor
		// the image step ever sees them.
		Collection errorFiles = registerVariables(dir, filesDirs, outputDir);
		filesDirs = excludeErrorFiles(filesDirs, errorFiles);
		files = excludeErrorFiles(files, errorFiles);

		eventObject = new AlbumBeanEvent(this, dir, IO.relativePath(dir,
				rootImageDir.getParentFile()), Msg.getString("engine.makingIndexPages"), 0, files.length, processedFiles, totalFiles);
		fireImageProcessingStarted(eventObject);

		// Index pages show folders as items only with includeDirectories; the images-only list is
		// passed too, so that $totalImages counts images.
		makeIndexPages(dir, outputDir, includeDirectories ? filesDirs : files,
				files, level);
		// The slides folder is needed for slide pages and also for scaled images, since scaled
		// files are written there under every linking mode except originals.
		if (slides || imageLinking != LINK_ORIGINALS) {
			slidesDir = new File(outputDir, slideDirectory);
			slidesDir.mkdir();
			cleanIfRequested(slidesDir);
		}
		// Must come after makeIndexPages: it overwrites each file's link variables with
		// slide-relative paths, for example "../thumbs/a.jpg" instead of "thumbs/a.jpg", which the
		// index pages must not see.
		adjustImageLinks(outputDir, files);

		// Used to orchestrate the image processing threads.
		final Counter c = new Counter(0);
		// Each worker runs makeThumbs over the same arrays and takes indices from c until none are
		// left, so each file is handled once. All workers are joined before any error is examined.
		if (nThreads > 1) {
			ThreadGroup threads = new ThreadGroup("Image processing threads");
			ImageProcessingThread[] processThreads = new ImageProcessingThread[nThreads];
			for (int i = 0; i < nThreads; i++) {
				processThreads[i] = new ImageProcessingThread(this, threads,
						"Processing thread " + i, c, dir, outputDir, files);
				processThreads[i].start();
			}

			for (int i = 0; i < nThreads; i++) {
				try {
					processThreads[i].join();
				} catch (InterruptedException ex) {
					// Ignore
				}
			}

			// Rethrows the first stored failure in thread order with its own type; other checked
			// causes are wrapped in a RuntimeException.
			for (int i = 0; i < nThreads; i++) {
				Throwable t = processThreads[i].throwable;
				if (t != null) {
					if (t instanceof ElementException)
						throw (ElementException) t;
					else if (t instanceof IOException)
						throw (IOException) t;
					else if (t instanceof OperationAbortedException)
						throw (OperationAbortedException) t;
					else if (t instanceof RuntimeException)
						throw (RuntimeException) t;
					else if (t instanceof Error)
						throw (Error) t;
					else
						throw new RuntimeException(t);
				}
			}

		} else {
			// Single-threaded path: the same loop, with one caller drawing every index from the
			// counter.
			makeThumbs(c, dir, outputDir, files);
		}
		// A folder holding only subfolders or non-image files leaves these folders empty, and they
		// are removed.
		removeIfEmpty(new File(outputDir, thumbDirectory));
		removeIfEmpty(new File(outputDir, slideDirectory));
		// Each subfolder gets an output folder with the same name and is checked against
		// needsToProcessDir before the recursion.
		if (subdirs) {
			for (int i = 0; i < filesDirs.length; i++) {
				if (filesDirs[i].isDirectory()) {
					final File sourceSubDir = filesDirs[i];
					final File outputSubDir = new File(outputDir, sourceSubDir
							.getName());
					if (needsToProcessDir(sourceSubDir, outputSubDir)) {
						makeAlbumForDirectory(filesDirs[i], outputSubDir,
								level + 1);
					}

				}
			}
		}
	}

	/**
	 * Return true if the directory needs to be processed. This is always the
	 * case unless the {@link #updatedDirsOnly updatedDirsOnly} flag is set, in
	 * which case it is only true if the output directory does not exist or is
	 * older than the input directory.
	 */
	private boolean needsToProcessDir(File inputDir, File outputDir)
			throws IOException {
		return !updatedDirsOnly || !outputDir.exists()
				|| IO.deepLastModified(inputDir) > IO.deepLastModified(outputDir);
	}

	private static void removeIfEmpty(File dir) throws IOException {
		// Deletes the folder only when it exists and has no entries at all.
		if (dir.exists() && dir.listFiles().length == 0)
			dir.delete();
	}

	private File[] excludeErrorFiles(File[] files, Collection errorFiles) {
		// Returns the same array untouched when there is nothing to exclude. Otherwise removeAll
		// matches by File.equals and keeps the original order.
		if (errorFiles.size() == 0)
			return files;
		LinkedList remainingFiles = new LinkedList();
		for (int i = 0; i < files.length; i++)
			remainingFiles.addLast(files[i]);
		remainingFiles.removeAll(errorFiles);
		files = new File[remainingFiles.size()];
		Iterator it = remainingFiles.iterator();
		int i = 0;
		while (it.hasNext()) {
			files[i] = (File) it.next();
			i++;
		}
		return files;
	}

	/**
	 * Opens the file with ImageInfo, collecting comments and decoding them in textEncoding; an
	 * unreadable format becomes an IOException naming the file.
	 */
	ImageInfo getImageInfo(File file) throws IOException {
		ImageInfo ii = new ImageInfo();
		FileInputStream fis = new FileInputStream(file);
		ii.setCollectComments(true);
		ii.setInput(fis);
		ii.setEncoding(textEncoding);
		// Reject formats that ImageInfo can't read
		if (!ii.check()) {
			// The stream is closed on both the reject path and the success path, since ImageInfo
			// keeps no reference that is needed later.
			fis.close();
			throw new IOException(
					Msg.getString("engine.unsupportedFileFormatError") + file.getName());
		}
		fis.close();
		return ii;
	}

	/**
	 * Gives the link to the original file as seen from a page. A relative path back to the input
	 * is used only when output is separate, originals are not copied and linking is not scaled.
	 * Otherwise the bare name is used, since the original then sits beside the pages, and slide
	 * pages prepend "../", for example "../a.jpg".
	 */
	private String getOriginalPath(File file, File fromDir, boolean inSlides) {
		final String fromSlides = inSlides ? "../" : "";
		String path;
		if (!outputDirectory.equals(directory) && !copyOriginals
				&& imageLinking != LINK_SCALED) {
			path = attemptRelativePath(file, fromDir);
		} else {
			path = fromSlides + encode(file.getName());
		}
		return path;
	}

	private String attemptRelativePath(File file, File fromDir) {
		// The result is URL-encoded only when it is truly relative.
		final String rel = IO.relativePath(file, fromDir);
		File relativeFile = new File(rel);
		if (relativeFile.isAbsolute()) {
			// We'll get here because relativePath() couldn't calculate a relative path
			// Return a file path instead, but since this could contain non-ASCII characters, we must not encode it.
			return "file:" + rel;
		}
		return encode(rel);
	}

	/**
	 * Get meta information. Directories can contain a special Java property
	 * file called "meta.properties". It can contain information like about who
	 * has taken the images or about the event or subject of the images that
	 * might be useful for the HTML templates.
	 * 
	 * The text file contains one string value per line and should looks like
	 * this:
	 * 
	 * headline=Some headline here
	 * 
	 * The associations (like "headline" in the example) can be used as
	 * variables in the template files. Entries with empty values are dropped.
	 * 
	 * @param dir
	 *            the current directory
	 * @return the meta data properties object
	 */
	static Map getFolderProperties(File dir) throws IOException {
		File mapFile = new File(dir, "meta.properties");
		if (mapFile.exists()) {
			Map props = IO.readMapFile(mapFile);
			// Entries with empty values are removed through the iterator, which avoids a
			// ConcurrentModificationException while the map is being walked.
			for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (((String) e.getValue()).equals("")) {
					it.remove();
				}
			}
			return props;
		}
		return new HashMap();
	}

	/**
	 * Uses a folderIcon from meta.properties first. Failing that, and only with
	 * useThumbForFolderIcon, it picks the first supported file directly in the folder. A listing
	 * error gives null.
	 */
	File getFolderThumbnailFile(File file) {
		File f = doGetFolderThumbnailFile(file);

		if (f == null && useThumbForFolderIcon) {
			try {
				// Lists files without folders, so the fallback never picks an image inside a
				// subfolder.
				File[] files = listFiles(file, false, rootOutputDir);
				for (int i = 0; i < files.length; i++)
					if (FileFilters.isFileSupported(files[i]))
						return files[i]; // Will use first image we
										 // find.
				return f;
			} catch (IOException ex) {
				return null;
			}
		} else {
			return f;
		}
	}

	/**
	 * Returns the exact path if it exists. Otherwise it searches the album-filtered listing of dir
	 * for an entry with that exact name, and returns null if none matches.
	 */
	private File makeFile(File dir, String path) {
		File f = new File(dir, path);
		if (f.exists())
			return f;
		else {
			FileCollection fc = new FileCollection(this, dir);
			File[] files = fc.listFiles(new AlbumFileFilter(this,
					null, ignorePattern), true);
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().equals(path))
					return files[i];
			}
		}
		return null;
	}

	private File doGetFolderThumbnailFile(File file) {
		try {
			Map props = getFolderProperties(file);

			String fileName = (String) props.get("folderIcon");
			if (!exists(fileName)) {
				return null;
			}

			// An optional folderIconDirectory names a subfolder that folderIcon is resolved
			// against; a blank value keeps the folder itself.
			String directoryName = (String) props.get("folderIconDirectory");
			File dir = file;
			if (exists(directoryName))
				dir = new File(file, directoryName);

			File f = makeFile(dir, fileName);
			// If folderIcon names a folder, that folder's own icon is looked up, so
			// meta.properties files can point several levels down. An IOException anywhere gives
			// null.
			if (f != null && f.exists()) {
				if (!f.isDirectory()) {
					return f;
				} else {
					return getFolderThumbnailFile(f);
				}
			}
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Adds the link paths, with the prefixed directory and URL encoding if
	 * flag is set. The <code>representingFile</code> variable is set. This is
	 * the icon of the link that will be shown on index pages.
	 */
	private File addImageLinks(File file, Scope vars, File outputDir,
			File fromDir, boolean inSlides) throws IOException {
		// From an index page, slides are reached downwards through "slides/"; from a slide page,
		// the index folder is reached upwards through "../". For example, a thumbnail is
		// "thumbs/a.jpg" on the index page and "../thumbs/a.jpg" on the slide.
		final String toSlides = inSlides ? "" : slideDirectory + "/";
		final String fromSlides = inSlides ? "../" : "";
		final String fileName = file.getName();
		final String label = IO.baseName(fileName);
		String closeupPath = null;
		String originalPath = null;
		String iconPath = null;
		// Relative path to resources from the page's folder, or the gifs folder when the skin has
		// no resources.
		final String resPath = (resDir != null) ? IO.relativePath(resDir,
				fromDir) : fromSlides + GIFS_DIR;
		// A sibling file with the same base name and a .THM extension stands in as the picture for
		// a file that cannot be scaled itself.
		final File thmFile = new File(file.getParentFile(), IO
				.baseName(file.getName())
				+ ".THM");
		String thumbPath;
		String imagePath;
		File representingFile;

		// A folder links to its own index page, for example "sub/index.html", or to the frameset
		// page during a frames run.
		if (file.isDirectory()) {
			closeupPath = fromSlides + encode(file.getName()) + "/"
					+ getJAlbumWeb();

			// When the folder has a representing image, its thumbnail path is built from the
			// folder name, the image's folder relative to this folder, the thumbs folder and the
			// .jpg name. An image directly in "sub" gives "sub/thumbs/a.jpg".
			AlbumObject ao = albumObjectFactory.createInstance(file);

			representingFile = ao.getRepresentingIconFile();
			if (representingFile != null) {
				// For a LinkFile, the folder of the link's target decides the path, because that
				// is where its thumbnail was made.
				File to = representingFile instanceof LinkFile ? ((LinkFile) representingFile)
						.getLink()
						: representingFile;
				String path = IO.relativePath(to.getParentFile(), file);
				// relativePath gives "." for the same folder, which is dropped so that the
				// combined path has no "./" part.
				if (".".equals(path)) {
					path = "";
				}
				path = IO.combinePaths(file.getName(), path);
				path = IO.combinePaths(path, thumbDirectory);
				path = IO.combinePaths(path, thumbnailPrefix
						+ jpegName(representingFile.getName()));
				imagePath = thumbPath = encode(path);
			} else {
				// Without a representing image, the folder icon stands for the thumbnail, the
				// image and the icon alike.
				String s = resPath + '/' + FOLDER_FILE;
				imagePath = iconPath = thumbPath = s;
				representingFile = new File(srcResDir, FOLDER_FILE);
			}
		} else {
			// A file that cannot be scaled links straight to its original. Its thumbnail comes
			// from a .THM sibling when there is one; otherwise a type icon is copied into resDir
			// and shown.
			if (!isSupported(file)) {
				// We cannot resize this file
				closeupPath = originalPath = getOriginalPath(file, fromDir, inSlides);

				if (thmFile.exists()) {
					thumbPath = fromSlides + thumbDirectory + "/"
							+ thumbnailPrefix
							+ encode(jpegName(fileName));
					imagePath = toSlides
							+ encode(jpegName(fileName));
					representingFile = thmFile;
				} else {
					representingFile = FileFilters.getIconFor(file, this);
					IO.copyFile(representingFile, resDir, false);
					String s = resPath + '/' + representingFile.getName();
					imagePath = iconPath = thumbPath = s;
				}
			} else {
				// A supported file always gets a thumbnail in the thumbs folder, named with a .jpg
				// extension, for example "thumbs/a.jpg" for "a.png".
				thumbPath = fromSlides + thumbDirectory + "/" + thumbnailPrefix
						+ encode(jpegName(fileName));

				if (thmFile.exists()) {
					representingFile = thmFile;
				} else {
					representingFile = file;
				}

				// Slide pages exist when slides are on or when originals are linked through scaled
				// images; closeupPath then points at "slides/a.html".
				if (slides || imageLinking == LINK_ORIGINALS_VIA_SCALED)
					closeupPath = toSlides + encode(label) + pageExtension;
				// Linking to originals: imagePath is the original, and without slides the index
				// links straight to it.
				if (imageLinking == LINK_ORIGINALS) {
					imagePath = getOriginalPath(file, fromDir, inSlides);
					if (!slides)
						closeupPath = imagePath;
				} else {
					// Via scaled: the scaled image is shown and the original is offered separately
					// as originalPath.
					if (imageLinking == LINK_ORIGINALS_VIA_SCALED) {
						imagePath = toSlides
								+ encode(jpegName(fileName));
						originalPath = getOriginalPath(file, fromDir, inSlides);
					} else {
						imagePath = toSlides
								+ encode(jpegName(fileName));
						if (!slides)
							closeupPath = toSlides
									+ encode(jpegName(fileName));
					}
				}
			}
		}
		// iconPath and originalPath are put only when computed here, so a value from an earlier
		// call on the same scope stays in place.
		vars.put("thumbPath", thumbPath);
		if (iconPath != null)
			vars.put("iconPath", iconPath);
		vars.put("closeupPath", closeupPath);
		vars.put("imagePath", imagePath);
		if (originalPath != null)
			vars.put("originalPath", originalPath);
		vars.put("representingFile", representingFile);
		return representingFile;
	}

	/**
	 * Fills the variables every page sees: settings, engine objects, folders and localised texts.
	 */
	void addGlobals(Map vars) {
		vars.put("generator", "JAlbum " + PRODUCT_DISPLAY_VERSION);
		vars.put("generatorUrl", "http://jalbum.net");
		vars.put("internalVersion", PRODUCT_INTERNAL_VERSION);
		vars.put("styleFile", STYLES_FILE);
		vars.put("skin", skin);
		if (style != null)
			vars.put("style", style);
		vars.put("maxImageWidth", new Integer(imageDim.width));
		vars.put("maxImageHeight", new Integer(imageDim.height));
		vars.put("maxThumbWidth", new Integer(thumbDim.width));
		vars.put("maxThumbHeight", new Integer(thumbDim.height));
		vars.put("rows", new Integer(rows));
		vars.put("cols", new Integer(cols));
		vars.put("engine", this);
		// The main window can be null; the explorer is then left out entirely rather than stored
		// as null.
		vars.put("window", JAlbum.mainFrame);
		if (JAlbum.mainFrame != null) {
			vars.put("explorer", JAlbum.mainFrame.albumExplorer.explorer);
		}
		vars.put("album", album);
		vars.put("application", application);
		vars.put("programDirectory", cfg.progDir.getAbsoluteFile());
		vars.put("skinDirectory", skinDir);
		vars.put("rootImageDirectory", rootImageDir);
		vars.put("rootOutputDirectory", rootOutputDir);
		if (resDir != null)
			vars.put("resDirectory", resDir);
		if (srcResDir != null)
			vars.put("skinResDirectory", srcResDir);
		// The date is formatted with df, so its pattern follows the dateFormat setting of the
		// current run.
		vars.put("currentDate", df.format(new Date()));
		int tf = totalFiles;
		// With updatedDirsOnly, totalFiles counts only changed files, so the whole tree is
		// recounted to give templates the real album total.
		if (updatedDirsOnly) {
			try {
				tf = countFiles(new File(directory));
			} catch (IOException ex) {
			}
		}
		vars.put("totalAlbumImages", new Integer(tf));
		vars.put("textEncoding", writeUTF8 ? "UTF-8" : textEncoding);
		addInternationalTexts(vars);
	}

	/**
	 * Builds a file's comment from several sources in turn, each later one overriding an earlier
	 * one when it is present. Errors in any source are ignored, and the result is "" rather than
	 * null.
	 */
	String readComment(File file, File imageDir, Metadata metadata) {
		String comment = null;
		if (metadata != null) {
			try {
				if (metadata.containsDirectory(ExifDirectory.class)) {
					formatter.setMetadata(metadata);
					formatter.setDateFormat(df);
					Directory directory = metadata
							.getDirectory(ExifDirectory.class);
					ExifDescriptor desc = new ExifDescriptor(directory);

					// Get the relevant tags
					if (exifUserComment)
						comment = desc.getUserCommentDescription();
					// The Exif image description is used only when the user comment is empty or
					// blank.
					if (exifImageDescription && !exists(comment))
						comment = (String) formatter
								.format(ExifDirectory.TAG_IMAGE_DESCRIPTION); // Exif image description
				}
				// A non-blank IPTC caption overrides the Exif text.
				if (iptcCaption && metadata.containsDirectory(IptcDirectory.class)) {
					final Directory directory = metadata
							.getDirectory(IptcDirectory.class);
					final String iptcComment = directory
							.getString(IptcDirectory.TAG_CAPTION);
					if (exists(iptcComment)) {
						comment = iptcComment;
					}
				}
			} catch (MetadataException ex) {
			}
		}

		// JPEG comments are joined with ", " and skipped when they start like a vendor stamp. An
		// error while reading them is ignored.
		if (jpegComment) {
			try {
				ImageInfo ii = getImageInfo(file);
				String jpegComment = "";
				int ncomm = ii.getNumberOfComments();
				for (int i = 0; i < ncomm; i++) {
					if (i > 0)
						jpegComment += ", ";
					jpegComment += ii.getComment(i);
				}

				if (exists(jpegComment) && !isCopyright(jpegComment)) {
					comment = jpegComment;
				}
			} catch (Throwable t) {
			}
		}

		// An entry for this file name in the folder's comments.properties takes precedence over
		// every embedded comment.
		if (textFileComment) {
			final File commentFile = new File(imageDir, "comments.properties");
			if (commentFile.exists()) {
				try {
					final Map comments = IO.readMapFile(commentFile);
					String textFileComment = (String) comments.get(file
							.getName());
					if (textFileComment != null) {
						comment = textFileComment;
					}
				} catch (IOException ex) {
				}
			}
		}

		return (comment != null) ? comment : "";
	}

	/**
	 * Adds localised skin texts, both as "text.<key>" variables and as the bundle itself under
	 * $texts.
	 */
	private void addInternationalTexts(Map vars) {
		try {
			// Add language-specific text to vars
			// Read config, if given, or use default locale
			Locale locale;
			// The language comes from an extra named "language" when one is set, otherwise from
			// the JVM's default locale.
			if (extras.containsKey("language"))
				locale = new Locale((String) extras.get("language"), "");
			else
				locale = Locale.getDefault();
			SmartResourceBundle texts = null;
			// Looks in the skin's "texts" folder first and falls back to the skin folder itself;
			// if both are missing, the outer catch adds nothing.
			try {
				texts = SmartResourceBundle.getBundle(new File(skinDir,
						"texts"), "texts", locale);
			} catch (MissingResourceException ex) {
				texts = SmartResourceBundle.getBundle(skinDir, "texts", locale);
			}
			// Dotted keys such as "text.title" are replaced as $text.title but skipped by setVars,
			// so scripts reach them through $texts.
			for (Iterator it = texts.getKeys().iterator(); it.hasNext();) {
				String k = (String) it.next();
				vars.put("text." + k, texts.getString(k));
			}
			vars.put("texts", texts);
		} catch (MissingResourceException ex) {
		}
	}

	/** Test if string is likely to be copyright information */
	private static boolean isCopyright(String s) {
		// Comment prefixes written by common cameras and imaging software.
		if (s.startsWith("ACD Systems Digital Imaging")
				|| s.startsWith("LEAD Technologies")
				|| s.startsWith("AppleMark") || s.startsWith("Intel(R) JPEG Library")
				|| s.startsWith("Created with The GIMP") || s.startsWith("ASCII")
				|| s.startsWith("OLYMPUS DIGITAL CAMERA")
				|| s.startsWith("KONICA MINOLTA")
				|| s.startsWith("File written by Adobe Photoshop"))
			return true;
		else
			return false;
	}

	/**
	 * Loads meta.properties into the folder's scope.
	 */
	private void registerFolderVariables(File file, Scope vars)
			throws IOException {
		Map fp = getFolderProperties(file);
		// "descript" is renamed "description". A "title" is also copied to "folderTitle"; without
		// one, "title" becomes the folder's name, for example "Summer" for a folder named Summer.
		String desc = (String) fp.get("descript");
		if (desc != null) {
			fp.put("description", desc); // so we can just use $description in
										 // template pages
		}
		fp.remove("descript");

		String title = (String) fp.get("title");
		if (title != null) {
			fp.put("folderTitle", title);
		} else {
			fp.put("title", file.getName()); // so we can just use $title in
											 // template pages
		}
		// The properties are put last, so they override "label" and any other name already set in
		// vars.
		vars.putAll(fp);
	}

	/**
	 * Recomputes one file's variables including its filtered sizes, reusing the scope it already
	 * has.
	 */
	public void registerVariables(File file, File outputDir)
			throws IOException {
		registerVariables(file, outputDir, true);
	}

	private void registerVariables(File file, File outputDir,
			boolean calculateSizes) throws IOException {
		// Reuses the file's scope when there is one, so values set by other steps are kept and
		// only the names written here are replaced.
		Scope vars = (Scope) fileVariables.get(file);
		if (vars == null) {
			vars = new Scope(globalVariables);
			fileVariables.put(file, vars);
		}
		final String fileName = file.getName();

		vars.put("fileName", fileName);
		vars.put("fileDate", new FormattedDate(file.lastModified(), df));

		// Files get a size and a label without the extension, "a.jpg" giving "a". Folders get the
		// folder flag, their plain name as label, and their meta.properties values.
		if (!file.isDirectory()) {
			vars.put("fileSize", new Long(file.length()));
			vars.put("label", IO.baseName(fileName));
		} else {
			vars.put("folder", true);
			// label same as fileName so registerFolderVariables can
			// override it with values from meta.properties
			vars.put("label", fileName);
			registerFolderVariables(file, vars);
		}
		Metadata imageInfo = null;
		// Metadata and orientation are read only for supported images. With metaData off, only the
		// orientation is looked up.
		if (isSupported(file)) {
			if (metaData) {
				try {
					imageInfo = JpegMetadataReader.readMetadata(file);
					if (imageInfo != null) {
						addImageInfo(file, imageInfo, vars);
						// The orientation found here replaces the raw Exif value that addImageInfo
						// stored.
						vars.put("orientation", RotationSupport
								.getOrientationAsString(file));
					}
				} catch (MetadataException ex) {
				} catch (JpegProcessingException ex) {
					System.err.println(ex);
				} catch (ArrayIndexOutOfBoundsException ex) {
					System.err.println(ex);
				} catch (IOException ex) {
					System.err.println(ex);
				}
			} else {
				try {
					vars.put("orientation", RotationSupport
							.getOrientationAsString(file));
				} catch (IOException ex) {
				} catch (ArrayIndexOutOfBoundsException ex) {
					System.err.println(ex);
				}
			}
		}

		// readComment runs after addImageInfo, so its result replaces the comment taken from
		// metadata.
		if (!file.isDirectory())
			vars.put("comment", readComment(file, file.getParentFile(), imageInfo));
		// Link paths are computed relative to the output folder, as seen from an index page;
		// adjustImageLinks later recomputes them for slides.
		File representingFile = addImageLinks(file, vars, outputDir, outputDir,
				false);

		// Record original image size and calculate dimensions of thumbnail.
		int originalWidth;
		int originalHeight;

		// Pixel sizes are read from the representing file: a .THM sibling, an icon or the image
		// itself. GIFs are read with ImageInfo and every other type with the first matching
		// ImageIO reader.
		String ext = IO.extensionOf(representingFile).toLowerCase();
		if (ext.equals("gif")) {
			ImageInfo ii = getImageInfo(representingFile);
			originalWidth = ii.getWidth();
			originalHeight = ii.getHeight();
			vars.put("formatName", ii.getFormatName());
		} else {
			ImageInputStream iis = new FileImageInputStream(representingFile);
			try {
				Iterator it = ImageIO.getImageReaders(iis);
				if (!it.hasNext())
					throw new IOException("Unsupported file format for "
							+ representingFile);
				ImageReader reader = (ImageReader) it.next();
				// Forward-only reading with metadata ignored is enough for the size query; the
				// finally block closes the stream even when no reader matches.
				reader.setInput(iis, true, true);
				final int minIndex = reader.getMinIndex();
				originalWidth = reader.getWidth(minIndex);
				originalHeight = reader.getHeight(minIndex);
				vars.put("formatName", reader.getFormatName());
				reader.dispose();
			} finally {
				iis.close();
			}
		}
		// With JPEG comments enabled, the representing file's comment overrides the one just set
		// when it exists.
		if (jpegComment) {
			addOldJPEGComment(representingFile, vars);
		}
		vars.put("originalWidth", new Integer(originalWidth));
		vars.put("originalHeight", new Integer(originalHeight));
		// Bulk registration passes false, because makeIndexPages computes each item's filtered
		// sizes once the file scopes are linked to their page.
		if (calculateSizes) {
			addFilteredImageSizes(file, vars);
		}
	}

	/**
	 * Joins all comment blocks with ", " (two blocks "A" and "B" give "A, B") and keeps the result
	 * only when it is non-blank and not a vendor stamp; any failure leaves vars as it was.
	 */
	private void addOldJPEGComment(File file, Map vars) {
		try {
			ImageInfo ii = getImageInfo(file);
			String comment = "";
			int ncomm = ii.getNumberOfComments();
			for (int i = 0; i < ncomm; i++) {
				if (i > 0)
					comment += ", ";
				comment += ii.getComment(i);
			}

			if (exists(comment) && !isCopyright(comment)) {
				vars.put("comment", comment);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Read variables, or register errors for files not supported or damaged. No
	 * scaling of images is done.
	 * 
	 * @return the erroneous files
	 */
	private Collection registerVariables(File imageDir, File[] files,
			File outputDir) {
		// Registers every listed item with a fresh scope and collects the ones that fail.
		final LinkedList errorFiles = new LinkedList();

		// comments.properties is read once per folder instead of once per file; if it cannot be
		// read, the map stays empty.
		final File commentFile = new File(imageDir, "comments.properties");
		Map comments = new HashMap();
		if (commentFile.exists()) {
			try {
				comments = IO.readMapFile(commentFile);
			} catch (IOException ex) {
			}
		}

		for (int i = 0; i < files.length; i++) {
			try {
				// The new scope replaces any earlier one for this file, so a second run starts
				// from clean per-file values.
				Scope vars = new Scope(globalVariables);
				fileVariables.put(files[i], vars);
				registerVariables(files[i], outputDir, false);

				// The properties comment is applied again after registration, above the JPEG
				// comment that registerVariables may have put last.
				if (textFileComment) {
					String comment = (String) comments.get(files[i].getName());
					if (comment != null) {
						vars.put("comment", comment);
					}
				}

			} catch (Throwable t) {
				t.printStackTrace(System.err);
				// The failure is logged and reported to listeners, and the loop continues, so a
				// damaged file only drops that file.
				errorFiles.add(files[i]);
				fireErrorOccured(t, files[i]);
			}
		}
		return errorFiles;
	}

	/**
	 * Process a given beanshell file with freshly set up global variables.
	 */
	public void processBeanShellFile(File f) throws ElementException,
			IOException {
		// Replaces globalVariables with a newly built scope before running the script, so the
		// script sees the current settings.
		globalVariables = new Scope();
		addGlobals(globalVariables);
		globalVariables = globalVariables.push(extras);
		processBeanShellFile(f, globalVariables);
	}

	/**
	 * A missing file is silently skipped.
	 */
	void processBeanShellFile(File f, Map vars) throws ElementException,
			IOException {
		if (f.exists()) {
			String content = IO.readTextFile(f);
			processExpression(content, vars);
		}
	}

	/**
	 * Evaluates with the globals and the extras, through a scope that is discarded afterwards.
	 */
	Object processExpression(String expr) throws ElementException {
		Scope vars = new Scope(globalVariables);
		vars = vars.push(extras);
		return processExpression(expr, vars);
	}

	/**
	 * The variables are copied into the interpreter before evaluation and stay set there
	 * afterwards.
	 */
	Object processExpression(String expr, Map vars) throws ElementException {
		setVars(vars, interpreter);
		return doProcessExpression(expr);
	}

	/**
	 * Turns BeanShell errors into ElementException with the line number and details.
	 * ParseException and TargetError are subclasses of EvalError, so they have to be caught first.
	 */
	Object doProcessExpression(String expr) throws ElementException {
		try {
			return interpreter.eval(expr);
		} catch (ParseException e) {
			throw new ElementException(e.getMessage() + "\n\nDetails:\n"
					+ e.getErrorSourceFile());
		} catch (TargetError e) {
			Throwable t = e.getTarget();
			// A user abort raised inside a script is passed on unchanged, so cancelling works even
			// from template code.
			if (t instanceof OperationAbortedException)
				throw (OperationAbortedException) t;
			// The message includes the target's stack trace, captured through a StringWriter.
			String s = "Exception caused by line " + e.getErrorLineNumber()
					+ ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage();
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			e.getTarget().printStackTrace(out);
			out.close();
			throw new ElementException(s + "\n\nStack trace:\n"
					+ sw.toString());
		} catch (EvalError e) {
			throw new ElementException("Evaluation error on line "
					+ e.getErrorLineNumber() + ":\n\nDetails:\n"
					+ e.getMessage());
		}
	}

	/**
	 * Counts non-folder items through the album filter, descending into folders only with subdirs.
	 * A null listing counts as 0.
	 */
	public int countFiles(File dir) throws IOException {
		int counter = 0;
		FileCollection fc = new FileCollection(this, dir);
		File[] filesDirs = fc.listFiles(new AlbumFileFilter(this,
				getInterpretedOutputDirectory(), ignorePattern));
		if (filesDirs == null)
			return 0;
		for (int i = 0; i < filesDirs.length; i++) {
			if (filesDirs[i].isDirectory()) {
				if (subdirs)
					counter += countFiles(filesDirs[i]);
			} else {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Like countFiles, but it skips subfolders that needsToProcessDir rejects, so the total
	 * matches the work an updatedDirsOnly run will do.
	 */
	int countChangedFiles(File inputDir, File outputDir) throws IOException {
		int counter = 0;
		FileCollection fc = new FileCollection(this, inputDir);
		File[] inputSubFiles = fc.listFiles(new AlbumFileFilter(this,
				getInterpretedOutputDirectory(), ignorePattern));
		if (inputSubFiles == null)
			return 0;
		for (int i = 0; i < inputSubFiles.length; i++) {
			File inputSubFile = inputSubFiles[i];
			if (inputSubFile.isDirectory()) {
				File outputSubDir = new File(outputDir, inputSubFile.getName());
				if (subdirs && needsToProcessDir(inputSubFile, outputSubDir))
					counter += countChangedFiles(inputSubFiles[i], outputSubDir);
			} else {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Validates the settings and resolves the folders without generating anything.
	 */
	public void init() throws ParameterException, IOException,
			OperationAbortedException, ElementException {
		makeAlbum(false);
	}

	public void makeAlbum() throws ParameterException, IOException,
			OperationAbortedException, ElementException {
		makeAlbum(true);
	}

	/**
	 * Uploads the album folder tree dir (relative: under the image directory) into the current
	 * remote directory of ftpBean, then the project settings props as the project file. A smart
	 * upload (fullUpdate false) sends only files missing on the server or of another size there,
	 * and pages always when alwaysUploadPages is set. Each sent file is reported to the listeners;
	 * an abort from them throws OperationAbortedException.
	 */
	public void uploadAlbumWithFeedback(File dir, Properties props, boolean fullUpdate)
			throws IOException, FtpException {
		// A relative dir is resolved against the image folder.
		if (!dir.isAbsolute())
			dir = new File(directory, dir.getPath());
		if (!dir.isDirectory())
			throw new FileNotFoundException(dir.getPath());
		// Progress counts every local file, uploaded or skipped, so that processedFiles reaches
		// totalFiles.
		processedFiles = 0;
		totalFiles = countUploadFiles(dir);
		uploadDirectory(dir, dir.getName(), fullUpdate);
		// The settings are published with the album, so the password stays off the server.
		props.remove("ftpPassword");
		// The settings go to a temporary file with the project extension and are sent under the
		// project file name. Each level of uploadDirectory leaves with "..", so the remote folder
		// here is the starting one.
		File settings = File.createTempFile("upload", JAlbumFrame.PROJECT_EXTENSION);
		try {
			OutputStream out = new FileOutputStream(settings);
			try {
				props.store(out, "JAlbum Project");
			} finally {
				out.close();
			}
			ftpBean.putBinaryFile(settings.getPath(), JAlbumFrame.PROJECT_FILE_NAME);
		} finally {
			settings.delete();
		}
	}

	/**
	 * Counts every file in the tree without album filters, matching the listing that
	 * uploadDirectory walks.
	 */
	private static int countUploadFiles(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			n += files[i].isDirectory() ? countUploadFiles(files[i]) : 1;
		return n;
	}

	/** Uploads the content of dir into the current remote directory, subfolders recursively. */
	private void uploadDirectory(File dir, String relPath, boolean fullUpdate)
			throws IOException, FtpException {
		// Reads the remote folder once into a name-to-size map. For example, a local file of 1024
		// bytes against a remote size of 1000 is sent again.
		Map remoteSizes = new HashMap();
		for (FtpListResult r = ftpBean.getDirectoryContent(); r.next();)
			remoteSizes.put(r.getName(), new Long(r.getSize()));
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			// A folder is created remotely only if its name is missing, then entered, uploaded
			// recursively and left with "..".
			if (files[i].isDirectory()) {
				if (!remoteSizes.containsKey(name))
					ftpBean.makeDirectory(name);
				ftpBean.setDirectory(name);
				uploadDirectory(files[i], relPath + "/" + name, fullUpdate);
				ftpBean.setDirectory("..");
				continue;
			}
			Long remoteSize = (Long) remoteSizes.get(name);
			// A file is sent on a full update, when missing, when its size differs, or when it is
			// a page and pages are always sent.
			if (fullUpdate || remoteSize == null || remoteSize.longValue() != files[i].length()
					|| (alwaysUploadPages && name.endsWith(pageExtension))) {
				fireImageProcessingStarted(new AlbumBeanEvent(this, dir, relPath, name, i + 1,
						files.length, processedFiles, totalFiles));
				ftpBean.putBinaryFile(files[i].getPath(), name);
			}
			// The finished event is fired for skipped files too, and an abort returned by a
			// listener stops the upload.
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, relPath, name, i + 1,
					files.length, ++processedFiles, totalFiles);
			fireImageProcessingFinished(eventObject);
			if (eventObject.isAborted())
				throw new OperationAbortedException();
		}
	}

	/**
	 * Validate the settings and prepare the engine. If doMake is set, the
	 * album is also generated.
	 */
	private void makeAlbum(boolean doMake) throws ParameterException,
			IOException, OperationAbortedException, ElementException {
		// Sets up a run; with doMake it also generates the album.
		startTime = System.currentTimeMillis();
		myAssert(directory != null, Msg.getString("engine.missingDirectoryError"));
		// With sameDirectory the output folder is the input folder, and outputDirectory is
		// overwritten to say so.
		if (!sameDirectory)
			myAssert(outputDirectory != null, Msg.getString("engine.missingOutputDirectoryError"));
		else
			outputDirectory = directory;
		myAssert(thumbSize != null, Msg.getString("engine.missingThumbSizeError"));
		myAssert(imageSize != null, Msg.getString("engine.missingImageSizeError"));

		File inputDir = new File(directory);
		File outputDir = null;
		// An empty directory is accepted only when preparing without generating; the roots then
		// stay unresolved.
		if ((directory != null && directory.length() > 0) || doMake) {
			if (!inputDir.isDirectory())
				throw new IOException(Msg.getString("engine.notADirectoryError"));
			// Absolute, so that a relative directory such as "photos" has a parent folder.
			inputDir = inputDir.getAbsoluteFile();
			// Both roots are absolute, so that the parent folder used for event paths exists even
			// for a relative input such as "photos".
			outputDir = getInterpretedOutputDirectory().getAbsoluteFile();
			if (!outputDir.exists())
				outputDir.mkdirs();
			rootImageDir = inputDir;
			rootOutputDir = outputDir;
		}

		// With a "res" folder, resources go to resDir, and old content there is cleaned like other
		// output. Without one, resDir is null and the gifs folder stands in as the source.
		srcResDir = new File(skinDir, "res");
		if (srcResDir.exists()) {
			resDir = new File(rootOutputDir, resourceDirectory);
			if (resDir.exists() && cfg.isCleanOutputFiles() && !appendImages)
				cleanDirectoryTree(resDir);
		} else {
			resDir = null;
			srcResDir = new File(skinDir, GIFS_DIR);
		}

		// The totals cover the changed files of the whole tree before any folder is processed.
		processedFiles = 0;
		totalFiles = countChangedFiles(inputDir, outputDir);
		fileVariables = new PrintSafeHashMap();
		album = new PrintSafeHashMap();
		// The date format is built once per run, from the pattern or from the platform default.
		if (dateFormat != null && !dateFormat.equals(""))
			df = new SimpleDateFormat(dateFormat);
		else
			df = new SimpleDateFormat();
		// Preparation ends here; nothing below runs for init.
		if (!doMake)
			return;

		// Fresh factory, interpreter and parser per run, so the scripts of one run cannot see
		// definitions from another.
		albumObjectFactory = new AlbumObjectFactory(this);
		initInterpreter();
		parser = new TemplateParser();
		globalVariables = new Scope();
		addGlobals(globalVariables);
		globalVariables = globalVariables.push(extras);
		// The system init script runs before the globals are handed to the parser, and the skin's
		// init.bsh runs after, against the same global scope.
		processBeanShellFile(new File(cfg.progDir, "system/init.bsh"),
				globalVariables);
		parser.putAll(globalVariables);
		processBeanShellFile(new File(skinDir, "init.bsh"), globalVariables);
		// Linking originals through scaled images needs slide pages, so slides are switched on.
		if (imageLinking == LINK_ORIGINALS_VIA_SCALED)
			setSlides(true);
		try {
			// Skins with a frameset page get their index pages renamed
			File framesetFile = new File(skinDir, "frameset.htt");
			// With a frameset template, each folder's frameset takes the index name, and the index
			// pages become "<name>-frame".
			if (framesetFile.exists()) {
				frames = true;
				framesetPageName = indexPageName;
				indexPageName = indexPageName + "-frame";
			}
			makeAlbumForDirectory(inputDir, outputDir, 0);
		} finally {
			// Restores the names even after an error, so the settings show the user's values
			// again.
			if (frames) {
				frames = false;
				indexPageName = framesetPageName;
				framesetPageName = null;
			}
		}
		inputDir = null;
	}

	/**
	 * Returning false once ALLBITS is set tells AWT that no more updates are wanted for the image.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int width, int height) {
		if ((infoflags & ALLBITS) != 0)
			return false;
		return true;
	}

	/**
	 * Writes the paged index pages of one folder.
	 */
	private void makeIndexPages(File imageDir, File outputDir, File[] files,
			File[] filesOnly, int level) throws IOException, ElementException {
		this.files = files;
		// For example, rows 4 and cols 6 give 24 items per page, so 30 items need 2 pages and the
		// second page holds 6 items in 1 row. rows 0 uses MAX_ROWS as the page size.
		imagesPerIndex = rows * cols;
		if (rows == 0)
			imagesPerIndex = MAX_ROWS;
		int totalIndexes = (int) Math.ceil((double) files.length
				/ imagesPerIndex);
		// With no items, there are no pages at all, and totalIndexes is 0.
		if (files.length == 0)
			return;

		// The folder scope sits under the globals, and each page scope is created under it.
		Scope dirVars = new Scope(globalVariables);
		dirVars.put("level", new Integer(level));
		registerFolderVariables(imageDir, dirVars);
		dirVars.put("imageDirectory", imageDir);
		dirVars.put("outputDirectory", outputDir);
		dirVars.put("firstIndexPage", encode(getIndexName(0)));
		dirVars.put("lastIndexPage", encode(getIndexName(totalIndexes - 1)));
		dirVars.put("files", files);
		dirVars.put("fileVariables", fileVariables);
		dirVars.put("totalImages", new Integer(filesOnly.length));
		dirVars.put("currentDate", df.format(new Date()));
		// When a parent run registered this folder as an item, its scope supplies the parent's
		// page for the back link. Otherwise, and during frames runs, the first existing index file
		// in the parent output folder is linked, and none if nothing is found.
		Map parentVars = (Map) fileVariables.get(imageDir);
		if (parentVars != null && !frames) {
			dirVars.put("parentIndexPage", "../" + parentVars.get("indexPage"));
		} else {
			String parentWeb = getExistingWeb(outputDir.getParentFile());
			if (parentWeb != null)
				dirVars.put("parentIndexPage", "../" + parentWeb);
		}
		// Paths from this folder to the root and to resources, for example "../.." two levels
		// down.
		dirVars.put("rootPath", IO.relativePath(rootOutputDir, outputDir));
		dirVars.put("resPath", resDir != null ? IO.relativePath(resDir,
				outputDir) : GIFS_DIR);
		dirVars.put("stylePath", resDir != null ? IO.relativePath(resDir,
				outputDir) + '/' + STYLES_FILE : STYLES_FILE);

		// Without resDir, the style sheet is rendered into every folder with that folder's
		// variables.
		if (resDir == null) {
			File styleFile = new File(skinDir, "styles/" + style);
			if (style != null && styleFile.exists())
				processTemplateFile(styleFile, new File(outputDir, STYLES_FILE),
						dirVars.push(extras));
		}

		// The frameset is written per folder under the name saved in framesetPageName.
		File framesetFile = new File(skinDir, "frameset.htt");
		if (framesetFile.exists()) {
			processTemplateFile(framesetFile, new File(outputDir,
					framesetPageName + pageExtension), dirVars.push(extras));
		}

		// Page 0 is "index.html" and page 1 "index2.html". Page number, total and previous/next
		// links are set only when there is more than one page.
		for (indexNum = 0; indexNum < totalIndexes; indexNum++) {
			indexVariables = new Scope(dirVars);
			indexVariables.put("indexPage", encode(getIndexName(indexNum)));
			indexImageCount = Math.min(imagesPerIndex, files.length - indexNum
					* imagesPerIndex);
			indexVariables.put("indexImageCount", new Integer(indexImageCount));
			currentRows = (int) Math.ceil((double) indexImageCount / cols);
			indexVariables.put("currentRows", new Integer(currentRows));
			if (totalIndexes > 1) {
				indexVariables.put("indexNum", new Integer(indexNum + 1));
				indexVariables.put("totalIndexes", new Integer(totalIndexes));
				if (indexNum > 0)
					indexVariables.put("previousIndexPage",
							encode(getIndexName(indexNum - 1)));
				if (indexNum < totalIndexes - 1)
					indexVariables.put("nextIndexPage",
							encode(getIndexName(indexNum + 1)));
			}

			// Link the file scopes of this page to the index scope
			for (int i = indexNum * imagesPerIndex; i < files.length
					&& i < imagesPerIndex * (indexNum + 1); i++) {
				// Re-parenting each item's scope onto this page makes names missing in the file
				// scope resolve from the page scope. The neighbour links span pages, following the
				// whole files array.
				Scope locals = (Scope) fileVariables.get(files[i]);
				locals.setOuter(indexVariables);
				locals.put("imageNum", new Integer(i + 1));
				locals.put("currentFile", files[i]);
				locals.put("current", fileVariables.get(files[i]));
				locals.put("local", locals.getMap());
				if (i > 0)
					locals.put("previous", fileVariables.get(files[i - 1]));
				if (i < files.length - 1)
					locals.put("next", fileVariables.get(files[i + 1]));
				// Sizes are computed here, after linking, because size-modifying filters may read
				// page variables.
				addFilteredImageSizes(files[i], locals);
			}

			// The index template is read again for each page, $-replaced, then parsed with the
			// page variables; IO.writeChangedTextFile is used for the result.
			Replacer replacer = fillReplacer(new Replacer(), indexVariables
					.push(extras));
			String template = IO.readTextFile(new File(skinDir, "index.htt"));
			template = replacer.replace(template);
			StringBuffer buf = new StringBuffer();
			parser.reset();
			parser.putAll(indexVariables.push(extras));
			parser.parseElements(template, buf);
			String indexContent = buf.toString();
			File f = new File(outputDir, getIndexName(indexNum));
			IO.writeChangedTextFile(indexContent, f, writeUTF8 ? "UTF-8"
					: textEncoding);
		}
	}

	/**
	 * Calculate the closeup and thumbnail sizes of a file, taking orientation
	 * and size-modifying filters into account.
	 */
	private void addFilteredImageSizes(File file, Scope vars)
			throws IOException {
		// Icon-type files skip the size filters, unless a .THM sibling or a representing file
		// supplies real image data.
		boolean hasIcon = FileFilters.hasIcon(file);
		File repFile = new File(file.getParentFile(), IO.baseName(file
				.getName())
				+ ".THM");
		if (repFile.exists())
			hasIcon = false;
		AlbumObject ao = albumObjectFactory.createInstance(file);
		repFile = ao.getRepresentingIconFile();
		if (repFile != null)
			hasIcon = false;

		int originalWidth = ((Integer) vars.get("originalWidth")).intValue();
		int originalHeight = ((Integer) vars.get("originalHeight")).intValue();
		String orientation = (String) vars.get("orientation");
		// When no orientation was found for the file, the representing file's is tried; broken
		// data is reported and ignored.
		if (orientation == null && repFile != null) {
			try {
				orientation = RotationSupport.getOrientationAsString(repFile);
			} catch (IOException ok) {
			} catch (Throwable t) {
				System.err.println("File " + repFile
						+ " has broken data structures. Orientation data ignored");
			}
		}

		Dimension imageDim;
		// A quarter-turn orientation swaps landscape dimensions: 3000x2000 becomes 2000x3000, which
		// fits an 800x800 box as 533x800.
		if (orientation != null && !orientation.equals("normal") && !orientation.equals("180")
				&& originalWidth > originalHeight)
			imageDim = new Dimension(originalHeight, originalWidth);
		else
			imageDim = new Dimension(originalWidth, originalHeight);

		// Sizes follow the image pipeline. Stages 1 and 2 shape the scaled image, stage 3 changes
		// only the closeup output, and stages 4 and 5 apply to the thumbnail built from the
		// stage-2 size.
		Dimension closeupDim = imageDim;
		// When linking to originals, no scaled image is made, so the page shows the original pixel
		// size.
		if (imageLinking != LINK_ORIGINALS) {
			imageDim = closeupDim = calcDimension(imageDim.width,
					imageDim.height, this.imageDim);
			if (!hasIcon) {
				imageDim = getFilteredSize(imageDim, vars, 1);
				imageDim = getFilteredSize(imageDim, vars, 2);
				closeupDim = getFilteredSize(imageDim, vars, 3);
			}
			vars.put("imageWidth", new Integer(closeupDim.width));
			vars.put("imageHeight", new Integer(closeupDim.height));
		} else {
			vars.put("imageWidth", new Integer(originalWidth));
			vars.put("imageHeight", new Integer(originalHeight));
		}

		// The first thumbnail size is the plain fit. With filters in use, it is recomputed from
		// the stage-4 size and then passed through stage 5.
		Dimension thumbDim = calcDimension(imageDim.width, imageDim.height,
				this.thumbDim);
		if (!hasIcon) {
			imageDim = getFilteredSize(imageDim, vars, 4);
			thumbDim = calcDimension(imageDim.width, imageDim.height,
					this.thumbDim);
			thumbDim = getFilteredSize(thumbDim, vars, 5);
		}
		vars.put("thumbWidth", new Integer(thumbDim.width));
		vars.put("thumbHeight", new Integer(thumbDim.height));
	}

	/**
	 * Add a $-variable replacement for each non-null, non-map variable.
	 */
	static Replacer fillReplacer(Replacer replacer, Map variables) {
		// Map values are skipped, so nested scopes and maps do not become $-replacements; for
		// example $title becomes the title value's toString().
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null && !(e.getValue() instanceof Map))
				replacer.add("$" + (String) e.getKey(), e.getValue()
						.toString());
		}
		return replacer;
	}

	/**
	 * During a frames run, folder links point to the frameset page rather than the "-frame" index.
	 */
	private String getJAlbumWeb() {
		return (framesetPageName != null ? framesetPageName : indexPageName)
				+ pageExtension;
	}

	/**
	 * Returns the first name in this list that exists in dir, or null when none does.
	 */
	private String getExistingWeb(File dir) {
		String[] indexFiles = { getJAlbumWeb(), "index.htm", "index.html",
				"index.jsp", "index.asp", "index.php3" };
		for (int i = 0; i < indexFiles.length; i++) {
			File test = new File(dir, indexFiles[i]);
			if (test.exists())
				return indexFiles[i];
		}
		return null;
	}

	/**
	 * Return the name with a ".jpg" extension unless it already is a JPEG
	 * name.
	 */
	public static String jpegName(String name) {
		// For example "a.png" gives "a.jpg", "a.JPEG" stays as it is, and a name without a dot is
		// returned unchanged.
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1)
			return name;
		String ext = name.substring(dotIndex + 1).toLowerCase();
		if (!ext.equals("jpg") && !ext.equals("jpeg"))
			return name.substring(0, dotIndex) + ".jpg";
		return name;
	}

	/**
	 * Set the link and navigation variables used on the slide pages.
	 */
	private void adjustImageLinks(File outputDir, File[] files)
			throws IOException {
		// Only with slides: every file's scope gets resource paths, link paths and navigation as
		// seen from the slides folder.
		if (slides) {
			File slidesDir = new File(outputDir, slideDirectory);
			String resPath = resDir != null ? IO.relativePath(resDir,
					slidesDir) : "../" + GIFS_DIR;
			String stylePath = resDir != null ? IO.relativePath(resDir,
					slidesDir) + '/' + STYLES_FILE : "../" + STYLES_FILE;
			for (int i = 0; i < files.length; i++) {
				Scope locals = (Scope) fileVariables.get(files[i]);
				locals.put("resPath", resPath);
				locals.put("stylePath", stylePath);
				// The link paths are recomputed with inSlides set, replacing the index-relative
				// ones in the same scope.
				addImageLinks(files[i], locals, outputDir, new File(outputDir,
						slideDirectory), true);
				locals.put("files", files);
				locals.put("current", fileVariables.get(files[i]));
				locals.put("local", locals.getMap());
				if (i > 0)
					locals.put("previous", fileVariables.get(files[i - 1]));
				if (i < files.length - 1)
					locals.put("next", fileVariables.get(files[i + 1]));
				locals.put("imageNum", new Integer(i + 1));
				locals.put("currentFile", files[i]);
				locals.put("totalImages", new Integer(files.length));
				// Slide page names are the base name plus the page extension, so "a.jpg" gives
				// "a.html". Navigation covers only the images of this folder, since files holds no
				// folders.
				if (i > 0)
					locals.put("previousPage", encode(getSlideName(files[i - 1])));
				locals.put("currentPage", encode(getSlideName(files[i])));
				if (i < files.length - 1)
					locals.put("nextPage", encode(getSlideName(files[i + 1])));
				locals.put("firstPage", encode(getSlideName(files[0])));
				locals.put("lastPage", encode(getSlideName(files[files.length - 1])));
			}
		}
	}

	/**
	 * Create slide pages, scaled images and thumbnails for the files handed
	 * out by the counter.
	 */
	private void makeThumbs(Counter c, File dir, File outputDir, File[] files)
			throws IOException, OperationAbortedException, ElementException {
		// Copies originals if needed, writes slide pages, and scales images and thumbnails for
		// each index taken from the counter.
		File thumbsDir = new File(outputDir, thumbDirectory);
		thumbsDir.mkdir();
		// next() hands out each index once, so with several threads each file is handled by
		// exactly one of them.
		for (int i = c.next(); i < files.length; i = c.next()) {
			Scope locals = (Scope) fileVariables.get(files[i]);
			// Originals are copied when output is separate and either copying is requested for a
			// non-scaled linking mode, or a non-scalable file is linked under scaled linking,
			// where getOriginalPath expects it beside the pages.
			if (!outputDirectory.equals(directory)
					&& ((copyOriginals && imageLinking != LINK_SCALED) || (imageLinking == LINK_SCALED && !isSupported(files[i])))) {
				IO.copyFile(files[i], outputDir, !appendImages);
			}
			// The slide page is written before the image work, so it exists even when scaling
			// later fails.
			if (slides)
				makeSlide(files, i);

			// The started event may carry an abort request, which is checked below only for files
			// that are about to be scaled.
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, IO
					.relativePath(dir, rootImageDir.getParentFile()), files[i]
					.getName(), i + 1, files.length, processedFiles, totalFiles);
			fireImageProcessingStarted(eventObject);

			// A .THM file, if present, is used as image source
			File file = files[i];
			File repFile = new File(file.getParentFile(), IO.baseName(file
					.getName())
					+ ".THM");
			if (repFile.exists())
				file = repFile;

			// Only files with a .THM sibling or a supported format are scaled; other files just
			// count as processed.
			if (repFile.exists() || isSupported(files[i])) {
				if (eventObject.isAborted())
					throw new OperationAbortedException();
				// Output names use prefix plus .jpg name: "thumbs/a.jpg" and "slides/a.jpg" for
				// "a.png".
				File thumbFile = new File(thumbsDir, thumbnailPrefix
						+ jpegName(files[i].getName()));
				File scaledFile = new File(slidesDir, closeupPrefix
						+ jpegName(files[i].getName()));
				try {
					BufferedImage original;
					// When appending and both outputs are newer than the source, nothing is
					// decoded. The thumbnail check below then also finds nothing to do, so the
					// null image is never used.
					if (appendImages
							&& !isDirty(thumbFile, file)
							&& (imageLinking == LINK_ORIGINALS || !isDirty(
									scaledFile, file))) {
						original = null;
					} else {
						original = FileFilters.loadImage(file, this);
						// Orientation is applied only to pixel data that is wider than high.
						if (original.getWidth() > original.getHeight())
							original = RotationSupport.adjustOrientation(
									original, (String) locals
											.get("orientation"));
						// Stage 1 runs on the full image, then scaling, then stage 2. The result
						// replaces original and feeds the thumbnail.
						if (imageLinking != LINK_ORIGINALS) {
							BufferedImage bi = processFilters(original, locals, 1);
							bi = scaleToFit(bi, imageDim, getScalingMethod());
							bi = processFilters(bi, locals, 2);
							original.flush();
							original = bi;
							// Stage 3 and the film overlay change only the saved closeup. tmpImage
							// is copied when it is the same object as bi, so the thumbnail source
							// stays untouched.
							BufferedImage tmpImage = processFilters(bi, locals, 3);
							if (repFile.exists()) {
								if (tmpImage == bi)
									tmpImage = copyImage(bi);
								Graphics g = tmpImage.getGraphics();
								g.drawImage(filmImage, 1, 2, null);
								g.dispose();
							}
							IIOMetadata meta = null;
							// With keepMetaData, the source's image metadata is read by a reader
							// chosen by file suffix and written into the scaled JPEG.
							if (keepMetaData) {
								ImageInputStream iis = ImageIO
										.createImageInputStream(file);
								try {
									Iterator it = ImageIO.getImageReadersBySuffix(IO
											.extensionOf(file));
									if (it.hasNext()) {
										ImageReader ir = (ImageReader) it.next();
										ir.setInput(iis);
										meta = ir.getImageMetadata(ir.getMinIndex());
										ir.dispose();
									}
								} finally {
									iis.close();
								}
							}
							FileFilters.saveJPEG(tmpImage, scaledFile, this, meta);
							lastImageSize = imageSize;
						}
					}
					// The thumbnail is scaled from the image above: the stage-2 scaled image, or
					// the decoded original when linking to originals. The film overlay goes on
					// before stage 5.
					if (!appendImages || isDirty(thumbFile, file)) {
						BufferedImage bi = processFilters(original, locals, 4);
						BufferedImage thumb = scaleToFit(bi, thumbDim,
								highQualityThumbs ? SCALE_SMOOTH
										: getScalingMethod());
						if (repFile.exists()) {
							Graphics g = thumb.getGraphics();
							g.drawImage(filmImage, 1, 2, null);
							g.dispose();
						}
						bi = processFilters(thumb, locals, 5);
						FileFilters.saveJPEG(bi, thumbFile, this);
						lastThumbSize = thumbSize;
					}
				} catch (Exception ex) {
					// Scaling errors are reported per file, and the loop goes on to the next file.
					fireErrorOccured(ex, files[i]);
				}
			}
			// The count is shared between the image processing threads.
			synchronized (this) {
				// The counter is shared by the image threads, so it is incremented under the
				// bean's lock.
				eventObject = new AlbumBeanEvent(this, dir, IO.relativePath(dir,
						rootImageDir.getParentFile()), files[i].getName(), i + 1,
						files.length, ++processedFiles, totalFiles);
			}
			fireImageProcessingFinished(eventObject);
			// An abort requested in the finished event stops this thread; other threads stop at
			// their next check.
			if (eventObject.isAborted())
				throw new OperationAbortedException();
		}
	}

	/**
	 * Dirty means the output is missing or older than its source.
	 */
	private static boolean isDirty(File dest, File source) {
		if (!dest.exists())
			return true;
		return source.lastModified() > dest.lastModified();
	}

	private void makeSlide(File[] files, int i) throws IOException,
			ElementException {
		Scope locals = (Scope) fileVariables.get(files[i]);
		// Renders one slide page from slide.htt with the file's variables and the extras.
		Scope allLocals = locals.push(extras);
		// The parser and the date format, which the replacer uses for dates, are shared between
		// the image processing threads
		synchronized (parser) {
			// Setting the date, formatting and rendering all happen under the parser lock, because
			// df and the parser are shared between threads.
			locals.put("currentDate", df.format(new Date()));
			Replacer replacer = fillReplacer(new Replacer(), allLocals);
			String template = IO.readTextFile(new File(skinDir, "slide.htt"));
			template = replacer.replace(template);
			parser.reset();
			parser.putAll(allLocals);
			String slideContent = parser.parseElements(template);
			// Written only when changed, through IO.writeChangedTextFile.
			File f = new File(slidesDir, getSlideName(files[i]));
			IO.writeChangedTextFile(slideContent, f, writeUTF8 ? "UTF-8"
					: textEncoding);
		}
	}

	/**
	 * Interpret the Beanshell template. All the variables are copied to the
	 * Beanshell environment before calling the interpreter.
	 */
	class TemplateParser {
		/**
		 * Mirror of the names currently set in the interpreter, which reset and removeAll use to
		 * unset them.
		 */
		private Map variables = new HashMap();

		/**
		 * Index of the first file of the row being rendered.
		 */
		int imageNum;
		/**
		 * Absolute page paths included so far; used by the "once" attribute and never cleared for
		 * the parser's lifetime, which is one run.
		 */
		Set includedPages = new HashSet();
		/**
		 * Content hashes of definition scriptlets already evaluated; like includedPages, never
		 * cleared by reset.
		 */
		Set evaluatedDefinitions = new HashSet();
		/**
		 * Tag names searched for, in the form Elements.getNextElement takes them.
		 */
		private final String[] names = { "ja:ignore", "ja:if", "ja:eval", "%",
				"ja:include", "ja:rowiterator", "ja:coliterator",
				"ja:fileiterator" };

		public TemplateParser() {
		}

		/**
		 * Creates a parser and installs the variables at once.
		 */
		public TemplateParser(Map variables) throws ElementException {
			this();
			putAll(variables);
		}

		/**
		 * Keeps the map and the interpreter in step; undotted names become BeanShell variables.
		 */
		public void putAll(Map variables) throws ElementException {
			this.variables.putAll(variables);
			setVars(variables, interpreter);
		}

		/**
		 * Only undotted names were ever set in the interpreter, so only those are unset before the
		 * map is cleared.
		 */
		public void reset() throws ElementException {
			try {
				for (Iterator it = variables.keySet().iterator(); it.hasNext();) {
					String name = (String) it.next();
					if (name.indexOf('.') == -1)
						interpreter.unset(name);
				}
				variables.clear();
			} catch (EvalError e) {
				throw new ElementException(e.getMessage());
			}
		}

		/**
		 * Removes names both from the map and from the interpreter, so a file's values do not
		 * carry into the next file.
		 */
		public void removeAll(Collection variableKeys) throws ElementException {
			try {
				variables.keySet().removeAll(variableKeys);
				for (Iterator it = variableKeys.iterator(); it.hasNext();) {
					String name = (String) it.next();
					if (name.indexOf('.') == -1)
						interpreter.unset(name);
				}
			} catch (EvalError e) {
				throw new ElementException(e.getMessage());
			}
		}

		public Map getVariables() {
			return variables;
		}

		/**
		 * Convenience form that collects the output in a new buffer.
		 */
		public String parseElements(String doc) throws ElementException {
			StringBuffer buf = new StringBuffer();
			parseElements(doc, buf);
			return buf.toString();
		}

		public void parseElements(String doc, StringBuffer buf)
				throws ElementException {
			try {
				// Renders a document as a chain of recursive calls, one per element. Each handler
				// parses the element's post-element text, so recursion depth grows with the number
				// of elements on the page.
				doc = Elements.stripJSPComments(doc);
				Element elem = Elements.getNextElement(names, doc, true);
				// Text without any element is copied as it is, ending the chain.
				if (elem == null) {
					buf.append(doc);
					return;
				}
				// Text before the element is emitted first, then the handler processes the element
				// and its post-element text.
				buf.append(elem.getPreElement());
				if (elem.getName().equals("ja:if")) {
					handleIfElse(elem, buf);
				} else if (elem.getName().equals("ja:ignore")) {
					handleIgnore(elem, buf);
				} else if (elem.getName().equals("ja:include")) {
					handleInclude(elem, buf);
				} else if (elem.getName().equals("ja:eval")) {
					handleEval(elem, buf);
				} else if (elem.getName().equals("%")) {
					handleScriptlet(elem, buf);
				} else if (elem.getName().equals("$")) {
					handleExpressionLanguage(elem, buf);
				} else if (elem.getName().equals("ja:rowiterator")) {
					handleRowIterator(elem, buf);
				} else if (elem.getName().equals("ja:coliterator")) {
					handleColIterator(elem, buf);
				} else if (elem.getName().equals("ja:fileiterator")) {
					handleFileIterator(elem, buf);
				} else {
					throw new ElementException(Msg.getString("scripting.unknownElementError")
							+ elem.getName());
				}
			} catch (EvalError ex) {
				throw new ElementException(ex.getMessage());
			} catch (UtilEvalError ex) {
				throw new ElementException(ex.getMessage());
			}
		}

		private void handleRowIterator(Element rowIterator, StringBuffer buf)
				throws ElementException {
			// Starts at the first item of the page; for example, page 2 with 24 items per page
			// starts at index 24.
			imageNum = indexNum * imagesPerIndex;
			for (int row = 0; row < currentRows; row++) {
				parseElements(rowIterator.getContent(), buf);
				// Each row advances by one column count, so the column iterator inside sees the
				// next row's first index.
				imageNum += cols;
			}
			// The text after the row iterator is parsed once, after all rows.
			parseElements(rowIterator.getPostElement(), buf);
		}

		private void handleColIterator(Element colsElement, StringBuffer buf)
				throws ElementException {
			// Renders the content once per item of the current row, stopping at the end of the
			// files.
			for (int i = imageNum; i < files.length && i < (imageNum + cols); i++) {
				Scope locals = (Scope) fileVariables.get(files[i]);
				// The file's scope is flattened with the extras, installed, used for
				// $-replacement, and removed after each item.
				Map allLocals = locals.push(extras).flatten();
				putAll(allLocals);
				Replacer replacer = fillReplacer(new Replacer(), allLocals);
				parseElements(replacer.replace(colsElement.getContent()), buf);
				removeAll(allLocals.keySet());
			}
			// Removing file names may also unset page names of the same name, so the page
			// variables are installed again before the following text.
			putAll(indexVariables.push(extras));
			parseElements(colsElement.getPostElement(), buf);
		}

		private void handleFileIterator(Element fileIterator, StringBuffer buf)
				throws ElementException {
			// Walks at most currentRows times cols items from the first of this page.
			imageNum = indexNum * imagesPerIndex;
			// "dirs" renders only folders and "nodirs" only files; without either attribute, both
			// are rendered.
			boolean dirs = fileIterator.getAttributes().containsKey("dirs");
			boolean nodirs = fileIterator.getAttributes().containsKey("nodirs");
			// Generate one pass for each file
			for (int i = imageNum; i < files.length
					&& (i - imageNum) < (currentRows * cols); i++) {
				if (files[i].isDirectory() ? nodirs : dirs)
					continue;
				Scope locals = (Scope) fileVariables.get(files[i]);
				// Put the number of the file on this page
				Scope imageNumFix = new Scope(locals);
				imageNumFix.put("imageNum", new Integer(i + 1));
				// Add variables to namespace
				Map allLocals = imageNumFix.push(extras).flatten();
				// imageNum is put into a child scope, so the shared file scope is not changed by
				// this pass.
				putAll(allLocals);
				// Replace $-variables
				Replacer replacer = fillReplacer(new Replacer(), allLocals);
				parseElements(replacer.replace(fileIterator.getContent()), buf);
				// Remove variables
				removeAll(allLocals.keySet());
			}
			// Restores the page variables that the per-file removals may have unset.
			putAll(indexVariables.push(extras));
			parseElements(fileIterator.getPostElement(), buf);
		}

		private void handleIfElse(Element ifElem, StringBuffer buf)
				throws ElementException {
			// Either "exists" (a variable name) or "test" (an expression) is required, and "not"
			// inverts the result.
			String existTest = ifElem.getAttribute("exists");
			String testExpression = ifElem.getAttribute("test");
			boolean not = ifElem.getAttributes().containsKey("not");
			if (existTest == null && testExpression == null)
				throw new ElementException(Msg.getString("scripting.missingAttibutesForJaIfElement"));
			Element elseElem = null;
			// An else branch counts only when the next ja-element is ja:else and only whitespace
			// separates them.
			Element nextElem = Elements.getElementByName("ja:", ifElem
					.getPostElement(), true);
			if (nextElem != null && nextElem.getName().equals("ja:else")) {
				elseElem = nextElem;
				String whiteCheck = elseElem.getPreElement();
				StringTokenizer testTokenizer = new StringTokenizer(whiteCheck);
				if (testTokenizer.hasMoreTokens())
					throw new ElementException(Msg.getString("scripting.elseNotFollowingIfError"));
			}
			// "exists" tests the parser's variable with the lenient exists; "test" evaluates the
			// attribute and compares the text with "true". For example, exists="comment" is true
			// for any non-empty comment.
			try {
				if ((existTest != null && (not ? !exists(variables
						.get(existTest)) : exists(variables
						.get(existTest))))
						|| (testExpression != null && (not ? !(parseAttributeValue(testExpression)
								.equals("true"))
								: parseAttributeValue(testExpression).equals(
										"true")))) {
					parseElements(ifElem.getContent(), buf);
					if (elseElem == null)
						parseElements(ifElem.getPostElement(), buf);
					else
						parseElements(elseElem.getPostElement(), buf);
				} else {
					if (elseElem == null)
						parseElements(ifElem.getPostElement(), buf);
					else {
						parseElements(elseElem.getContent(), buf);
						parseElements(elseElem.getPostElement(), buf);
					}
				}
			} catch (ElementException ex) {
				throw ex;
			} catch (Exception ex) {
				// Any other failure is reported as an expression that does not give a boolean,
				// quoting the test text.
				ex.printStackTrace(System.out);
				throw new ElementException(Msg.getString("scripting.expressionNotEvaluatingToBooleanError") + testExpression
						+ Msg.getString("scripting.expressionNotEvaluatingToBooleanError2"));
			}
		}

		/** Lenient exists() */
		private boolean exists(Object o) {
			// Unlike the static exists(String), a string of only spaces counts as present here.
			if (o == null)
				return false;
			else if (o instanceof String || o instanceof StringBuffer)
				return o.toString().length() > 0;
			else
				return true;
		}

		private void handleIgnore(Element elem, StringBuffer buf)
				throws ElementException {
			// Ignored content is copied out without being parsed.
			buf.append(elem.getContent());
			parseElements(elem.getPostElement(), buf);
		}

		private void handleInclude(Element elem, StringBuffer buf)
				throws ElementException, EvalError, UtilEvalError {
			// The page attribute may itself be a scriptlet or expression and is evaluated first.
			String page = (String) elem.getAttributes().get("page");
			if (page == null)
				throw new ElementException(Msg.getString("scripting.missingPageAttributeForJaIncludeElementError"));
			page = parseAttributeValue(page);
			File f = new File(page);
			boolean once = elem.getAttributes().containsKey("once");
			boolean root = elem.getAttributes().containsKey("root");

			// "once" keys on the absolute form of the page name before it is resolved against the
			// search folders.
			if (once && includedPages.contains(f.getAbsolutePath())) {
				parseElements(elem.getPostElement(), buf);
				return;
			}
			includedPages.add(f.getAbsolutePath());

			// Relative pages are resolved against the root image folder with "root". Otherwise the
			// current image folder, the skin folder and the program's includes folder are tried in
			// turn.
			if (!f.isAbsolute()) {
				if (root) {
					File curdir = (File) variables.get("rootImageDirectory");
					if (curdir != null)
						f = new File(curdir, page);
				} else {
					File curdir = (File) variables.get("imageDirectory");
					if (curdir != null)
						f = new File(curdir, page);
					if (!f.exists()) {
						curdir = (File) variables.get("skinDirectory");
						if (curdir != null) {
							f = new File(curdir, page);
							if (!f.exists()) {
								curdir = new File(cfg.progDir, "includes");
								f = new File(curdir, page);
							}
						}
					}
				}
			}

			try {
				if (f.exists()) {
					String data = IO.readTextFile(f);
					Replacer replacer = fillReplacer(new Replacer(), variables);
					data = replacer.replace(data);
					parseElements(data, buf);
				} else {
					// A missing page is replaced by the element's own content, parsed as a
					// fallback.
					parseElements(elem.getContent(), buf);
				}
			} catch (IOException ex) {
				// A read error emits the content raw, without parsing it.
				buf.append(elem.getContent());
			}

			parseElements(elem.getPostElement(), buf);
		}

		/**
		 * Printed output comes first, then the expression's value.
		 */
		private void handleEval(Element evalElem, StringBuffer buf)
				throws ElementException {
			StringWriter sw = new StringWriter();
			String result = eval(evalElem.getContent(), sw);
			buf.append(sw.toString());
			buf.append(result);
			parseElements(evalElem.getPostElement(), buf);
		}

		/**
		 * "title" gives "Title"; an empty string throws.
		 */
		private String upperInitial(String s) {
			return "" + Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}

		private Object invokeGetter(Object bean, String name)
				throws SecurityException, NoSuchMethodException,
				InvocationTargetException, IllegalArgumentException,
				IllegalAccessException {
			Class beanClass = bean.getClass();
			Method m = null;
			try {
				// Looks for getX first and then isX; when neither exists, the first lookup's
				// exception is thrown.
				m = beanClass.getMethod("get" + upperInitial(name), null);
			} catch (NoSuchMethodException ex) {
				try {
					m = beanClass.getMethod("is" + upperInitial(name), null);
				} catch (NoSuchMethodException ex2) {
					throw ex;
				}
			}
			return m.invoke(bean, null);
		}
		private void handleExpressionLanguage(Element exprElem, StringBuffer buf) throws ElementException {
			try {
				String expr = exprElem.getContent();
				Object o = null;
				// A dotted path starts from an interpreter variable and walks through map entries
				// or getters. For example, album.name reads the "name" entry of $album; a null
				// along the way stays null.
				if (expr.indexOf('.') != -1) {
					StringTokenizer tokens = new StringTokenizer(expr, ".");
					String token = tokens.nextToken();
					String next = tokens.nextToken();
					o = interpreter.get(token);
					while (true) {
						if (o instanceof Map)
							o = ((Map) o).get(next);
						else if (o != null)
							o = invokeGetter(o, next);
						if (tokens.hasMoreTokens())
							next = tokens.nextToken();
						else
							break;
					}
				} else {
					// An undotted name is read from a public field of using when there is one;
					// otherwise, or when no using is set, it comes from the interpreter's
					// namespace.
					if (using != null) {
						try {
							Field f = using.getClass().getField(expr);
							o = f.get(using);
						} catch (NoSuchFieldException ex) {
							NameSpace ns = interpreter.getNameSpace();
							o = ns.getVariable(expr);
						}
					} else {
						NameSpace ns = interpreter.getNameSpace();
						o = ns.getVariable(expr);
					}
				}
				// null and BeanShell's NULL and VOID print nothing.
				if (o != null && o != Primitive.NULL && o != Primitive.VOID)
					buf.append(o.toString());
			} catch (Exception ex) {
				throw new ElementException(ex.toString());
			}
			parseElements(exprElem.getPostElement(), buf);
		}

		private void handleScriptlet(Element scriptlet, StringBuffer buf)
				throws ElementException {
			// A definition scriptlet runs only once per parser, by content hash, so identical
			// definitions repeated on pages or in includes are skipped.
			if (scriptlet.isDefinitionScriptlet()) {
				// Evaluate the scriptlet if not previously evaluated in this
				// page. Content hash is used to be able to detect duplicate
				// scriptlets.
				Integer contentHash = new Integer(scriptlet.getContent()
						.hashCode());
				if (evaluatedDefinitions.contains(contentHash)) {
					parseElements(scriptlet.getPostElement(), buf);
					return;
				}
				evaluatedDefinitions.add(contentHash);
			}

			StringWriter sw = new StringWriter();
			String result = eval(scriptlet.getContent(), sw);
			buf.append(sw.toString());
			// Output written to out is always emitted; the value is emitted only for eval
			// scriptlets.
			if (scriptlet.isEvalScriptlet())
				buf.append(result);
			parseElements(scriptlet.getPostElement(), buf);
		}

		/**
		 * Get the character data of the scriptlet. This is not recursive, i.e.
		 * scriptlets in the attribute value will not be involved.
		 */
		private String parseAttributeValue(String s) throws ElementException,
				EvalError, UtilEvalError {
			// A scriptlet is tried first, then an expression; a plain value is returned unchanged.
			StringWriter sw = new StringWriter();
			StringBuffer buf = new StringBuffer();
			Element scriptlet = Elements.getScriptlet(s);
			if (scriptlet == null) {
				scriptlet = Elements.getExpressionLanguage(s);
				if (scriptlet == null)
					return s;
				buf.append(scriptlet.getPreElement());
				handleExpressionLanguage(scriptlet, buf);
				return buf.toString();
			} else {
				buf.append(scriptlet.getPreElement());
				String result = eval(scriptlet.getContent(), sw);
				buf.append(sw.toString());
				if (scriptlet.isEvalScriptlet())
					buf.append(result);
				buf.append(scriptlet.getPostElement());
				return buf.toString();
			}
		}

		/**
		 * Evaluate the contents of a scriptlet, redirecting outputto given
		 * Writer.
		 * 
		 * @param expr
		 *            the beanshell statement to parse
		 * @param writer
		 *            the Writer to redirect beanshell output to
		 * @return the result of the expression or an empty string.
		 * @throws ElementException
		 *             if there is an evaluation error or an unchecked exception
		 *             is thrown by the expression.
		 */
		private String eval(String expr, Writer writer)
				throws ElementException {
			// Scripts print through "out", bound to the given writer; flushing makes the text
			// visible in a StringWriter before it is read.
			PrintWriter out = new PrintWriter(writer);
			try {
				interpreter.set("out", out);

				Object ret = doProcessExpression(expr);
				out.flush();
				return ((ret != null) ? ret.toString() : "");
			} catch (EvalError e) {
				throw new ElementException("Evaluation error on line "
						+ e.getErrorLineNumber() + ":\n\nDetails:\n"
						+ e.getMessage());
			}
		}
	}

	public void setSubdirs(boolean newSubdirs) {
		subdirs = newSubdirs;
	}

	public boolean isSubdirs() {
		return subdirs;
	}

	public void setAppendImages(boolean newAppendImages) {
		appendImages = newAppendImages;
	}

	public boolean isAppendImages() {
		return appendImages;
	}

	public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
		updatedDirsOnly = newUpdatedDirsOnly;
	}

	public boolean isUpdatedDirsOnly() {
		return updatedDirsOnly;
	}

	public void setExcludeByDefault(boolean newExcludeByDefault) {
		excludeByDefault = newExcludeByDefault;
	}

	public boolean isExcludeByDefault() {
		return excludeByDefault;
	}

	public void setKeepMetaData(boolean newKeepMetaData) {
		keepMetaData = newKeepMetaData;
	}

	public boolean isKeepMetaData() {
		return keepMetaData;
	}

	public void setStyle(String newStyle) {
		style = newStyle;
	}

	public String getStyle() {
		return style;
	}

	public void setIndexPageName(String newIndexPageName) {
		// Surrounding spaces are trimmed, since the name becomes part of file names and links.
		indexPageName = newIndexPageName.trim();
	}

	public String getIndexPageName() {
		return indexPageName;
	}

	public void setUrlEncode(boolean newUrlEncode) {
		urlEncode = newUrlEncode;
	}

	public boolean isUrlEncode() {
		return urlEncode;
	}

	public void setImageOrdering(String newImageOrdering) {
		if (newImageOrdering.equals(ORDER_BY_DATE)) {
			imageOrdering = ORDER_BY_DATE;
		} else if (newImageOrdering.equals(ORDER_BY_NAME)) {
			imageOrdering = ORDER_BY_NAME;
		} else {
			imageOrdering = ORDER_BY_SIMPLE_NAME;
		}
		// Clears any custom comparator, so the named order takes effect.
		customImageOrdering = null;
	}

	public String getImageOrdering() {
		return imageOrdering;
	}

	/** Set a comparator computing how to order the files in the album. */
	public void setCustomImageOrdering(Comparator fileComparator) {
		customImageOrdering = fileComparator;
	}

	public Comparator getCustomImageOrdering() {
		return customImageOrdering;
	}

	public void setMetaData(boolean newMetaData) {
		metaData = newMetaData;
	}

	public boolean isMetaData() {
		return metaData;
	}

	public void setSameDirectory(boolean newSameDirectory) {
		sameDirectory = newSameDirectory;
	}

	public boolean isSameDirectory() {
		return sameDirectory;
	}

	public void setOutputDirectory(String newOutputDirectory) {
		outputDirectory = newOutputDirectory;
	}

	public String getOutputDirectory() {
		// With sameDirectory, the input folder is reported whatever outputDirectory holds.
		return sameDirectory ? directory : outputDirectory;
	}

	/**
	 * Get a File representing the current output directory. The output
	 * directory may be specified as an absolute directory path or a name
	 * relative to the image directory set by the setDirectory() method.
	 */
	public File getInterpretedOutputDirectory() {
		// A relative output name is resolved against the image folder, so "album" under "/photos"
		// becomes "/photos/album"; absolute paths are kept.
		File f = new File(getOutputDirectory());
		if (!f.isAbsolute() && !sameDirectory) {
			f = new File(directory, outputDirectory);
		}
		return f;
	}

	public void setRows(int newRows) {
		rows = newRows;
	}

	public int getRows() {
		return rows;
	}

	public void setImageLinking(String newImageLinking) {
		// Any unknown name falls back to scaled linking.
		if (newImageLinking.equals(LINK_ORIGINALS)) {
			imageLinking = LINK_ORIGINALS;
		} else if (newImageLinking.equals(LINK_ORIGINALS_VIA_SCALED)) {
			imageLinking = LINK_ORIGINALS_VIA_SCALED;
		} else {
			imageLinking = LINK_SCALED;
		}
	}

	public String getImageLinking() {
		return imageLinking;
	}

	public void setCopyOriginals(boolean newCopyOriginals) {
		copyOriginals = newCopyOriginals;
	}

	public boolean isCopyOriginals() {
		return copyOriginals;
	}

	public void setSkin(String newSkin) {
		// Changing the skin rebuilds the interpreter so its class loader includes the new skin's
		// plugins; the same name keeps the current interpreter.
		boolean changed = !newSkin.equals(skin);
		skin = newSkin;
		skinDir = new File(cfg.skinsDir, skin);
		// srcResDir is reset to the new skin's "res" folder; makeAlbum later switches to the gifs
		// folder if that does not exist.
		srcResDir = new File(skinDir, "res");
		// Another skin gets a new class loader, so its onload.bsh finds this skin's plugins.
		if (changed)
			initInterpreter();
	}

	public String getSkin() {
		return skin;
	}

	public void setPageExtension(String newPageExtension) {
		pageExtension = newPageExtension.trim();
	}

	public String getPageExtension() {
		return pageExtension;
	}

	/**
	 * Get name of the album directory the skin's resource files are copied
	 * to.
	 */
	public String getResourceDirectory() {
		return resourceDirectory;
	}

	/**
	 * Get name of directory where the thumbnail files are stored.
	 */
	public String getThumbnailDirectory() {
		return thumbDirectory;
	}

	/**
	 * Get name of directory where the intermediate size images are stored.
	 */
	public String getCloseupDirectory() {
		return closeupDirectory;
	}

	/**
	 * Get name of directory where the large size images are stored.
	 */
	public String getSlideDirectory() {
		return slideDirectory;
	}

	/**
	 * Get prefix used for thumbnails files.
	 */
	public String getThumbnailPrefix() {
		return thumbnailPrefix;
	}

	/**
	 * Get prefix used for intermediate size (slide) files.
	 */
	public String getCloseupPrefix() {
		return closeupPrefix;
	}

	public void setTextFileComment(boolean newtextFileComment) {
		textFileComment = newtextFileComment;
	}

	public boolean isTextFileComment() {
		return textFileComment;
	}

	public void setJpegComment(boolean newjpegComment) {
		jpegComment = newjpegComment;
	}

	public boolean isJpegComment() {
		return jpegComment;
	}

	public void setIptcCaption(boolean newiptcCaption) {
		iptcCaption = newiptcCaption;
	}

	public boolean isIptcCaption() {
		return iptcCaption;
	}

	public void setExifUserComment(boolean newexifUserComment) {
		exifUserComment = newexifUserComment;
	}

	public boolean isExifUserComment() {
		return exifUserComment;
	}

	public void setHighQualityThumbs(boolean newhighQualityThumbs) {
		highQualityThumbs = newhighQualityThumbs;
	}

	public boolean isHighQualityThumbs() {
		return highQualityThumbs;
	}

	public void setExifImageDescription(boolean newexifImageDescription) {
		exifImageDescription = newexifImageDescription;
	}

	public boolean isExifImageDescription() {
		return exifImageDescription;
	}

	public void setIncludeDirectories(boolean newIncludeDirectories) {
		includeDirectories = newIncludeDirectories;
	}

	public boolean isIncludeDirectories() {
		return includeDirectories;
	}

	public void setUserVariables(Map newUserVariables) {
		// The given map is kept and its string values are converted in place, but only when the
		// skin has an onload.bsh.
		userVariables = newUserVariables;
		File f = new File(skinDir, "onload.bsh");
		if (f.exists()) {
			for (Iterator it = userVariables.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getValue() instanceof String)
					e.setValue(interpretDataType((String) e.getValue()));
			}
		}
		// extras is rebuilt from both maps, with skin variables put last, so they win on a shared
		// name.
		extras = new PrintSafeHashMap();
		extras.putAll(userVariables);
		extras.putAll(skinVariables);
	}

	public void setSkinVariables(Map newSkinVariables) {
		skinVariables = newSkinVariables;
		// Skin variables are always converted to typed values.
		for (Iterator it = skinVariables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof String)
				e.setValue(interpretDataType((String) e.getValue()));
		}
		extras = new PrintSafeHashMap();
		extras.putAll(userVariables);
		extras.putAll(skinVariables);
	}

	/**
	 * Examples: "\"abc\"" gives abc, "true" gives Boolean.TRUE, "12" gives Integer 12, "1.5" gives
	 * Double 1.5, and anything else stays a string.
	 */
	private Object interpretDataType(String s) {
		if (s.indexOf('\"') == 0 && s.length() >= 2) {
			return s.substring(1, s.length() - 1);
		} else if (s.equals("true")) {
			return Boolean.TRUE;
		} else if (s.equals("false")) {
			return Boolean.FALSE;
		} else {
			try {
				return new Integer(s);
			} catch (NumberFormatException ex) {
			}
		}
		try {
			return new Double(s);
		} catch (NumberFormatException ex) {
		}
		return s;
	}

	public Map getUserVariables() {
		return userVariables;
	}

	public Map getSkinVariables() {
		return skinVariables;
	}

	public void setRemoteDirectory(String newRemoteDirectory) {
		remoteDirectory = newRemoteDirectory.trim();
	}

	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	public void setFtpServer(String s) { ftpServer = s; }
	public String getFtpServer() { return ftpServer; }
	public void setFtpPort(String s) { ftpPort = s; }
	public String getFtpPort() { return ftpPort; }
	public void setFtpUser(String s) { ftpUser = s; }
	public String getFtpUser() { return ftpUser; }
	public void setFtpPassword(String s) { ftpPassword = s; }
	public String getFtpPassword() { return ftpPassword; }
	public void setPassiveMode(boolean b) { passiveMode = b; }
	public boolean isPassiveMode() { return passiveMode; }
	public void setSavePassword(boolean b) { savePassword = b; }
	public boolean isSavePassword() { return savePassword; }
	public void setAlwaysUploadPages(boolean b) { alwaysUploadPages = b; }
	public boolean isAlwaysUploadPages() { return alwaysUploadPages; }

	public void setAccountProfileName(String newAccountProfileName) {
		accountProfileName = newAccountProfileName;
	}

	public String getAccountProfileName() {
		return accountProfileName;
	}

	public void setReverseOrder(boolean newReverseOrder) {
		reverseOrder = newReverseOrder;
	}

	public boolean isReverseOrder() {
		return reverseOrder;
	}

	public void setCharacterEncoding(String newCharacterEncoding) {
		characterEncoding = newCharacterEncoding;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setTextEncoding(String newTextEncoding) {
		textEncoding = newTextEncoding;
		// Also rewrites the JVM-wide file.encoding property.
		System.setProperty("file.encoding", textEncoding);
	}

	public String getTextEncoding() {
		return textEncoding;
	}

	public void setWriteUTF8(boolean newWriteUTF8) {
		writeUTF8 = newWriteUTF8;
	}

	public boolean isWriteUTF8() {
		return writeUTF8;
	}

	public void setDirectoriesFirst(boolean newDirectoriesFirst) {
		directoriesFirst = newDirectoriesFirst;
	}

	public boolean isDirectoriesFirst() {
		return directoriesFirst;
	}

	public void setIgnorePattern(String ignorePattern) {
		this.ignorePattern = ignorePattern;
	}

	public String getIgnorePattern() {
		return ignorePattern;
	}

	public void setIncludePattern(String includePattern) {
		this.includePattern = includePattern;
	}

	public String getIncludePattern() {
		return includePattern;
	}

	static void setVars(Map variables, Interpreter interpreter)
			throws ElementException {
		for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			String name = (String) e.getKey();
			// Skip dotted names
			if (name.indexOf('.') != -1)
				continue;
			// Dotted names are skipped because they cannot be BeanShell variable names. Number and
			// Boolean wrappers are unboxed, so scripts see primitive values.
			Object val = e.getValue();
			try {
				if (val instanceof Integer)
					interpreter.set(name, ((Integer) val).intValue());
				else if (val instanceof Long)
					interpreter.set(name, ((Long) val).longValue());
				else if (val instanceof Float)
					interpreter.set(name, ((Float) val).floatValue());
				else if (val instanceof Double)
					interpreter.set(name, ((Double) val).doubleValue());
				else if (val instanceof Boolean)
					interpreter.set(name, ((Boolean) val).booleanValue());
				else
					interpreter.set(name, val);
			} catch (EvalError e2) {
				throw new ElementException(e2.getMessage());
			}
		}
	}

	/**
	 * The object consulted first by undotted ${name} expressions.
	 */
	public void setUsing(Object using) {
		this.using = using;
	}

	public String getScalingMethod() {
		return scalingMethod;
	}

	public void setScalingMethod(String scalingMethod) {
		this.scalingMethod = scalingMethod;
	}

	/** Main window settings kept in projects: apply a skin's hints.jap when it is chosen. */
	public void setUseLayoutHints(boolean b) { useLayoutHints = b; }
	public boolean isUseLayoutHints() { return useLayoutHints; }
	/** Main window settings kept in projects: runtime errors of a run end it instead of being listed. */
	public void setDebugMode(boolean b) { debugMode = b; }
	public boolean isDebugMode() { return debugMode; }

	/**
	 * Create a map with the descriptions of all metadata tags, keyed by tag
	 * name. Tag names are prefixed by their directory name, except for Exif
	 * tags.
	 */
	static Map getMetaObjectContent(Metadata imageInfo) {
		// For example, a tag "Make" in the Exif directory is keyed "Make", while a tag in a
		// directory named Iptc is keyed "Iptc.<tag>". Tags whose description fails are left out.
		HashMap meta = new PrintSafeHashMap();
		for (Iterator dirs = imageInfo.getDirectoryIterator(); dirs.hasNext();) {
			Directory dir = (Directory) dirs.next();
			String prefix = dir.getName() + ".";
			if (prefix.equalsIgnoreCase("exif."))
				prefix = "";
			for (Iterator it = dir.getTagIterator(); it.hasNext();) {
				final Tag tag = (Tag) it.next();
				try {
					meta.put(prefix + tag.getTagName(), tag.getDescription());
				} catch (MetadataException ex) {
					// Ignore tag
				}
			}
		}
		return meta;
	}

	/**
	 * Extract Exif and IPTC data from the metadata into template variables.
	 * The $meta template variable is set to a MetaObjectCache giving access to
	 * all metadata of the file.
	 */
	private void addImageInfo(File file, Metadata metadata, Map variables)
			throws MetadataException {
		// The formatter renders Exif values with the run's date format.
		formatter.setMetadata(metadata);
		formatter.setDateFormat(df);

		if (metadata.containsDirectory(ExifDirectory.class)) {
			Directory dir = metadata.getDirectory(ExifDirectory.class);
			ExifDescriptor desc = new ExifDescriptor(dir);
			// Get the relevant tags
			String comment = null;
			if (exifUserComment)
				comment = desc.getUserCommentDescription();
			if (exifImageDescription && !exists(comment))
				comment = (String) formatter
						.format(ExifDirectory.TAG_IMAGE_DESCRIPTION); // Exif image description

			// May store null; readComment later replaces it.
			variables.put("comment", comment);
			variables.put("originalDate", formatter
					.format(ExifDirectory.TAG_DATETIME_ORIGINAL));
			variables.put("resolution", formatter
					.format(ExifDirectory.TAG_EXIF_IMAGE_WIDTH)
					+ " x "
					+ formatter.format(ExifDirectory.TAG_EXIF_IMAGE_HEIGHT));
			variables.put("flash", desc.getFlashDescription());
			variables.put("focalLength", formatter
					.format(ExifDirectory.TAG_FOCAL_LENGTH));
			variables.put("exposureTime", formatter
					.format(ExifDirectory.TAG_EXPOSURE_TIME));
			variables.put("aperture", formatter
					.format(ExifDirectory.TAG_FNUMBER));
			variables.put("focusDistance", formatter
					.format(ExifDirectory.TAG_SUBJECT_DISTANCE));
			variables.put("meteringMode", // See ExifDescriptor for integer
										  // values
					desc.getDescription(ExifDirectory.TAG_METERING_MODE));
			variables.put("cameraMake",
					formatter.format(ExifDirectory.TAG_MAKE));
			variables.put("cameraModel", formatter
					.format(ExifDirectory.TAG_MODEL));
			variables.put("sensorType", formatter
					.format(ExifDirectory.TAG_SENSING_METHOD));
			variables.put("compressionLevel", formatter
					.format(ExifDirectory.TAG_COMPRESSION_LEVEL));
			variables.put("originalWidthDpi", formatter
					.format(ExifDirectory.TAG_X_RESOLUTION));
			variables.put("originalHeightDpi", formatter
					.format(ExifDirectory.TAG_Y_RESOLUTION));
			variables.put("isoEquivalent", formatter
					.format(ExifDirectory.TAG_ISO_EQUIVALENT));
			variables.put("orientation", dir
					.getString(ExifDirectory.TAG_ORIENTATION));
		}

		// IPTC values default to "", so templates always find these names even when the file has
		// no IPTC data.
		String author = "";
		String photographer = "";
		String objectName = "";
		String keywords = "";
		String copyright = "";
		String category = "";

		if (metadata.containsDirectory(IptcDirectory.class)) {
			Directory dir = metadata.getDirectory(IptcDirectory.class);

			String iptcComment = dir.getString(IptcDirectory.TAG_CAPTION);

			// A non-blank IPTC caption replaces the Exif comment when captions are enabled.
			if (iptcCaption && exists(iptcComment)) {
				variables.put("comment", iptcComment);
			}

			author = dir.getString(IptcDirectory.TAG_WRITER); // IPTC writer/editor
			photographer = dir.getString(IptcDirectory.TAG_BY_LINE); // IPTC by-line
			objectName = dir.getString(IptcDirectory.TAG_OBJECT_NAME);
			keywords = dir.getString(IptcDirectory.TAG_KEYWORDS);
			copyright = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE);
			category = dir.getString(IptcDirectory.TAG_CATEGORY);
		}

		// author and writer hold the same IPTC value.
		variables.put("author", author);
		variables.put("writer", author);
		variables.put("photographer", photographer);
		variables.put("objectName", objectName);
		variables.put("keywords", keywords);
		variables.put("copyright", copyright);
		variables.put("category", category);

		// $meta is only set for files that have Exif or IPTC data.
		if (metadata.containsDirectory(ExifDirectory.class)
				|| metadata.containsDirectory(IptcDirectory.class))
			variables.put("meta", new MetaObjectCache(file, null));
	}

	/**
	 * Blank strings count as missing: "  " gives false.
	 */
	private static boolean exists(String s) {
		return s != null && s.trim().length() > 0;
	}

	/**
	 * The base name plus the page extension, "a.jpg" giving "a.html".
	 */
	private String getSlideName(File file) {
		String imageFileName = file.getName();
		String base = IO.baseName(imageFileName);
		return base + pageExtension;
	}

	/**
	 * 0 gives "index.html" and 1 gives "index2.html", so page numbers start at 2.
	 */
	private String getIndexName(int indexNum) {
		if (indexNum == 0)
			return indexPageName + pageExtension;
		else
			return indexPageName + (indexNum + 1) + pageExtension;
	}

	// Make sure all pixels are loaded and return the image as a buffered image.
	BufferedImage createBufferedImage(Image img) {
		// Sizes are asked with this bean as observer, which is why it implements ImageObserver.
		int iw = img.getWidth(this);
		int ih = img.getHeight(this);
		return createBufferedImage(img, iw, ih);
	}

	private BufferedImage createBufferedImage(Image img, int iw, int ih) {
		// Drawn into an RGB image, so any alpha is dropped; the source image is flushed
		// afterwards.
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		img.flush();
		return bi;
	}

	static Dimension calcDimension(int width, int height, Dimension boundingBox) {
		// Images already inside the box keep their size. Otherwise both sides are divided by the
		// larger ratio: 3000x2000 into 800x800 gives ratios 3.75 and 2.5, so 800x533.
		if (width <= boundingBox.width && height <= boundingBox.height)
			return new Dimension(width, height);
		double widthScale = (double) width / boundingBox.width;
		double heightScale = (double) height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		return new Dimension((int) (width / maxScale),
				(int) (height / maxScale));
	}

	BufferedImage scaleToFit(Image image, Dimension boundingBox, String method) {
		final int width = image.getWidth(this);
		final int height = image.getHeight(this);
		// An image that already fits is only converted, never enlarged.
		if (width <= boundingBox.width && height <= boundingBox.height)
			return createBufferedImage(image);
		double widthScale = (double) width / boundingBox.width;
		double heightScale = (double) height / boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		int newWidth = (int) (width / maxScale);
		int newHeight = (int) (height / maxScale);

		// Scale image using preferred method, creating buffered image.
		ImageScaler scaler = ImageScaler.getScaler(method);
		// The scaler chosen by method makes the new image, and the source is flushed right after.
		BufferedImage bufImage = scaler.scale(image, newWidth, newHeight);
		image.flush();

		// Sharpen the image unless using the fast method
		if (sharpenPercent >= 5 && !SCALE_FAST.equals(method)) {
			// Percentages below 5 skip sharpening, as does the fast method.
			BufferedImageOp sharpenOp = getSharpenOperation(sharpenPercent);
			bufImage = sharpenOp.filter(bufImage, null);
		}

		// Collect garbage and pause briefly to free the large image objects.
		try {
			// Collects garbage and pauses briefly, as the existing note describes, after each
			// scaling.
			System.gc();
			Thread.sleep(20);
		} catch (InterruptedException ignore) {
		}
		return bufImage;
	}

	private static BufferedImageOp getSharpenOperation(int percent) {
		final float[] sharpenKernel = { -1 / 12f, -1 / 4f, -1 / 12f, -1 / 4f,
				7 / 3f, -1 / 4f, -1 / 12f, -1 / 4f, -1 / 12f };
		final float[] originalKernel = { 0, 0, 0, 0, 1, 0, 0, 0, 0 };
		float[] resultingKernel = new float[9];
		// Blends the sharpening kernel with the identity kernel. 50 percent gives w = 0.417, a
		// centre weight of 0.417 × 7/3 + 0.583 ≈ 1.556 and side weights of about −0.104. The
		// sharpening kernel sums to 1, so the blend does too and brightness is kept.
		float w = (float) (percent / 120.0);
		for (int i = 0; i < resultingKernel.length; i++) {
			resultingKernel[i] = w * sharpenKernel[i] + (1 - w)
					* originalKernel[i];
		}
		// EDGE_NO_OP leaves the one-pixel border unfiltered.
		return new ConvolveOp(new Kernel(3, 3, resultingKernel),
				ConvolveOp.EDGE_NO_OP, null);
	}

	// ------------------ Exceptions and helper methods -----------------------

	private void myAssert(boolean test, String msg) throws ParameterException {
		if (!test)
			throw new ParameterException(msg);
	}

	/**
	 * Parse size string.
	 */
	private static Dimension parseSize(String sizeString)
			throws ParameterException {
		// Lowercasing lets "800X600" parse; both "x" and space separate the numbers.
		final String size = sizeString.toLowerCase();
		StringTokenizer tokens = new StringTokenizer(size, "x ");
		try {
			int w = Integer.parseInt(tokens.nextToken());
			int h = Integer.parseInt(tokens.nextToken());
			// A negative value, a missing second number or a non-number all end in a
			// ParameterException that quotes the original text.
			if (w < 0 || h < 0)
				throw new Exception();
			return new Dimension(w, h);
		} catch (Exception ex) {
			throw new ParameterException(
					MessageFormat.format(Msg.getString("engine.invalidSizeError"), sizeString));
		}
	}

	/**
	 * URL-encodes only when urlEncode is set; otherwise the text is returned as it is.
	 */
	private String encode(String s) {
		if (!urlEncode)
			return s;
		else
			return IO.urlEncode(s);
	}

	// ----- Imaging --------------------------------------------------------

	static boolean isSupported(File file) {
		// Support is decided entirely by FileFilters.
		return FileFilters.isFileSupported(file);
	}

	/**
	 * Remove an album bean listener.
	 */
	public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
		// Copy-on-write: the list is replaced rather than changed, so a fire method iterating the
		// old list is unaffected.
		if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
			Vector v = (Vector) albumBeanListeners.clone();
			v.removeElement(l);
			albumBeanListeners = v;
		}
	}

	/*
	 * Add an album bean listener.
	 */
	public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
		// Adding a listener that is already present changes nothing.
		Vector v = (albumBeanListeners == null) ? new Vector(2)
				: (Vector) albumBeanListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			albumBeanListeners = v;
		}
	}

	/**
	 * Add a JAlbum filter with default scaling stage.
	 */
	public void addFilter(JAFilter filter) {
		// Stage 2 runs on the scaled image, before the closeup-only stage 3.
		addFilter(filter, 2);
	}

	/**
	 * Get an iterator for the filters registered for the given stage. The
	 * iterator will return a list of {@link JAFilter} objects.
	 * 
	 * @param stage
	 *            the processing stage
	 * @return an iterator returning all filters registered for the given stage.
	 */
	public Iterator filterIterator(int stage) {
		// Collects the filters of the given stage in the order they were added.
		Iterator all = filters.iterator();
		LinkedList matching = new LinkedList();
		while (all.hasNext()) {
			JAFilterNode node = (JAFilterNode) all.next();
			if (node.stage == stage)
				matching.addLast(node.filter);
		}
		return matching.iterator();
	}

	/**
	 * Add a JAlbum filter.
	 * 
	 * @return always true
	 */
	public boolean addFilter(JAFilter filter, int stage) {
		// Appended, so it runs after filters added earlier to the same stage.
		filters.addLast(new JAFilterNode(filter, stage));
		return true;
	}

	/**
	 * Remove a JAlbum filter.
	 * 
	 * @return whether or not something was removed
	 */
	public boolean removeFilter(JAFilter filter, int stage) {
		// Removes the first node equal to a new node of this filter and stage; whether one matches
		// depends on JAFilterNode's equality.
		return filters.remove(new JAFilterNode(filter, stage));
	}

	/**
	 * Remove all registered JAlbum filters.
	 */
	public void removeAllFilters() {
		// A new list replaces the old, so an iteration already running over the old list is not
		// disturbed.
		filters = new LinkedList();
	}

	/**
	 * Return a copy of an image.
	 * 
	 * @param im
	 *            image to copy
	 * @return a copy of an image
	 */
	private static BufferedImage copyImage(BufferedImage im) {
		// The copy is RGB, with the same size as the source.
		BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(im, 0, 0, null);
		return bi;
	}

	/**
	 * Filter im through filters. Make sure only one filter is called at a time
	 * to avoid dependecy problems.
	 */
	BufferedImage processFilters(BufferedImage im, Scope vars, int stage) {
		// The stage is stored in the file's own scope before the extras are pushed, so filters can
		// read $stage.
		vars.put("stage", new Integer(stage));
		vars = vars.push(extras);
		boolean isACopy = false;
		for (Iterator it = filters.iterator(); it.hasNext();) {
			final JAFilterNode node = (JAFilterNode) it.next();
			if (node.stage == stage) {
				// Stage 3 works on a copy made before its first filter, so the image it received,
				// which the thumbnail reuses, stays unchanged.
				if (stage == 3) {
					if (!isACopy) {
						im = copyImage(im);
						isACopy = true;
					}
				}
				JAFilter filter = node.filter;
				// Each filter is locked while it runs, because the image threads share filter
				// objects.
				synchronized (filter) {
					im = filter.filter(im, vars);
				}
			}
		}
		return im;
	}

	/**
	 * Compute the size resulting from the size-modifying filters of the given
	 * stage.
	 */
	Dimension getFilteredSize(Dimension size, Scope vars, int stage) {
		// Only filters implementing ModifiesSize take part, applied in order; two such filters of
		// one stage each receive the size the previous one returned.
		vars.put("stage", new Integer(stage));
		vars = vars.push(extras);
		for (Iterator it = filters.iterator(); it.hasNext();) {
			final JAFilterNode node = (JAFilterNode) it.next();
			if (node.stage == stage && node.filter instanceof ModifiesSize) {
				size = ((ModifiesSize) node.filter).getModifiedSize(size, vars);
			}
		}
		return size;
	}

	/**
	 * Notify listeners that processing of an image has started.
	 */
	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		// Works on the list reference read at the start, so listeners added meanwhile get the next
		// event.
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i))
						.imageProcessingStarted(e);
			}
		}
	}

	/**
	 * Notify listeners that processing of an image has finished.
	 */
	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		// Same snapshot rule as fireImageProcessingStarted.
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i))
						.imageProcessingFinished(e);
			}
		}
	}

	/**
	 * Notify listeners that an error has occured during the processing of an
	 * image.
	 */
	protected void fireErrorOccured(Throwable t, File f) {
		// Same snapshot rule; called for files that fail registration or scaling.
		if (albumBeanListeners != null) {
			Vector listeners = albumBeanListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((AlbumBeanListener) listeners.elementAt(i)).errorOccured(t, f);
			}
		}
	}

	/**
	 * Holds the evaluation count and timing for one expression.
	 */
	class EvalStat {
		/**
		 * The expression that is evaluated.
		 */
		String expr;
		/**
		 * Number of times the current expression has been evaluated.
		 */
		int invocations;
		/**
		 * Used to measure total time spent evaluating the expression.
		 */
		Stopwatch stopwatch = new Stopwatch();

		/**
		 * The expression is cut to its first 40 characters.
		 */
		public String toString() {
			return stopwatch + "\tInvocations: " + invocations + "\tExpr: "
					+ expr.substring(0, expr.length() <= 40 ? expr.length()
							: 40);
		}
	}

	/**
	 * Used by evaluation and profiling statistics.
	 */
	public HashMap evalStats = new HashMap();

	/**
	 * Thread for preparation of image files, creating thumbnail and large size
	 * images. It is only used when the <code>nThreads</code> parameter is
	 * greater than 1.
	 */
	private static class ImageProcessingThread extends Thread {
		/**
		 * The counter, folders and file array are shared with the other workers of the same
		 * folder.
		 */
		private Counter counter;
		private File dir;
		private File outputDir;
		private File[] files;
		/**
		 * Set by run on failure, then read by makeAlbumForDirectory after join.
		 */
		Throwable throwable;
		private final AlbumBean bean;

		public ImageProcessingThread(AlbumBean bean, ThreadGroup tg,
				String name, Counter counter, File dir, File outputDir,
				File[] files) {
			super(tg, name);
			this.bean = bean;
			this.counter = counter;
			this.dir = dir;
			this.outputDir = outputDir;
			this.files = files;
			// Daemon threads do not keep the JVM alive on their own.
			setDaemon(true);
		}

		/**
		 * Every failure is kept for the joining thread to rethrow. Aborts are not printed, since
		 * they are expected.
		 */
		public void run() {
			try {
				// Process thumbnails
				bean.makeThumbs(counter, dir, outputDir, files);
			} catch (Throwable t) {
				throwable = t;
				if (!(t instanceof OperationAbortedException))
					t.printStackTrace(System.err);
			}
		}
	}

	/**
	 * A thread-safe counter handing out successive numbers, beginning with the
	 * start value. This class is used to orchestrate the image processing
	 * threads.
	 */
	static class Counter {
		/**
		 * Holds the next value to hand out.
		 */
		private int x;

		public Counter(int startValue) {
			x = startValue;
		}

		public synchronized int value() {
			return x;
		}

		/**
		 * Hands out the current value and then increments it: 0, 1, 2 and so on. Being
		 * synchronized, no two threads get the same index.
		 */
		public synchronized int next() {
			return x++;
		}
	}
}
