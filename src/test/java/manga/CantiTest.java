/*
 * Runs Canti end to end in a temporary folder and checks the files it leaves: the settings file
 * written for -device, chapter names, when two-page scans are cut, page names and bookmark files,
 * PDF, EPUB and archive outputs, and archive and PDF inputs. Samples.settings writes the settings
 * each run uses, and Samples.command calls external tools to inspect images and archives. Several
 * tests first process the sample chapters C1 to C3 and then feed one output back in as an input.
 */
package manga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CantiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
	}
	
	private String list(String path) {
		String[] names = new File(tmp.getRoot(), path).list();
		// Sorted because File.list returns names in no set order, giving a stable string such as
		// [a.png, b.png].
		Arrays.sort(names);
		return Arrays.toString(names);
	}
	
	/** Chapters C1, C2 and C3 of two plain pages each: a portrait page and a taller one. */
	private void chapters() throws Exception {
		for (int c = 1; c <= 3; c++) {
			// Both pages are portrait, so auto-sensing never cuts them and each chapter becomes
			// pages 000 and 001.
			Samples.page(new File(tmp.getRoot(), "C" + c + "/a.png"), 300, 400, Samples.PLAIN);
			Samples.page(new File(tmp.getRoot(), "C" + c + "/b.png"), 300, 500, Samples.PLAIN);
		}
	}
	
	@Test
	public void deviceWritesTheSettingsFile() throws Exception {
		// No argument, and -device with no device, both print the usage and write no settings
		// file.
		assertTrue(Samples.run(tmp.getRoot()).contains("-device <device>"));
		assertTrue(Samples.run(tmp.getRoot(), "-device").contains(CMPropertiesWriter.getSupportedDevices()));
		assertFalse(new File(tmp.getRoot(), "Canti.properties").exists());
		
		Samples.run(tmp.getRoot(), "-device", "KDX");
		String settings = read("Canti.properties");
		assertTrue(settings.contains("# width, height:"));
		assertTrue(settings.contains("width = 824\nheight = 1200\n"));
		assertTrue(settings.contains("image_magick_dir = /usr/bin/\n"));
		assertTrue(settings.contains("kindle_bookmark = true\n"));
		new PropertiesLoader(new File(tmp.getRoot(), "Canti.properties")).printProperties();
		
		// An unknown device prints an error yet still writes the settings file, which then holds
		// 600 by 800 and no bookmark.
		assertTrue(Samples.run(tmp.getRoot(), "-device", "foo").contains("ERROR: Invalid -device value: foo"));
		settings = read("Canti.properties");
		assertTrue(settings.contains("width = 600\nheight = 800\n"));
		assertTrue(settings.contains("kindle_bookmark = false\n"));
	}
	
	@Test
	public void chapterNamesTakeThePrefixAndSuffix() throws Exception {
		File folder = tmp.newFolder("Chapter 1.5");
		// A folder keeps its period: the last 3 characters of Chapter 1.5 are 1.5.
		assertEquals("manga_1.5", Canti.getChapterName(folder, false, "manga_", 3));
		assertEquals("Chapter 1.5", Canti.getChapterName(folder, true, "manga_", 3));
		// Suffix length 0 keeps the whole name without its extension.
		assertEquals("manga_Chapter 001", Canti.getChapterName(new File("Chapter 001.cbz"), false, "manga_", 0));
		// A suffix length of 2 isn't shorter than ab, so the whole name is kept.
		assertEquals("manga_ab", Canti.getChapterName(new File("ab.pdf"), false, "manga_", 2));
		assertEquals("Chapter 001", Canti.getChapterName(new File("Chapter 001.cbz"), true, "manga_", 3));
	}
	
	@Test
	public void splitsScansOnlyInLandscapeFoldersWhenSensing() throws Exception {
		// One of three pages is landscape and 1 * 2 <= 3, so with sensing the folder is left at
		// three files; without it the scan is cut, adding a fourth.
		for (String sense : new String[] {"true", "false"}) {
			File folder = new File(tmp.getRoot(), sense);
			Samples.page(new File(folder, "000.png"), 300, 400, Samples.PLAIN);
			Samples.page(new File(folder, "001.png"), 400, 300, Samples.GUTTER);
			Samples.page(new File(folder, "002.png"), 300, 400, Samples.PLAIN);
			new Canti(Samples.settings(tmp.getRoot(), "kdx", "auto_sense_landscape_folders = " + sense)).splitPages(folder);
			assertEquals(sense.equals("true") ? 3 : 4, folder.list().length);
		}
		File folder = new File(tmp.getRoot(), "landscape");
		Samples.page(new File(folder, "000.png"), 400, 300, Samples.GUTTER);
		// A lone landscape page gives 1 * 2 > 1, so sensing cuts it.
		new Canti(Samples.settings(tmp.getRoot(), "kdx", "auto_sense_landscape_folders = true")).splitPages(folder);
		assertEquals("[000.png, 000split.png]", list("landscape"));
	}
	
	@Test
	public void runProcessesFoldersIntoDevicePages() throws Exception {
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false");
		Samples.page(new File(tmp.getRoot(), "Chapter 001/a.png"), 300, 400, Samples.PLAIN);
		Samples.page(new File(tmp.getRoot(), "Chapter 001/b.png"), 400, 300, Samples.GUTTER);
		Samples.page(new File(tmp.getRoot(), "Chapter 002/x.png"), 900, 600, Samples.HATCHED);
		Files.write(new File(tmp.getRoot(), "notes.txt").toPath(), "notes".getBytes());
		// notes.txt is no folder, archive or pdf, so it is skipped and the chapters around it are
		// still processed.
		String output = Samples.run(tmp.getRoot(), "Chapter 001", "notes.txt", "Chapter 002");
		assertTrue(output.contains("Skipping notes.txt"));
		assertTrue(output.trim().substring(output.trim().lastIndexOf('\n') + 1).startsWith("Time taken: "));
		
		// Chapter 001 with suffix 3 becomes manga_001; pages are renamed by their index padded to
		// three digits, so the gutter scan b.png is 001.png and its cut adds 001split.png.
		assertEquals("[000.png, 001.png, 001split.png, manga_001.manga, manga_001.manga_save]", list("output/manga_001"));
		assertEquals("[000.png, manga_002.manga, manga_002.manga_save]", list("output/manga_002"));
		// The bookmark points at the first page in name order, and the .manga file holds a single
		// zero byte.
		assertEquals("LAST=/mnt/us/pictures/manga_001/000.png", read("output/manga_001/manga_001.manga_save"));
		assertEquals("\0", read("output/manga_001/manga_001.manga"));
		String identified = Samples.command("identify", "-format", "%[colorspace] %w %h\n",
				new File(tmp.getRoot(), "output/manga_002/000.png").getPath(),
				new File(tmp.getRoot(), "output/manga_001/001.png").getPath());
		// the wide page is turned to fit the reader; the scan's right page has its gutter trimmed
		assertTrue(identified, identified.startsWith("Gray 800 1200\nGray "));
		String[] means = Samples.command("identify", "-format", "%[mean] ",
				new File(tmp.getRoot(), "output/manga_001/001.png").getPath(),
				new File(tmp.getRoot(), "output/manga_001/001split.png").getPath()).trim().split(" ");
		// right page first: the lighter right half keeps the scan's name
		assertTrue(Double.parseDouble(means[0]) > Double.parseDouble(means[1]));
		// Pages are copied, so the input folder keeps its scan.
		assertTrue(new File(tmp.getRoot(), "Chapter 001/b.png").exists());
		
		// a conversion that ImageMagick's policy refuses keeps the page
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "image_format = .eps");
		Samples.run(tmp.getRoot(), "Chapter 002");
		assertEquals("[000.png, manga_002.manga, manga_002.manga_save]", list("output/manga_002"));
	}
	
	@Test
	public void pdfHoldsEveryPageRightToLeft() throws Exception {
		chapters();
		Samples.settings(tmp.getRoot(), "kdx", "auto_trim = false");
		Samples.run(tmp.getRoot(), "C1");
		String widths = Samples.command("identify", "-format", "%w ", new File(tmp.getRoot(), "output/manga_C1.pdf").getPath());
		// the taller page b comes first, as it is the last
		assertEquals("720 824 ", widths);
	}
	
	@Test
	public void pagesKeepTheirOrderPastTheirPadding() throws Exception {
		// eleven pages, each taller than the one before, in names padded to one digit
		for (int i = 0; i < 11; i++) {
			// Eleven pages make the last index 10, so page_name_length is max(1, 2) = 2 and the
			// pages are named 00 to 10, which sort in order.
			Samples.page(new File(tmp.getRoot(), "Vol 011/" + (char) ('a' + i) + ".png"), 300, 310 + 10 * i, Samples.PLAIN);
		}
		Samples.settings(tmp.getRoot(), "kdx", "page_filename_length = 1", "auto_trim = false", "pdf_r_to_l = false", "epub = true");
		Samples.run(tmp.getRoot(), "Vol 011");
		String xhtml = Samples.command("bsdtar", "-xOf", new File(tmp.getRoot(), "output/manga_011.epub").getPath(), "OEBPS/manga_011_split_2.xhtml");
		// The EPUB's page split_2 shows image 2.png, named with the one-digit padding of
		// page_filename_length.
		assertTrue(xhtml.contains("src=\"images/2.png\""));
		// The left-to-right PDF is fed back as a PDF input; both it and the new manga_012.pdf must
		// list their pages by rising height.
		new File(tmp.getRoot(), "output/manga_011.pdf").renameTo(new File(tmp.getRoot(), "Vol 012.pdf"));
		Samples.run(tmp.getRoot(), "Vol 012.pdf");
		for (String pages : new String[] {"output/manga_012.pdf", "Vol 012.pdf"}) {
			String[] heights = Samples.command("identify", "-format", "%h ", new File(tmp.getRoot(), pages).getPath()).trim().split(" ");
			for (int i = 1; i < heights.length; i++) {
				assertTrue(pages + ": " + Arrays.toString(heights), Integer.parseInt(heights[i - 1]) < Integer.parseInt(heights[i]));
			}
		}
	}
	
	@Test
	public void epubOfBoundVolumesListsEveryPage() throws Exception {
		chapters();
		// Binding two chapters at a time over three gives the units C1 with C2 and C3 alone, each
		// named first-last, so the lone one is manga_C3-manga_C3.
		Samples.settings(tmp.getRoot(), "nook", "auto_bind = true", "auto_bind_size = 2");
		Samples.run(tmp.getRoot(), "C1", "C2", "C3");
		// With auto_bind the chapter folders are moved into the unit folder, which stays beside
		// its EPUB.
		assertEquals("[manga_C1-manga_C2, manga_C1-manga_C2.epub, manga_C3-manga_C3, manga_C3-manga_C3.epub]", list("output"));
		File epub = new File(tmp.getRoot(), "output/manga_C1-manga_C2.epub");
		String toc = Samples.command("bsdtar", "-xOf", epub.getPath(), "toc.ncx");
		assertTrue(toc.contains("<text>manga_C1</text>") && toc.contains("<text>manga_C2</text>"));
		String content = Samples.command("bsdtar", "-xOf", epub.getPath(), "content.opf");
		// Each chapter has pages 000 and 001, so image 003.png shows the listing covers more than
		// one chapter's pages.
		assertTrue(content.contains("href=\"OEBPS/images/003.png\""));
		assertTrue(content.contains("href=\"OEBPS/page-template.xpgt\""));
		// The spine lists pages last first, those of C2 before those of C1.
		assertTrue(content.contains("<itemref idref=\"manga_C2_split_1\" />\n  <itemref idref=\"manga_C2_split_0\" />\n  <itemref idref=\"manga_C1_split_1\" />"));
		assertEquals("application/epub+zip", Samples.command("bsdtar", "-xOf", epub.getPath(), "mimetype"));
		
		// a folder name that is no XML id, and a page that can't be copied
		File pages = new File(tmp.getRoot(), "Tom & Jerry");
		// The new folder name holds spaces and an ampersand, and c.png is a link to a file that
		// doesn't exist.
		new File(tmp.getRoot(), "C1").renameTo(pages);
		Files.createSymbolicLink(new File(pages, "c.png").toPath(), new File(pages, "gone.png").toPath());
		new EpubMaker("Tom & Jerry", epub, pages, 3, false).makeEpub();
		content = Samples.command("bsdtar", "-xOf", epub.getPath(), "content.opf");
		assertTrue(content.contains("<item id=\"Tom___Jerry_split_1\" href=\"OEBPS/Tom___Jerry_split_1.xhtml\""));
		// Left to right, the spine ends at the second page, so the broken link adds no page.
		assertTrue(content.contains("<itemref idref=\"Tom___Jerry_split_1\" />\n </spine>"));
	}
	
	@Test
	public void archivesHoldEveryPageInOrder() throws Exception {
		chapters();
		// C1 is archived as .cbz and its folder deleted; C2 as .cbr with its folder kept; the 7z
		// format makes no archive of C3, and its folder stays.
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "archive = true", "kindle_bookmark = false", "del_output_image_folders = true");
		Samples.run(tmp.getRoot(), "C1");
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "archive = true", "archive_format = cbr", "kindle_bookmark = false");
		Samples.run(tmp.getRoot(), "C2");
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "archive = true", "archive_format = 7z");
		assertTrue(Samples.run(tmp.getRoot(), "C3").contains("Invalid archive format: 7z"));
		assertEquals("[manga_C1.cbz, manga_C2, manga_C2.cbr, manga_C3]", list("output"));
		// Entries are named relative to the chapter folder, and with kindle_bookmark false the
		// folder holds only the pages.
		assertEquals("000.png\n001.png\n", Samples.command("bsdtar", "-tf", new File(tmp.getRoot(), "output/manga_C1.cbz").getPath()));
		assertEquals("000.png\n001.png\n", Samples.command("bsdtar", "-tf", new File(tmp.getRoot(), "output/manga_C2.cbr").getPath()));
	}
	
	@Test
	public void archiveInputsAreExtractedOrSkipped() throws Exception {
		chapters();
		// archive_input_image_folders archives the input folder C1 beside itself, keeping its
		// original page names.
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "archive = true", "archive_input_image_folders = true");
		Samples.run(tmp.getRoot(), "C1");
		assertEquals("a.png\nb.png\n", Samples.command("bsdtar", "-tf", new File(tmp.getRoot(), "C1.cbz").getPath()));
		
		new File(tmp.getRoot(), "C1.cbz").renameTo(new File(tmp.getRoot(), "Vol 004.cbz"));
		// The renamed archive is extracted beside itself into Vol 004 and processed into
		// manga_004.
		Samples.run(tmp.getRoot(), "Vol 004.cbz");
		assertEquals("[000.png, 001.png, manga_004.manga, manga_004.manga_save]", list("output/manga_004"));
		// a cbz of the whole folder C2: its pages sit in C2/ inside it
		Samples.command("bsdtar", "--format", "zip", "-cf", new File(tmp.getRoot(), "Vol 007.cbz").getPath(), "-C", tmp.getRoot().getPath(), "C2");
		// The top level of this archive holds only the folder C2, so getInputFolder descends into
		// that one folder.
		Samples.run(tmp.getRoot(), "Vol 007.cbz");
		assertEquals("[000.png, 001.png, manga_007.manga, manga_007.manga_save]", list("output/manga_007"));
		
		Samples.settings(tmp.getRoot(), "kdx", "unarchive_input_image_archives = false");
		assertTrue(Samples.run(tmp.getRoot(), "Vol 004.cbz").contains("Skipping Vol 004.cbz"));
	}
	
	@Test
	public void rarInputIsExtracted() throws Exception {
		chapters();
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false", "archive = true", "archive_format = cbr", "del_output_image_folders = true");
		Samples.run(tmp.getRoot(), "C1");
		// The .cbr made from C1 is fed back as an input and extracted with the rar program.
		new File(tmp.getRoot(), "output/manga_C1.cbr").renameTo(new File(tmp.getRoot(), "Vol 005.cbr"));
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false");
		Samples.run(tmp.getRoot(), "Vol 005.cbr");
		assertEquals("[000.png, 001.png, manga_005.manga, manga_005.manga_save]", list("output/manga_005"));
	}
	
	@Test
	public void pdfInputBecomesAChapter() throws Exception {
		chapters();
		Samples.settings(tmp.getRoot(), "kdx");
		Samples.run(tmp.getRoot(), "C1");
		new File(tmp.getRoot(), "output/manga_C1.pdf").renameTo(new File(tmp.getRoot(), "Vol 006.pdf"));
		Samples.settings(tmp.getRoot(), "kdx", "pdf = false");
		Samples.run(tmp.getRoot(), "Vol 006.pdf");
		// Pages from a PDF input end up as .jpg files.
		assertEquals("[000.jpg, 001.jpg, manga_006.manga, manga_006.manga_save]", list("output/manga_006"));
	}
}
