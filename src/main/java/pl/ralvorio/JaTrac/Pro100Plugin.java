/*
 * Imports a Pro100 XML scene into a new Level by streaming the file through a SAX handler.
 * initialize creates mainLevel and starts the parse. The inner loader acts on closing tags: leaf
 * elements set the current colour, material values, texture and object-to-world matrix. Each
 * closing segments element turns the collected line points and Bezier curves into a closed
 * contour, extrudes it by the shape thickness and adds the resulting polygon group to mainLevel.
 * Handler and plugin share currentElement, mainLevel and count, so parsing has to happen inside
 * initialize after mainLevel exists.
 */
package pl.ralvorio.JaTrac;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Pro100 XML scene importer
 */
class Pro100Plugin extends TreeNode implements XmlSettable
{
	String filePath;
	/**
	 * Prefix joined directly to each texture file name, with nothing added in between.
	 */
	String texturePath;
	String surfaceName;
	Point origin = new Point(0, 0, 0);
	/**
	 * Text gathered since the most recent start tag; startElement resets it and characters appends
	 * to it.
	 */
	StringBuffer currentElement;
	Level mainLevel; /* main level for all the imported objects */
	/**
	 * Number of polygons created across all shapes: one front face, one back face and one for each
	 * side face that is kept.
	 */
	int count;

	public Pro100Plugin() {}

	public String[] getParamArray()
	{
		// Entries come in threes, pairing an XML parameter name with the field it sets, followed
		// by an empty string.
		return new String[] {
			"filepath",     "filePath", "",
			"texturepath",     "texturePath", "",
			"origin",                   "origin",     "",
			"scale",    "scale",    "",
		};
	}

	public String[] getAttachArray()
	{
		return new String[0];
	}

	/**
	 * Cubic Bezier segment of a contour in the shape's local XY plane; its end point is not in the
	 * file and is copied from the segment that follows it.
	 */
	class BezierCurve
	{
		double startX;
		double startY;
		double control1X;
		double control1Y;
		double control2X;
		double control2Y;
		double endX;
		double endY; /* to be set afterwards by looking at the sibling node */

		public BezierCurve(double params[])
		{
			startX = params[0];
			startY = params[1];
			control1X = params[2];
			control1Y = params[3];
			control2X = params[4];
			control2Y = params[5];
		}

		/* approximate curve with points provided resolution */
		private Vector toPoints(double resolution)
		{
			Vector vertices = new Vector();
			// With resolution 0.05 this gives n = 20 samples at t = 0, 0.05, ..., 0.95; t = 1 is
			// left out because the following segment emits that point.
			int n = (int) (1 / resolution);

			for (int i = 0; i < n; i++)
			{
				double t = (double) i / n;
				// Cubic Bernstein weights; at t = 0 only B0 is 1, so the first sample equals the
				// start point.
				double B0 = (1 - t) * (1 - t) * (1 - t);
				double B1 = 3 * t * (1 - t) * (1 - t);
				double B2 = 3 * t * t * (1 - t);
				double B3 = t * t * t;
				vertices.add(new Point(
								 B0 * startX + B1 * control1X + B2 * control2X + B3 * endX,
								 B0 * startY + B1 * control1Y + B2 * control2Y + B3 * endY
							 , 0));
			}

			return vertices;
		}
	}

	/**
	 * Fields carry state from earlier elements to later ones: the material values and colour read
	 * for a shape are used when its segments element closes.
	 */
	class Pro100Loader extends DefaultHandler
	{
		Spectrum color; /* color to be assigned to the polygons */
		Mat4 matrix; /* current object-to-world matrix */
		double thickness; /* shape's thickness */
		double transparency;
		double reflectivity;
		double sizeU;
		double sizeV;
		Vector segments; /* temporary vector for building up shape contours */
		boolean light; /* shape is a light */
		Texture texture;
		Hashtable textures; /* loaded texture names */
		boolean marker; /* if a particular shape is to be instrumented - for debugging purposes */

		public Pro100Loader()
		{
			super();
			textures = new Hashtable();
			thickness = 0;
			transparency = 0;
			reflectivity = 0;
			marker = false;
		}

		public void startElement(String namespaceURI, String localName,
		                         String rawName, Attributes attributes)
		throws SAXException
		{
			String name = rawName;
			// Because the buffer is reset here, a closing tag sees only a leaf element's own text;
			// a parent sees text from its last child onwards.
			currentElement = new StringBuffer();

			if (name.equals("material"))
			{
				// Each material starts with no transparency, reflectivity, texture or tile size,
				// so values from the previous shape do not carry over.
				transparency = 0;
				reflectivity = 0;
				texture = null; /* reset texture */
				sizeU = 0;  /* reset value */
				sizeV = 0;
			}

			if (name.equals("color"))
			{
				color = new SpectrumRGB();
			}

			if (name.equals("segments"))
			{
				segments = new Vector();
			}

			if (name.equals("shape"))
			{
				// Thickness is not reset here, so a shape without a thickness attribute keeps the
				// previous shape's value.
				light = false;
				marker = false;

				if (attributes != null)
				{
					for (int i = 0; i < attributes.getLength(); i++)
					{
						if (attributes.getQName(i).equals("thickness"))
						{
							thickness = ParamHelper.extractDouble(attributes.getValue(i));
						}

						// A shape named exactly LIGHT becomes an unshaded, shadowless face with a
						// spot light.
						if ((attributes.getQName(i).equals("name")) && (attributes.getValue(i).equals("LIGHT")))
						{
							light = true;
						}
					}
				}
			}
		}

		public void endElement(String namespaceURI, String localName,
		                       String rawName)
		throws SAXException
		{
			String s = currentElement.toString();

			if (rawName.equals("red"))
			{
				color.setR(ParamHelper.extractDouble(s));
			}

			if (rawName.equals("green"))
			{
				color.setG(ParamHelper.extractDouble(s));
			}

			if (rawName.equals("blue"))
			{
				color.setB(ParamHelper.extractDouble(s));
			}

			if (rawName.equals("transparency"))
			{
				transparency = ParamHelper.extractDouble(s);
			}

			if (rawName.equals("reflectivity"))
			{
				reflectivity = ParamHelper.extractDouble(s);
			}

			if (rawName.equals("u"))
			{
				sizeU = ParamHelper.extractDouble(s);
			}

			if (rawName.equals("v"))
			{
				sizeV = ParamHelper.extractDouble(s);
			}

			if (rawName.equals("filename")) /* load texture specified with a given filename */
			{
				// default.bmp leaves texture null, as set at the material start, so the shape gets
				// no texture.
				if (!s.equals("default.bmp"))
				{
					// Textures are cached by file name, so each image is loaded once however many
					// shapes use it.
					texture = (Texture) textures.get(s);

					if (texture == null) /* load only if doesn't exist yet */
					{
						texture = new ImageColorMap(texturePath + s);
						textures.put(s, texture);
					}
				}
			}

			if (rawName.equals("matrix"))
			{
				double paramMatrix[] = new double[16];
				ParamHelper.extractDoubleArray(paramMatrix, s);
				// The sixteen numbers are passed to Mat4 in the order they appear in the text.
				matrix = new Mat4(paramMatrix[0], paramMatrix[1], paramMatrix[2], paramMatrix[3],
				                  paramMatrix[4], paramMatrix[5], paramMatrix[6], paramMatrix[7],
				                  paramMatrix[8], paramMatrix[9], paramMatrix[10], paramMatrix[11],
				                  paramMatrix[12], paramMatrix[13], paramMatrix[14], paramMatrix[15]);
			}

			if (rawName.equals("line"))
			{
				double rawCoords[] = new double[2];
				/* save line's starting coordinates */
				ParamHelper.extractDoubleArray(rawCoords, s);
				// Only the start of a line is stored; the line runs to the start of the next
				// segment, and the last one runs back to the first.
				segments.add(new Point(rawCoords[0], rawCoords[1], 0));
			}

			if (rawName.equals("curve"))
			{
				double rawParams[] = new double[6];
				ParamHelper.extractDoubleArray(rawParams, s);
				// The six numbers are the start, first control and second control points; endX and
				// endY are filled in when the contour is closed.
				segments.add(new BezierCurve(rawParams));
			}

			// Builds the same contour as the segments branch, but passes the untransformed points,
			// the thickness and the matrix to a single ExtrudedPolygon.
			if (rawName.equals("segments2")) /* simple case, just points. */
			{
				/* approximate curve with points */
				double resolution = 0.05; /* TODO : move to parameters */
				Vector contour = new Vector(); /* create contour points */

				for (int i = 0; i < segments.size(); i++)
				{
					if (segments.elementAt(i) instanceof Point)
					{
						contour.add(segments.elementAt(i));
					}
					else if (segments.elementAt(i) instanceof BezierCurve)
					{
						BezierCurve curve = (BezierCurve) segments.elementAt(i);
						// The modulo wraps the last segment to the first, closing the contour:
						// with three segments, i = 2 gives j = 0.
						int j = (i + 1) % segments.size(); /* !!!NOTE!!! assume there is always a point in the segment list */

						/* sadly, for Bezier curves the point to which they run must be determined */
						if (segments.elementAt(j) instanceof Point)
						{
							Point p = (Point) segments.elementAt(j);
							curve.endX = p.x;
							curve.endY = p.y;
						}
						else if (segments.elementAt(j) instanceof BezierCurve)
						{
							BezierCurve secondCurve = (BezierCurve) segments.elementAt(j);
							curve.endX = secondCurve.startX;
							curve.endY = secondCurve.startY;
						}

						contour.addAll(curve.toPoints(resolution)); /* convert and add to list */
					}
				}

				Point vertex[] = new Point[contour.size()];

				for (int i = 0; i < vertex.length; i++)
				{
					vertex[i] = (Point) contour.elementAt(i);
				}

				/* create polygon, using thickness as extrude offset */
				ExtrudedPolygon contourPolygon;
				contourPolygon = new ExtrudedPolygon(vertex, thickness, matrix);
				contourPolygon.spectrum = color;
				mainLevel.add(contourPolygon);
			}

			// Turns the segment list into a closed solid: a front face at z = thickness/2, a back
			// face at -thickness/2 and a rectangle for each edge between them, all moved to world
			// space by matrix.
			if (rawName.equals("segments"))
			{
				Level polygonGroup = new Level(); /* polygons required to assemble main polyhedron */
				/* approximate curve with points */
				double resolution = 0.05; /* TODO : move to parameters */
				Vector contour = new Vector(); /* create contour points */

				for (int i = 0; i < segments.size(); i++)
				{
					if (segments.elementAt(i) instanceof Point)
					{
						contour.add(segments.elementAt(i));
					}
					else if (segments.elementAt(i) instanceof BezierCurve)
					{
						BezierCurve curve = (BezierCurve) segments.elementAt(i);
						int j = (i + 1) % segments.size(); /* !!!NOTE!!! assume there is always a point in the segment list */

						/* sadly, for Bezier curves the point to which they run must be determined */
						if (segments.elementAt(j) instanceof Point)
						{
							Point p = (Point) segments.elementAt(j);
							curve.endX = p.x;
							curve.endY = p.y;
						}
						else if (segments.elementAt(j) instanceof BezierCurve)
						{
							BezierCurve secondCurve = (BezierCurve) segments.elementAt(j);
							curve.endX = secondCurve.startX;
							curve.endY = secondCurve.startY;
						}

						contour.addAll(curve.toPoints(resolution)); /* convert and add to list */
					}
				}

				Point vertices[] = new Point[contour.size()];
				Point vertices2[] = new Point[contour.size()];
				contour.toArray(vertices);
				// The box is filled before the matrix is applied, so it holds the shape's local
				// extents, which the texture mapping uses below.
				BoundingBox bbox = new BoundingBox();

				for (int i = 0; i < vertices.length; i++)
				{
					// contour.toArray shares the Point objects, so this z also changes the contour
					// elements; the copies made below then overwrite their own z.
					vertices[i].z = (thickness) / 2;
					bbox.swallow(vertices[i]);
				}

				for (int i = 0; i < contour.size(); i++)
				{
					vertices2[i] = new Point((Point) contour.elementAt(i));
					vertices2[i].z = -(thickness) / 2;
				}

				for (int i = 0; i < contour.size(); i++)
				{
					// Transforming only after the bounding box and both copies are built keeps
					// local and world coordinates apart.
					vertices[i] = matrix.times(vertices[i]);
					vertices2[i] = matrix.times(vertices2[i]);
				}

				Polygon frontPolygon = new Polygon(vertices);
				Polygon lightPolygon = null;
				frontPolygon.spectrum = color;

				if (light)
				{
					frontPolygon.castShadows = false;
					frontPolygon.unshaded = true;
					lightPolygon = frontPolygon;
				}

				polygonGroup.add(frontPolygon);
				count++;

				for (int i = 0; i < vertices.length; i++)
				{
					// k wraps to 0 on the last vertex, so the closing edge also gets a side face.
					int k = (i + 1) % vertices.length;

					// Zero thickness makes front and back points coincide, so every side is
					// skipped and only the two faces remain.
					if (new Vec(vertices2[i], vertices[i]).length() < 1e-8)
					{
						continue; /* don't add degenerated polygons */
					}

					if (new Vec(vertices[i], vertices[k]).length() < 1e-8)
					{
						continue; /* don't add degenerated polygons */
					}

					/* TODO : add support for point tesselation */
					Rectangle rectangle = new Rectangle(vertices[i], vertices2[i], vertices2[k], vertices[k]);

					if (marker)
					{
						System.out.println(rectangle);
					}

					if (light)
					{
						rectangle.castShadows = false;
					}

					rectangle.spectrum = color;
					count++;
					polygonGroup.add(rectangle);
				}

				/* create back polygon */
				for (int i = 0; i < vertices2.length / 2; i++)
				{
					Point swap = vertices2[i];
					vertices2[i] = vertices2[vertices2.length - i - 1];
					vertices2[vertices2.length - i - 1] = swap;
				}

				Polygon backPolygon = new Polygon(vertices2);
				backPolygon.spectrum = color;
				polygonGroup.add(backPolygon);
				count++;
				Mapping mapper;
				/* assign surface properties, depending on object properties */
				double diffuseFraction = 0.85;

				// Any transparency or reflectivity turns diffuse scattering off completely;
				// otherwise 0.85 is used.
				if ((transparency > 0) || (reflectivity > 0))
				{
					diffuseFraction = 0.0;
				}

				if (transparency > 0)
				{
					// This overwrites the field, so the value stays until the next material start
					// resets it.
					reflectivity = 0.1;
				}

				Surface surface = new Surface("surface" + name, diffuseFraction, 1.5, 0.3, reflectivity, transparency, 1.4, 1.0);

				/* assign surface mapping; all direction depend on object's orientation */
				if (texture != null)
				{
					double minU, maxU, minV, maxV;

					// A zero size stretches the texture once over the local bounding box. A
					// nonzero size gives a tile of that size centred on the local origin, and
					// tiling is switched on for that axis below.
					if (sizeU == 0)
					{
						maxU = bbox.getMax(BoundingBox.X);
						minU = bbox.getMin(BoundingBox.X);
					}
					else
					{
						maxU = -sizeU / 2;
						minU = sizeU / 2;
					}

					if (sizeV == 0)
					{
						maxV = bbox.getMax(BoundingBox.Y);
						minV = bbox.getMin(BoundingBox.Y);
					}
					else
					{
						maxV = -sizeV / 2;
						minV = sizeV / 2;
					}

					// Corners are built in local space at z = 0 and then transformed, so the
					// mapping follows the shape's orientation.
					Point minXminY = matrix.times(new Point(maxU, minV, 0));
					Point maxXminY = matrix.times(new Point(minU, minV, 0));
					Point maxXmaxY = matrix.times(new Point(minU, maxV, 0));
					Point minXmaxY = matrix.times(new Point(maxU, maxV, 0));

					// A light shape gets a spot light only inside this branch, that is, only when
					// its material has a texture.
					if (!light)
					{
						PlanarMapping mapper2 = new PlanarMapping(minXminY, maxXminY, maxXmaxY, minXmaxY);

						if (sizeU != 0)
						{
							mapper2.tileU = true;
						}

						if (sizeV != 0)
						{
							mapper2.tileV = true;
						}

						mapper = mapper2;
						surface.texture = texture;
					}
					else
					{
						SpectrumRGB spotLightColor = new SpectrumRGB(1.0, 1.0, 1.0);
						// The light sits at the average of the four transformed corners at z = 0
						// and aims at their average at z = thickness/2, so it points along the
						// shape's local z axis.
						Point lightPoint = new Point((minXminY.x + maxXminY.x + maxXmaxY.x + minXmaxY.x) / 4.0,
						                             (minXminY.y + maxXminY.y + maxXmaxY.y + minXmaxY.y) / 4.0,
						                             (minXminY.z + maxXminY.z + maxXmaxY.z + minXmaxY.z) / 4.0);
						Point minXminY2 = matrix.times(new Point(maxU, minV, thickness / 2));
						Point maxXminY2 = matrix.times(new Point(minU, minV, thickness / 2));
						Point maxXmaxY2 = matrix.times(new Point(minU, maxV, thickness / 2));
						Point minXmaxY2 = matrix.times(new Point(maxU, maxV, thickness / 2));
						Point targetPoint = new Point((minXminY2.x + maxXminY2.x + maxXmaxY2.x + minXmaxY2.x) / 4.0,
						                              (minXminY2.y + maxXminY2.y + maxXmaxY2.y + minXmaxY2.y) / 4.0,
						                              (minXminY2.z + maxXminY2.z + maxXmaxY2.z + minXmaxY2.z) / 4.0);
						SpotLight spotLight = new SpotLight(lightPoint, targetPoint, 45.0, 5.0, spotLightColor);
						lightPolygon.light = spotLight;
						polygonGroup.add(spotLight);
						mapper = new Mapping(); /* lights do not need mapping */
					}
				}
				else
				{
					mapper = new Mapping(); /* create dummy mapper */
				}

				// Every group ends with a mapping that carries the surface, even when it is only
				// the dummy one.
				mapper.setSurface(surface);
				polygonGroup.add(mapper);

				mainLevel.add(polygonGroup);
			}
		}

		public void characters(char ch[], int start, int length)
		throws SAXException
		{
			currentElement.append(ch, start, length);
		}
	}

	public Object initialize()
	{
		// Created before parsing because the handler adds each finished shape to it.
		mainLevel = new Level(); /* main level to which all imported objects will be added */
		mainLevel.setParent(parent);
		/* allocate a SAX strategy */
		Pro100Loader loadStrategy = new Pro100Loader();
		/* let's parse now */
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);

		try
		{
			/* do not resolve external entities */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			/* get parser, with the argument of the file name */
			SAXParser parser = factory.newSAXParser();
			// filePath goes through Loader.makeAbsoluteURL, and the parser receives the resulting
			// URL string.
			parser.parse(Loader.makeAbsoluteURL(filePath).toString(), loadStrategy);
		}
		catch (Exception exception)
		{
			// Errors are only printed; shapes added before the failure are still returned.
			exception.printStackTrace();
		}

		System.out.println("Elements created: " + count);
		return mainLevel;
	}
}
