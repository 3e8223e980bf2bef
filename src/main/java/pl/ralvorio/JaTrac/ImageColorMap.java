/*
 * Looks up the nearest image pixel for a texture coordinate and returns its colour channels as
 * 0–255 values.
 */
package pl.ralvorio.JaTrac;

class ImageColorMap extends Texture {
	int[] pixels;
	int width;
	int height;
	String filename;

	public ImageColorMap() {
	}

	public ImageColorMap(String filename){
		this.filename=filename;
		initialize();
	}

	public Spectrum updateSpectrum(Spectrum surfaceSpectrum,Point objectCoords){
		float u=(float)objectCoords.x;
		float v=(float)objectCoords.y;
		// The row is rounded and the column is truncated. For width 100, u=0.5 and v=1, the row is
		// 0 and the index is 49.
		int ind=(int)(u*(width-1)+(int)((1-v)*(height-1)+0.5)*width);
		// Bits 16–23, 8–15 and 0–7 become the three components passed to create.
		return surfaceSpectrum.create((pixels[ind]>>16)&0xFF,(pixels[ind]>>8)&0xFF,(pixels[ind]&0xFF));
	}
	public String[] getParamArray() {
		return (new String[] {"name",
					  "name", "",
					  "file",
					  "filename", ""});
	}
	public String[] getAttachArray() {
		return (null);
	}


	public Object initialize()
	{
		DiskImageIO im=new DiskImageIO(filename);
		pixels=im.pixels;
		width=im.width;
		height=im.height;
		return this;
	}


	public int getProperties()
	{
		return 2;
	}	
}
