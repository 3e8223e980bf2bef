package pl.ralvorio.JaTrac;

import java.util.List;
import java.util.Vector;

class Surface implements XmlSettable, Indexable {
	double diffuseCoeff, specularCoeff, specularSizeCoeff;
    double reflectionCoeff, transmissionCoeff, refractionIndex;
    /**
     * Every constructed Surface registers itself here, so setSurface by name can find it.
     */
    static List index = (List) new Vector();
	
	String name;
	
	public Surface() {
		super();
		index.add(this);
	}
	/**
	 * specularCs is stored as 1/cs², e.g. 0.5 gives 4; a zero size yields infinity.
	 */
	public Surface(double diffuseCo, double specularCo, double specularCs, 
                           double reflectionCo,
                           double transmissionCo,
                           double refractionIdx) {
		super();
		index.add(this);
		diffuseCoeff=diffuseCo;
		specularCoeff=specularCo;
		specularSizeCoeff=1/(specularCs*specularCs);
		reflectionCoeff=reflectionCo;
		transmissionCoeff=transmissionCo;
		refractionIndex=refractionIdx;
		name=new String("unnamed");
	} 
	
public void setName(String ss) {
	this.name=ss;
}

public String getID() {
	return name;
}

public void setSpecularSize(String s) {
		double scs=ParamHelper.extractDouble(s);
		specularSizeCoeff=1.0/(scs*scs);
	}
	
	/**
	 * Same triples as Sphere: name, field, setter; specular size goes through its setter to keep
	 * the inverse-square form.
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
			"refraction", "refractionIndex","" 
		};
	}
	
	public void addObject(Object o) {
		
	}
}
