/*
 * Maps a point on a sphere to (u, v) texture coordinates. v comes from the angle to the pole, and
 * u from the angle around the pole measured from sEquator, with crossSpSe choosing which half turn
 * applies. initialize must run before getUV so that the axes are normalized and crossSpSe exists.
 */
package pl.ralvorio.JaTrac;

class SphericalMapping extends Mapping implements XmlSettable {

    Point center;
    Vec sPole;
    Vec sEquator;
    Vec crossSpSe;
    final double recPI = 1/Math.PI;
    final double recTwoPI = 1/(2*Math.PI);

    public SphericalMapping() {
    }

    public SphericalMapping(Point center, Vec pole, Vec equator) {
        this.center = center;
        sPole = new Vec(pole);
        sEquator = new Vec(equator);

        initialize();
    }

    public Object initialize() {
        sPole.unit();
        sEquator.unit();

        crossSpSe = sEquator.cross(sPole);
        crossSpSe.unit();

        return this;
    }

    public String[] getParamArray() {
        String pArr[] = {
            "origin", "center", "",
            "pole", "sPole", "",
            "equator", "sEquator", ""
		};
        return ParamHelper.mergeParams(super.getParamArray(), pArr);
    }

    public String[] getAttachArray() {
        return null;
    }    

    public Point getUV(Point iPoint, Vec normal) {
        Vec point = new Vec(iPoint, center);
        point.unit();

        double u, v;
        double mu = -point.dot(sPole);
        v = Math.acos(mu);
        v *= recPI;

        if(v < 1e-08) {
            u = 0;
        } else if(Math.abs(1-v) < 1e-08) {
            u = 0;
        } else {
            double mv = sEquator.dot(point);
            mu = Math.acos(mu);
            // Dividing by the sine of the polar angle turns the equator projection into the cosine
            // of the azimuth; the clamp keeps acos within its domain despite rounding.
            mv /= Math.sin(mu);

            if(mv < -1) {
                mv = -1;
            } else if(mv > 1) {
                mv = 1;
            }

            u = recTwoPI*Math.acos(mv);

            //top or bottom
            if(crossSpSe.dot(point) > 0) {
            } else {
                u = 1-u;
            }
        }

        // E.g. a point along sEquator gives v = 0.5 and u = 0. Since crossSpSe·point is 0, u
        // becomes 1 - 0 = 1, and this line wraps it back to 0.
        if(u == 1) {
            u = 0;
        }
        if(v == 0) {
            v = 1;
        }

        assert(u >= 0.0 && u <= 1.0):"u out of bounds: "+u;
        assert(v >= 0.0 && v <= 1.0):"v out of bounds: "+v;

        return new Point(u, v, 0);
    }
}
