package pl.ralvorio.JaTrac;

import java.util.TreeSet;

//TODO: Need to test 'thin' rectangles. Watch for errors.

class ExtrudedPolygon extends Primitive implements XmlSettable {
    private static final int AXIS_X = 1;
    private static final int AXIS_Y = 2;
    private static final int AXIS_Z = 3;

    Point[] v, uv;
    Vec normal, tangent;

    double D;

    int dominant;

    Mat4 matrix, invMatrix;
    double thickness;

    public ExtrudedPolygon() {
    }

    public ExtrudedPolygon(Point v[], double thickness, Mat4 matrix) {
        this.v = new Point[v.length];
        for (int i = 0; i < v.length; i++)
            this.v[i] = new Point(v[i]);
        this.thickness = thickness;
        this.matrix = matrix;
        this.initialize();
    }

    public Object initialize() {
        invMatrix = matrix.inverse();
        return this;
    }

    public String[] getParamArray() {
        final String[] mine = {
                "thickness", "thickness", ""
        };

        return ParamHelper.mergeParams(super.getParamArray(), mine);
    }

    public String[] getAttachArray() {
        return null;
    }

    /**
     * Returns the distance between an intersection in 2D and a ray.
     * Not a classic intersection, as it defines the intersection in reference to a ray as well.
     */
    private double ray2DLineIntersect(Ray ray, Point A, Vec V1) {
        // This is the 2D cross product of the ray and the edge in the XY plane; near zero means
        // they are parallel and no hit is reported.
        double num = ray.x * V1.y - ray.y * V1.x;
        Vec V2 = new Vec(ray.origin, A);

        // The parallel test is scaled by both squared lengths, so it does not depend on vector
        // magnitude.
        if (num * num > 1e-08 * (V1.x * V1.x + V1.y * V1.y) * (ray.x * ray.x + ray.y * ray.y)) {
            double det = 1 / num;
            double s = det * (ray.x * V2.y - ray.y * V2.x);
            // The edge parameter s must be in [0,1), so each shared vertex is counted by only one
            // of its two edges.
            if (s >= 0. && s < 1.)
                return det * (V1.x * V2.y - V1.y * V2.x);
            else
                return -99999.;
        } else
            return -99999.;
    }

    public int intersect(Ray ray) {
        //Get into inverted space, all coarse estimations will be done there
        Ray r = new Ray(invMatrix.times(ray.origin), invMatrix.timesDirection(ray));
        Vec direction = invMatrix.timesDirection(ray);

        r.setXYZ(direction.x, direction.y, direction.z);

        if (Math.abs(r.x) < 1e-08 || Math.abs(r.z) < 1e-08)
            System.out.println("t: ");
        // These are the ray parameters at the caps z = -thickness/2 and z = +thickness/2.
        double t0 = (-thickness / 2 - r.origin.z) / r.z;
        double t1 = (thickness / 2 - r.origin.z) / r.z;
        if (t1 < t0) {      //Hopefully it is smaller.
            System.out.println("ever?");
            double t = t0;
            t0 = t1;
            t1 = t;
        }

        if (t0 < 1e-08 && t1 < 1e-08) {
            //Both caps are behind the ray origin.
            return 0;
        }

        TreeSet intersections = new TreeSet();
        Intersection is0 = new Intersection(t0, this, true, getSurface());
        Vec aux = matrix.timesDirection(new Vec(0, 0, -1));
        aux.unit();
        is0.aux = aux;
        intersections.add(is0);
        Intersection is1;
        intersections.add(is1 = new Intersection(t1, this, true, getSurface()));
        aux = matrix.timesDirection(new Vec(0, 0, 1));
        aux.unit();
        is1.aux = aux;

        int edges = 0;

        for (int i = 0; i < v.length; i++) {
            // The modulo closes the polygon by joining the last vertex back to the first.
            int j = (i + 1) % v.length;           //Connect with the next point

            double s;
            s = ray2DLineIntersect(r, new Point(v[i].x, v[i].y, 0), new Vec(v[j].x - v[i].x, v[j].y - v[i].y, 0));

            if (s == -99999.) {
                continue;
            }

            // s is already the parameter along the ray.
            if (!(s > t0))
                continue;

            if (s > 1e-08) {
                Intersection is = new Intersection(s, this, true, getSurface());
                intersections.add(is);
                // The side normal (dy, -dx) is perpendicular to the edge in the plane, transformed
                // to world space; its outward sense depends on the winding order.
                aux = matrix.timesDirection(new Vec(v[i].y - v[j].y, v[j].x - v[i].x, 0));
                aux.unit();
                is.aux = aux;
            } else {
                //If s == 0 then collision in between two faces only, so just a tangent
                //And if s < 0, then the collision is behind the origin
                edges++;
            }
        }
        /*Needed for finding not-in-parity mins*/

        int insidePointsMin = intersections.size() + edges; //Parity.
        // This counts the hits up to and including the exit cap, and compares its parity with the
        // total to tell whether t0 is a real entry.
        int insidePointsMax = intersections.headSet(is1).size() + 1 + edges;    //We need ray exiting the thing to check points same way as an entering one.

        int insidePoints;
        if ((insidePointsMin - insidePointsMax) % 2 == 1)
            insidePoints = insidePointsMax;
        else
            insidePoints = insidePointsMax - 1;

        if (insidePoints % 2 == 1) {
            //t0 is obtuse
            intersections.remove(intersections.first());
            insidePoints--;
        }

        if (insidePoints - edges > 0) {
            Intersection firstIS = (Intersection) intersections.first();
            // A first hit at the origin itself is dropped, so a ray leaving the surface does not
            // collide twice.
            if (firstIS.t < 1e-08)
                return 0;   //Otherwise we have double time collision

            ray.intersections.add(firstIS);
            return 1;
        }

        return 0;
    }

    public Vec getNormal(Point p) {
        return new Vec(this.normal);
    }

    public Vec getNormal(Point p, Intersection is) {
        // The normal here is the per-hit direction stored in aux by intersect, not the normal
        // field.
        return new Vec((Vec) is.aux);
    }

    public Vec getTangent(Point p1, Vec plateNormal) {
        return new Vec(0, 0, 1);
    }

    public BoundingBox getBoundingBox(BoundingBox bbox) {
        for (int i = 0; i < v.length; i++) {
            // The box encloses the polygon's vertices at both cap depths after transformation,
            // which bounds the affine image of the prism.
            Point p = new Point(v[i].x, v[i].y, thickness / 2);
            bbox.swallow(matrix.times(p));    //Hopefully MBB's for a primitive will be distinct
            p = new Point(v[i].x, v[i].y, -thickness / 2.0);
            bbox.swallow(matrix.times(p));    //Hopefully MBB's for a primitive will be distinct
        }
        return bbox;
    }

    public void toMesh(double precision) {
    }
}
