/*
 * Locates a command-line rar program for the current operating system and runs it through
 * ExternalCommand to extract or build archives. The system is classified once from the os.name
 * property, then findUnrarExe and findRarExe fill in the two executable paths, either of which
 * stays null when nothing is found. canUnrar and canRar report whether a path was found and guard
 * the two operations. Search rules exist only for Linux or Unix, macOS and Windows, so other
 * systems never get a path.
 */
package common.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

public class SystemRar 
{
	private boolean is_nux = false;
	private boolean is_mac = false;
	private boolean is_win = false;
	private boolean is_oth = false;
	
	private String unrar_exe = null;
	private String rar_exe = null;
	
	private ExternalCommand ec = null;
	
	public SystemRar()
	{
		String os_name = System.getProperty("os.name").toLowerCase();
		// Tests run in order and the first match wins, so exactly one of the four flags is set.
		if (os_name.contains("nux") || os_name.contains("nix"))
			is_nux = true;
		else if (os_name.contains("mac"))
			is_mac = true;
		else if (os_name.contains("win"))
			is_win = true;
		else
			is_oth = true;
		
		// Both searches must run before use, since unrarFile and rarFolder depend on the paths
		// they set.
		findUnrarExe();
		findRarExe();
		
		ec = new ExternalCommand();
	}
	private void findUnrarExe()
	{
		File unrar_file = null;
		boolean found_unrar_exe = false;
		
		// On Linux, /usr/bin/rar, /usr/bin/unrar and /usr/bin/unrar-free are tried in that order,
		// and the first one that exists is kept.
		if (is_nux)
		{
			unrar_file = new File("/usr/bin/rar");
			if (unrar_file.exists())
			{
				found_unrar_exe = true;
				unrar_exe = unrar_file.getAbsolutePath();
			}
			if (found_unrar_exe == false)
			{
				unrar_file = new File("/usr/bin/unrar");
				if (unrar_file.exists())
				{
					found_unrar_exe = true;
					unrar_exe = unrar_file.getAbsolutePath();
				}
			}
			if (found_unrar_exe == false)
			{
				unrar_file = new File("/usr/bin/unrar-free");
				if (unrar_file.exists())
				{
					found_unrar_exe = true;
					unrar_exe = unrar_file.getAbsolutePath();
				}
			}
		}
		else if (is_mac)
		{
			unrar_file = new File("/usr/local/bin/rar/rar");
			if (unrar_file.exists())
			{
				found_unrar_exe = true;
				unrar_exe = unrar_file.getAbsolutePath();
			}
		}
		else if (is_win)
		{
			// Only roots whose system type description contains "local" are searched, and the
			// outer loop stops after the first root that yields an executable.
			List<File> roots = Arrays.asList(File.listRoots());
			for (int i = 0; (found_unrar_exe == false && i < roots.size()); i++)
			{
				File cur_root = roots.get(i);
				if (FileSystemView.getFileSystemView().getSystemTypeDescription(cur_root).toLowerCase().contains("local"))
				{
					char cur_drive_letter = cur_root.getAbsolutePath().charAt(0);
					// Built from the drive letter of the root, so root "D:\" gives "D:\Program
					// Files\".
					File program_files_folder = new File(cur_drive_letter + ":\\Program Files\\");
					if (program_files_folder.exists())
					{
						ArrayList<File> program_files_folder_subfolders = FileUtils.getFolderList(program_files_folder);
						Collections.sort(program_files_folder_subfolders);
						if (program_files_folder_subfolders != null)
						{
							// Every subfolder whose name contains "rar" is checked for Rar.exe
							// with no early exit, so when several match, the last one in sorted
							// order wins.
							for (int j = 0; j < program_files_folder_subfolders.size(); j++)
							{
								File cur_folder = program_files_folder_subfolders.get(j);
								String cur_folder_short_name = cur_folder.getName().toLowerCase();
								if (cur_folder_short_name.contains("rar"))
								{
									File temp_unrar_exe = new File(cur_folder.getAbsolutePath() + File.separatorChar + "Rar.exe");
									if (temp_unrar_exe.exists())
									{
										unrar_exe = temp_unrar_exe.getAbsolutePath();
										found_unrar_exe = true;
									}
								}
							}	// end for (int j = 0; j < program_files_folder_subfolders.size(); j++) loop
							if (found_unrar_exe)
							{
								// Double every backslash in the found path
								for (int char_pos = 0; char_pos < unrar_exe.length(); char_pos++)
								{
									char cur_char = unrar_exe.charAt(char_pos);
									if (cur_char == '\\')
									{
										unrar_exe = unrar_exe.substring(0, char_pos) + "\\\\" + unrar_exe.substring(char_pos + 1);
										// Skips over the backslash just inserted so it is not
										// doubled again; "C:\A\Rar.exe" becomes "C:\\A\\Rar.exe".
										char_pos++;
									}
								}
							}
						}	// end if (program_files_folder_subfolders != null) block
					}
				}
			}
		}
	}
	/**
	 * Same search as findUnrarExe, except that on Linux only /usr/bin/rar is tried.
	 */
	private void findRarExe()
	{
		File rar_file = null;
		boolean found_rar_exe = false;
		
		if (is_nux)
		{
			rar_file = new File("/usr/bin/rar");
			if (rar_file.exists())
			{
				rar_exe = rar_file.getAbsolutePath();
			}
		}
		else if (is_mac)
		{
			rar_file = new File("/usr/local/bin/rar/rar");
			if (rar_file.exists())
			{
				found_rar_exe = true;
				rar_exe = rar_file.getAbsolutePath();
			}
		}
		else if (is_win)
		{
			List<File> roots = Arrays.asList(File.listRoots());
			for (int i = 0; (found_rar_exe == false && i < roots.size()); i++)
			{
				File cur_root = roots.get(i);
				if (FileSystemView.getFileSystemView().getSystemTypeDescription(cur_root).toLowerCase().contains("local"))
				{
					char cur_drive_letter = cur_root.getAbsolutePath().charAt(0);
					File program_files_folder = new File(cur_drive_letter + ":\\Program Files\\");
					if (program_files_folder.exists())
					{
						ArrayList<File> program_files_folder_subfolders = FileUtils.getFolderList(program_files_folder);
						Collections.sort(program_files_folder_subfolders);
						if (program_files_folder_subfolders != null)
						{
							for (int j = 0; j < program_files_folder_subfolders.size(); j++)
							{
								File cur_folder = program_files_folder_subfolders.get(j);
								String cur_folder_short_name = cur_folder.getName().toLowerCase();
								if (cur_folder_short_name.contains("rar"))
								{
									File temp_rar_exe = new File(cur_folder.getAbsolutePath() + File.separatorChar + "Rar.exe");
									if (temp_rar_exe.exists())
									{
										rar_exe = temp_rar_exe.getAbsolutePath();
										found_rar_exe = true;
									}
								}
							}	// end for (int j = 0; j < program_files_folder_subfolders.size(); j++) loop
							if (found_rar_exe)
							{
								// Double every backslash in the found path
								for (int char_pos = 0; char_pos < rar_exe.length(); char_pos++)
								{
									char cur_char = rar_exe.charAt(char_pos);
									if (cur_char == '\\')
									{
										rar_exe = rar_exe.substring(0, char_pos) + "\\\\" + rar_exe.substring(char_pos + 1);
										// Moves past the inserted backslash, for the same reason
										// as in findUnrarExe.
										char_pos++;
									}
								}
							}
						}	// end if (program_files_folder_subfolders != null) block
					}
				}
			}
		}
	}
	/**
	 * Creates the output folder before running the extractor, then judges the result only by what
	 * is in that folder afterwards.
	 */
	public boolean unrarFile(File rar_file, File output_folder)
	{
		if (canUnrar() == false)
			return false;
		if (output_folder.exists() == false)
			FileUtils.recursiveMakeDirectory(output_folder);
		try
		{
			ArrayList<String> command_list = new ArrayList<String>();
			command_list.add(unrar_exe);
			command_list.add("x");
			command_list.add("-r");
			command_list.add("-ep1");
			command_list.add(rar_file.getAbsolutePath());
			// The trailing separator marks the argument as a folder for the rar program.
			command_list.add(output_folder.getAbsolutePath() + File.separatorChar);
			String[] command_array = new String[command_list.size()];
			command_array = command_list.toArray(command_array);
			// An IOException here is only printed; the folder check below still decides the
			// result.
			ec.runCommand(command_array);
		}
		catch (IOException e) { e.printStackTrace(); }
		
		if (output_folder.exists() == false)
			return false;	// error extracting the files
		ArrayList<File> files = FileUtils.getFileList(output_folder);
		ArrayList<File> folders = FileUtils.getFolderList(output_folder);
		// A folder left empty is deleted, so a failed extraction leaves no empty output folder
		// behind.
		if (files.size() == 0 && folders.size() == 0)
		{
			FileUtils.deleteDirectory(output_folder);
			return false;	// nothing was extracted
		}
		return true;
	}
	/**
	 * Runs the "a" command on the folder with the same switches used for extraction; unlike
	 * unrarFile, an IOException returns false at once.
	 */
	public boolean rarFolder(File folder, File rar_file)
	{
		if (canRar() == false)
			return false;
		try
		{
			ArrayList<String> command_list = new ArrayList<String>();
			command_list.add(rar_exe);
			command_list.add("a");
			command_list.add("-r");
			command_list.add("-ep1");
			command_list.add(rar_file.getAbsolutePath());
			command_list.add(folder.getAbsolutePath() + File.separatorChar);
			String[] command_array = new String[command_list.size()];
			command_array = command_list.toArray(command_array);
			ec.runCommand(command_array);
		}
		catch (IOException e) { e.printStackTrace(); return false; }
		// Once rar has run, success means only that the archive file exists afterwards, so a file
		// present before the call also returns true.
		if (rar_file.exists())
			return true;
		else
			return false;
	}
	/**
	 * True whenever a path was found during construction; the file is not checked again here.
	 */
	public boolean canUnrar()
	{
		if (unrar_exe != null)
			return true;
		return false;
	}
	public boolean canRar()
	{
		if (rar_exe != null)
			return true;
		return false;
	}
}
