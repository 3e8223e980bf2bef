/*
 * Passes spectra through unchanged and compares them with Spectrum's own difference, using no tone
 * curve.
 */
package pl.ralvorio.JaTrac;

/**
 * Useful for eg. immediate results.
 */
class DummyToneMapper extends ToneMapper {
    public Spectrum mapToOutput(Spectrum spectrum) {
        return spectrum;
    }

    public double difference(Spectrum A, Spectrum B) {
        return A.difference(B);
    }

    public String[] getParamArray() {
        return new String[]{
        };
    }
}
