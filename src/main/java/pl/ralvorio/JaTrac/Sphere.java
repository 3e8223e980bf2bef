/*
 * Ray-sphere primitive. intersect solves the ray-sphere quadratic using the cached radiusSquared
 * and appends the near and far hits to the ray's intersection list. getNormal, getTangent and
 * getBoundingBox describe the surface around the same center. A sphere built through the no-arg
 * constructor needs initialize to fill radiusSquared once radius is set.
 */
package pl.ralvorio.JaTrac;

class Sphere extends Primitive implements XmlSettable {

    Point center;
    double radius;
    /**
     * Cached square of radius read by intersect; it stays 0 after the no-arg constructor until
     * initialize runs.
     */
    double radiusSquared;

    static Vec up = new Vec(0.0, 1.0, 0.0);

    public Sphere(Point center, double radius) {
        super();
        this.center = new Point(center);
        this.radius = radius;
        radiusSquared = radius*radius;
    }

    public Sphere() {
        super();
    }

    public String[] getParamArray() {
        String dArr[] = {
            "origin", "center", "",
            "radius", "radius", ""
        };
        return ParamHelper.mergeParams(super.getParamArray(), dArr);
    }

    public String[] getAttachArray() {
        return null;
    }

    public Object initialize() {
        radiusSquared = radius*radius;
        return this;
    }

    /**
     * Returns how many hits were added: 0; 1 when only the far hit lies ahead (the ray starts
     * inside); or 2. E.g. v = 5, L·L = 25, radiusSquared = 1 gives discriminant 1, so tNear 4 and
     * tFar 6.
     */
    public int intersect(Ray ray) {
        count++;

        double v;                // projection of the vector to the ray origin onto the ray direction
        double discriminant;

        Vec L = new Vec(center, ray.origin);
        v = L.dot(ray);

        //compute discriminant
        discriminant = (v*v) - L.dot(L) + radiusSquared;
        if(discriminant <= 0.0) {
            return 0;
        }
        discriminant = Math.sqrt(discriminant);
        //double intersection == ray through object
        double tFar = v + discriminant;
        // The 1e-08 margin drops hits at the ray origin itself, so a ray starting on this surface
        // does not hit it again there.
        if(tFar <= 1e-08) {
            return 0;    //behind ray origin
        }
        double tNear = v - discriminant;
        int intersections = 1;
        if(tNear > 1e-08) {
            ray.intersections.add(new Intersection(tNear, this, true, getSurface()));
            intersections = 2;
        }

        ray.intersections.add(new Intersection(tFar, this, false, getSurface()));

        return intersections;
    }

    // number of intersection tests performed
    static int count = 0;

    //gets a tangent vector, optionally from an origin
    public Vec getTangent(Point origin, Vec tangent) {
        if(tangent == null) {
            tangent = new Vec(origin, center);
            tangent.unit();
        }
        double dot = up.dot(tangent);

        // Subtracts up's component along tangent (up minus dot·tangent), leaving a unit vector
        // perpendicular to tangent.
        Vec t = new Vec(-dot*tangent.x, 1-dot*tangent.y, -dot*tangent.z);
        t.unit();

        return t;
    }

    public Vec getNormal(Point isect) {
        Vec ret = new Vec(isect, center);
        ret.unit();
        return ret;
    }

    public BoundingBox getBoundingBox(BoundingBox result) {
        result.set(
		(center.x-radius), (center.x+radius),
		(center.y-radius), (center.y+radius),
		(center.z-radius), (center.z+radius));
        return result;
    }

    public String toString() {
        return this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()) + ": c:" + center + ", r: " + radius;
    }
}
