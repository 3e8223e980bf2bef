package pl.ralvorio.JaTrac;

/**
* Random color texture generator.
*/
class RandomColorMap extends Texture
{
	public RandomColorMap() {}

	public Spectrum updateSpectrum(Spectrum input, Point uv)
	{
		// A new random colour on every lookup, unrelated to uv.
		return input.create((float) Math.random(), (float) Math.random(), (float) Math.random());
	}

	public String[] getParamArray()
	{
		return new String[] {
			"name", "name", ""
		};
	}

	public String[] getAttachArray()
	{
		return null;
	}

	public Object initialize()
	{
		return this;
	}

	public int getProperties()
	{
		return 2;
	}
}
