/*
 * Represents a flat triangle for the ray tracer. The constructor derives the unit face normal, the
 * plane constant and an edge tangent, then projects the vertices onto the two axes least aligned
 * with the normal. intersect finds the plane distance and tests containment by comparing
 * sub-triangle areas in that projection. getNormal interpolates the vertex normals in the same
 * projection.
 */
package pl.ralvorio.JaTrac;

class Triangle extends Primitive {
  private static final  int AXIS_X=1,
                            AXIS_Y=2,
                            AXIS_Z=3;
  static long count = 0, back = 0; // tests made, planes hit behind the ray
  Point x1,x2,x3;
  Point P1, P2, P3; // reduced points of plane PROJECTION on x,y or z axis
  Vec normal,tangent;
  Vec n1,n2,n3; // vertex normals, the face normal until a TriangleMesh smooths them
  double D; // coefficient from normal eq.
  double area; // for calculating inclusion;
  int dominant; // which axis to ignore
  
  public Triangle(Point[] p) {
          this(p[0], p[1], p[2]);
  }

  public Triangle(Point px1, Point px2, Point px3) {
          x1=new Point(px1); x2=new Point(px2); x3=new Point(px3);
          // The normal is (x1-x2)×(x3-x2), so its sign follows the vertex order; the tangent is
          // the unit direction from x2 to x1.
          Vec v1 = new Vec(px1.x - px2.x, px1.y - px2.y, px1.z - px2.z);
          Vec v2 = new Vec(px3.x - px2.x, px3.y - px2.y, px3.z - px2.z);
          normal=v1.cross(v2);
          normal.unit();
          n1=new Vec(normal); n2=new Vec(normal); n3=new Vec(normal);
          tangent=v1;
          tangent.unit();                  
          D= -(normal.x*px2.x + normal.y*px2.y + normal.z*px2.z);
          
          // now i need to choose the dominant axis.
          double aX = Math.abs(normal.x);
          double aY = Math.abs(normal.y);
          double aZ = Math.abs(normal.z);
          
          // Dropping the axis where the normal is largest keeps the projection from collapsing;
          // ties go to X, then Y.
          if (aX >= aY && aX >= aZ){
            P1 = new Point(px1.y, px1.z, 0.0);
            P2 = new Point(px2.y, px2.z, 0.0);
            P3 = new Point(px3.y, px3.z, 0.0);
            dominant=AXIS_X;
          } 
          else if (aY >= aX && aY >= aZ) {
            P1 = new Point(px1.x, px1.z, 0.0);
            P2 = new Point(px2.x, px2.z, 0.0);
            P3 = new Point(px3.x, px3.z, 0.0);
            dominant=AXIS_Y;
          }
          else if (aZ >= aX && aZ >= aY) {
            P1 = new Point(px1.x, px1.y, 0.0);
            P2 = new Point(px2.x, px2.y, 0.0);
            P3 = new Point(px3.x, px3.y, 0.0);
            dominant=AXIS_Z;
          }
          // Twice the projected area by the shoelace formula; P1=(0,0), P2=(1,0), P3=(0,1) gives
          // 1.
          area= Math.abs(P1.x*P2.y-P1.y*P2.x+P2.x*P3.y-P3.x*P2.y+P3.x*P1.y-P1.x*P3.y);
          System.out.println("Triangle added: "+this);
    }
   
  
  public int intersect(Ray ray) {
          count++;
          // Zero when the ray runs parallel to the plane.
          double denom=normal.dot(ray);
          if(denom==0) return 0;

          Vec rayOrigin = new Vec(ray.origin);
          double t = -(normal.dot(rayOrigin) + D) / denom;
  
    // Hits behind the origin, or within 1e-9 of it, are discarded.
    if(t<1e-09) {
      back++;
      return 0;
    }
    
    // p2 is the first projected coordinate and p1 the second, in the same order as P1..P3.
    double p1, p2; // these are used to calculate if the point is inside triangle
          if (dominant == AXIS_X){
                  p2 = ray.y * t + ray.origin.y;
                  p1 = ray.z * t + ray.origin.z;
          }
          else if (dominant == AXIS_Y) {
                  p2 = ray.x * t + ray.origin.x;
                  p1 = ray.z * t + ray.origin.z;
          }
          else if (dominant == AXIS_Z) {
                  p2 = ray.x * t + ray.origin.x;
                  p1 = ray.y * t + ray.origin.y;
          } else {
                  p2=0.0; p1=0.0; // this should never happen
          }

          // Each partial sum adds twice the area of one sub-triangle formed with the hit point,
          // and the point is inside only when the three sum to the whole. With the triangle above
          // and a hit at (0.25,0.25), the sums are 0.5, 0.75 and 1. The negated tests also reject
          // NaN.
          double a1 = Math.abs( p2 * P2.y - p1 * P2.x + P2.x * P3.y - P3.x * P2.y + P3.x * p1 - p2 * P3.y);
          if( !(area >= a1) )return 0;

          double a2 = a1 + Math.abs( P1.x * p1 - P1.y * p2 + p2 * P3.y - P3.x * p1 + P3.x * P1.y - P1.x * P3.y);
          if( !(area >= a2) )return 0;

          double a3 = a2 + Math.abs( P1.x * P2.y - P1.y * P2.x + P2.x * p1 - p2 * P2.y + p2 * P1.y - P1.x * p1);
          if( !(Math.abs(area - a3) <= 1e-09) )return 0;

          // The hit is appended to the ray, and the result counts the hits added.
          ray.intersections.add(new Intersection(t,this,true,null));
          
          return 1;
  }

  
  public Vec getTangent(Point point, Vec surfaceNormal) {
          return new Vec(tangent);
  }

  public Vec getNormal(Point p) {
    return new Vec(normal);
  }

  /**
   * The vertex normals weighted by the barycentric coordinates of p in the projected triangle.
   */
  public Vec getNormal(Point p, Intersection ix) {
    double px, py;
    if (dominant == AXIS_X) { px = p.y; py = p.z; }
    else if (dominant == AXIS_Y) { px = p.x; py = p.z; }
    else { px = p.x; py = p.y; }
    // Signed doubled areas, so w1 and w2 weight vertices 1 and 2 and vertex 3 takes the rest; at
    // P1, w1 is 1 and the result is n1.
    double whole = (P2.x-P1.x)*(P3.y-P1.y) - (P3.x-P1.x)*(P2.y-P1.y);
    double w1 = ((P2.x-px)*(P3.y-py) - (P3.x-px)*(P2.y-py)) / whole;
    double w2 = ((P3.x-px)*(P1.y-py) - (P1.x-px)*(P3.y-py)) / whole;
    Vec n = n1.linearCombination(w1, w2, n2).addVectorMultiple(n3, 1-w1-w2);
    n.unit();
    return n;
  }

  /**
   * Fills the caller's box with the per-axis extremes of the vertices and returns it.
   */
  public BoundingBox getBoundingBox(BoundingBox result) {
    result.set(Math.min(x1.x, Math.min(x2.x, x3.x)), Math.max(x1.x, Math.max(x2.x, x3.x)),
               Math.min(x1.y, Math.min(x2.y, x3.y)), Math.max(x1.y, Math.max(x2.y, x3.y)),
               Math.min(x1.z, Math.min(x2.z, x3.z)), Math.max(x1.z, Math.max(x2.z, x3.z)));
    return result;
  }

  public String toString(){
          String msg=  getClass().getName() + '@' + Integer.toHexString(hashCode())+": "
                  +x1+", "
                  +x2+", "
                  +x3+". Normal: "
                  +normal+". D: "
                  +D+". Dominant: "
                  +dominant;
    return msg;
  }
}
