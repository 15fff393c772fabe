/*
 * Copies a rectangular block of an image's pixels into a flat array of PixelData and answers
 * questions about that block: whether colors stay within a threshold along each row and column,
 * whether every pixel is grayscale, and whether rows repeat the same binary-level string. Row and
 * column views are new groups over the same parent image with height or width 1, so each check
 * reads those pixels from the image again. The parent image is also what gets cropped and written
 * out as a file. When the block does not fit inside the image, the array stays null and isNull
 * reports true.
 */
package common.image;

import common.utils.ExtFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PixelDataGroup 
{
	private BufferedImage image;	// keeps a reference to its "parent" image
	
	/**
	 * Row-major storage: the pixel at column i and row j of the block sits at index i + j *
	 * group_width.
	 */
	private PixelData[] pd_array;
	private int start_x, start_y;
	private int group_width, group_height;
	/**
	 * Holds group_width * group_height when the block fits the image and 0 otherwise; the loops in
	 * the checks and in toString run up to this count.
	 */
	private int num_pixels;
	
	public PixelDataGroup(BufferedImage image, int start_x, int start_y, int group_width, int group_height)
	{
		this.image = image;	// keep the reference to its parent image
		
		this.start_x = start_x;
		this.start_y = start_y;
		this.group_width = group_width;
		this.group_height = group_height;
		
		num_pixels = 0;
		
		int image_width = image.getWidth();
		int image_height = image.getHeight();
		
		// The block must lie fully inside the image; for a 100x50 image, start_x 90 with width 10
		// passes (90 + 10 = 100) but width 11 does not.
		if (start_x >= 0 && (start_x + group_width) <= image_width && 
			start_y >= 0 && (start_y + group_height) <= image_height)
		{
			num_pixels = (group_width * group_height);
			pd_array = new PixelData[num_pixels];
			
			for (int y = start_y, j = 0; j < group_height; y++, j++)
			{
				for (int x = start_x, i = 0; i < group_width; x++, i++)
				{
					// getRGB returns the pixel as one packed int, which is turned into a Color
					// before being stored with its image coordinates.
					int rgb = image.getRGB(x, y);
					Color color = ImageUtils.getRGBColorFromInt(rgb);
					PixelData pd = new PixelData(x, y, color);
					pd_array[(i + (j * group_width))] = pd;
				}
			}
		}
		else
			pd_array = null;
	}
	/**
	 * Builds a one-row group at start_y + row_num, so the row's pixels are read again from the
	 * parent image; a row_num at or past group_height gives null.
	 */
	public PixelDataGroup getRow(int row_num)
	{
		if (row_num >= group_height)
			return null;
		PixelData[] row = new PixelData[group_width];
		for (int i = (row_num * group_width), index = 0; index < group_width; i++, index++)
			row[index] = pd_array[i];
		return new PixelDataGroup(image, start_x, (start_y + row_num), group_width, 1);
	}
	/**
	 * Builds a one-column group at start_x + col_num over the full height; a col_num at or past
	 * group_width gives null.
	 */
	public PixelDataGroup getColumn(int col_num)
	{
		if (col_num >= group_width)
			return null;
		PixelData[] col = new PixelData[group_height];
		for (int i = col_num, index = 0; index < group_height; i += group_width, index++)
			col[index] = pd_array[i];
		return new PixelDataGroup(image, (start_x + col_num), start_y, 1, group_height);
	}
	public PixelData getPixelData(int index) { return pd_array[index]; }
	/**
	 * Turns (row, column) into the row-major index; with width 4, row 2 and column 1 give 2 * 4 +
	 * 1 = 9, and a row or column past the last one gives null.
	 */
	public PixelData getPixelData(int row_index, int column_index)
	{
		int index = ((row_index * group_width) + column_index);
		if (index <= pd_array.length && row_index <= (group_height - 1) && column_index <= (group_width - 1))
			return pd_array[index];
		return null;
	}
	public int getStartX() { return start_x; }
	public int getStartY() { return start_y; }
	public int getGroupWidth() { return group_width; }
	public int getGroupHeight() { return group_height; }
	public int getNumPixels() { return num_pixels; }
	/**
	 * True both for a block that fell outside the image and for one with zero width or height,
	 * whose array has length 0.
	 */
	public boolean isNull()
	{
		if (pd_array == null || pd_array.length == 0)
			return true;
		return false;
	}
	public void outputAsImage(File output_file)
	{
		try
		{
			String image_file_ext_no_period = ExtFilter.getExtension(output_file);
			// ExtFilter.getExtension returns the extension with its leading period, and null when
			// the file has none; the format is then unknown.
			if (image_file_ext_no_period == null)
				throw new IOException("No image format in the name " + output_file);
			// ImageIO wants a bare format name such as "png", so the leading period is removed.
			if (image_file_ext_no_period.charAt(0) == '.')
				image_file_ext_no_period = image_file_ext_no_period.substring(1);
			BufferedImage out_image = image.getSubimage(start_x, start_y, group_width, group_height);	// this is why we keep a reference to the parent image
			ImageIO.write(out_image, image_file_ext_no_period, output_file);
		}
		catch (IOException e) { e.printStackTrace(); }
	}
	/**
	 * Checks rows first, then columns, and stops at the first failure, so the column pass runs
	 * only when every row passed; pixels in different rows and columns are never compared with
	 * each other.
	 */
	public boolean isWholePDGWithinColorThreshold(int threshold)
	{
		boolean is_within_color_threshold = true;
		for (int i = 0; (is_within_color_threshold && i < group_height); i++)
		{
			if (!isPDGRowWithinColorThreshold(i, threshold))
				is_within_color_threshold = false;
		}
		for (int i = 0; (is_within_color_threshold && i < group_width); i++)
		{
			if (!isPDGColWithinColorThreshold(i, threshold))
				is_within_color_threshold = false;
		}
		return is_within_color_threshold;
	}
	/**
	 * Compares each pair in the row once (j > i), so n pixels take n(n-1)/2 comparisons, e.g. 6
	 * for a width of 4; what counts as within the threshold is decided by PixelData.
	 */
	public boolean isPDGRowWithinColorThreshold(int row_num, int threshold)
	{
		boolean is_within_color_threshold = true;
		PixelDataGroup pdg_row = getRow(row_num);
		for (int i = 0; (is_within_color_threshold && i < (pdg_row.getNumPixels() - 1)); i++)
		{
			PixelData cur_pd = pdg_row.getPixelData(i);
			for (int j = (i + 1); (is_within_color_threshold && j < pdg_row.getNumPixels()); j++)
			{
				PixelData comp_pd = pdg_row.getPixelData(j);
				if (!cur_pd.isPixelDataWithinColorThreshold(comp_pd, threshold))
					is_within_color_threshold = false;
			}
		}
		return is_within_color_threshold;
	}
	public boolean isPDGColWithinColorThreshold(int col_num, int threshold)
	{
		boolean is_within_color_threshold = true;
		PixelDataGroup pdg_col = getColumn(col_num);
		for (int i = 0; (is_within_color_threshold && i < (pdg_col.getNumPixels() - 1)); i++)
		{
			PixelData cur_pd = pdg_col.getPixelData(i);
			for (int j = (i + 1); (is_within_color_threshold && j < pdg_col.getNumPixels()); j++)
			{
				PixelData comp_pd = pdg_col.getPixelData(j);
				if (!cur_pd.isPixelDataWithinColorThreshold(comp_pd, threshold))
					is_within_color_threshold = false;
			}
		}
		return is_within_color_threshold;
	}
	/**
	 * Stops at the first pixel that is not grayscale; a group with no pixels counts as grayscale.
	 */
	public boolean isPDGGrayscale()
	{
		boolean is_grayscale = true;
		for (int i = 0; (is_grayscale && i < num_pixels); i++)
			if (getPixelData(i).isGrayscale() == false)
				is_grayscale = false;
		return is_grayscale;
	}
	/**
	 * Every row must give the same binary string as row 0, so a one-row group always matches.
	 */
	public boolean isPDGRowsMatchingBinaryPattern()
	{
		boolean is_rows_matching_binary_pattern = true;
		String first_row_binary_pattern = getPDGRowBinaryPattern(0);
		for (int i = 1; (is_rows_matching_binary_pattern && i < group_height); i++)
		{
			String cur_row_binary_pattern = getPDGRowBinaryPattern(i);
			if (!first_row_binary_pattern.equals(cur_row_binary_pattern))
				is_rows_matching_binary_pattern = false;
		}
		return is_rows_matching_binary_pattern;
	}
	/**
	 * Counts changes between neighbouring rows: rows A, A, B, B, A have 2 switches, so this is
	 * true for num_pattern_switches 2 and false for 1.
	 */
	public boolean isPDGRowsMatchingBinaryPattern(int num_pattern_switches)
	{
		boolean is_rows_matching_binary_pattern = true;
		int num_observed_pattern_switches = 0;
		String prev_row_binary_pattern = getPDGRowBinaryPattern(0);
		for (int i = 1; (is_rows_matching_binary_pattern && i < group_height); i++)
		{
			String cur_row_binary_pattern = getPDGRowBinaryPattern(i);
			if (!prev_row_binary_pattern.equals(cur_row_binary_pattern))
			{
				// Among the rows of pixels in the PDG, there is evidence of binary pattern switches...
				num_observed_pattern_switches++;
				if (num_observed_pattern_switches > num_pattern_switches)
					is_rows_matching_binary_pattern = false;
			}
			prev_row_binary_pattern = cur_row_binary_pattern;
		}
		return is_rows_matching_binary_pattern;
	}
	/**
	 * Joins each pixel's binary level from left to right, so levels 1, 0, 0, 1 give "1001"; a row
	 * whose group has no pixels gives null.
	 */
	public String getPDGRowBinaryPattern(int row_num)
	{
		PixelDataGroup pdg_row = getRow(row_num);
		if (pdg_row.getNumPixels() == 0)
			return null;
		String binary_pattern = "";
		for (int i = 0; i < pdg_row.getNumPixels(); i++)
			binary_pattern += pdg_row.getPixelData(i).getBinaryLevel();
		return binary_pattern;
	}
	@Override
	public String toString()
	{
		String to_string = null;
		
		// First pass builds each "(pixel)" string and records the longest one so the columns can
		// be aligned.
		String[] all_pd_strings = new String[num_pixels];
		int longest_length = 0;
		for (int i = 0; i < num_pixels; i++)
		{
			String new_pd_string = "(" + getPixelData(i).toString() + ")";
			if (new_pd_string.length() > longest_length)
				longest_length = new_pd_string.length();
			all_pd_strings[i] = new_pd_string;
		}
		
		// Pads every cell except the last in each row to longest_length + 1 characters; with a
		// longest of 10, a cell of 8 characters gets 3 spaces.
		for (int i = 0; i < num_pixels; i++)
		{
			String cur_pd_string = all_pd_strings[i];
			if (i == 0 || (i != 0 && (((i + 1) % group_width) != 0)))
				for (int j = cur_pd_string.length(); j <= longest_length; j++)
					cur_pd_string += " ";
			all_pd_strings[i] = cur_pd_string;
		}
		
		to_string = "";
		// Rows are joined with a newline between them and none after the last.
		for (int i = 0; i < group_height; i++)
		{
			for (int j = 0; j < group_width; j++)
				to_string += all_pd_strings[((i * group_width) + j)];
			if (i != (group_height - 1))
				to_string += "\n";
		}
		
		return to_string;
	}
}
