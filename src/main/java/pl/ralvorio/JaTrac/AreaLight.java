package pl.ralvorio.JaTrac;

/**
 * {@link Rectangle} light source class. The source can be visible or invisible.
 * During {@link #initialize} creates primitive for dedicated intersection
 * routines. The shadowfeeler routine aims at multiple positions on the
 * rectangle (5x5) with random displacement instead of tracing many rays per
 * real shadow.
 */
class AreaLight extends Light implements XmlSettable {
  
  /**
   * Each triple holds an XML name, a field name and a third, empty entry; the corners p1 to p4 are
   * stored in x1 to x4.
   */
  public String[] getParamArray() {
    return ParamHelper.mergeParams(super.getParamArray(), new String[] {
      "visible",  "visible",  "",
      "p1",       "x1",       "",
      "p2",       "x2",       "",
      "p3",       "x3",       "",
      "p4",       "x4",       "",
      "surface",  "surface",  "" });
  }
  
  public String[] getAttachArray() {
    return null;
  }
  
	Point x1, x2, x3, x4;
	Vec line1, line2, normal;
	boolean visible=true;
	Surface surface;
	Vec tangent1, tangent2;
	Mat4 rotationMatrix;
	Spectrum originalSpectrum;

	// no. of rays to shoot in one dimension (25 rays for shadow feeler)
	final static int SUBDIVISION=5;
	// starting x in parametric space
	final static double START_X = 0.1;
	// step x;
	final static double STEP_X = 0.2;
	// one subdivision throws that much of light
	final static double DARKEN = 0.04;

	public AreaLight() {
	}

	public AreaLight(Point[] x, Spectrum spectrum, Surface s) {
		this(x[0], x[1], x[2], x[3], spectrum, s);
	}

	public AreaLight(Point x1, Point x2, Point x3, Point x4, Spectrum spectrum, Surface s) {
		this.x1 = new Point(x1);
		this.x2 = new Point(x2);
		this.x3 = new Point(x3);
		this.x4 = new Point(x4);
		this.spectrum = spectrum;
		this.surface = s;
		initialize();
	}

	public Object initialize() {
		// calculate line vectors
		line1 = new Vec(x3, x1);
		line2 = new Vec(x4, x2);
		area = line1.length() * line2.length();

		// line1 and line2 are redefined here as the edges from x1, so sampling below treats the
		// light as the parallelogram spanned from x1.
		line1 = new Vec(x2, x1);
		line2 = new Vec(x4, x1);
		this.normal = line1.cross(line2);
		normal.unit();
		
		tangent1 = new Vec(line1);
		tangent2 = new Vec(line2);
		tangent1.unit();
		tangent2.unit();
		rotationMatrix = new Mat4(tangent1, tangent2, normal);
		// Initialisation scales the spectrum in place, so calling initialize a second time
		// multiplies the intensity again.
		spectrum.scale(intensity);
		originalSpectrum = spectrum.duplicate();
		// calculate center
		origin = new Point((x1.x + x2.x + x3.x + x4.x) / 4, (x1.y + x2.y + x3.y + x4.y) / 4, (x1.z + x2.z + x3.z + x4.z) / 4);
		Level level = new Level();
		level.setParent(parent);
		if (visible) {
			Rectangle r = new Rectangle(x1, x2, x3, x4);
			Mapping mapping = new Mapping();
			mapping.setSurface(surface);
			r.setMapping(mapping);
			r.spectrum = spectrum.create(Spectrum.white);
			r.castShadows = false;
			r.unshaded = true;
			r.light = this;
			level.add((TreeNode) r.initialize());
		}
		level.add(this);
		return level;
	}

	public void emitPhoton(PhotonShooter shooter, Halton halton) throws PhotonStoreException {
		double rand1, rand2, rand3, rand4;

		if (halton != null) {
			rand1 = halton.get(2);
			rand2 = halton.get(3);
			rand3 = halton.get(11);
			rand4 = halton.get(13);
			// Each photon uses a single set of Halton values; the flag tells the caller the
			// sequence must advance.
			halton.exhausted = true;
		} else {
			rand1 = Math.random();
			rand2 = Math.random();
			rand3 = Math.random();
			rand4 = Math.random();
		}
		// asin(sqrt(u)) gives a cosine-weighted polar angle about the light normal.
		double angle2 = Math.asin(Math.sqrt(rand3));
		Vec dir = new Vec(2 * Math.PI * rand4, angle2);
		dir = rotationMatrix.timesDirection(dir);

		Point o = new Point(line1.x * rand1 + line2.x * rand2 + x1.x, line1.y * rand1 + line2.y * rand2 + x1.y,
			line1.z * rand1 + line2.z * rand2 + x1.z
		);

		Ray r = new Ray(o, dir);
		r.generation++;
		r.type = Ray.PHOTON;
		emitted++;
		shooter.tracePhoton(r, originalSpectrum, halton);
	}

	/**
	 * The light starts at 1.0, and each of the 25 cells subtracts up to DARKEN (0.04), so a fully
	 * blocked light gives 0.
	 */
	public double shadow(RayTree rayTree, final Point p, final Vec l, final Vec n, double len) {

		double h = 1.0;
		double y = START_X;
		Primitive hidden = null;

		for (int i = 0; i < SUBDIVISION; i++) {
			double x = START_X;
			for (int j = 0; j < SUBDIVISION; j++) {
				// random displacement within the cell
				double dx = Math.random() / SUBDIVISION - START_X;
				double dy = Math.random() / SUBDIVISION - START_X;
				double px = x + dx;
				x += STEP_X;
				double py = y + dy;

				Point o=new Point(
						line1.x * px + line2.x * py + x1.x,
						line1.y * px + line2.y * py + x1.y,
						line1.z * px + line2.z * py + x1.z
				);
				Vec ln=new Vec(o, p);
				
				// Samples lying behind the surface or the emitter count as blocked.
				if(l.dot(ln)<=0) {
					h-=DARKEN;
					continue;
				}
				if(-normal.dot(ln)<=0) {
					h-=DARKEN;
					continue;
				}

				Ray ray = new Ray(p, ln);
				double length = ln.length();
				
				// check against hidden
				if (hidden != null) {
					if (hidden.intersect(ray) > 0) {
						// if we hit (so we're still in shadow after jittering)
						if (((Intersection)ray.intersections.first()).t<length-1e-8) {
							h-=DARKEN;
							continue;
						}
					} else
						hidden = null;
				}
				
				// check against other objects
				if (rayTree.iTester.intersectShadowfeeler(ray, length)) {
					if (((Intersection)ray.intersections.first()).t<length-1e-8) {
						hidden = ((Intersection)ray.intersections.first()).primitive;
						h-=DARKEN;
						continue;
					}
				}

        // attenuated distance
        double dist = length * length;
        ln.unit();
        double lambert=Math.max(0, -normal.dot(ln));
        double alpha=Math.max(0, l.dot(ln));
        double contribution = lambert * alpha / dist;
        // A sample that is unoccluded but has little contribution still darkens the result by up
        // to DARKEN.
        h-=DARKEN*Math.min(1, 1-contribution);
			}
			y += STEP_X;
		}
		
		return Math.max(0, h);
	}
}
