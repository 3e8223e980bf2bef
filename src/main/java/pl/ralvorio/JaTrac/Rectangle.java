/*
 * Models a four-cornered flat patch for ray tracing. initialize derives the plane and the
 * per-triangle data that intersect reads, or returns a Level of two triangles when the corners are
 * not coplanar. Unless infinite is set, intersect solves the ray against the plane, projects the
 * hit onto two axes and tests it against triangles (x3, x1, x2) and (x3, x1, x4). Each hit is
 * appended to the ray's intersection list, and the return value counts it as 0 or 1.
 */
package pl.ralvorio.JaTrac;

class Rectangle extends Primitive implements XmlSettable {
    Point x1, x2, x3, x4;
    /**
     * Projected edge vectors measured from x3: E1 and E2 come from x1 and x2, E3 from x4, and E4
     * is a copy of E1. Each pair is scaled by its triangle's inverse determinant, so intersect
     * gets barycentric weights from two products.
     */
    Vec E1, E2, E3, E4;
    Vec normal, tangent;
    double D;
    /**
     * One of AXIS_X, AXIS_Y or AXIS_Z: the axis of the normal's largest absolute component, whose
     * coordinate is dropped when projecting to 2D.
     */
    int dominant;

    private static final int AXIS_X = 1;
    private static final int AXIS_Y = 2;
    private static final int AXIS_Z = 3;
    /* infinite means: no clipping test against the corners. */
    boolean infinite = false;

    public Rectangle() {}

    public Rectangle(Point[] corners) {
        this(corners[0], corners[1], corners[2], corners[3]);
    }

    public Rectangle(Point x1, Point x2, Point x3, Point x4) {
        this.x1 = new Point(x1);
        this.x2 = new Point(x2);
        this.x3 = new Point(x3);
        this.x4 = new Point(x4);
        initialize();
    }
	
	public Rectangle(Point x1, Point x2, Point x3, Point x4,
			boolean infinite){
		this(x1, x2, x3, x4);
		this.infinite = infinite;
	}

    /**
     * Points start at x3 (then at x2) and advance by hundredths of a Vec built from the edge's
     * corners. Because i runs 0 to 99, each edge gets 100 photons and stops one hundredth short of
     * the full vector.
     */
    public void generateEdgePhotons(PhotonStore store) {
        Vec direction = new Vec(x4, x3);
        for (int i = 0; i < 100; i++) {
            Point p = new Point(x3.x + (direction.x * i/100.0),
            					x3.y + (direction.y * i/100.0),
            					x3.z + (direction.z * i/100.0));
            Photon photon
            	= new Photon(p, true);
            System.out.println(p);
        	store.store(photon);
        }
        direction = new Vec(x3, x2);
        for (int  i = 0; i < 100; i++){
        	Point p = new Point(x2.x + (direction.x * i/100.0),
        						x2.y + (direction.y * i/100.0),
        						x2.z + (direction.z * i/100.0));
        	Photon photon =
        		new Photon(p, true);
        	System.out.println(p);
        	store.store(photon);
        }
    }

    /**
     * Returns this when the corners are coplanar, otherwise a new Level holding two triangles.
     * Callers must use the returned object, so a caller that sets attributes after the
     * constructor calls this again.
     */
    public Object initialize() {
        Vec v1 = new Vec(x1.x - x2.x, x1.y - x2.y, x1.z - x2.z);
        Vec v2 = new Vec(x3.x - x2.x, x3.y - x2.y, x3.z - x2.z);
		Vec v3 = new Vec(x4.x - x3.x, x4.y - x3.y, x4.z - x3.z);
		
        // The normal of (x1, x2, x3) is compared with v4, a normal built from edges x2→x3 and
        // x3→x4, so x4 takes part in the planarity test.
        normal = v1.cross(v2);
        normal.unit();
		
		Vec v4 = v3.cross(v2);
		v4.unit();

        // Both normals are unit length, so the absolute dot product is 1 when they are parallel
        // either way round. A tilt of 0.001 radians gives 1 - cos ≈ 5e-7, above the 1e-8
        // tolerance, so the patch is split.
        if (1.0 - Math.abs(v4.dot(normal)) > 0.00000001) {
            System.out.println(
            "Rectangle not planar (div: " + (1-Math.abs(v4.dot(normal))) +
				"), breaking it up into two triangles");
            // The two triangles share the diagonal x1–x3 and copy this rectangle's parent,
            // spectrum, mapping, shadow, shading and light settings.
            Level topLevel = new Level();
            topLevel.setParent(parent);
            Triangle t1 = new Triangle(x1, x2, x3);
            t1.spectrum = spectrum;
            t1.mapping = mapping;
            t1.castShadows = castShadows;
            t1.unshaded = unshaded;
            t1.light = light;
            topLevel.add(t1);
            Triangle t2 = new Triangle(x1, x3, x4);
            t2.spectrum = spectrum;
            t2.mapping = mapping;
            t2.castShadows = castShadows;
            t2.unshaded = unshaded;
            t2.light = light;
            topLevel.add(t2);
            return topLevel;
        }
		
		tangent = new Vec(x1.x - x4.x, x1.y - x4.y, x1.z - x4.z);
		tangent.unit();

		D = - (normal.x * x2.x + normal.y * x2.y + normal.z * x2.z);

		double nnx = Math.abs(normal.x);
		double nny = Math.abs(normal.y);
		double nnz = Math.abs(normal.z);
		
		// Ties go to X, then Y. A unit square x1 (0,1,0), x2 (0,0,0), x3 (1,0,0), x4 (1,1,0) has
		// normal (0,0,-1), so Z dominates and E1, E2, E3 start as (-1,1), (-1,0), (0,1).
		if (nnx >= nny && nnx >= nnz) { //nnx dominates
			E1 = new Vec(x1.y - x3.y, x1.z - x3.z, 0);
			E2 = new Vec(x2.y - x3.y, x2.z - x3.z, 0);
			E3 = new Vec(x4.y - x3.y, x4.z - x3.z, 0);
			dominant = AXIS_X;
		} else
		if (nny >= nnx && nny >= nnz) { //nny dominates
			E1 = new Vec(x1.x - x3.x, x1.z - x3.z, 0);
			E2 = new Vec(x2.x - x3.x, x2.z - x3.z, 0);
			E3 = new Vec(x4.x - x3.x, x4.z - x3.z, 0);
			dominant = AXIS_Y;
		} else if (nnz >= nnx && nnz >= nny) { //nnz dominates
			E1 = new Vec(x1.x - x3.x, x1.y - x3.y, 0);
			E2 = new Vec(x2.x - x3.x, x2.y - x3.y, 0);
			E3 = new Vec(x4.x - x3.x, x4.y - x3.y, 0);
			dominant = AXIS_Z;
		}
		
		// Copied before scaling, so the second triangle is scaled by its own determinant.
		E4 = new Vec(E1);
		
		// Negated reciprocal of the 2D cross product. In the square it is 1, so E1 becomes (1,-1)
		// and E2 becomes (1,0). For E4 and E3 it is -1, which leaves E3 (0,1) and E4 (-1,1).
		double denom = 1/-(E1.x * E2.y - E1.y * E2.x);
		E1.scale(denom);
		E2.scale(denom);
		
		denom = 1/-(E4.x * E3.y - E4.y * E3.x);
		E3.scale(denom);
		E4.scale(denom);

        return this;
    }

    public String[] getParamArray(){
        return ParamHelper.mergeParams(
        		super.getParamArray(), new String[]{
                "p1", "x1", "", "p2", "x2", "", "p3", "x3", "", "p4", "x4", "",
                "infinite", "infinite", ""});
    }

    public String[] getAttachArray(){ return null; }


    /* The hit point is projected onto the plane of the two non-dominant
     * axes and tested against the two triangles (x3, x1, x2) and
     * (x3, x1, x4) using barycentric coordinates.
     * The E vectors have already been scaled in initialize().
     */
    public int intersect(Ray r){
        // Zero means the ray runs parallel to the plane and never meets it.
        double l = normal.dot(r); //to find out if ray is parallel to rectangle
        if (l==0) return 0;
        double t = -(normal.dot(r.origin) + D)/l;
        // Drops hits behind the origin or within 1e-8 of it, including a ray that leaves from this
        // plane.
        if (t < 0.00000001) return 0;
        
        if (infinite){
        	r.intersections.add(
                new Intersection(
                	t, this, true, getSurface()));
        	return 1;
        }

        double dr1 = 0;
        double dr2 = 0;

        switch (dominant){
        	case AXIS_Z:
        		dr1 = r.x * t + r.origin.x - x3.x;
        		dr2 = r.y * t + r.origin.y - x3.y;
        		break;
        	case AXIS_Y:
        		dr1 = r.x * t + r.origin.x - x3.x;
        		dr2 = r.z * t + r.origin.z - x3.z;
        		break;
        	case AXIS_X:
        		dr1 = r.y * t + r.origin.y - x3.y;
        		dr2 = r.z * t + r.origin.z - x3.z;
        		break;
        }

        double u1, v1, w1;
        
        //First triangle
        u1 = dr2 * E2.x - dr1 * E2.y;
        // u1 is the weight of x1 in triangle (x3, x1, x2). In the square, a hit at (0.25, 0.25)
        // gives dr1 = -0.75 and dr2 = 0.25, so u1 = 0.25, v1 = 0.5 (weight of x2) and w1 = 0.25
        // (weight of x3).
        if (!(u1 >= 0 && u1 <= 1)) {
        	//Didn't intersect first triangle, try second one
        } else {
        	v1 = dr1 * E1.y - dr2 * E1.x;
        	if (!(v1 >= 0 && v1 <= 1)) { 
        		//Didn't intersect first triangle, try second one
        	} else {
        		w1 = 1 - u1 - v1;
        		// w1 must stay below 1, so a hit exactly on corner x3, where u1 = v1 = 0, is
        		// rejected here and again in the second triangle.
        		if (!(w1 >= 0 && w1 < 1)){
        			//Didn't intersect first triangle, try second one
        		} else {
        			//We have an intersection with first triangle
			        if (l<0)
	        	        r.intersections.add(
    	        	        new Intersection(
        	        	        t, this, false, getSurface()));
            	    else
                	    r.intersections.add(
                    		new Intersection(
                        		t, this, true, getSurface()));
                	return 1;
        		}
        	}
        }
        
        //Second triangle
        u1 = dr2 * E3.x - dr1 * E3.y;
        if (!(u1 >= 0 && u1 <= 1)){
        	return 0;
        }
        v1 = dr1 * E4.y - dr2 * E4.x;
        if (!(v1 >= 0 && v1 <= 1)){
        	return 0;
        }
        w1 = 1 - u1 - v1;
        if (!(w1 >= 0 && w1 < 1)) return 0;
            
        if (l<0)
            r.intersections.add(
            new Intersection(
                t, this, false, getSurface()));
        else
            r.intersections.add(
                new Intersection(
                    t, this, true, getSurface()));

        return 1;
    }

    /** Get a normal vec for a given hitpoint. */
    public Vec getNormal(Point hitPoint)
        { return new Vec(normal); }

    public Vec getTangent(Point p, Vec normal){
        return new Vec(tangent);
    }

    public BoundingBox getBoundingBox(BoundingBox result){
        result.set(
        		Math.min(Math.min(x1.x, x2.x), Math.min(x3.x, x4.x)),
                Math.max(Math.max(x1.x, x2.x), Math.max(x3.x, x4.x)),
                Math.min(Math.min(x1.y, x2.y), Math.min(x3.y, x4.y)),
                Math.max(Math.max(x1.y, x2.y), Math.max(x3.y, x4.y)),
                Math.min(Math.min(x1.z, x2.z), Math.min(x3.z, x4.z)),
                Math.max(Math.max(x1.z, x2.z), Math.max(x3.z, x4.z))
                );
        return result;
    }

    public void toMesh(double maxEdgeLength){ }

    public String toString(){
        return
            getClass().getName() + '@' + Integer.toHexString(hashCode()) +
            ": " + x1 + ", " + x2 + ", " + x3 + ", " + x4 + ". Normal: " + 
            normal + ". D: " + D;
    }
}
