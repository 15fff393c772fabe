package manga;

import common.image.ImageData;
import common.image.ImageMagick;
import common.image.ImageUtils;
import common.utils.ExtFilter;
import common.utils.FileUtils;
import common.utils.StopWatch;
import common.utils.SystemRar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The start. With no arguments it prints the usage, with -device it writes Canti.properties, and
 * with anything else it processes each argument as a chapter, using the settings in
 * Canti.properties in the working directory.
 */
public class Canti {
	private PropertiesLoader pl;
	private ImageMagick im;
	private File output_base_folder;
	
	public static void main(String[] args) {
		// "-device" without a name prints the usage instead of reading args[1].
		if (args.length == 0 || (args[0].equals("-device") && args.length < 2)) {
			printUsage();
		} else if (args[0].equals("-device")) {
			CMPropertiesWriter.writePropertiesFile(args[1]);
		} else {
			// Any other first argument, even one starting with '-', makes every argument an input.
			new Canti(new File("Canti.properties")).run(args);
		}
	}
	
	private static void printUsage() {
		System.out.println("To create Canti.properties in this folder with the settings for your device, run:");
		System.out.println("  java -jar Canti.jar -device <device>");
		System.out.println("  where <device> is one of: " + CMPropertiesWriter.getSupportedDevices());
		System.out.println("To process manga with the settings in Canti.properties in this folder, run:");
		System.out.println("  java -jar Canti.jar <image folder|archive|pdf> ...");
	}
	
	public Canti(File properties_file) {
		pl = new PropertiesLoader(properties_file);
		pl.printProperties();
		im = new ImageMagick(properties_file);
		output_base_folder = new File(pl.getOutputBaseFolder());
	}
	
	public void run(String[] inputs) {
		StopWatch sw = new StopWatch();
		sw.start();
		ArrayList<File> chapter_folders = new ArrayList<File>();
		// Chapters are kept in argument order, which decides how makeOutputs binds them. Skipped
		// inputs add nothing.
		for (int i = 0; i < inputs.length; i++) {
			File input = new File(inputs[i]);
			File input_folder = getInputFolder(input);
			if (input_folder == null) {
				continue;
			}
			chapter_folders.add(processChapter(input_folder, getChapterName(input, pl.getUseOriginalFilenames(), pl.getMangaPrefix(), pl.getAutoSenseSuffixLength())));
			// Only directory inputs are archived. Folders extracted from archives or PDFs are left
			// as they are.
			if (input.isDirectory() && pl.getArchiveInputImageFolders()) {
				archiveFolder(input);
			}
		}
		// Outputs wait for all chapters, since a bound volume needs several of them.
		makeOutputs(chapter_folders);
		sw.stop();
		System.out.println("Time taken: " + sw.getElapsedTimeFormatted());
	}
	
	/**
	 * The folder of pages an input stands for: the input itself when it is a directory, or the
	 * folder beside an archive or a PDF that it is extracted into (for an archive whose pages sit
	 * in one folder, that folder). Null when the input is skipped.
	 */
	private File getInputFolder(File input) {
		if (input.isDirectory()) {
			return input;
		}
		// The folder sits beside the input and is named after it without its extension: /x/Vol
		// 004.cbz gives /x/Vol 004. The absolute form gives a bare file name a parent.
		File folder = new File(input.getAbsoluteFile().getParentFile(), ExtFilter.getNameWithoutExtension(input));
		if (new ExtFilter(ExtFilter.TYPE_ARCHIVE).isValid(input)) {
			if (!pl.getUnarchiveInputImageArchives()) {
				System.out.println("Skipping " + input + ": unarchive_input_image_archives is false.");
				return null;
			}
			// Every archive type but RAR is read as a zip.
			if (!new ExtFilter(ExtFilter.TYPE_RAR).isValid(input)) {
				unzipFile(input, folder);
			} else if (!new SystemRar().unrarFile(input, folder)) {
				System.out.println("Skipping " + input + ": it could not be extracted.");
				return null;
			}
			// An archive of a whole folder holds its pages in that one folder
			ArrayList<File> sub_folders = FileUtils.getFolderList(folder);
			// This holds only with no pages at the top and exactly one sub-folder. Anything else
			// keeps the extraction folder.
			if (FileUtils.getImageFileList(folder).isEmpty() && sub_folders.size() == 1) {
				return sub_folders.get(0);
			}
			return folder;
		}
		if (new ExtFilter(ExtFilter.TYPE_PDF).isValid(input)) {
			im.convertPdfToImageFolder(input, folder);
			return folder;
		}
		System.out.println("Skipping " + input + ": it is no image folder, archive or pdf.");
		return null;
	}
	
	/**
	 * The input's name without its extension with use_original_filenames; otherwise the prefix
	 * followed by the last suffix_length characters of that name (all of it when suffix_length is
	 * 0 or not shorter than the name).
	 */
	static String getChapterName(File input, boolean use_original_filenames, String manga_prefix, int suffix_length) {
		String name = input.getName();
		if (!input.isDirectory()) {
			name = ExtFilter.getNameWithoutExtension(input);
		}
		if (use_original_filenames) {
			return name;
		}
		// With suffix_length 3, "Chapter 1.5" gives "1.5". With 2, "ab" is not shorter and is kept
		// whole. A folder keeps any period in its name.
		if (suffix_length > 0 && suffix_length < name.length()) {
			name = name.substring(name.length() - suffix_length);
		}
		return manga_prefix + name;
	}
	
	/**
	 * Copies the input's pages into output_base_folder/chapter_name, cuts two-page scans, processes
	 * every page and adds the Kindle bookmark. Returns the chapter's folder.
	 */
	private File processChapter(File input_folder, String chapter_name) {
		System.out.println("Processing " + input_folder + " into " + chapter_name);
		File chapter_folder = new File(output_base_folder, chapter_name);
		// An earlier run's pages are removed so they can't mix with this run's.
		if (chapter_folder.exists()) {
			FileUtils.deleteDirectory(chapter_folder);
		}
		FileUtils.recursiveMakeDirectory(chapter_folder);
		
		ArrayList<File> pages = getPages(input_folder);
		// Padded with 0 as EpubMaker names its pages, and to the digits of the last page so that the
		// names sort in order
		int page_name_length = Math.max(pl.getPageFilenameLength(), Integer.toString(pages.size() - 1).length());
		// A failed copy stops the rest, and the chapter goes on with the pages copied so far.
		try {
			for (int i = 0; i < pages.size(); i++) {
				String page_name = pages.get(i).getName();
				// With original names the pages keep them, so their order is the input's own name
				// order.
				if (!pl.getUseOriginalFilenames()) {
					page_name = Integer.toString(i);
					while (page_name.length() < page_name_length) {
						page_name = "0" + page_name;
					}
					page_name += ExtFilter.getExtension(pages.get(i));
				}
				FileUtils.copyFile(pages.get(i), new File(chapter_folder, page_name));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (pl.getAutoSplitLandscapeScans()) {
			splitPages(chapter_folder);
		}
		// Listed again because splitting adds pages, such as 001split.png right after 001.png.
		pages = getPages(chapter_folder);
		for (int i = 0; i < pages.size(); i++) {
			im.processImage(pages.get(i));
		}
		
		// The Kindle's picture viewer keeps its place in these two files
		pages = getPages(chapter_folder);
		if (pl.getKindleBookmark() && !pages.isEmpty()) {
			try {
				FileOutputStream fos = new FileOutputStream(new File(chapter_folder, chapter_name + ".manga"));
				// The .manga file is a single zero byte.
				fos.write(0);
				fos.close();
				FileWriter fw = new FileWriter(new File(chapter_folder, chapter_name + ".manga_save"));
				// Points at the first page under /mnt/us/pictures/<chapter_name>/ on the device.
				fw.write("LAST=/mnt/us/pictures/" + chapter_name + "/" + pages.get(0).getName());
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return chapter_folder;
	}
	
	/**
	 * Cuts each two-page scan in the folder into its two pages. With auto_sense_landscape_folders
	 * the folder is cut only when more than half of its pages are wider than tall.
	 */
	void splitPages(File folder) {
		ArrayList<File> pages = FileUtils.getImageFileList(folder);
		ArrayList<ImageData> ids = ImageUtils.getImageDataOfImageFiles(pages);
		int num_landscape = 0;
		for (int i = 0; i < ids.size(); i++) {
			// An unreadable page (null) counts toward the total but never as landscape.
			if (ids.get(i) != null && ids.get(i).width > ids.get(i).height) {
				num_landscape++;
			}
		}
		// Exactly half is not enough. One landscape page of 3, or 2 of 4, leaves the folder uncut,
		// while 1 of 1 cuts it.
		if (pl.getAutoSenseLandscapeFolders() && num_landscape * 2 <= ids.size()) {
			return;
		}
		// ids must line up with pages index by index.
		for (int i = 0; i < pages.size(); i++) {
			ImageData id = ids.get(i);
			if (id == null) {
				continue;
			}
			int split_pos = ImageUtils.isTwoPages(pages.get(i), -1, true, pl.getAllowAutoSplitColorScans(), pl.getAutoSplitGrayStrictness(), pl.getAutoSplitColorStrictness());
			// A position of 0 or less, such as -1, means the image is not two pages.
			if (split_pos > 0) {
				im.splitImage(pages.get(i), (int) id.width, (int) id.height, split_pos, pl.getAutoSplitRFirst());
			}
		}
	}
	
	/**
	 * Makes the outputs of each unit: a chapter, or with auto_bind a volume of auto_bind_size
	 * chapters, moved into the folder <first chapter name>-<last chapter name>.
	 */
	private void makeOutputs(ArrayList<File> chapter_folders) {
		int bind_size = 1;
		if (pl.getAutoBind()) {
			bind_size = pl.getAutoBindSize();
		}
		// The last unit may be short: three chapters bound by two give C1-C2 and C3-C3.
		for (int i = 0; i < chapter_folders.size(); i += bind_size) {
			ArrayList<File> chapters = new ArrayList<File>(chapter_folders.subList(i, Math.min(i + bind_size, chapter_folders.size())));
			File unit_folder = chapters.get(0);
			if (pl.getAutoBind()) {
				unit_folder = new File(output_base_folder, chapters.get(0).getName() + "-" + chapters.get(chapters.size() - 1).getName());
				if (unit_folder.exists()) {
					FileUtils.deleteDirectory(unit_folder);
				}
				FileUtils.recursiveMakeDirectory(unit_folder);
				for (int j = 0; j < chapters.size(); j++) {
					File moved_chapter = new File(unit_folder, chapters.get(j).getName());
					chapters.get(j).renameTo(moved_chapter);
					// The list takes the new paths so later steps find the chapters inside the
					// volume.
					chapters.set(j, moved_chapter);
				}
			}
			makeUnitOutputs(unit_folder, chapters);
		}
	}
	
	private void makeUnitOutputs(File unit_folder, ArrayList<File> chapters) {
		String unit_name = unit_folder.getName();
		if (pl.getPdf()) {
			ArrayList<File> pages = new ArrayList<File>();
			for (int i = 0; i < chapters.size(); i++) {
				// Pages run chapter by chapter in binding order, each chapter's pages sorted.
				pages.addAll(getPages(chapters.get(i)));
			}
			// Right to left puts the last page first, as EpubMaker does
			if (pl.getPdfRToL()) {
				Collections.reverse(pages);
			}
			im.pdfImageFiles(pages, new File(output_base_folder, unit_name + ".pdf"));
		}
		if (pl.getEpub()) {
			File epub_file = new File(output_base_folder, unit_name + ".epub");
			if (pl.getAutoBind()) {
				// A bound volume hands over its chapter list, one table of contents entry each. A
				// single chapter hands over its folder.
				new EpubMaker(unit_name, epub_file, chapters, pl.getPageFilenameLength(), pl.getEpubRToL()).makeEpub();
			} else {
				new EpubMaker(unit_name, epub_file, unit_folder, pl.getPageFilenameLength(), pl.getEpubRToL()).makeEpub();
			}
		}
		if (pl.getArchive()) {
			archiveFolder(unit_folder);
		}
		// Deleting comes last, after the PDF, epub and archive have read the folder.
		if (pl.getDelOutputImageFolders()) {
			FileUtils.deleteDirectory(unit_folder);
		}
	}
	
	private static ArrayList<File> getPages(File folder) {
		ArrayList<File> pages = FileUtils.getImageFileList(folder);
		// Files sort by path name, so zero padding in the page names is what keeps numeric order.
		Collections.sort(pages);
		return pages;
	}
	
	/**
	 * Archives the folder beside itself as <folder>.<archive_format>, its entries named relative to
	 * the folder.
	 */
	private void archiveFolder(File folder) {
		String format = pl.getArchiveFormat();
		// Written beside the folder: output/manga_C1 gives output/manga_C1.cbz.
		File archive_file = new File(folder.getAbsolutePath() + "." + format);
		// The format is matched without case. cbz is written as a zip and cbr as a rar.
		if (format.equalsIgnoreCase("zip") || format.equalsIgnoreCase("cbz")) {
			try {
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive_file));
				FileUtils.zipFolderRecursive(folder.getAbsolutePath(), folder.getAbsolutePath(), zos);
				zos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (format.equalsIgnoreCase("rar") || format.equalsIgnoreCase("cbr")) {
			SystemRar system_rar = new SystemRar();
			if (system_rar.canRar()) {
				system_rar.rarFolder(folder, archive_file);
			} else {
				System.out.println("Can't make " + archive_file + ": no rar program was found.");
			}
		} else {
			System.out.println("Invalid archive format: " + format + ". No archive is made of " + folder + ".");
		}
	}
	
	private static void unzipFile(File zip_file, File folder) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zip_file));
			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				File out_file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					FileUtils.recursiveMakeDirectory(out_file);
				} else {
					// Parents are made for each file, as an archive need not hold an entry for
					// every folder, or may list one after its files.
					FileUtils.recursiveMakeDirectory(out_file.getParentFile());
					Files.copy(zis, out_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
