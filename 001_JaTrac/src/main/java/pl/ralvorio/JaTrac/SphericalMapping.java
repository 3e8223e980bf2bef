package pl.ralvorio.JaTrac;

class SphericalMapping extends Mapping {
	Point center;
	Vec sPole;
	Vec sEquator;
	Vec crossSpSe;
	final double recPI=1/Math.PI;
	final double recTwoPI= 1/(2 * Math.PI);
	
	public SphericalMapping(Point center, Vec sphericalPole, Vec sphericalEquator) {
		this.sPole=new Vec(sphericalPole);
		this.sEquator=new Vec(sphericalEquator);
		this.crossSpSe=sPole.cross(sEquator);
		
	}
	
	/**
	 * vn must be a unit normal; v is the polar angle over pi, from 0 to 1.
	 */
	public Point getUV(Point p, Vec vn) {
		double u=0,v=0;
			
		double angle=Math.acos(-vn.dot(sPole));
		v=angle*recPI;
		
		
		// At either pole sin(angle) is zero and longitude is undefined, so u is pinned to 0.
		if(v<1e-09 || Math.abs(1-v)<1e-09) u=0;
		else {
			u=sEquator.dot(vn)/Math.sin(angle);
			// Clamped because rounding can push the ratio just past ±1, where acos returns NaN.
			if(u<-1) u=-1;
			else if(u>1) u=1;
			u=Math.acos(u);
			u*=recTwoPI;
			
			// the side of the equator is chosen by the sign against the pole/equator cross product
			if(crossSpSe.dot(vn)>0.0) {;}
			else u=1-u;
				
		}
		
		return new Point(u,v,0.0);
	}
	
}
