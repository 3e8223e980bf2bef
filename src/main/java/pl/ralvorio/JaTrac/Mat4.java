package pl.ralvorio.JaTrac;

/**
 * Affine 4x4 transform, kept column by column as 16 numbers: m[0..2], m[4..6] and m[8..10] are the
 * images of the x, y and z axes, m[12..14] the translation.
 */
class Mat4
{
  double m[];

  /**
   * Arguments are in column order: m0..m3 are the first column, m12..m14 the translation.
   */
  public Mat4(double m0, double m1, double m2, double m3,
              double m4, double m5, double m6, double m7,
              double m8, double m9, double m10, double m11,
              double m12, double m13, double m14, double m15)
  {
    m = new double[] {m0, m1, m2, m3, m4, m5, m6, m7, m8, m9, m10, m11, m12, m13, m14, m15};
  }

  /**
   * The frame with axes a, b and c: a local direction (x, y, z) becomes x*a + y*b + z*c.
   */
  public Mat4(Vec a, Vec b, Vec c)
  {
    this(a.x, a.y, a.z, 0, b.x, b.y, b.z, 0, c.x, c.y, c.z, 0, 0, 0, 0, 1);
  }

  public Point times(Point p)
  {
    return new Point(m[0] * p.x + m[4] * p.y + m[8] * p.z + m[12],
                     m[1] * p.x + m[5] * p.y + m[9] * p.z + m[13],
                     m[2] * p.x + m[6] * p.y + m[10] * p.z + m[14]);
  }

  /**
   * Directions ignore the translation column, so only rotation and scale apply.
   */
  public Vec timesDirection(Vec v)
  {
    return new Vec(m[0] * v.x + m[4] * v.y + m[8] * v.z,
                   m[1] * v.x + m[5] * v.y + m[9] * v.z,
                   m[2] * v.x + m[6] * v.y + m[10] * v.z);
  }

  /**
   * Treats the matrix as affine: it inverts the 3x3 part by adjugate over determinant, then sets
   * the translation to -inverse*t. A scale of 2 with translation (4,0,0) inverts to a scale of 0.5
   * with translation (-2,0,0). A zero determinant gives infinite or NaN entries.
   */
  public Mat4 inverse()
  {
    double a = m[0], b = m[4], c = m[8];
    double d = m[1], e = m[5], f = m[9];
    double g = m[2], h = m[6], i = m[10];
    double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
    Mat4 r = new Mat4((e * i - f * h) / det, (f * g - d * i) / det, (d * h - e * g) / det, 0,
                      (c * h - b * i) / det, (a * i - c * g) / det, (b * g - a * h) / det, 0,
                      (b * f - c * e) / det, (c * d - a * f) / det, (a * e - b * d) / det, 0,
                      0, 0, 0, 1);
    Vec t = r.timesDirection(new Vec(m[12], m[13], m[14]));
    r.m[12] = -t.x;
    r.m[13] = -t.y;
    r.m[14] = -t.z;
    return r;
  }
}
