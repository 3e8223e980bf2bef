package pl.ralvorio.JaTrac;

import java.util.Iterator;

/**
 * Representacja kamery, nazwałbym to źle zaprojektowana czy też z przetrzymaniem 'leftovers'.
 */
class Camera implements XmlSettable {
    protected Point origin;
    Point target;
    Vec direction;
    Vec up;
    Vec right;
    double twist, angleX, angleY, aspect /*The width/height ratio*/;
    int recursionDepth = 4;

    /**
     * Table of Pixel objects that constitute an image.
     */
    Screen screen;

    /**
     * The (world coordinates) position of the respective corners of the image plane.
     */
    Point imagePlaneUL, imagePlaneUR, imagePlaneLL;

    /**
     * The screen width in world coordinates
     */
    private double imagePlaneWidth;

    /**
     * The screen height in world coordinates
     */
    private double imagePlaneHeight;

    /**
     * Another notch - the width (vector) of a pixel (along the x-axis) in world coordinates
     */
    private Vec imagePlaneRight;

    /**
     * Another notch - the height (vector) of the pixel (along y-axis) in world coordinates
     */
    private Vec imagePlaneUp;

    /**
     * A RayTree needed by recursive ray tracing.
     */
    RayTree rayTree;

    String name = "unnamed";

    Spectrum ambientSpectrum, mediumSpectrum;

    PixelIntegrator pixelIntegrator;
    ToneMapper toneMapper;

    int width, height;
    int startX, startY;

    public Camera() { }

    /**
     * Pierwszy konstruktor kamery: origin, target, up, angle, aspect.
     */

    public Camera(Point orig, Point tgt, Vec up, double angle, double ratio) {
        origin = new Point(orig);
        target = new Point(tgt);
        this.up = new Vec(up);
        aspect = ratio;
        angleX = angle;
        this.initialize();
    }

    /**
     * Builds the camera from three corners of the image plane.
     */

    public Camera(Point origin, Point corners[], double twist) {
        this.origin = new Point(origin);
        imagePlaneUL = new Point(corners[0]);
        imagePlaneUR = new Point(corners[1]);
        imagePlaneLL = new Point(corners[2]);
        this.initialize();
    }

    /**
     * If all three image-plane corners are set they take precedence; otherwise the plane is
     * derived from target, up, angleX and aspect, which must then be non-null.
     */
    public Object initialize() {
        if (imagePlaneUL == null || imagePlaneUR == null || imagePlaneLL == null) {
            // The vertical angle is divided directly by the aspect ratio rather than through the
            // tangent, so angleX 60 with aspect 2 gives angleY 30.
            angleY = angleX / aspect;

            up.unit();

            direction = new Vec(target, origin);

            // The half-width of the plane at the target distance is distance times tan(angleX/2);
            // for example, a distance of 10 with angleX of 90 gives a width of 20.
            double tempX = direction.length() * Math.tan(angleX * Math.PI / 180.0 / 2.0);
            imagePlaneWidth = tempX * 2;

            double tempY = direction.length() * Math.tan(angleY * Math.PI / 180.0 / 2.0);
            imagePlaneHeight = tempY * 2;

            // Both extents need the unnormalised length, so direction is only normalised after
            // they are computed.
            direction.unit();
            right = up.cross(direction);
            right.unit();

            // The up vector is rebuilt from direction and right so the three axes are mutually
            // perpendicular even when the supplied up vector was not.
            up = direction.cross(right);
            up.unit();

            double offRight, offUp;
            offRight = -imagePlaneWidth / 2.0 * right.x;
            offUp = imagePlaneHeight / 2.0 * up.x;
            // The assignments inside this expression recompute offRight and offUp per axis; the
            // corner is stored in world coordinates, as the three given corners are.
            imagePlaneUL = new Point(target.x + offRight + offUp, target.y + (offRight = -imagePlaneWidth / 2.0 * right.y) + (offUp = imagePlaneHeight / 2.0 * up.y), target.z + (offRight = -imagePlaneWidth / 2.0 * right.z) + (offUp = imagePlaneHeight / 2.0 * up.z));
        } else {
            // In this branch right runs UL to UR and up runs LL to UL, and their lengths become
            // the plane extents before they are normalised.
            right = new Vec(imagePlaneUR, imagePlaneUL);

            up = new Vec(imagePlaneUL, imagePlaneLL);

            imagePlaneWidth = right.length();
            imagePlaneHeight = up.length();

            up.unit();
            right.unit();
        }
        return this;
    }

    public String[] getParamArray() {
        return new String[]{
                "origin", "origin", "",
                "imageplane00", "imagePlaneUL", "",
                "imageplane10", "imagePlaneUR", "",
                "imageplane01", "imagePlaneLL", "",
                "target", "target", "",
                "up", "up", "",
                "angle", "angleX", "",
                "recursion", "recursionDepth", "",
                "ratio", "aspect", "",
                "ambient", "ambientSpectrum", "",
                "medium", "mediumSpectrum", "",
                "name", "name", ""
        };
    }

    public String[] getAttachArray() {
        return new String[]{
                "Screen", "attachScreen", "",
                "PixelIntegrator", "attachPixelIntegrator", "",
                "ToneMapper", "attachToneMapper", ""
        };
    }

    public String toString() {
        return ParamHelper.dumpAttrs(this);
    }

    /**
     * Computes the per-pixel step vectors on the image plane from the screen size.
     */
    public void recalcParams() {
        // This needs an attached screen with a nonzero size; each step is one pixel's width or
        // height on the image plane.
        double stepX = imagePlaneWidth / screen.getWidth();
        double stepY = imagePlaneHeight / screen.getHeight();

        imagePlaneRight = new Vec(right);
        imagePlaneRight.scale(stepX);
        imagePlaneUp = new Vec(up);
        imagePlaneUp.scale(stepY);
    }

    public void attachPixelIntegrator(PixelIntegrator pixelGen) {
        pixelIntegrator = pixelGen;
    }

    public void attachToneMapper(ToneMapper toneMapper) {
        this.toneMapper = toneMapper;
    }

    /**
     * The order matters: the screen has to be initialised before the basis is computed, and
     * recalcParams divides by the screen size.
     */
    public void attachScreen(Screen screen) {
        this.screen = screen;
        this.screen.init();
        initialize();
        recalcParams();
    }

    /**
     * The direction runs from origin to UL plus xPos pixel steps to the right minus yPos steps
     * downward. Positions may be fractional for subpixel sampling.
     */
    public Ray generateRay(double xPos, double yPos) {
        Vec rayDir = new Vec(imagePlaneUL.x - origin.x + xPos * imagePlaneRight.x - yPos * imagePlaneUp.x, imagePlaneUL.y - origin.y + xPos * imagePlaneRight.y - yPos * imagePlaneUp.y, imagePlaneUL.z - origin.z + xPos * imagePlaneRight.z - yPos * imagePlaneUp.z);
        Ray ray = new Ray(origin, rayDir);
        ray.type = Ray.VIEWING;
        return ray;
    }

    public void emitImporton(ImportonShooter shooter, Halton seq) {
        //Generate new ray direction through some random image point.
        double xf = seq.get(2);
        double yf = seq.get(3);
        Ray r = generateRay(startX + xf * (width - startX), startY + yf * (height - startY));
        r.type = Ray.IMPORTON;

        shooter.traceImporton(r, new SpectrumPower(1.0), seq);
    }

    /**
     * Tu się dzieje najcięższa rzecz.
     */

    public void render(Scene world) {
        if (!screen.isBoxed()) {
            width = screen.getWidth();
            height = screen.getHeight();
            startX = 0;
            startY = 0;
        } else {
            // In the boxed case width and height hold end coordinates, not sizes, because the
            // loops below run from start up to them.
            width = screen.boxWidth + screen.boxX;
            height = screen.boxHeight + screen.boxY;
            startX = screen.boxX;
            startY = screen.boxY;
        }

        if (world.iTester == null) {
            world.iTester = new PlainIntersectionTester();
        }
        // The intersection tester, ray tree, tone mapper and integrator are created before any
        // pixel is computed, and defaults are filled in when none are attached.
        world.iTester.initialize(world, this);

        //Initialize ray tree.
        rayTree = new RayTree(world, recursionDepth);

        if (toneMapper == null) {
            toneMapper = new DummyToneMapper();
        }
        Pixel.setToneMapper(toneMapper);

        //Initialize pixel generator.
        if (pixelIntegrator == null) {
            pixelIntegrator = new PlainPixelIntegrator();
        }
        pixelIntegrator.initialize(world, this);

        /*Shoot photons into the scene*/
        int nbPhotons = 100000;
        // Photons are shot once, before either pass, and both passes reuse them.
        new PhotonShooter(rayTree, nbPhotons).shoot();

        int nbPasses = 2;

        // Start rendering
        for (int pass = 1; pass <= nbPasses; pass++) {
            System.out.println("\nPass " + pass + "/" + nbPasses);
            rayTree.passNumber = (byte) pass;

            for (int y = startY; y < height; y++) {
                System.out.print("\r" + "Processing line: " + (y + 1 - startY) + "/" + (height - startY));
                for (int x = startX; x < width; x++) {
                    Spectrum retSpec = pixelIntegrator.computePixel(x, y);
                    Pixel outPixel = new Pixel(retSpec);
                    // Each pass overwrites the pixels of the previous one, and pixels outside the
                    // box are left untouched.
                    screen.pixels[y][x] = outPixel;
                }
                pixelIntegrator.nextLine();
            }
            pixelIntegrator.flushCache();
        }

        // Each shader writes what it gathered to its file.
        for (Iterator i = Shader.index.iterator(); i.hasNext(); ) {
            Object shader = i.next();
            if (shader instanceof RegisteringMap)
                ((RegisteringMap) shader).dumpInfo(((RegisteringMap) shader).filename);
        }

        System.out.println();
    }
}
