/*
 * Maps points onto a quadrilateral's local coordinates for texturing. initialize derives two edges
 * from corner x1, and getUV projects a point onto them, can wrap or mirror values outside the unit
 * range, and rejects points that stay outside it.
 */
package pl.ralvorio.JaTrac;

class PlanarMapping extends Mapping implements XmlSettable {

	Point x1, x2, x3, x4;
	Vec edge1, edge2;
	double edge1LenRec, edge2LenRec; 
	boolean tileU = false, flipU = false, tileV = false, flipV = false;
	
	public PlanarMapping() {}
	
	public PlanarMapping(Point p1, Point p2, Point p3, Point p4) {
		x1 = new Point(p1);
		x2 = new Point(p2);
		x3 = new Point(p3);
		x4 = new Point(p4);
		initialize();
	}

	/**
	 * The two-point form treats p1 and p2 as opposite corners and builds the other two corners
	 * from their x and y, with z set to 0.
	 */
	public PlanarMapping(Point p1, Point p2) {
		x1 = new Point(p1);
		x2 = new Point(p2.x, p1.y, 0.0);
		x3 = new Point(p2);
		x4 = new Point(p1.x, p2.y, 0.0);
		initialize();
	}

	public Object initialize() {
		edge1 = new Vec(x2.x - x1.x, x2.y - x1.y, x2.z - x1.z);
		edge2 = new Vec(x4.x - x1.x, x4.y - x1.y, x4.z - x1.z);
		edge1LenRec = 1.0/edge1.unit();
		edge2LenRec = 1.0/edge2.unit();
		
		return this;
	}
	
	public String[] getParamArray() {
		return ParamHelper.mergeParams(super.getParamArray(), new String[] {
				"p1", "x1", "",
				"p2", "x2", "",
				"p3", "x3", "",
				"p4", "x4", "",
				"tileU", "tileU", "",
				"tileV", "tileV", ""
		});
	}

	public String[] getAttachArray() {return null;}

	public Point getUV(Point p, Vec normal) {
		// relative position in the square
		Vec v = new Vec(p, x1);
		double x = edge1.dot(v) * edge1LenRec;
		double y = edge2.dot(v) * edge2LenRec;
		
		if (tileU) {
			// Tiling keeps the fractional part of |x|, so 2.3 and -2.3 both become 0.3; with
			// flipU, odd tiles are mirrored, so 1.3 becomes 0.7.
			double pu = Math.abs(x);
			if (flipU && Math.floor(pu) % 2.0 == 1.0)
				x = 1.0 - (pu - Math.floor(pu));
			else
				x = pu - Math.floor(pu);
		}

		if (tileV) {
			double pv = Math.abs(y);
			if (flipV && Math.floor(pv) % 2.0 == 1.0)
				y = 1.0 - (pv - Math.floor(pv));
			else
				y = pv - Math.floor(pv);
		}
		
		// not in square
		if (x < 0.0 || x > 1.0 || y < 0.0 || y > 1.0)
            return null;
			
		// The v coordinate is inverted, so a point at y = 0.25 returns v = 0.75.
		return new Point(x, 1.0 - y, 0.0);
	}


}
