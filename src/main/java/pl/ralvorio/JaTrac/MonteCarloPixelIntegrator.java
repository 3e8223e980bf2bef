/*
 * Renders one pixel by tracing several jittered camera rays through the ray tree, averaging their
 * spectra and tone-mapping the mean; initialize must run first, because it sets the ray tree,
 * camera, tone mapper and grid step.
 */
package pl.ralvorio.JaTrac;

class MonteCarloPixelIntegrator extends PixelIntegrator implements XmlSettable {
  RayTree rayTree;
  Camera cam;
  int raysPerPixel;

  double stepX, currentX, stepY, currentY;

  boolean stratified = false;

  public String[] getParamArray() {
    return new String[]{
        "rays", "raysPerPixel", "",
        "stratified", "stratified", ""
    };
  }

  public void initialize(Scene s, Camera cam) {
    rayTree = cam.rayTree;
    this.cam = cam;
    tmo = cam.toneMapper;
    stepY = stepX = 1 / (double) raysPerPixel;
  }

  public Spectrum computePixel(int x, int y) {

    Ray r;
    Spectrum c = null;
    double rx = 0, ry = 0;

    if (stratified == true) {
      currentX = 0;
      for (int a = 0; a < raysPerPixel; a++) {
        currentY = 0;

        for (int b = 0; b < raysPerPixel; b++) {
          // Stratified mode splits the pixel into a raysPerPixel by raysPerPixel grid and takes
          // one random sample per cell; with raysPerPixel 4 that is 16 rays in cells 0.25 wide.
          rx = Math.random() / raysPerPixel + currentX;
          ry = Math.random() / raysPerPixel + currentY;

          currentY += stepY;

          r = cam.generateRay(x + rx, y + ry);
          r = rayTree.trace(0, 1.0, r);
          if (c == null) {
            // The first sample seeds the sum through create; raysPerPixel must be at least 1,
            // otherwise c is still null when it is scaled.
            c = r.spectrum.create(r.spectrum);
          } else c.add(r.spectrum);
        }
        currentX += stepX;
      }
      c.scale(1.0 / (raysPerPixel * raysPerPixel));
    } else {
      for (int a = 0; a < raysPerPixel; a++) {
        rx = Math.random();
        ry = Math.random();
        r = cam.generateRay(x + rx, y + ry);
        r = rayTree.trace(0, 1.0, r);
        if (c == null) {
          c = r.spectrum.create(r.spectrum);
        } else c.add(r.spectrum);
      }
      c.scale(1.0 / raysPerPixel);
    }

    return tmo.mapToOutput(c);
  }
}
