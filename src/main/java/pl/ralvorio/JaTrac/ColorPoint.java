/*
 * One stop of a colour gradient: a position and its own copy of a spectrum found by name in the
 * spectrum index, ordered against other stops by position.
 */
package pl.ralvorio.JaTrac;

class ColorPoint implements XmlSettable, Comparable {
    Spectrum spectrum;
    double position = 1.0;

    public void setSpectrum(String specName) {
        spectrum = (Spectrum) ObjectIndex.find(specName, Spectrum.index);
        spectrum = spectrum.create(spectrum);
    }

    public String[] getParamArray() {
        return new String[]{
                "point", "position", "",
                "spectrum", "", "setSpectrum"
        };
    }

    public String[] getAttachArray() {
        return null;
    }

    public Object initialize() {
        return this;
    }

    public int compareTo(Object o) {
        ColorPoint cp = (ColorPoint) o;
        if (position < cp.position)
            return -1;
        else if (position > cp.position)
            return 1;
        else
            return 0;
    }
}
