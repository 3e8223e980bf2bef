package pl.ralvorio.JaTrac;

/**
 * Maps the spectrum a pixel gathered to the one that is displayed.
 */
abstract class ToneMapper implements XmlSettable {
    public abstract Spectrum mapToOutput(Spectrum spectrum);

    public abstract double difference(Spectrum A, Spectrum B);

    public String[] getAttachArray() {
        return null;
    }

    /**
     * A tone mapper needs no setup after its settings are applied.
     */
    public Object initialize() {
        return this;
    }
}
