/*
 * Tests a ray against the scene by walking the level tree recursively and asking each eligible
 * primitive to intersect it, with one entry point for ordinary rays and one for shadow feelers.
 */
package pl.ralvorio.JaTrac;

import java.util.List;

final class PlainIntersectionTester extends IntersectionTester implements XmlSettable {
	
	Scene scene;
	
	public void initialize(Scene scene, Camera cam) {
		this.scene = scene;
	}
	
	public boolean intersectRay(Ray ray) {
		return intersect(ray, scene.rootNode, false);
	}

	public boolean intersectShadowfeeler(Ray ray) {
		return intersect(ray, scene.rootNode, true);
	}
	
	public boolean intersect(Ray ray, Level level, boolean isShadowfeeler) {
		boolean result = false;
		
		// There is no early exit: every child is tested even after a hit, and the result only says
		// whether any child was hit.
		for (TreeNode i : (List<TreeNode>) level.children) {
			if (i instanceof Level) {
				if (intersect(ray, (Level) i, isShadowfeeler)) result = true;
				continue;
			}
			
			// Photon rays ignore primitives with castShadows false.
			if (ray.type == Ray.PHOTON && !((Primitive) i).castShadows) continue;
			
			// Shadow feelers test only shadow-casting primitives; other rays skip secondary
			// primitives when the generation is 0 and skip non-reflected primitives when it is
			// above 0, so a secondary primitive shows up only in reflections.
			if (isShadowfeeler && ((Primitive) i).castShadows == true
			|| !isShadowfeeler && (ray.generation == 0 || ((Primitive) i).reflected) 
			&&    (ray.generation > 0 || ((Primitive) i).secondary != true)) 
				if (((Primitive) i).intersect(ray) > 0) result = true;
		}
			
		return result;
	}

	public Object initialize() {return this;}
	public String[] getParamArray() {return new String[] {};}
	public String[] getAttachArray() {return new String[] {};}
}
