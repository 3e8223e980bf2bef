/*
 * Checked exception that PhotonShooter catches to drop a photon's emission.
 */
package pl.ralvorio.JaTrac;

public class PhotonStoreException extends Exception {
  public PhotonStoreException() {
    super();
  }

  public PhotonStoreException(String s) {
    super(s);
  }
}
