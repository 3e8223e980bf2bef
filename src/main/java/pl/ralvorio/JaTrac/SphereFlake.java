/*
 * Expands into a Level of depth spheres placed at random within the cube from origin to origin
 * plus size on each axis, all sharing one spectrum object, plus the optional mapping. initialize
 * returns that Level, whose parent is this node's parent.
 */
package pl.ralvorio.JaTrac;

class SphereFlake extends TreeNode implements XmlSettable {

    int depth;
    Point origin;
    double size;
    Mapping mapping = null;
    Spectrum spectrum = null;
    Level level = new Level();

    public SphereFlake() {
    }

    public String[] getParamArray() {
        String pArr[] = {
            "depth", "depth", "",
            "origin", "origin", "",
            "mapping", "mapping", "",
            "spectrum", "spectrum", "",
            "size", "size", ""
		};
        return pArr;
    }

    public String[] getAttachArray() {
        String[] ret = new String[0];
        return ret;
    }

    public Object initialize() {
        Point where = new Point(0,0,0);
        level.setParent(parent);

        for(int i = 0; i < depth; i ++) {
            where.x = origin.x+size*Math.random();
            where.y = origin.y+size*Math.random();
            where.z = origin.z+size*Math.random();

            // Sphere copies where, so the one Point can be reused on every pass; e.g. depth 4,
            // size 2 gives radius 1.
            Sphere s = new Sphere(where, size/Math.sqrt(depth));
            s.spectrum = spectrum;
            level.add(s);
        }

        if(mapping != null) {
            level.add(mapping);
        }

        return level;
    }
}
