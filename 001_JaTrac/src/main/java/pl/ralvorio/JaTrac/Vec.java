package pl.ralvorio.JaTrac;

class Vec {

	protected double x, y, z, length;
	boolean normalized=false,measured=false;
	
	public Vec(){
		
	}
	public Vec(Vec v) {
		copy(v);
	}
	public Vec(double x, double y, double z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vec(double a[]) {
		x=a[0];
		y=a[1];
		z=a[2];
	}
	
	public Vec(double x, double y, double z,boolean normalized) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.normalized=normalized;
	}
	
	public Vec(Point p1, Point p2) {
		x=p1.x-p2.x;
		y=p1.y-p2.y;
		z=p1.z-p2.z;
	}
	
	public Vec(Point p) {
		x=p.x;
		y=p.y;
		z=p.z;
	}
	
	
	public void setXYZ(double x1, double y1, double z1) {
		x=x1; y=y1; z=z1;
		measured=false;
		normalized=false;
	}
	
	public void setX(double x1) {
		x=x1;
		measured=false;
		normalized=false;
	}
	
	public void setY(double y1) {
		y=y1;
		measured=false;
		normalized=false;
	}
	
	public void setZ(double z1) {
		z=z1;
		measured=false;
		normalized=false;
	}
	/**
	 * @return The length of a vector. No normalization is involved. 
	 */
	public double length() {
		// Length is cached; every setter clears measured so a stale value is not returned.
		if(measured==false) {
			length=StrictMath.sqrt(x*x+y*y+z*z);
			measured=true;
		}
		return length;
	}
	
	public double dot(Vec v) {
		return v.x*x+v.y*y+v.z*z;
	}

	public Vec cross(Vec v) {
		Vec crossResult;
		try {
			crossResult = new Vec(y*v.z - z*v.y,
					 z*v.x - x*v.z,
					 x*v.y - y*v.x);
		} catch(Exception ex) {
			throw ex;
		} 
		return crossResult;
	}
	
	
	public void mul(double k) {
		x*=k; y*=k; z*=k;
	}
	
	/**Normalizes the vector and returns its length
	 * 
	 * @return Length of the vector before normalization
	 */
	public double unit() {
               double d=length();
               // A zero vector is left unchanged and 0 is returned, so callers get no NaN.
               if(normalized ||d==0) return d;
               x/=d;
               y/=d;
               z/=d;
               normalized=true;
		// Cache is reset and recomputed so length reflects the normalized value, about 1.
		measured=false;
               length(); 
               return d;
	}
	
	/**
	 * Does not clear the flags; length and unit stay valid after negation.
	 */
	public void negate() {
		x=-x;y=-y;z=-z;
	}
	
	/**
	 * Scales this vector, not v: n*this + v. addVectorMultiple is the reverse, this + n*v.
	 */
	public Vec addScalarMultiple(double n, Vec v) {
		Vec crossResult;
		try {
			crossResult = new Vec(n*x+v.x,
					 n*y+v.y,
					 n*z+v.z);
		} catch(Exception ex) {
			throw ex;
		} 
		return crossResult;
		
	}
	
	public Vec addVectorMultiple(Vec v, double n) {
		Vec crossResult;
		try {
			crossResult = new Vec(x + n*v.x,
					 y + n*v.y,
					 z + n*v.z);
		} catch(Exception ex) {
			throw ex;
		} 
		return crossResult;
		
	}
	
	public Vec linearCombination(double a, double b, Vec v) {
		Vec crossResult;
		try {
			crossResult = new Vec(x*a+b*v.x,
					 y*a+b*v.y,
					 z*a+b*v.z);
		} catch(Exception ex) {
			throw ex;
		} 
		return crossResult;
		
	}

        public void copy(Vec v){
                // setXYZ clears the flags, so they are copied afterwards to keep the source's
                // cached state.
                setXYZ(v.x,v.y,v.z);
                measured=v.measured;
                                if (measured) length = v.length();
                                normalized=v.normalized;
        }
                        
        public String toString(){
          String sName = getClass().getName()+'@'+Integer.toHexString(hashCode());
          sName+=": "+String.valueOf(x)+", "+String.valueOf(y)+", "+String.valueOf(z);
          return sName;
        }


}
