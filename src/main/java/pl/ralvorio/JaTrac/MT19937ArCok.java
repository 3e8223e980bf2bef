/*
 * Mersenne Twister MT19937 generator holding 624 words of 32 bits in longs, each kept below 2^32
 * by masking. The constructors seed the state from one value or from a key array. nextLong and
 * nextDouble each take one word and temper it, and next_state regenerates all 624 words whenever
 * the current block is used up. The iterator-style methods expose nextDouble as an endless stream,
 * and main writes sample output to a file.
 */
package pl.ralvorio.JaTrac;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * MT19937 pseudo random number generator.
 *
 * Period parameters, these are fixed.
 */
public class MT19937ArCok {
    private long[] state = new long[N];
    /**
     * Countdown to the next regeneration; starting at 1 makes the first call regenerate before
     * reading.
     */
    private int left = 1;
    private int next;

    private static final int N = 624;
    private static final int M = 397;
    private static final long MATRIX_A = 0x9908b0dfL;   //定数ベクトル a
    private static final long UMASK = 0x80000000L; //上位ビットマスク (最上位ビット)
    private static final long LMASK = 0x7fffffffL; //下位ビットマスク (31ビット)
    // SEEDED METHODS
    public MT19937ArCok()                //引数の無いコンストラクタ: seed is 5489L
    {
        init_genrand(5489L);
    }   

    public MT19937ArCok(long s)                // seed を指定
    {
        init_genrand(s);
    }   

    public MT19937ArCok(long[] init_keys)            // seeds 配列を指定
    {
        init_by_array(init_keys);
    }
    /**
     * Returns the next 32-bit unsigned random value.
     * @return random value in [0, 2^32)
     */
    public final long nextLong() {
        // Pre-decrement: after next_state sets left to 624, this call reads word 0 and the 624th
        // call reads word 623, so each block yields exactly 624 values.
        if (--left == 0) {
        next_state();
        }
        long y = state[next];
        y = y ^ y >> 11;
        // & binds tighter than ^ and looser than <<, so this is y ^ ((y << 7) & mask); the mask
        // also drops bits shifted past bit 31.
        y = y ^ y << 7 & 0x9d2c5680L;
        y = y ^ y << 15 & 0xefc60000L;
        y = y ^ y >> 18;
        next ++;
        return y;
    }
    /**
     * Double型乱数を返す
     * @return Double型乱数 in [0, 1)
     */
    public final double nextDouble() {
        if (--left == 0) {
        next_state();
        }
        long y = state[next];
        y^=y>>11;y ^= y << 7 & 0x9d2c5680L;y ^= y << 15 & 0xefc60000L;y ^= y >> 18;
        next ++;
        // Dividing by 2^32 maps the 32-bit value into [0, 1): e.g. 2^31 gives 0.5, and the largest
        // value stays just below 1.
        return (y) * (1.0/4294967296.0);
    }


    // Iterator-style methods

    public Object next(){
        return new Double(nextDouble());
    } 

    public boolean hasNext(){
        // Always true, since the generator never runs out.
        return true;
    } 

    public void remove(){
        throw new UnsupportedOperationException();
    } 

    /**
     * Writes 1000 nextLong and then 1000 nextDouble values, five per line, each prefixed by a
     * comma; the console shows only the headings.
     */
    public static void main(String[] args){
        final long[] SEED = { 0x123, 0x234, 0x345, 0x456 };
        final MT19937ArCok MT19937 = new MT19937ArCok(SEED);
        try {
            PrintWriter out = new PrintWriter(new FileOutputStream("g:/work/classes/org/example/randomx/out.csv"));
            System.out.print("1000 outputs of nextLong()\n");
            out.print("1000 outputs of nextLong()\n");
            for(int i = 0; i < 1000; i++){
                out.print(","+MT19937.nextLong());
                if(i%5 == 4){
                    out.print("\n");
                    out.flush();
                }
            }
            System.out.print("\n1000 outputs of nextDouble()\n");
            out.print("\n1000 outputs of nextDouble()\n");
            for(int i = 0; i < 1000; i++){
                out.print(","+MT19937.nextDouble());
                if(i%5 == 4){
                    out.print("\n");
                    out.flush();

                }
            }
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }	
    }

    private final void init_genrand(long s)
    {
        // Each step uses 64-bit arithmetic and masks back to 32 bits, matching unsigned 32-bit
        // wraparound.
        state[0]= s & 0xffffffffL;
        for (int j=1; j<N; j++) {
           state[j] = 1812433253L * (state[j-1] ^ (state[j-1] >> 30)) + j; 
            state[j] &= 0xffffffffL;
            /* 32bit以外の場合、マスキング */
        }
        left = 1;
    }

    /* initialize by an array with array-length */
    /* init_key is the array for initializing keys */
    /* key_length is its length */
    private final void init_by_array(long[] init_keys)
    {
        int key_length = init_keys.length;
        // Starts from a fixed single-value seed, then mixes the keys in.
        init_genrand(19650218L);
        int i=1; int j=0;
        // Runs max(624, key count) steps so every key is used at least once; an empty key array
        // throws at init_keys[0].
        int k = (N>key_length ? N : key_length);
        for (; k!=0; k--) {
            state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >> 30)) * 1664525L))
                        + init_keys[j] + j;
            state[i] &= 0xffffffffL;
            /* 32bit以外の場合、マスキング */
            i++; j++;
            // Index i wraps from 623 back to 1, copying the last word into word 0 so that word 0
            // takes part in the mixing too.
            if (i>=N) { state[0] = state[N-1]; i=1; }
            if (j>=key_length) j=0;
        }
        for (k=N-1; k!=0; k--) {
            state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >> 30)) * 1566083941L))
            - i;
            state[i] &= 0xffffffffL;
            /* 32bit以外の場合、マスキング */
            i++;
            if (i>=N) { state[0] = state[N-1]; i=1; }
        }
        // Only the top bit of word 0 enters the twist, through UMASK; setting it keeps the state
        // from being all zero.
        state[0] = 0x80000000L;//最上位ビット
        left = 1;
    }

    private final void next_state()
    {
        long[] state = this.state;
        int kk;

        left = N;
        next = 0;

        // The first 227 words take their partner from kk+397; for the rest that would run past the
        // end, so the second loop uses kk−227, reading words already updated in this pass.
        for (kk=0;kk<N-M;kk++) {
            state[kk] = state[kk+M] ^ TWIST(state[kk], state[kk+1]);
        }
        for (;kk<N-1;kk++) {
            state[kk] = state[kk+(M-N)] ^ TWIST(state[kk], state[kk+1]);
        }

        // do last one
        state[N-1] = state[M-1] ^ TWIST(state[N-1], this.state[0]);
    }

    private static final long MIXBITS(long u, long v)
    {
        // Joins the top bit of u with the low 31 bits of v.
        return( ( (u ) & UMASK) | ( (v ) & LMASK) );
    }

    private static final long TWIST(long u, long v)
    {
        final long[] mag01 = new long[]{0x0L, MATRIX_A};

        // Shifts the joined word right by one bit and XORs in MATRIX_A when v's lowest bit is 1.
        return( ((MIXBITS((u),(v)) >> 1) ^ mag01[(int)(v & 0x1L)]) );
    }
}
