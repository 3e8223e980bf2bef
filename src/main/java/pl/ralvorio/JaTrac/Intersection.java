package pl.ralvorio.JaTrac;

/**
 * Intersection class with extensions used by raytracer.
 */
class Intersection implements Comparable {
    /**Indicating of ray is entering primitive.*/
    final static boolean  ENTERING = true,
            /** Indicating if ray is exiting primitive. */
            EXITING = false;
    
    /** distance along ray at which the intersection occours */
    double t;
    /** intersected primitive */
    Primitive primitive;
    /** surface of primitive */
    Surface surface;
    /** indicates whetever intersection is of ray entering or exiting primitive*/
    boolean entering;
    /** array of shadowfeelers generated for intersection*/
    Ray[] shadowRays,
    /** array of specular rays generated for intersection */
            specularRays,
    /** array of transmission rays generated for intersection */
            transmissionRays;
    /**auxiliary object */
    Object aux;
    
    /**
     * Constructs new object.
     * @param t distance along ray
     * @param primitive intersected object
     * @param entering indicates whetever intersection is of ray entering or exiting primitive.
     * @param surface surface of primitive
     * @see #ENTERING
     * @see #EXITING
     */
    public Intersection(double t, Primitive primitive, boolean entering, Surface surface) {
        this.t = t;
        this.primitive = primitive;
        this.entering = entering;
        this.surface = surface;
    }
    /** Orders intersections by distance along the ray. */
    public int compareTo(Object o) {
        if(t < ((Intersection)o).t)
            return -1;
        
        if(t > ((Intersection)o).t)
            return 1;
        
        return 0;
    }
}
