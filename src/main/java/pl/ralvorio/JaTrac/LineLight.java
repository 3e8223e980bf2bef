/*
 * Light spread along the segment from origin to end. Photons leave from a uniformly chosen point
 * on the segment in a random direction. shadow returns the unblocked fraction of the segment seen
 * from a point, using jittered rays whose count grows with the angle the segment spans. initialize
 * must run before either, since both read lightLine.
 */
package pl.ralvorio.JaTrac;

class LineLight extends Light implements XmlSettable
{
        Point end;
        Vec lightLine;
        double raysPerDegree = 0.2;

      public LineLight() {}

        public LineLight(Point p1,Point p2,Spectrum spectrum){
                origin = new Point(p1);
                end = new Point(p2);
                this.spectrum = spectrum;
        }

        public String[] getParamArray(){
                String[] myparams = new String[]{
                  "p1","origin","",
                  "p2","end","",
                  "precision", "raysPerDegree","",
                  "spectrum","","setSpectrum",};

                return ParamHelper.mergeParams(super.getParamArray(),myparams);
        }

        public String[] getAttachArray(){
                return null;
        }
        public Object initialize(){
                // Used below as the offset from origin to end, so origin plus t times lightLine
                // walks the segment for t in [0, 1); the spectrum is also scaled by intensity in
                // place.
                lightLine = new Vec(end,origin);
                spectrum.scale(intensity);
                return this;
        }

        /**
         * As a PointLight emits, from a point picked evenly along the line.
         */
        public void emitPhoton(PhotonShooter pShooter, Halton halton) throws PhotonStoreException
        {
                double t = Math.random();
                Point start = new Point(origin.x+lightLine.x*t, origin.y+lightLine.y*t, origin.z+lightLine.z*t);
                // An azimuth of 2πu and a polar angle of acos(1−2v) make cos θ uniform in (−1, 1],
                // the usual recipe for directions uniform over the sphere.
                Ray ship = new Ray(start, new Vec(2*Math.PI*Math.random(), Math.acos(1.0-2.0*Math.random())));
                ship.generation++;
                ship.type = Ray.PHOTON;

                emitted++;

                pShooter.tracePhoton(ship, spectrum, halton);
        }

   public double shadow(RayTree rt, Point p, Vec N, Vec L, double far)
   {

// far is ignored here

        double shadow=1d;

        // Unit vectors from p toward each end; pointOnLine and lineVec span the chord between
        // their tips, and every sample ray from p aims through that chord.
        Vec lightDir1 = new Vec(origin,p);
        Vec lightDir2 = new Vec(end,p);

       lightDir1.unit();
       lightDir2.unit();

       double cosAngle = lightDir1.dot(lightDir2);

       Vec lineVec=new Vec(
               lightDir2.x-lightDir1.x,
               lightDir2.y-lightDir1.y,
               lightDir2.z-lightDir1.z);

       Point pointOnLine = new Point(p.x+lightDir1.x,p.y+lightDir1.y,p.z+lightDir1.z);

          // Number of shadow rays grows with the angle the line subtends
          int samples=
                         (int)(
                         Math.toDegrees(Math.acos(cosAngle))
                         *raysPerDegree+0.5);

           // Example: a 45° span at 0.2 rays per degree gives (int)9.5 = 9 samples of weight 1/9
           // each; spans under 2.5° give 0 samples, the loop never runs, and 1 is returned.
           double from = 1d/(samples*2);
           double delta = 1d/samples;

           double i = from;

           for (int j = 0; j < samples; j++)
                   {
                           // Since i minus from equals j times delta, t = (j + random)/samples,
                           // one jittered sample in each equal stratum of the chord.
                           double t = i+(Math.random()/samples-from);
                           i+=delta;

                                   Point samplePoint = new Point(
                                                lineVec.x*t+pointOnLine.x,
                                                lineVec.y*t+pointOnLine.y,
                                                lineVec.z*t+pointOnLine.z
                                                );

                                 Ray shadowfeeler = new Ray(p,new Vec(samplePoint,p));

                                 // Ray parameter at which the feeler meets the light's line,
                                 // solved from the x and y components only.
                                 double u =
                                         ((p.x-origin.x)*lightLine.y+(origin.y-p.y)*lightLine.x)/
                                                 (shadowfeeler.y*lightLine.x-shadowfeeler.x*lightLine.y);

                                 // A sample counts as blocked only if the first hit lies before u
                                 // by more than 1e-8.
                                 if (rt.iTester.intersectShadowfeeler(shadowfeeler)
                                            && ((Intersection)shadowfeeler.intersections.first()).t<u-1e-8)
                                                     shadow-=delta;
                   }
           // Clamped at 0 against rounding in the repeated subtraction.
           return Math.max(0,shadow);
   }

}
