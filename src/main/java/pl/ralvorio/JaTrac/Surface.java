/*
 * Holds the shading coefficients of a material, set either by the constructors or through the name
 * table that getParamArray gives the XML loader. Every surface constructed is appended to the
 * shared static index, including the averages built by averageSurfaces. The specular size is
 * stored as its inverse square.
 */
package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class Surface implements XmlSettable, Indexable {
	double diffuseCoeff, specularCoeff, specularSizeCoeff;
    double reflectionCoeff, transmissionCoeff, refractionIndex, transparency;
    Texture texture;
    Shader shader;
    static List index = new Vector();
	
	String name;
	
	/**
	 * Leaves every coefficient at zero and the name null until XML settings fill them.
	 */
	public Surface() {
		super();
		index.add(this);
	}
	public Surface(double diffuseCo, double specularCo, double specularCs, 
                           double reflectionCo,
                           double transmissionCo,
                           double refractionIdx) {
		super();
		index.add(this);
		diffuseCoeff=diffuseCo;
		specularCoeff=specularCo;
		// A size of 2 is stored as 1/(2*2) = 0.25, and a size of zero gives infinity.
		specularSizeCoeff=1/(specularCs*specularCs);
		reflectionCoeff=reflectionCo;
		transmissionCoeff=transmissionCo;
		refractionIndex=refractionIdx;
		name=new String("unnamed");
	} 

	public Surface(String name, double diffuseCo, double specularCo, double specularCs,
                           double reflectionCo, double transmissionCo, double refractionIdx,
                           double transparency) {
		this(diffuseCo, specularCo, specularCs, reflectionCo, transmissionCo, refractionIdx);
		this.name=name;
		this.transparency=transparency;
	}
	
public void setName(String ss) {
	this.name=ss;
}

public String getName() {
	return name;
}

public void setSpecularSize(String s) {
		double scs=ParamHelper.extractDouble(s);
		specularSizeCoeff=1.0/(scs*scs);
	}
	
	/**
	 * Triples of XML parameter name, field to set, and setter to call instead; specularsize goes
	 * through setSpecularSize so the inverse square is kept.
	 */
	public String[] getParamArray() {
		return new String[]
		{
			"name", "name", "",
			"diffuse", "diffuseCoeff", "",
			"specular","specularCoeff","",
			"specularsize", "", "setSpecularSize",
			"reflected", "reflectionCoeff", "",
			"transmitted", "transmissionCoeff","",
			"refraction", "refractionIndex","",
			"texture", "texture", "",
			"shader", "shader", ""
		};
	}
	
	public String[] getAttachArray() {
		return null;
	}

	public Object initialize() {
		return this;
	}

	/**
	 * The surface of primitives without a mapping of their own: the surface of the one mapping
	 * that reaches them, the mean of several, or a plain diffuse one where none does.
	 */
	public static Surface averageSurfaces(Vector mappings) {
		// A single mapping yields its own surface object, not an averaged one.
		if (mappings.size() == 1)
			return ((Mapping) mappings.firstElement()).surface;
		Surface average = new Surface();
		average.name = "average";
		if (mappings.isEmpty())
			average.diffuseCoeff = 1;
		// With no mappings the share is infinite but the loop never runs; with two mappings of
		// diffuse 0.2 and 0.6 it is 0.5, giving 0.4.
		double share = 1.0 / mappings.size();
		for (Iterator i = mappings.iterator(); i.hasNext();) {
			Surface s = ((Mapping) i.next()).surface;
			average.diffuseCoeff += share * s.diffuseCoeff;
			average.specularCoeff += share * s.specularCoeff;
			average.specularSizeCoeff += share * s.specularSizeCoeff;
			average.reflectionCoeff += share * s.reflectionCoeff;
			average.transmissionCoeff += share * s.transmissionCoeff;
			average.refractionIndex += share * s.refractionIndex;
		}
		return average;
	}
}
