/*
 * Spherical area light. initialize converts the configured spectrum to per-area emission and
 * builds a Level holding the light and, when visible, an unshaded emitting sphere. emitPhoton
 * launches photons from points on the sphere's surface carrying originalSpectrum. shadow estimates
 * a visibility factor from four stratified feelers aimed at the sphere. Shadow calls share the
 * lastPrimitive field, which keeps the last occluder found from one call to the next.
 */
package pl.ralvorio.JaTrac;

class SphericalLight extends Light implements XmlSettable {

    double radius;
    Sphere s;
    boolean visible = true;
    Surface surface;
    Spectrum originalSpectrum;
    Primitive lastPrimitive = null;

    static final int SUBDIVISION = 2;
    /**
     * Each of the SUBDIVISION² = 4 shadow samples removes this 0.25 share of visibility when it is
     * blocked.
     */
    static final double DARKEN = 1.0/(SUBDIVISION*SUBDIVISION);

    Mat4 rotationMatrix;

    public SphericalLight() {
    }

    public SphericalLight(Point origin, double radius, Spectrum spectrum) {
        this.origin = new Point(origin);
        this.radius = radius;
        this.spectrum = spectrum;
        initialize();
    }

    public String[] getParamArray() {
        String pArr[] = {
            "visible", "visible", "",
            "origin", "origin", "",
            "radius", "radius", "",
            "surface", "surface", ""
		};
        return ParamHelper.mergeParams(super.getParamArray(), pArr);
    }

    public String[] getAttachArray() {
        return null;
    }

    /**
     * Scales spectrum in place, so every call compounds. originalSpectrum keeps the
     * intensity-scaled copy used for photons, while spectrum ends up as its input times
     * intensity·8/(4πr²); e.g. radius 0.5 gives intensity·8/π.
     */
    public Object initialize() {
        spectrum.scale(intensity);
        originalSpectrum = spectrum.duplicate();
        spectrum.scale(8.0);

        double area = radius/1.0;
        area *= area;
        area *= 4*Math.PI;
        spectrum.scale(1/area);

        Level ret = new Level();
        ret.setParent(parent);
        // The sphere is kept for the shadow feelers even when it is not shown.
        s = new Sphere(origin, radius);
        s.setParent(ret);
        if(visible) {
            Mapping m = new Mapping();
            m.setSurface(surface);
            s.setMapping(m);
            s.castShadows = false;
            s.unshaded = true;
            s.light = this;
            ret.add(s);
        }
        ret.add(this);
        return ret;
    }

    public void emitPhoton(PhotonShooter photonShooter, Halton halton) throws PhotonStoreException {
        double pick, angleA, angleB, pickPoint;
        if (halton != null) {
            pick = halton.get(2);
            angleA = halton.get(3);
            angleB = halton.get(5);
            pickPoint = halton.get(7);
        } else {
            pick = Math.random();
            angleA = Math.random();
            angleB = Math.random();
            pickPoint = Math.random();
        }

        //set up spherical coordinates
        Vec x, y, z;
        // acos(1-2·pick) makes the cosine of the polar angle uniform, spreading start points
        // evenly over the sphere. x, y and z then form a frame around that outward direction, with
        // fixed axes when z has no x or y part.
        z = new Vec(2*Math.PI*angleA, Math.acos(1.0-2*pick));

        if(z.x == 0.0 && z.y == 0.0) {
            x = new Vec(1.0, 0.0, 0.0);
            y = new Vec(0.0, 1.0, 0.0);
        } else {
            x = new Vec(z.y, -z.x, 0);
            x.unit();
            y = x.cross(z);
        }

        rotationMatrix = new Mat4(x, y, z);

        Point p = new Point(origin).move(z, radius);

        // asin(sqrt(angleB)) gives a cosine-weighted polar angle; the rotation then turns this
        // direction into the frame around z.
        Vec photon = new Vec(2*Math.PI*pickPoint, Math.asin(Math.sqrt(angleB)));

        photon = rotationMatrix.timesDirection(photon);
        Ray cast = new Ray(p, photon);
        photonShooter.tracePhoton(cast, originalSpectrum, halton);
    }

    public double shadow(RayTree r, Point isect, Vec n, Vec lightDirection, double distance) {
        double ambientCoef = 1.0;
        Ray cast;
        // ratio is the cosine of the half-angle of the cone the sphere subtends from isect: radius
        // 1 and distance 2 give f = 0.5 and ratio ≈ 0.866. The min keeps ratio at 0 when isect
        // lies inside the sphere.
        double f = radius/distance;
        double ratio = Math.sqrt(1-Math.min(1.0, f*f));
        double magnitude = n.dot(lightDirection);

        //check for light source on opposite side of hemisphere
        if(magnitude < 0) {
            //whole light sphere below the horizon of the surface
            if(Math.cos(Math.acos(magnitude)-Math.acos(ratio)) <= 0) {
                return 0;
            }
        }

        //get points on shadow hemisphere
        Vec x, y, z;
        z = lightDirection;
        x = z.cross(n);
        x.unit();
        y = x.cross(z);
        y.unit();

        Mat4 rotate = new Mat4(y, x, z);

        int subdivisionA = 0;
        int subdivisionB = 0;

        for(int i = 0; i < (SUBDIVISION*SUBDIVISION); i ++) {
            // stratified sample within the cone subtended by the light sphere
            double pickA = (Math.random()+subdivisionA)/SUBDIVISION;
            double pickB = (Math.random()+subdivisionB)/SUBDIVISION;

            double az, ay;

            // cos ay runs from 1 at pickA = 0 down to ratio at pickA = 1, spreading samples evenly
            // over the cone's solid angle.
            ay = Math.acos(1-pickA+pickA*ratio);
            az = 2*Math.PI*pickB;

            // The cells are visited as (0,0), (1,0), (0,1), (1,1) in (subdivisionA, subdivisionB).
            subdivisionA ++;
            subdivisionA %= SUBDIVISION;
            if(subdivisionA == 0) {
                subdivisionB ++;
            }

            Vec v = rotate.timesDirection(new Vec(az, ay));
            cast = new Ray(isect, v);

            double intensity = n.dot(cast);
            if(intensity < 0) {
                intensity = 0;
            }

            if(intensity == 0) {
                ambientCoef -= DARKEN;
                continue;
            }

            // Relies on the ray aimed inside the cone hitting s.
            s.intersect(cast);
            // The first intersection gives the distance to the light. The list is then cleared so
            // the same ray can be reused for the occluder tests.
            Intersection ix = (Intersection)cast.intersections.first();
            cast.intersections.clear();
            double hit = ix.t;

            // The cached occluder is tried first. If it misses, the cache is dropped; if it hits
            // beyond the light, the full test still runs.
            if(lastPrimitive != null) {
                if(lastPrimitive.intersect(cast) > 0) {
                    if(((Intersection)cast.intersections.first()).t < hit-1e-08) {
                        //the last occluder still blocks the light
                        ambientCoef -= DARKEN;
                        continue;
                    }
                } else {
                    lastPrimitive = null;
                }
            }

            if(r.iTester.intersectShadowfeeler(cast)) {
                if(((Intersection)cast.intersections.first()).t < hit-1e-08) {
                    lastPrimitive = ((Intersection)cast.intersections.first()).primitive;
                    // Primitives in a level with csgMode CSG_AND are not cached, since a hit on
                    // one part alone may not block.
                    if(((Level)lastPrimitive.getParent()).csgMode == Level.CSG_AND) {
                        lastPrimitive = null;
                    }
                    ambientCoef -= DARKEN;
                    continue;
                }
            }

            // An unblocked sample removes DARKEN times 1 minus intensity·2π(1-ratio), the cone's
            // solid angle; e.g. intensity 1 and ratio 0.9 remove about 0.093. The final max only
            // clamps from below.
            ambientCoef -= DARKEN*(1-intensity*(2*Math.PI*(1-ratio)));
        }

        return Math.max(0, ambientCoef);
    }
}
