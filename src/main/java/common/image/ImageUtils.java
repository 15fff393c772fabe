/*
 * Decides from pixel samples whether a wide scan holds two pages side by side and where to split
 * it, and also reads image sizes with ImageIO and classifies colors. isTwoPages samples a column
 * of PixelDataGroup blocks at a candidate x, decides between grayscale and color through
 * isImageGrayscale and isImageHalfGrayscaleHalfColor, and compares the count of blocks for which
 * isPDGRowsMatchingBinaryPattern holds against a strictness fraction. With try_harder it repeats
 * the test at nearby x positions. The color helpers unpack packed RGB, weight it to a gray level
 * and threshold that level to 0 or 1.
 */
package common.image;

import common.utils.FileUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class ImageUtils {
  
  // Returns the x position to split a two-page scan at, or -1 if it is not a two-page scan
  public static int isTwoPages(File image_file, int start_x, boolean try_harder, boolean allow_auto_split_color_scans, double grayscale_strictness, double color_strictness){
    BufferedImage image;
    int num_binary_pattern_matches = 0;
    // Twenty blocks of 10 by 20 pixels are sampled in one column.
    int num_desired_pdgs = 20;
    int group_width = 10;
    int group_height = 20;
    boolean is_grayscale = true;
    ArrayList<PixelDataGroup> all_pdgs = null;
    
    int num_times_try_harder = 5;
    int try_harder_x_offset = 5;
    boolean is_two_pages = false;
    try {
      image = ImageIO.read(image_file);
      // ImageIO gives null for a format it can't read, and such an image is not split.
      if(image == null){
        return -1;
      }
      int width = image.getWidth();
      int height = image.getHeight();
      // An image taller than wide is never split; a square one is still tested.
      if(height > width){
        return -1;
      }
      // A negative start_x means the center: width 2000 gives 995, and a match then returns 995 +
      // 5 = 1000.
      if(start_x < 0){
        start_x = (int)(0.5 * width) - group_width/2;
      }
      int start_ys[] = new int[num_desired_pdgs];
      for(int i = 0; i < num_desired_pdgs; i++){
        // Example: height 1000 gives starts 40, 90, ..., 990; blocks for which isNull holds are
        // dropped.
        start_ys[i] = (height * (i + 1)/num_desired_pdgs) - (group_height/2);
      }
      
      all_pdgs = new ArrayList<PixelDataGroup>();
      for(int i = 0; i < num_desired_pdgs; i++){
        PixelDataGroup new_group = new PixelDataGroup(image, start_x, start_ys[i], group_width, group_height);
        if(!new_group.isNull()){
          all_pdgs.add(new_group);
        }
      }
      // Grayscale needs every sampled block and then the wider 5 by 5 grid to pass; the loop stops
      // at the first failure.
      for(int i = 0; is_grayscale && i < all_pdgs.size(); i++){
        PixelDataGroup cur_pdg = all_pdgs.get(i);
        if(!cur_pdg.isPDGGrayscale()){
          is_grayscale = false;
        }
      }
      if(is_grayscale){
        if(!isImageGrayscale(image)){
          is_grayscale = false;
        }
      }
      boolean is_half_grayscale_half_color = false;
      if(!is_grayscale){
        is_half_grayscale_half_color = isImageHalfGrayscaleHalfColor(image);
      }
      // A scan with one gray half and one color half is still tested even when color scans are not
      // allowed.
      if(!is_grayscale && !is_half_grayscale_half_color && !allow_auto_split_color_scans){
        return -1;
      }
      
      for(int i = 0; i < all_pdgs.size(); i++){
        if(all_pdgs.get(i).isPDGRowsMatchingBinaryPattern()){
          num_binary_pattern_matches++;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // Example: 18 kept blocks and a strictness of 0.8 require (int)14.4 = 14 matches.
    double percentage_match;
    if(is_grayscale){
      percentage_match = grayscale_strictness;
    }
    else{
      percentage_match = color_strictness;
    }
    if(all_pdgs != null && num_binary_pattern_matches >= (int)(percentage_match * all_pdgs.size()) ){
      is_two_pages = true;
    }
    if(is_two_pages){
      return (start_x + (group_width/2));
    }
    // Tries offsets of 5, 10, ..., 25 pixels, left before right at each distance; the nested calls
    // pass false, so they go no deeper, and each one reads the file again. Example: start 995
    // matching at 985 returns 990.
    if(try_harder){
      // Probe alternately left and right of the start position, moving further out each time
      for(int i = 0; i < num_times_try_harder; i++){
        if(isTwoPages(image_file, start_x - (try_harder_x_offset * (i + 1)), false, allow_auto_split_color_scans, grayscale_strictness, color_strictness) > 0){
          return start_x - (try_harder_x_offset * (i + 1)) + (group_width/2);
        }
        else if(isTwoPages(image_file, start_x + (try_harder_x_offset * (i + 1)), false, allow_auto_split_color_scans, grayscale_strictness, color_strictness) > 0){
          return start_x + (try_harder_x_offset * (i + 1)) + (group_width/2);
        }
      }
    }
    else{
      return -1;
    }
    return -1;
  }
  
  /**
   * Resolution is not read here, so dpi is -1; any failure, including a format ImageIO can't read,
   * gives null.
   */
  public static ImageData getImageData(File image_file){
    ImageData id = null;
    BufferedImage image;
    try {
      image = ImageIO.read(image_file);
      id = new ImageData(image.getWidth(), image.getHeight(), -1);
      return id;
    } catch (Exception e) {
      return null;
    }
  }
  
  public static ArrayList<ImageData> getImageDataOfFolder(File folder){
    ArrayList<ImageData> ids = new ArrayList<ImageData>();
    ArrayList<File> image_file_list = FileUtils.getImageFileList(folder);
    for(int i = 0; i < image_file_list.size(); i++){
      File image_file = image_file_list.get(i);
      ids.add(getImageData(image_file));
    }
    return ids;
  }
  
  public static ArrayList<ImageData> getImageDataOfImageFiles(ArrayList<File> image_files){
    ArrayList<ImageData> ids = new ArrayList<ImageData>();
    for(int i = 0; i < image_files.size(); i++){
      File image_file = image_files.get(i);
      ids.add(getImageData(image_file));
    }
    return ids;
  }
  
  public static Color getRGBColorFromInt(int rgb){
    // The masks keep bits 16-23, 8-15 and 0-7 and ignore alpha: 0xFF336699 gives (51, 102, 153).
    int red = (rgb & 0x00ff0000) >> 16;
    int green = (rgb & 0x0000ff00) >> 8;
    int blue = rgb & 0x000000ff;
    return new Color(red, green, blue);
  }
  
  public static int getGrayLevelFromRGB(Color color){
    // The weights 11, 16 and 5 sum to 32, so the result stays within 0 to 255: (51, 102, 153)
    // gives 2958 / 32 = 92 by integer division.
    return (((11 * color.getRed()) + (16 * color.getGreen()) + (5 * color.getBlue())) / 32);
  }
  
  public static int getBinaryLevelFromGrayLevel(int gray_level){
    // A level of exactly 128 maps to 0.
    if(gray_level > 128){
      return 1;
    }
    else{
      return 0;
    }
  }
  
  /**
   * Checks a 5 by 5 grid of 6 by 6 blocks and stops at the first block that isn't gray. Example:
   * width 1200 gives x starts 197, 397, ..., 997.
   */
  public static boolean isImageGrayscale(BufferedImage image){
    boolean is_grayscale = true;
    int width = image.getWidth();
    int height = image.getHeight();
    int group_width = 6;
    int group_height = 6;
    int num_row_samples = 5;
    int num_col_samples = 5;
    for(int row = 1; is_grayscale && row <= num_row_samples; row++){
      for(int col = 1; is_grayscale && col <= num_col_samples; col++){
        // Samples sit at 1/6 to 5/6 of each side, so the last ones stay inside the image.
        int start_x = (row * (width/(num_row_samples + 1))) - group_width/2;
        int start_y = (col * (height/(num_col_samples + 1))) - group_height/2;
        PixelDataGroup pdg = new PixelDataGroup(image, start_x, start_y, group_width, group_height);
        if(!pdg.isPDGGrayscale()){
          is_grayscale = false;
        }
      }
    }
    return is_grayscale;
  }
  
  /**
   * Runs the same grid over each half, with the right grid shifted by half_width: width 2000 gives
   * left x starts 163 to 827 and right x starts 1163 to 1827.
   */
  public static boolean isImageHalfGrayscaleHalfColor(BufferedImage image){
    boolean is_left_half_grayscale = true;
    boolean is_right_half_grayscale = true;
    int width = image.getWidth();
    int half_width = width/2;
    int height = image.getHeight();
    int group_width = 6;
    int group_height = 6;
    int num_row_samples = 5;
    int num_col_samples = 5;
    for(int row = 1; is_left_half_grayscale && row <= num_row_samples; row++){
      for(int col = 1; is_left_half_grayscale && col <= num_col_samples; col++){
        int start_x = (row * (half_width/(num_row_samples + 1))) - group_width/2;
        int start_y = (col * (height/(num_col_samples + 1))) - group_height/2;
        PixelDataGroup pdg = new PixelDataGroup(image, start_x, start_y, group_width, group_height);
        if(!pdg.isPDGGrayscale()){
          is_left_half_grayscale = false;
        }
      }
    }
    for(int row = 1; is_right_half_grayscale && row <= num_row_samples; row++){
      for(int col = 1; is_right_half_grayscale && col <= num_col_samples; col++){
        int start_x = (row * (half_width/(num_row_samples + 1))) + half_width - group_width/2;
        int start_y = (col * (height/(num_col_samples + 1))) - group_height/2;
        PixelDataGroup pdg = new PixelDataGroup(image, start_x, start_y, group_width, group_height);
        if(!pdg.isPDGGrayscale()){
          is_right_half_grayscale = false;
        }
      }
    }
    // True only when exactly one half is grayscale.
    return (is_left_half_grayscale ^ is_right_half_grayscale);
  }
  
  public static boolean isRGBColorGrayscale(Color color){
    // Only exact equality of all three channels counts as gray.
    if(color.getRed() == color.getGreen() && color.getRed() == color.getBlue()){
      return true;
    }
    return false;
  }
}
