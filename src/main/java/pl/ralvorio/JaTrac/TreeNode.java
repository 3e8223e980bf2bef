package pl.ralvorio.JaTrac;

/**
 * A node of the scene tree: every node but the root has an enclosing Level as its parent.
 */
abstract class TreeNode
{
        /**
         * Static, so setRoot replaces the root for every node at once.
         */
        static Level root;

        Level parent;
        String name;
        double scale = 1;

        public static void setRoot(Level level) {
                root = level;
        }

        public void setParent(Level parent) {
                this.parent = parent;
        }

        public Level getParent() {
                return parent;
        }
}
