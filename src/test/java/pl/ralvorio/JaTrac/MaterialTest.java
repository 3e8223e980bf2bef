package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class MaterialTest {
    /**
     * Shared opening; each test appends its camera and levels and closes the Scene element.
     */
    static final String HEAD = "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/>"
        + "<SpectrumRGB name='red' rgb='1,0,0'/><SpectrumRGB name='blue' rgb='0,0,1'/><Surface name='matte' diffuse='0.8'/>";

    /** An image whose pixels are red where left is true, else blue (stripes: black and white). */
    static String image(int size, boolean stripes) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, stripes ? (x % 2 == 0 ? 0 : 0xFFFFFF) : (x < size / 2 ? 0xFF0000 : 0x0000FF));
        // Each image gets its own temporary directory, so repeated calls never overwrite one
        // another.
        File file = new File(Files.createTempDirectory("jatrac").toFile(), "image.png");
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    /**
     * Spans x0..x1 and y -1.5..1.5 at z=0; unshaded, so the tests can expect exact 255 values from
     * the texture.
     */
    static String rectangle(String x0, String x1, String mapping) {
        return "<Rectangle p1='" + x0 + ",-1.5,0' p2='" + x1 + ",-1.5,0' p3='" + x1 + ",1.5,0' p4='" + x0 + ",1.5,0' mapping='"
            + mapping + "' unshaded='true'/>";
    }

    /**
     * Uses the same four corners as rectangle(), so the texture covers that rectangle exactly
     * once.
     */
    static String planar(String name, String surface, String x0, String x1) {
        return "<PlanarMapping name='" + name + "' surface='" + surface + "' p1='" + x0 + ",-1.5,0' p2='" + x1 + ",-1.5,0' p3='"
            + x1 + ",1.5,0' p4='" + x0 + ",1.5,0'/>";
    }

    @Test
    void colourMapsPaintTheirSurfacesThroughPlanarAndSphericalMappings() throws Exception {
        // A 30×10 screen at ratio 3; left to right the strips are checker, image, gradient,
        // random, then the sphere.
        Scene s = Render.scene(HEAD
            + "<CheckerColorMap name='checker' spectrum0='red' spectrum1='blue' repeatU='2' repeatV='2'/>"
            + "<ImageColorMap name='image' file='" + image(4, false) + "'/>"
            + "<GradientColorMap name='gradient' u0v0='red' u1v0='blue' u0v1='red' u1v1='blue'/><RandomColorMap name='random'/>"
            + "<Surface name='checker' diffuse='0.8' texture='checker'/><Surface name='image' diffuse='0.8' texture='image'/>"
            + "<Surface name='gradient' diffuse='0.8' texture='gradient'/><Surface name='random' diffuse='0.8' texture='random'/>"
            + "<Camera origin='0,0,-10' target='0,0,0' up='0,1,0' angle='60' ratio='3'><Screen width='30' height='10'/></Camera>"
            + "<Level>" + planar("pc", "checker", "-5.5", "-3.5") + planar("pi", "image", "-3.5", "-1.5")
            + planar("pg", "gradient", "-1.5", "1.5") + planar("pr", "random", "1.5", "3")
            + "<SphericalMapping name='ps' surface='checker' origin='4.4,0,0' pole='0,1,0' equator='1,0,0'/></Level>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,5,-8' spectrum='white' intensity='100'/>"
            + rectangle("-5.5", "-3.5", "pc") + rectangle("-3.5", "-1.5", "pi") + rectangle("-1.5", "1.5", "pg")
            + rectangle("1.5", "3", "pr") + "<Sphere origin='4.4,0,0' radius='1.3' mapping='ps' unshaded='true'/></Level></Scene>");
        int[] red = {255, 0, 0}, blue = {0, 0, 255};
        // A 2×2 checker over the strip gives red at top left, blue at top right, and the reverse
        // in the lower half.
        assertArrayEquals(red, Render.rgb(s, 1, 2), "checker");
        assertArrayEquals(blue, Render.rgb(s, 4, 2), "checker");
        assertArrayEquals(blue, Render.rgb(s, 1, 6), "checker");
        assertArrayEquals(red, Render.rgb(s, 4, 6), "checker");
        assertArrayEquals(red, Render.rgb(s, 7, 4), "image");
        assertArrayEquals(blue, Render.rgb(s, 10, 4), "image");
        assertTrue(Render.rgb(s, 11, 4)[0] > 200 && Render.rgb(s, 14, 4)[2] > 200, "gradient ends");
        assertTrue(Render.rgb(s, 12, 4)[0] > 60 && Render.rgb(s, 12, 4)[2] > 60, "gradient blend");
        Set colours = new HashSet();
        for (int y = 2; y < 8; y++)
            colours.add(Render.grey(s, 20, y) + 1000 * Render.rgb(s, 20, y)[0]);
        assertTrue(colours.size() > 3, "random colours " + colours);
        assertArrayEquals(red, Render.rgb(s, 26, 2), "spherical mapping");
        assertArrayEquals(blue, Render.rgb(s, 26, 6), "spherical mapping");
    }

    @Test
    void anImageThatCannotBeReadStopsTheLoad() throws Exception {
        // The directory exists but lost.png does not; the load must stop with ImageIO's exception,
        // not a null dereference later.
        File scene = Render.write("s.xml", HEAD + "<ImageColorMap name='lost' file='" + new File(image(4, false)).getParent()
            + "/lost.png'/></Scene>");
        String out = Render.run(scene.getParentFile(), scene);
        assertTrue(out.contains("IIOException") && !out.contains("NullPointerException"), out);
    }

    @Test
    void aBumpMapChangesTheShadingAcrossAFlatSurface() throws Exception {
        // Eight one-pixel columns alternating black and white, read as bumps of magnitude 0.005.
        Scene s = Render.scene(HEAD + "<ImageBumpMap name='bumps' file='" + image(8, true) + "' magnitude='0.005'/>"
            + "<Surface name='bumpy' diffuse='0.8' texture='bumps'/>"
            + "<Camera origin='0,0,-10' target='0,0,0' up='0,1,0' angle='40' ratio='2'><Screen width='16' height='8'/></Camera>"
            + "<Level><PlanarMapping name='pb' surface='bumpy' p1='-4,-2,0' p2='0,-2,0' p3='0,2,0' p4='-4,2,0'/></Level>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,0,-6' spectrum='white' intensity='30'/>"
            + "<Rectangle p1='-4,-2,0' p2='0,-2,0' p3='0,2,0' p4='-4,2,0' mapping='pb'/>"
            + "<Rectangle p1='0,-2,0' p2='4,-2,0' p3='4,2,0' p4='0,2,0'/></Level></Scene>");
        // Largest step between neighbouring pixels on row 3: x 0–7 is the bumpy left half, x 8–15
        // the plain right half.
        int bumpy = 0, plain = 0;
        for (int x = 0; x < 7; x++) {
            bumpy = Math.max(bumpy, Math.abs(Render.grey(s, x, 3) - Render.grey(s, x + 1, 3)));
            plain = Math.max(plain, Math.abs(Render.grey(s, x + 8, 3) - Render.grey(s, x + 9, 3)));
        }
        assertTrue(bumpy > 150 && plain < 60, bumpy + " " + plain);
    }

    @Test
    void registeringMapCountsPhotonsPerTexelShowsThemThroughItsGradientAndWritesThem() throws Exception {
        File counts = new File(Files.createTempDirectory("jatrac").toFile(), "counts.txt");
        Scene s = Render.scene(HEAD
            + "<ColorGradient name='heat'><ColorPoint point='0' spectrum='blue'/><ColorPoint point='1' spectrum='red'/></ColorGradient>"
            + "<RegisteringMap name='reg' width='4' height='4' file='" + counts + "' gradient='heat' lo='0' hi='4000'/>"
            + "<Surface name='registering' diffuse='0.8' shader='reg'/>"
            + "<Camera origin='0,10,0' target='0,0,0' up='0,0,1' angle='40' ratio='1'><Screen width='8' height='8'/></Camera>"
            + "<Level><PlanarMapping name='pregister' surface='registering' p1='-3,0,-3' p2='3,0,-3' p3='3,0,3' p4='-3,0,3'/>"
            + "<Mapping name='plainregister' surface='registering'/></Level>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,2,-1.5' spectrum='white' intensity='30'/>"
            + "<Rectangle p1='-3,0,-3' p2='3,0,-3' p3='3,0,3' p4='-3,0,3' mapping='pregister'/>"
            + "<Rectangle p1='-3,0,-2' p2='3,0,-2' p3='3,4,-2' p4='-3,4,-2'/>"
            + "<Sphere origin='3,0.3,3' radius='0.3' mapping='plainregister'/></Level></Scene>");
        // The third space-separated field of each non-empty line is summed as a photon count.
        double total = 0;
        for (String line : Files.readAllLines(counts.toPath()))
            if (!line.isEmpty()) total += Double.parseDouble(line.split(" ")[2]);
        assertTrue(total > 0);
        Set colours = new HashSet();
        // On a blue-to-red gradient green stays 0 and red plus blue stays 255, within 2 for
        // rounding.
        for (int y = 1; y < 6; y++) {
            int[] c = Render.rgb(s, 3, y);
            assertEquals(0, c[1]);
            assertEquals(255, c[0] + c[2], 2);
            colours.add(c[0]);
        }
        assertTrue(colours.size() > 1, "the counts differ across the floor");
    }
}
