/*
 * Checks common.utils helpers with real processes and files in a temporary folder: which output
 * ExternalCommand keeps, zip entry names, ExtFilter's extension matching, and StopWatch's time
 * format and the running total it keeps in a watch file.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void externalCommandKeepsStandardOutputOnly() throws Exception {
		ExternalCommand ec = new ExternalCommand();
		// The shell writes to both streams; standard error is inherited, so only out and its
		// newline are kept.
		ec.runCommand(new String[] {"sh", "-c", "echo out; echo err >&2"});
		assertEquals("out\n", ec.getInput());
	}
	
	@Test
	public void zipEntriesAreNamedRelativeToTheRoot() throws Exception {
		File root = tmp.newFolder("book");
		Files.write(new File(root, "a.txt").toPath(), "a".getBytes());
		new File(root, "sub").mkdir();
		Files.write(new File(root, "sub/b.txt").toPath(), "b".getBytes());
		File zip_file = new File(tmp.getRoot(), "book.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip_file));
		// Root and folder are the same, so the names start at the folder's contents.
		FileUtils.zipFolderRecursive(root.getPath(), root.getPath(), zos);
		zos.close();
		ZipFile zf = new ZipFile(zip_file);
		ArrayList<String> names = new ArrayList<String>();
		zf.stream().forEach(e -> names.add(e.getName()));
		zf.close();
		// Sorted so the check doesn't rely on the order of the entries.
		Collections.sort(names);
		assertEquals("[a.txt, sub/b.txt]", names.toString());
	}
	
	@Test
	public void extFilterMatchesExtensionsWithTheirPeriod() throws Exception {
		ExtFilter video = new ExtFilter(ExtFilter.TYPE_VIDEO);
		assertTrue(video.isValid(new File("a.mp4")));
		assertTrue(video.isValid(".M4V"));
		// The period is part of the match and case is ignored; mp4 alone names no extension.
		assertFalse(video.isValid("mp4"));
		assertFalse(video.isValid(new File("mp4")));
		assertTrue(new ExtFilter(ExtFilter.TYPE_IMAGE).isValid(".jng"));
		assertTrue(new ExtFilter(ExtFilter.TYPE_ARCHIVE).isValid(".cbr"));
		assertFalse(new ExtFilter(ExtFilter.TYPE_ZIP).isValid(".cbr"));
		assertFalse(new ExtFilter(ExtFilter.TYPE_IMAGE).isValid(tmp.newFolder("pages.jpg")));
		// Only the last extension is cut.
		assertEquals("a.tar", ExtFilter.getNameWithoutExtension(new File("a.tar.gz")));
	}
	
	@Test
	public void stopWatchFormatsAndAddsUpItsWatchFile() throws Exception {
		assertEquals("59 secs", StopWatch.formatTime(59));
		// 3725 = 3600 + 2 * 60 + 5 and 90001 = 86400 + 3600 + 1; from the largest unit reached on,
		// every unit is shown, zeros included.
		assertEquals("1 hrs 2 mins 5 secs", StopWatch.formatTime(3725));
		assertEquals("1 days 1 hrs 0 mins 1 secs", StopWatch.formatTime(90001));
		
		File watch_file = new File(tmp.getRoot(), "watch");
		// Starts the stored total at 1000; two runs of at least 50 each bring it to at least 1100,
		// and counting the 1000 twice would reach 2000.
		Files.write(watch_file.toPath(), "1000".getBytes());
		for (int run = 0; run < 2; run++) {
			StopWatch sw = new StopWatch(watch_file);
			sw.start();
			Thread.sleep(50);
			sw.stop();
			sw.updateWatchFile();
			// a second update of the same run does not count the file twice
			sw.updateWatchFile();
		}
		long total = new StopWatch(watch_file).readWatchFile();
		assertTrue(total >= 1100);
		assertTrue(total < 2000);
	}
}
