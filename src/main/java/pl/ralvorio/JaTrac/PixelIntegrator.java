/*
 * Abstract per-pixel renderer: a subclass is initialized with the scene and camera, then asked for
 * each pixel's spectrum, while the cache and line hooks default to doing nothing.
 */
package pl.ralvorio.JaTrac;

abstract class PixelIntegrator implements XmlSettable {
	
	ToneMapper tmo;
	
	public void enableCache() {}
	public void disableCache() {}
	public void flushCache() {}
	
	abstract public void initialize(Scene scene, Camera cam);
	abstract public Spectrum computePixel(int x, int y);
	public void nextLine() {}

	public String[] getParamArray() {return null;}
	public String[] getAttachArray() {return null;}
	public Object initialize() {return this;}	
}
