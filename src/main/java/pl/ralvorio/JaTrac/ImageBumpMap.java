/*
 * Perturbs a surface normal from the finite differences of a grey-level image, which is loaded
 * through DiskImageIO. The filename constructor loads at once. The empty constructor needs
 * initialize() after the filename is set.
 */
package pl.ralvorio.JaTrac;

class ImageBumpMap extends Texture {
	int pixels[];
	int width;
	int height;
	double magnitude;
	final double divRec=1/255.0;
	String filename;

	public ImageBumpMap() {
	}

	public ImageBumpMap(String filename){
		this.filename=filename;
		initialize();
	}

	public Vec updateNormal(Vec basicNormal,Vec tangent,Point objectCoords){
		double u=objectCoords.x;
		double v=objectCoords.y;

		Vec binormal=basicNormal.cross(tangent);

		binormal.unit();

		// Scaling by width-2 and height-2 keeps the +1 neighbours inside the image for u and v in
		// [0,1]. v is flipped, so v=1 samples row 0.
		int iU=(int)((width-2)*u);
		int iV=(int)((height-2)*(1-v));

		// finite differences of the height map along u and v
		double xU=(pixels[iU+1+(iV*width)]&0xFF)-(pixels[iU+(iV*width)]&0xFF);
		double xV=(pixels[iU+((iV+1)*width)]&0xFF)-(pixels[iU+(iV*width)]&0xFF);

		Vec newNormal=tangent.addVectorMultiple(basicNormal,-magnitude*xV).cross(binormal.addVectorMultiple(basicNormal,magnitude*xU));
				
		newNormal.unit();
		// The caller's normal is overwritten in place and also returned.
		basicNormal.setXYZ(newNormal.x,newNormal.y,newNormal.z);

		return basicNormal;
	}

	public String[] getParamArray() {
		return (new String[] {"name",
					  "name", "",
					  "magnitude",
					  "magnitude", "",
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
		return 1;
	}

}
