/*
 * Colours a point in a checkerboard of two spectra, with repeatU and repeatV cells per unit of the
 * point's x and y, and rebuilds the chosen colour's RGB through the passed spectrum's create.
 */
package pl.ralvorio.JaTrac;

class CheckerColorMap extends Texture {
    Spectrum c0, c1;
    int repeatU, repeatV;

    public CheckerColorMap() {
    }

    public CheckerColorMap(Spectrum c0, Spectrum c1) {
        this.c0 = c0.create(c0);
        this.c1 = c1.create(c1);
    }

    public Spectrum updateSpectrum(Spectrum spec, Point p) {
        double rgb[];

        // With repeatU = 4, x = 0.3 gives floor(1.2) = 1; with y in cell 0 the XOR is odd, so c1
        // is picked. Each step to a neighbouring cell flips the parity.
        if (((((int) Math.floor(p.x * repeatU)) ^ ((int) Math.floor(p.y * repeatV))) & 0x1) == 0)
            rgb = c0.getRGB(null);
        else rgb = c1.getRGB(null);

        return spec.create(rgb[0], rgb[1], rgb[2]);
    }

    public String[] getParamArray() {
        return new String[]{
                "name", "name", "",
                "repeatU", "repeatU", "",
                "repeatV", "repeatV", "",
                "spectrum0", "c0", "",
                "spectrum1", "c1", ""
        };
    }

    public String[] getAttachArray() {
        return null;
    }

    public Object initialize() {
        return this;
    }

    public int getProperties() {
        return 2;
    }
}
