/*
 * Base for light sources. normalizeImportance builds a static table from Scene.lights, setting
 * each light's importance to area times spectrum energy and scaling so all importances sum to 1.
 * chooseForEmission then picks a light with probability equal to its importance. The table must be
 * built first: chooseForEmission and dumpStats exit the program while it is null. emitted counts
 * photons per light between dumpStats calls.
 */
package pl.ralvorio.JaTrac;

abstract class Light extends TreeNode implements XmlSettable
{

        Point origin;
        Spectrum spectrum;
        double intensity = 1;
        double area = 1;
        // The higher importance, the more likely light is to be chosen to be emitted
        double importance;

        /**
         * Static table shared by all lights; null until normalizeImportance runs.
         */
        static Light[] lum;
        long emitted;

        public  Point getOrigin() {
                return origin;
        }

        public  Spectrum getSpectrum() {
                return spectrum;
        }

        public  double getIntensity() {
                return intensity;
        }

        public abstract double shadow(RayTree rt, Point p, Vec L, Vec N, double far);

        public Spectrum sample(Point refPoint,Vec refDir,double indexRefr){
            return Spectrum.create();
        }

        public void setSpectrum(String spectrumName) {
                spectrum = (Spectrum)ObjectIndex.find(spectrumName, Spectrum.index);
                spectrum = spectrum.create(spectrum);
        }

        public String[] getParamArray(){
                return new String[] {"intensity","intensity","",
                  "spectrum","","setSpectrum"};

        }

        public String[] getAttachArray(){
                return null;
        }


        public void emitPhoton(PhotonShooter ps, Halton halton) throws PhotonStoreException
        {}

        public double getArea(){
                return area;
        }

        public Object initialize(){
                return this;
        }

        public static Light[] normalizeImportance()
        {
                double sum=0;
                int lights = Scene.lights.size();
                lum = new Light[lights];
                for (int i=0;i<lights;i++)
                {
                        lum[i] = (Light)Scene.lights.elementAt(i);
                        // Example: two lights whose area times energy are 1 and 3 get importances
                        // 0.25 and 0.75 after the loop below.
                        sum += lum[i].importance = lum[i].getArea()*lum[i].spectrum.getEnergy();
                }
                for (int i=0;i<lights;i++)
                        lum[i].importance/=sum;

                return lum;
        }

        public static void dumpStats()
        {
                if (lum == null)
                {
                        System.out.println("Luminaire table not normalized. Exiting");
                        System.exit(0);
                }
                for (int i=0;i<lum.length;i++)
                {
                        System.out.println(i+": "+lum[i].emitted);
                        // Each counter is reset right after it is printed.
                        lum[i].emitted=0;
                }
        }

        public static Light chooseForEmission(Halton halton, int index)
        {
                double random_number, sum=0;
                if (lum == null)
                {
                        System.out.println("Luminaire table not normalized. Exiting");
                        System.exit(0);
                }
                if(halton!=null)
                        random_number = halton.get(index);
                else
                        random_number = Math.random();

                // Walks cumulative sums: with importances 0.25 and 0.75, a number of 0.6 passes
                // 0.25 and stops at 1.0, choosing the second light.
                for (int i=0;i<lum.length;i++)
                {
                        sum +=lum[i].importance;
                        if (random_number<=sum)
                        {
                                if(halton!=null)
                                        halton.remapNext(sum-lum[i].importance,sum);
                                return lum[i];
                        }
                }
                // Reached only when the number exceeds the final cumulative sum; null is then
                // returned.
                System.out.println("No luminaire choosen?\n");
                return null;
        }
}
