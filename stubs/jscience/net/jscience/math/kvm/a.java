package net.jscience.math.kvm;

/**
 * Stand-in for the fixed-point maths library that the game was built against and that no
 * registry serves: a small replacement with only the members the game calls. Numbers carry 16
 * fraction bits.
 */
public final class a {

    /** @return i in fixed point */
    public static long b(int i) {
        return (long) i << 16;
    }

    /** @return the fixed-point product x * y */
    public static long c(long x, long y) {
        return x * y >> 16;
    }

    /** @return the fixed-point quotient x / y, rounded to the nearest */
    public static long d(long x, long y) {
        return ((x << 16) + y / 2) / y;
    }

    /** @return the whole part of x */
    public static int a(long x) {
        return (int) (x >> 16);
    }
}
