/*
 * Holds the scene description: camera, spectrum, intersection tester, and a tree of Levels under a
 * root, with lights and color gradients. The root, lights and gradients are static, so
 * constructing a Scene resets them for all code. The iterator walks the tree depth first and
 * yields only non-Level nodes. Both updateBoundingBox and preprocessSurfaces walk the tree: the
 * first uses the iterator to merge each node's box, and the second recurses through the Levels.
 */
package pl.ralvorio.JaTrac;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;

class Scene implements XmlSettable {
	Camera camera;
	Spectrum spectrum;
	static Level rootNode;
	/**
	 * Shared by every Scene; each constructor replaces them with empty Vectors.
	 */
	static Vector lights, colorGradients;
	public IntersectionTester iTester;
	
	BoundingBox boundingBox;

	public Scene(){
        lights = new Vector();
        colorGradients = new Vector();
        rootNode = new Level();
        TreeNode.setRoot(rootNode);
        rootNode.setParent(null);
	}

    public BoundingBox updateBoundingBox(){
        // A single scratch box is refilled by each primitive and swallowed at once. Every
        // non-Level node is cast to Primitive.
        BoundingBox b = new BoundingBox();
        boundingBox = new BoundingBox();

        for (Iterator i = this.iterator(); i.hasNext();){
            Primitive p = (Primitive) i.next();
            boundingBox.
                swallow(p.getBoundingBox(b));
        }

        boundingBox.grow(0.00000001);
        return boundingBox;
    }

    public BoundingBox getBoundingBox(){
        // Computed only on the first call; later changes to the tree need an explicit
        // updateBoundingBox.
        if (boundingBox == null)
            updateBoundingBox();
        return boundingBox;
    }
    
	public Iterator iterator(){
        return new Iterator(){
            // Holds the iterators of enclosing Levels. Entering a Level pushes the current one,
            // and running dry pops it. An empty stack ends the walk with NoSuchElementException.
            Stack levelStack = new Stack();
            Iterator i   = rootNode.children.iterator();
            Object next  = null;

            public void remove(){
                throw new
                UnsupportedOperationException("Scene Iterator");
            }

            public boolean hasNext(){
                try {
                    // Prefetches through next() and parks the element in next until next() hands
                    // it out.
                    if (next == null)
                        next = next();
                    return true;
                }catch(NoSuchElementException e){
                    return false;
                }
            }

            public Object next() {
                Object result = null;
                if (next != null){
                    result = next;
                    next = null;
                    return result;
                }
                if (i.hasNext()){
                    result = (TreeNode)i.next();
                    if (result instanceof Level){
                        levelStack.push(i);
                        i = ((Level)result).
                            children.iterator();
                        return this.next();
                    } else return result;
                } else {

                    try {
                        i = (Iterator)levelStack.pop();
                    } catch (EmptyStackException e){
                        throw 
                        new NoSuchElementException("Scene Iterator");
                    }
                    return this.next();
                }
            }
        };
    }

   	/**
   	 * A light built in code may be added again by its level or plugin; it is registered once.
   	 */
   	public static void add(Light light) {
		System.out.println("adding light");
		// Vector.contains compares with equals, so a light registered twice is stored once.
		if (!lights.contains(light))
			lights.add(light);
	}

	public void add(TreeNode node){
		rootNode.add(node);
	}

	public void add(Level level){
		System.out.println("adding level");
		rootNode.add(level);
	}

    public void add(ColorGradient gradient){
        colorGradients.add(gradient);
    }

	public void set(IntersectionTester i){
		iTester = i;
	}

	public String[] getParamArray(){ return new String[0]; }

	/**
	 * Maps XML child element names to methods; ColorGradient, Light and Level all resolve to an
	 * overloaded add.
	 */
	public String[] getAttachArray(){
		return new String[] {
			"Camera"					, "setCamera"		, "",
			"Spectrum"					, "setSpectrum"		, "",
			"ColorGradient"				, "add"				, "",
			"Light"						, "add"				, "",
			"Level"						, "add"				, "",
			"IntersectionTester"		, "set"				, ""	};
	}

	public Object initialize(){ return this; }

	public void setCamera(Camera camera){ this.camera = camera; }

	public void setSpectrum(Spectrum spectrum){
		this.spectrum = spectrum;
	}

	public void preprocessSurfaces(){
		System.out.println("Preprocessing surfaces...");
		preprocessSurfaces(rootNode, new Vector());
	}
	private void preprocessSurfaces(Level level, Vector affectingMappings){
		// A copy of the parent's list, so this level's mappings added below never reach siblings
		// or the parent. Each level sees all ancestor mappings first, then its own.
		level.affectingMappings = new Vector(affectingMappings);
		for (Iterator i = level.mappings.iterator(); i.hasNext();){
			level.affectingMappings.add((Mapping)i.next());
		}
		level.averageSurface =
			Surface.averageSurfaces(level.affectingMappings);

		for (Iterator i = level.children.iterator(); i.hasNext();){
			TreeNode node = (TreeNode)i.next();
			if (node instanceof Level){
				preprocessSurfaces(
					(Level)node,
					level.affectingMappings);
			}
		}
	}
	public String toString(){ return ParamHelper.dumpAttrs(this); }
}
