package pl.ralvorio.JaTrac;

/**
 * Base class for intersection tests.
 * Acceleration structures should implement me.
 */
abstract class IntersectionTester {
    /**
     * Initializes acceleration structure.
     * @param s scene to be processed
     * @param c camera
     */
    public abstract void initialize(Scene s, Camera c);
    
    /**
     * Intersects ray with scene
     * @param r ray
     * @return  <code>true</code> if ray intersects anything
     */
    public abstract boolean intersectRay(Ray r);
    
    /**
     * Used to determine if anything intersects with shadowfeeler . Does not populate the intersection list
     * @param r ray
     * @return intersection test result
     */
    public abstract boolean intersectShadowfeeler(Ray r);
    
    /**
     * Used to determine if anything intersects with shadowfeeler . Does not populate the intersection list
     * @param r ray
     * @param dist distance limit
     * @return intersection test result
     */
    public boolean intersectShadowfeeler(Ray r, double dist) { return intersectShadowfeeler(r); }
}
