/*
 * Reads a Java Properties file or stream of image-conversion settings once, at construction, and
 * exposes each setting through a typed getter. Each getter looks up its key constant in the shared
 * Properties object and passes the raw text to one of three parsers, which trim it and turn it
 * into an int, double or boolean. printProperties calls the getters to echo the active settings,
 * printing nested options only when their enabling flag is on. A constructor must finish loading
 * before any getter is used, because the getters read only the loaded map.
 */
package manga;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {
	/**
	 * Filled once by a constructor and read by every getter; nothing in this class changes it
	 * afterwards.
	 */
	private Properties props;
	/**
	 * Stays null when the object is built from an InputStream, and printProperties uses that to
	 * leave out the file-path header.
	 */
	private File properties_file = null;
	
	// single property keys
	protected final String key_width = "width";
	protected final String key_height = "height";
	protected final String key_max_dpi = "max_dpi";
	protected final String key_auto_trim = "auto_trim";
	protected final String key_trim_fuzz = "trim_fuzz";
	protected final String key_auto_rotate = "auto_rotate";
	protected final String key_color_mode = "color_mode";
	protected final String key_num_colors = "num_colors";
	protected final String key_manga_prefix = "manga_prefix";
	protected final String key_page_filename_length = "page_filename_length";
	protected final String key_auto_sense_suffix_length = "auto_sense_suffix_length";
	protected final String key_use_original_filenames = "use_original_filenames";
	protected final String key_output_base_folder = "output_base_folder";
	protected final String key_del_output_image_folders = "del_output_image_folders";
	protected final String key_archive_input_image_folders = "archive_input_image_folders";
	protected final String key_unarchive_input_image_archives = "unarchive_input_image_archives";
	protected final String key_pdf = "pdf";
	protected final String key_pdf_r_to_l = "pdf_r_to_l";
	protected final String key_archive = "archive";
	protected final String key_archive_format = "archive_format";
	protected final String key_epub = "epub";
	protected final String key_epub_r_to_l = "epub_r_to_l";
	protected final String key_auto_bind = "auto_bind";
	protected final String key_auto_bind_size = "auto_bind_size";
	protected final String key_auto_split_landscape_scans = "auto_split_landscape_scans";
	protected final String key_auto_split_r_first = "auto_split_r_first";
	protected final String key_allow_auto_split_color_scans = "allow_auto_split_color_scans";
	protected final String key_auto_split_gray_strictness = "auto_split_gray_strictness";
	protected final String key_auto_split_color_strictness = "auto_split_color_strictness";
	protected final String key_auto_sense_landscape_folders = "auto_sense_landscape_folders";
	protected final String key_image_format = "image_format";
	protected final String key_image_magick_dir = "image_magick_dir";
	protected final String key_kindle_bookmark = "kindle_bookmark";
	protected final String key_comic_zeal_naming = "comic_zeal_naming";

	/**
	 * The process exits with status 1 when the file does not exist or can't be read.
	 */
	public PropertiesLoader(File n_properties_file) {
		props = new Properties();
		properties_file = n_properties_file;

		// Checked before opening so that a missing file gets a readable message with its absolute
		// path instead of a FileNotFoundException trace.
		if(!properties_file.exists()) {
			System.out.println("ERROR: Couldn't load .properties file. Please make sure that " + properties_file.getAbsolutePath() + " exists.");
			System.out.println("You can run Canti without any options (java -jar Canti.jar) for instructions " +
						"on creating a .properties file.");
			System.exit(1);
		}
		
		// try-with-resources closes the stream whether or not load succeeds.
		try (FileInputStream fis = new FileInputStream(properties_file)) {
			props.load(fis);
		} catch(IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Unlike the File constructor, a read failure here only prints the trace and does not exit.
	 * The object can then hold fewer keys or none, and later getters on absent keys will throw.
	 */
	public PropertiesLoader(InputStream is) {
		props = new Properties();
		try {
			props.load(is);
			is.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getWidth() {
		// A missing key makes getProperty return null, and intKeyValue then throws
		// NullPointerException. The same holds for every numeric and boolean getter.
		return intKeyValue(props.getProperty(key_width));
	}
	
	public int getHeight() {
		return intKeyValue(props.getProperty(key_height));
	}

	public int getMaxDPI() {
		return intKeyValue(props.getProperty(key_max_dpi));
	}
	
	public String getMangaPrefix() {
		// Returned as stored, without trimming, and null when the key is absent. getColorMode,
		// getArchiveFormat and getImageFormat behave the same way.
		return props.getProperty(key_manga_prefix);
	}

	public int getPageFilenameLength() {
		return intKeyValue(props.getProperty(key_page_filename_length));
	}

	public int getAutoSenseSuffixLength() {
		return intKeyValue(props.getProperty(key_auto_sense_suffix_length));
	}
	
	public boolean getUseOriginalFilenames() {
		return booleanKeyValue(props.getProperty(key_use_original_filenames));
	}

	public String getOutputBaseFolder() {
		// Trimmed here, so a missing key throws NullPointerException instead of returning null.
		// getImageMagickDir does the same.
		return props.getProperty(key_output_base_folder).trim();
	}

	// keys are archive_input_image_folders and unarchive_input_image_archives.
	public boolean getArchiveInputImageFolders() {
		return booleanKeyValue(props.getProperty(key_archive_input_image_folders));
	}

	public boolean getUnarchiveInputImageArchives() {
		return booleanKeyValue(props.getProperty(key_unarchive_input_image_archives));
	}

	public boolean getDelOutputImageFolders() {
		return booleanKeyValue(props.getProperty(key_del_output_image_folders));
	}

	public boolean getAutoTrim() {
		return booleanKeyValue(props.getProperty(key_auto_trim));
	}

	public int getTrimFuzz() {
		return intKeyValue(props.getProperty(key_trim_fuzz));
	}

	public boolean getAutoRotate() {
		return booleanKeyValue(props.getProperty(key_auto_rotate));
	}

	public String getColorMode() {
		return props.getProperty(key_color_mode);
	}

	public int getNumColors() {
		return intKeyValue(props.getProperty(key_num_colors));
	}

	public boolean getPdf() {
		return booleanKeyValue(props.getProperty(key_pdf));
	}

	public boolean getPdfRToL() {
		return booleanKeyValue(props.getProperty(key_pdf_r_to_l));
	}

	public boolean getArchive() {
		return booleanKeyValue(props.getProperty(key_archive));
	}

	public String getArchiveFormat() {
		return props.getProperty(key_archive_format);
	}

	public boolean getEpub() {
		return booleanKeyValue(props.getProperty(key_epub));
	}

	public boolean getEpubRToL() {
		return booleanKeyValue(props.getProperty(key_epub_r_to_l));
	}

	public boolean getAutoBind() {
		return booleanKeyValue(props.getProperty(key_auto_bind));
	}

	public int getAutoBindSize() {
		return intKeyValue(props.getProperty(key_auto_bind_size));
	}
	
	public boolean getAutoSplitLandscapeScans() {
		return booleanKeyValue(props.getProperty(key_auto_split_landscape_scans));
	}
	
	public boolean getAutoSplitRFirst() {
		return booleanKeyValue(props.getProperty(key_auto_split_r_first));
	}
	
	public boolean getAllowAutoSplitColorScans() {
		return booleanKeyValue(props.getProperty(key_allow_auto_split_color_scans));
	}

	public double getAutoSplitGrayStrictness() {
		// Parsed as a double, so a value like 0.5 keeps its fraction. getAutoSplitColorStrictness
		// reads its own key the same way.
		return doubleKeyValue(props.getProperty(key_auto_split_gray_strictness));
	}

	public double getAutoSplitColorStrictness() {
		return doubleKeyValue(props.getProperty(key_auto_split_color_strictness));
	}
	
	public boolean getAutoSenseLandscapeFolders() {
		return booleanKeyValue(props.getProperty(key_auto_sense_landscape_folders));
	}

	public String getImageFormat() {
		return props.getProperty(key_image_format);
	}

	public String getImageMagickDir() {
		return props.getProperty(key_image_magick_dir).trim();
	}

	public boolean getKindleBookmark() {
		return booleanKeyValue(props.getProperty(key_kindle_bookmark));
	}
	
	public boolean getComicZealNaming() {
		return booleanKeyValue(props.getProperty(key_comic_zeal_naming));
	}

	/**
	 * Trims before parsing because Properties keeps trailing spaces in values, so " 600 " becomes
	 * 600. Text such as "600px" throws NumberFormatException, and no caller here catches it.
	 */
	public int intKeyValue(String value) {
		value = value.trim();
		return Integer.parseInt(value);
	}
	
	/**
	 * Trims the same way as intKeyValue. Double.parseDouble also accepts forms such as "1e2",
	 * which gives 100.0.
	 */
	public double doubleKeyValue(String value) {
		value = value.trim();
		return Double.parseDouble(value);
	}
	
	/**
	 * Never throws on unexpected text: only "true", in any letter case, gives true. So " TRUE "
	 * gives true, while "yes" or "1" gives false. A null value still throws NullPointerException
	 * at the trim.
	 */
	public boolean booleanKeyValue(String value) {
		value = value.trim();
		if(value.equalsIgnoreCase("true")) {
			return true;
		} else if(value.equalsIgnoreCase("false")) {
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Each getter is called as its line is printed, so an absent or malformed key among those read
	 * stops the listing with an exception partway through.
	 */
	public void printProperties() { 
		if(properties_file != null) {
			System.out.println("\nUsing these settings stored in " + properties_file.getAbsolutePath() + ":");
		}
		
		int width = getWidth();
		// -1 means keeping the source dimension: a width of -1 prints "original", while 800 prints
		// 800.
		if(width != -1) {
			System.out.println("  width (in pixels):  " + width);
		} else {
			System.out.println("  width (in pixels):  original");
		}
		
		int height = getHeight();
		if(height != -1) {
			System.out.println("  height (in pixels): " + height);
		} else {
			System.out.println("  height (in pixels): original");
		}
		
		System.out.println("  maximum dpi: " + getMaxDPI());

		boolean use_autotrim = getAutoTrim();
		System.out.println("  auto trim: " + use_autotrim);
		// Trim fuzz is read only when auto trim is on, so the key may be absent otherwise without
		// causing an error here. The pdf, archive, epub, bind and split blocks follow the same
		// pattern.
		if(use_autotrim) {
			System.out.println("    trim fuzz: " + getTrimFuzz() + "%");
		}
		
		System.out.println("  auto rotate: " + getAutoRotate());
		
		System.out.println("  color mode: " + getColorMode());

		int num_colors = getNumColors();
		// A value of -1 prints as "full" instead of a count.
		if(num_colors != -1) {
			System.out.println("  num colors: " + num_colors);
		} else {
			System.out.println("  num colors: full");
		}

		boolean use_pdf = getPdf();
		System.out.println("  pdf chapters: " + use_pdf);
		if(use_pdf) {
			System.out.println("    pdf r to l: " + getPdfRToL());
		}
		boolean use_archive = getArchive();
		System.out.println("  archive chapters: " + use_archive);
		if(use_archive) {
			System.out.println("    archive format: " + getArchiveFormat());	
		}
		boolean use_epub = getEpub();
		System.out.println("  epub chapters: " + use_epub);
		if(use_epub) {
			System.out.println("    epub r to l: " + getEpubRToL());
		}
		
		boolean use_auto_bind = getAutoBind();
		System.out.println("  auto bind: " + use_auto_bind);
		if(use_auto_bind) {
			System.out.println("    auto bind size: " + getAutoBindSize());
		}
		
		boolean use_auto_split_landscape_scans = getAutoSplitLandscapeScans();
		System.out.println("  auto split landscape scans: " + use_auto_split_landscape_scans);
		if(use_auto_split_landscape_scans) {
			System.out.println("    split right page first: " + getAutoSplitRFirst());
			System.out.println("    allow auto split color scans: " + getAllowAutoSplitColorScans());
			System.out.println("    auto split gray strictness: " + getAutoSplitGrayStrictness());
			System.out.println("    auto split color strictness: " + getAutoSplitColorStrictness());
			System.out.println("    auto sense landacape folders: " + getAutoSenseLandscapeFolders());
		}

		boolean use_original_filenames = getUseOriginalFilenames();
		// The prefix is shown only when generated names are in use, that is, when original
		// filenames are off.
		if(!use_original_filenames) {
			System.out.println("  manga prefix: " + getMangaPrefix());
		}
		// Read even when original filenames are used, so this key must always parse. It is printed
		// only when it is above zero, so a value of 0 hides it.
		int auto_sense_suffix_length = getAutoSenseSuffixLength();
		if(!use_original_filenames && auto_sense_suffix_length > 0) {
			System.out.println("  auto sense suffix length: " + auto_sense_suffix_length);
		}
		System.out.println("  use original filenames: " + use_original_filenames);

		boolean unarchive_input_image_archives = getUnarchiveInputImageArchives();
		// Only one of the two archive settings is shown, and unarchiving takes precedence. The
		// archive-input-folders key is printed, and read, only when unarchiving is off.
		if(unarchive_input_image_archives) {
			System.out.println("  unarchive input image archives: " + unarchive_input_image_archives);
		} else {
			System.out.println("  archive input image folders: " + getArchiveInputImageFolders());
		}
		
		System.out.println("  delete output image folders: " + getDelOutputImageFolders());
		
		System.out.println("  image format: " + getImageFormat());
		
		System.out.println("  kindle bookmark: " + getKindleBookmark());
		
		System.out.println("  comic zeal naming: " + getComicZealNaming());
		
		// Trimmed by its getter, so a missing key throws at the last line of the listing.
		System.out.println("  ImageMagick home directory: " + getImageMagickDir());
		System.out.println("");
	}
}
