/*
 * Speeds up ray-primitive tests with a regular grid of voxels over a bounding box, nested up to
 * maxLevel levels. Filling attaches each primitive to every cell its bounding box overlaps. A cell
 * holding more than 13 primitives is shrunk to their combined box and handed to a child grid whose
 * size is the cube root of its count. intersect moves the ray to its entry point, and initTraverse
 * steps cell by cell in the order the ray crosses them. At each occupied cell it descends into a
 * child grid or tests the primitives in a leaf, stopping at a hit or when the ray leaves.
 * Per-primitive mailboxes keyed by the ray's serialId stop a primitive spanning several cells from
 * being tested again.
 */
package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.TreeSet;

final class UniformGrid extends IntersectionTester implements XmlSettable
{
  BoundingBox sceneBB;

  /**
   * Cells per axis, 5 each unless a constructor or the parameter list sets them.
   */
  int width = 5, height = 5, depth = 5;
  /**
   * Cell size per axis. The 1.001 factor makes the cells overrun the box slightly, so a point on
   * the far face still maps to the last index: for a box from 0 to 10 with width 5 the scale is
   * 2.002, and x=10 gives (int)4.995 = 4.
   */
  double scaleWidth, scaleHeight, scaleDepth;

  /**
   * A cell stays null until a primitive is assigned to it, so empty space holds no Voxel.
   */
  Voxel[][][] voxelGrid;

  /**
   * Static, so one setting applies to every grid. Grids at this level or deeper are not split, so
   * with 2 there are at most three levels (0, 1 and 2).
   */
  static int maxLevel = 2;

  public UniformGrid()
  {
  }

  public UniformGrid(int dim)
  {
    depth = dim;
    height = dim;
    width = dim;
  }

  private void initialize(BoundingBox bb, Iterator iter, int level)
  {
    // Box and cell sizes must be set before any primitive is assigned, since assignToVoxels reads
    // both.
    this.sceneBB = bb; 
	voxelGrid = new Voxel[width][height][depth];
	
	scaleWidth = 1.001 * (sceneBB.x1 - sceneBB.x0) / width;
    scaleHeight = 1.001 * (sceneBB.y1 - sceneBB.y0) / height;
    scaleDepth = 1.001 * (sceneBB.z1 - sceneBB.z0) / depth;

	// put all of my primitives into proper voxels
    for (Iterator i = iter; i.hasNext(); ) {
		assignToVoxels((Primitive)i.next());
	}

    // Grids at the deepest level keep their cells as leaves.
    if (level >= maxLevel) return;

	// recursively subdivide every voxel that needs it
    for (int w = 0; w < width; ++w)
    {
      for (int h = 0; h < height; ++h)
      {
        for (int d = 0; d < depth; ++d)
        {
          if (voxelGrid[w][h][d] == null) continue;
		  
          Voxel v = voxelGrid[w][h][d];
          		  
          // Only split if object count reaches some heuristic
          if (v.prims.size() > 13) {
            // realBB collects the union of the primitives' boxes in this cell.
            BoundingBox realBB = new BoundingBox();
            BoundingBox temp   = new BoundingBox();
            for (Iterator i = v.prims.iterator(); i.hasNext(); ) {
               ((Primitive)i.next()).getBoundingBox(temp);
               realBB.swallow(temp);
            }
            // shrink the voxel box to the box of its primitives
            v.boundingBox.and(realBB);
            // Child size is the rounded cube root of the count: 14 primitives give about 2.41 +
            // 0.5, so a 2x2x2 child; 30 give about 3.10 + 0.5, so 3x3x3.
            subdivideVoxel(v, level, (int)(java.lang.Math.pow(v.prims.size(), 0.333) + 0.5));
          }
        }
      }
    }
  }

    public void initialize(Scene scene, Camera cam) {
		// The top grid starts at level 0 and covers the whole scene box.
		initialize(scene.getBoundingBox(), scene.iterator(), 0);
		System.out.print("Filling voxel grid with object pointers...");
		// The backspaces erase the three dots printed just before.
		System.out.println("\b\b\b: "+Voxel.count+" voxels used (out of "+(width*height*depth)+")");
    }

    private void subdivideVoxel(Voxel v, int level, int dim) {
		v.grid = new UniformGrid(dim);
		// Builds the child over the shrunk cell box from the cell's own primitives.
		v.grid.initialize(v.boundingBox, v.prims.iterator(), level+1);
		// Clearing must follow the child's initialize, which iterates v.prims; afterwards the cell
		// is reached only through its child grid.
		v.prims.clear();
    }

	private void assignToVoxels(Primitive p)
	{
	    int i, j, k, minW, minH, minD, maxW, maxH, maxD;
		BoundingBox bb = new BoundingBox();
		    
		p.getBoundingBox(bb);
		// Index ranges are clamped to the grid, so boxes reaching past the scene box land in edge
		// cells. With scale 2.002 and x0 = 0, a box from 3 to 5 covers cells 1 and 2.
		minW = java.lang.Math.max(0,     (int)((bb.x0-sceneBB.x0)/scaleWidth) );
		maxW = java.lang.Math.min(width-1,  (int)((bb.x1-sceneBB.x0)/scaleWidth) );
		minH = java.lang.Math.max(0,     (int)((bb.y0-sceneBB.y0)/scaleHeight));
		maxH = java.lang.Math.min(height-1, (int)((bb.y1-sceneBB.y0)/scaleHeight));
		minD = java.lang.Math.max(0,     (int)((bb.z0-sceneBB.z0)/scaleDepth) );
		maxD = java.lang.Math.min(depth-1,  (int)((bb.z1-sceneBB.z0)/scaleDepth) );

		for (i = minW; i <= maxW; ++i) {
			for (j = minH; j <= maxH; ++j) {
				for (k = minD; k <= maxD; ++k) {
					if (voxelGrid[i][j][k] == null) {
						voxelGrid[i][j][k] = new Voxel();
						// Each cell box is its grid slot, with the lower faces moved out by 1e-8.
						voxelGrid[i][j][k].boundingBox.set(
													i*scaleWidth +sceneBB.x0 - 1e-8, (i+1)*scaleWidth +sceneBB.x0,
													j*scaleHeight+sceneBB.y0 - 1e-8, (j+1)*scaleHeight+sceneBB.y0,
													k*scaleDepth +sceneBB.z0 - 1e-8, (k+1)*scaleDepth +sceneBB.z0);
					}
					voxelGrid[i][j][k].attachPrimitive(p);
				}
			}
		}
    }

	public boolean intersectRay(Ray ray) {
	    // tHit of 0 selects the visibility rules for camera and reflected rays in
	    // intersectVoxelContents.
	    return intersect(ray, 0);
	}

	public boolean intersectShadowfeeler(Ray sRay) {
	    // No distance limit, so any shadow-casting hit ends the search.
	    return intersect(sRay, Double.MAX_VALUE);
	}
  
    public boolean intersectShadowfeeler(Ray sRay, double tHit) {
	    return intersect(sRay, tHit);
	}

    public boolean intersect(Ray r, double tHit) {
		Point start;

		// A ray starting outside the box is moved forward to where it enters; a negative distance
		// means it misses the box.
		if (sceneBB.contains(r.origin)) {
			start = r.origin;
          }
		else {
			double dist = sceneBB.intersect(r);
		    if (dist < 0.0) return false;

	        start = new Point(r.origin.x + r.x * dist,
							r.origin.y + r.y * dist,
							r.origin.z + r.z * dist);
      	}

		// The counter goes up once for every grid entered, including child grids.
		r.grid++;
        return initTraverse(start, r, tHit);
    }

	// Tests the starting voxel, then sets up the traversal variables
    // and walks through the grid voxel by voxel

    private boolean initTraverse(Point start,
                                 Ray r,
                                 double tHit) 
	{
		int stepX = 0, stepY = 0, stepZ = 0, cutoffX, cutoffY, cutoffZ;
		double deltaX = 0.0, deltaY = 0.0, deltaZ = 0.0;
		double distX, distY, distZ;

		boolean hit = false;

		// Start cell indices; start is inside or on the box, and the 1.001 scale keeps the far
		// face in range.
		int vW = (int)((start.x-sceneBB.x0) / scaleWidth);
		int vH = (int)((start.y-sceneBB.y0) / scaleHeight);
		int vD = (int)((start.z-sceneBB.z0) / scaleDepth);

        // check for intersection at starting voxel
		if (voxelGrid[vW][vH][vD] != null) {
			if(voxelGrid[vW][vH][vD].grid != null) {
                hit = voxelGrid[vW][vH][vD].grid.intersect(r, tHit);
			} else {
			    hit = intersectVoxelContents(r, voxelGrid[vW][vH][vD], tHit); 
			}

			if (hit) return hit;
			}

	// at this point, we've missed so far
	// do initialization for traversing to the next voxel

		if (r.x == 0.0)	{
			distX = Double.MAX_VALUE;
			cutoffX = 0;
	    }
	    else if (r.x > 0.0)	{
			stepX = 1;
			distX = ((vW+1)*scaleWidth + sceneBB.x0 - start.x) / r.x;
			cutoffX = width; 
			deltaX = scaleWidth / r.x;
		}
		else {
			stepX = -1;
			// For negative directions the distance is to the lower face of the current cell,
			// divided by the magnitude of the direction component.
			distX = start.x - (vW*scaleWidth + sceneBB.x0);
			cutoffX = -1;
			deltaX = scaleWidth  / (-r.x);
			distX = distX / (-r.x);
		}

		if (r.y == 0)
		{
			distY = Double.MAX_VALUE;
			cutoffY = 0;
		}
		else if (r.y > 0.0)	{
			stepY = 1;
			distY = ((vH+1)*scaleHeight + sceneBB.y0 - start.y) / r.y;
			cutoffY = height; 
			deltaY = scaleHeight / r.y;
		}
		else {
			stepY = -1;
			distY = start.y - (vH*scaleHeight + sceneBB.y0);
			cutoffY = -1;
			deltaY = -scaleHeight  / r.y;
			distY = distY / (-r.y);
		}

		if (r.z == 0.0)	{
			distZ = Double.MAX_VALUE;
			cutoffZ = 0;
		}
		else if (r.z > 0.0) {
			stepZ = 1;
			distZ = ((vD+1)*scaleDepth + sceneBB.z0 - start.z) / r.z;
			cutoffZ = depth;
			deltaZ = scaleDepth / r.z;
		}
		else {
			stepZ = -1;
			distZ = start.z - (vD*scaleDepth + sceneBB.z0);
			cutoffZ = -1;
			deltaZ = -scaleDepth / r.z;
			distZ = distZ / (-r.z);
		}

		// Each step advances along the axis whose boundary is nearest, with ties going to x, then
		// y. The cutoff check runs before indexing, so indices stay in range.
		do {
		      if ((distX <= distY) && (distX <= distZ)) {
		        vW += stepX;
		        if (vW == cutoffX) {
					break;
		        }
		        distX += deltaX;
		      }
		      else if  ((distY <= distX) && (distY <= distZ)) {
		        vH += stepY;
		        if (vH == cutoffY) {
					break;
		        }
		        distY += deltaY;
		      }
		      else if ((distZ <= distY) && (distZ <= distX)) {
		        vD += stepZ;
		        if (vD == cutoffZ) {
					break;
		        }
		        distZ += deltaZ;
		      }

			  if (voxelGrid[vW][vH][vD] != null) {
					if (voxelGrid[vW][vH][vD].grid != null) {
						// A child grid recomputes the ray's entry into its own box from the ray
						// origin.
						hit = voxelGrid[vW][vH][vD].grid.intersect(r, tHit);
	                }
					else if (intersectVoxelContents(r, voxelGrid[vW][vH][vD], tHit)) 
					{
						hit = true;
					}
					if (hit) break;
				}
		} while (true);

		return hit;
  }

	
  public boolean processCSG(Ray r)
	{
		// Drops the first entry of the ray's intersection set and reports whether any entries
		// remain.
		TreeSet intersect = r.intersections;
		if (intersect.size() > 0) intersect.remove(intersect.first());
		return (intersect.size() > 0);
	}


	public boolean intersectVoxelContents(Ray r, Voxel v, double tHit)
    {
    	boolean hitFound = false;
    	int numberOfHits = 0;
    	Point p;
    	Intersection hit;

    	for (Iterator i = v.prims.iterator(); i.hasNext(); ) {
    		Primitive prim = (Primitive) i.next();
    		boolean primHit = false;

    		// Photon rays ignore primitives with castShadows false.
    		if (r.type == Ray.PHOTON && !prim.castShadows) continue;

    		if (       tHit > 0.0 && prim.castShadows
				|| tHit == 0.0 && (r.generation == 0 || prim.reflected) && (r.generation > 0 || !prim.secondary)) {
    		  // check the mailbox
    		  if (prim.mailbox == r.serialId) {
    		     // A cached hit found from an earlier cell counts only once traversal reaches the
    		     // cell containing it, so nearer cells are searched first.
    		     if (prim.closestHitPoint != null && v.boundingBox.contains(prim.closestHitPoint))
    			     primHit = true;
    		  }
    		  else // intersect the primitive
    		    {
    		      numberOfHits = prim.intersect(r);
                  // Stamping the mailbox means this primitive is not intersected again for this
                  // ray in other cells.
                  prim.mailbox = r.serialId;
                  if (numberOfHits > 0) {

                     // The first entry of the ray's intersection set is taken as the hit.
                     hit = (Intersection)r.intersections.first();

                     p = r.rayPoint(hit.t);
                     if (hit.t < tHit)
                     {
                    	// For a shadow ray any hit nearer than tHit ends the search at once.
                    	return true;
                     }
                     else
                     {
                    	 if (v.boundingBox.contains(p)) 
                    	 {
                              primHit = true;
                         }
                    	 else
                    	 {
                             // A hit outside this cell is remembered for when traversal reaches
                             // the cell holding it.
                             prim.closestHitPoint = p;
                    	 }
                      }
                  }
                  else {
                      // Null tells later mailbox visits that this ray does not hit the primitive.
                      prim.closestHitPoint = null;
                   }
    		    }
    		} // if we should test
    		if (primHit) hitFound = true;
    	}
    	return hitFound;
    }

	public Object initialize() {
		// The grid itself is the configured object.
		return this;
	} 
	
	public String[] getParamArray() {
	    // Entries come in threes, and the second of each names the field set, so "levels" sets the
	    // static maxLevel.
	    return new String[] {
                            "width", "width", "",
                            "height", "height", "",
                            "depth", "depth", "",
                            "levels", "maxLevel", "",
        					};
	} 

	public String[] getAttachArray() {
        return new String[] {
		};
	}
}
