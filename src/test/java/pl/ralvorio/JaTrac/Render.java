package pl.ralvorio.JaTrac;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: renders scene XML the way JaTrac.main does, or runs the program in its own JVM.
 */
class Render {
    static File write(String name, String text) throws IOException {
        // Each call gets a fresh temporary directory, so files of the same name never clash.
        File file = new File(Files.createTempDirectory("jatrac").toFile(), name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Loads, preprocesses and renders the scene; the scene's camera holds the image. */
    static Scene scene(String xml) throws IOException {
        new Loader();
        Scene scene = Loader.load(write("scene.xml", xml).getAbsolutePath());
        scene.preprocessSurfaces();
        scene.camera.render(scene);
        return scene;
    }

    static int[] rgb(Scene scene, int x, int y) {
        // Pixels are indexed row first, [y][x].
        int c = scene.camera.screen.pixels[y][x].getRGB();
        // Unpacks 0xRRGGBB; e.g. 0xFF8000 gives 255, 128, 0.
        return new int[] {c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF};
    }

    static int grey(Scene scene, int x, int y) {
        int[] c = rgb(scene, x, y);
        // The sum of the three channels, 0 to 765, not their average.
        return c[0] + c[1] + c[2];
    }

    /** Runs JaTrac.main on the scene in a fresh JVM in dir and returns what it printed. */
    static String run(File dir, File scene) throws Exception {
        // Runs the same java binary and classpath as the tests, with stderr merged so stack traces
        // show in the returned text.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "pl.ralvorio.JaTrac.JaTrac", scene.getAbsolutePath())
                .directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
