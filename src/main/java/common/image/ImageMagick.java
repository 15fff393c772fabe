/*
 * Runs the ImageMagick command-line tools identify, convert and mogrify through one shared
 * ExternalCommand to measure, trim, resize, recolor, split, pad and combine image files. The
 * constructor reads its settings once through PropertiesLoader and normalizes the format, color
 * mode and tool directory, which prefixes every program path. processImage is the main path: an
 * optional trim, then getImageData, then generateImageConvertOptions, then either an in-place
 * mogrify or a convert into a file in the target format. IOExceptions from a tool run are printed,
 * not thrown.
 */
package common.image;

import common.utils.ExtFilter;
import common.utils.ExternalCommand;
import common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import manga.PropertiesLoader;

public class ImageMagick {
  /**
   * Format escapes for identify -format: %h and %w print the pixel height and width, and %x prints
   * the horizontal resolution.
   */
  private static String command_identify = "identify";
  private static String command_convert = "convert";
  private static String command_mogrify = "mogrify";
  private static String options_identify_height = "%h";
  private static String options_identify_width = "%w";
  private static String options_identify_dpi = "%x";
  /**
   * Target size from the settings; -1 in one of them keeps that dimension of the source image, and
   * -1 in both skips resizing.
   */
  private int width;
  private int height;
  private int max_dpi;
  private int fuzz;
  private String color_mode;
  /**
   * -1 means no -colors option is added.
   */
  private int num_colors;
  private boolean use_auto_trim;
  private boolean use_auto_rotate;
  /**
   * Either "original", which keeps each file's format, or a format ExtFilter accepts; the
   * constructor turns an invalid setting into "original".
   */
  private String image_format;
  /**
   * Ends with the file separator once the constructor has run, so a tool name can be appended
   * directly.
   */
  private String image_magick_dir;
  /**
   * Shared by every command; getInput is read right after each runCommand, so one identify call's
   * output must be read before the next call runs.
   */
  public ExternalCommand ec;
  public ExtFilter image_ext_filter;
  
  public ImageMagick(File properties_file){
    PropertiesLoader pl = new PropertiesLoader(properties_file);
    ec = new ExternalCommand();
    image_ext_filter = new ExtFilter(ExtFilter.TYPE_IMAGE);
    width = pl.getWidth();
    height = pl.getHeight();
    max_dpi = pl.getMaxDPI();
    fuzz = pl.getTrimFuzz();
    color_mode = pl.getColorMode();
    num_colors = pl.getNumColors();
    use_auto_trim = pl.getAutoTrim();
    use_auto_rotate = pl.getAutoRotate();
    image_format = pl.getImageFormat();
    image_magick_dir = pl.getImageMagickDir();
    if(!image_format.equals("original")){
      if(!image_ext_filter.isValid(image_format)){
        System.out.println("Invalid image format: " + image_format + "... Defaulting to original image format.");
        image_format = "original";
      }
    }
    // Four spellings mean grayscale, "full" keeps color, and any other value falls back to
    // grayscale, so later code compares only against these two strings.
    if( color_mode.equalsIgnoreCase("grayscale") ||
        color_mode.equalsIgnoreCase("greyscale") ||
          color_mode.equalsIgnoreCase("gray") ||
            color_mode.equalsIgnoreCase("grey")){
      color_mode = "grayscale";
    }
    else if(color_mode.equalsIgnoreCase("full")){
      color_mode = "full";
    }
    else{
      System.out.println("Invalid color mode: " + color_mode + "... Default to grayscale color mode.");
      color_mode = "grayscale";
    }
    // Reads the last character, so the directory setting must be non-empty.
    if(image_magick_dir.charAt(image_magick_dir.length()-1) != File.separatorChar){
      image_magick_dir += File.separatorChar;
    }
  }  
  
  /**
   * Trimming runs first so that the size measured next, from which the resize and rotate options
   * are built, is the trimmed size.
   */
  public void processImage(File image_file){
    if(use_auto_trim){
      trimImage(image_file);
    }
    ImageData image_data = getImageData(image_file);
    ArrayList<String> options = generateImageConvertOptions(image_data);
    if(image_format.equalsIgnoreCase("original")){
      mogrifyImage(image_file, options);
    }
    else{
      String image_file_extension = ExtFilter.getExtension(image_file);
      // A file already in the target format is edited in place, as in the "original" case.
      if(image_file_extension.equalsIgnoreCase(image_format)){
        mogrifyImage(image_file, options);
      }
      else{
        // Convert into a new file with the target extension, then drop the original
        String new_name = image_file.getName();
        // For example "page01.jpg" keeps "page01" as its base before the target format is added; a
        // name without a period keeps its whole name.
        int last_period_index = new_name.lastIndexOf('.');
        if(last_period_index != -1){
          new_name = new_name.substring(0, last_period_index);
        }
        new_name += image_format;
        File new_image_file = new File(image_file.getParent() + File.separatorChar + new_name);
        convertImage(image_file, new_image_file, options);
        // convertImage only prints its errors, so the original is deleted only once the new file
        // holds an image; a failed conversion's empty file is removed instead.
        if(new_image_file.length() > 0){
          image_file.delete();
        }
        else{
          new_image_file.delete();
        }
      }
    }   
  }
  
  /**
   * Runs mogrify with no options on each file, so the tool reads each one and rewrites it in
   * place.
   */
  public void preprocessImages(ArrayList<File> image_files){
    for(int i = 0; i < image_files.size(); i++){
      mogrifyImage(image_files.get(i), new ArrayList<String>());
    }
  }
  
  /**
   * Calls identify three times, once each for width, height and resolution, and parses each output
   * as a double. Returns null if a run throws IOException; output that can't be parsed raises
   * NumberFormatException to the caller instead.
   */
  public ImageData getImageData(File image_file){
    ImageData img_data = null;
    try {
      ArrayList<String> command_list = new ArrayList<String>();
      command_list.add(image_magick_dir + command_identify);
      command_list.add("-format");
      command_list.add(options_identify_width);
      command_list.add(image_file.getAbsolutePath());
      String command_array[] = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
      double width = Double.parseDouble(ec.getInput().trim());
      command_list.clear();
      command_list.add(image_magick_dir + command_identify);
      command_list.add("-format");
      command_list.add(options_identify_height);
      command_list.add(image_file.getAbsolutePath());
      command_array = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
      double height = Double.parseDouble(ec.getInput().trim());
      command_list.clear();
      command_list.add(image_magick_dir + command_identify);
      command_list.add("-format");
      command_list.add(options_identify_dpi);
      command_list.add(image_file.getAbsolutePath());
      command_array = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
      // The resolution output may be followed by its units; keep only the number
      String dpi_string = ec.getInput();
      double dpi = Double.parseDouble(dpi_string.trim().split(" ")[0]);
      img_data = new ImageData(width, height, dpi);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return img_data;
  }
  
  /**
   * Gives one entry per file, in the order FileUtils returns them; an entry is null where
   * getImageData returned null.
   */
  public ArrayList<ImageData> getImageDataOfFolder(File folder){
    ArrayList<ImageData> ids = new ArrayList<ImageData>();
    ArrayList<File> image_file_list = FileUtils.getImageFileList(folder);
    for(int i = 0; i < image_file_list.size(); i++){
      File image_file = image_file_list.get(i);
      ids.add(getImageData(image_file));
    }
    return ids;
  }
  
  public ArrayList<ImageData> getImageDataOfImageFiles(ArrayList<File> image_files){
    ArrayList<ImageData> ids = new ArrayList<ImageData>();
    for(int i = 0; i < image_files.size(); i++){
      File image_file = image_files.get(i);
      ids.add(getImageData(image_file));
    }
    return ids;
  }
  /**
   * Example: a fuzz of 10 gives "-fuzz 10%", so colors near the edge color are trimmed along with
   * it; the settings come before -trim so that they apply to it.
   */
  public void trimImage(File img_file){
    ArrayList<String> options = new ArrayList<String>();
    options.add("-fuzz");
    options.add(fuzz + "%");
    options.add("-bordercolor");
    options.add("white");
    options.add("-trim");
    mogrifyImage(img_file, options);
  }
  
  /**
   * Cuts a two-page scan at x_split_pos into the original file and a new file whose name has
   * "split" after the base name. Example: width 2000, height 1400 and a split at 1000 give the
   * right crop "1000x1400+1000+0" and the left crop "1000x1400+0+0".
   */
  public void splitImage(File input_image, int width, int height, int x_split_pos, boolean right_page_first){
    String input_image_filename = ExtFilter.getNameWithoutExtension(input_image);
    String input_image_ext = ExtFilter.getExtension(input_image);
    File new_page = new File(input_image.getParent() + File.separatorChar + input_image_filename + "split" + input_image_ext);
    ArrayList<String> options_page_right = new ArrayList<String>();
    ArrayList<String> options_page_left = new ArrayList<String>();
    options_page_right.add("-crop");
    options_page_right.add((width - x_split_pos) + "x" + height + "+" + x_split_pos + "+0");
    options_page_left.add("-crop");
    options_page_left.add(x_split_pos + "x" + height + "+0+0");
    // The left half goes to the new file first, because convert must read the uncut original
    // before mogrify overwrites it with the other half; the else branch does the reverse.
    if(right_page_first){
      convertImage(input_image, new_page, options_page_left);
      mogrifyImage(input_image, options_page_right);
    }
    else{
      convertImage(input_image, new_page, options_page_right);
      mogrifyImage(input_image, options_page_left);
    }
    
  }
  
  /**
   * -border pads both opposite sides, then a crop to the old length plus border_size is requested,
   * with -gravity naming the side. Afterwards img_data grows by border_size, so callers can keep
   * using it without running identify again; an unknown side adds only -bordercolor and leaves
   * img_data unchanged.
   */
  public void addBorderEdge(ImageData img_data, File img_file, int border_size, String border_side, String border_color){
    ArrayList<String> options = new ArrayList<String>();
    if(border_side.equalsIgnoreCase("top") || border_side.equalsIgnoreCase("bottom")){
      options.add("-border");
      options.add("0x" + border_size);
    }
    else if(border_side.equalsIgnoreCase("left") || border_side.equalsIgnoreCase("right")){
      options.add("-border");
      options.add(border_size + "x0");
    }
    options.add("-bordercolor");
    options.add(border_color);
    if(border_side.equalsIgnoreCase("top")){
      options.add("-crop");
      options.add("0x" + (img_data.height + border_size) + "+0+0");
      options.add("-gravity");
      options.add("North");
    }
    else if(border_side.equalsIgnoreCase("bottom")){
      options.add("-crop");
      options.add("0x" + (img_data.height + border_size) + "+0+0");
      options.add("-gravity");
      options.add("South");
    }
    else if(border_side.equalsIgnoreCase("left")){
      options.add("-crop");
      options.add((img_data.width + border_size) + "x0+0+0");
      options.add("-gravity");
      options.add("West");
    }
    else if(border_side.equalsIgnoreCase("right")){
      options.add("-crop");
      options.add((img_data.width + border_size) + "x0+0+0");
      options.add("-gravity");
      options.add("East");
    }
    mogrifyImage(img_file, options);
    if(border_side.equalsIgnoreCase("top") || border_side.equalsIgnoreCase("bottom")){
      img_data.height += border_size;
    }
    else if(border_side.equalsIgnoreCase("left") || border_side.equalsIgnoreCase("right")){
      img_data.width += border_size;
    } 
  }
  
 
  /**
   * Builds the options in the order grayscale, colors, resize, density, rotate, and mogrify and
   * convert apply them in that order.
   */
  public ArrayList<String> generateImageConvertOptions(ImageData img_data){
    ArrayList<String> options = new ArrayList<String>();
    double destH = height;
    double destW = width;
    boolean dont_resize = false;
    // Example: width -1 and height 1200 on a 1000x1500 image give a resize box of 1000x1200.
    if(height == -1){
      destH = img_data.height;
    }
    if(width == -1){
      destW = img_data.width;
    }
    if(height == -1 && width == -1){
      dont_resize = true;
    }
    // Set when the image is wider than tall; the target size is then swapped
    boolean landscape = false;
    // A square image counts as portrait.
    if(img_data.width > img_data.height){
      landscape = true;
    }
    boolean change_dpi = false;
    if(img_data.dpi > max_dpi){
      change_dpi = true;
    }
    if(color_mode.equals("grayscale")){
      options.add("-type");
      options.add("Grayscale");
    }
    if(num_colors != -1){
      options.add("-colors");
      options.add(String.valueOf(num_colors));
    }
    if(!dont_resize){
      // The box is swapped for landscape. Example: a target of 800x1200 and a 3000x2000 image give
      // "-resize 1200.0x800.0", since doubles print with ".0"; with auto-rotate the resulting
      // 1200x800 image becomes 800x1200.
      if(landscape){
        options.add("-resize");
        options.add(destH + "x" + destW);
      }
      else{
        options.add("-resize");
        options.add(destW + "x" + destH);
      }
    }
    // Example: with max_dpi 300, an image at 600 dpi gets "-density 300", while one at 150 dpi
    // keeps its own "150.0".
    if(change_dpi){
      options.add("-density");
      options.add(String.valueOf(max_dpi));
    }
    else{
      options.add("-density");
      options.add(String.valueOf(img_data.dpi));
    }
    if(landscape && use_auto_rotate){
      options.add("-rotate");
      options.add("-90");
    }
    return options;
  }
  
  /**
   * Options come before the input path and the output path comes last, so the input file is left
   * unchanged.
   */
  public void convertImage(File in_img_file, File out_img_file, ArrayList<String> options){
    try {
      ArrayList<String> command_list = new ArrayList<String>();
      command_list.add(image_magick_dir + command_convert);
      for(int i = 0; i < options.size(); i++){
        command_list.add(options.get(i));
      }
      command_list.add(in_img_file.getAbsolutePath());
      command_list.add(out_img_file.getAbsolutePath());
      String command_array[] = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Sorting the File list orders the pages by path name, so zero-padded numbers keep their page
   * order.
   */
  public void pdfImageFolder(File folder, File out_pdf_file){
    ArrayList<File> image_files = FileUtils.getImageFileList(folder);
    Collections.sort(image_files);
    pdfImageFiles(image_files, out_pdf_file);
  }
  
  // The pages go into the PDF in the order of the list.
  public void pdfImageFiles(ArrayList<File> image_files, File out_pdf_file){
    try {
      ArrayList<String> command_list = new ArrayList<String>();
      command_list.add(image_magick_dir + command_convert);
      for(int i = 0; i < image_files.size(); i++){
        command_list.add(image_files.get(i).getAbsolutePath());
      }
      command_list.add(out_pdf_file.getAbsolutePath());
      String command_array[] = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  public void convertPdfToImageFolder(File pdf_file, File output_folder){
    if(!output_folder.exists()){
      FileUtils.recursiveMakeDirectory(output_folder);
    }
    // Example: the format "png" becomes ".png", which gives the files 000.png, 001.png and so on;
    // "original" gives ".jpg".
    String image_ext = null;
    if(image_format != null && !image_format.equals("original")){
      image_ext = image_format;
    }
    else{
      image_ext = ".jpg";
    }
    if(image_ext.charAt(0) != '.'){
      image_ext = "." + image_ext;
    }
    try {
      ArrayList<String> command_list = new ArrayList<String>();
      command_list.add(image_magick_dir + command_convert);
      // Placed before the PDF path, the density sets the resolution at which the pages are
      // rasterized.
      command_list.add("-density");
      command_list.add("150");
      command_list.add(pdf_file.getAbsolutePath());
      // "%03d" makes the tool number each page into its own file, zero-padded so that the pages
      // sort in order.
      command_list.add(output_folder.getAbsolutePath() + File.separatorChar + "%03d" + image_ext);
      String command_array[] = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Overwrites image_file with the result; the options come before the file path.
   */
  public void mogrifyImage(File image_file, ArrayList<String> options){
    try {
      ArrayList<String> command_list = new ArrayList<String>();
      command_list.add(image_magick_dir + command_mogrify);
      for(int i = 0; i < options.size(); i++){
        command_list.add(options.get(i));
      }
      command_list.add(image_file.getAbsolutePath());
      String command_array[] = new String[command_list.size()];
      command_array = command_list.toArray(command_array);
      ec.runCommand(command_array);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
