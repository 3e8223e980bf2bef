/*
 * Blends four corner spectra in texture space to get a surface colour. The u coordinate is folded
 * into a triangle wave before the blend.
 */
package pl.ralvorio.JaTrac;

class GradientColorMap extends Texture {
	Spectrum u0v0;
	Spectrum u1v0;
	Spectrum u0v1;
	Spectrum u1v1;

	public GradientColorMap(){
	}
	public GradientColorMap(Spectrum u0v0,Spectrum u1v0,Spectrum u0v1,Spectrum u1v1){
		this.u0v0=u0v0;
		this.u1v0=u1v0;
		this.u0v1=u0v1;
		this.u1v1=u1v1;
	}
	public Spectrum updateSpectrum(Spectrum surfaceSpectrum,Point objectCoords){
		double u=objectCoords.x;
		double v=objectCoords.y;
		
		// Folding makes u rise from 0 to 1 over the first half of the range and fall back over the
		// second. For example, u=0.75 becomes 1.5 and then 0.5.
		u=2*u;
		if(u>1) u=2-u;

		double u0v0r[]=u0v0.getRGB(null);
		double u1v0r[]=u1v0.getRGB(null);
		double u0v1r[]=u0v1.getRGB(null);
		double u1v1r[]=u1v1.getRGB(null);
		
		double tmpr0=u1v0r[0]*u+(u0v0r[0])*(1-u);
		double tmpg0=u1v0r[1]*u+(u0v0r[1])*(1-u);
		double tmpb0=u1v0r[2]*u+(u0v0r[2])*(1-u);
		double tmpr1=u1v1r[0]*u+(u0v1r[0])*(1-u);
		double tmpg1=u1v1r[1]*u+(u0v1r[1])*(1-u);
		double tmpb1=u1v1r[2]*u+(u0v1r[2])*(1-u);
		// Blends between the two u-interpolated rows. At v=0 the result is fully the u0v1/u1v1
		// row, and at v=1 it is the u0v0/u1v0 row.
		return surfaceSpectrum.create(tmpr1*(1-v)+tmpr0*(v),
					      tmpg1*(1-v)+tmpg0*(v),
					      tmpb1*(1-v)+tmpb0*(v));
	}
	public String[] getParamArray() {
		return (new String[] {"name",
					  "name", "",
					  "u0v0",
					  "u0v0","",
					  "u1v0",
					  "u1v0","",
					  "u0v1",
					  "u0v1","",
					  "u1v1",
					  "u1v1",""});
	}
	public String[] getAttachArray() {
		return (null);
	}
	public Object initialize()
	{
		return this;
	}
	public int getProperties()
	{
		return 2;
	}
	
}
