/*
 * Geometry and shading tests: rendered scenes check how spheres, cylinders, rectangles, sphere
 * flakes and nested levels are lit, shadowed, reflected and refracted, with pixels read back
 * through Render.grey and Render.rgb. Direct intersection tests measure hit distances on an
 * extruded polygon and a cylinder built in code, and run-time tests search the loader's output for
 * its messages on unknown elements, names and attributes. Scenes come from the scene helper, which
 * takes the varying spectra, surfaces, camera, light and objects.
 */
package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Iterator;
import org.junit.jupiter.api.Test;

class GeometryTest {
    /**
     * Every scene gets a default white spectrum, a matte surface mapped at the top level, and one
     * white point light whose attributes, such as origin and intensity, the caller gives. The
     * camera string must close its start tag and supply the Screen.
     */
    static String scene(String spectra, String surfaces, String camera, String light, String objects) {
        return "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/>" + spectra
            + "<Surface name='matte' diffuse='0.8'/>" + surfaces + "<Camera " + camera + "</Camera>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight spectrum='white' " + light + "/>"
            + objects + "</Level></Scene>";
    }

    @Test
    void sphereCylinderAndRectangleAreLitOnTheSideFacingTheLight() throws Exception {
        // The light sits far to the left at x = -10, so on each shape the pixel on its left half
        // must be brighter by more than 200 than one on its right; with no floor here, the gaps
        // between the shapes stay black.
        Scene s = Render.scene(scene("", "",
            "origin='0,0,-10' target='0,0,0' up='0,1,0' angle='60' ratio='3'><Screen width='24' height='8'/>",
            "origin='-10,0,-6' intensity='150'",
            "<Sphere origin='-3.5,0,0' radius='1.2'/><Cylinder base='0,-1.2,0' top='0,1.2,0' radius='1'/>"
            + "<Rectangle p1='2.5,-1,0' p2='4.5,-1,0' p3='4.5,1,0' p4='2.5,1,0'/>"));
        assertTrue(Render.grey(s, 2, 3) > Render.grey(s, 6, 3) + 200, "sphere");
        assertTrue(Render.grey(s, 10, 3) > Render.grey(s, 13, 3) + 200, "cylinder");
        assertTrue(Render.grey(s, 18, 3) > 60, "rectangle");
        assertEquals(0, Render.grey(s, 8, 3) + Render.grey(s, 15, 3) + Render.grey(s, 22, 3), "background");
    }

    @Test
    void nestedLevelsPassTheirMappingDownAndTwistedRectanglesSplit() throws Exception {
        // The inner Level holds only the dim mapping: the left sphere takes the outer matte
        // mapping (0.8) and must be over twice as bright as the right one, which names dim (0.1).
        // The middle rectangle's corners are not coplanar (z goes 0, 0, 1, -1), so it must be
        // split into triangles that both show.
        Scene s = Render.scene(scene("", "<Surface name='dim' diffuse='0.1'/>",
            "origin='0,0,-10' target='0,0,0' up='0,1,0' angle='50' ratio='2'><Screen width='16' height='8'/>",
            "origin='0,5,-8' intensity='150'",
            "<Level><Level><Mapping name='dim' surface='dim'/></Level>"
            + "<Sphere origin='-3,0,0' radius='1'/><Sphere origin='3,0,0' radius='1' mapping='dim'/>"
            + "<Rectangle p1='-1.5,-1.5,0' p2='1.5,-1.5,0' p3='1.5,1.5,1' p4='-1.5,1.5,-1'/></Level>"
            + "<Rectangle p1='-0.1,-2,-0.1' p2='0.1,-2,-0.1' p3='0.1,-2,0.1' p4='-0.1,-2,0.1' infinite='true'/>"));
        assertTrue(Render.grey(s, 2, 3) > 2 * Render.grey(s, 13, 3), "the outer mapping reaches the inner sphere");
        assertTrue(Render.grey(s, 13, 3) > 0, "the own mapping wins");
        assertTrue(Triangle.count > 0);
        assertTrue(Render.grey(s, 6, 2) > 300 && Render.grey(s, 9, 5) > 300, "both triangles");
        assertTrue(Render.grey(s, 0, 7) > 0 && Render.grey(s, 15, 7) > 0, "the infinite plane beyond its corners");
    }

    @Test
    void sphereFlakeAddsDepthSpheresInsideItsCube() throws Exception {
        // A SphereFlake of depth 9 in the cube from -1 to 1 (origin -1,-1,-1, size 2) must add
        // exactly 9 spheres, each of radius 2/3, one third of the size, with every centre inside
        // the cube.
        Scene s = Render.scene(scene("<SpectrumRGB name='red' rgb='1,0,0'/>", "",
            "origin='0,0,-10' target='0,0,0' up='0,1,0' angle='30' ratio='1'><Screen width='4' height='4'/>",
            "origin='0,5,-8' intensity='150'",
            "<SphereFlake depth='9' origin='-1,-1,-1' size='2' spectrum='red' mapping='m'/>"
            + "<Rectangle p1='-1,-3,-1' p2='1,-3,-1' p3='1,-3,1' p4='-1,-3,1' infinite='true'/>"));
        int spheres = 0;
        for (Iterator i = s.iterator(); i.hasNext();) {
            Object p = i.next();
            if (!(p instanceof Sphere)) continue;
            Sphere sphere = (Sphere) p;
            spheres++;
            assertEquals(2 / 3.0, sphere.radius, 1e-9);
            assertTrue(Math.abs(sphere.center.x) <= 1 && Math.abs(sphere.center.y) <= 1 && Math.abs(sphere.center.z) <= 1);
        }
        assertEquals(9, spheres);
    }

    @Test
    void spectrumColoursCastShadowsFalseLeavesNoShadowAndUnshadedShowsThePlainColour() throws Exception {
        // The camera looks down at the three spheres and the floor from above and in front, with
        // the light straight overhead at y = 8, so each sphere's shadow falls right beneath it.
        Scene s = Render.scene(scene("<SpectrumRGB name='red' rgb='1,0.1,0.1'/><SpectrumRGB name='grey' rgb='0.5,0.5,0.5'/>", "",
            "origin='0,4,-9' target='0,-0.5,0' up='0,1,0' angle='50' ratio='2'><Screen width='20' height='10'/>",
            "origin='0,8,0' intensity='100'",
            "<Sphere origin='-2.5,0,0' radius='0.8' spectrum='red'/><Sphere origin='0,0,0' radius='0.8' castshadows='false'/>"
            + "<Sphere origin='2.5,0,0' radius='0.8' spectrum='grey' unshaded='true'/>"
            + "<Rectangle p1='-1,-1.5,-1' p2='1,-1.5,-1' p3='1,-1.5,1' p4='-1,-1.5,1' infinite='true'/>"));
        int[] red = Render.rgb(s, 4, 2);
        assertTrue(red[0] > 3 * red[1] && red[0] > 3 * red[2], "red sphere");
        assertTrue(Render.grey(s, 3, 6) < 60, "the red sphere's shadow");
        assertTrue(Render.grey(s, 9, 7) > 300, "no shadow under the sphere that casts none");
        // The unshaded grey sphere shows its plain 0.5 as 127 at two different pixels, however the
        // light falls on it.
        assertArrayEquals(new int[] {127, 127, 127}, Render.rgb(s, 15, 2));
        assertArrayEquals(new int[] {127, 127, 127}, Render.rgb(s, 15, 4));
    }

    @Test
    void aMirrorShowsSecondaryObjectsAndHidesUnreflectedOnes() throws Exception {
        // The mirror floor has no diffuse part, and a dark wall far behind at z = 30 gives
        // reflections something dim to show. The secondary sphere must stay unseen directly but
        // show in the mirror, and the sphere with reflected='false' the other way round: the
        // pixels under the left sphere must outweigh those under the right by more than double
        // plus 150.
        Scene s = Render.scene(scene("<SpectrumRGB name='dark' rgb='0.02,0.02,0.02'/>", "<Surface name='mirror' diffuse='0' reflected='0.9'/>",
            "origin='0,1.5,-10' target='0,-0.5,0' up='0,1,0' angle='40' ratio='2'><Screen width='16' height='8'/>",
            "origin='0,8,-6' intensity='100'",
            "<Level><Mapping name='mirror' surface='mirror'/></Level>"
            + "<Sphere origin='-2,0.3,0' radius='0.8' secondary='true'/><Sphere origin='2,0.3,0' radius='0.8' reflected='false'/>"
            + "<Rectangle p1='-1,-1,-1' p2='1,-1,-1' p3='1,-1,1' p4='-1,-1,1' infinite='true' mapping='mirror'/>"
            + "<Rectangle p1='-30,-3,30' p2='30,-3,30' p3='30,30,30' p4='-30,30,30' spectrum='dark'/>"));
        assertTrue(Render.grey(s, 4, 2) < 60, "the secondary sphere is not seen directly");
        assertTrue(Render.grey(s, 12, 1) > 300, "the unreflected sphere is");
        int secondary = Render.grey(s, 2, 7) + Render.grey(s, 3, 7) + Render.grey(s, 3, 6);
        int unreflected = Render.grey(s, 13, 7) + Render.grey(s, 12, 6) + Render.grey(s, 13, 6);
        assertTrue(secondary > 2 * unreflected + 150, secondary + " " + unreflected);
    }

    @Test
    void glassBendsWhatIsSeenThroughIt() throws Exception {
        // The wall behind the glass sphere is bright above y = 0 and dark below; seen through the
        // sphere the picture is turned upside down, so a pixel in the sphere's upper part must be
        // dark while the wall above it is bright.
        Scene s = Render.scene(scene("<SpectrumRGB name='dark' rgb='0.02,0.02,0.02'/>",
            "<Surface name='glass' diffuse='0' transmitted='0.95' refraction='1.5'/>",
            "origin='0,0,-10' target='0,0,0' up='0,1,0' angle='20' ratio='1'><Screen width='8' height='8'/>",
            "origin='0,0,-8' intensity='200'",
            "<Level><Mapping name='glass' surface='glass'/></Level><Sphere origin='0,0,0' radius='1.2' mapping='glass'/>"
            + "<Rectangle p1='-10,0,5' p2='10,0,5' p3='10,10,5' p4='-10,10,5'/>"
            + "<Rectangle p1='-10,-10,5' p2='10,-10,5' p3='10,0,5' p4='-10,0,5' spectrum='dark'/>"));
        assertTrue(Render.grey(s, 3, 0) > 500, "the bright upper wall");
        assertTrue(Render.grey(s, 3, 2) < 60, "turned upside down in the glass");
    }

    @Test
    void aGlassSphereGathersACausticWhereAnOpaqueOneCastsShadow() throws Exception {
        // The camera looks straight down; the light at (6,3,0) shines sideways past a glass sphere
        // at the origin and an opaque one at z = 3, so the caustic map must hold photons and the
        // glass sphere's shadow must be brighter than the opaque one's.
        Scene s = Render.scene(scene("", "<Surface name='glass' diffuse='0' transmitted='0.95' refraction='1.5'/>",
            "origin='-1,12,1.5' target='-1,-1,1.5' up='0,0,1' angle='40' ratio='1'><Screen width='10' height='10'/>",
            "origin='6,3,0' intensity='40'",
            "<Level><Mapping name='glass' surface='glass'/></Level>"
            + "<Sphere origin='0,0,0' radius='1' mapping='glass'/><Sphere origin='0,0,3' radius='1'/>"
            + "<Rectangle p1='-1,-1,-1' p2='1,-1,-1' p3='1,-1,1' p4='-1,-1,1' infinite='true'/>"));
        assertTrue(s.camera.rayTree.causticPhotonMap.getStored() > 0);
        assertTrue(Render.grey(s, 3, 3) < 30, "the opaque sphere's shadow");
        assertTrue(Render.grey(s, 4, 6) > 100, "the caustic in the glass sphere's shadow");
    }

    /**
     * Gives the primitive a fresh Mapping, asserts the ray hits it and returns the t of the first
     * intersection stored in the ray.
     */
    static double firstHit(Primitive p, Point origin, Vec direction) {
        p.setMapping(new Mapping());
        Ray ray = new Ray(origin, direction);
        assertTrue(p.intersect(ray) > 0, "hit");
        return ((Intersection) ray.intersections.first()).t;
    }

    @Test
    void anExtrudedPolygonIsHitOnItsCapsAndSidesAndACylinderMadeInCodeStandsOnItsBase() throws Exception {
        // A 2 by 2 square around the origin in the z = 0 plane, extruded by 1 under the identity
        // transform.
        Point[] square = {new Point(-1, -1, 0), new Point(1, -1, 0), new Point(1, 1, 0), new Point(-1, 1, 0)};
        ExtrudedPolygon prism = new ExtrudedPolygon(square, 1, new Mat4(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1));
        // The expected values place the caps at z = -0.5 and +0.5: the slanted ray from z = -5
        // covers 4.5 in z and sqrt(1.01) in length per unit of z; the ray along y from y = -5
        // meets the side y = -1 at t = 4.
        assertEquals(4.5 * Math.sqrt(1.01), firstHit(prism, new Point(0, 0, -5), new Vec(0.1, 0, 1)), 1e-9, "the cap, aslant");
        assertEquals(4, firstHit(prism, new Point(0.2, -5, 0), new Vec(0, 1, 0)), 1e-9, "a side, along y");
        // The ray at height 1.5 from z = -5 meets the cylinder's surface at z = -1, t = 4, while
        // the same ray at 2.5 misses, so the top lies between the two heights.
        Cylinder cylinder = new Cylinder(new Point(0, 0, 0), 1, 2);
        assertEquals(4, firstHit(cylinder, new Point(0, 1.5, -5), new Vec(0, 0, 1)), 1e-9);
        assertEquals(0, cylinder.intersect(new Ray(new Point(0, 2.5, -5), new Vec(0, 0, 1))), "above its top");
    }

    @Test
    void theLoaderStopsOnUnknownElementsAndNamesAndReportsUnknownAttributes() throws Exception {
        String head = "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/>";
        // Each bad scene is written and run through Render.run: an unknown element names the
        // missing class, an unknown spectrum name stops the run, and an unknown attribute is only
        // reported, since loading goes on to reach the Teapot after it.
        File bad = Render.write("s.xml", head + "<Teapot/></Scene>");
        assertTrue(Render.run(bad.getParentFile(), bad).contains("Class Teapot not found."));
        bad = Render.write("s.xml", head + "<Level><Sphere origin='0,0,0' radius='1' spectrum='nowhere'/></Level></Scene>");
        assertTrue(Render.run(bad.getParentFile(), bad).contains("nowhere not found. Exiting"));
        bad = Render.write("s.xml", head + "<Level><Sphere origin='0,0,0' colour='red'/></Level><Teapot/></Scene>");
        String out = Render.run(bad.getParentFile(), bad);
        assertTrue(out.contains("Trying to set non-existing attribute: colour") && out.contains("Class Teapot not found."), out);
    }
}
