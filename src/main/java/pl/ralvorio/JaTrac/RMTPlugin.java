/*
 * Reads a plain-text scene line by line and builds a Level from it. Each non-blank line starts
 * with a command. light adds a SphericalLight. material creates a surface and a spectrum named
 * after the material and, if a smoothness value follows, a TriangleMesh. triangle adds a Triangle
 * whose surface and spectrum are looked up under those same names, so a material must come before
 * the triangles that use it. After reading, every mesh computes its normals.
 */
package pl.ralvorio.JaTrac;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * RMT file format plugin
 */
class RMTPlugin extends TreeNode implements XmlSettable
{
	String filePath;

	public RMTPlugin() {}

	public String[] getParamArray()
	{
		return new String[] {
			"filepath",     "filePath", "",
			"scale",    "scale",    "",
		};
	}

	public String[] getAttachArray()
	{
		return new String[0];
	}

	public Object initialize()
	{
		String line = null;
		Level mainLevel = new Level();
		mainLevel.setParent(parent);
		Hashtable meshes = new Hashtable();

		// A missing or non-numeric token in a light, material or triangle line ends reading; the
		// exception is printed, and what was read so far is still returned with its meshes
		// processed.
		try (BufferedReader inputFile = new BufferedReader(new FileReader(filePath)))
		{

			while((line = inputFile.readLine()) != null)
			{
				if (line.trim().length() == 0)
				{
					continue;
				}

				StringTokenizer tokens = new StringTokenizer(line);
				Point vertex[] = new Point[3];
				String command = tokens.nextToken();

				if (command.equals("light")) /* light */
				{
					// Format: light, a skipped tag, x y z, then r g b; the fixed 10.0 is passed to
					// SphericalLight as is.
					tokens.nextToken(); /* skip position tag */
					Point position = new Point(Double.parseDouble(tokens.nextToken()),
					                           Double.parseDouble(tokens.nextToken()),
					                           Double.parseDouble(tokens.nextToken()));
					SpectrumRGB color = new SpectrumRGB(Double.parseDouble(tokens.nextToken()),
					                                    Double.parseDouble(tokens.nextToken()),
					                                    Double.parseDouble(tokens.nextToken()));
					mainLevel.add(new SphericalLight(position, 10.0, color));
				}

				if (command.equals("material")) /* material */
				{
					String materialName = tokens.nextToken();
					tokens.nextToken(); /* skip light tag */
					// After the name and a skipped tag come light, scatter and transparency
					// values, then r g b and an optional smoothness.
					double materialLight = Double.parseDouble(tokens.nextToken());
					double materialScatter = Double.parseDouble(tokens.nextToken());
					double materialTransparent = Double.parseDouble(tokens.nextToken());
					Surface surface = new Surface("surface" + materialName,
					                              materialLight,
					                              0.0,
					                              0.1,
					                              materialScatter,
					                              materialTransparent,
					                              1.0,
					                              1.0);
					SpectrumRGB color = new SpectrumRGB(Double.parseDouble(tokens.nextToken()),
					                                    Double.parseDouble(tokens.nextToken()),
					                                    Double.parseDouble(tokens.nextToken()));
					color.setName("spectrum" + materialName);
					double smoothness = 0;

					// The smoothness token is optional; when it is missing, nextToken throws, the
					// empty catch swallows it and the material gets no mesh.
					try
					{
						smoothness = Double.parseDouble(tokens.nextToken());
						meshes.put(materialName, new TriangleMesh(smoothness));
					}
					catch (Exception exception) {} // set mesh processing (defaults to disabled)
				}

				if (command.equals("triangle")) /* triangle */
				{
					String materialName = tokens.nextToken();

					for (int i = 0; i < 3; i++)
					{
						vertex[i] = new Point(Double.parseDouble(tokens.nextToken()),
						                      Double.parseDouble(tokens.nextToken()),
						                      Double.parseDouble(tokens.nextToken()));
					}

					Primitive polygon;
					polygon = new Triangle(vertex);
					// Only materials declared with a smoothness have a mesh; other triangles are
					// added on their own.
					TriangleMesh mesh = (TriangleMesh) meshes.get(materialName);

					if (mesh != null)
					{
						mesh.addTriangle((Triangle) polygon);
					}

					// The prefixed names match those given when the material line was read.
					Surface materialSurface = (Surface) ObjectIndex.find("surface" + materialName, Surface.index);
					polygon.spectrum = (Spectrum) ObjectIndex.find("spectrum" + materialName, Spectrum.index);
					Mapping mapper = new Mapping();
					mapper.surface = materialSurface;
					polygon.setMapping(mapper);
					mainLevel.add(polygon);
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		/* process meshes */
		Enumeration meshList= meshes.elements();

		// Runs after the whole file is read, so each mesh has all its triangles before its normals
		// are computed.
		while (meshList.hasMoreElements())
		{
			((TriangleMesh) meshList.nextElement()).computeNormals();
		}

		return mainLevel;
	}
}
