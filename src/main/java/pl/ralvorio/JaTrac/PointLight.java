/*
 * Point light source: initialize scales its spectrum by the intensity, emitPhoton sends photons in
 * uniformly random directions, and shadow returns an inverse-square factor, or 0 when something
 * blocks the light. A cached last blocking primitive lets a repeated shadow test stop early
 * without searching the whole scene.
 */
package pl.ralvorio.JaTrac;

class PointLight extends Light implements XmlSettable {
    /** last primitive an intersection was found with */
    Primitive lastPrimitive = null;

    public String[] getParamArray() {
        String[] params = {
                "origin", "origin", ""
        };

        return ParamHelper.mergeParams(super.getParamArray(), params);
    }

    public String[] getAttachArray() {
        return null;
    }

    public PointLight() {
    }

    public PointLight(Point origin, Spectrum spectrum) {
        this.origin = new Point(origin);
        this.spectrum = spectrum;

        initialize();
    }

    public Object initialize() {
        spectrum.scale(intensity);
        return this;
    }

    public void emitPhoton(PhotonShooter pShooter, Halton halton) throws PhotonStoreException {
        // The Halton values are drawn and discarded, which only advances the sequence; the
        // direction comes from Math.random.
        if (halton != null) {
            halton.get(2);
            halton.get(3);
        }
        // Setting theta = acos(1 - 2u) makes cos(theta) uniform over [-1, 1], which spreads
        // directions evenly over the sphere; u = 0.5 gives theta = pi/2.
        double theta = Math.acos(1.0 - 2.0 * Math.random());
        double phi = 2 * Math.PI * Math.random();

        Vec vec = new Vec(phi, theta);

        Ray ship = new Ray(origin, vec);
        ship.generation++;
        ship.type = Ray.PHOTON;

        emitted++;

        pShooter.tracePhoton(ship, spectrum, halton);
    }

    public double shadow(RayTree rayTree, Point x, Vec n, Vec lDir, double distance) {
        Ray rayShadow = new Ray(x, lDir);
        rayShadow.type = Ray.SHADOW;

        // check if the last primitive is intesected again
        if (lastPrimitive != null) {
            // A cached hit closer than the light, within a 1e-8 margin, means shadow at once. A
            // miss clears the cache, while a hit beyond the light keeps it and falls through to
            // the full test.
            if (lastPrimitive.intersect(rayShadow) > 0) {
                if (((Intersection) rayShadow.intersections.first()).t < distance - 1e-8)
                    return 0.0;
            } else lastPrimitive = null;
        }

        if (rayTree.iTester.intersectShadowfeeler(rayShadow)) {
            if (((Intersection) rayShadow.intersections.first()).t < distance - 1e-8) {
                lastPrimitive = ((Intersection) rayShadow.intersections.first()).primitive;
                // primitives of a level in CSG_AND mode are not remembered
                if (((Level) lastPrimitive.getParent()).csgMode == Level.CSG_AND)
                    lastPrimitive = null;
                return 0.0;
            }
        }
        // With nothing in the way, the light falls off with the square of the distance: at
        // distance 2 the factor is 0.25.
        return 1.0 / (distance * distance);
    }


}
