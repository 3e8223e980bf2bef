/*
 * Fills the caustic and global photon maps of a RayTree by emitting photons from the lights and
 * following each one through the scene. The caustic pass comes first: emissions are split into
 * Halton-indexed groups whose importance decides how often each fires, and only photons reaching a
 * diffuse surface after a specular or transmitted bounce are offered to that map. The global pass
 * then emits until its map is full, offering every diffuse hit. Both maps are rescaled and
 * replaced by balanced copies in the ray tree, and the global one gets precomputed irradiance.
 */
package pl.ralvorio.JaTrac;

//+----------------------------------------
// NAME   : 	PhotonShooter
// PURPOSE:	Shoots photons and stores them in photon maps
//+----------------------------------------
class PhotonShooter {
  RayTree rt;
  IntersectionTester iTester;
  PhotonStore globalPhotonMap;
  PhotonStore causticPhotonMap;
  PhotonStore globalImportanceMap;
  PhotonStore causticImportanceMap;

  static final byte PATH_DIFFUSE = 0;
  static final byte PATH_CAUSTIC = 1;
  static final byte PATH_NEWCAUSTIC = 2;


  double energyScaler;        // used to scale caustic photons
  PhotonGroup[] photonGroups;
  byte pathType;

  public PhotonShooter(RayTree srcRt, int photons) {
    rt = srcRt;
    iTester = srcRt.iTester;

    globalPhotonMap = new KDTree(photons);
    rt.globalPhotonMap = globalPhotonMap;
    causticPhotonMap = new KDTree(photons);
    rt.causticPhotonMap = causticPhotonMap;

    globalImportanceMap = rt.globalImportanceMap;
    causticImportanceMap = rt.causticImportanceMap;

    // Without an importance map the store compares against a fixed target density.
    if (globalImportanceMap != null) globalPhotonMap.setDensityControl(globalImportanceMap);
    else globalPhotonMap.setDensityControl(50000);

    if (causticImportanceMap != null) causticPhotonMap.setDensityControl(causticImportanceMap);
    else causticPhotonMap.setDensityControl(30000);

  }

  private void shootAllGroups(Halton hal) {

    int groups = photonGroups.length;
    double p, cp, sum = 0, maxp = 0, mostIm = 0;
    Halton h = null;
    int realPhotons = 0;
    Light l;

    for (int a = 0; a < groups; a++) {
      // mostIm is the largest importance, and it is positive because getImportance never returns
      // 0.
      p = photonGroups[a].getImportance();
      if (p > mostIm) mostIm = p;
    }

    for (int a = 0; a < groups; a++) {
      p = photonGroups[a].getImportance();
      if (p > maxp) maxp = p;

      cp = p / mostIm;
      sum += cp;
      // Each group fires with probability cp = p / mostIm, and energyScaler = 1 / cp restores the
      // expected power: cp 0.25 fires in a quarter of the passes at four times the power, on its
      // own Halton subsequence a + groups * shot.
      if (Math.random() < cp) {
        h = hal;
        h.current = a + groups * photonGroups[a].shot;
        realPhotons++;

        this.energyScaler = 1.0 / cp;
        h.reset();
        l = Light.chooseForEmission(h, 2);
        try {
          l.emitPhoton(this, h);
          // shot counts only emissions that finish without a PhotonStoreException, which drops the
          // photon.
          photonGroups[a].shot++;
        } catch (PhotonStoreException pse) {
        }
      }

      photonGroups[a].age();
    }
  }

  public void shoot() {
    System.out.println("Emitting photons");

    Light l;
    Halton halton;
    int emitted = 0, trials = 0, groups = 11 * 5460, passes = 100;

    Light.normalizeImportance();

    halton = new Halton(groups);

    photonGroups = new PhotonGroup[groups];
    for (int a = 0; a < groups; a++) photonGroups[a] = new PhotonGroup();


    pathType = PATH_CAUSTIC;
    causticPhotonMap.setPhotonGroups(photonGroups);

    for (int a = 0; a < groups; a++) photonGroups[a].init();
    for (int a = 0; a < passes; a++) {
      System.out.print(a + ":");
      shootAllGroups(halton);
    }

    // Averages over every group slot of every pass, 100 * 60060 of them.
    causticPhotonMap.scalePhotonPower(1.0 / (passes * groups));


    System.out.println("  stored: " + causticPhotonMap.getStored());


    Light.dumpStats();

//GLOBAL MAP

    pathType = PATH_DIFFUSE;
    while (!globalPhotonMap.full()) {
      l = Light.chooseForEmission(null, 2);
      try {
        l.emitPhoton(this, null);
      } catch (PhotonStoreException pse) {
      }
      if (emitted++ % 1000 == 0)
        System.out.print("global: " + globalPhotonMap.getStored() + "\r");
    }

    double lightCount = Scene.lights.size();
    System.out.println("Scaling for " + lightCount + " lights");

    // Power is scaled by lights / emitted, where emitted counts every loop pass, including dropped
    // photons.
    globalPhotonMap.scalePhotonPower(lightCount / emitted);

    System.out.println();
    Light.dumpStats();
    System.out.println("Balancing photon trees");
    // optimize returns a new store, so both this field and the ray tree must take the result
    // before irradiance is precomputed.
    globalPhotonMap = globalPhotonMap.optimize();
    rt.globalPhotonMap = globalPhotonMap;
    causticPhotonMap = causticPhotonMap.optimize();
    rt.causticPhotonMap = causticPhotonMap;

    System.out.println("Precalculating irradiance");
    globalPhotonMap.precalculateIrradiance();
  }

  public void tracePhoton(Ray ray, Spectrum energy, Halton h)
      throws PhotonStoreException {

    Photon p = null;

    if (Double.isNaN(energy.getEnergy())) System.out.println("Photon energy is NaN!");

    if (!iTester.intersectRay(ray)) {
      // A miss is charged to the photon's group only when a Halton sequence drives the photon, as
      // in the caustic pass.
      if (h != null) photonGroups[h.currentGroup()].misses += 1;
      return;
    }
    Intersection i = (Intersection) ray.intersections.first();

    Point ipoint = ray.rayPoint(i.t);
    Primitive hit = i.primitive;
    Surface surf = hit.getSurface();

    Vec n = hit.getNormal(ipoint, i);

    if (ray.dot(n) > 0) n.negate();
    if (surf.shader != null) Shader.applyAll(Shader.createParameters(ray, ipoint, n, hit));
    Spectrum surfSpectrum = Texture.processAll(hit, ipoint, n);

//some preliminary variables
    double r;
    // The first bounce of a Halton photon takes its roulette number from Halton dimension 11;
    // later bounces use Math.random.
    if ((ray.generation == 1) && (h != null)) r = h.get(11);
    else r = Math.random();

    double avgE = surfSpectrum.getEnergy();

    if (surf.diffuseCoeff > 0) {
      p = new Photon(ipoint);
      p.power = energy.duplicate();
      p.incidentDirection = new Vec(ray);
      p.incidentDirection.negate();
      p.normal = n;

      if (pathType != PATH_CAUSTIC)
        globalPhotonMap.storePhotonOrEnergy(ipoint, n, p, h);
      else {//CAUSTIC PHOTON
        // In the caustic pass a diffuse hit is stored only after a specular or transmitted bounce,
        // and the path then ends.
        if (ray.caustic) {
          p.power.scale(energyScaler);
          causticPhotonMap.storePhotonOrEnergy(ipoint, n, p, h);
          ray.caustic = false;
          return;//NEVER REFLECT ANOTHER PHOTON
        }
      }
    }

    if (avgE <= 0.00000001) return;

//energy passed to next ray
    Spectrum nextEnergy = energy.duplicate();
    double prevEnergy = nextEnergy.getEnergy();
    nextEnergy.interact(surfSpectrum);
    double afterEnergy = nextEnergy.getEnergy();

    if (afterEnergy <= 0.00000001) return;
    // Rescaling to the energy before the interaction keeps the magnitude and changes only the
    // colour: energy 1.0 falling to 0.4 is multiplied by 2.5.
    nextEnergy.scale(prevEnergy / afterEnergy);

    if (pathType == PATH_CAUSTIC) {
      // Caustic paths may not continue diffusely, so that roulette outcome is counted as a miss.
      if (r < avgE * surf.diffuseCoeff) {
        if (h != null) photonGroups[h.currentGroup()].misses += 1;
        return;
      }
    }

//tracing (new generation of photons)
    Ray nextRay;

    // Russian roulette on cumulative ranges: with avgE 0.5, diffuse 0.6, reflection 0.2 and no
    // transmission, r below 0.3 goes diffuse, below 0.4 specular, and otherwise the photon is
    // absorbed.
    if (r < avgE * surf.diffuseCoeff) {
      if (h != null) h.remapNext(0, avgE * surf.diffuseCoeff);
      nextRay = RayTree.generateDiffuseRay(ipoint, n, hit, ray, h);
      nextRay.type = Ray.PHOTON;
      nextRay.diffuseReflectionCount = ray.diffuseReflectionCount + 1;
      tracePhoton(nextRay, nextEnergy, h);
    } else if
        (r < avgE * (surf.reflectionCoeff + surf.diffuseCoeff)) {
      if (h != null) h.remapNext(avgE * surf.diffuseCoeff,
          avgE * (surf.reflectionCoeff + surf.diffuseCoeff));
      nextRay = RayTree.generateSpecularRay(ipoint, n, ray);
      nextRay.caustic = true;
      nextRay.specularReflectionCount = ray.specularReflectionCount + 1;
      tracePhoton(nextRay, nextEnergy, h);
    } else if
        (r < avgE * (surf.reflectionCoeff + surf.transmissionCoeff + surf.diffuseCoeff)) {
      if (h != null)
        h.remapNext(avgE * (surf.reflectionCoeff + surf.diffuseCoeff),
            avgE * (surf.reflectionCoeff + surf.transmissionCoeff + surf.diffuseCoeff));
      nextRay = RayTree.generateTransmittedRay(ipoint, n, ray);
      // If no transmitted ray is produced, the photon reflects specularly instead.
      if (nextRay == null)
        nextRay = RayTree.generateSpecularRay(ipoint, n, ray);
      nextRay.caustic = true;
      nextRay.specularReflectionCount = ray.specularReflectionCount + 1;
      tracePhoton(nextRay, nextEnergy, h);
    }
  }
}
