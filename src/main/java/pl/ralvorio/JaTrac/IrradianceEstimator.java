package pl.ralvorio.JaTrac;

/**
 * Estimates the irradiance at a surface location from nearby photons.
 */
class IrradianceEstimator {
    
    private static double triangleArea(double x0, double y0, double x1, double y1, double x2, double y2) {
      // Twice the signed triangle area in the projected plane; the sign gives orientation.
      return 0 - (y1 -y0)*(x2-x0) - (x0-x1)*(y2-y0);
    }
    /**
     * Use a convex hull to normalize the search radius. Assumes photons are distributed over a locally planar surface.
     * @param pm photon map
     * @param p location
     * @param n normal
     * @param radius importon search radius
     * @param maxPhotons max number of importons to be used
     * @return direct illumination at point, black if not near enough photons
     */
    public static Spectrum convexHull(PhotonStore pm, Point p, Vec n, double radius, int maxPhotons) {
        NearestPhotons np = new NearestPhotons(p, maxPhotons);
        Spectrum Ld = null;

        // dist2[0] carries the squared search radius into locatePhotons.
        np.dist2[0] = radius*radius;
        pm.locatePhotons(np);

        //need at least 4 for a hull
        if(np.found < 4) return new SpectrumRGB(Spectrum.black);

        // Importons are 1-based in index; slot 0 holds the query point itself (NearestPhotons).
        Photon[] points = np.index;
        int firstPoint = 0;
        int hullPoints = 0;
        double minDist = Double.POSITIVE_INFINITY;

        double nx = Math.abs(n.x);
        double ny = Math.abs(n.y);
        double nz = Math.abs(n.z);

        int j = 0, k = 0;
        //choose most stable axes for projecting onto plane
        if(nx >= ny && nx >= nz) {
            j = 1;
            k = 2;
        }
        else if(ny >= nx && ny >= nz) {
            j = 0;
            k = 2;
        }
        else if(nz >= nx && nz >= ny) {
            j = 0;
            k = 1;
        }

        //copy the importon table, removing importons on the wrong side or with nonconforming normales
        for (int i=1; i<=np.found; ++i) {
            Photon p2 = np.index[i];
            //check if on wrong side or incompatible normales
            if(n.dot(p2.incidentDirection) > 0 && n.dot(p2.normal) > 0.3) {
                hullPoints++;
                np.index[hullPoints] = np.index[i];
                np.dist2[hullPoints] = np.dist2[i];

                if(np.dist2[i] < minDist) minDist = np.dist2[i];
            }
        }

        //not enough
        if(hullPoints < 4)
            return new SpectrumRGB(Spectrum.black);

        //search for point with maximum k coordinate
        double y = Double.NEGATIVE_INFINITY;
        // Starting at 0 takes in slot 0, the query point, so the hull also covers the point whose
        // irradiance is estimated; its power is not gathered below.
        for(int i=0; i<= hullPoints; i++) {
            Photon p2 = points[i];
            if(p2.coord[k] > y) {
                firstPoint = i;
                y = p2.coord[k];
            }
        }

        //construct hull
        int i = firstPoint;
        double area = 0;
        int fail   = 0;
        do {
            fail = fail + 1;
            // Guard against an endless wrap; the red spectrum marks the failure visibly.
            if(fail > 2*np.found) {
                return new SpectrumRGB(Spectrum.red);
            }

            // find point such that all other points lie to right of it
            int r = 0;
            // r starts at a point other than i, then moves to any point more to one side, giving a
            // gift-wrap step; an r lying on i (the query is itself a photon when irradiance is
            // precalculated) gives no side, so it is moved on too.
            if(i == 0) r = r+1;

            for (int m = 0; m <= hullPoints; ++m)
                if (m!=i && m!=r && (triangleArea(points[i].coord[j],points[i].coord[k],points[r].coord[j],points[r].coord[k],points[m].coord[j],points[m].coord[k]) < 0.0f
                        || points[r].coord[j] == points[i].coord[j] && points[r].coord[k] == points[i].coord[k]))
                    r = m;

            //add area of triangle
            area += points[i].coord[j]*points[r].coord[k]-points[r].coord[j]*points[i].coord[k];

            //update index
            i = r;
        } while(firstPoint != i);

        //gather spectrums for the hull points
        for(i=1; i<=hullPoints; ++i) {
            Photon ip = np.index[i];

            if (Ld == null)
                Ld = ip.power.duplicate();
            else
                Ld.add(ip.power);
        }

        if(Ld != null)
            Ld.scale(2.0/area);
        else
            Ld = new SpectrumRGB(Spectrum.black);

        return Ld;
    }

    /**
     * Assumes photons are distributed over a locally planar surface.
     * Only photons lying nearly in the surface plane are gathered.
     * @param pm photon map
     * @param p location
     * @param n normal
     * @param radius importon search radius
     * @param maxPhotons max number of importons to be used
     * @return direct illumination at point or <code>null</code> if not near enough photons
     */
    public static Spectrum boxCoplanar(PhotonStore pm, Point p, Vec n, double radius, int maxPhotons) {
        NearestPhotons np = new NearestPhotons(p, maxPhotons);
        Spectrum Ld = null;

        np.dist2[0] = radius*radius;
        pm.locatePhotons(np);

        // Redundant with the 4-importon check that follows.
        if(np.found < 2) return null;

        //need at least 4
        if(np.found < 4) return null;

        for (int i=1; i<=np.found; ++i) {
            Photon ip = np.index[i];

            double vt = n.dot(ip.incidentDirection);
            if(vt > 0.0) {
                Vec l = new Vec(new Point(ip.coord),p);
                l.unit();
                //check coplanarity
                if(Math.abs(n.dot(l)) < 0.1	) {
                    if(Ld == null)
                        Ld = ip.power.duplicate();
                    else
                        Ld.add(ip.power);
                }
            }
        }
        if(Ld != null)
            Ld.scale((1/(Math.PI*np.dist2[0])));

        return Ld;
    }

    /**Epanechnikov kernel estimator.
     * @param pm photon map
     * @param p location
     * @param n normal
     * @param radius importon search radius
     * @param maxPhotons max number of importons to be used
     * @return direct illumination at point or <code>null</code> if not near enough photons
     */
    public static Spectrum epanechnikov(PhotonStore pm, Point p, Vec n, double radius, int maxPhotons) {
        NearestPhotons np = new NearestPhotons(p, maxPhotons);
        Spectrum Ld = null;
        np.dist2[0] = radius*radius;
        pm.locatePhotons(np);

        //need at least 4
        if(np.found < 4) return null;

        double maxDistance =0;
        for (int i=1;i<=np.found;++i)
            if (np.dist2[i] > maxDistance)
                maxDistance = np.dist2[i];

        // apply kernel function at points
        if(np.found >= 8) {
            double invMaxDistance = 1/maxDistance;
            for (int i=1; i<=np.found; ++i) {
                Photon ip = np.index[i];
                // only photons arriving from the front side
                double vt = n.dot(ip.incidentDirection);
                if(vt > 0.0) {
                    // add influence
                    double w = 1.0 - (np.dist2[i]*invMaxDistance );

                    if(Ld == null) {
                        Ld = ip.power.duplicate();
                        Ld.scale(w);
                    }
                    else
                        Ld.MAC(w, ip.power);
                }
            }

            if(Ld != null)
                Ld.scale((2/(Math.PI * maxDistance)));
        }
        return Ld;
    }
}
