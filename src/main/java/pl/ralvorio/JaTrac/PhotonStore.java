/*
 * Base for photon containers: subclasses hold and search photons, while this class decides for
 * each offered photon whether to store it or spread its power over nearby stored photons. It does
 * so by comparing a local density estimate with a target density that is either fixed or read from
 * an importance map.
 */
package pl.ralvorio.JaTrac;

abstract class PhotonStore {
  private final double MINIMUM_ACCEPTANCE_RATIO = 0.01;

  /**
   * Counters start at 1 so the logged stores / nonStores ratio never divides by zero.
   */
  private int stores = 1;
  private int nonStores = 1;
  private int storeCounter = 0;
  private boolean firstBatch = true;
  private boolean notBalanced = true;
  private double firstBatchRatio;
  private double targetDensity = 0;
  private PhotonStore importanceMap;
  private PhotonGroup[] photonGroups;

  public PhotonStore() {
  }

  public abstract void store(Photon p);

  public abstract int getStored();

  public abstract boolean full();

  public abstract void scalePhotonPower(double scaler);

  public abstract PhotonStore optimize();

  public abstract void findNearestPhoton(NearestPhotons np);

  public abstract void locatePhotons(NearestPhotons np);

  public abstract void precalculateIrradiance();

  public abstract Spectrum getPrecalculatedIrradiance(Point p, Vec n);

  public abstract void clear();

  public NearestPhotons densityEstimate(Point p, Vec n,
                                        double maxDist, int maxPhotons) {
    NearestPhotons np = new NearestPhotons(p, maxPhotons);
    np.dist2[0] = maxDist * maxDist;
    np.normal = n;

    locatePhotons(np);

    // Photons per unit of disc area, so 20 photons within radius 0.08 give 20 / (π · 0.0064) ≈
    // 995.
    np.density = np.found / (Math.PI * np.dist2[0]);
    return np;
  }

  public void setDensityControl(double density) {
    targetDensity = density;
  }

  public void setDensityControl(PhotonStore im) {
    importanceMap = im;
  }

  public void setPhotonGroups(PhotonGroup[] pg) {
    photonGroups = pg;
  }

  //+----------------------------------------
// NAME   : 	storePhotonOrEnergy
// PURPOSE:	Performs photon density test
//+----------------------------------------
  public void storePhotonOrEnergy(Point p, Vec n, Photon energy, Halton h)
      throws PhotonStoreException {
    double density;
    NearestPhotons np;

    int group = -1;
    if (h != null) group = h.currentGroup();

    if (importanceMap != null) {
      Spectrum importance = importanceMap.getPrecalculatedIrradiance(p, n);
      // Without importance at this point the photon is rejected and its power is not spread.
      if (importance == null) {
        // Group counters need setPhotonGroups before any call with a Halton sequence.
        if (group >= 0) photonGroups[group].nonStores += 1;
        nonStores++;
        return;
      } else
        density = 50000 * 4 * importance.getEnergy();
    } else
      density = targetDensity;


    // A target of 0 disables the test and stores every photon.
    if (density == 0) {
      store(energy);
      if (group >= 0) photonGroups[group].stores += 1;
      stores++;
      return;
    }

    np = densityEstimate(p, n, 0.08, 20);
    storeCounter++;
    // Every 10000 density tests the counters restart, and the first batch's ratio is logged once.
    if (storeCounter % 10000 == 0) {
      if (firstBatch == true) {
        firstBatch = false;
        firstBatchRatio = (double) stores / (double) nonStores;
        System.out.println("First photon batch ratio: " + firstBatchRatio);
      }

      nonStores = 1;
      stores = 1;
    }

    if (np.density < density) {
      // The target is kept on the photon because distributePower weights shares by it.
      energy.targetDensity = density;
      store(energy);
      if (group >= 0) photonGroups[group].stores += 1;
      stores++;
    } else {
      np.distributePower(energy, n);
      if (group >= 0) photonGroups[group].nonStores += 1;
      nonStores++;
    }
  }
}
