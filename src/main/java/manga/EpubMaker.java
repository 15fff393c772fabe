package manga;

import common.utils.ExtFilter;
import common.utils.FileUtils;
import common.utils.JarUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipOutputStream;

public class EpubMaker 
{
	// Some constants
	private static String default_loc 									= "/manga/epub/";
	private static String default_mimetype_filename 		= "mimetype";
	private static String default_container_filename 		= "container.xml";
	private static String default_pagetemplate_filename = "page-template.xpgt";
	private static String default_stylesheet_filename 	= "stylesheet.css";
	
	// Instance variables
	private String epub_title 					= null;		
	private File epub_file 							= null;
	private boolean epub_r_to_l					= false; // Left to right by default
	private int page_filename_length;
	private ArrayList<File> manga_folders 			= null;
	private ArrayList<Integer> num_images_each_manga_folder = null;
	private File tmp_folder						= null;
	private String uuid								= null;

	
	// Some more folders for organization
	File metainf_folder 	= null;
	File oebps_folder			= null;
	File images_folder		= null;
	
	// MAIN CONSTRUCTOR
	public EpubMaker(String n_epub_title,
			File n_epub_file,
			File n_manga_folder,
			int n_page_filename_length,
			boolean n_epub_r_to_l)
	{
		// Set up the instance variables
		epub_title = n_epub_title;
		epub_file  = n_epub_file;
		
		manga_folders = new ArrayList<File>();
		manga_folders.add(n_manga_folder); // Just the single folder
		
		num_images_each_manga_folder = new ArrayList<Integer>();
		
		// The working folder sits next to the output file, so "book.epub" is built in
		// "book.epub_tmp".
		tmp_folder = new File(epub_file.getAbsolutePath() + "_tmp" + File.separatorChar);
	
		page_filename_length = n_page_filename_length;
		
		// Check for L to R or R to L
		epub_r_to_l = n_epub_r_to_l;
		
		// Generate the folders
		metainf_folder	= new File(tmp_folder.getAbsolutePath() + File.separatorChar + "META-INF");
		oebps_folder		= new File(tmp_folder.getAbsolutePath() + File.separatorChar + "OEBPS");
		images_folder		= new File(oebps_folder.getAbsolutePath() + File.separatorChar + "images"); // All the images will be put here
		
		// Generate the UUID
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		// The id has one-second resolution, so two books made in the same second share an
		// identifier.
		uuid = "canti" + sdf.format(date);
	}
	
	// CONSTRUCTOR FOR SERIES, meant to be a secondary constructor
	public EpubMaker(String n_epub_title,
			File n_epub_file,
			ArrayList<File> n_manga_folders,
			int n_page_filename_length,
			boolean n_epub_r_to_l)
	{
		// Set up the instance variables
		epub_title = n_epub_title;
		epub_file  = n_epub_file;
		
		manga_folders = n_manga_folders;
		
		num_images_each_manga_folder = new ArrayList<Integer>();
		
		tmp_folder = new File(epub_file.getAbsolutePath() + "_tmp" + File.separatorChar);
	
		page_filename_length = n_page_filename_length;
		
		// Check for L to R or R to L
		epub_r_to_l = n_epub_r_to_l; 
		
		// Generate the folders
		metainf_folder	= new File(tmp_folder.getAbsolutePath() + File.separatorChar + "META-INF");
		oebps_folder		= new File(tmp_folder.getAbsolutePath() + File.separatorChar + "OEBPS");
		images_folder		= new File(oebps_folder.getAbsolutePath() + File.separatorChar + "images"); // All the images will be put here
		
		// Generate the UUID
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		uuid = "canti" + sdf.format(date);
	}
	
	public void makeEpub()
	{
		// Just in case
		if(epub_title == null || epub_file == null || manga_folders == null)
			return;
		
		// Make the folders
		setupEpub();
		
		// Copy over all images
		copyMangaImages();
		
		// Create all xhtml files
		createXhtml();
		
		// Create the content.opf
		createContent();
		
		// Create the toc.ncx
		createToc();
		
		// Create the final epub file
		finalizeEpub();
	}
	
	// Escapes text so it can be placed inside XML element content
	private static String escapeXml(String text)
	{
		// Null input gives null, and string concatenation then writes the text "null" into the
		// document.
		if(text == null)
			return null;
		
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	// Makes a folder name fit for XML ids and file names: other characters than letters, digits,
	// '_', '.' and '-' become '_', and '_' goes before a name that starts with no letter
	private static String toId(String name)
	{
		return name.replaceAll("[^\\p{L}\\p{N}_.-]", "_").replaceAll("^([^\\p{L}_])", "_$1");
	}
	
	private void copyMangaImages()
	{
		// Numbering carries on across folders so names never clash in the shared images folder. If
		// the first folder has 12 images they become 000 to 011 (length 3), and the second folder
		// starts at 012.
		int next_starting_number = 0;
		
		// Iterate over each folder
		for (int i = 0; i < manga_folders.size(); ++i)
		{
			File manga_folder = manga_folders.get(i);
			
			ArrayList<File> image_files = FileUtils.getImageFileList(manga_folder);
			
			// Sort it
			Collections.sort(image_files);
		
			int num_copied = 0;
			try
			{
				// Iterate for each image and copy them with new names
				for (int j = 0; j < image_files.size(); ++j)
				{
					File cur_image = image_files.get(j);
					
					// Get the extension
					String extension = ExtFilter.getExtension(cur_image);
					
					// Modify the file name so it's padded with 0 up to the set digits
					String new_name = Integer.toString(next_starting_number + j); // Starts with the next_starting_number
					// Names already longer than page_filename_length are kept whole, and a length
					// of 0 or less adds no padding.
					while(new_name.length() < page_filename_length)
					{
						new_name = "0" + new_name;
					}
					
					// Add extension
					new_name = new_name + extension;
					
					// Copy it over to the images folder
					FileUtils.copyFile(cur_image, new File(images_folder.getAbsolutePath() + File.separatorChar + new_name));
					num_copied++;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Only the images copied are counted, because later steps use these counts to index the
			// images folder.
			next_starting_number = next_starting_number + num_copied;
			
			num_images_each_manga_folder.add(num_copied);
		}
		
	}
	
	private void createXhtml() 
	{
		int next_starting_number = 0;
		
		// Go through each manga folder, in case we have more than one for the epub
		for(int i = 0; i < manga_folders.size(); ++i)
		{
			File manga_folder = manga_folders.get(i);
			
			// Since images are already named in order, just put all the file names into a list
			// The counter for each iteration keeps track of which image to actually include into the xhtml file
			ArrayList<File> image_files = FileUtils.getImageFileList(images_folder);
			
			// Sort it by number, since names that outgrow page_filename_length don't sort as text
			Collections.sort(image_files, (a, b) -> Integer.parseInt(ExtFilter.getNameWithoutExtension(a)) - Integer.parseInt(ExtFilter.getNameWithoutExtension(b)));
			
			// Only get the ones that are needed
			image_files = new ArrayList<File>(image_files.subList(next_starting_number, num_images_each_manga_folder.get(i) + next_starting_number));
			
			// Create every single file
			for(int j = 0; j < image_files.size(); j++)
			{
				// Pages are named by folder name and index, so each folder in the list needs a
				// distinct id or its pages overwrite another folder's pages.
				File xhtml_file = new File(oebps_folder.getAbsolutePath() + 
						File.separatorChar + toId(manga_folder.getName()) + "_split_" + j + ".xhtml");
				
				File cur_image_file = image_files.get(j);
				
				// Start writing
				try 
				{
					BufferedWriter bw = new BufferedWriter(new FileWriter(xhtml_file, StandardCharsets.UTF_8));
					
					bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					bw.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n");
					bw.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
					bw.write("<head>\n");
					bw.write("  <title>" + escapeXml(manga_folder.getName()) + "</title>\n");
					bw.write("  <link href=\"../stylesheet.css\" type=\"text/css\" rel=\"stylesheet\" />\n");
					bw.write("  <link rel=\"stylesheet\" type=\"application/vnd.adobe-page-template+xml\" href=\"page-template.xpgt\"/>\n");
					bw.write("</head>\n");
					bw.write("<body>\n\n");
					
					// Right now it's just putting a single image
					bw.write("<img src=\"images/" + cur_image_file.getName() + 
							"\" class=\"imgclass\" id=\"image" 
							+
							ExtFilter.getNameWithoutExtension(cur_image_file) + 
							"\"/>\n");
					
					bw.write("\n</body>\n");
					bw.write("</html>");
					bw.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			next_starting_number += num_images_each_manga_folder.get(i);
		}
	}
	
	private void createContent()
	{
		File content_file = new File(tmp_folder.getAbsolutePath() + File.separatorChar + "content.opf");
		
		try 
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(content_file, StandardCharsets.UTF_8));
			
			bw.write("<?xml version=\"1.0\"?>\n");
			bw.write("<package version=\"2.0\" xmlns=\"http://www.idpf.org/2007/opf\"\n");
			bw.write("         unique-identifier=\"BookId\">\n");
			bw.write(" <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n");
			bw.write("           xmlns:opf=\"http://www.idpf.org/2007/opf\">\n");
			
			// Title
			bw.write("   <dc:title>" + escapeXml(epub_title) + "</dc:title>\n");
			
			// Other metadata, these are all fixed
			bw.write("   <dc:creator opf:file-as=\"Canti\" opf:role=\"aut\">Canti</dc:creator>\n");
			bw.write("   <dc:language>en-US</dc:language>\n");
			bw.write("   <dc:rights>Public Domain</dc:rights>\n");
			bw.write("   <dc:publisher>Canti</dc:publisher>\n");
			
			// Unique ID
			bw.write("   <dc:identifier id=\"BookId\">urn:uuid:" + uuid + "</dc:identifier>\n");
			
			bw.write(" </metadata>\n");
			
			bw.write(" <manifest>\n");
			bw.write("  <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\" />\n");
			bw.write("  <item id=\"style\" href=\"stylesheet.css\" media-type=\"text/css\" />\n");
			bw.write("  <item id=\"pagetemplate\" href=\"" + oebps_folder.getName() + "/" + default_pagetemplate_filename + "\" media-type=\"application/vnd.adobe-page-template+xml\" />\n");
			
			// XHTML files
			for(int i = 0; i < manga_folders.size(); ++i)
			{
				File manga_folder = manga_folders.get(i);
				
				for(int j = 0; j < num_images_each_manga_folder.get(i); j++)
				{
					// content.opf is written at the tmp root, so hrefs need the OEBPS folder name
					// as a prefix, while the xhtml pages refer to images relatively.
					bw.write("  <item id=\"" + toId(manga_folder.getName()) + "_split_" + j + 
							"\" href=\"" + oebps_folder.getName() + "/" + toId(manga_folder.getName()) + "_split_" + j + ".xhtml" + 
							"\" media-type=\"application/xhtml+xml\" />\n");
				}
			}
			
			// Images
			ArrayList<File> image_list = FileUtils.getImageFileList(images_folder);
			for(int i = 0; i < image_list.size(); i++)
			{
				bw.write("  <item id=\"image" + ExtFilter.getNameWithoutExtension(image_list.get(i)) +
						"\" href=\"" + oebps_folder.getName() + "/" + images_folder.getName() + "/" + image_list.get(i).getName()
						+ "\" media-type=\"image/" + ExtFilter.getExtension(image_list.get(i)).substring(1).toLowerCase().replace("jpg", "jpeg") + "\" />\n");
			}
			
			bw.write(" </manifest>\n");
			
			bw.write(" <spine toc=\"ncx\">\n");
			
			// Write the list of images for spine
			if(epub_r_to_l)
			{
				// Right to left reverses both the folder order and the page order within each
				// folder, so the reader starts at the last page of the last folder.
				for(int i = (manga_folders.size() - 1); i >= 0; --i)
				{
					File manga_folder = manga_folders.get(i);
						
					for(int j = (num_images_each_manga_folder.get(i) - 1); j >= 0; j--)
					{
						bw.write("  <itemref idref=\"" + toId(manga_folder.getName()) + "_split_" + j + "\" />\n");
					}
				}
			}
			else
			{
				for(int i = 0; i < manga_folders.size(); ++i)
				{
					File manga_folder = manga_folders.get(i);
						
					for(int j = 0; j < num_images_each_manga_folder.get(i); j++)
					{
						bw.write("  <itemref idref=\"" + toId(manga_folder.getName()) + "_split_" + j + "\" />\n");
					}
				}
			}
			
			bw.write(" </spine>\n");
			
			bw.write("</package>\n");
			
			bw.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void createToc()
	{
		File toc_file = new File(tmp_folder.getAbsolutePath() + File.separatorChar + "toc.ncx");
		
		try 
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(toc_file, StandardCharsets.UTF_8));
			
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bw.write("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n");
			bw.write("  <head>\n");
			bw.write("    <meta name=\"dtb:uid\" content=\"" + uuid + "\"/>\n");
			bw.write("    <meta name=\"dtb:depth\" content=\"1\"/>\n");
			bw.write("    <meta name=\"dtb:totalPageCount\" content=\"0\"/>\n");
			bw.write("    <meta name=\"dtb:maxPageNumber\" content=\"0\"/>\n");
			bw.write("  </head>\n");
			
			bw.write("  <docTitle>\n");
			bw.write("    <text>" + escapeXml(epub_title) + "</text>\n");
			bw.write("  </docTitle>\n");
			
			bw.write("  <navMap>\n");
			
			for(int i = 0; i < manga_folders.size(); ++i)
			{
				File manga_folder = manga_folders.get(i);
					
				bw.write("    <navPoint id=\"" + toId(manga_folder.getName()) 
						+ "\" playOrder=\"" + (i + 1) + "\">\n");
				
				bw.write("      <navLabel>\n");
				bw.write("        <text>" + escapeXml(manga_folder.getName()) + "</text>\n");
				bw.write("      </navLabel>\n");
				// The xhtml files start at _split_0
				bw.write("      <content src=\"" + oebps_folder.getName() + "/" + toId(manga_folder.getName()) + "_split_0" + ".xhtml\"/>\n");
				bw.write("    </navPoint>\n");
			}
			
			bw.write("  </navMap>\n");
			
			bw.write("</ncx>");
			
			bw.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void setupEpub()
	{
		// Just in case, delete the directory and remake it
		if(tmp_folder.exists())
			FileUtils.deleteDirectory(tmp_folder);
				
		// Parents come before children here, because mkdir creates only one level.
		tmp_folder.mkdir();
		metainf_folder.mkdir();
		oebps_folder.mkdir();
		images_folder.mkdir();
		
		// Copy over all the default files from the jar
		JarUtils ju = new JarUtils();
		ju.copyJarFileToFilesystem(default_loc + default_mimetype_filename, new File(tmp_folder.getAbsolutePath() + File.separatorChar + default_mimetype_filename));
		ju.copyJarFileToFilesystem(default_loc + default_container_filename, new File(metainf_folder.getAbsolutePath() + File.separatorChar + default_container_filename));
		ju.copyJarFileToFilesystem(default_loc + default_pagetemplate_filename, new File(oebps_folder.getAbsolutePath() + File.separatorChar + default_pagetemplate_filename));
		ju.copyJarFileToFilesystem(default_loc + default_stylesheet_filename, new File(tmp_folder.getAbsolutePath() + File.separatorChar + default_stylesheet_filename));
	}
	
	private void finalizeEpub()
	{
		// Create a zip output stream
		ZipOutputStream zos;
		try 
		{
			zos = new ZipOutputStream(new FileOutputStream(epub_file));

			// The tmp folder is passed as both root and start so that entry paths inside the
			// archive are relative to it.
			FileUtils.zipFolderRecursive(tmp_folder.getAbsolutePath(), tmp_folder.getAbsolutePath(), zos);
			zos.close();
			
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// Delete the tmp folder
		FileUtils.deleteDirectory(tmp_folder);
	}
}
