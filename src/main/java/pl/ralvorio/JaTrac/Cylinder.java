/*
 * Finite cylinder between base and top. initialize must run before intersect or getNormal, since
 * it derives the unit axis and distMax. intersect meets the infinite cylinder through the common
 * perpendicular of ray and axis, then keeps only hits within the segment; the end caps are not
 * tested.
 */
package pl.ralvorio.JaTrac;

class Cylinder extends Primitive implements XmlSettable {
    Point base, top;
    double radius, radiusSquared, distMax, height;
    Vec axis;

    /**
     * Number of intersection tests performed.
     */
    static int count = 0;

    public Cylinder(Point pos, double r, double h) {
        base = new Point(pos);
        radius = r;
        height = h;
        // it stands upright on its base
        top = new Point(pos.x, pos.y + h, pos.z);
        this.initialize();
    }

    public Cylinder() {
    }

    public String[] getParamArray() {
        String[] mine = {
                "base", "base", "",
                "radius", "radius", "",
                "top", "top", ""};

        return ParamHelper.mergeParams(super.getParamArray(), mine);
    }

    public String[] getAttachArray() {
        return null;
    }

    public Object initialize() {
        radiusSquared = radius * radius;
        axis = new Vec(top, base);

        double len = axis.length();
        // A side point at height h along the axis lies sqrt(h*h + radiusSquared) from the base, so
        // both end distances stay below this only for 0 < h < len. For len 3 and radius 4 the
        // bound is 5.
        distMax = Math.sqrt(len * len + radiusSquared);
        axis.unit();
        return this;
    }

    /**
     * The naive intersect.
     * This might need improvements.
     */
    public int intersect(Ray ray) {
        int numberFound = 0;

        count++;

        Vec r_o = new Vec(ray.origin, base);
        Vec w = ray.cross(axis);
        double len = w.length();
        // A ray parallel to the axis either misses the side or runs along it, and no hit is
        // reported in either case.
        if (len < 1e-08) {
			/* =================
			   Not transversal
			   ================= */

            double dist_line = r_o.dot(axis);    // Projection onto the axis.
            double dist = r_o.addVectorMultiple(axis, -dist_line).length();
            if (dist <= radius) {
                //Infinite number of collisions.
            }
            return numberFound;
        }

        w.unit();

        double dist_line = Math.abs(r_o.dot(w));    // Distance between rays.

        //========= Intersection =======
        if (dist_line <= radius) {
            Vec normal;
            // Distance from origin to point of smallest distance between rays. w as unit.
            double t = -(r_o.cross(axis)).dot(w) / len;

            normal = w.cross(axis); // Vector parallel to the closest point and the axis. So plane of intersection with cylinder.
            normal.unit();

            // The ray has no component along w, so its speed across the cross-section is its dot
            // with normal. Dividing the half chord sqrt(r*r - dist*dist) by it gives v, the half
            // spacing of the two hits along the ray.
            double v = Math.abs(Math.sqrt(radiusSquared - dist_line * dist_line) / ray.dot(normal));

            //Find the first collision
            Point ip = ray.rayPoint(t - Math.abs(v));
            Vec u1 = new Vec(ip, base);
            Vec u2 = new Vec(ip, top);

            // t - v is the entering hit; requiring it ahead of the origin by 1e-08 stops a ray
            // that starts on the surface from hitting it again.
            if (u1.length() < distMax && u2.length() < distMax && (t - v) > 1e-08) {
                numberFound++;
                ray.intersections.add(new Intersection(t - v, this, true, getSurface()));
            }

            //Find the second collision
            Point ip2 = ray.rayPoint(t + Math.abs(v));
            Vec u12 = new Vec(ip2, base);
            Vec u22 = new Vec(ip2, top);

            // The exiting hit is flagged false and may be the only one found, as when the ray
            // starts inside.
            if (u12.length() < distMax && u22.length() < distMax && (t + v) > 1e-08) {
                numberFound++;
                ray.intersections.add(new Intersection(t + v, this, false, getSurface()));
            }
        }

        return numberFound;
    }

    public Vec getTangent(Point p, Vec n) {
        return new Vec(axis);
    }

    public Vec getNormal(Point p) {
        // d is p's distance along the axis from the base; the normal runs from that axis point out
        // to p.
        double d = new Vec(p, base).dot(axis);
        Vec normale = new Vec(p, new Point(axis.x * d + base.x, axis.y * d + base.y, axis.z * d + base.z));
        normale.unit();

        return normale;
    }

    public BoundingBox getBoundingBox(BoundingBox bbox) {
        // Padding both end centres by radius on every axis bounds the cylinder in any orientation.
        bbox.set(Math.min(top.x - radius, base.x - radius), Math.max(top.x + radius, base.x + radius), Math.min(top.y - radius, base.y - radius), Math.max(top.y + radius, base.y + radius), Math.min(top.z - radius, base.z - radius), Math.max(top.z + radius, base.z + radius));
        return bbox;
    }


    public String toString() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode()) +
                ": b:" + base + ", t: " + top;
    }
}
