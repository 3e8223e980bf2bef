/*
 * Abstract color value with subclass-defined storage and arithmetic. create() clones the static
 * default and zeroes it, so setDefault must have been called. Otherwise the failure is caught,
 * printed and null returned.
 */
package pl.ralvorio.JaTrac;

import java.util.List;
import java.util.Vector;

abstract class Spectrum implements Cloneable, Indexable {
	/**
	 * RGB triples on a 0–255 scale, suited to create(int[]).
	 */
	public static final int[]
		white = { 255, 255, 255 },
		lightGray = { 192, 192, 192 },
		gray = { 128, 128, 128 },
		darkGray = { 64, 64, 64 },
		black = { 0, 0, 0 },
		red = { 255, 0, 0 },
		pink = { 255, 175, 175 },
		orange = { 255, 200, 0 },
		yellow = { 255, 255, 0 },
		green = { 0, 255, 0 },
		magenta = { 255, 0, 255 },
		cyan = { 0, 255, 255 },
		blue = { 0, 0, 255 };

	static Spectrum defaultSpectrum;
	static List index = new Vector();
	String name;
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public Spectrum(){}
	
	public static void setDefault(Spectrum defaultSpectrum){
		Spectrum.defaultSpectrum = defaultSpectrum;
	}

	public static Spectrum create(){
		Spectrum result = null;
		try {
			result = (Spectrum)defaultSpectrum.clone();
			result.zero();
		} catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public abstract Spectrum create(double r, double g, double b);
	public abstract Spectrum create(int r, int g, int b);
	public abstract Spectrum create(int[] color);
	public abstract Spectrum create(Spectrum other);
	public abstract void zero();
	public abstract void add(Spectrum other);
	public abstract void substract(Spectrum other);
	public abstract double getEnergy();
	public abstract double getAbsoluteEnergy();
	public abstract void average(Spectrum other);
	public abstract Spectrum mix(Spectrum other, double d);
	public abstract void clampToDisplayable();
	public abstract Spectrum scale(double amount);
	public abstract Spectrum getScaled(double amount);
	
	public abstract void interact(Spectrum other);
	public abstract void interact(double d, Spectrum other);
	
	public abstract void brighten(double d);
	public abstract void darken(double d);
	public abstract void MAC(double d, Spectrum spectrum); // Multiply And Add
	
	public abstract double difference(Spectrum other);
	public abstract double[] getRGB(double[] array);
	public abstract void setRGB(double r, double g, double b);
	public abstract void setRGB(double[] color);
	public abstract void setRGB(int r, int g, int b);
	public abstract void setR(double r);
	public abstract void setG(double g);
	public abstract void setB(double b);
	public abstract String toString();

	public String getName(){ return name; }
	public void setName(String name){
		this.name = name;
		// Each call adds this spectrum to the index again, so renaming leaves duplicate entries.
		index.add(this);
	}
	
	public Spectrum duplicate(){ return create(this); }
	public void setDefault(String bool){
		// Boolean.valueOf accepts only "true" in any letter case; any other text, or null, leaves
		// the default unchanged.
		if (Boolean.valueOf(bool).booleanValue()){
			setDefault(this);
		}
	}
}
