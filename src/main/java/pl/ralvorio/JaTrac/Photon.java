/*
 * Record for one photon at a 3D position, with its power, incidence data and the target density it
 * was stored under; X, Y and Z index coord.
 */
package pl.ralvorio.JaTrac;

class Photon {
  static final byte X = 0;
  static final byte Y = 1;
  static final byte Z = 2;

  double[] coord = new double[3];
  Spectrum power;
  Spectrum irradianceEstimate;
  Vec incidentDirection;
  Vec normal;
  double targetDensity;
  byte split;
  boolean edge = false;

  public Photon(double x, double y, double z) {
    coord[0] = x;
    coord[1] = y;
    coord[2] = z;
  }

  public Photon(double[] coordin) {
    coord[0] = coordin[0];
    coord[1] = coordin[1];
    coord[2] = coordin[2];
  }

  public Photon(Point p) {
    coord[0] = p.x;
    coord[1] = p.y;
    coord[2] = p.z;
  }

  public Photon(Point p, boolean isEdge) {
    coord[0] = p.x;
    coord[1] = p.y;
    coord[2] = p.z;
    edge = true;
    power = new SpectrumRGB(1, 1, 1);
  }

  public Photon(Photon p) {
    coord[0] = p.coord[0];
    coord[1] = p.coord[1];
    coord[2] = p.coord[2];
    // Power is duplicated, but the irradiance estimate, direction and normal are shared
    // references; targetDensity and edge keep their defaults, and p.power must not be null.
    power = p.power.duplicate();
    irradianceEstimate = p.irradianceEstimate;
    incidentDirection = p.incidentDirection;
    normal = p.normal;
    split = p.split;
  }

}
