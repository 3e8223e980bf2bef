/*
 * Base texture-mapping node: each instance adds itself to the static index when constructed and
 * holds the Surface set from XML or setSurface, and its getUV returns the origin point for any
 * input.
 */
package pl.ralvorio.JaTrac;

import java.util.List;
import java.util.Vector;

class Mapping extends TreeNode implements XmlSettable, Indexable
{
        Surface surface;
        /**
         * Shared by all mappings; grows by one with each construction.
         */
        static List index = new Vector();

        public Mapping() {
                index.add(this);
        }

        public String getName() {
                return name;
        }

        public Point getUV (Point p, Vec face_normal)
        {
                return new Point(0,0,0);
        }

        public void setSurface(Surface surface)
        {
                this.surface=surface;
        }

        public String[] getParamArray(){
                return new String[] {"name","name","",
                  "surface","surface",""};
        }

        public String[] getAttachArray(){
                return null;
        }

        public Object initialize(){
                return this;
        }

}
