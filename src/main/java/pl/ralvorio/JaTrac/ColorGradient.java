/*
 * Keeps colour points sorted by position and blends the spectra of the two points that bracket a
 * parameter t. initialize demands at least two points, with the ends at exactly 0.0 and 1.0, so
 * getValueAt can find a lower point for every t in range. setName also registers the gradient in
 * the shared static index.
 */
package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

class ColorGradient implements Indexable, XmlSettable {
    static List index = new Vector();

    /**
     * Ordered by ColorPoint.compareTo, so a second point at an already used position is not added.
     */
    TreeSet colorPoints = new TreeSet();   //RB tree ;)
    String name;

    public ColorGradient() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        index.add(this);
    }

    public void addColorPoint(ColorPoint p) {
        colorPoints.add(p);
    }

    public String[] getParamArray() {
        return new String[]{
                "name", "", "setName"
        };
    }

    public String[] getAttachArray() {
        return new String[]{
                "ColorPoint", "addColorPoint", ""
        };
    }

    public Object initialize() {
        if (colorPoints.size() < 2) {
            System.out.println("Not enough ColorPoint elements in ColorGradient. Aborting.");
            System.exit(0);
        }
        if (((ColorPoint) colorPoints.first()).position != 0.0 || ((ColorPoint) colorPoints.last()).position != 1.0) {
            System.out.println("The smallest and largest elements of ColorGradient have to be equal 0.0 and 1.0 respectively. Aborting.");
            System.exit(0);
        }
        return this;
    }

    /**
     * Returns the colour interpolated between the neighbouring colour points at t (0.0 to 1.0).
     */
    public Spectrum getValueAt(double t) {
        double diff, prevSpace;
        Spectrum spec0 = null, spec1 = null;

        diff = prevSpace = 0.0;

        if (t < 0.0 || t > 1.0) {
            System.out.println("Value of t out of bounds: " + t);
            return null;
        }

        for (Iterator i = colorPoints.iterator(); i.hasNext(); ) {
            ColorPoint currentPoint = (ColorPoint) i.next();
            // An exact match uses that point's spectrum unmixed, since diff stays 0.0.
            if (t == currentPoint.position) {
                spec0 = currentPoint.spectrum;
                diff = 0.0;
                break;
            }
            if (t < currentPoint.position) {
                spec1 = currentPoint.spectrum;
                // diff is the fraction of the way from the previous point; for points at 0.25 and
                // 0.75, t = 0.5 gives 0.5.
                diff = (t - prevSpace) / (currentPoint.position - prevSpace);
                break;
            }
            spec0 = currentPoint.spectrum;
            prevSpace = currentPoint.position;
        }

        // spec0 is set by now once initialize has passed: t = 0.0 matches the first point, and any
        // larger t passes it.
        Spectrum retSpec = spec0.duplicate();

        if (diff > 0.0) {
            retSpec.mix(spec1, diff);
        }

        return retSpec;
    }

}
