/*
 * Common base for renderable shapes: subclasses supply intersection, normal, tangent and bounding
 * box, while this class holds the per-primitive flags that the intersection tester reads and the
 * XML parameter names that set them.
 */
package pl.ralvorio.JaTrac;

abstract class Primitive extends TreeNode implements XmlSettable {
	Spectrum spectrum = null;
	Mapping mapping = null;
	boolean shadows = true;
	boolean castShadows = true; 	// czy prymityw zatrzymuje promienie cienia
	boolean reflected = true;
	boolean unshaded = false;
	Light light = null;
	boolean secondary = false;		// if the primitive is ommitted during primary rays and visible only in its reflections (for mirrors f.e.)
	
	Point closestHitPoint;			// tu się zapisuje punkt najbliższy
	long mailbox;
	
	String name = null;

	public Primitive() {}
	
	public abstract int intersect(Ray r);
	public abstract Vec getNormal(Point p);
	/**
	 * The default ignores the intersection data and uses only the point; subclasses can override
	 * it.
	 */
	public Vec getNormal(Point p, Intersection ix) { return getNormal(p); }
	public abstract Vec getTangent(Point x, Vec n);
	public abstract BoundingBox getBoundingBox(BoundingBox prevBBox);
	
	/**
	 * The primitive's own mapping supplies the surface; without one it falls back to the parent's
	 * averageSurface, so a parent must be set whenever mapping is null.
	 */
	public Surface getSurface() {
		if (mapping != null)
			return mapping.surface;
		else
			return parent.averageSurface;
	}
	
	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping map) {
		mapping = map;
	}
	
	/**
	 * With no spectrum set, each call returns a new white SpectrumRGB, so changing that object
	 * does not affect the primitive.
	 */
	public Spectrum getSpectrum() {
		if (spectrum == null) 
			return new SpectrumRGB(Spectrum.white);
		else
			return spectrum;
	}
	public void setSpectrum(Spectrum s) {
		spectrum = s;
	}
	
	public void setName(String s) {
		name = s;
	}
	
	/**
	 * Entries come in threes: the attribute name, then the field name, then an empty third value.
	 */
	public String[] getParamArray() {
		return new String[] {
				"name", "name", "",
				"shadows", "shadows", "",
				"castshadows", "castShadows", "",
				"reflected", "reflected", "",
				"secondary", "secondary", "",
				"unshaded", "unshaded", "",
				"mapping", "mapping", "",
				"spectrum", "spectrum", ""
		};
	}
		
	public String[] getAttachArray() {return null;}
	public Object initialize() {return this;}
}
