package pl.ralvorio.JaTrac;

import java.util.Vector;

/**
 * One cell of a UniformGrid: the primitives that touch its box, or a nested grid holding them.
 */
class Voxel
{
  /**
   * Counts every Voxel ever built, across all grids. It is never reset.
   */
  static int count = 0;

  BoundingBox boundingBox = new BoundingBox();
  Vector prims = new Vector();
  /**
   * When this is non-null, prims has been emptied and the grid holds the primitives.
   */
  UniformGrid grid = null;

  public Voxel()
  {
    count++;
  }

  public void attachPrimitive(Primitive p)
  {
    prims.add(p);
  }
}
