package pl.ralvorio.JaTrac;

/**
 * Basic spectrum class for grayscale rendering.
 */
final class SpectrumPower extends Spectrum implements XmlSettable, Indexable {

    /**
     * Single grayscale channel standing in for red, green and blue, so every RGB input is reduced
     * to its mean and every RGB output repeats it.
     */
    protected double p;

    public SpectrumPower() {
        p = 0.0;
    }

    /**
     * Constructor setting RGB automatically. The grayscale value is the average of the three values.
     *
     * @param r Value for red.
     * @param g Value for green.
     * @param b Value of blue.
     */
    public SpectrumPower(double r, double g, double b) {
        setRGB(r, g, b);
    }

    /**
     * Constructor setting RGB automatically. Values determined by hex equivalent of the colors, with a
     * maximum value of 255.
     *
     * @param r Value for red.
     * @param g Value for green.
     * @param b Value of blue.
     */
    public SpectrumPower(int r, int g, int b) {
        setRGB(r, g, b);
    }

    /**
     * Constructor setting RGB automatically.
     *
     * @param rgb Array containing the red, green and blue values, each with a maximum value of 255.
     */
    public SpectrumPower(int[] rgb) {
        setRGB(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Constructor setting to grayscale. 
     *
     * @param p The grayscale value.
     */
    public SpectrumPower(double p) {
        setRGB(p, p, p);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies primitive fields; the explicit copy of p keeps the value
        // whatever the superclass clone does.
        Object o = super.clone();
        ((SpectrumPower)o).p = p;
        return o;
    }

    //from interface XmlSettable

    /**
     * Retrieves the parameter array to enable assignment of values from XML files. Parameters include:
     * <ul>
     *   <li><code>"rgb"</code>: sets red, green, and blue properties. Specfied as a string in the
     *     format "red green blue", each value ranged [0,1].</li>
     *   <li><code>"setRGB"</code>: method used with parameter "rgb"</li>
     *   <li><code>"name"</code>: sets the name of the Spectrum.</li>
     *   <li><code>"setName"</code>: method used with parameter "name"</li>
     *   <li><code>"default"</code>: is set to true if this is a default Spectrum with no parent.</li>
     *   <li><code>"setDefault"</code>: method used with parameter "default"</li>
     * </ul>
     *
     * @return Parameter array for XML input.
     */
    public String[] getParamArray() {
        // Entries come in triples of XML name, target field and setter; an empty field with a
        // setter name routes the value through that method.
        String ret[] = {
			"rgb", "", "setRGB",
			"name", "", "setName",
			"default", "", "setDefault"
		};
        return ret;
    }

    /**
     * Retreives the attachment array to enable assignment of objects from XML files.
     *
     * @return Attachment array. Currently returns null.
     */
    public String[] getAttachArray() {
        return null;
    }

    /**
     * Initializes the Spectrum.
     *
     * @return This Spectrum
     */
    public Object initialize() {
        return this;
    }

    /**
     * Sets the RGB values of this Spectrum.
     *
     * @param rgb RGB list delimited by spaces.
     */
    public void setRGB(String rgb) {
        double[] ret = ParamHelper.extract3Doubles(rgb);
        // The string form averages the three parsed values, so "1 0 0" gives p = 0.333..., the
        // same as the double constructor.
        p = (ret[0]+ret[1]+ret[2])/3;
    }

    /**
     * Gets the name of the Spectrum.
     *
     * @return Name of the Spectrum
     */
    public String getName() {
        return name;
    }

    // spectrum prototyping

    /**
     * If the provided spectrum is of the same type, a new spectrum with its grayscale value is
     * created. If not, creation is delegated to the provided spectrum.
     *
     * @param set Spectrum to copy.
     * @return New spectrum.
     */
    public Spectrum create(Spectrum set) {
        if (set instanceof SpectrumPower) {
            SpectrumPower copyFrom = (SpectrumPower) set;
            Spectrum ret = new SpectrumPower();
            // The source's RGB reads back as p, p, p, so averaging them reproduces p exactly.
            ret.setRGB(copyFrom.p, copyFrom.p, copyFrom.p);
            return ret;
        }
        // For any other spectrum type the result is whatever that type's own create returns, so it
        // need not be a SpectrumPower.
        return set.create(set);
    }

    /**
     * Creates a Spectrum of the same type from the provided RGB values.
     *
     * @param r Red value.
     * @param g Green value.
     * @param b Blue value.
     * @return New spectrum.
     */
    public Spectrum create(double r, double g, double b) {
        Spectrum ret = new SpectrumPower();
        ret.setRGB(r, g, b);
        return ret;
    }

    /**
     * Creates a Spectrum of the same type from the provided values, each with a maximum of 255.
     *
     * @param r Red value.
     * @param g Green value.
     * @param b Blue value.
     * @return New spectrum.
     */
    public Spectrum create(int r, int g, int b) {
        Spectrum ret = new SpectrumPower();
        ret.setRGB(r, g, b);
        return ret;
    }

    /**
     * Creates a Spectrum of the same type from the provided RGB values.
     *
     * @param rgb Array containing red, green and blue values.
     *
     * @return New spectrum.
     */
    public Spectrum create(int[] rgb) {
        Spectrum ret = new SpectrumPower();
        ret.setRGB(rgb[0], rgb[1], rgb[2]);
        return ret;
    }

    // spectrum math equations

    /**
     * Sets the grayscale value to zero.
     */
    public void zero() {
        p = 0.0;
    }

    /**
     * Adds the provided spectrum to this one.
     *
     * @param secondTerm Spectrum
     */
    public void add(Spectrum secondTerm) {
        // Any Spectrum type is accepted; its colour is averaged to one value before use, so an RGB
        // term (0.3, 0.6, 0.9) adds 0.6.
        double[] rgb = secondTerm.getRGB(null);
        p += (rgb[0]+rgb[1]+rgb[2])/3;
    }

    /**
     * Substracts the provided spectrum from this one.
     *
     * @param secondTerm Spectrum to substract.
     */
    public void substract(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        p -= (rgb[0]+rgb[1]+rgb[2])/3;
    }

    /**
     * Retrieves the grayscale value.
     *
     * @return Grayscale value.
     */
    public double getEnergy() {
        return p;
    }

    /**
     * For the purposes of this spectrum class, getAbsoluteEnergy is the same as getEnergy.
     * @return Grayscale value.
     */
    public double getAbsoluteEnergy() {
        // With one channel the largest absolute component would be |p|; this returns p itself, so
        // a negative value stays negative here.
        return p;
    }

    /**
     * Calculates the average between this spectrum and the provided one.
     *
     * @param secondTerm Spectrum to average with.
     */
    public void average(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        // Equal-weight mean of p and the other term's gray level, e.g. p = 0.2 and other mean 0.6
        // give 0.4.
        p = (p + (rgb[0]+rgb[1]+rgb[2])/3)/2;
    }

    /**
     * Mixes the provided Spectrum into this one. The mix value is ranged from 0 to 1,
     * with 0 being this Spectrum and 1 being the second.
     *
     * @param secondTerm Spectrum to mix with.
     * @param mixValue Amount of mixing to be done ranged from 0 to 1.
     * @return this
     */
    public Spectrum mix(Spectrum secondTerm, double mixValue) {
        double[] rgb = secondTerm.getRGB(null);
        // Linear blend: mixValue 0 keeps p, 1 takes the other mean, 0.25 gives 0.75*p + 0.25*mean.
        // Values outside [0,1] are not rejected and extrapolate.
        p = p*(1-mixValue) + (rgb[0]+rgb[1]+rgb[2])/3*mixValue;
        return this;
    }

    /**
     * Clamps this spectrum to displayable values, which are ranged from 0 to 1.
     */
    public void clampToDisplayable() {
        // Only this method and darken bound p; add, brighten, scale and MAC can leave it above 1
        // or below 0.
        if (p > 1) {
            p = 1;
        } else if (p < 0) {
            p = 0;
        }
    }

    /**
     * Performs a multiply-accumulate operation with this spectrum as the accumuland, the first element
     * in the sum in scalar form, the second elment in the sum in Spectrum form. In the form MAC(a, b) o
     * -> o += a*b.
     *
     * @param multiplicand Scalar value of the first element
     * @param multiplier Spectrum of the second element
     */
    public void MAC(double multiplicand, Spectrum multiplier) {
        double[] rgb = multiplier.getRGB(null);
        // Scalar times the multiplier's gray mean, e.g. multiplicand 2 with RGB (0.3, 0.6, 0.9)
        // adds 1.2.
        p += multiplicand*(rgb[0]+rgb[1]+rgb[2])/3;
    }

    /**
     * Multiplies this Spectrum by the one provided.
     *
     * @param secondTerm Spectrum to multipy this one by.
     */
    public void interact(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        // Component-wise product collapses to a product of means here, which differs from
        // multiplying channels then averaging.
        p *= (rgb[0]+rgb[1]+rgb[2])/3;
    }

    /**
     * Multiplies this Spectrum by the one provided.
     *
     * @param multiplier Scalar value to multiply this by.
     * @param secondTerm Spectra to multiply this by.
     */
    public void interact(double multiplier, Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        p *= (rgb[0]+rgb[1]+rgb[2])/3 * multiplier;
    }

    /**
     * Scales this spectrum.
     *
     * @param multiplier Scalar value to multiply this by.
     * @return this.
     */
    public Spectrum scale(double multiplier) {
        p *= multiplier;
        return this;
    }

    /**
     * Retreives a scaled version of the spetcrum without affecting the origianl.
     *
     * @return Scaled spectrum.
     */
    public Spectrum getScaled(double multiplier) {
        // Built through the double constructor, whose mean of three equal values keeps
        // p*multiplier.
        return new SpectrumPower(p*multiplier, p*multiplier, p*multiplier);
    }

    /**
     * Darkens the spectrum by the provided value.
     *
     * @param intensityDecrease Value to darken by.
     */
    public void darken(double intensityDecrease) {
        p -= intensityDecrease;
        // Floor at 0 only; no upper bound applies.
        p = Math.max(p, 0);
    }

    /**
     * Brightens the spectrum by the provided value.
     *
     * @param intensityIncrease Value to brighten by.
     */
    public void brighten(double intensityIncrease) {
        p += intensityIncrease;
    }

    /**
     * Retrieves the difference between this spectrum and the provided one. The difference is defined
     * as the absolute difference between this grayscale value and the mean of the provided red, green
     * and blue elements.
     *
     * @param secondTerm Spectrum to compare.
     * @return Difference between the two spectrum.
     */
    public double difference(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        return Math.abs(p-(rgb[0]+rgb[1]+rgb[2])/3);
    }

    // color setting methods

    /**
     * Retreives the color values from the spectrum.
     *
     * @param write Array to write values to. If null, a new array is created.
     * @return The RGB color values.
     */
    public double[] getRGB(double[] write) {
        // Callers pass null to get a fresh array or reuse a buffer of length at least 3 to avoid
        // allocation.
        if (write == null) {
            write = new double[3];
        }

        write[0] = p;
        write[1] = p;
        write[2] = p;

        return write;
    }

    /**
     * Sets the grayscale value to the average of the provided values.
     *
     * @param r Red value.
     * @param g Green value.
     * @param b Blue value.
     */
    public void setRGB(double r, double g, double b) {
        // All three setR, setG and setB overwrite the same p, so the last call wins instead of
        // updating one channel.
        this.p = (r+g+b)/3;
    }

    /**
     * Sets the grayscale value to the average of the provided values.
     *
     * @param rgb Array containing the red, green and blue values.
     */
    public void setRGB(double[] rgb) {
        p = (rgb[0]+rgb[1]+rgb[2])/3;
    }

    /**
     * Sets the RGB values of the SpectrumPower. Intended to decrease conversion of java.awt.Color values.
     *
     * @param r Red value, maximum 255.
     * @param g Green value, maximum 255.
     * @param b Blue value, maximum 255.
     */
    public void setRGB(int r, int g, int b) {
        // Sum divided by 3*255 = 765, e.g. (255, 0, 0) gives 0.333... and (255, 255, 255) gives
        // 1.0.
        this.p = (r+g+b)/765.0;
    }

    /**
     * Sets the grayscale value.
     *
     * @param r
     */
    public void setR(double r) {this.p = r;}

    /**
     * Sets the grayscale value.
     *
     * @param g
     */
    public void setG(double g) {this.p = g;}

    /**
     * Sets the grayscale value.
     *
     * @param b
     */
    public void setB(double b) {this.p = b;}

    /**
     * Returns output string for this object.
     *
     * @return Class name and grayscale value of this Spectrum
     */
    public String toString() {
        return this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()) + ": " + p;
    }
}
