/*
 * Whole-program checks: a small sphere-on-floor scene must render with a lit sphere and an empty
 * corner, running it writes output.png beside the scene file and prints intersection statistics,
 * and photon maps must find photons they store.
 */
package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class JaTracTest {
    static final String SCENE =
        "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/>"
        + "<Surface name='matte' diffuse='0.8'/>"
        + "<Camera origin='0,0,-10' target='0,0,0' up='0,1,0' angle='30' ratio='1'><Screen width='6' height='6'/></Camera>"
        + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,5,-10' spectrum='white' intensity='100'/>"
        + "<Sphere origin='0,0,0' radius='1.5'/>"
        + "<Rectangle p1='-1,-1.5,-1' p2='1,-1.5,-1' p3='1,-1.5,1' p4='-1,-1.5,1' infinite='true'/></Level></Scene>";

    @Test
    void rendersTheLitObjectAgainstTheEmptyBackground() throws Exception {
        Scene scene = Render.scene(SCENE);
        assertTrue(Render.grey(scene, 3, 2) > 30, "the sphere is lit");
        assertEquals(0, Render.grey(scene, 0, 0), "nothing is hit in the corner");
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void photonMapsFindEveryStoredPhotonAndAnEmptyMapAnswersNothing() {
        // Four photons one unit apart along x are stored and the tree optimized; a search of 0.1
        // around each must find that photon alone. An empty KDTree must return null when asked for
        // precalculated irradiance.
        HeapKDTree map = new HeapKDTree(4);
        for (int i = 0; i < 4; i++)
            map.store(new Photon(i, 0, 0));
        map.optimize();
        for (int i = 0; i < 4; i++)
            assertEquals(1, map.densityEstimate(new Point(i, 0, 0), null, 0.1, 5).found, "photon " + i);
        assertNull(new KDTree(10).getPrecalculatedIrradiance(new Point(0, 0, 0), new Vec(0, 1, 0)));
    }

    @Test
    void mainWritesOutputPngAndStatistics() throws Exception {
        // The scene is written to a file and run through Render.run; the output PNG in the same
        // directory must be 6 wide, and the dark corner and lit sphere must differ.
        File scene = Render.write("scene.xml", SCENE);
        String out = Render.run(scene.getParentFile(), scene);
        BufferedImage image = ImageIO.read(new File(scene.getParentFile(), "output.png"));
        assertEquals(6, image.getWidth());
        assertNotEquals(image.getRGB(0, 0), image.getRGB(3, 2));
        assertTrue(out.contains("sphere intersection tests: "), out);
    }
}
