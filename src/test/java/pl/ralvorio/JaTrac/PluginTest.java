/*
 * Tests that scene XML levels can pull geometry, materials and lights from external files through
 * the plugin elements: a plain-text geometry list, PLY meshes, RMT scenes, Pro100 room XML and
 * Integra file triples. Each test writes its inputs to temporary files and builds the scene from
 * HEAD plus camera(). It then loads and renders through Render.scene and checks pixel colours of
 * the tiny image, the static Scene.lights list and the primitives the scene iterates over.
 * printed() captures standard output for the tests that check what loading reports.
 */
package pl.ralvorio.JaTrac;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Iterator;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class PluginTest {
    /**
     * Opens a Scene with one default white spectrum and a matte surface but leaves it unclosed, so
     * each test appends a camera and levels and ends with </Scene>.
     */
    static final String HEAD = "<Scene><SpectrumRGB name='white' rgb='1,1,1' default='true'/><Surface name='matte' diffuse='0.8'/>";

    /**
     * The screen is always 8 pixels high and ratio is width / 8 in integer division, so the aspect
     * ratio matches the screen: width 8 gives 1 and width 16 gives 2.
     */
    static String camera(String from, int width) {
        return "<Camera origin='" + from + "' target='0,0,0' up='0,1,0' angle='40' ratio='" + width / 8
            + "'><Screen width='" + width + "' height='8'/></Camera>";
    }

    /** Renders the scene and returns what it printed. */
    static String printed(Scene[] scene, String xml) throws Exception {
        // Keeps the real stream so the finally block can put it back even when loading throws;
        // otherwise later output would go into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            // The scene leaves through the array because the return value is the captured text;
            // slot 0 is set only if rendering finishes.
            scene[0] = Render.scene(xml);
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void geomPluginBuildsQuadsLitByItsAreaLight() throws Exception {
        // Four records with a blank line after the second, which loading has to step over. The
        // third record, ending in l 0.8 20, must become the only light with energy 20. The last
        // quad is not flat, because one corner's y is -0.06, and must split into two triangles.
        File geom = Render.write("scene.txt", "s 0 0.1 0 0.02 d 0.8\nq -0.2 0 -0.2 0.2 0 -0.2 0.2 0 0.2 -0.2 0 0.2 d 0.8\n\n"
            + "q -0.02 0.12 -0.02 0.02 0.12 -0.02 0.02 0.12 0.02 -0.02 0.12 0.02 l 0.8 20\n"
            + "q -0.1 -0.08 -0.1 0.1 -0.08 -0.1 0.1 -0.06 0.1 -0.1 -0.08 0.1 d 0.5\n");
        Scene s = Render.scene(HEAD + camera("0,10,-8", 8) + "<Level><GeomPlugin filepath='" + geom + "' scale='1'/></Level></Scene>");
        assertEquals(1, Scene.lights.size());
        assertEquals(20.0, ((Light) Scene.lights.get(0)).getSpectrum().getEnergy(), 1e-9);
        // Pixel (3,3) looks straight down at the light's own quad, which must come out full white.
        assertArrayEquals(new int[] {255, 255, 255}, Render.rgb(s, 3, 3), "the light's quad");
        // The floor pixel must pass 150 and be more than twice as bright as the corner pixel
        // (0,7), which lies farther from the light.
        assertTrue(Render.grey(s, 1, 4) > 150 && Render.grey(s, 1, 4) > 2 * Render.grey(s, 0, 7), "the lit floor");
        int halves = 0;
        for (Iterator i = s.iterator(); i.hasNext();) {
            Object p = i.next();
            // Counts only triangles whose surface has diffuse 0.5 exactly, which is the material
            // of the twisted quad.
            if (p instanceof Triangle && ((Triangle) p).getSurface().diffuseCoeff == 0.5) halves++;
        }
        assertEquals(2, halves, "the twisted quad's two triangles keep its material");
    }

    @Test
    void plyPluginReadsASmoothedMeshWithItsSurface() throws Exception {
        // Six vertices and five faces: the first face lists four indices and the other four list
        // three, so one polygon and four triangles are expected.
        File ply = Render.write("tent.ply", "ply\nformat ascii 1.0\nelement vertex 6\nproperty float x\nproperty float y\n"
            + "property float z\nelement face 5\nproperty list uchar int vertex_indices\nend_header\n"
            + "-1 0 -1\n1 0 -1\n-1 0.3 0\n1 0.3 0\n-1 0 1\n1 0 1\n4 0 1 5 4\n3 0 1 3\n3 0 3 2\n3 2 3 5\n3 2 5 4\n");
        // A file with vertices and no face element; loading it must add no triangles.
        File points = Render.write("points.ply", "ply\nformat ascii 1.0\nelement vertex 1\nproperty float x\nproperty float y\n"
            + "property float z\nend_header\n0 0 0\n");
        // The tent level has no scale attribute, yet the asserts expect coordinates doubled before
        // the origin shift. The top y goes from 0.3 to 0.6, and the far z goes from 1 to 2 and
        // then to 2.5.
        Scene s = Render.scene(HEAD + "<Surface name='plastic' diffuse='0.5'/>" + camera("0,8,-6", 8)
            + "<Level><PlyPlugin filepath='" + points + "'/></Level>"
            + "<Level><PlyPlugin filepath='" + ply + "' origin='0,0,0.5' surface='plastic'/></Level>"
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,6,-2' spectrum='white' intensity='40'/>"
            + "<Rectangle p1='-1,-1,-1' p2='1,-1,-1' p3='1,-1,1' p4='-1,-1,1' infinite='true'/></Level></Scene>");
        int triangles = 0, polygons = 0;
        double top = 0, far = 0;
        for (Iterator i = s.iterator(); i.hasNext();) {
            Object p = i.next();
            if (p instanceof Polygon) polygons++;
            if (!(p instanceof Triangle)) continue;
            Triangle t = (Triangle) p;
            triangles++;
            assertSame(ObjectIndex.find("plastic", Surface.index), t.getSurface());
            // Smoothing shows as at least one vertex normal that points away from the face normal.
            assertTrue(t.n1.dot(t.normal) < 0.9999 || t.n2.dot(t.normal) < 0.9999 || t.n3.dot(t.normal) < 0.9999, "smoothed");
            top = Math.max(top, Math.max(t.x1.y, Math.max(t.x2.y, t.x3.y)));
            far = Math.max(far, Math.max(t.x1.z, Math.max(t.x2.z, t.x3.z)));
        }
        assertEquals(4, triangles);
        assertEquals(1, polygons, "the quad face");
        assertEquals(0.6, top, 1e-9, "doubled");
        assertEquals(2.5, far, 1e-9, "doubled and moved to the origin");
        assertTrue(Render.grey(s, 3, 4) > 300, "the lit tent");
    }

    @Test
    void rmtPluginReadsLightMaterialsAndTriangles() throws Exception {
        // A blank first line holding only spaces, a positioned light, two red triangles covering a
        // 60 by 60 floor, and a grey triangle standing on it.
        File rmt = Render.write("scene.rmt", "  \nlight position 0 14 0 100 100 100\n"
            + "material red light 0.8 0 0 1 0.1 0.1 30\ntriangle red -30 0 -30 30 0 -30 30 0 30\n"
            + "triangle red -30 0 -30 30 0 30 -30 0 30\nmaterial grey light 0.8 0 0 0.5 0.5 0.5\n"
            + "triangle grey -2 0 -2 2 0 -2 0 3 0\n");
        Scene s = Render.scene(HEAD + camera("0,8,-8", 8) + "<Level><RMTPlugin filepath='" + rmt + "'/></Level></Scene>");
        assertEquals(1, Scene.lights.size());
        assertTrue(Scene.lights.get(0) instanceof SphericalLight);
        int[] red = Render.rgb(s, 1, 5), grey = Render.rgb(s, 3, 5);
        // The red material's last two colour values are equal, so green and blue must match while
        // red dominates.
        assertTrue(red[0] > 100 && red[0] > 5 * red[1] && red[1] == red[2], "the red floor");
        assertTrue(grey[1] > 20 && grey[0] < 2 * grey[1], "the grey triangle");
    }

    @Test
    void pro100PluginExtrudesColouredAndTexturedShapesAndLightsItsLamp() throws Exception {
        // A solid green 4x4 texture. The materials name it, and texturepath points at this
        // directory with a trailing slash.
        BufferedImage green = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) green.setRGB(x, y, 0x00FF00);
        File dir = Files.createTempDirectory("jatrac").toFile();
        ImageIO.write(green, "png", new File(dir, "green.png"));
        // Filled per shape with colour channels and a texture file name; each material element
        // comes before the shape that uses it.
        String material = "<material><color><red>%s</red><green>%s</green><blue>%s</blue></color>"
            + "<transparency>0</transparency><filename>%s</filename></material>";
        String square = "<line>-0.8,-1</line><line>0.8,-1</line><line>0.8,1</line><line>-0.8,1</line>";
        File room = new File(dir, "room.xml");
        // The last matrix row carries the translation: the box moves to x -2.5 and the slab to x
        // 2.5. The box has a curve segment, and the slab's outline is under segments2. The shape
        // named LIGHT is rotated and lifted to y 4, z -3.
        Files.writeString(room.toPath(), "<room>" + String.format(material, 1, 0, 0, "default.bmp")
            + "<shape name='box' thickness='1'><matrix>1,0,0,0, 0,1,0,0, 0,0,1,0, -2.5,0,0,1</matrix>"
            + "<segments><line>-1,-1</line><line>1,-1</line><curve>1,1,0.6,1.6,-0.6,1.6</curve><line>-1,1</line></segments></shape>"
            + String.format(material, 1, 1, 1, "green.png")
            + "<shape name='panel' thickness='0.5'><matrix>1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1</matrix>"
            + "<segments>" + square + "</segments></shape>" + String.format(material, 0, 0, 1, "default.bmp")
            + "<shape name='slab' thickness='1'><matrix>1,0,0,0, 0,1,0,0, 0,0,1,0, 2.5,0,0,1</matrix>"
            + "<segments2>" + square + "</segments2></shape>" + String.format(material, 1, 1, 1, "green.png")
            + "<shape name='LIGHT' thickness='0.2'><matrix>1,0,0,0, 0,0,1,0, 0,-1,0,0, 0,4,-3,1</matrix>"
            + "<segments>" + square + "</segments></shape></room>");
        Scene[] s = new Scene[1];
        String out = printed(s, HEAD + camera("0,0,-10", 16)
            + "<Level><Mapping name='m' surface='matte'/><PointLight origin='0,3,-8' spectrum='white' intensity='60'/>"
            + "<Level><Pro100Plugin filepath='" + room + "' texturepath='" + dir + "/'/></Level>"
            + "<Rectangle p1='-1,-1.5,-1' p2='1,-1.5,-1' p3='1,-1.5,1' p4='-1,-1.5,1' infinite='true'/></Level></Scene>");
        // Loading prints how many elements it built; 37 is the count for these four shapes.
        assertTrue(out.contains("Elements created: 37"), out);
        // Index 0 is the PointLight declared earlier in the level, so the lamp's light comes
        // second.
        assertTrue(Scene.lights.get(1) instanceof SpotLight);
        // On the 16-pixel-wide screen, columns 2, 7 and 13 fall on the box, panel and slab, and
        // columns 5 and 11 fall in the gaps.
        int[] box = Render.rgb(s[0], 2, 3), panel = Render.rgb(s[0], 7, 3), slab = Render.rgb(s[0], 13, 3);
        assertTrue(box[0] > 150 && box[1] == 0 && box[2] == 0, "the red box, moved left");
        assertTrue(panel[1] > 150 && panel[0] == 0 && panel[2] == 0, "the green texture");
        assertTrue(slab[2] > 100 && slab[0] == 0 && slab[1] == 0, "the blue extruded polygon, moved right");
        assertEquals(0, Render.grey(s[0], 5, 3) + Render.grey(s[0], 11, 3), "space between them");
    }

    /**
     * Rendering runs in its own thread and fails the test after 120 seconds instead of hanging.
     */
    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void pro100LampAloneLightsTheFloorWithTheDefaultTester() throws Exception {
        File dir = Files.createTempDirectory("jatrac").toFile();
        // An all-black texture under a white colour, with the lamp the only light source.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "tex.png"));
        File room = new File(dir, "room.xml");
        Files.writeString(room.toPath(), "<project><material><color><red>1</red><green>1</green><blue>1</blue></color>"
            + "<filename>tex.png</filename></material><shape thickness='0.1' name='LIGHT'>"
            + "<matrix>1,0,0,0,0,0,1,0,0,-1,0,0,0,3,-0.5,1</matrix><segments><line>-0.2,-0.2</line>"
            + "<line>0.2,-0.2</line><line>0.2,0.2</line><line>-0.2,0.2</line></segments></shape></project>");
        Scene s = Render.scene(HEAD + camera("0,4,-8", 8) + "<Level><Mapping name='m' surface='matte'/>"
            + "<Pro100Plugin filepath='" + room + "' texturepath='" + dir + "/'/>"
            + "<Rectangle p1='-4,0,-4' p2='4,0,-4' p3='4,0,4' p4='-4,0,4'/></Level></Scene>");
        // The XML names no intersection tester, so the scene must fall back to
        // PlainIntersectionTester.
        assertTrue(s.iTester instanceof PlainIntersectionTester);
        assertTrue(Scene.lights.size() == 1 && Scene.lights.get(0) instanceof SpotLight);
        assertTrue(Render.grey(s, 4, 4) > 20, "the floor under the lamp");
    }

    @Test
    void integraPluginReadsItsThreeFilesToTheirEnd() throws Exception {
        // Camera and attribute files sit inside the atrium directory, while the shape file sits
        // beside it; filepath names the directory.
        File dir = Files.createTempDirectory("jatrac").toFile(), atrium = new File(dir, "atrium");
        atrium.mkdir();
        Files.writeString(new File(atrium, "atrium.cam").toPath(), "camera { position 0 1.5 -4 }\n");
        Files.writeString(new File(dir, "atrium.shp").toPath(), "polygon 3 0 0 0 1 0 0 0 1 0\n");
        Files.writeString(new File(atrium, "atrium.atr").toPath(), "material \"wall\" diffuse 0.7\n");
        String scene = HEAD + camera("0,4,-8", 8) + "<Level><Mapping name='m' surface='matte'/>"
            + "<PointLight origin='0,3,0' spectrum='white' intensity='30'/><IntegraPlugin filepath='" + atrium + "'/>"
            + "<Rectangle p1='-1,0,-1' p2='1,0,-1' p3='1,0,1' p4='-1,0,1' infinite='true'/></Level></Scene>";
        Scene[] s = new Scene[1];
        String out = printed(s, scene);
        // The three files must be parsed in this order.
        assertTrue(out.contains("Attempting parsing of camera file\nAttempting parsing of shape file\n"
            + "Attempting parsing of attribute file"), out);
        assertTrue(Render.grey(s[0], 4, 5) > 0);
        // With the attribute file gone, loading must report a FileNotFoundException on standard
        // error instead of throwing, since printed() would otherwise end the test.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            new File(atrium, "atrium.atr").delete();
            printed(s, scene);
        } finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().contains("java.io.FileNotFoundException"), bytes.toString());
    }
}
