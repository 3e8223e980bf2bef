/*
 * Base for surface shaders. Every constructed shader joins the static index. applyAll fills a
 * Parameters with tangent, spectrum and uv, then runs the prim's own mapping shader. Without one,
 * it runs each inherited mapping's shader in list order. Shaders mutate the same Parameters, so
 * later ones see earlier changes.
 */
package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

abstract class Shader implements XmlSettable, Indexable {
	static List index = new Vector();
	String name;

    public Shader(){
       	index.add(this);
   	}

	public static class Parameters {
		Ray ray;
		Point hitPoint;
		Vec normalVec, tangent;
		Primitive prim;
		Point uv;
		Spectrum primSpectrum;
		double transparency, reflectivity;
		
		public Parameters(Ray ray, Point hitPoint, Vec normalVec, Primitive prim){
			this.ray = ray;
			this.hitPoint = hitPoint;
			this.normalVec = normalVec;
			this.prim = prim;
		}
	}
	
	public static Parameters createParameters(Ray ray, Point hitPoint, Vec normalVec, Primitive prim){
		return new Parameters(ray, hitPoint, normalVec, prim);
	}


	public static void applyAll(Parameters parameters){
        Vec tangent = parameters.prim.getTangent(parameters.hitPoint, parameters.normalVec);
        parameters.primSpectrum =
            parameters.prim.getSpectrum();
        // A prim with no spectrum gets a fresh zeroed copy of the default spectrum.
        if (parameters.primSpectrum == null){
            parameters.primSpectrum = Spectrum.create();
        }
        parameters.tangent = tangent;
		Mapping mapping;
		// The prim's own mapping replaces the inherited ones; if it has no shader, nothing runs.
		if ((mapping = parameters.prim.getMapping()) != null){
			if (mapping.surface.shader != null){
				parameters.uv =
					mapping.getUV(parameters.hitPoint, parameters.normalVec);
				mapping.surface.shader.apply(parameters);
			}
		} else {
			// affectingMappings is filled by Scene.preprocessSurfaces, which must run first.
			for (Iterator i = parameters.prim.parent.affectingMappings.iterator();
				i.hasNext();)
			{	
				mapping = (Mapping)i.next();
				parameters.uv =
					mapping.getUV(parameters.hitPoint, parameters.normalVec);
				if (parameters.uv == null){
					// hit point is outside the mapped area
					continue;
				}
				if (mapping.surface.shader == null) {
					continue;
				}

				mapping.surface.shader.apply(parameters);
			}
		}
    }

	public abstract void apply(Parameters param);
	
	public void dumpInfo(Object param){ }

	public void setName(String name){ this.name = name; }
	public String getName(){ return name; }
    public int getProperties(){ return 0; }
}
