package engine.core.math;

/**
 * Integer trigonometry. Angles run 0..255 for a full turn, in screen axes: 0 points to +x and 64
 * to +y (down). lookupTrig alone takes degrees.
 */
public final class MathUtil {

    /** sin of 0..64 (a quarter turn) scaled by 1 << 14. */
    private static final int[] QUARTER_SIN = new int[65];

    private static final int SHIFT = 14;

    static {
        for (int i = 0; i <= 64; i++) {
            // Adding 0.5 rounds to the nearest value: QUARTER_SIN[32] = 11585 and QUARTER_SIN[64]
            // = 16384.
            QUARTER_SIN[i] = (int) (Math.sin(i * Math.PI / 128.0) * (1 << SHIFT) + 0.5);
        }
    }

    private MathUtil() {
    }

    /** sin of a 0..255 angle, scaled by 1 << 14. */
    private static int sin(int angle) {
        // Masking also wraps negative angles: -64 becomes 192, whose sine is -16384.
        angle &= 255;
        if (angle <= 64) {
            return QUARTER_SIN[angle];
        }
        if (angle <= 128) {
            return QUARTER_SIN[128 - angle];
        }
        if (angle <= 192) {
            return -QUARTER_SIN[angle - 128];
        }
        return -QUARTER_SIN[256 - angle];
    }

    private static int cos(int angle) {
        // A quarter turn ahead: cos(0) = sin(64) = 16384.
        return sin(angle + 64);
    }

    /**
     * Length of (dx, dy), rounded down; at least 1 for any vector but (0, 0). Works for 8.8
     * values far apart (the squares are summed in a long).
     */
    public static int distance(int dx, int dy) {
        // Squares are taken in long, because an int square overflows once a coordinate passes
        // 46340.
        long n = (long) dx * dx + (long) dy * dy;
        if (n == 0) {
            return 0;
        }
        // Integer square root, bit by bit.
        long root = 0;
        // bit starts at the largest power of four a long holds, then drops to the largest one not
        // above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * Direction of (dx, dy) as a 0..255 angle (64 = +y). (0, 0) gives 0.
     */
    public static int angleTo(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        // The first-quadrant angle a in 0..64 whose tangent is closest to ay/ax: the first a
        // where ay * cos(a) <= ax * sin(a), then the nearer of a and a - 1.
        int lo = 0;
        int hi = 64;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            // The tangents are compared by cross-multiplying, so no division is needed and ax = 0
            // works: it gives a = 64.
            if (ay * QUARTER_SIN[64 - mid] <= ax * QUARTER_SIN[mid]) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        int a = lo;
        if (a > 0) {
            // Cross products measure how far each candidate is from the vector.
            long over = ax * QUARTER_SIN[a] - ay * QUARTER_SIN[64 - a];
            long under = ay * QUARTER_SIN[64 - (a - 1)] - ax * QUARTER_SIN[a - 1];
            if (under < over) {
                a--;
            }
        }
        if (dx >= 0) {
            // The first-quadrant angle is mapped by the signs of dx and dy. For example, (0, -5)
            // gives 192 (up), and (-3, 0) gives 128.
            return dy >= 0 ? a : (256 - a) & 255;
        }
        return dy >= 0 ? 128 - a : 128 + a;
    }

    /**
     * scale * cos(angle), rounded, in the units of scale.
     */
    public static int cosScaled(int scale, int angle) {
        // Adding half of 1 << 14 before the shift rounds to the nearest value: scale 256 at angle
        // 0 gives 256.
        return (int) (((long) scale * cos(angle) + (1 << (SHIFT - 1))) >> SHIFT);
    }

    /**
     * scale * sin(angle), rounded, in the units of scale.
     */
    public static int sinScaled(int scale, int angle) {
        return (int) (((long) scale * sin(angle) + (1 << (SHIFT - 1))) >> SHIFT);
    }

    /**
     * sin (which 0) or cos (which 1) of an angle in degrees (any value, taken mod 360), scaled by
     * 1024. y is up here: callers negate the sine for screen y.
     */
    public static int lookupTrig(int which, int degrees) {
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        // Degrees are rounded to the 256-step circle. 90 gives 64, and 359 gives 255, so the
        // result never reaches 256.
        int angle = (degrees * 256 + 180) / 360;
        int value = which == 0 ? sin(angle) : cos(angle);
        // Shifting by 4 rescales from 1 << 14 to 1 << 10: a full sine of 16384 becomes 1024.
        return value >> (SHIFT - 10);
    }
}
