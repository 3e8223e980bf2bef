package pl.ralvorio.JaTrac;

/**
 * Basic spectrum class for RGB space rendering.
 */
final class SpectrumRGB extends Spectrum implements XmlSettable, Indexable {
    
    /**
     * Three independent channels; operations act per channel except getEnergy, getAbsoluteEnergy
     * and difference, which reduce to one number.
     */
    protected double r, g, b;

    public SpectrumRGB() {
        r = g = b = 0.0;
    }

    /**
     * Constructor setting RGB automatically.
     */
    public SpectrumRGB(double r, double g, double b) {
        setRGB(r, g, b);
    }

    /**
     * Constructor setting RGB automatically. Values determined by hex equivalent of the colors, with a
     * maximum value of 255.
     */
    public SpectrumRGB(int r, int g, int b) {
        setRGB(r, g, b);
    }

    /**
     * Constructor setting RGB automatically.
     *
     * @param rgb Array containing the red, green and blue values, each with a maximum value of 255.
     */
    public SpectrumRGB(int[] rgb) {
        setRGB(rgb[0], rgb[1], rgb[2]);
    }
    
    public void setR(double r) {this.r = r;}
    public void setG(double g) {this.g = g;}
    public void setB(double b) {this.b = b;}

    @Override
    public Object clone() throws CloneNotSupportedException {
        Object o = super.clone();
        ((SpectrumRGB)o).r = r;
        ((SpectrumRGB)o).g = g;
        ((SpectrumRGB)o).b = b;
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
        // Triples of XML name, target field and setter; "rgb" goes through setRGB(String).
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
        // The parsed values are stored as given, with no clamping to [0,1].
        double[] ret = ParamHelper.extract3Doubles(rgb);
        r = ret[0];
        g = ret[1];
        b = ret[2];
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
     * If the provided spectrum is of the same type, a new spectrum with its red, green and blue
     * values is created. If not, creation is delegated to the provided spectrum.
     *
     * @param set Spectrum to copy.
     * @return New spectrum.
     */
    public Spectrum create(Spectrum set) {
        if(set instanceof SpectrumRGB) {
            SpectrumRGB copyFrom = (SpectrumRGB)set;
            Spectrum ret = new SpectrumRGB();
            ret.setRGB(copyFrom.r, copyFrom.g, copyFrom.b);
            return ret;
        }
        // Non-RGB input is handed to that spectrum's own create, so the returned type follows the
        // argument.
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
        Spectrum ret = new SpectrumRGB();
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
        Spectrum ret = new SpectrumRGB();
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
        Spectrum ret = new SpectrumRGB();
        ret.setRGB(rgb[0], rgb[1], rgb[2]);
        return ret;
    }

    // spectrum math equations
    
    /**
     * Sets all R, G and B values to zero.
     */
    public void zero() {
        r = g = b = 0.0;
    }

    /**
     * Adds the provided spectrum to this one.
     *
     * @param secondTerm Spectrum
     */
    public void add(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        r += rgb[0];
        g += rgb[1];
        b += rgb[2];
    }

    /**
     * Substracts the provided spectrum from this one.
     *
     * @param secondTerm Spectrum to substract.
     */
    public void substract(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        r -= rgb[0];
        g -= rgb[1];
        b -= rgb[2];
    }

    /**
     * Retrieves the average of the red, green and blue values, thus transforming the
     * spectrum into a grayscale value.
     *
     * @return Average of red, green and blue values.
     */
    public double getEnergy() {
        return (r+g+b)/3;
    }

    /**
     * Retrieves the largest of the absolute values of the red, green and blue values.
     *
     * @return Largest in absolute value of the red, green and blue elements.
     */
    public double getAbsoluteEnergy() {
        // Largest magnitude channel, e.g. (0.2, -0.7, 0.5) gives 0.7, unlike getEnergy which gives
        // 0.0.
        return Math.max(Math.max(Math.abs(r), Math.abs(g)), Math.abs(b));
    }
    
    /**
     * Calculates the average between this spectrum and the provided one.
     *
     * @param secondTerm Spectrum to average with.
     */
    public void average(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        r = (r+rgb[0])/2;
        g = (g+rgb[1])/2;
        b = (b+rgb[2])/2;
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
        // Per-channel linear blend; mixValue 0 keeps this colour, 1 takes the other.
        r = r*(1-mixValue) + rgb[0]*mixValue;
        g = g*(1-mixValue) + rgb[1]*mixValue;
        b = b*(1-mixValue) + rgb[2]*mixValue;
        return this;
    }

    /**
     * Clamps this spectrum to displayable values, which are RGB values ranged from 0 to 1.
     */
    public void clampToDisplayable() {
        // Each channel is clamped separately into [0,1]; hue changes if one channel saturates.
        if(r > 1) {
            r = 1;
        } else if (r < 0) {
            r = 0;
        }
        if(g > 1) {
            g = 1;
        } else if (g < 0) {
            g = 0;
        }
        if(b > 1) {
            b = 1;
        } else if (b < 0) {
            b = 0;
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
        r += multiplicand*rgb[0];
        g += multiplicand*rgb[1];
        b += multiplicand*rgb[2];
    }

    /**
     * Multiplies this Spectrum by the one provided.
     *
     * @param secondTerm Spectrum to multipy this one by.
     */
    public void interact(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        // Per-channel (Hadamard) product, as for a surface colour filtering light.
        r *= rgb[0];
        g *= rgb[1];
        b *= rgb[2];
    }

    /**
     * Multiplies this Spectrum by the one provided.
     *
     * @param multiplier Scalar value to multiply this by.
     * @param secondTerm Spectra to multiply this by.
     */
    public void interact(double multiplier, Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        r *= rgb[0] * multiplier;
        g *= rgb[1] * multiplier;
        b *= rgb[2] * multiplier;
    }

    /**
     * Scales this spectrum.
     *
     * @param multiplier Scalar value to multiply this by.
     * @return this.
     */
    public Spectrum scale(double multiplier) {
        r *= multiplier;
        g *= multiplier;
        b *= multiplier;
        return this;
    }

    /**
     * Retreives a scaled version of the spetcrum without affecting the origianl.
     *
     * @return Scaled spectrum.
     */
    public Spectrum getScaled(double multiplier) {
        return new SpectrumRGB(r * multiplier, g * multiplier, b * multiplier);
    }

    /**
     * Darkens the spectrum by the provided value.
     *
     * @param intensityDecrease Value to darken by.
     */
    public void darken(double intensityDecrease) {
        r -= intensityDecrease;
        g -= intensityDecrease;
        b -= intensityDecrease;
        // Each channel is floored at 0 separately after the shared decrease.
        r = Math.max(r, 0);
        g = Math.max(g, 0);
        b = Math.max(b, 0);
    }

    /**
     * Brightens the spectrum by the provided value.
     *
     * @param intensityIncrease Value to brighten by.
     */
    public void brighten(double intensityIncrease) {
        r += intensityIncrease;
        g += intensityIncrease;
        b += intensityIncrease;
    }

    /**
     * Retrieves the difference between this spectrum and the provided one. The difference is defined
     * as the mean of the absolute values of the differences of the red, green and blue elements.
     *
     * @param secondTerm Spectrum to compare.
     * @return Difference between the two spectrum.
     */
    public double difference(Spectrum secondTerm) {
        double[] rgb = secondTerm.getRGB(null);
        // Mean absolute channel difference, e.g. (1,0,0) vs (0,0,0) gives 0.333....
        return (Math.abs(r-rgb[0])+Math.abs(g-rgb[1])+Math.abs(b-rgb[2]))/3;
    }

    // color setting methods
    
    /**
     * Retreives the color values from the spectrum.
     *
     * @param write Array to write values to. If null, a new array is created.
     * @return The RGB color values.
     */
    public double[] getRGB(double[] write) {
        if(write == null) {
            write = new double[3];
        }

        write[0] = r;
        write[1] = g;
        write[2] = b;
        
        return write;
    }

    /**
     * Sets the values of the SpectrumRGB.
     *
     * @param r Red value.
     * @param g Green value.
     * @param b Blue value.
     */
    public void setRGB(double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /**
     * Sets the values of the SpectrumRGB.
     *
     * @param rgb Array containing the red, green and blue values.
     */
    public void setRGB(double[] rgb) {
        r = rgb[0];
        g = rgb[1];
        b = rgb[2];
    }

    /**
     * Sets the RGB values of the SpectrumRGB. Intended to decrease conversion of java.awt.Color values.
     *
     * @param r Red value, maximum 255.
     * @param g Green value, maximum 255.
     * @param b Blue value, maximum 255.
     */
    public void setRGB(int r, int g, int b) {
        // Divides by 255.0 so 255 maps to 1.0; integer division would truncate everything below
        // 255 to 0.
        this.r = r / 255.0;
        this.g = g / 255.0;
        this.b = b / 255.0;
    }

    /**
     * Returns output string for this object.
     *
     * @return Class name and RGB values of this Spectrum
     */
    public String toString() {
        return this.getClass().getName() + '@' + Integer.toHexString(this.hashCode()) + ": " + r + ", " + g + ", " + b;
    }
}
