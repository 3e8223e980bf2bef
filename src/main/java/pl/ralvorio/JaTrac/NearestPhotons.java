/*
 * Holds the state of one nearest-photon query: slot 0 of index and dist2 holds the query point and
 * the squared search radius, found photons fill slots 1 to found, and the results can be sorted by
 * distance or used to spread a rejected photon's power.
 */
package pl.ralvorio.JaTrac;

public class NearestPhotons {
  int max;
  int found;
  boolean gotHeap = false;
  double coord[] = new double[3];
  Photon index[];
  double dist2[];
  Vec normal;
  double density;

  //+----------------------------------------
  // input: p - point and maximum
  //+----------------------------------------
  public NearestPhotons(Point p, int max_in) {
    max = max_in;
    index = new Photon[max + 1];
    dist2 = new double[max + 1];
    coord[0] = p.x;
    coord[1] = p.y;
    coord[2] = p.z;
    index[0] = new Photon(p);
  }

  public void sortPhotons() {
    int k;
    boolean qs = false;

    Photon p;
    double pd;

///////////////////BUBBLE SORT/////////////////////////
    do {
      qs = false;
      for (k = 1; k < found; k++) {
        // Bubble sort over slots 1..found, ascending by squared distance, moving each photon
        // together with its distance.
        if (dist2[k] > dist2[k + 1]) {
          qs = true;
          pd = dist2[k];
          dist2[k] = dist2[k + 1];
          dist2[k + 1] = pd;
          p = index[k];
          index[k] = index[k + 1];
          index[k + 1] = p;
        }
      }
    } while (qs == true);
  }

  //+----------------------------------------
  // NAME   : 	distributePower
  // PURPOSE:	Distribute photon power between
  //			stored photons (power commonly smaller)
  //+----------------------------------------
  public void distributePower(Photon p, Vec _n) {

    double avgCount = 0;
    for (int a = 1; a <= found; a++) avgCount += (1.0 / index[a].targetDensity);

    double pCoeff;
    for (int a = 1; a <= found; a++) {
      // Weights are proportional to 1/targetDensity and sum to 1; target densities 1 and 3 give
      // shares of 0.75 and 0.25.
      pCoeff = (1.0 / index[a].targetDensity) / avgCount;
      if (index[a].power == null) index[a].power = p.power.getScaled(pCoeff);
      else index[a].power.MAC(pCoeff, p.power);
    }
  }
}
