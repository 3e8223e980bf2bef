package pl.ralvorio.JaTrac;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Counts hits per texel into data. Photon rays of generation 2 add one, and viewing rays display
 * the counts through the gradient.
 */
class RegisteringMap extends Shader {
    double[] data;
    int[] pixels;
    int width, height;
    String filename;
    double lowBound;
    double highBound;
    ColorGradient gradient;

    public RegisteringMap() {
    }

    public void apply(Parameters sp) {
        Surface s = sp.prim.getSurface();
        double x = sp.uv.x;
        double y = sp.uv.y;
        // The v axis is flipped so that uv.y = 1 is row 0. For example, width 4, height 2 and uv
        // (0.5, 0.75) give row 0 and column 2, so index 2; u = 1 and v = 0 stay in the last column
        // and row.
        int texel = Math.min((int) (x * width), width - 1) + Math.min((int) ((1 - y) * height), height - 1) * width;

        switch (sp.ray.type) {
            case Ray.PHOTON:
                if (sp.ray.generation == 2) {
                    data[texel] += 1.0;
                }
                break;
            case Ray.VIEWING:
                s.transmissionCoeff = 0;
                s.diffuseCoeff = 1;
                sp.prim.unshaded = true;

                double d = data[texel];
                d -= lowBound;

                if (d < 0) {
                    d = 0;
                }
                // Maps lowBound..highBound onto 0..1 and clamps it. For example, lo 2, hi 10 and
                // count 6 give 0.5.
                d /= (highBound - lowBound);
                d = Math.min(1, d);

                sp.primSpectrum = gradient.getValueAt(d);
                break;
            default:
                sp.prim.unshaded = false;
                break;
        }
    }

    public String[] getParamArray() {
        return new String[]{
        	"name", "name", "",
            "width", "width", "",
            "height", "height", "",
            "file", "filename", "",
            "gradient", "gradient", "",
            "lo", "lowBound", "",
            "hi", "highBound", ""
        };
    }

    public String[] getAttachArray() {
        return null;
    }

    /**
     * width and height must be set before this call, because they size data.
     */
    public Object initialize() {
        data = new double[width * height];
        return this;
    }

    /**
     * Writes "row col value" lines with a blank line after each row. Any exception is swallowed.
     */
    public void dumpInfo(Object param) {
        try {
            FileOutputStream fos = new FileOutputStream((String) param);
            PrintStream ps = new PrintStream(fos);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    ps.println(y + " " + x + " " + data[y * width + x]);
                }
                ps.println();
            }
            fos.close();
        } catch (Exception e) {
        }
    }
}
