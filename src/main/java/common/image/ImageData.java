/*
 * Holds an image's width, height and resolution as public mutable doubles, which toString prints
 * on one labelled line.
 */
package common.image;

public class ImageData {
  public double width;
  public double height;
  public double dpi;
  
  public ImageData(double n_width, double n_height, double n_dpi){
    width = n_width;
    height = n_height;
    dpi = n_dpi;
  }
  
  @Override
  public String toString(){
    return ("width: " + width + "; height: " + height + "; dpi: " + dpi);
  }
}
