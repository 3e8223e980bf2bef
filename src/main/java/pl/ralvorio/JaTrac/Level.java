/*
 * Groups scene contents into a tree: primitives and nested levels go into children, mappings and
 * lights into their own lists, and each gets this level as its parent. Lights are also handed to
 * Scene. The CSG mode is parsed from XML and stored here.
 */
package pl.ralvorio.JaTrac;

import java.util.List;
import java.util.Vector;

class Level extends TreeNode implements XmlSettable
{
        // CSG modes
        final static public int CSG_OR = 0;
        final static public int CSG_AND = 1;
        final static public int CSG_EXOR = 2;
        final static public int CSG_SUB = 3;

        int csgMode = CSG_OR;

        /**
         * Mixed list holding both Primitive and Level children.
         */
        List children = new Vector();
        Vector mappings;
        Vector lights = new Vector();
        Vector affectingMappings;

        Surface averageSurface;

        public Level() {
                mappings = new Vector();
                csgMode = CSG_OR;

        }

        public String[] getParamArray(){
                // Entries come in threes: XML attribute name, field to set, setter to call, with
                // one of the last two empty.
                return new String[] {"name","name","",
                  "csgmode","","setCSGMode"};
        }

        public void setCSGMode(String mode) {
                String modeNames[]={"OR","AND","EXOR","SUB"};
                int modeInts[]={CSG_OR,CSG_AND,CSG_EXOR,CSG_SUB};

                for(int i=0;i<modeNames.length;i++) {
                        // Matching is exact and case sensitive; an unknown name prints a message
                        // and leaves the mode unchanged.
                        if(mode.equals(modeNames[i])) {
                                csgMode = modeInts[i];
                                return;
                        }
                }
                System.out.println("setCSGMode: unknown CSG mode passed");
        }

        public void add(Mapping mapping) {
                mapping.setParent(this);
                mappings.add(mapping);
        }

        public void add(Light light) {
                light.setParent(this);
                lights.add(light);
                // Also passed to Scene.add, so the light is recorded scene-wide as well as in this
                // level.
                Scene.add(light);
        }

        public void add(Primitive primitive) {
                primitive.setParent(this);
                children.add(primitive);
        }

        public void add(Level level) {
                level.setParent(this);
                children.add(level);
        }

        public void add(TreeNode n) {
                // Dispatches on runtime type; a node of none of these types is ignored.
                if(n instanceof Level) add((Level)n);
                if(n instanceof Mapping) add((Mapping)n);
                if(n instanceof Primitive) add((Primitive)n);
                if(n instanceof Light) add((Light)n);
        }

        public String[] getAttachArray(){
                return new String[] {"Camera","setCamera","",
                  "TreeNode","add",""};
        }

        public Object initialize(){
                return this;
        }
}
