package pl.ralvorio.JaTrac;

/**
 * Adaptive anti-aliasing class.  Uses caching, so if raytracing doesn't begin
 * at top left corner of the screen, call <code>flushCache</code> to flush it.
 * Execution time: recursive, depends on actual number of rays.
 */
class AdaptiveAAPixelIntegrator extends PixelIntegrator implements XmlSettable {
  
  public String[] getParamArray() {
    return new String[] {
      "threshold", "AAThreshold", "" };
  }

  RayTree rayTree;
  Spectrum[][] lineCache;
  Spectrum[][] pixelCache;
  int AADepth;
  int pSize;
  int maxRays;
  double AAThreshold;
  boolean cacheActive = true;
  Camera cam;
  ToneMapper tmo;

  public AdaptiveAAPixelIntegrator() {
  }

  public AdaptiveAAPixelIntegrator(double AAThreshold) {
    this.AAThreshold = AAThreshold;
  }

  public void enableCache() {
    cacheActive = true;
  }
  
  public void disableCache() {
    cacheActive = false;
    flushCache();
  }
  
  public void flushCache() {
    for (int i = 0; i < lineCache.length; i++)
      for (int j = 0; j < maxRays; j++)
        lineCache[i][j] = null;
    for (int i = 0; i < maxRays; i++)
      for (int j = 0; j < maxRays; j++)
        pixelCache[i][j] = null;
  }

  public void initialize(Scene scene, Camera cam) {
    int width = cam.screen.getWidth(), height = cam.screen.getHeight();

    rayTree = cam.rayTree;
    tmo = cam.toneMapper;
    this.cam = cam;

    // Depth is the number of times the threshold can be multiplied by 4 before it reaches 1; for
    // example a threshold of 0.01 gives ceil(log4(100)) = 4, so pSize is 16 and the corner grid is
    // 17 by 17.
    AADepth = (int)Math.abs(Math.ceil(Math.log(1 / AAThreshold) / Math.log(4)));
    pSize = 1 << AADepth;
    maxRays = pSize + 1;
    System.out.println("AA max. subdivision depth: " + AADepth);
    // The count covers every grid corner plus one centre sample per finest cell; with maxRays 17
    // that is 289 + 256 = 545 rays.
    System.out.println("max rays per pixel: " + (maxRays * maxRays + (maxRays - 1) * (maxRays - 1)));

    lineCache = new Spectrum[width][maxRays];
    pixelCache = new Spectrum[maxRays][maxRays];
  }

  /**
   * Clears the top row of the carried column so that samples from the right edge of the previous
   * line are not reused at x = 0.
   */
  public void nextLine() {
    if (cacheActive)
      for (int j = 0; j < maxRays; j++)
        pixelCache[0][j] = null;
  }

  /**
   * Pixels must be computed left to right and top to bottom: the left column comes from the
   * previous pixel and the top row from lineCache[x], filled when the line above was traced.
   */
  public Spectrum computePixel(int x, int y) {
    Spectrum result;

    // initialize pixelCache from lineCache
    if (cacheActive)
      for (int j = 0; j < maxRays; j++)
        pixelCache[j][0] = lineCache[x][j];
    
    // trace and antialias
    result = antialiasPixel(AAThreshold, 0, 0, pSize, x + 0.5, y + 0.5, 0.5);

    // The bottom row is saved for the pixel below, and the right column becomes the left column of
    // the next pixel; the rest is cleared so that unrelated samples are never reused.
    if (cacheActive) {
      // update line cache
      for (int j = 0; j < maxRays; j++)
        lineCache[x][j] = pixelCache[j][maxRays - 1];
      // copy right line of pixel cache to left
      for (int j = 0; j < maxRays; j++)
        pixelCache[0][j] = pixelCache[maxRays - 1][j];
      // clear others
      for (int i = 1; i < maxRays; i++)
        for (int j = 0; j < maxRays; j++)
          pixelCache[i][j] = null;
    } else {
      // clear pixel cache
      for (int i = 0; i < maxRays; i++)
        for (int j = 0; j < maxRays; j++)
          pixelCache[i][j] = null;
    }
        
    return result;
  }

  /**
   * The threshold is multiplied by 4 at each level, so recursion stops once it reaches 1.0, and ix
   * + pSize always stays inside the cache.
   */
  private Spectrum antialiasPixel(double threshold, int ix, int iy, int pSize, double x, double y, double half) {
    Spectrum sTL, sTR, sBL, sBR, sM, s1, s2, s3, s4;

    if (pixelCache[ix][iy] == null)
      pixelCache[ix][iy] = tmo.mapToOutput(rayTree.trace(0, 1.0, cam.generateRay(x - half, y - half)).spectrum);

    if (pixelCache[ix + pSize][iy] == null)
      pixelCache[ix + pSize][iy] = tmo.mapToOutput(rayTree.trace(0, 1.0, cam.generateRay(x + half, y - half)).spectrum);

    if (pixelCache[ix + pSize][iy + pSize] == null)
      pixelCache[ix + pSize][iy + pSize] = tmo.mapToOutput(rayTree.trace(0, 1.0, cam.generateRay(x + half, y + half)).spectrum);

    if (pixelCache[ix][iy + pSize] == null)
      pixelCache[ix][iy + pSize] = tmo.mapToOutput(rayTree.trace(0, 1.0, cam.generateRay(x - half, y + half)).spectrum);
    
    // The centre sample is never taken from the cache and is always traced again, even when the
    // same point was stored by a coarser level.
    sM = tmo.mapToOutput(rayTree.trace(0, 1.0, cam.generateRay(x, y)).spectrum);

    // subdivision limit reached: average the corners with the center
    if (threshold >= 1.0) {
      s1 = sM.create(Spectrum.black);
      s1.add(pixelCache[ix][iy]);       // TL
      s1.add(pixelCache[ix + pSize][iy]); // TR
      s1.add(pixelCache[ix + pSize][iy + pSize]); // BR
      s1.add(pixelCache[ix][iy + pSize]); // BL
      s1.scale(0.25);
      s1.add(sM);
      s1.scale(0.5);
      return s1;
    }

    half /= 2.0;
    int subSize = pSize / 2;
    
    // This stores the centre as the shared corner of the four sub-squares, so recursive calls
    // reuse it instead of tracing it again.
    pixelCache[ix + subSize][iy + subSize] = sM;

    if (sM.difference(pixelCache[ix][iy]) > threshold)
      s1 = antialiasPixel(threshold * 4.0, ix, iy, subSize, x-half, y-half, half);
    else {
      s1 = sM.create(pixelCache[ix][iy]);
      s1.average(sM);
    }
        
    if (sM.difference(pixelCache[ix+pSize][iy]) > threshold)
      s2 = antialiasPixel(threshold * 4.0, ix + subSize, iy, subSize, x+half, y-half, half);
    else {
      s2 = sM.create(pixelCache[ix+pSize][iy]);
      s2.average(sM);
    }

    if (sM.difference(pixelCache[ix+pSize][iy + pSize]) > threshold)
      s3 = antialiasPixel(threshold * 4.0, ix + subSize, iy + subSize, subSize, x+half, y+half, half);
    else {
      s3 = sM.create(pixelCache[ix + pSize][iy + pSize]);
      s3.average(sM);
    }

    if (sM.difference(pixelCache[ix][iy+pSize]) > threshold)
      s4 = antialiasPixel(threshold * 4.0, ix, iy + subSize, subSize, x-half, y+half, half);
    else {
      s4 = sM.create(pixelCache[ix][iy+pSize]);
      s4.average(sM);
    }

    s1.add(s2);
    s1.add(s3);
    s1.add(s4);
    s1.scale(1.0 / 4.0);
    
    return s1;
  }

}
