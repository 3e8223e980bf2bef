package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Every texture constructed is appended to the static index, so a Surface can name it.
 */
abstract class Texture implements XmlSettable, Indexable {
	static List index = new Vector();
	String name;

	public Texture(){
		index.add(this);
	}

	public String getName(){ return name; }

	/**
	 * 1 for a texture that changes the normal, 2 for one that changes the spectrum.
	 */
	public int getProperties(){ return 0; }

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

	/**
	 * The primitive's spectrum with the textures of its mappings applied: its own mapping if it
	 * has one, else every mapping inherited through the parent, in order. A bump map changes the
	 * normal in place.
	 */
	public static Spectrum processAll(Primitive prim, Point p, Vec normal){
		Spectrum spectrum = prim.getSpectrum();
		if (prim.getMapping() != null)
			return process(prim.getMapping(), spectrum, prim, p, normal);
		for (Iterator i = prim.parent.affectingMappings.iterator(); i.hasNext();)
			spectrum = process((Mapping)i.next(), spectrum, prim, p, normal);
		return spectrum;
	}

	private static Spectrum process(Mapping mapping, Spectrum spectrum, Primitive prim, Point p, Vec normal){
		Texture texture = mapping.surface.texture;
		Point uv;
		// a hit point outside the mapped area is left as it is
		if (texture == null || (uv = mapping.getUV(p, normal)) == null)
			return spectrum;
		if (texture.getProperties() == 2)
			return texture.updateSpectrum(spectrum, uv);
		if (texture.getProperties() == 1)
			texture.updateNormal(normal, prim.getTangent(p, normal), uv);
		return spectrum;
	}
}
