package common.image;

import java.awt.Color;

/**
 * One pixel of an image: its position and its colour.
 */
public class PixelData 
{
	private int x, y;
	private Color color;
	
	public PixelData(int x, int y, Color color)
	{
		this.x = x;
		this.y = y;
		this.color = color;
	}
	public boolean isGrayscale() { return ImageUtils.isRGBColorGrayscale(color); }
	/**
	 * 1 for a light pixel and 0 for a dark one.
	 */
	public int getBinaryLevel() { return ImageUtils.getBinaryLevelFromGrayLevel(ImageUtils.getGrayLevelFromRGB(color)); }
	/**
	 * True when no colour channel differs from the other pixel's by more than threshold.
	 */
	public boolean isPixelDataWithinColorThreshold(PixelData other, int threshold)
	{
		// The bound is inclusive and each channel is checked on its own: with threshold 10,
		// (100,110,120) matches (110,100,130) but not (111,110,120).
		return (Math.abs(color.getRed() - other.color.getRed()) <= threshold &&
				Math.abs(color.getGreen() - other.color.getGreen()) <= threshold &&
				Math.abs(color.getBlue() - other.color.getBlue()) <= threshold);
	}
	@Override
	public String toString()
	{
		// Reads as "x,y: r,g,b", such as "3,2: 100,110,120"; alpha is left out.
		return (x + "," + y + ": " + color.getRed() + "," + color.getGreen() + "," + color.getBlue());
	}
}
