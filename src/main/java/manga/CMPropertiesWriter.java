/*
 * Builds a Canti.properties file in the working directory from the bundled defaults for one device
 * key, with a detected ImageMagick directory added in. writePropertiesFile maps the key, ignoring
 * case, to a defaults resource under /manga/props/ and reads every setting through
 * PropertiesLoader. It then works out the ImageMagick directory from the os.name system property,
 * searching local Windows drives when needed. Last, it deletes any old file and writes each
 * section as a descriptor text block copied from the jar, followed by its "key = value" lines.
 * getSupportedDevices lists every key that the dispatch accepts.
 */
package manga;

import common.utils.FileUtils;
import common.utils.JarUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

public class CMPropertiesWriter {
	/**
	 * Canonical lower-case device keys; input is matched against them ignoring case, so "KDX" and
	 * "kdx" select the same profile.
	 */
	private static final String DEVICE_VALUE_DEFAULT = "default";
	private static final String DEVICE_VALUE_KDX = "kdx";
	private static final String DEVICE_VALUE_K2 = "k2";
	private static final String DEVICE_VALUE_IPAD = "ipad";
	private static final String DEVICE_VALUE_NOOK = "nook";
	private static final String DEVICE_VALUE_PRS_900 = "prs-900";
	private static final String DEVICE_VALUE_PRS_700 = "prs-700";
	private static final String DEVICE_VALUE_PRS_600 = "prs-600";
	private static final String DEVICE_VALUE_PRS_505 = "prs-505";
	private static final String DEVICE_VALUE_PRS_500 = "prs-500";
	private static final String DEVICE_VALUE_PRS_300 = "prs-300";
	private static final String DEVICE_VALUE_ILIAD = "iliad";
	private static final String DEVICE_VALUE_DR800 = "dr800";
	private static final String DEVICE_VALUE_DR1000 = "dr1000";
	private static final String DEVICE_VALUE_JB = "jb";
	private static final String DEVICE_VALUE_JBL = "jbl";

	/**
	 * Classpath folder holding the defaults and descriptor resources; the leading slash makes
	 * getResourceAsStream resolve it from the classpath root rather than from this class's
	 * package.
	 */
	private static String default_loc = "/manga/props/";
	/**
	 * There are twelve defaults files for sixteen device keys, because prs-700, prs-505 and
	 * prs-500 reuse the prs-600 file and dr800 reuses the iliad file.
	 */
	private static String default_filename = "props_default.properties";
	private static String default_kdx_filename = "props_kdx.properties";
	private static String default_k2_filename = "props_k2.properties";
	private static String default_ipad_filename = "props_ipad.properties";
	private static String default_nook_filename = "props_nook.properties";
	private static String default_prs_900_filename = "props_prs-900.properties";
	private static String default_prs_600_filename = "props_prs-600.properties";
	private static String default_prs_300_filename = "props_prs-300.properties";
	private static String default_iliad_filename = "props_iliad.properties";
	private static String default_dr1000_filename = "props_dr1000.properties";
	private static String default_jb_filename = "props_jb.properties";
	private static String default_jbl_filename = "props_jbl.properties";
	
	
	/**
	 * Plain-text blocks copied line for line into the output just ahead of the keys they describe.
	 */
	private static String key_descriptors_imagemagick_filename = "key_descriptors_imagemagick.txt";
	private static String key_descriptors_canti_filename = "key_descriptors_canti.txt";
	private static String key_descriptors_kindle_filename = "key_descriptors_kindle.txt";
	private static String key_descriptors_ipad_filename = "key_descriptors_ipad.txt";
	
	
	
	/**
	 * device must not be null, since the first comparison calls equalsIgnoreCase on it. Any other
	 * unmatched value, including an empty string, falls through to the default profile.
	 */
	public static void writePropertiesFile(String device) {
		String default_props_filename = null;
		
		// Relative path, so the file is created in the process's current working directory.
		File properties_file = new File("Canti.properties");
		
		// Get device properties file specified by the user (unknown devices fall back to 'default')
		if (device.equalsIgnoreCase(DEVICE_VALUE_DEFAULT)) {
			device = DEVICE_VALUE_DEFAULT;
			default_props_filename = default_loc + default_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_KDX)) {
			device = DEVICE_VALUE_KDX;
			default_props_filename = default_loc + default_kdx_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_K2)) {
			device = DEVICE_VALUE_K2;
			default_props_filename = default_loc + default_k2_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_IPAD)) {
			device = DEVICE_VALUE_IPAD;
			default_props_filename = default_loc + default_ipad_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_NOOK)) {
			device = DEVICE_VALUE_NOOK;
			default_props_filename = default_loc + default_nook_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_900)) {
			device = DEVICE_VALUE_PRS_900;
			default_props_filename = default_loc + default_prs_900_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_600)) {
			device = DEVICE_VALUE_PRS_600;
			default_props_filename = default_loc + default_prs_600_filename;

		// same as prs-600	
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_700)) {
			device = DEVICE_VALUE_PRS_700;
			default_props_filename = default_loc + default_prs_600_filename;
		
		// same as prs-600	
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_505)) {
			device = DEVICE_VALUE_PRS_505;
			default_props_filename = default_loc + default_prs_600_filename;
		
		// same as prs-600	
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_500)) {
			device = DEVICE_VALUE_PRS_500;
			default_props_filename = default_loc + default_prs_600_filename;
			
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_PRS_300)) {
			device = DEVICE_VALUE_PRS_300;
			default_props_filename = default_loc + default_prs_300_filename;
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_ILIAD)) {
			device = DEVICE_VALUE_ILIAD;
			default_props_filename = default_loc + default_iliad_filename;

		// same as iliad	
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_DR800)) {
			device = DEVICE_VALUE_DR800;
			default_props_filename = default_loc + default_iliad_filename;
			
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_DR1000)) {
			device = DEVICE_VALUE_DR1000;
			default_props_filename = default_loc + default_dr1000_filename;
			
		} else if (device.equalsIgnoreCase(DEVICE_VALUE_JB)) {
			device = DEVICE_VALUE_JB;
			default_props_filename = default_loc + default_jb_filename;

		} else if (device.equalsIgnoreCase(DEVICE_VALUE_JBL)) {
			device = DEVICE_VALUE_JBL;
			default_props_filename = default_loc + default_jbl_filename;
			
		} else {
			// For example, "foo" prints this message and then behaves exactly as "default",
			// loading /manga/props/props_default.properties.
			System.out.println("  ERROR: Invalid -device value: " + device + ". Creating a default .properties file.");
			device = DEVICE_VALUE_DEFAULT;
			default_props_filename = default_loc + default_filename;
		}
		
		
		
		// Read in the default device properties specified by the user (defaults to 'default').
		InputStream is = CMPropertiesWriter.class.getResourceAsStream(default_props_filename);
		PropertiesLoader pl = new PropertiesLoader(is);
		
		
		// General
		int width = pl.getWidth();
		int height = pl.getHeight();
		int max_dpi = pl.getMaxDPI();
		boolean auto_trim = pl.getAutoTrim();
		int trim_fuzz = pl.getTrimFuzz();
		boolean auto_rotate = pl.getAutoRotate();
		String color_mode = pl.getColorMode();
		int num_colors = pl.getNumColors();
		String image_format = pl.getImageFormat();
		
		
		// Output
		boolean pdf = pl.getPdf();
		boolean pdf_r_to_l = pl.getPdfRToL();
		boolean archive = pl.getArchive();
		String archive_format = pl.getArchiveFormat();
		boolean epub = pl.getEpub();
		boolean epub_r_to_l = pl.getEpubRToL();
		
		
		// Normalization
		boolean auto_bind = pl.getAutoBind();
		boolean auto_split_landscape_scans = pl.getAutoSplitLandscapeScans();
		boolean auto_split_r_first = pl.getAutoSplitRFirst();
		boolean allow_auto_split_color_scans = pl.getAllowAutoSplitColorScans();
		double auto_split_gray_strictness = pl.getAutoSplitGrayStrictness();
		double auto_split_color_strictness = pl.getAutoSplitColorStrictness();
		boolean auto_sense_landscape_folders = pl.getAutoSenseLandscapeFolders();
		int auto_bind_size = pl.getAutoBindSize();
		
		
		// File Naming
		String manga_prefix = pl.getMangaPrefix();
		int page_filename_length = pl.getPageFilenameLength();
		int auto_sense_suffix_length = pl.getAutoSenseSuffixLength();
		boolean use_original_filenames = pl.getUseOriginalFilenames();

		
		// File Operations/Miscellaneous
		String output_base_folder = pl.getOutputBaseFolder();
		boolean archive_input_image_folders = pl.getArchiveInputImageFolders();
		boolean unarchive_input_image_archives = pl.getUnarchiveInputImageArchives();
		boolean del_output_image_folders = pl.getDelOutputImageFolders();
		
		
		// kindle specific
		boolean kindle_bookmark = pl.getKindleBookmark();
		
		// ipad specific
		boolean comic_zeal_naming = pl.getComicZealNaming();
		
		
		// Determine the ImageMagick install directory from the operating system (searched for on windows)
		String image_magick_dir = "";
		String os_name = System.getProperty("os.name");
		String os_name_lowercase = os_name.toLowerCase();
		
		// The unix/linux test runs first, then mac, then windows. The first substring match
		// decides the directory.
		if ((os_name_lowercase.contains("nux")) || (os_name_lowercase.contains("nix"))) {
			System.out.println("  Detected that you are running a unix or linux os. Setting ImageMagick install directory to: /usr/bin/");
			image_magick_dir = "/usr/bin/";
		} else if (os_name_lowercase.contains("mac")) {
			System.out.println("  Detected that you are running a mac os. Setting ImageMagick install directory to: /opt/local/bin/");
			image_magick_dir = "/opt/local/bin/";
		} else if (os_name_lowercase.contains("win")) {
			System.out.println("  Detected that you are running a windows os. Searching for ImageMagick install directory...");

			boolean found = false;
			List<File> roots = Arrays.asList(File.listRoots());
			// The outer loop stops after the first drive that has any match, so later drives are
			// never searched once one is found.
			for (int i = 0; ((!found) && (i < roots.size())); i++) {
				File cur_root = roots.get(i);
				
				// Only look at local drives
				if (FileSystemView.getFileSystemView().getSystemTypeDescription(cur_root).toLowerCase().contains("local")) {
					// Root paths look like "C:\", so the first character is the drive letter used
					// to build the Program Files path.
					char cur_drive_letter = cur_root.getAbsolutePath().charAt(0);
					
					// Get a list of all folders within 'Program Files'
					File program_files_folder = new File(cur_drive_letter + ":\\Program Files\\");
					// Drives without a Program Files folder are skipped without listing anything.
					if (!program_files_folder.exists()) continue;
					ArrayList<File> program_files_folder_subfolders = FileUtils.getFolderList(program_files_folder);
					// Sorting puts the folders in File order, so the last match is the greatest
					// name. Given ImageMagick-6.5 and ImageMagick-6.9, the 6.9 folder is kept.
					Collections.sort(program_files_folder_subfolders);

					
					if (program_files_folder_subfolders == null) continue;
					// The last matching 'ImageMagick*' folder wins
					for (int j = 0; j < program_files_folder_subfolders.size(); j++) {
						File cur_folder = program_files_folder_subfolders.get(j);
						
						// A case-sensitive prefix test: "ImageMagick-6.9" matches, but
						// "imagemagick" or "MyImageMagick" does not.
						if (cur_folder.getName().indexOf("ImageMagick") == 0) {
							image_magick_dir = cur_folder.getAbsolutePath();
							// Add a trailing file separator if it is missing
							if (image_magick_dir.charAt(image_magick_dir.length() - 1) != File.separatorChar) {
								image_magick_dir += File.separatorChar;
							}
							found = true;
						}
					}
				}
			}
			
			if (found) {
				// Double every backslash in the path
				for (int j = 0; j < image_magick_dir.length(); j++) {
					char cur_char = image_magick_dir.charAt(j);
					if (cur_char == '\\') {
						image_magick_dir = image_magick_dir.substring(0, j) + "\\\\" + image_magick_dir.substring(j + 1);
						// Skips the second backslash just inserted. Without this step the loop
						// would find that new backslash again and keep doubling it forever.
						j++;
					}
				}
				
				System.out.println("  Found ImageMagick install directory: " + image_magick_dir);
			} else {
				// image_magick_dir stays empty here, so the file gets the line "image_magick_dir =
				// " with no value.
				System.out.println("  ERROR: Unable to find ImageMagick install directory. You will have to manually specify this value within the .properties file before you can process manga.");
			}
		} else {
			System.out.println("  ERROR: Unable to determine your operating system. Defaulting ImageMagick install directory to: /usr/bin/. Please manually change this to the correct value before processing manga.");
			// Same value as the unix branch, written even though the OS was not recognised.
			image_magick_dir = "/usr/bin/";
		}
		
		
		
		try {
			ArrayList<String> lines = null;
			
			
			
			// The old file is removed first. The FileWriter below would also truncate it.
			if (properties_file.exists()) {
				properties_file.delete();
			}
			
			// FileWriter encodes with the platform default charset.
			BufferedWriter bw = new BufferedWriter(new FileWriter(properties_file));
			
    		// Header
    		bw.write("# @author Sample Writer\n");
    		bw.write("# @version 1.85a\n");
    		bw.write("\n");
    		
    		
    		// General
    		InputStream key_descriptors_imagemagick_is = CMPropertiesWriter.class.getResourceAsStream(default_loc + key_descriptors_imagemagick_filename);
    		lines = JarUtils.readTextFromJarFile(key_descriptors_imagemagick_is);
    		
    		for (int i = 0; i < lines.size(); i++) {
    			bw.write(lines.get(i) + "\n");
    		}
    		
			// Each setting is written as "key = value" through string concatenation. Booleans
			// become "true"/"false", doubles use Double.toString (0.5 gives "0.5"), and a null
			// string becomes "null".
			bw.write("width" + " = " + width + "\n");
			bw.write("height" + " = " + height + "\n");
			bw.write("max_dpi" + " = " + max_dpi + "\n");
			bw.write("auto_trim" + " = " + auto_trim + "\n");
			bw.write("trim_fuzz" + " = " + trim_fuzz + "\n");
			bw.write("auto_rotate" + " = " + auto_rotate + "\n");
			bw.write("color_mode" + " = " + color_mode + "\n");
			bw.write("num_colors" + " = " + num_colors + "\n");
			bw.write("image_format" + " = " + image_format + "\n");
    		bw.write("image_magick_dir" + " = " + image_magick_dir + "\n");
    		bw.write("\n\n");
    		
    		
    		// Output
    		InputStream key_descriptors_output_is = CMPropertiesWriter.class.getResourceAsStream(default_loc + key_descriptors_canti_filename);
    		lines = JarUtils.readTextFromJarFile(key_descriptors_output_is);
    		
    		for (int i = 0; i < lines.size(); i++) {
    			bw.write(lines.get(i) + "\n");
    		}
    		
			bw.write("pdf" + " = " + pdf + "\n");
			bw.write("pdf_r_to_l" + " = " + pdf_r_to_l + "\n");
			bw.write("archive" + " = " + archive + "\n");
			bw.write("archive_format" + " = " + archive_format + "\n");
			bw.write("epub" + " = " + epub + "\n");
			bw.write("epub_r_to_l" + " = " + epub_r_to_l + "\n");
    		
			
			// Normalization
    		bw.write("auto_bind" + " = " + auto_bind + "\n");
			bw.write("auto_bind_size" + " = " + auto_bind_size + "\n");
			bw.write("auto_split_landscape_scans" + " = " + auto_split_landscape_scans + "\n");
			bw.write("auto_split_r_first" + " = " + auto_split_r_first + "\n");
			bw.write("allow_auto_split_color_scans" + " = " + allow_auto_split_color_scans + "\n");
			bw.write("auto_split_gray_strictness" + " = " + auto_split_gray_strictness + "\n");
			bw.write("auto_split_color_strictness" + " = " + auto_split_color_strictness + "\n");
			bw.write("auto_sense_landscape_folders" + " = " + auto_sense_landscape_folders + "\n");
			
			
    		// File Naming
    		bw.write("manga_prefix" + " = " + manga_prefix + "\n");
    		bw.write("page_filename_length" + " = " + page_filename_length + "\n");
    		bw.write("auto_sense_suffix_length" + " = " + auto_sense_suffix_length + "\n");
    		bw.write("use_original_filenames" + " = " + use_original_filenames + "\n");
    		
    		
    		// File Operations/Miscellaneous
    		bw.write("output_base_folder" + " = " + output_base_folder + "\n");
    		bw.write("archive_input_image_folders" + " = " + archive_input_image_folders + "\n");
    		bw.write("unarchive_input_image_archives" + " = " + unarchive_input_image_archives + "\n");
    		bw.write("del_output_image_folders" + " = " + del_output_image_folders + "\n");
    		bw.write("\n\n");
    		
    		
    		// kindle specific
    		InputStream key_descriptors_kindle_is = CMPropertiesWriter.class.getResourceAsStream(default_loc + key_descriptors_kindle_filename);
    		lines = JarUtils.readTextFromJarFile(key_descriptors_kindle_is);
    		
    		for (int i = 0; i < lines.size(); i++) {
    			bw.write(lines.get(i) + "\n");
    		}
    		
    		bw.write("kindle_bookmark" + " = " + kindle_bookmark + "\n");
    		bw.write("\n\n");
    		
    		
    		// ipad specific
    		InputStream key_descriptors_ipad_is = CMPropertiesWriter.class.getResourceAsStream(default_loc + key_descriptors_ipad_filename);
    		lines = JarUtils.readTextFromJarFile(key_descriptors_ipad_is);
    		
    		for (int i = 0; i < lines.size(); i++) {
    			bw.write(lines.get(i) + "\n");
    		}
    		
    		// The last key in the file. It has no trailing blank lines, unlike the earlier
    		// sections.
    		bw.write("comic_zeal_naming" + " = " + comic_zeal_naming + "\n");
    		
    		
    		// Closing flushes the buffered writer. Without it, the end of the file could be left
    		// unwritten.
    		bw.close();
    		
			
		} catch (IOException e) {
			// The exception is only printed, so the caller gets no sign that writing failed and
			// may be left with a partial file.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Comma-separated list of all sixteen device keys, each accepted by writePropertiesFile in any
	 * letter case.
	 */
	public static String getSupportedDevices() {
		return DEVICE_VALUE_DEFAULT + ", " + DEVICE_VALUE_KDX + ", " + DEVICE_VALUE_K2 + ", " + DEVICE_VALUE_IPAD + ", " + DEVICE_VALUE_NOOK + ", " + DEVICE_VALUE_PRS_900 + ", " + DEVICE_VALUE_PRS_700 + ", " + DEVICE_VALUE_PRS_600 + ", " + DEVICE_VALUE_PRS_505 + ", " + DEVICE_VALUE_PRS_500 + ", " + DEVICE_VALUE_PRS_300 + ", " + DEVICE_VALUE_ILIAD + ", " + DEVICE_VALUE_DR800 + ", " + DEVICE_VALUE_DR1000 + ", " + DEVICE_VALUE_JB + ", " + DEVICE_VALUE_JBL;
	}
}
