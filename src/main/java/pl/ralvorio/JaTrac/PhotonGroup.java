/*
 * Counts stores, rejections and misses for one emission group and turns them into an importance.
 */
package pl.ralvorio.JaTrac;

public class PhotonGroup {
  public double stores;
  public double nonStores;
  public double misses;
  public double saturation;
  public int shot;

  public double getImportance() {
    if (shot == 0) return 1;

    double HISTORY = 3;
    double RESERV = 0.05;

    // For example, 1 store in 10 shots gives (0.05 + 0.3) / 1.05 ≈ 0.33; the reserve keeps the
    // result above zero.
    return Math.min(1, (RESERV + HISTORY * stores / shot) / (1 + RESERV));
  }

  public void init() {
    stores = 0;
    nonStores = 0;
    misses = 0;
  }

  public void age() {
  }

  public void age1() {
    stores *= 0.5;
    nonStores *= 0.5;
    misses *= 0.5;
  }
}
