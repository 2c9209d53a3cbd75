/*
 * Static fixed-point math helpers. Sine and arctangent come from tables read by loadTables, which
 * also seeds the shared Random, so loadTables must run before sin, cos, atan2 or polarOffset. The
 * sine table is indexed by whole degrees after wrapAngle, the arctangent table by a ratio with 8
 * fractional bits.
 */
import java.util.Random;

// angles are fixed-point degrees with 8 fractional bits (92160 = 360 << 8)
public final class Rand {
    private static short[] SIN_TAB;
    private static short[] ATAN_TAB;
    private static Random rand = new Random();

    private Rand() {}

    public final static void loadTables() {
        SIN_TAB = GameAssets.getEntryShorts("sine.dat");
        ATAN_TAB = GameAssets.getEntryShorts("atan.dat");

        rand.setSeed(System.currentTimeMillis());
    }

    
    public final static int fromFixed(int x)                      { return x >> 8; }
    public final static int toFixed(int x)		                  { return x << 8; }
    
    public final static int divFixed(int a, int b)		          { return (a << 8) / b; }
    public final static int abs(int i)		                      { return i >= 0 ? i : -i; }
    public final static int wrapAngle(int a)                      { while (a >= 92160) a -= 92160; while (a < 0) a += 92160; return a; }
    
	/**
	 * The unsigned shift keeps the value non-negative, so the result lies in 0..value-1; value
	 * must be positive.
	 */
	public final static int nextRandom(int value)                 { return (rand.nextInt() >>> 1) % value; }
    public final static int sin(int a)                            { return SIN_TAB[fromFixed(wrapAngle(a))]; }
    /**
     * Cosine reads the sine table 90 degrees (23040) ahead.
     */
    public final static int cos(int a)                            { return SIN_TAB[fromFixed(wrapAngle(a + 23040))]; }
    
    /**
     * Divides the smaller magnitude by the larger for an index 0..256, then mirrors the table
     * angle into the right octant; (10, 5) gives index (5 << 8) / 10 = 128. Equal magnitudes give
     * index 256, so ATAN_TAB needs 257 entries.
     */
    public final static int atan2(int x, int y) {
        int ax = abs(x), ay = abs(y);

        if (ax == 0 && ay == 0) return 0;

        if (x >= 0) {
            if (y >= 0)
                return ax >= ay ? ATAN_TAB[divFixed(ay, ax)] : 23040 - ATAN_TAB[divFixed(ax, ay)] ;
            return ax >= ay ? 92160 - ATAN_TAB[divFixed(ay, ax)] : 69120 + ATAN_TAB[divFixed(ax, ay)];
        } 

        if (y >= 0)
            return ax >= ay ? 46080 - ATAN_TAB[divFixed(ay, ax)] : 23040 + ATAN_TAB[divFixed(ax, ay)];

        return ax >= ay ? 46080 + ATAN_TAB[divFixed(ay, ax)] : 69120 - ATAN_TAB[divFixed(ax, ay)] ;
    }

    public final static Point polarOffset(int angle, int dist) { return new Point(cos(angle) * dist, sin(angle) * dist); }
    
}
