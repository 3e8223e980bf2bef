/*
 * Writes an image as a text header of width and height followed by a newline, then raw bytes: red,
 * green and blue for each pixel, row by row from the top. Failures are printed, not thrown.
 */
package pl.ralvorio.JaTrac;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

class MTV
{

    public static void saveImage(String fileName, BufferedImage image)
    {


        int w = image.getWidth();
        int h = image.getHeight();

        int pixels[] = new int[w * h];
        try {

            File out = new File(fileName);
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(out));

            String rgbStr = Integer.toString(w) + " "
                    + Integer.toString(h) + "\n";

            byte[] bytes = new String(rgbStr).getBytes();

            os.write(bytes, 0, bytes.length);

            // Copies all pixels as packed ARGB ints into pixels, row-major with scan width w.
            PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels,
                                               0, w);
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                System.err.println("interrupted waiting for pixels!");
                // On interruption only the header is written.
                os.close();
                return;
            }

            // One row buffer is reused for every row; alpha is dropped.
            byte line[] = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Example: packed 0xFF336699 yields the bytes 0x33, 0x66 and 0x99.
                    line[x * 3] = (byte)
                                  ((pixels[x + y * w] >> 16) & 0xff);
                    line[x * 3 + 1] = (byte)
                                      ((pixels[x + y * w] >> 8) & 0xff);
                    line[x * 3 + 2] = (byte)
                                      ((pixels[x + y * w]) & 0xff);
                }

                os.write(line, 0, line.length);

            }

            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
