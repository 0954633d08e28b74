package unnamed;

/**
 * Integer helpers shared by the front end and the games: absolute value, clamping, flag tests,
 * tick periods, bit-mask iteration and colour blending in 1/1024 steps.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Keeps v within lo..hi, both ends included.
     */
    public static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    public static boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * True each time another period has passed since tick 0, the tick a count starts on: ticks
     * period, 2 * period and so on; with period 1 every tick after the start.
     */
    public static boolean everyTicks(int tick, int period) {
        return tick > 0 && tick % period == 0;
    }

    /**
     * The next set bit of mask after bit i, or -1 when there is none; start with i = -1. A segment
     * type names its parts and boxes this way: mask 5 gives 0, then 2, then -1.
     */
    public static int nextIndex(int i, int mask) {
        for (int bit = i + 1; bit < 32; bit++)
            if ((mask & (1 << bit)) != 0) return bit;
        return -1;
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel: t = 0 gives rgb1 and 1024 gives rgb2.
     */
    public static int blend(int rgb1, int rgb2, int t) {
        t = clamp(t, 0, 1024);
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = rgb1 >> shift & 0xFF;
            int b = rgb2 >> shift & 0xFF;
            result |= (a + ((b - a) * t >> 10)) << shift;
        }
        return result;
    }
}
