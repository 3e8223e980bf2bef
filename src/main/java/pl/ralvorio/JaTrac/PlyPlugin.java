/*
 * Loads a PLY text file into a new Level. A three-state parser reads the header counts, then the
 * vertex lines, then the face lines, and turns each face into a Triangle or a Polygon child of the
 * Level. Triangles are also collected in a TriangleMesh, whose normals are computed after loading.
 * If a surface name is given, a Mapping pointing to that surface is attached to the Level.
 */
package pl.ralvorio.JaTrac;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class PlyPlugin extends TreeNode implements XmlSettable {
	String filePath;
	Point origin = new Point(0.0, 0.0, 0.0);
	String surfaceName;

	public PlyPlugin() {}

	public String[] getParamArray() {
		return new String[] {
				"filepath", "filePath", "",
				"origin", "origin", "",
				"surface", "surfaceName", "",
				"scale", "scale", ""
		};
	}

	public String[] getAttachArray() {return new String[] {};}
	
	final static byte DATA_HEADER = 0;
	final static byte DATA_VERTEX = 1;
	final static byte DATA_FACE = 2;
	
	@SuppressWarnings("unchecked")
	public Object initialize() {
		int facesTotal = 0;

		// initialize returns a new Level instead of this plugin, and that Level is given this
		// node's parent.
		Level result = new Level();
		result.setParent(this.parent);

		// variables
		Hashtable<String, Integer> options = new Hashtable<String, Integer>();
		int verticesTotal = 0;
		int curVertex = 0;
		int curFace = 0;
		// curData only moves forward: header first, vertices after end_header, then faces once
		// verticesTotal vertices have been read.
		byte curData = 0;
		Vector vertices = null;
		TriangleMesh model = null;
		
		// read PLY file
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			String str = "";
			
			// empty lines are ignored
			while ((str = in.readLine()) != null) {
				if (str.length() == 0) continue;
				
				StringTokenizer tok = new StringTokenizer(str);
				Point pt[] = new Point[3];
				
				switch (curData) {
				case DATA_HEADER:
					String word = tok.nextToken();
					
					if (word.equals("element")) {
						word = tok.nextToken();
						if (word.equals("face")) {
							// facesTotal is only used in the final message; face lines are read
							// until the file ends, not counted against it.
							facesTotal = Integer.parseInt(tok.nextToken());
							// The mesh object is only created when the header declares a face
							// element; without one there is nothing to smooth.
							model = new TriangleMesh(45.0);
						}
						if (word.equals("vertex")) {
							verticesTotal = Integer.parseInt(tok.nextToken());
							vertices = new Vector(verticesTotal);
						}
					}
					
					// The vertex list exists only if an element vertex line came before
					// end_header.
					if (word.equals("end_header")) {
						System.out.println("Loading points");
						curData = DATA_VERTEX;
					}
					
					break;
					
				case DATA_VERTEX:
					if (curVertex % 1000 == 0) System.out.print(curVertex + "\r");
					// Each vertex line gives x y z; each value is doubled, z is negated, and then
					// origin is added, so 1 2 3 with a zero origin becomes (2, 4, -6). Any extra
					// tokens are ignored.
					vertices.add(curVertex++, new Point(
							Double.parseDouble(tok.nextToken())*2.0 + origin.x, 
							Double.parseDouble(tok.nextToken())*2.0 + origin.y, 
							-Double.parseDouble(tok.nextToken())*2.0 + origin.z));

					if (curVertex >= verticesTotal) { 
						System.out.println("\nLoading faces");
						curData = DATA_FACE;
					}
					break;
					
				case DATA_FACE:
					// The old value is tested and the new value is printed, so progress shows 1,
					// 1001, 2001 and so on.
					if (curFace++ % 1000 == 0) System.out.print(curFace + "\r");
									
					Primitive primitive;
					// A face line starts with its vertex count, followed by that many zero-based
					// indices into the vertex list.
					int items = Integer.parseInt(tok.nextToken());					
					if (items == 3) {
						Point A = (Point) vertices.elementAt(Integer.parseInt(tok.nextToken()));
						Point B = (Point) vertices.elementAt(Integer.parseInt(tok.nextToken()));
						Point C = (Point) vertices.elementAt(Integer.parseInt(tok.nextToken()));
						// Triangle corners are passed in reverse order, C, B, A, while polygons
						// keep the file order.
						primitive = new Triangle(C, B, A);
					} else {
						Point[] pts = new Point[items];
						for (int i=0; i<items; i++) {
							pts[i] = (Point) vertices.elementAt(Integer.parseInt(tok.nextToken()));
						}
						primitive = new Polygon(pts);
					}
					// Only triangles are smoothed; other faces stay flat polygons.
					if (primitive instanceof Triangle)
						model.addTriangle((Triangle) primitive);
					
					result.add(primitive);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("Loaded " + facesTotal + " faces");
		
		if (surfaceName != null) {
			Mapping mapping = new Mapping();
			mapping.surface = (Surface) ObjectIndex.find(surfaceName, Surface.index);
			result.add(mapping);
		}
		
		// model is null when the header had no face element.
		if (model != null)
			model.computeNormals();
		
		return result;
	}	
}
