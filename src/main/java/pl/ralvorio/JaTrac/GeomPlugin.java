/*
 * Builds a scene level from a plain-text geometry file, one shape per line. Each "q" line gives
 * four x y z corners, each scaled by 25, and builds a rectangle. A material token follows the
 * corners. "l" turns the quad into an area light and skips the plain primitive. "d" sets a diffuse
 * surface. Any other token keeps the surface from an earlier line. Any read or parse exception is
 * printed, and the level holds only the shapes added before it.
 */
package pl.ralvorio.JaTrac;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

class GeomPlugin extends TreeNode implements XmlSettable {
	String filePath;

	public GeomPlugin() {
	}

	public String[] getParamArray() {
		return (new String[] {"filepath",
					  "filePath", "",
					  "scale",
					  "scale", ""});
	}

	public String[] getAttachArray() {
		return (new String[] {});
	}

	public Object initialize()
	{
		Primitive s=null;
		Mapping m=null;
		Surface surface=null;
		String data;
		String shape;
		String token;
		Level retval=new Level();
		retval.setParent(parent);
		try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {
			while((data=in.readLine()) != null) {
				if (data.length()==0) continue;
				StringTokenizer tokenizer = new StringTokenizer(data);
				Point[] points=new Point[4];
				shape = tokenizer.nextToken();
				if(shape.equals("q")) {
					for(int i=0;i<4;i++) {
						// Each coordinate is multiplied by 25, so a corner "1 0 2" becomes (25, 0,
						// 50).
						points[i]=new Point(Double.parseDouble(tokenizer.nextToken())*25,
								    Double.parseDouble(tokenizer.nextToken())*25,
								    Double.parseDouble(tokenizer.nextToken())*25);
					}
					s=new Rectangle(points);

				}
				else if(shape.equals("s")) {
					// Sphere lines are reported and skipped before their material token is read.
					System.out.println("Sphere not implemented");
					continue;
				}
				token = tokenizer.nextToken();
				if(token.equals("l")) {
					double diff=Double.parseDouble(tokenizer.nextToken());
					double lum=Double.parseDouble(tokenizer.nextToken());
				
					if((shape.equals("q"))) {
						Spectrum lightSpectrum=Spectrum.defaultSpectrum.create(Spectrum.white);
						surface=new Surface("default",diff,0,0.1,0,0,0,1);				
						AreaLight r=new AreaLight(points,lightSpectrum,surface);
						// The light's brightness comes from the second number after "l". The first
						// number only sets the surface's diffuse value.
						r.intensity=lum;
						retval.add((TreeNode)(r.initialize()));
					}
					// light entries are not added as plain primitives
					continue;
				}
				else {
					if(token.equals("d")) {
						double diff=Double.parseDouble(tokenizer.nextToken());
						surface=new Surface("default",diff,0,0.1,0,0,0,1);
					}
					else
						System.out.println("mat: "+shape);
				}
				// When the token was neither "l" nor "d", the surface set for an earlier line is
				// attached here.
				m=new Mapping();
				m.surface=surface;
				s.setMapping(m);
				retval.add((TreeNode)s.initialize());
			} 
	
		} catch (Exception ex ) {
			ex.printStackTrace();
		}
		return retval;
	}
}
