/*
 * Decides whether a file or an extension belongs to a chosen category by building, in the
 * constructor, a list of dotted lowercase extensions for that category and testing membership
 * without regard to case. The static helpers split a file name at its last period and are also
 * used on their own, for example to pick the image format when a pixel block is saved.
 */
package common.utils;

import java.io.File;
import java.util.ArrayList;

public class ExtFilter 
{
	public static final String TYPE_VIDEO = "video", TYPE_IMAGE = "image", TYPE_ZIP = "zip", 
							   TYPE_RAR = "rar", TYPE_ARCHIVE = "archive", TYPE_PDF = "pdf";
	
	private String[] video_filter_ext = {".3g2", ".3gp", ".3gp2", ".3gpp", ".3mm", ".amv", ".as", ".asx",
			".avb", ".avi", ".avs", ".bin", ".bsf", ".dat", ".divx", ".dv", ".dvx", ".flv", ".hkm",
			".m1pg", ".m1v", ".m21", ".m21", ".m2", ".m2t", ".m2ts", ".m2v", ".m4e", ".m4u", ".m4v", 
			".mgv", ".mj2", ".mjp", ".mjpg", ".mkv", ".mov", ".movie", ".mp21", ".mp21", ".mp2v", 
			".mp4", ".mp4v", ".mpe", ".mpeg", ".mp", ".mpg2", ".mpv2", ".mqv", ".mts", ".ogm", ".ogv", 
			".pmf", ".qt", ".rec", ".rm", ".rmvb", ".rts", ".rv", ".swf", ".tivo", ".vc1", ".vid", ".wmv", ".xvid"};
	
	private String[] image_filter_ext = {".ai", ".bmp", ".dxf", ".emf", ".emz", ".eps", ".exif", ".fig",
			".fxg", ".gif", ".icon", ".j", ".j2c", ".j2k", ".jng", ".jp2", ".jpc", ".jpe", ".jpeg", ".jpf",
			".jpg", ".jpw", ".jpx", ".jtf", ".pbm", ".pct", ".pcx", ".pgm", ".pic", ".png", ".pnt", ".ppm",
			".ps", ".psb", ".psd", ".qif", ".qti", ".qtif", ".raw", ".rgb", ".rif", ".thm", ".thumb", ".tif", ".tiff"};
	
	private String[] zip_filter_ext = {".zip", ".cbz"};
	private String[] rar_filter_ext = {".rar", ".cbr"};
	private String[] pdf_filter_ext = {".pdf"};
	
	/**
	 * Filled only by the constructor and read by isValid.
	 */
	ArrayList<String> filter = new ArrayList<String>();
	
	/**
	 * "archive" takes both the zip and rar lists; an unknown type leaves the list empty, so
	 * isValid then rejects everything.
	 */
	public ExtFilter(String type)
	{
		if (type.equals(TYPE_VIDEO))
		{
			for (int i = 0; i < video_filter_ext.length; i++)
				filter.add(video_filter_ext[i]);
			return;
		}
		if (type.equals(TYPE_IMAGE))
		{
			for (int i = 0; i < image_filter_ext.length; i++)
				filter.add(image_filter_ext[i]);
			return;
		}
		if (type.equals(TYPE_ZIP))
		{
			for (int i = 0; i < zip_filter_ext.length; i++)
				filter.add(zip_filter_ext[i]);
			return;
		}
		if (type.equals(TYPE_RAR))
		{
			for (int i = 0; i < rar_filter_ext.length; i++)
				filter.add(rar_filter_ext[i]);
			return;
		}
		if (type.equals(TYPE_ARCHIVE))
		{
			for (int i = 0; i < zip_filter_ext.length; i++)
				filter.add(zip_filter_ext[i]);
			for (int i = 0; i < rar_filter_ext.length; i++)
				filter.add(rar_filter_ext[i]);
			return;
		}
		if (type.equals(TYPE_PDF))
		{
			for (int i = 0; i < pdf_filter_ext.length; i++)
				filter.add(pdf_filter_ext[i]);
			return;
		}
	}
	public boolean isValid(String extension)
	{
		if (extension == null)
			return false;
		// Lowercased because every list entry is lowercase, so ".JPG" matches ".jpg".
		return filter.contains(extension.toLowerCase());
	}
	public boolean isValid(File fh)
	{
		// Directories are rejected even when their names end in a listed extension.
		if (fh.isDirectory())
			return false;
		String fh_ext = getExtension(fh);
		return isValid(fh_ext);
	}
	/**
	 * Keeps the period and splits at the last one: "photo.tar.gz" gives ".gz" and ".bashrc" gives
	 * the whole name; no period, or a period at the very end as in "notes.", gives null.
	 */
	public static String getExtension(File fh)
	{
		String fh_name = fh.getName();
		int last_period_index = fh_name.lastIndexOf('.');
		if (last_period_index == -1 || last_period_index == (fh_name.length() - 1))
			return null;
		else
			return fh_name.substring(last_period_index);
	}
	/**
	 * Removes exactly the suffix getExtension finds, so "photo.tar.gz" gives "photo.tar" and a
	 * name with no usable extension comes back whole.
	 */
	public static String getNameWithoutExtension(File fh)
	{
		String fh_name = fh.getName();
		String extension = getExtension(fh);
		if (extension == null)
			return fh_name;
		return fh_name.substring(0, fh_name.length() - extension.length());
	}
}
