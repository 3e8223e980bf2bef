/*
 * Produces low-discrepancy sample values as radical inverses of a shared counter. The counter is
 * advanced by next(), and the prime base is chosen per call or cycled by getNextDimension.
 * Progressive mode steps the counter by 1. Similar mode steps it by groups, so currentGroup()
 * stays fixed. Entering similar mode saves the counter, and leaving it restores the saved value.
 */
package pl.ralvorio.JaTrac;

public class Halton {
    static final byte DIMENSION_1=2;
    static final byte DIMENSION_2=3;

    static final byte MODE_PROGRESSIVE=0;
    static final byte MODE_SIMILAR=1;
    byte mode=0;
    long groups=1;

    long current=0;

    double upperBound;
    double lowerBound;
    boolean remapping=false;

    boolean exhausted=false;

    long backup;

    int currentDimension=0;
    MT19937ArCok mt;
    // prime bases used for successive dimensions
    int[] dimensions={2,3,5,7,11,13,17};
    public Halton(long groups) {
	this.groups=groups;
	mt=new MT19937ArCok();
    }
    public double get(int base) {
	double retval;
	if(!exhausted) {
	    retval=get(base,current);
	    if(remapping) {
		// Maps the bounds onto [0,1]. With lower 0.25 and upper 0.75, a value of 0.5 becomes 0.5
		// and 0.75 becomes 1.
		retval=(retval-lowerBound)*(1/(upperBound-lowerBound));
		this.remapping=false;

	    }
	}
	else {
	    retval=Math.random();
	}
	return(retval);
    }
    // remapping applies only to the next call of get(int)
    public void remapNext(double lower,double upper) {
	// A second request made before the pending remap is consumed is ignored.
	if(!this.remapping) {
	    lowerBound=lower;
	    upperBound=upper;
	    remapping=true;
	}
    }
    public void reset() {
	this.exhausted=false;
	this.remapping=false;
    }
    public int currentGroup() {
	// For example, with groups=4 and current=10, the group is 2.
	return((int)(current%groups));
    }
    public double getNextDimension() {
	int dimension=currentDimension;
	// The index wraps after the seventh prime, so dimension 8 reuses base 2.
	currentDimension=(currentDimension+1)%dimensions.length;
	return(get(dimensions[dimension]));
    }
    public void next() {
	if(mode==MODE_PROGRESSIVE) {
	    current++;
	}
	else {
	    current+=groups;
	}
    }
    public void setMode(byte newMode) {
	if(newMode!=this.mode) {
	    this.mode=newMode;
	    if(newMode==MODE_SIMILAR) {
		backup=this.current;
	    }
	    else {
		this.current=this.backup;
	    }
	}
    }
    // radical inverse of n in the given base
    public double get(int base,long n) {
	double b=base;
	double o=0;
	b=1.0/b;
	// For base 2 and n=6: the digits are 0, 1, 1, adding 0.25 and then 0.125, which gives 0.375.
	while(n!=0) {
	    o+=(n%base)*b;
	    n=n/base;
	    b/=base;
	}
  
	return(o);
    }

}
