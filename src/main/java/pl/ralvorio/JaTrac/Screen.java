/*
 * Holds a grid of rendered pixels, rows by height, with an optional box that limits the exported
 * region. init must run before pixels are written, and toImage reads every pixel inside the box.
 */
package pl.ralvorio.JaTrac;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class Screen implements XmlSettable {
	Pixel pixels[][];
	protected int width;
	protected int height;

	protected int boxX;
	protected int boxY;
	protected int boxWidth;
	protected int boxHeight;
	boolean shadows = true;

	String tBufferFilename;

	public Screen(){ }

	public Screen(int width, int height){
		this.width = width;
		this.height = height;
	}

	public Screen(int width, int height,
		int boxX, int boxY, int boxWidth, int boxHeight){
		this.width = width;
		this.height = height;
		this.boxX = boxX;
		this.boxY = boxY;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	public void init(){
		pixels = new Pixel[height][width];
	}

	public String[] getParamArray(){ return new String[] {
		"width", "width", "",
		"height", "height", "",
		"boxx", "boxX", "",
		"boxy", "boxY", "",
		"boxwidth", "boxWidth", "",
		"boxheight", "boxHeight", "",
		"tbuffer", "tBufferFilename", "",
		"shadows", "shadows", ""
	};}


	public String[] getAttachArray(){ return null; }

	public Object initialize(){ return this; }

	public int getWidth(){ return width; }
	public int getHeight(){ return height; }

	public boolean isBoxed(){
		// A zero width or height means the whole screen is exported and boxX and boxY are ignored.
		return boxWidth != 0 && boxHeight != 0;
	}
	public BufferedImage toImage(){
		int realWidth, realHeight,
			x0, y0, x1, y1;
		if (isBoxed()){
			x0 = boxX;
			y0 = boxY;
			x1 = boxWidth + boxX;
			y1 = boxHeight + boxY;
		} else {
			x0 = y0 = 0;
			x1 = width;
			y1 = height;
		}
		// For example, a box at (10, 20) sized 100 by 50 gives a 100×50 image, and pixel (10, 20)
		// lands at (0, 0).
		realWidth = x1 - x0;
		realHeight = y1 - y0;

		BufferedImage result =
			new BufferedImage(realWidth, realHeight,
				BufferedImage.TYPE_INT_RGB);

		for (int y = y0; y < y1; y++){
			for (int x = x0; x < x1; x++){
				result.setRGB(x - x0, y - y0, pixels[y][x].getRGB());
			}
		}

		return result;
	}

	public void saveToFile(String filename, String format){
		try {
			File file = new File(filename);
			// "hdr" goes through HDRImage, and other formats go through ImageIO. IOExceptions are
			// printed, not rethrown.
			if (format.equals("hdr")){
				HDRImage.write(this, file);
			} else {
				if (!ImageIO.write(
					toImage(), format, file))
					System.out.println("No image writer for format " + format);
			}
		} catch (IOException exception){
			exception.printStackTrace();
		}
	}
}
