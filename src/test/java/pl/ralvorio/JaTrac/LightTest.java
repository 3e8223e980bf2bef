/*
 * Tests for each light kind alone, using the shared floor-and-sphere scene and one assertion: the
 * floor under the light takes the warm colour and the sphere's shadow is much darker. Further
 * tests check that a visible area light shows as white, a spherical light emits only outward, a
 * spot light lights only inside its cone, and intensity scales each light once.
 */
package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import org.junit.jupiter.api.Test;

/**
 * Each light alone over a floor, seen from above: the floor under the light is lit in the light's
 * colour, and a sphere beside it casts a shadow.
 */
class LightTest {
    /**
     * Warm light whose red, green and blue fall from 1 to 0.6 to 0.3, so lit pixels keep that
     * order.
     */
    static final String WARM = "spectrum='warm' intensity='8' ";

    static String scene(String light) {
        // The camera looks straight down from y = 12 with up along z; the sphere sits at (2,1,0)
        // beside the lights, which are placed at y = 3 above the origin, on an infinite floor at y
        // = 0.
        return "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/><SpectrumRGB name='warm' rgb='1,0.6,0.3'/>"
            + "<Surface name='matte' diffuse='0.8'/>"
            + "<Camera origin='0,12,0' target='0,0,0' up='0,0,1' angle='40' ratio='1'><Screen width='8' height='8'/></Camera>"
            + "<Level><Mapping name='m' surface='matte'/>" + light + "<Sphere origin='2,1,0' radius='0.8'/>"
            + "<Rectangle p1='-1,0,-1' p2='1,0,-1' p3='1,0,1' p4='-1,0,1' infinite='true'/></Level></Scene>";
    }

    static void assertLitInItsColourWithAShadow(Scene s) {
        // Scene.lights is static, so exactly one entry means the scene registered its light once.
        // The floor at (2,4) must show red over green over blue above 10, and the shadow pixel
        // must be under a tenth as bright.
        assertEquals(1, Scene.lights.size());
        int[] lit = Render.rgb(s, 2, 4);
        assertTrue(lit[0] > lit[1] && lit[1] > lit[2] && lit[2] > 10, lit[0] + " " + lit[1] + " " + lit[2]);
        assertTrue(Render.grey(s, 6, 3) < Render.grey(s, 2, 4) / 10, "the sphere's shadow");
    }

    @Test
    void pointLight() throws Exception {
        assertLitInItsColourWithAShadow(Render.scene(scene("<PointLight origin='0,3,0' " + WARM + "/>")));
    }

    @Test
    void hiddenAreaLight() throws Exception {
        assertLitInItsColourWithAShadow(Render.scene(scene(
            "<AreaLight p1='-0.5,3,-0.5' p2='0.5,3,-0.5' p3='0.5,3,0.5' p4='-0.5,3,0.5' surface='matte' visible='false' " + WARM + "/>")));
    }

    @Test
    void visibleAreaLightIsSeen() throws Exception {
        Scene s = Render.scene(scene(
            "<AreaLight p1='-0.5,3,-0.5' p2='0.5,3,-0.5' p3='0.5,3,0.5' p4='-0.5,3,0.5' surface='matte' " + WARM + "/>"));
        assertLitInItsColourWithAShadow(s);
        assertArrayEquals(new int[] {255, 255, 255}, Render.rgb(s, 3, 3));
    }

    @Test
    void anAreaLightCastsAShadowWithTheDefaultTester() throws Exception {
        // No grid element is given, so the scene must fall back to the plain tester; the floor
        // under the sphere must be under half as bright as the floor beside it.
        Scene s = Render.scene("<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/><Surface name='matte' diffuse='0.8'/>"
            + "<Camera origin='0,2,-6' target='0,0,0' up='0,1,0' angle='60' ratio='1'><Screen width='16' height='16'/></Camera>"
            + "<AreaLight p1='-1,3,-1' p2='1,3,-1' p3='1,3,1' p4='-1,3,1' spectrum='white' surface='matte' intensity='20'/>"
            + "<Level><Mapping name='m' surface='matte'/><Sphere origin='0,0,0' radius='0.8'/>"
            + "<Rectangle p1='-6,-1,-6' p2='6,-1,-6' p3='6,-1,6' p4='-6,-1,6'/></Level></Scene>");
        assertTrue(s.iTester instanceof PlainIntersectionTester);
        assertTrue(Render.grey(s, 7, 10) < Render.grey(s, 2, 10) / 2, "the floor under the sphere");
    }

    @Test
    void hiddenSphericalLight() throws Exception {
        assertLitInItsColourWithAShadow(Render.scene(scene(
            "<SphericalLight origin='0,3,0' radius='0.3' surface='matte' visible='false' " + WARM + "/>")));
    }

    @Test
    void visibleSphericalLight() throws Exception {
        assertLitInItsColourWithAShadow(Render.scene(scene(
            "<SphericalLight origin='0,3,0' radius='0.3' surface='matte' " + WARM + "/>")));
    }

    @Test
    void aSphericalLightEmitsEveryPhotonOutward() throws Exception {
        new Loader();
        Scene s = Loader.load(Render.write("s.xml", scene("<SphericalLight origin='0,3,0' radius='0.3' surface='matte' " + WARM + "/>"))
            .getAbsolutePath());
        SphericalLight light = (SphericalLight) Scene.lights.get(0);
        int[] inward = new int[1];
        PhotonShooter shooter = new PhotonShooter(new RayTree(s, 4), 10) {
            public void tracePhoton(Ray ray, Spectrum energy, Halton h) {
                if (ray.dot(new Vec(ray.origin, light.origin)) < 0) inward[0]++;
            }
        };
        for (int i = 0; i < 1000; i++)
            light.emitPhoton(shooter, null);
        assertEquals(0, inward[0]);
    }

    @Test
    void lineLight() throws Exception {
        assertLitInItsColourWithAShadow(Render.scene(scene(
            "<LineLight p1='-0.5,3,0' p2='0.5,3,0' spectrum='warm' intensity='0.4'/>")));
    }

    @Test
    void spotLightLightsOnlyInsideItsCone() throws Exception {
        new Loader();
        Scene s = Loader.load(Render.write("s.xml", scene("")).getAbsolutePath());
        // as Pro100Plugin builds one for a light shape
        s.add(new SpotLight(new Point(0, 3, 0), new Point(0, 2, 0), 45.0, 5.0, new SpectrumRGB(1.0, 0.6, 0.3).scale(8)));
        // The light is added after loading, so surfaces are preprocessed again and the camera
        // renders by hand before pixels are read. The 45-degree cone from (0,3,0) straight down
        // meets the floor in a disc of radius 3, fading from 40 degrees outward, and the view's
        // corner must stay dark.
        s.preprocessSurfaces();
        s.camera.render(s);
        assertLitInItsColourWithAShadow(s);
        assertTrue(Render.grey(s, 0, 0) < 10, "outside the cone");
    }

    @Test
    void intensityScalesEveryLightOnceAndEachIsRegisteredOnce() throws Exception {
        new Loader();
        String twice = "spectrum='white' intensity='2' ";
        // Four lights with intensity 2 and a sphere whose mapping is named late: exactly four
        // entries in Scene.lights, and the sphere must find the mapping named late.
        Scene scene = Loader.load(Render.write("s.xml", "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/>"
            + "<Surface name='matte' diffuse='0.8'/><Level>"
            + "<PointLight origin='0,3,0' " + twice + "/><LineLight p1='0,3,0' p2='1,3,0' " + twice + "/>"
            + "<AreaLight p1='0,3,0' p2='1,3,0' p3='1,3,1' p4='0,3,1' surface='matte' " + twice + "/>"
            + "<SphericalLight origin='0,3,0' radius='1' surface='matte' " + twice + "/>"
            + "<Mapping name='late' surface='matte'/><Sphere origin='0,0,0' radius='1' mapping='late'/></Level></Scene>").getAbsolutePath());
        assertEquals(4, Scene.lights.size());
        boolean late = false;
        for (Iterator i = scene.iterator(); i.hasNext();) {
            Mapping m = ((Primitive) i.next()).getMapping();
            late |= m != null && "late".equals(m.getName());
        }
        assertTrue(late, "a mapping named after the lights' own unnamed mappings is found");
        // The point, line and area lights each keep energy 2 after scaling once.
        for (int i = 0; i < 3; i++)
            assertEquals(2.0, ((Light) Scene.lights.get(i)).getSpectrum().getEnergy(), 1e-9);
        // The spherical light of radius 1 ends with 2 times 8 over 4 pi, about 1.27, and not 2.
        assertEquals(2.0 * 8 / (4 * Math.PI), ((Light) Scene.lights.get(3)).getSpectrum().getEnergy(), 1e-9);
    }
}
