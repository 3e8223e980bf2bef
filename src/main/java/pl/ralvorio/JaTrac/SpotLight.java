package pl.ralvorio.JaTrac;

/**
 * A point light that lights only inside the cone of half-angle angle (degrees) from origin toward
 * target; its light fades out over the last falloff degrees of the cone.
 */
class SpotLight extends PointLight implements XmlSettable {
    Vec direction;
    double angle, falloff;

    public SpotLight(Point origin, Point target, double angle, double falloff, Spectrum spectrum) {
        super(origin, spectrum);
        direction = new Vec(target, origin);
        direction.unit();
        this.angle = angle;
        this.falloff = falloff;
    }

    /**
     * The share of the light sent along the unit vector d: 1 well inside the cone, 0 outside.
     */
    public double cone(Vec d) {
        // Clamping the dot product to [-1, 1] keeps rounding from making acos return NaN.
        double off = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, direction.dot(d)))));
        // Example: angle 30 and falloff 5 at 27° off axis give 0.6, and anything at or inside 25°
        // gives 1.
        return Math.max(0.0, Math.min(1.0, (angle - off) / falloff));
    }

    public double shadow(RayTree rayTree, Point x, Vec n, Vec lDir, double distance) {
        Vec fromLight = new Vec(lDir);
        fromLight.negate();
        // cone measures directions leaving the light, so the direction toward the light is
        // reversed first.
        double share = cone(fromLight);
        if (share == 0.0) return 0.0;
        return share * super.shadow(rayTree, x, n, lDir, distance);
    }

    public void emitPhoton(PhotonShooter pShooter, Halton halton) throws PhotonStoreException {
        // A direction uniform over the cone's solid angle, turned from the local z axis onto the
        // light's direction.
        double theta = Math.acos(1.0 - Math.random() * (1.0 - Math.cos(Math.toRadians(angle))));
        Vec side = direction.constructOrthogonal();
        side.unit();
        Vec vec = new Mat4(side, direction.cross(side), direction).timesDirection(new Vec(2 * Math.PI * Math.random(), theta));

        Ray ship = new Ray(origin, vec);
        ship.generation++;
        ship.type = Ray.PHOTON;

        emitted++;

        // Photons in the falloff band carry a spectrum reduced by the same share that shadow
        // applies.
        pShooter.tracePhoton(ship, spectrum.getScaled(cone(ship)), halton);
    }
}
