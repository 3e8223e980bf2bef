/*
 * Three-component double vector with a cached length. length() computes the norm once and keeps it
 * until a setter, add, sub, scale or copy clears the measured flag. unit() normalizes in place and
 * marks the vector normalized, so later calls return at once. add, sub, scale, negate and unit
 * change this vector in place, while the single-argument cross, addScalar, average and the
 * combination methods return a new Vec.
 */
package pl.ralvorio.JaTrac;

class Vec
{
  protected double x;
  protected double y;
  protected double z;

  /**
   * Cached norm, valid only while measured is true.
   */
  protected double length;

  boolean normalized = false;
  boolean measured = false;

  public Vec()
  {
  }

  public Vec(Vec v)
  {
    copy(v);
  }

  public Vec(double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vec(double r[])
  {
    this.x = r[0];
    this.y = r[1];
    this.z = r[2];
  }

  /**
   * The caller asserts unit length; measured stays false, so length() still computes the norm.
   */
  public Vec(double x, double y, double z, boolean normalized)
  {
    this.x = x;
    this.y = y;
    this.z = z;
    this.normalized = normalized;
  }

  /**
   * Difference p1 - p2, pointing from p2 toward p1.
   */
  public Vec(Point p1, Point p2)
  {
    this.x = p1.x - p2.x;
    this.y = p1.y - p2.y;
    this.z = p1.z - p2.z;
  }

  public Vec(Point p)
  {
    this.x = p.x;
    this.y = p.y;
    this.z = p.z;
  }

  /**
   * Unit vector from spherical angles, with u the azimuth and v the angle from +z; u = 0 and v =
   * pi/2 give (1, 0, 0). The normalized flag stays false.
   */
  public Vec(double uParameter, double vParameter)
  {
    this.x = Math.cos(uParameter) * Math.sin(vParameter);
    this.y = Math.sin(uParameter) * Math.sin(vParameter);
    this.z = Math.cos(vParameter);
  }

  public void setXYZ(double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
    measured = false;
    normalized = false;
  }

  public void setX(double x)
  {
    this.x = x;
    measured = false;
    normalized = false;
  }

  public void setY(double y)
  {
    this.y = y;
    measured = false;
    normalized = false;
  }

  public void setZ(double z)
  {
    this.z = z;
    measured = false;
    normalized = false;
  }

  public double length()
  {
    if (measured == false)
    {
      // StrictMath gives the same square root on every platform.
      length = StrictMath.sqrt(x * x + y * y + z * z);
      measured = true;
   }
    return length;
  }

  public double dot(Point p)
  {
    return p.x * x + p.y * y + p.z * z;
  }

  public double dot(Vec v)
  {
    return v.x * x + v.y * y + v.z * z;
  }

  public void add(Vec v)
  {
    x += v.x;
    y += v.y;
    z += v.z;
    normalized = false;
    measured = false;
  }

  public void sub(Vec v)
  {
    x -= v.x;
    y -= v.y;
    z -= v.z;
    normalized = false;
    measured = false;
  }

  public Vec cross(Vec v)
  {
    return new Vec(y * v.z - z * v.y,
                   z * v.x - x * v.z,
                   x * v.y - y * v.x);
  }

  public void cross(Vec v, Vec dest)
  {
    // The arguments are computed before setXYZ assigns, so dest may be this vector itself; setXYZ
    // also clears dest's flags.
    dest.setXYZ(y * v.z - z * v.y,
                   z * v.x - x * v.z,
                   x * v.y - y * v.x);
  }

  public Vec scale(double d)
  {
    x *= d;
    y *= d;
    z *= d;
    normalized = false;
    measured = false;
    // Returns this, so calls can be chained on the scaled vector.
    return this;
  }

  /**
   * Returns the length before scaling: (3, 4, 0) returns 5 and becomes (0.6, 0.8, 0). A zero
   * vector is left as is and returns 0 without being marked normalized.
   */
  public double unit()
  {
    double length = length();

    if (normalized || length == 0.0) return length;

    x /= length;
    y /= length;
    z /= length;

    normalized = true;
    measured = true;
    this.length = 1.0;
    return length;
  }

  /**
   * Negation keeps the length, so the flags stay valid.
   */
  public void negate()
  {
    x = -x;
    y = -y;
    z = -z;
  }

  public Vec constructOrthogonal()
  {
    Vec ortho = null;
    // Zeroes the smallest-magnitude component and swaps and negates the other two, so the dot
    // product with this is zero. For example, (1, 2, 3) gives (0, 3, -2). The result is zero only
    // for a zero vector.
    if (Math.abs(x) < Math.abs(y) && Math.abs(x) < Math.abs(z))
    {
      ortho = new Vec(0, z, -y);
    }
    else if (Math.abs(y) < Math.abs(z))
    {
      ortho = new Vec(z, 0, -x);
    }
    else
    {
      ortho = new Vec(y, -x, 0);
    }
    return ortho;
  }

  public Vec addScalar(double t, Vec v)
  {
    // Same result as addScalarMultiple: t times this plus v.
    return new Vec(t * x + v.x, t * y + v.y, t * z + v.z);
  }

// returns t*this + v as a new vector
  public Vec addScalarMultiple(double t, Vec v)
  {
    return new Vec(t * x + v.x, t * y + v.y, t * z + v.z);
  }

  public Vec average(Vec v)
  {
    return new Vec((x + v.x) / 2.0, (y + v.y) / 2.0, (z + v.z) / 2.0);
  }

  public Vec addVectorMultiple(Vec v, double t)
  {
    // Returns this plus t times v.
    return new Vec(x + v.x * t, y + v.y * t, z + v.z * t);
  }

  public Vec linearCombination(double c1, double c2, Vec v)
  {
    // Returns c1 times this plus c2 times v.
    return new Vec(x * c1 + v.x * c2, y * c1 + v.y * c2, z * c1 + v.z * c2);
  }

  public void copy(Vec src)
  {
    setXYZ(src.x, src.y, src.z);
    // setXYZ cleared the flags, so the source's flags and cached length are copied back.
    measured = src.measured;
    if (measured == true)
       length = src.length();
    normalized = src.normalized;
  }

  public String toString()
  {
    // Class name, hash code in hex, then the three components.
    StringBuffer sb = new StringBuffer(getClass().getName());
    sb.append('@').append(Integer.toHexString(hashCode()));
    sb.append(": ").append(String.valueOf(x));
    sb.append(", ").append(String.valueOf(y));
    sb.append(", ").append(String.valueOf(z));
    return sb.toString();
  }
}
