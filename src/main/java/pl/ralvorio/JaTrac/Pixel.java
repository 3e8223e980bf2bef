package pl.ralvorio.JaTrac;

class Pixel extends Object {
	static ToneMapper tmo;
	Spectrum spectrum;
	Ray ray;
	int rayCount;
	int rayDepth;
	int AARays;

	public static final int RANGE_8BIT = 0xFF;

    int r;
	int g;
	int b;
	int a;

	static public void setToneMapper(ToneMapper tm) {
		tmo = tm;
	}

	static public ToneMapper getToneMapper() {
		return tmo;
	}

    // the given components are ignored, the pixel stays black
    public Pixel(double r, double g, double b) {
        int[] components = new int[3];
        this.r = components[0];
        this.g = components[1];
        this.b = components[2];
        this.a = 0;
    }
	
	public Spectrum getSpectrum() {
		return spectrum;
	}
	
	public Pixel() {
		a = 0;
		r = g = b = 0;
	}
	
	public Pixel(Spectrum s) {
		set(s);
		spectrum = s;
	}

	public void set(Spectrum s) {
		double[] result = new double[3];
		double[] rgb = s.getRGB(null);
		// Each channel is scaled by 255 and truncated, so 0.5 gives 127; values above 1.0 show at
		// full strength and values below 0 as none, so every channel stays within 8 bits.
		r = Math.max(0, Math.min(RANGE_8BIT, (int)(rgb[0] * RANGE_8BIT)));
		g = Math.max(0, Math.min(RANGE_8BIT, (int)(rgb[1] * RANGE_8BIT)));
		b = Math.max(0, Math.min(RANGE_8BIT, (int)(rgb[2] * RANGE_8BIT)));
		a = 0;
	}
	
	/**
	 * Packs channels as 0xRRGGBB with alpha left out; 255,128,0 gives 0xFF8000.
	 */
	public int getRGB() {
		return (r<<16) + (g<<8) + b; 
	}
}
