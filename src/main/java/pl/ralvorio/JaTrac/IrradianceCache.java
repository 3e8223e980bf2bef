package pl.ralvorio.JaTrac;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Octree irradiance cache.
 */
class IrradianceCache {
    
    private IrradianceCache[] children;
    
    //sample points stored at this node
    private LinkedList/*<IrradianceValue>*/ contents;
    
    /** bounding box size of node */
    protected BoundingBox boundingBox;
    
    /** inverse of the error threshold */
    static double irradianceEstimateTolerance;
    
    /** Statistics */
    static int sampleCount = 0,
            nodeCount = 0,
            queryCount = 0;
    
    //private constructor for child nodes
    private IrradianceCache(BoundingBox bb) {
        children = new IrradianceCache[8];
        contents = new LinkedList();
        boundingBox = bb;
        nodeCount ++;
    }
    
    /**
     * Constructor for the root node.
     * @param bb bounding box size
     * @param errThresh erronous threshold(strong influence on irradiance cache's total quality)
     */
    public IrradianceCache(BoundingBox bb, double errThresh) {
        children = new IrradianceCache[8];
        contents = new LinkedList();
        nodeCount ++;
        boundingBox = bb;
        // Stores 1/errThresh; a sample counts for a query only when its weight exceeds this, e.g.
        // errThresh 0.2 needs weight above 5.
        this.irradianceEstimateTolerance = 1/errThresh;
    }
    
    /**
     * Return stats
     * @return irradiance cache statistics in printable format
     */
    public static String getStats() {
        if(nodeCount==0) return "";
        
        String ret = "IrradianceCache statistics:\n";
        ret += "octree nodes: "+nodeCount+"\n";
        ret += "samples: "+sampleCount+"\n";
        ret += "queries: "+queryCount+"\n";
        
        return ret;
    }
    
    
    class IrradianceValue {
        //distance to the closest surface
        double range;
        
        //world point
        Point location;
        
        //importance weight determination
        Vec normal;
        
        //residy irradiance estimate
        Spectrum value;
        
        //irr. gradient along x & y
        Spectrum[][] irradianceGradient;
        
        //harmonic mean distance of contribution radiuses (?)
        double harmonicDistance;
        
        //total weight of this IrradianceEstimate node
        double totalWeight;
        
        /**
         * Constructor used in "find" methods
         * @param l point location
         * @param n normal vector
         */
        public IrradianceValue(Point l, Vec n) {
            location = l;
            normal = n;
        }
        
        /**
         * Constructor for actual irradiance sample.
         * @param r range
         * @param l point location
         * @param n normal vector
         * @param c spectrum
         * @param igrad irradiance gradient
         * @param hmd harmonic mean distance
         */
        public IrradianceValue(double r, Point l, Vec n, Spectrum c, Spectrum[][] igrad, double hmd) {
            range = r;
            location = l;
            normal = n;
            value = c.create(c);
            irradianceGradient = igrad;
            harmonicDistance = hmd;
        }
        
        public Spectrum getWeightedSpectrum() {
            if(value == null || totalWeight == 0)
                return null;
            
            return value.scale(1/totalWeight);
        }
        
        public double calcDi(IrradianceValue iv) {
            Vec move  = new Vec(iv.location,this.location);
            move.unit();
            
            //calc di
            return move.dot(iv.normal.average(normal));
        }
        
        public double calcWeight(IrradianceValue iv) {
            Vec move = new Vec(this.location,iv.location);
            
            //Wi(x) = 1/Ei(X)
            //Ei(X) = ||Pi - P'|| / Ri + sqrt(1 - min(1, ni dot n'))
            //(dependent on distance to photon and angle in between)
            double ei = (move.length() / harmonicDistance) + Math.sqrt(1-Math.min(1, this.normal.dot(iv.normal)));
            
            //infinite weight
            if(ei < 1e-8) return Double.POSITIVE_INFINITY;
            
            //inverse distance weight
            return 1/ei;
        }
    }
    
    public Spectrum find(Point p, Vec n) {
        queryCount++;
        IrradianceValue query = new IrradianceValue(p,n);
        
        //find recursively
        find(query);
        
        return query.getWeightedSpectrum();
    }
    
    private boolean find(IrradianceValue query){
        
        //search this node
        for(Iterator it = contents.iterator(); it.hasNext(); ) {
            IrradianceValue sample = (IrradianceValue) it.next();
            
            double weight = sample.calcWeight(query);
            
            // Weight 1/ei above 1/errThresh means error ei below errThresh.
            if(weight > irradianceEstimateTolerance) {
                
                double di = sample.calcDi(query);
                //sample lies in front of the query point
                if(di < -1e-8) continue;
                
                Vec normalDifference = sample.normal.cross(query.normal);
                Vec moveDifference   = new Vec(query.location,sample.location);
                
                //extrapolate the sample using its rotation and translation gradients
                Spectrum curF = sample.irradianceGradient[0][0].getScaled(normalDifference.x);
                curF.MAC(normalDifference.y, sample.irradianceGradient[0][1]);
                curF.MAC(normalDifference.z, sample.irradianceGradient[0][2]);
                
                curF.MAC(moveDifference.x, sample.irradianceGradient[1][0]);
                curF.MAC(moveDifference.y, sample.irradianceGradient[1][1]);
                curF.MAC(moveDifference.z, sample.irradianceGradient[1][2]);
                
                curF.add(sample.value);
                
                // An exact hit replaces any partial sum and stops the entire search.
                if(weight == Double.POSITIVE_INFINITY) {
                    query.value = curF.duplicate();
                    query.totalWeight = 1;
                    return true;
                }
                
                if(query.value == null) {
                    //multiply for speed
                    query.value = sample.value.create(curF).scale(weight);
                }
                else
                    query.value.MAC(weight, curF);
                
                
                query.totalWeight += weight;
            }
        }
        
        for(int i = 0; i<8; i++) {
            if(children[i] == null)	continue;
            
            //find if query is within bounding box + safety margin given by range
            BoundingBox bb = children[i].boundingBox;
            if(Math.abs(((bb.x0+bb.x1)/2)-query.location.x) < bb.spanX() &&
                    Math.abs(((bb.y0+bb.y1)/2)-query.location.y) < bb.spanY() &&
                    Math.abs(((bb.z0+bb.z1)/2)-query.location.z) < bb.spanZ() ) {
                
                if(children[i].find(query))
                    return true;
            }
        }
        
        return false;
    }
    
    public void insert(Point p, Vec n, Spectrum c, Spectrum[][] g, double hd) {
        //range(1) = erronous tolerance @ point
        double range = hd/irradianceEstimateTolerance;
        
        if(Double.isNaN(hd))
            range = 1;
        
        //clamp
        if(range < 0.003) {
            range = 0.003;
            hd = 0.003 * irradianceEstimateTolerance;
        }
        
        if(range > 0.25)  {
            range = 0.25;
            hd = 0.25 * irradianceEstimateTolerance;
        }
        
        insert(new IrradianceValue(range, p, n, c.duplicate(), g, hd));
        sampleCount++;
    }
    
    private void insert(IrradianceValue iv) {
        //descend while the node is large compared to the sample's range
        if(4*iv.range < boundingBox.spanX()) {
            
            double partitionX = boundingBox.x0 + boundingBox.spanX()/2;
            double partitionY = boundingBox.y0 + boundingBox.spanY()/2;
            double partitionZ = boundingBox.z0 + boundingBox.spanZ()/2;
            
            //calculate octree node based on iv.location
            int oct = (iv.location.x > partitionX	? 1 : 0) +
                    (iv.location.y > partitionY	? 2 : 0) +
                    (iv.location.z > partitionZ	? 4 : 0);
            
            if(children[oct] == null) {
                BoundingBox newbb = new BoundingBox(boundingBox);
                
                //calculate (sub)node's boundingbox
                if((oct & 1) == 0)	//first bit
                    newbb.x1 = partitionX;
                else
                    newbb.x0 = partitionX;
                
                if((oct & 2) == 0)	//second bit
                    newbb.y1 = partitionY;
                else
                    newbb.y0 = partitionY;
                
                if((oct & 4) == 0)	//third bit
                    newbb.z1 = partitionZ;
                else
                    newbb.z0 = partitionZ;
                
                children[oct] = new IrradianceCache(newbb);
            }
            
            children[oct].insert(iv);
        }
        else {
            contents.add(iv);
        }
    }
}
