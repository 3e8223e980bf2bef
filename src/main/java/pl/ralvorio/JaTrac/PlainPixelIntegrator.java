/*
 * Traces one ray through each pixel centre, can log the first hit distance of each pixel to an XML
 * t-buffer file, and tone-maps the ray's spectrum into the returned value. initialize must run
 * before computePixel because it binds the ray tree, the camera and the tone mapper.
 */
package pl.ralvorio.JaTrac;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

class PlainPixelIntegrator extends PixelIntegrator implements XmlSettable {

	RayTree rayTree;
	Camera cam;
	String tBufferFilename;
	PrintStream tPrintStream = null;

	public String[] getParamArray() {
		return new String[] {
				"tbuffer", "tBufferFilename", ""
		};
	}

    public void initialize(Scene scene, Camera cam) {
		this.rayTree = cam.rayTree;
		this.cam = cam;		
		this.tmo = cam.toneMapper;
		
		// The t-buffer stream is opened only when the tbuffer parameter set a filename, and the
		// process exits with status 5 if the file cannot be created.
		if (tBufferFilename != null) {
			try {
				System.out.println("Opening t-buffer file for writing: " + tBufferFilename);
				tPrintStream = new PrintStream(new FileOutputStream(tBufferFilename));
				tPrintStream.println("<?xml version=\"1.0\"?>");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.exit(5);
			}
		}
	}

    public Spectrum computePixel(int x, int y) {
		// The 0.5 offset aims the ray at the pixel centre, so pixel (3,7) samples (3.5,7.5).
		Ray ray = rayTree.trace(0, 1.0, cam.generateRay(x+0.5, y+0.5));
				
        if (ray.grid > 0) 
        	ray.grid--;

        // t-buffer
		if (tPrintStream != null) {
			double t = 0.0;

            // A ray that hit nothing is logged with t set to Infinity.
            if (ray.intersections.isEmpty()) {
                t = Double.POSITIVE_INFINITY;
            } else {
                t = ((Intersection) ray.intersections.first()).t;
            }

			tPrintStream.println("<pixel x=\"" + x + "\" y=\"" + y + "\" t=\"" + t + "\" />");
		}

		return tmo.mapToOutput(ray.spectrum);
	}
	
}
