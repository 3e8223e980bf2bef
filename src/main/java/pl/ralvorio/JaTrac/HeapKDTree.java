package pl.ralvorio.JaTrac;

/**
 * Uses a heap-based storing scheme. This is an excellent data structure for
 * KD-trees due to the structure of the bifurcation. For example, in a fully
 * balanced (or best case) KD-tree, the top level contains the location for the
 * root node, the second level contains the locations for its two children, the
 * third contains the locations for the 4 children nodes of those two... and so
 * on. This is why KD-trees are best built fully balanced, so a heap of the
 * nodes can be formed. This conserves memory -- as we no longer need pointers
 * to the children of the node -- and it also maximizes cache locality.
 * 
 */
class HeapKDTree extends PhotonStore {
	final static byte GLOBAL = 0;

	final static byte CAUSTIC = 1;

	final static byte INDIRECT = 2;

	public byte type;

	final static byte X = 0;

	final static byte Y = 1;

	final static byte Z = 2;

	// Maximum possible photons in the PhotonMap
	int maxPhotons;

	// Photons *actually* in the PhotonMap
	int storedPhotons;

	int halfStoredPhotons;

	int prevScale;

	int queries = 0;

	// Bounding box of the photons around this PhotonMap.
	BoundingBox photonMapBB;

	// The very nodes of this heap-based KD-Tree.
	Photon[] photonHeap;

	/**
	 * Constructor for a HeapKDTree.
	 * 
	 * @param maxPhotons
	 *            Maximum photons in this KD-tree.
	 */
	public HeapKDTree(int maxPhotons) {
		this.maxPhotons = maxPhotons;
		clear();
	}

	/**
	 * Returns if the KD-tree is full. A full KD-tree cannot hold any more
	 * photons.
	 * 
	 * @return <code>true</code> if <code>storedPhotons >= maxPhotons</code>.
	 */
	public boolean full() {
		return storedPhotons >= maxPhotons;
	}

	/**
	 * Clears the KD-tree to prepare for new input. Basically clears the whole
	 * heap.
	 * 
	 */
	public void clear() {
		// The heap is 1-based and slot 0 stays empty. store can fill up to index maxPhotons+1,
		// which fits within the extra 100 slots.
		photonHeap = new Photon[maxPhotons + 100];
		photonMapBB = new BoundingBox();
		prevScale = 1;
		storedPhotons = 0;
	}

	/**
	 * Returns the number of photons stored in the photon map.
	 * 
	 * @return the number of photons stored in the photon map.
	 */
	public int getStored() {
		return storedPhotons;
	}

	public void precalculateIrradiance() {
		// Runs over heap indices 1 to storedPhotons, printing progress every 1000 photons.
		for (int i = 1; i <= storedPhotons; i++) {
			photonHeap[i].irradianceEstimate = IrradianceEstimator.convexHull(
					this, new Point(photonHeap[i].coord), photonHeap[i].normal,
					0.2, 200);
			if (i % 1000 == 0)
				System.out.print("\r" + i);
		}
		System.out.println();
	}

	/**
	 * Squared radius tries 0.05, 0.2 and then 0.8, and stops once it exceeds 0.25. Returns null
	 * when nothing is found or the photon has no estimate; otherwise returns a copy the caller may
	 * change.
	 */
	public Spectrum getPrecalculatedIrradiance(Point coords, Vec normal) {
		NearestPhotons np = new NearestPhotons(coords, 1);
		Spectrum est = null;
		double size = 0.05;
		double d_ref = 0.5;
		double sqdref = d_ref * d_ref;

		np.normal = normal;
		while (true) {
			// dist2[0] is the squared search radius, reset before each pass.
			np.dist2[0] = size;
			findNearestPhoton(np, 1);
			if (np.found > 0) {

				if (np.index[0].irradianceEstimate != null)
					est = np.index[0].irradianceEstimate.duplicate();
				return est;
			}
			if (size > sqdref)
				break;
			size *= 4.0;

		}
		return est;
	}

	/**
	 * Optimizes the structure of the KD-tree. Currently implements a simple
	 * median split to maximize balanced-ness.
	 * 
	 */
	public PhotonStore optimize() {
		// With one photon or none the stored order is kept and halfStoredPhotons is not changed.
		if (storedPhotons > 1) {
			Photon[] newheap = new Photon[storedPhotons + 1000];
			// Rebuilds into a fresh array with the root at 1 and the children of i at 2i and 2i+1.
			balanceSegment(newheap, 1, 1, storedPhotons);

			photonHeap = newheap;

			// Searches descend from the nodes whose index is below this value, the ones with a
			// child; 10 photons give 6.
			halfStoredPhotons = storedPhotons / 2 + 1;
		} // if
		return this;
	}

	public void scalePhotonPower(double scaleFactor) {
		// Scales indices prevScale through storedPhotons inclusive, then moves prevScale past
		// storedPhotons.
		for (int i = prevScale; i <= storedPhotons; i++) {
			photonHeap[i].power.scale(scaleFactor);
		}
		prevScale = storedPhotons + 1;
	}

	/**
	 * Harmonizing function for the main findNearestPhoton.
	 * 
	 * @param np
	 *            the data structure for the photons
	 */
	public void findNearestPhoton(NearestPhotons np) {
		findNearestPhoton(np, 1);
	}

	public void findNearestPhoton(NearestPhotons np, int index) {
		// A node's second child is missing when the count is even, and the root when it is zero.
		if (index > storedPhotons)
			return;
		Photon photon = photonHeap[index];

		// The offset along the node's split axis is signed. The near side is searched first. The
		// far side is searched only if the offset squared is within the radius.
		if (index < halfStoredPhotons) {
			// split
			double offset = np.coord[photon.split]
					- photon.coord[photon.split];

			if (offset > 0) {
				findNearestPhoton(np, 2 * index + 1);

				if (offset * offset < np.dist2[0])
					findNearestPhoton(np, 2 * index);
			} else {
				findNearestPhoton(np, 2 * index);

				if (offset * offset < np.dist2[0])
					findNearestPhoton(np, 2 * index + 1);
			}
		}

		double dx2, dy2, dz2;
		dx2 = photon.coord[0] - np.coord[0];
		dx2 *= dx2;
		dy2 = photon.coord[1] - np.coord[1];
		dy2 *= dy2;
		dz2 = photon.coord[2] - np.coord[2];
		dz2 *= dz2;
		double distanceSquared = dx2 + dy2 + dz2;

		if (distanceSquared < np.dist2[0]) {
			// Keeps only photons arriving from the side the normal faces and whose own normal is
			// within about 26 degrees of it (cosine 0.9).
			if (np.normal.dot(photon.incidentDirection) > 0.0
					&& np.normal.dot(photon.normal) > 0.9) {
				np.found = 1;
				// Shrinking the radius limits the rest of the search to closer photons.
				np.dist2[0] = distanceSquared;
				np.index[0] = photon;
			}
		}
	}

	/**
	 * Harmonizing function for the main locatePhotons.
	 * 
	 * @param np
	 *            the data structure for the photons
	 */
	public void locatePhotons(NearestPhotons np) {
		locatePhotons(np, 1);
	}

	/**
	 * Main locatePhoton function. Collects references to a certain amount of
	 * Photons within a distance from a point.
	 * 
	 * @param np
	 *            the data structure for the photons
	 * @param index
	 *            current node in the heap.
	 */
	public void locatePhotons(NearestPhotons np, int index) {
		if (index > storedPhotons)
			return;
		Photon photon = photonHeap[index];

		if (index < halfStoredPhotons) {
			// split
			double offset = np.coord[photon.split]
					- photon.coord[photon.split];

			if (offset > 0) {
				locatePhotons(np, 2 * index + 1);

				if (offset * offset < np.dist2[0])
					locatePhotons(np, 2 * index);
			} else {
				locatePhotons(np, 2 * index);

				if (offset * offset < np.dist2[0])
					locatePhotons(np, 2 * index + 1);
			}
		}

		double dx2, dy2, dz2;
		dx2 = photon.coord[0] - np.coord[0];
		dx2 *= dx2;
		dy2 = photon.coord[1] - np.coord[1];
		dy2 *= dy2;
		dz2 = photon.coord[2] - np.coord[2];
		dz2 *= dz2;
		double distanceSquared = dx2 + dy2 + dz2;

		if (distanceSquared < np.dist2[0]) {
			// Results fill slots 1..found until max is reached. After that they are kept as a
			// max-heap on dist2, so the farthest photon sits at slot 1.
			if (np.found < np.max) {
				np.found += 1;
				np.dist2[np.found] = distanceSquared;
				np.index[np.found] = photon;
			} else {
				if (np.gotHeap == false) {
					double dst2;
					int half_found = (np.found >> 1), parent, j;
					Photon phot;

					// Bottom-up heap build, run only once per query when the list first fills.
					for (int k = half_found; k >= 1; --k) {
						parent = k;
						phot = np.index[k];
						dst2 = np.dist2[k];

						while (parent <= half_found) {
							j = parent + parent;

							if (j < np.found && np.dist2[j] < np.dist2[j + 1])
								j++;

							if (dst2 >= np.dist2[j])
								break;

							np.dist2[parent] = np.dist2[j];
							np.index[parent] = np.index[j];

							parent = j;
						}
						np.dist2[parent] = dst2;
						np.index[parent] = phot;
					}

					np.gotHeap = true;
					// The radius becomes the farthest photon kept, which the new one must beat.
					np.dist2[0] = np.dist2[1];
					if (distanceSquared >= np.dist2[0])
						return;
				}

				// The new, closer photon replaces the farthest one and sifts down.
				int parent = 1;

				int j = 2;
				while (j <= np.found) {
					if (j < np.found && np.dist2[j] < np.dist2[j + 1])
						j++;

					if (distanceSquared > np.dist2[j])
						break;
					np.dist2[parent] = np.dist2[j];
					np.index[parent] = np.index[j];
					parent = j;

					j += j;
				}

				np.index[parent] = photon;
				np.dist2[parent] = distanceSquared;
				// The radius shrinks to the distance of the farthest photon kept.
				np.dist2[0] = np.dist2[1];
			}
		}
	}

	/**
	 * Balance a segment, i.e., recursively divide a subtree of the KD
	 * partitioning.
	 * 
	 * @param pbal
	 *            balanced photon heap.
	 * @param index
	 *            current photon node for the KD partitioning.
	 * @param start
	 *            start location of the subinterval being balanced.
	 * @param end
	 *            end location of the subinterval being balanced.
	 */
	private void balanceSegment(Photon[] pbal, int index, int start, int end) {
		// Picks the median so the tree stays left-balanced. For 10 photons it is the 7th smallest,
		// leaving 6 on the left and 3 on the right.
		int median = 1;
		while ((4 * median) <= (end - start + 1))
			median += median;

		if ((3 * median) <= (end - start + 1))
			median = median + median + (start - 1);
		else
			median = end - median + 1;

		// Find axis to divide
		int axis = Z;
		// Splits along the widest side of the current box; ties fall to Y or Z.
		if (photonMapBB.spanX() > photonMapBB.spanY()
				&& photonMapBB.spanX() > photonMapBB.spanZ())
			axis = X;
		else if (photonMapBB.spanY() > photonMapBB.spanZ())
			axis = Y;

		// Partition
		medianSplit(start, end, median, (byte) axis);

		pbal[index] = photonHeap[median];
		// The split axis is stored on the photon, and the searches read it back.
		pbal[index].split = (byte) axis;

		if (median > start) {

			if (start < median - 1) {
				// The box is narrowed for the subtree and restored afterwards, so the right half
				// sees the original bound.
				double tmp = photonMapBB.getMax((byte) axis);
				photonMapBB.setMax((byte) axis, pbal[index].coord[axis]);
				balanceSegment(pbal, 2 * index, start, median - 1);
				photonMapBB.setMax((byte) axis, tmp);
			} else {
				pbal[2 * index] = photonHeap[start];
			}
		}

		if (median < end) {
			if (median + 1 < end) {
				double tmp = photonMapBB.getMin((byte) axis);
				photonMapBB.setMin((byte) axis, pbal[index].coord[axis]);
				balanceSegment(pbal, 2 * index + 1, median + 1, end);
				photonMapBB.setMin((byte) axis, tmp);

			} else {
				pbal[2 * index + 1] = photonHeap[end];
			}
		}
	}

	/**
	 * Partitions the photons around the median along the given axis.
	 * 
	 * @param start
	 *            start location of the subinterval being partitioned.
	 * @param end
	 *            end location of the subinterval being partitioned.
	 * @param median
	 *            an index into the resulting balanced heap.
	 * @param axis
	 *            the axis being partitioned.
	 */
	private void medianSplit(int start, int end, int median, byte axis) {
		int left = start;
		int right = end;

		// Quickselect with the last element as pivot. On exit, indices start..median-1 are at most
		// the median's coordinate on this axis, and indices after it are at least that coordinate.
		while (right > left) {
			double v = photonHeap[right].coord[axis];

			int i = left - 1;
			int j = right;

			while (true) {
				while (photonHeap[++i].coord[axis] < v) {
				}

				// The j > left check keeps j in range. The i scan always stops at right, whose
				// value is the pivot.
				while (photonHeap[--j].coord[axis] > v && j > left) {
				}

				if (i >= j)
					break;

				swap(i, j);
			}

			swap(i, right);

			if (i >= median)
				right = i - 1;
			if (i <= median)
				left = i + 1;
		}
	}

	/**
	 * Minor swap function.
	 * 
	 * @param a
	 *            index to be swapped.
	 * @param b
	 *            index to be swapped.
	 */
	private void swap(int a, int b) {
		Photon tmp = photonHeap[a];
		photonHeap[a] = photonHeap[b];
		photonHeap[b] = tmp;
	}

	/**
	 * Stores a Photon into the KD-tree, to be optimized later.
	 * 
	 * @param photon
	 *            The photon to be stored into the KD-tree
	 */
	public void store(Photon photon) {
		// The bounding box grows with every photon and later decides the split axes.
		if (storedPhotons <= maxPhotons) {
			photonHeap[++storedPhotons] = photon;

			photonMapBB.swallow(photon.coord[0], photon.coord[1],
					photon.coord[2]);
		} // if
	}
}
