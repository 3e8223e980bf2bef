package pl.ralvorio.JaTrac;

/**
 * A point in space; equal points (same coordinates) share a hash code, so points can key a table.
 */
class Point
{
  /**
   * Coordinates are mutable, so a Point used as a table key must not be moved while stored.
   */
  double x, y, z;

  public Point(double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Point(Point p)
  {
    this(p.x, p.y, p.z);
  }

  public Point(double r[])
  {
    this(r[0], r[1], r[2]);
  }

  /**
   * Moves this point by distance along v and returns it.
   */
  public Point move(Vec v, double distance)
  {
    // This changes this point in place; copy it first with Point(Point) if the original is still
    // needed.
    x += v.x * distance;
    y += v.y * distance;
    z += v.z * distance;
    return this;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof Point)) return false;
    Point p = (Point) o;
    return x == p.x && y == p.y && z == p.z;
  }

  public int hashCode()
  {
    // Equal points give equal codes because equals compares each coordinate with ==. The 31 and
    // 961 factors keep permuted coordinates apart, so (1,2,3) and (3,2,1) hash differently.
    return Double.hashCode(x) ^ 31 * Double.hashCode(y) ^ 961 * Double.hashCode(z);
  }

  public String toString()
  {
    return getClass().getName() + ": " + x + ", " + y + ", " + z;
  }
}
