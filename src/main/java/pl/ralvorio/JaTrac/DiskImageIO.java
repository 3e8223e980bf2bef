/*
 * Reads an image from the address resolved by Loader.makeAbsoluteURL into pixels as ARGB ints, row
 * by row, width per row. Any read failure ends the program.
 */
package pl.ralvorio.JaTrac;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import javax.imageio.ImageIO;

class DiskImageIO {
    int width, height;
    boolean imgReady;

    int[] pixels;

    public DiskImageIO(String inURL) {
        width = height = -1;
        imgReady = false;
        BufferedImage img = null;
        try {
            // An image that cannot be read ends the program, as an unknown name does.
            img = ImageIO.read(Loader.makeAbsoluteURL(inURL));
            width = img.getWidth();
            height = img.getHeight();
        } catch (Exception iie) {
            System.out.println(iie);
            System.exit(0);
        }
        // With forceRGB true, getPixels returns ints in the default ARGB model, so the int[] cast
        // holds.
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, true);
        try {
            pg.grabPixels();
        } catch (InterruptedException e3) {
            e3.printStackTrace();
        }
        pixels = (int[]) pg.getPixels();
    }

}
