package pl.ralvorio.JaTrac;

abstract class Texture{
	/**
	 * Default texture leaves normal, spectrum and transparency unchanged; subclasses override what
	 * they vary.
	 */
	public Vec updateNormal(Vec normal,Vec tangent, Point c){
		return normal;
	}
	
	public Spectrum updateSpectrum(Spectrum spectrum,Point c){
		return spectrum;
	}
	
	public double updateTransparency(Point c){
		return 1.0;
	}
}
