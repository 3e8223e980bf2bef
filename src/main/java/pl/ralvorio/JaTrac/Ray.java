package pl.ralvorio.JaTrac;

import java.util.TreeSet;

class Ray extends Vec
{
	/**
	 * Shared small distance used in the renderer's comparisons.
	 */
	public static final double EPSILON = 1e-8;
	public static final byte OTHER = 0;
	public static final byte PHOTON = 1;
	public static final byte VIEWING = 2;
	public static final byte SHADOW = 3;
	public static final byte FINALGATHER = 4;
	public static final byte IMPORTON = 5;
	/**
	 * Static and not synchronized; serial ids are only unique while rays are made on one thread.
	 */
	static long count = 0; /* number of rays issued so far */

	/**
	 * Current ray's point of origin.
	 */
	Point origin;
	/**
	 * Intersections on ray trajectory.
	 */
	TreeSet intersections;
	/**
	 * Pointers to traced rays.
	 */
	Ray reflectedRay = null;
	Ray diffuseRay = null;
	Ray shadow[] = null;
	Ray transmittedRay = null;
	/**
	 * Spectrum computed along the path of the ray.
	 */
	Spectrum spectrum;
	/**
	 * Current recursion level, corresponds to path length.
	 */
	int generation = 0;
	int specularReflectionCount = 0;
	int diffuseReflectionCount = 0;
	/**
	 * A unique ray identifier, taken from the running ray count.
	 */
	long serialId;
	/**
	 * Tells whether ray has been scattered by a caustic surface.
	 */
	boolean caustic = false;
	/**
	 * Ray type.
	 */
	public byte type;
	/**
	 * Grid of rays the ray has been generated with.
	*/
	int grid;

	public Ray(Point initialPoint, Vec vector)
	{
		origin = new Point(initialPoint);
		intersections = new TreeSet();
		// The direction is always stored as a unit vector, so t in rayPoint is a distance from the
		// origin.
		copy(vector);
		unit();
		count++;
		serialId = count;
	}

	/**
	 * Copies only origin and direction; the new ray gets fresh intersections, a new serial id and
	 * default counters and type.
	 */
	public Ray(Ray other)
	{
		this(other.origin, other);
	}

	public Point rayPoint(double t)
	{
		return new Point(x * t + origin.x, y * t + origin.y, z * t + origin.z);
	}

	public String toString()
	{
		return getClass().getName() + '@' + Integer.toHexString(hashCode()) + ": " + x + ", " + y + ", " + z + "\n" + origin;
	}
}
