/*
 * Reads text bundled on the class path and copies bundled files out; both methods print an
 * IOException's stack trace instead of throwing it.
 */
package common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Reads text and copies files that are bundled on the class path, such as inside the jar.
 */
public class JarUtils 
{
	public static ArrayList<String> readTextFromJarFile(InputStream is)
	{
		ArrayList<String> lines = new ArrayList<String>();
		// On a read error the lines read so far are returned.
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null)
				lines.add(line);
			br.close();
		}
		catch (IOException e) { e.printStackTrace(); }
		return lines;
	}
	public void copyJarFileToFilesystem(String resource_path, File destination)
	{
		try
		{
			// getResourceAsStream resolves a path without a leading '/' against this class's
			// package.
			InputStream is = getClass().getResourceAsStream(resource_path);
			Files.copy(is, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			is.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}
}
