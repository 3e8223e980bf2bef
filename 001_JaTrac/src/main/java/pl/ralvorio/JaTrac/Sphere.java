package pl.ralvorio.JaTrac;

class Sphere extends Primitive implements XmlSettable {
	Point center;
	double radius, radiusSquared;
	static Vec unit = new Vec(0.0, -1.0, 0.0);
	
	public Sphere(Point cx, double r) {
		center=new Point(cx);
		radius=r;
                radiusSquared=r*r;
  }
	public Sphere() {
		super();		
	}
	
	/**
	 * Entries come in triples: parameter name, field it sets directly, then a setter method name;
	 * an empty string marks whichever of the two is not used.
	 */
	public String[] getParamArray() {
		return new String[] {
			"origin",
			"center",
			"",
			"radius",
			"",
			"setRadius",
			"spectrum",
			"",
			"setSpectrum",
			"surface",
			"",
			"setSurface"
		};
	}
	
	public void setSpectrum(String specName) {
		System.out.println("Looking for spectrum: "+specName);
		this.spectrum = (Spectrum) ObjectIndex.find(specName,Spectrum.index);
	}
	
	public void setSurface(String sName) {
		System.out.println("Looking for surface: "+sName);
		this.surface = (Surface) ObjectIndex.find(sName,Surface.index);
	}
	
	public void addObject(Object o) {
		
	}
	
	public void setRadius(String s) {
		double r=ParamHelper.extractDouble(s);
		radius=r;
		radiusSquared=r*r;
	}
	
	public int intersect(Ray ray) {
		Vec v = new Vec(center, ray.origin);
		double b = v.dot(ray);
		// Assumes the ray direction is unit length, so the quadratic reduces to t = b ± sqrt(b² -
		// |v|² + r²); disc <= 0 means a miss or a grazing touch.
		double disc = b * b - v.dot(v) + radiusSquared;
		int n = 0;
		if (disc <= 0.0) return 0;
		else {
			double e = Math.sqrt(disc);
			double t = b - e;
			// Near root is recorded as an entering hit with no surface; the 1e-09 floor drops hits
			// at the ray origin itself.
			if (t > 1e-09) {ray.intersections.add( new Intersection(t, this, true, null)); n++; }
			t = b + e;
			// Far root is the exiting hit and carries the surface; if the origin is inside the
			// sphere, only this one is added.
			if (!(t <= 1e-09)) {ray.intersections.add( new Intersection(t, this, false, getSurface())); n++; }
		}
		return n;
	}
	
	public Vec getTangent(Point point, Vec surfaceNormal) {
		// Without a given normal one is built from the point, not normalized, so the projection
		// below assumes a unit normal.
		surfaceNormal= surfaceNormal==null?new Vec(point,center):surfaceNormal;
		double length=Sphere.unit.dot(surfaceNormal);
                // Subtracts the normal's component along (0,-1,0) from that axis, giving a tangent
                // that points toward -y.
                Vec result=new Vec(-length*surfaceNormal.x,
                        -1-length*surfaceNormal.y,
                        -length*surfaceNormal.z);
                result.unit();
                return result;
	}
	
	public Vec getNormal(Point p) {
		Vec v= new Vec(p,center);
		v.unit();
		return v;
  }
}
