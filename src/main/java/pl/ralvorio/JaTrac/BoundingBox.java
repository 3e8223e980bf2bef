package pl.ralvorio.JaTrac;

class BoundingBox {
  static final byte X=0, Y=1, Z=2;
  /**
   * Each box is defined as minimum and maximum values.
   */
  double x0, x1, y0, y1, z0, z1;

  /**
   * The box starts inverted, so the first call to swallow sets both the minimum and the maximum.
   */
  public BoundingBox() {
		x0 = y0 = z0 = Double.MAX_VALUE;
		x1 = y1 = z1 = -Double.MAX_VALUE;
  }

  public BoundingBox(BoundingBox b) {
		x0 = b.x0;
		x1 = b.x1;
		y0 = b.y0;
		y1 = b.y1;
		z0 = b.z0;
		z1 = b.z1;
  }

  public BoundingBox(double x0, double x1, double y0, double y1, double z0, double z1) {
		set(x0, x1, y0, y1, z0, z1);
  }

  public void set(double x0, double x1, double y0, double y1, double z0, double z1) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
		this.z0 = z0;
		this.z1 = z1;
  }

  /**
   * Grows the two shorter axes symmetrically until they match the longest one, which keeps the box
   * centred.
   */
  public BoundingBox cube() {
    if (spanX() > spanY())
      if (spanX() > spanZ()) {
        growY(spanX() - spanY());
        growZ(spanX() - spanZ());
      } else {
        growX(spanZ() - spanX());
        growY(spanZ() - spanY());
      }
    else if (spanY() > spanZ()) {
      growX(spanY() - spanX());
      growZ(spanY() - spanZ());
    } else {
      growX(spanZ() - spanX());
      growY(spanZ() - spanY());
    }
    return this;
  }

  public void grow(double length) {
    growX(length);
    growY(length);
    growZ(length);
  }

  /**
   * The growth is split evenly between the two sides.
   */
  public void growX(double length) {
		x0-=length/2;
		x1+=length/2;
  }
  public void growY(double length) {
		y0-=length/2;
		y1+=length/2;
  }
  public void growZ(double length) {
		z0-=length/2;
		z1+=length/2;
  }

  /**
   * Get max. value along dedicated direction.
   * @return max. coordinate
   */
  public double getMax(byte direction) {
    switch(direction) {
      case X: return x1;
      case Y: return y1;
      case Z: return z1;
    }
    // Any direction other than X, Y or Z is rejected with an exception.
    throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * Get min. value along dedicated direction.
   * @return min. coordinate
   */
  public double getMin(byte direction) {
    switch(direction) {
      case X: return x0;
      case Y: return y0;
      case Z: return z0;
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * Set max. value along dedicated direction.
   */
  public void setMax(byte direction, double value) {
    switch(direction) {
      case X: x1 = value; return;
      case Y: y1 = value; return;
      case Z: z1 = value; return;
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  /**
   * Set min. value along dedicated direction.
   */
  public void setMin(byte direction, double value) {
    switch(direction) {
      case X: x0 = value; return;
      case Y: y0 = value; return;
      case Z: z0 = value; return;
    }
    throw new ArrayIndexOutOfBoundsException();
  }

	/**
	 * Enlarge our current box, to fit the new ones.
	 * @param bx0 new region (x0, x1, y0, y1, z0, z1)
	 */
	public void swallow(double bx0, double bx1, double by0, double by1, double bz0, double bz1) {
   	if (bx0<x0) x0=bx0;
   	if (bx1>x1) x1=bx1;
   	if (by0<y0) y0=by0;
   	if (by1>y1) y1=by1;
   	if (bz0<z0) z0=bz0;
   	if (bz1>z1) z1=bz1;
	}

	/**
	 * Enlarge our current box, to fit the new point.
	 * @param bx0 new point (x, y, z)
	 */
	public void swallow(double bx0, double by0, double bz0) {
   	if (bx0<x0) x0=bx0;
   	if (bx0>x1) x1=bx0;
   	if (by0<y0) y0=by0;
   	if (by0>y1) y1=by0;
   	if (bz0<z0) z0=bz0;
   	if (bz0>z1) z1=bz0;
	}

	public void swallow(Point p) {
		swallow(p.x, p.y, p.z);
	}

	public void swallow(BoundingBox b) {
		swallow(b.x0, b.x1, b.y0, b.y1, b.z0, b.z1);
	}

	/**
	 * Leave only the axis-aligned region common to both boxes.
	 * @param b box to intersect with
	 */
	public void and(BoundingBox b) {
   	if (b.x0>x0) x0=b.x0;
   	if (b.x1<x1) x1=b.x1;
   	if (b.y0>y0) y0=b.y0;
   	if (b.y1<y1) y1=b.y1;
   	if (b.z0>z0) z0=b.z0;
   	if (b.z1<z1) z1=b.z1;
	}

	public boolean contains(Point point) {
		return (point.x>=x0 && point.x<=x1 && point.y>=y0 && point.y<=y1 && point.z>=z0 && point.z<=z1);
	}

	/**
	 * @return Length of the box calculated along X axis.
	 */
	public double spanX() {
		return x1-x0;
	}

	/**
	 * @return Length of the box calculated along Y axis.
	 */
	public double spanY() {
		return y1-y0;
	}

	/**
	 * @return Length of the box calculated along Z axis.
	 */
	public double spanZ() {
		return z1-z0;
	}

	/**
	 * Calculate distance to the entering point of the ray (slab method).
	 * @param ray ray to check against the box
	 * @return distance to the entering point (negative when the ray starts inside the box), -1 for no intersection
	 */
	public double intersect(Ray ray) {
		double lmin=-Double.MAX_VALUE, lmax=Double.MAX_VALUE, lx, ly;
		double ox, oy, oz;
		double dx, dy, dz;
		
		ox=ray.origin.x;
		oy=ray.origin.y;
		oz=ray.origin.z;
		dx=ray.x;
		dy=ray.y;
		dz=ray.z;
		// A ray parallel to a slab misses the box unless its origin lies between the two planes.
		if (dx==0) {
			if (ox<x0 || ox>x1)
				return -1;
		} else {
			lx=(x0-ray.origin.x)/ray.x;
			ly=(x1-ray.origin.x)/ray.x;
			if (lx>ly) {
				double lz=lx;
				lx=ly;
				ly=lz;
			}
			lmin=lx;
			lmax=ly;
			// If both entry and exit points lie behind the origin, the box is behind the ray.
			if (lmax<0)
				return -1;
		}
		if (dy==0) {
			if (oy<y0 || oy>y1)
				return -1;
		} else {
			lx=(y0-oy)/dy;
			ly=(y1-oy)/dy;
			if (lx>ly) {
				double lz=lx;
				lx=ly;
				ly=lz;
			}
			if (lx>lmin) lmin=lx;
			if (ly<lmax) lmax=ly;
			if (lmin>lmax || lmax<0)
				return -1;
		}
		if (dz==0) {
			if (oz<z0 || oz>z1)
				return -1;
		} else {
			lx=(z0-oz)/dz;
			ly=(z1-oz)/dz;
			if (lx>ly) {
				double lz=lx;
				lx=ly;
				ly=lz;
			}
			if (lx>lmin) lmin=lx;
			if (ly<lmax) lmax=ly;
			if (lmin>lmax || lmax<0)
				return -1;
		}
		
		// The result is negative when the origin is inside the box, because the entry point then
		// lies behind it.
		return lmin;
	}

	public String toString() {
		return getClass().getName()
			+'@'
			+Integer.toHexString(hashCode())
			+": "
			+x0
      +", "
      +x1
			+", "
			+y0
      +", "
			+y1
			+", "
			+z0
      +", "
			+z1;
	}
}
