package pl.ralvorio.JaTrac;

/**
 * Class to convert spectrum energy to false colors taken from a gradient, eg.
 * for visualizing illumination.
 */
class PseudoColorToneMapper extends ToneMapper
{
	ColorGradient gradient;
	double lowBound;
	double highBound;

	public Spectrum mapToOutput(Spectrum stim)
	{
		return toPseudoColor(stim);
	}

	public double difference(Spectrum a, Spectrum b)
	{
		return 0.0; /* meaningless here */
	}

	private Spectrum toPseudoColor(Spectrum in)
	{
		// Energy at or below lowBound maps to 0 and at or above highBound to 1; e.g. lo 2, hi 6,
		// energy 4 gives 0.5. Equal bounds divide by zero.
		double scaledValue = Math.min(1.0, Math.max(0, in.getEnergy() - lowBound) / (highBound - lowBound));
		return gradient.getValueAt(scaledValue);
	}

	public String[] getParamArray()
	{
		return new String[] {
			"gradient", "gradient", "",
			"lo", "lowBound", "",
			"hi", "highBound", ""
		};
	}
}
