/*
 * Planar polygon primitive. initialize computes a plane normal, a tangent along the first edge,
 * the plane offset D and the axis where the normal is largest. intersect finds where the ray meets
 * the plane, projects the vertices onto the other two axes relative to that hit, and counts edge
 * crossings to decide whether the hit lies inside. Each hit is recorded on the ray as entering or
 * leaving, based on the sign of the normal against the ray direction.
 */
package pl.ralvorio.JaTrac;

class Polygon extends Primitive implements XmlSettable {
	/**
	 * uv holds the 2D projection of the vertices, and every intersect call overwrites it with
	 * vertices shifted relative to that call's hit point.
	 */
	Point[] v, uv;
	Vec normal;
	Vec tangent;
	double D;
	int dominant;

	public Polygon() {}

	public Polygon(Point[] points) {
		v = new Point[points.length];
		
		for (int i=0; i<points.length; i++) {
			this.v[i] = new Point(points[i]);
		}

		initialize();
	}

	final private static int AXIS_X = 1;
	final private static int AXIS_Y = 2;
	final private static int AXIS_Z = 3;
	
	public Object initialize() {
		int n = 0;
		// The v0-v1 edge is crossed with the successive edges until the result is non-degenerate;
		// the first pairing is parallel to v0-v1 and gives zero, so the edge v1-v2 normally
		// decides.
		Vec temp = new Vec(v[0].x - v[1].x, v[0].y - v[1].y, v[0].z - v[1].z); 
		
		// obliczanie normalnej płaszczyzny
		do {
			normal = temp.cross(new Vec(v[(n+1)%v.length], v[n]));
			normal.unit();
		} while (++n < v.length && normal.length() < 1e-8);

		// not planar!
		if (n == v.length && normal.length() < 1e-8) {
			System.out.println("Strange polygon!");
		}

		// obliczanie stycznej
		tangent = new Vec(v[0].x - v[1].x, v[0].y - v[1].y, v[0].z - v[1].z);
		tangent.unit();

		// przesunięcie płaszczyzny
		D = -(normal.x*v[1].x + normal.y*v[1].y + normal.z*v[1].z);
		
		// konwersja punktów na przestrzen UV
		double nx = Math.abs(normal.x);
		double ny = Math.abs(normal.y);
		double nz = Math.abs(normal.z);

		uv = new Point[v.length];
		// Dropping the axis where |normal| is largest gives the projection that shrinks the
		// polygon least; ties favour x, then y.
		if (nx >= ny && nx >= nz) {
			for (int i=0; i<v.length; i++) 
				uv[i] = new Point(v[i].y, v[i].z, 0.0);
			dominant = AXIS_X;
		} else if (ny >= nx && ny >= nz) {
			for (int i=0; i<v.length; i++) 
				uv[i] = new Point(v[i].x, v[i].z, 0.0);
			dominant = AXIS_Y;
		} else if (nz >= nx && nz >= ny) {
			for (int i=0; i<v.length; i++) 
				uv[i] = new Point(v[i].x, v[i].y, 0.0);
			dominant = AXIS_Z;
		}

        return this;
	}
	
	public String[] getParamArray() {
		return ParamHelper.mergeParams(super.getParamArray(), new String[] {
				"infinite", "infinite", ""
		});
	}

	public String[] getAttachArray() {return null;}

	public int intersect(Ray r) {
		double p1x, p1y;
		// Vd is normal·direction; its sign later tells an entry from an exit.
		double Vd = (normal.dot(r));
		double t = 0.0, alfa = 0.0;
		
		// równoległy
		if (Vd == 0.0) return 0;
		
		// odległość
		t = -(normal.dot(r.origin)+D)/Vd;
		if (t < 1e-8) return 0;
				
		switch (dominant) {
		case AXIS_X:
			// śledź w kierunku x
			p1x = (r.y * t) + r.origin.y;
			p1y = (r.z * t) + r.origin.z;
			
			for (int i=0; i<v.length; i++) {
				uv[i] = new Point(v[i].y - p1x, v[i].z - p1y, 0.0);
			}
			break;
			
		case AXIS_Y:
			// śledź w kierunku y
			p1x = (r.x * t) + r.origin.x;
			p1y = (r.z * t) + r.origin.z;
			
			for (int i=0; i<v.length; i++) {
				uv[i] = new Point(v[i].x - p1x, v[i].z - p1y, 0.0);
			}
			break;
			
		case AXIS_Z:
			// śledź w kierunku z
			p1x = (r.x * t) + r.origin.x;
			p1y = (r.y * t) + r.origin.y;
			
			for (int i=0; i<v.length; i++) {
				uv[i] = new Point(v[i].x - p1x, v[i].y - p1y, 0.0);
			}
			break;

		default:
			break;
		}
		
		// In the shifted frame, edges that cross the positive x-axis are counted, with y = 0 taken
		// as the positive side; an odd count means the hit is inside.
		int sect = 0;
		
		int sgn1, sgn2;
		if (uv[0].y < 0.0)
			sgn1 = -1;
		else
			sgn1 = 1;
		
		// algorytm przecinania
		for (int i=0; i < uv.length; i++) {
			if (uv[(i+1) % uv.length].y < 0.0) 
				sgn2 = -1;
			else 
				sgn2 = 1;
			
			if (sgn1 != sgn2) {
				// czy oba x na prawo od y-axis
				if (uv[i].x > 0 && uv[(i+1) % uv.length].x > 0)
					sect++;
				// czy oba x na lewo od y-axis
				else if (!(uv[i].x > 0 || uv[(i+1) % uv.length].x > 0))
					;
				else {
					// sprawdzić czy przecinają na prawo od y-axis
					double xi = uv[i].x - 
					uv[i].y * ( uv[(i+1) % uv.length].x - uv[i].x ) /
							   ( uv[(i+1) % uv.length].y - uv[i].y );

					if (xi > 0) sect++;
				}
			}
			
			sgn1 = sgn2;
		}

		// jeśli nieparzysto przecięcia - raporutj przecięcie
		if (sect % 2 == 1) {
            // Vd < 0 means the ray travels against the normal and enters from the front; the
            // boolean flag is true only for the leaving case.
            if (Vd < 0.0) {
                // wejście
            	r.intersections.add(new Intersection(t, this, false, getSurface()));
            } else {
                // zejście
                r.intersections.add(new Intersection(t, this, true, getSurface()));
            }
            
			return 1;
		}
		
		return 0;
	}

	
	public Vec getNormal(Point p) {
		return new Vec(normal);
	}
	
	public Vec getTangent(Point x, Vec n) {
		return new Vec(tangent);
	}	
	
	/**
	 * Grows the given box so it holds every vertex, and returns that same box.
	 */
	public BoundingBox getBoundingBox(BoundingBox res) {
		for (int i=0; i<v.length; i++)
			res.swallow(v[i]);
		return res;
	}
	
	public void toMesh(double maxEdge) {

	}
}
