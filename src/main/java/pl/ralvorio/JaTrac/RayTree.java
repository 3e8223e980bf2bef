/*
 * Traces rays through the scene and shades each hit by combining photon-map lookups, an irradiance
 * cache fed by a ring-and-stratum final gather, direct light from the scene lights, and recursive
 * mirror and refraction rays. trace finds the nearest hit and hands it to shade. shade picks a
 * base colour, adds the diffuse terms, and spawns reflected or transmitted rays that call trace
 * again with a deeper level and a smaller weight. The photon stores and passNumber are assigned
 * from outside and must be set before shade reaches the branches that read them.
 */
package pl.ralvorio.JaTrac;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

import java.util.Iterator;

/**
 * performs ray tracing and constructs the ray tree
 */
class RayTree {
	
	
	final static double SECONDARY_DISTANCE_THRESHOLD = .005;
	Scene scene;
	IntersectionTester iTester;
	PhotonStore globalPhotonMap;
	PhotonStore causticPhotonMap;

	PhotonStore globalImportanceMap;
	PhotonStore causticImportanceMap;
	
	/**
	 * Built in the constructor; only gathers at primary hits (diffuseReflectionCount 0) read from
	 * it or insert into it.
	 */
	IrradianceCache irradianceCache = null;
	IrradianceCache irradianceCache2 = null;
	
	/**
	 * Only the value 2 enables the caustic estimate and the direct-light loop in shade.
	 */
	byte passNumber;

	/**
	 * Reflection and refraction rays are spawned only while k + 1 stays within this limit, so with
	 * 3 a ray traced at k = 1 can recurse down to k = 3.
	 */
	int maxRecurseLevel;

  /**
   * @param scene
   * @param maxRecurseLevel
   */
  public RayTree(final Scene scene, final int maxRecurseLevel) {
    this.scene = scene;
    
    iTester = this.scene.iTester;
    
    // The cache spans a cube built from a copy of the scene's bounding box, so the scene's own box
    // is not altered.
    irradianceCache = new IrradianceCache(new BoundingBox(this.scene.getBoundingBox()).cube(), .2);
    
    this.maxRecurseLevel = maxRecurseLevel;
    
  }

	/**
	 * Estimates irradiance at p over the hemisphere about v by stratifying it into ringCount
	 * azimuth rings times sampleCount elevation bands and tracing one FINALGATHER ray per cell. At
	 * primary hits it first queries the cache. On a miss it stores the result with rotational and
	 * translational gradients and the harmonic mean hit distance. Deeper gathers use a 3 by 1 grid
	 * and bypass the cache.
	 */
	private Spectrum gatherDiffuse(Point p, Vec v, Ray r, Primitive prim) {

		int sampleCount;

		int ringCount;
		// First bounce: 10 bands and (int)(10 * PI) = 31 rings, so 310 rays; later bounces trace 3
		// rays.
		if (r.diffuseReflectionCount < 1) {
			sampleCount = 10;
			ringCount = (int) (sampleCount * PI);
		} else {
			ringCount = 3;
			sampleCount = 1;
		}
		
		Spectrum nearestEnough = null;
		
		if (r.diffuseReflectionCount < 1) {
			nearestEnough = irradianceCache.find(p, v);
			if (nearestEnough != null)
				return nearestEnough;
		}
		
		// tj, sj and v form the local frame; THTransform rotates hemisphere directions from it
		// into world space.
		Vec tj = prim.getTangent(p, v);
		Vec sj = tj.cross(v);
		sj.unit();

		Mat4 THTransform = new Mat4(tj, sj, v);

		Spectrum e = Spectrum.create();

		double invDistSum = 0;
		// R counts gather rays that hit something, and invDistSum adds their inverse distances; R
		// / invDistSum is the harmonic mean stored with the cache entry.
		double R = 0;
		Spectrum Li = null;

		// Row 0 collects the rotational gradient, row 1 the radial part and row 2 the ring part of
		// the translational gradient; rows 1 and 2 are merged after the loop. Columns are x, y, z.
		Spectrum[][] gradientVec = new Spectrum[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) {
				gradientVec[i][j] = Spectrum.create();
			}
		// Entries not yet overwritten in the current ring still hold the previous ring's values;
		// prevRing0 keeps ring 1 so the last pass can wrap around.
		Spectrum[] prevRing = new Spectrum[sampleCount];
		Spectrum[] prevRing0 = new Spectrum[sampleCount];
		double[] prevRingDist = new double[sampleCount];

		Spectrum tangentSum = Spectrum.create();
		Spectrum radialSum = Spectrum.create();
		Spectrum ringSum = Spectrum.create();

		// The extra ring ringCount + 1 traces nothing; it only forms the differences between the
		// last ring and ring 1.
		for (int ringIndex = 1; ringIndex <= ringCount + 1; ringIndex++) {

			tangentSum.zero();
			radialSum.zero();
			ringSum.zero();

			for (int sampleIndex = 1; sampleIndex <= sampleCount; sampleIndex++) {

				double hiRand = Math.random();
				double loRand = Math.random();

				// u is jittered inside band sampleIndex. Clamping keeps sqrt(u) below 1, so dt
				// stays short of the horizon, where tan(dt) would diverge; for example sampleIndex
				// 10 with hiRand 0 gives u = 1, which is clamped.
				double u = ((double) sampleIndex - hiRand) / sampleCount;
				if (Math.abs(1 - u) < 1e-8)
					u = 1 - 1e-8;
				double dt = asin(sqrt(u));
				double dp = 2 * PI * ((double) ringIndex - loRand) / ringCount;

				// A ray that misses keeps infinite distance, adds nothing to the harmonic mean and
				// makes its gradient divisions vanish.
				double dist = Double.POSITIVE_INFINITY;

				if (ringIndex <= ringCount) {
					Vec direction = THTransform.timesDirection(new Vec(dp, dt));
					Ray ray = new Ray(p, direction);
					ray.diffuseReflectionCount = r.diffuseReflectionCount + 1;
					ray.specularReflectionCount = r.specularReflectionCount;
					// diffuse ray
					ray.type = Ray.FINALGATHER;
					ray.generation++;
					Li = trace(1, 1, ray).spectrum;
					if (ray.intersections.size() != 0) {
						dist = ((Intersection) ray.intersections.first()).t;
						// The .001 floor keeps 1 / dist finite, so one very close hit cannot
						// dominate the mean or the gradients.
						if (dist < .001)
							dist = .001;
						invDistSum += 1 / dist;
						R += 1;
					}
					e.add(Li);
					tangentSum.MAC(-tan(dt), Li);
				}

				if (ringIndex >= 2) {
					Spectrum LiTemp;
					double rr = sqrt((double) sampleIndex / sampleCount);
					// prevRing[sampleIndex - 2] was already overwritten in this ring, so this
					// difference is between neighbouring elevation bands of the same ring.
					if (sampleIndex >= 2 && ringIndex <= ringCount) {
						if (Li == null)
							LiTemp = Spectrum.create();
						else
							LiTemp = Li.duplicate();
						if (prevRing[sampleIndex - 2] != null)
							LiTemp.substract(prevRing[sampleIndex - 2]);
						double temp = cos(asin(rr));
						radialSum.MAC(rr * (temp * temp) / min(dist, prevRingDist[sampleIndex - 2]), LiTemp);
					}

					// On the closing pass the current value becomes ring 1's sample, so ring 1 is
					// compared with the last ring.
					if (ringIndex == ringCount + 1)
						Li = prevRing0[sampleIndex - 1];

					if (Li == null)
						LiTemp = Spectrum.create();
					else
						LiTemp = Li.duplicate();
					// prevRing[sampleIndex - 1] is still the previous ring's value here, which
					// gives the azimuthal difference.
					if (prevRing[sampleIndex - 1] != null)
						LiTemp.substract(prevRing[sampleIndex - 1]);
					ringSum.MAC((sqrt((double) (sampleIndex + 1) / sampleCount) - rr) / min(dist, prevRingDist[sampleIndex - 1]), LiTemp);
				}

				prevRing[sampleIndex - 1] = Li.duplicate();
				prevRingDist[sampleIndex - 1] = dist;
				if (ringIndex == 1)
					prevRing0[sampleIndex - 1] = Li;

			}

			radialSum.scale(2 * PI / ringCount);
			double index = 2 * PI * (double) ringIndex / ringCount;
			// asin(1) is PI / 2, so the gradient directions below lie in the tangent plane.
			double dtp = asin(1.);

			Vec radialDirection = THTransform.timesDirection(new Vec(index, dtp));
			gradientVec[1][0].MAC(radialDirection.x, radialSum);
			gradientVec[1][1].MAC(radialDirection.y, radialSum);
			gradientVec[1][2].MAC(radialDirection.z, radialSum);

			Vec ringDirection = THTransform.timesDirection(new Vec(PI / 2. + 2 * PI * (double) (ringIndex - 1) / ringCount, dtp));
			gradientVec[2][0].MAC(ringDirection.x, ringSum);
			gradientVec[2][1].MAC(ringDirection.y, ringSum);
			gradientVec[2][2].MAC(ringDirection.z, ringSum);

			Vec tangentDirection = THTransform.timesDirection(new Vec(PI / 2. + 2 * PI * (double) ringIndex / ringCount, dtp));
			gradientVec[0][0].MAC(tangentDirection.x, tangentSum);
			gradientVec[0][1].MAC(tangentDirection.y, tangentSum);
			gradientVec[0][2].MAC(tangentDirection.z, tangentSum);

		}

		// PI / (rings * bands) is the cosine-weighted estimator weight, for example PI / 310 on a
		// first bounce.
		gradientVec[0][0].scale(PI / (ringCount * sampleCount));
		gradientVec[0][1].scale(PI / (ringCount * sampleCount));
		gradientVec[0][2].scale(PI / (ringCount * sampleCount));

		gradientVec[1][0].add(gradientVec[2][0]);
		gradientVec[1][1].add(gradientVec[2][1]);
		gradientVec[1][2].add(gradientVec[2][2]);

		e.scale(PI / (ringCount * sampleCount));

		// harmonic mean distance to the hit surfaces
		double meanDist = R / invDistSum;
		if (r.diffuseReflectionCount < 1) {
			irradianceCache.insert(p, v, e, gradientVec, meanDist);
		}

		return e;

	}

	/**
	 * Writes the result into r.spectrum and returns r itself, so callers can also read
	 * r.intersections, as gatherDiffuse does for hit distance. k is the recursion depth, and shade
	 * uses weight to prune branches.
	 */
	public Ray trace(int k, double weight, Ray r) {

		if (iTester.intersectRay(r)) {
			Intersection intr = (Intersection) r.intersections.first();

			Point p = r.rayPoint(intr.t);

			Vec v = intr.primitive.getNormal(p, intr);

			// A normal facing along the ray is flipped, so back faces shade like front faces and
			// generateTransmittedRay sees -r·v >= 0.
			if (r.dot(v) > 0) {
				v.negate();
			}

			r.spectrum = shade(k, weight, p, v, r, intr);

		} else {
			if (scene.camera.mediumSpectrum == null)
				r.spectrum = Spectrum.create();
			else
				r.spectrum = scene.camera.mediumSpectrum.duplicate();
		}

		return r;

	}

	/*** this method gets called to shade the various hits ***/
	public Spectrum shade(int k, double weight, Point p, Vec v, Ray r, Intersection intr) {
		Primitive prim = intr.primitive;

		// e gathers the light that is tinted by Kd1 and then receives reflected and refracted
		// radiance.
		Spectrum e = Spectrum.create();
		Spectrum spec = Spectrum.create();

		Spectrum irr = null;

		Surface surface = prim.getSurface();
		Spectrum bsdf;

		// An emitter seen without a diffuse bounce shows the light's spectrum scaled by a fixed
		// factor of 50.
		if (prim.light != null && r.diffuseReflectionCount == 0) {
			bsdf = prim.light.getSpectrum().duplicate();
			bsdf.scale(50);
		} else if (surface.shader != null) {
			// the colour that the shaders leave in their parameters is the one shown
			Shader.Parameters parameters = Shader.createParameters(r, p, v, prim);
			Shader.applyAll(parameters);
			bsdf = parameters.primSpectrum;
		} else {
			bsdf = Texture.processAll(prim, p, v);
		}

		// Unshaded primitives seen directly return their base colour unlit.
		if (prim.unshaded && r.diffuseReflectionCount == 0)
			return bsdf;

		Spectrum Kd1 = bsdf.duplicate();
		Kd1.scale(surface.diffuseCoeff);

		Spectrum Ks1 = bsdf.duplicate();
		Ks1.scale(surface.specularCoeff);

		// Caustics are added only on pass 2, at primary hits whose diffuse weight exceeds .01.
		if (passNumber == 2 && r.diffuseReflectionCount == 0 && surface.diffuseCoeff * weight > .01) {
			Spectrum scaustic = IrradianceEstimator.convexHull(causticPhotonMap, p, v, .1, 150);
			if (scaustic != null) {
				e.MAC(3.14, scaustic);
			}
		}

		double distThreshold = .001;
		// For example, diffuseCoeff .5 at weight .001 gives .0005, so the diffuse term is skipped.
		if (surface.diffuseCoeff * weight > distThreshold) {

			// && binds first: gather hits at positive t, or any deeper ray, use the global photon
			// map's stored irradiance instead of recursing, so gathers stop after one bounce.
			if (r.diffuseReflectionCount > 0 && intr.t > 0 || r.diffuseReflectionCount > 1) {
				irr = globalPhotonMap.getPrecalculatedIrradiance(p, v);
				if (irr != null) {
					e.MAC(1, irr);
				}
			} else {

				e.add(gatherDiffuse(p, v, r, prim));

				if (passNumber == 2) {

					Iterator iterator = Scene.lights.iterator();
					while (iterator.hasNext()) {
						final Light light = (Light) iterator.next();

						// -1 means a shadow test is still pending; 1 means shadows are off and the
						// light is unoccluded.
						double shadowed;
						if (prim.shadows && scene.camera.screen.shadows)
							shadowed = -1;
						else
							shadowed = 1;

						Vec lightVec = new Vec(light.getOrigin(), p);
						double lightDist = lightVec.length();
						lightVec.unit();

						if (light instanceof AreaLight || light instanceof SphericalLight) {
							// The assignment runs only when a test is pending, and the light must
							// return a positive factor.
							if (shadowed != -1 || (shadowed = light.shadow(this, p, v, lightVec, lightDist)) > 0) {
								e.MAC(schlick(v, r) * shadowed, light.getSpectrum());
							}
						} else {
							double lambertian;
							// Lights other than area and spherical lights also need a positive
							// cosine between the normal and lightVec.
							if ((lambertian = v.dot(lightVec)) > 0 && (shadowed != -1 || (shadowed = light.shadow(this, p, v, lightVec, lightDist)) > 0))
								e.MAC(lambertian * schlick(v, r) * shadowed, light.getSpectrum());
						}
					}
				}
				if (r.diffuseReflectionCount == 1) {
					e.scale(1 / PI);
				}
			}

		}

		// Ambient is added before the Kd1 tint, so it is coloured by the diffuse coefficient too.
		if (scene.camera.ambientSpectrum != null) {
			e.add(scene.camera.ambientSpectrum);
		}

		e.interact(Kd1);

		/**
		 * Gather reflected light
		 */
		spec.interact(Ks1);
		// Only rays without diffuse bounces spawn reflection and refraction, and only within the
		// depth limit.
		if (r.diffuseReflectionCount == 0 && k + 1 <= maxRecurseLevel) {
			Ray reflectedRay = generateSpecularRay(p, v, r);
			double vdotro = v.dot(reflectedRay);
			double R;

			// Schlick's Fresnel approximation
			if (surface.reflectionCoeff > 0)
				R = surface.reflectionCoeff + (1 - surface.reflectionCoeff) * pow(1 - v.dot(reflectedRay), 5);
			else
				R = 0;

			// Diffuse-gather rays (FINALGATHER) need at least .02 of weight to spawn a reflection,
			// while other rays need only .001. This bounds recursion cost inside gathers.
			if (r.type != Ray.FINALGATHER && R * weight > distThreshold || R * weight > .02) {
				int phong = 1;
				if (r.generation > 0 || surface.reflectionCoeff != .2)
					phong = 1;

				// Orthonormal frame about the mirror direction, so cone samples can be rotated
				// into world space.
				Vec vw = reflectedRay.cross(v);
				vw.unit();
				Vec vu = vw.cross(reflectedRay);
				vu.unit();

				Mat4 conePathTransform = new Mat4(vu, vw, reflectedRay);

				int i = 0;
				int j = 0;

				double phi;
				double e2 = .0015;
				// acos(1 - r1 + r1 * rc) spans 0 at r1 = 0 to .0015 degrees at r1 = 1, sampling
				// the cone uniformly in solid angle.
				double rc = Math.cos(Math.toRadians(e2));

				// i and j step through a phong by phong grid, and each sample is weighted 1 /
				// (phong * phong).
				for (int k1 = 0; k1 < phong * phong; k1++) {
					double r1 = (Math.random() + i) / (double) phong;
					double r2 = (Math.random() + j) / (double) phong;

					double theta = Math.acos(1 - r1 + r1 * rc);
					phi = 2 * PI * r2;
					i++;
					i %= phong;
					if (i == 0)
						j++;

					Vec reflectedRayVec = conePathTransform.timesDirection(new Vec(phi, theta));
					reflectedRay = new Ray(p, reflectedRayVec);
					reflectedRay.generation = r.generation + 1;
					reflectedRay.diffuseReflectionCount = r.diffuseReflectionCount;
					reflectedRay.specularReflectionCount = r.specularReflectionCount + 1;
					// Passing R * weight shrinks the weight of each deeper branch until the
					// thresholds stop it.
					r.reflectedRay = trace(k + 1, R * weight, reflectedRay);

					Spectrum ll = r.reflectedRay.spectrum.duplicate();

					ll.interact(R, bsdf);

					double oos = 1. / (phong * phong);
					e.MAC(oos, ll);
				}
			}

			double T;
			if (surface.transmissionCoeff > 0) {
				// For example, R = .3 on a transmissive surface leaves T = .7.
				T = 1 - R;
			} else
				T = 0;

			if (r.type != Ray.FINALGATHER && T * weight > distThreshold || T * weight > .02) {
				Ray refractedRay = generateTransmittedRay(p, v, r);
				// Here reflectedRay is the last cone sample if the reflection branch ran,
				// otherwise the mirror ray.
				if (refractedRay == null) {
					// total internal reflection
					refractedRay = new Ray(reflectedRay);
				}

				r.transmittedRay = trace(k + 1, T * weight, refractedRay);
				Spectrum ll = r.transmittedRay.spectrum.duplicate();
				ll.interact(T, bsdf);
				e.add(ll);
			}
		}

		e.add(spec);
		return e;
	}


	// c / (m - m * c + c)
	public double geometricalTerm(double cosn, double m) {
		// Rises monotonically from 0 at c = 0 to 1 at c = 1; with m = .2, c = .5 gives .5 / .6 ≈
		// .833.
		double c = cosn;
		return c / (m - m * c + c);
	}

	public double geom(Vec N, Ray I, Vec L) {
		// V is the reversed incoming direction, and the result is min(1, 2 N·H N·V / V·H, 2 N·H
		// N·L / V·H).
		Vec V = new Vec(I);
		V.negate();
		Vec H = V.average(L);
		double NH = 2 * N.dot(H);
		double normHAngle = V.dot(H);
		return min(min(1, NH * N.dot(V) / normHAngle), NH * N.dot(L) / normHAngle);

	}

	public double schlick(Vec N, Ray I) {
		double f0 = .5;
		double m = .2;
		double n1 = 1;
		double temp = 4 * m * (1 - m);
		double x = m < .5 ? 0 : 1 - temp;
		double y = m < .5 ? 1 - temp : 0;

		// The returned factor is min(1, geometricalTerm(N·V, .2)): 1 when viewed head-on and about
		// .833 at N·V = .5; shade scales direct light by it.
		Vec V = new Vec(I);
		Vec R = N.addScalarMultiple(-2 * N.dot(V), V);
		V.negate();
		Vec H = R.average(V);
		double VH = V.dot(H);
		double NH = N.dot(H);
		double NV = V.dot(N);
		double NR = R.dot(N);
		N.dot(H);
		double cosA = 1;
		double R0 = f0 + (1 - f0) * pow(1 - VH, 5);
		double D = m / pow((1 + m * NH - NH * NH), 2);
		double S = sqrt(n1 / (n1 * n1 - n1 * n1 * cosA * cosA + cosA * cosA));
		double G = (geometricalTerm(NV, m) * geometricalTerm(NR, m) * D * S + 1 - geometricalTerm(NV, m) * geometricalTerm(NR, m)) / (4 * PI * NV * NR);

		return min(1, geometricalTerm(NV, m));
	}

	/**
	 * 
	 * generate a cosine-distributed diffuse ray
	 */
	public static Ray generateDiffuseRay(final Point p, final Vec v, final Primitive prim, final Ray r, final Halton halton) {
		// Cosine-weighted: radius sqrt(t) and height sqrt(1 - t), so t = .25 gives height .866,
		// about 30 degrees off the normal.
		Vec tj = prim.getTangent(p, v);
		Vec sj = tj.cross(v);

		sj.unit();

		double u;
		double t;

		// Halton dimensions 5 and 7 are read once, and the sequence is then marked exhausted.
		if (halton != null) {
			t = halton.get(5);
			u = halton.get(7);
			halton.exhausted = true;
		} else {
			u = Math.random();
			t = Math.random();
		}

		Vec diffuseVec = new Vec(Math.cos(2 * Math.PI * u) * sqrt(t), Math.sin(2 * Math.PI * u) * sqrt(t), sqrt(1 - t));

		diffuseVec = new Mat4(tj, sj, v).timesDirection(diffuseVec);

		Ray diffuse;

		diffuse = new Ray(p, diffuseVec);
		diffuse.generation = r.generation + 1;
		diffuse.diffuseReflectionCount = r.diffuseReflectionCount + 1;
		diffuse.specularReflectionCount = r.specularReflectionCount;

		return diffuse;
	}

	/**
	 * 
	 * generate a mirror-reflected ray
	 */
	public static Ray generateSpecularRay(final Point p, final Vec v, final Ray r) {
		Vec mirrorDirection = v.addScalarMultiple(-2 * v.dot(r), r);
		Ray reflectedRay = new Ray(p, mirrorDirection);
		// A specular bounce increments specularReflectionCount and carries diffuseReflectionCount
		// over unchanged.
		reflectedRay.generation = r.generation + 1;
		reflectedRay.diffuseReflectionCount = r.diffuseReflectionCount;
		reflectedRay.specularReflectionCount = r.specularReflectionCount + 1;
		return reflectedRay;
	}

	/**
	 * refracted ray
	 */
	public static Ray generateTransmittedRay(final Point p, final Vec v, final Ray r) {
		double out = 1;
		double in = 1;
		// r must already have been intersected, since the first hit gives the surface and whether
		// the ray is entering.
		Surface surface = ((Intersection) r.intersections.first()).surface;
		if (surface != null) {
			if (((Intersection) r.intersections.first()).entering)
				in = surface.refractionIndex;
			else
				out = surface.refractionIndex;
		}

		double eta = out / in;
		double b = -r.dot(v);
		// A negative value means total internal reflection: leaving index 1.5 with eta 1.5 and b =
		// .5 gives 1 - 2.25 * .75 = -.6875, so null is returned.
		double Rcheck = 1 - eta * eta * (1 - b * b);
		if (Rcheck < 0)
			return null;

		Ray t = new Ray(p, r.linearCombination(eta, eta * b - sqrt(Rcheck), v));
		t.generation = r.generation + 1;

		t.diffuseReflectionCount = r.diffuseReflectionCount;
		t.specularReflectionCount = r.specularReflectionCount + 1;
		return t;
	}

}
