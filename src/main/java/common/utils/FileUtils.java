/*
 * Lists, copies, deletes and zips files with java.io and java.nio. getList is the one lister
 * behind the file, folder and image lists. deleteDirectory and zipFolderRecursive walk a tree by
 * recursing through getFolderList, so both treat a folder that can't be listed as empty.
 */
package common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and folder helpers. The lists hold what sits directly in a folder, in no set order, and
 * are empty when the folder can't be listed.
 */
public class FileUtils 
{
	public static ArrayList<File> getImageFileList(File folder)
	{
		ExtFilter image_filter = new ExtFilter(ExtFilter.TYPE_IMAGE);
		ArrayList<File> image_files = new ArrayList<File>();
		// Built on the plain file list, so a directory whose name ends in an image extension is
		// never returned.
		ArrayList<File> files = getFileList(folder);
		for (int i = 0; i < files.size(); i++)
			if (image_filter.isValid(files.get(i)))
				image_files.add(files.get(i));
		return image_files;
	}
	public static ArrayList<File> getFileList(File folder)
	{
		return getList(folder, false);
	}
	public static ArrayList<File> getFolderList(File folder)
	{
		return getList(folder, true);
	}
	private static ArrayList<File> getList(File folder, boolean folders)
	{
		ArrayList<File> list = new ArrayList<File>();
		File[] all_files = folder.listFiles();
		// listFiles gives null when the folder is no directory or can't be read, and that becomes
		// an empty list.
		if (all_files == null)
			return list;
		// Each entry lands in exactly one of the two lists, chosen by the folders flag.
		for (int i = 0; i < all_files.length; i++)
			if (all_files[i].isDirectory() == folders)
				list.add(all_files[i]);
		return list;
	}
	public static void recursiveMakeDirectory(File folder)
	{
		folder.mkdirs();
	}
	public static void deleteDirectory(File folder)
	{
		// Subfolders and files go first because File.delete removes a directory only once it is
		// empty.
		ArrayList<File> sub_folders = getFolderList(folder);
		for (int i = 0; i < sub_folders.size(); i++)
			deleteDirectory(sub_folders.get(i));
		ArrayList<File> files = getFileList(folder);
		for (int i = 0; i < files.size(); i++)
			files.get(i).delete();
		folder.delete();
	}
	public static void copyFile(File from, File to) throws IOException
	{
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	/**
	 * Adds every file under folder_path to the zip, each entry named by its path relative to
	 * root_path with '/' separators.
	 */
	public static void zipFolderRecursive(String root_path, String folder_path, ZipOutputStream zos) throws IOException
	{
		Path root = Paths.get(root_path).toAbsolutePath();
		ArrayList<File> files = getFileList(new File(folder_path));
		// Sorted so a folder's files go in name order, all before the entries of its subfolders.
		Collections.sort(files);
		for (int i = 0; i < files.size(); i++)
		{
			String entry_name = root.relativize(files.get(i).toPath().toAbsolutePath()).toString();
			zos.putNextEntry(new ZipEntry(entry_name.replace(File.separatorChar, '/')));
			Files.copy(files.get(i).toPath(), zos);
			zos.closeEntry();
		}
		ArrayList<File> sub_folders = getFolderList(new File(folder_path));
		for (int i = 0; i < sub_folders.size(); i++)
			zipFolderRecursive(root_path, sub_folders.get(i).getAbsolutePath(), zos);
	}
}
