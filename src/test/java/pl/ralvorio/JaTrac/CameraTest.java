/*
 * Camera-level tests: each builds a scene document, renders it through Render.scene and checks
 * pixels read back with Render.rgb or Render.grey, or the files and console output a run leaves.
 * They cover how pixel integrators hand their result to tone mappers, the adaptive subdivision
 * threshold, a screen that renders only a box, the uniform grid measured against the plain
 * intersection tester, an image-plane camera without recursion, and the checks on colour
 * gradients. The scene helper and the WHITE and LOOK constants supply the parts most tests share.
 */
package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class CameraTest {
    /**
     * Wraps the given spectra, camera attributes with children, and objects into one scene with a
     * matte mapping, a point light above and in front, and an infinite floor rectangle at y = -3.
     * The camera string must close its own start tag and add children, since the helper writes
     * only "<Camera " before it and "</Camera>" after.
     */
    static String scene(String spectra, String camera, String objects) {
        return "<Scene>" + spectra + "<Surface name='matte' diffuse='0.8'/><Camera " + camera + "</Camera>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,5,-6' spectrum='white' intensity='30'/>" + objects
            + "<Rectangle p1='-1,-3,-1' p2='1,-3,-1' p3='1,-3,1' p4='-1,-3,1' infinite='true'/></Level></Scene>";
    }

    /**
     * The default white spectrum, and a camera ten units in front of the origin looking at it with
     * a 30-degree angle and a square ratio; LOOK leaves the start tag open so a test can add
     * attributes or close it.
     */
    static final String WHITE = "<SpectrumRGB name='white' rgb='1,1,1' default='true'/>";
    static final String LOOK = "origin='0,0,-10' target='0,0,0' up='0,1,0' angle='30' ratio='1'";

    @Test
    void monteCarloIntegratorGoesThroughTheGammaToneMapper() throws Exception {
        // The unshaded quarter-grey sphere fills the centre, so pixel (2,2) gathers 0.25 on every
        // channel; the gamma mapper with factor 2 takes the square root, 0.5, which the expected
        // value puts at 127.
        Scene s = Render.scene(scene(WHITE + "<SpectrumRGB name='quarter' rgb='0.25,0.25,0.25'/>",
            LOOK + "><Screen width='6' height='6'/><MonteCarloPixelIntegrator rays='2' stratified='true'/><GammaToneMapper factor='2'/>",
            "<Sphere origin='0,0,0' radius='2' spectrum='quarter' unshaded='true'/>"));
        assertArrayEquals(new int[] {127, 127, 127}, Render.rgb(s, 2, 2), "0.25 to the power 1/2");
    }

    @Test
    void spectrumPowerAsTheDefaultRendersGrey() throws Exception {
        // With SpectrumPower as the default spectrum, even the red sphere must come out with three
        // equal channels in every pixel, while the centre must still be lit above 20.
        Scene s = Render.scene(scene("<SpectrumPower name='white' rgb='1,1,1' default='true'/><SpectrumRGB name='red' rgb='1,0,0'/>",
            LOOK + "><Screen width='6' height='6'/><MonteCarloPixelIntegrator rays='2'/>", "<Sphere origin='0,0,0' radius='2' spectrum='red'/>"));
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++) {
                int[] c = Render.rgb(s, x, y);
                assertTrue(c[0] == c[1] && c[1] == c[2]);
            }
        assertTrue(Render.grey(s, 2, 2) > 20);
    }

    @Test
    void adaptiveIntegratorGoesThroughThePseudoColourToneMapper() throws Exception {
        // The gradient runs from blue at energy 0 to red at 1, so every pixel must have no green
        // and red plus blue near 255 (within 2); the empty corner is pure blue and a lit pixel of
        // the sphere leans toward red.
        Scene s = Render.scene(scene(WHITE + "<SpectrumRGB name='red' rgb='1,0,0'/><SpectrumRGB name='blue' rgb='0,0,1'/>"
            + "<ColorGradient name='energy'><ColorPoint point='0' spectrum='blue'/><ColorPoint point='1' spectrum='red'/></ColorGradient>",
            LOOK + "><Screen width='6' height='6'/><AdaptiveAAPixelIntegrator threshold='0.1'/>"
            + "<PseudoColorToneMapper gradient='energy' lo='0' hi='1'/>", "<Sphere origin='0,0,0' radius='2'/>"));
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++) {
                int[] c = Render.rgb(s, x, y);
                assertEquals(0, c[1]);
                assertEquals(255, c[0] + c[2], 2);
            }
        assertArrayEquals(new int[] {0, 0, 255}, Render.rgb(s, 0, 0), "no energy");
        assertTrue(Render.rgb(s, 2, 1)[0] > 60, "the lit sphere");
    }

    @Test
    void anAdaptiveThresholdOfAPowerOfFourStopsAtTheFinestCell() throws Exception {
        // 0.25 and 0.3 both subdivide once and then stop: unshaded objects make the two images equal
        String xml = "<Scene>" + WHITE + "<SpectrumRGB name='grey' rgb='0.5,0.5,0.5'/><Camera " + LOOK + "><Screen width='6' height='6'/>"
            + "<AdaptiveAAPixelIntegrator threshold='%s'/></Camera><Level><PointLight origin='0,5,-6' spectrum='white' intensity='30'/>"
            + "<Sphere origin='0,0,0' radius='2' unshaded='true'/>"
            + "<Rectangle p1='-1,-3,-1' p2='1,-3,-1' p3='1,-3,1' p4='-1,-3,1' infinite='true' unshaded='true' spectrum='grey'/>"
            + "</Level></Scene>";
        // The render at threshold 0.25 is stored pixel by pixel and compared with the render at
        // 0.3, naming the failing pixel as x,y.
        Scene quarter = Render.scene(String.format(xml, "0.25"));
        int[][] image = new int[6][6];
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++) image[y][x] = Render.grey(quarter, x, y);
        Scene other = Render.scene(String.format(xml, "0.3"));
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 6; x++) assertEquals(Render.grey(other, x, y), image[y][x], x + "," + y);
    }

    @Test
    void aBoxedScreenRendersOnlyItsBoxWithMediumAmbientAndTBuffer() throws Exception {
        // A temporary directory holds the t-buffer the plain integrator writes and the PNG saved
        // from the screen.
        File dir = Files.createTempDirectory("jatrac").toFile();
        File tBuffer = new File(dir, "t.xml"), png = new File(dir, "output.png");
        Scene s = Render.scene(scene(WHITE + "<SpectrumRGB name='green' rgb='0,1,0'/><SpectrumRGB name='half' rgb='0.5,0.5,0.5'/>",
            LOOK + " medium='green' ambient='half'><Screen width='8' height='8' boxx='2' boxy='1' boxwidth='4' boxheight='5'/>"
            + "<PlainPixelIntegrator tbuffer='" + tBuffer + "'/>", "<Sphere origin='0,0,6' radius='1.5'/>"));
        s.camera.screen.saveToFile(png.getPath(), "png");
        BufferedImage image = ImageIO.read(png);
        // The saved image covers only the 4 by 5 box, while pixel coordinates stay those of the
        // full 8 by 8 screen, so (0,0) lies outside the box and holds no pixel at all.
        assertEquals(4, image.getWidth());
        assertEquals(5, image.getHeight());
        assertNull(s.camera.screen.pixels[0][0], "outside the box");
        assertArrayEquals(new int[] {0, 255, 0}, Render.rgb(s, 2, 1), "the medium where nothing is hit");
        assertTrue(Render.rgb(s, 3, 3)[0] >= 100, "ambient light on the unlit side");
        String t = Files.readString(tBuffer.toPath());
        // Where the ray meets nothing the t-buffer records Infinity; at (3,3) the ray reaches the
        // sphere, whose near side at z = 4.5 lies 14.5 units from the camera along the axis, so t
        // starts with 14. Column 1 is left of the box, which starts at x = 2, and has no entry.
        assertTrue(t.contains("<pixel x=\"2\" y=\"1\" t=\"Infinity\" />"), t);
        assertTrue(t.contains("<pixel x=\"3\" y=\"3\" t=\"14."), t);
        assertFalse(t.contains("x=\"1\""), t);
    }

    @Test
    void uniformGridWithSubGridsHitsWhatThePlainTesterHits() throws Exception {
        Scene s = Render.scene("<Scene>" + WHITE + "<Surface name='matte' diffuse='0.8'/>"
            + "<Camera " + LOOK + "><Screen width='8' height='8'/></Camera>"
            + "<UniformGrid width='2' height='2' depth='2' levels='2'/>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,5,-6' spectrum='white' intensity='30'/>"
            + "<SphereFlake depth='80' origin='-2,-2,-2' size='4'/>"
            + "<Rectangle p1='-3,-3,-3' p2='3,-3,-3' p3='3,-3,3' p4='-3,-3,3'/></Level></Scene>");
        // The UniformGrid element makes a grid the scene's intersection tester; with levels = 2
        // and a SphereFlake of depth 80 crowding it, the test requires at least one voxel to hold
        // a nested grid.
        UniformGrid grid = (UniformGrid) s.iTester;
        boolean nested = false;
        for (Voxel[][] plane : grid.voxelGrid)
            for (Voxel[] row : plane)
                for (Voxel v : row)
                    nested |= v != null && v.grid != null;
        assertTrue(nested, "crowded voxels hold sub-grids");
        PlainIntersectionTester plain = new PlainIntersectionTester();
        plain.initialize(s, s.camera);
        int hits = 0;
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++) {
                // Two separate rays are made for each pixel centre because intersectRay records
                // hits in the ray itself; both testers must return the same value and, where
                // anything is hit, the same first primitive, and more than 20 of the 64 pixels
                // must hit.
                Ray a = s.camera.generateRay(x + 0.5, y + 0.5), b = s.camera.generateRay(x + 0.5, y + 0.5);
                assertEquals(plain.intersectRay(a), grid.intersectRay(b));
                if (a.intersections.isEmpty()) continue;
                hits++;
                assertSame(((Intersection) a.intersections.first()).primitive, ((Intersection) b.intersections.first()).primitive);
            }
        assertTrue(hits > 20);
        assertTrue(Render.grey(s, 4, 4) > 0);
    }

    @Test
    void anImagePlaneCameraWithNoRecursionShowsNoReflection() throws Exception {
        // The camera is set by three corners of an image plane at z = 0 instead of a target; with
        // recursion 0 the chrome sphere on the left, which has no diffuse part, must show black
        // while the matte sphere on the right is lit.
        Scene s = Render.scene(scene(WHITE + "<Surface name='chrome' diffuse='0' reflected='0.9'/>",
            "origin='0,0,-10' imageplane00='-4,2,0' imageplane10='4,2,0' imageplane01='-4,-2,0' recursion='0'>"
            + "<Screen width='8' height='4'/>",
            "<Level><Mapping name='chrome' surface='chrome'/></Level><Sphere origin='-2,0,0' radius='1.5' mapping='chrome'/>"
            + "<Sphere origin='2,0,0' radius='1.5'/>"));
        assertTrue(Render.grey(s, 5, 1) > 300, "the matte sphere");
        assertEquals(0, Render.grey(s, 1, 2) + Render.grey(s, 2, 2), "the mirror reflects nothing");
    }

    @Test
    void aColorGradientNeedsTwoPointsFromZeroToOne() throws Exception {
        String head = WHITE + "<SpectrumRGB name='red' rgb='1,0,0'/><ColorGradient name='g'><ColorPoint point='0' spectrum='red'/>";
        // The loader is run through Render.run on a written file and its output searched: a
        // gradient with a single ColorPoint aborts for having too few, and one whose last point is
        // 0.5 aborts because the end points must be 0 and 1.
        File bad = Render.write("s.xml", "<Scene>" + head + "</ColorGradient></Scene>");
        assertTrue(Render.run(bad.getParentFile(), bad).contains("Not enough ColorPoint elements in ColorGradient. Aborting."));
        bad = Render.write("s.xml", "<Scene>" + head + "<ColorPoint point='0.5' spectrum='red'/></ColorGradient></Scene>");
        assertTrue(Render.run(bad.getParentFile(), bad).contains("have to be equal 0.0 and 1.0 respectively. Aborting."));
    }
}
