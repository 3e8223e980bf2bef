/*
 * A PhotonStoreException subtype, built with or without a message.
 */
package pl.ralvorio.JaTrac;

public class SaturationException extends PhotonStoreException {
	public SaturationException(){ super(); }
	public SaturationException(String message) { super(message); }
}
