package pl.ralvorio.JaTrac;

/**
 * Shoots importons from the camera and stores them in the global and caustic importance maps.
 */
class ImportonShooter {
    RayTree rt;
    Camera camera;
    IntersectionTester iTester;
    /** the global importance map.  */
    PhotonStore globalImportanceMap;
    /** the caustic importance map.  */
    PhotonStore causticImportanceMap;
    /**type of path */
    final static byte PATH_DIFFUSE = 0, PATH_CAUSTIC = 1, PATH_NEWCAUSTIC = 2;
    byte pathType;
    
    public ImportonShooter(Camera c, RayTree rt, int numberOfImportons) {
        this.rt = rt;
        globalImportanceMap = rt.globalImportanceMap = new HeapKDTree(numberOfImportons);
        causticImportanceMap = rt.causticImportanceMap = new HeapKDTree(numberOfImportons);
        camera = c;
        iTester = rt.iTester;
    }    

    /** Shoot importons untill the desired amount has been stored. */
    public void shoot(){
        System.out.println("Emitting importons");

        // Halton sequence shared across all camera importons; it is advanced once per emitted
        // importon at the end of the loop body.
        Halton h = new Halton(510510);
        int numberOfImportons  = 0,
                causticImportonsFull = 0,
                globalImportonsFull  = 0;

        do {
            // Trace importon
            camera.emitImporton(this, h);

            // Records how many importons had been emitted, this one included, when each map first
            // filled; zero means not yet full, so the first fill is kept.
            if(causticImportanceMap.full() && causticImportonsFull == 0)
                causticImportonsFull = numberOfImportons + 1;

            if(globalImportanceMap.full() && globalImportonsFull == 0)
                globalImportonsFull = numberOfImportons + 1;

            // Post-increment: the count is tested before it grows, so progress prints on the first
            // importon and every 1000th after.
            if ((numberOfImportons++)%1000 == 0)
                System.out.print("global: "+globalImportanceMap.getStored()+" caustic: "+causticImportanceMap.getStored()+"\r");

            h.next();
        } while(!causticImportanceMap.full() || !globalImportanceMap.full());

        // Scales stored power by the emission count at fill time, e.g. 40000 emitted gives each
        // importon 1/40000.
        globalImportanceMap.scalePhotonPower(1.0/globalImportonsFull);
        causticImportanceMap.scalePhotonPower(1.0/causticImportonsFull);

        System.out.println("\nEmitted: "+ numberOfImportons +"  stored: "+(causticImportanceMap.getStored()+globalImportanceMap.getStored()));

        //optimize() must be called before the map can be used.
        System.out.println("Balancing importon trees");
        // Balancing must follow the scaling and precede any lookup or irradiance precalculation.
        globalImportanceMap.optimize();
        causticImportanceMap.optimize();

        System.out.println("Precalculating importance");
        globalImportanceMap.precalculateIrradiance();
    }

    /**
     * Trace importon where it should go.
     */
    public void traceImporton(Ray r, Spectrum s, Halton h) {
        Surface surface;

        Intersection intersection =null;
        Primitive prim  = null;

        Point newOrigin = null;
        Vec normal = null;


        //get shortest intersection only
        if(!iTester.intersectRay(r))
            return;

        // Only the first (closest) intersection is used; intersectRay is expected to have filled
        // the sorted list.
        intersection = (Intersection) r.intersections.first();

        newOrigin = r.rayPoint(intersection.t);
        prim = intersection.primitive;
        surface = prim.getSurface();
        normal = prim.getNormal(newOrigin);


        // Flips the normal to face against the incoming ray so scattering stays on the hit side.
        if(r.dot(normal) > 0)
            normal.negate();

        
        Spectrum baseColor = Texture.processAll(prim, newOrigin, normal);

        // Dimension 11 of the Halton point is used only for the camera ray; recursive calls pass
        // null and fall back to Math.random().
        double p = h != null ? h.get(11) : Math.random();
        double energy = baseColor.getEnergy();
        //scatter based on BRDF parameters
        //compute diffuse factor and claim
        if(surface.diffuseCoeff > 0) {
            Photon importon = new Photon(newOrigin);
            importon.power = s.duplicate();
            importon.incidentDirection = new Vec(r);
            importon.incidentDirection.negate();
            importon.normal = normal;
            
            //special case for first diffuse hit from camera or caustic
            //we can store the important directions into the caustic map
            if(r.diffuseReflectionCount == 0)
                causticImportanceMap.store(importon);
            else
                globalImportanceMap.store(importon);
        }

        // Russian roulette: p selects diffuse, specular or transmission in cumulative bands scaled
        // by texture energy; p above all bands absorbs the importon.
        if(p < surface.diffuseCoeff * energy) {
            //diffuse not direct hit
            if(r.diffuseReflectionCount > 0)
                return;

            Ray diffuseFeeler = RayTree.generateDiffuseRay(newOrigin, normal, prim, r, h);
            diffuseFeeler.diffuseReflectionCount = r.diffuseReflectionCount + 1;
            traceImporton(diffuseFeeler,s,null);
        }
        else if(p < (surface.diffuseCoeff+surface.reflectionCoeff) * energy) {
            Ray specularFeeler = RayTree.generateSpecularRay(newOrigin, normal, r);
            specularFeeler.caustic = true;
            specularFeeler.specularReflectionCount = r.specularReflectionCount + 1;
            traceImporton(specularFeeler,s,null);
        }
        else if(p < (surface.reflectionCoeff+surface.transmissionCoeff+surface.diffuseCoeff) * energy) {

            Ray transmissionFeeler = RayTree.generateTransmittedRay(newOrigin, normal, r);

            // No transmitted ray means total internal reflection, handled as a specular bounce.
            if(transmissionFeeler == null)
                transmissionFeeler = RayTree.generateSpecularRay(newOrigin, normal, r);

            transmissionFeeler.caustic = true;
            transmissionFeeler.specularReflectionCount = r.specularReflectionCount + 1;

            traceImporton(transmissionFeeler,s,null);
        }
    }
}
