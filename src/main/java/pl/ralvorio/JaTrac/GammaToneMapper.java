/*
 * Gamma correction: each RGB channel is clamped to 0..1 and raised to 1/gammaFactor, either
 * written back to the spectrum, scaled to 0..255 integers, or used before averaging channel
 * differences.
 */
package pl.ralvorio.JaTrac;

/**
 * Gamma correction tone mapper.
 */
class GammaToneMapper extends ToneMapper {
    double gammaFactor = 1.0;

    public void mapToOutput(double r, double g, double b, int rgb[]) {
        // exp(log(x)/g) is x to the power 1/g. With factor 2.2, 0.5 becomes about 0.73, or 186
        // after scaling and truncation. A clamped 0 gives log of negative infinity, which exp
        // turns into 0.
        rgb[0] = (int) (Math.exp(Math.log(Math.max(0.0, Math.min(1.0, r))) / gammaFactor) * 255.0);
        rgb[1] = (int) (Math.exp(Math.log(Math.max(0.0, Math.min(1.0, g))) / gammaFactor) * 255.0);
        rgb[2] = (int) (Math.exp(Math.log(Math.max(0.0, Math.min(1.0, b))) / gammaFactor) * 255.0);
    }

    public Spectrum mapToOutput(Spectrum in) {
        double[] rgb = in.getRGB(null);
        // The passed spectrum itself is overwritten and returned.
        in.setRGB(gammaOperator(rgb[0]), gammaOperator(rgb[1]), gammaOperator(rgb[2]));
        return in;
    }

    public void mapToOutput(Spectrum in, int[] rgb) {
        double[] dRgb = in.getRGB(null);
        mapToOutput(dRgb[0], dRgb[1], dRgb[2], rgb);
    }

    public double difference(Spectrum A, Spectrum B) {
        double[] rgbA = A.getRGB(null);
        double[] rgbB = B.getRGB(null);

        return (Math.abs(gammaOperator(rgbA[0]) - gammaOperator(rgbB[0])) +
                Math.abs(gammaOperator(rgbA[1]) - gammaOperator(rgbB[1])) +
                Math.abs(gammaOperator(rgbA[2]) - gammaOperator(rgbB[2]))) / 3;
    }

    private double gammaOperator(double xf) {
        return Math.exp(Math.log(Math.max(0.0, Math.min(1.0, xf))) / gammaFactor);
    }

    public String[] getParamArray() {
        return new String[]{
                "factor", "gammaFactor", ""
        };
    }
}
