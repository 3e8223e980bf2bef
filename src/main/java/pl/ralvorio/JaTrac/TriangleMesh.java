/*
 * Computes smoothed per-corner normals for a set of triangles. addTriangle files each triangle
 * under each of its three corner points in a hash from point to the list of triangles that share
 * that point. computeNormals then goes through every list: for each pair of triangles in a list
 * whose face normals are within phongAngle degrees, it adds the neighbour's face normal into the
 * matching corner normal. Only after all lists are processed does it scale every corner normal to
 * unit length. For that reason, every triangle must be added before computeNormals runs.
 */
package pl.ralvorio.JaTrac;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TriangleMesh
{
  /**
   * Maps a corner point to the Vector of triangles touching it; lookups depend on the point type's
   * equals and hashCode.
   */
  Hashtable vertexHash;
  /**
   * Angle limit in degrees between two face normals; a neighbour past it does not contribute to a
   * corner normal.
   */
  double phongAngle = 40.;

  public TriangleMesh(double angle)
  {
    // 500 is only the initial hashtable capacity, not a limit.
    this(angle, 500);
  }

  public TriangleMesh(double angle, int numVertexes)
  {
    phongAngle = angle;
    vertexHash = new Hashtable(numVertexes);
  }

  public void addTriangle(Triangle t)
  {
    Vector list = (Vector)vertexHash.get(t.x1);
    if (list == null)
    {
      list = new Vector();
      vertexHash.put(t.x1, list);
    }
    list.add(t);
    list = (Vector)vertexHash.get(t.x2);
    if (list == null)
    {
      list = new Vector();
      vertexHash.put(t.x2, list);
    }
    list.add(t);
    list = (Vector)vertexHash.get(t.x3);
    if (list == null)
    {
      list = new Vector();
      vertexHash.put(t.x3, list);
    }
    list.add(t);
  }

  private void processVertex(Vector vertexList)
  {
    Triangle t1, t2;
    Enumeration vec1 = vertexList.elements();
    while (vec1.hasMoreElements())
    {
      t1 = (Triangle)(vec1.nextElement());
      Enumeration vec2 = vertexList.elements();
      while (vec2.hasMoreElements())
      {
        t2 = (Triangle)(vec2.nextElement());
        if (t1 != t2)
        {
          // acos of the dot product is the angle only when both face normals are unit length.
          if (Math.toDegrees(Math.acos(t2.normal.dot(t1.normal))) > phongAngle)
            continue;
          // The identity test lets a corner gather contributions only while its own list is
          // processed. A neighbour sharing both x1 and x2 therefore adds to n1 in x1's list and to
          // n2 in x2's list, once each.
          if ((vertexList == vertexHash.get(t1.x1))
              &&
              (t1.x1.equals(t2.x1) || t1.x1.equals(t2.x2) || t1.x1.equals(t2.x3))
             )
            t1.n1.add(t2.normal);

          if ((vertexList == vertexHash.get(t1.x2))
              &&
              (t1.x2.equals(t2.x1) || t1.x2.equals(t2.x2) || t1.x2.equals(t2.x3))
             )
            t1.n2.add(t2.normal);

          if ((vertexList == vertexHash.get(t1.x3))
              &&
              (t1.x3.equals(t2.x1) || t1.x3.equals(t2.x2) || t1.x3.equals(t2.x3))
             )
            t1.n3.add(t2.normal);
        }
      }
    }
  }

  public void computeNormals()
  {
    Vector list;
    Triangle t;
    int i = 0;

    System.out.println("Averaging normals...");
    // First pass sums neighbour normals for every list before any corner normal is normalized.
    Enumeration trisEnum = vertexHash.elements();
    while (trisEnum. hasMoreElements())
    {
      list = (Vector)trisEnum.nextElement();
      // Prints a progress count every 1000 lists; the post-increment makes it show 1, 1001, 2001
      // and so on, and the carriage return overwrites the previous count.
      if (i++ % 1000 == 0) System.out.print(i+"\r");
      processVertex(list);
    }
    // A triangle sits in up to three lists, so unit may run on it three times; Vec.unit returns
    // early once normalized, so repeats change nothing.
    trisEnum = vertexHash.elements();
    while (trisEnum. hasMoreElements())
    {
      list = (Vector)trisEnum.nextElement();
      Enumeration trianglesEnum = list.elements();
      while (trianglesEnum. hasMoreElements())
      {
        t = (Triangle)trianglesEnum.nextElement();
        t.n1.unit();
        t.n2.unit();
        t.n3.unit();
      }
    }
    System.out.println();
  }
}
