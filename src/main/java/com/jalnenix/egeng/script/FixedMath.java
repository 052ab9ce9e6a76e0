package com.jalnenix.egeng.script;

/**
 * Fixed-point math helpers for angles given in 2048ths of a full turn.
 */
public final class FixedMath {

    private FixedMath() {
    }

    /**
     * Table value 512 steps (a quarter turn) back from {@link #cos},
     * in range [-0x00010000..0x00010000].
     */
    public static final int sin(int i) {
        // sin(0) reads cos(-512), which the mask maps to index 1536.
        return FixedMath.cos(i - 512);
    }

    /**
     * Table value for the angle; 0x00010000 at angle 0,
     * in range [-0x00010000..0x00010000].
     */
    public static final int cos(int i) {
        // Masking with 0x7ff wraps any int, negative ones too, into 0..2047.
        return COSINE_TABLE[i & 0x7ff];
    }

    /**
     * Ratio {@code sin(i) / cos(i)} in 16.16 fixed point.
     */
    public static final int tan(int i) {
        // The long shift keeps 16 fraction bits; a zero cos(i) makes the division throw
        // ArithmeticException.
        return (int) (((long) FixedMath.sin(i) << 16) / FixedMath.cos(i));
    }

    /**
     * Fixed-point square root.
     */
    public static final int sqrt(int i) {
        if (i < 0) {
            throw new ArithmeticException();
        }
        // Input and result are both 16.16: 0x40000 (4.0) gives 0x20000 (2.0).
        return (int) FixedMath.isqrt((long) i << 16);
    }

    /** one full turn in 2048 steps */
    private final static int[] COSINE_TABLE;

    /**
     * building the table
     */
    static {
        int cos[] = new int[2048];

        cos[0] = 0x40000000;
        cos[1] = 0x3fffec43;
        for (int i = 2; i <= 1024; i++) {
            // Computes 2 * cos[1] * cos[i-1] / 2^30 - cos[i-2]; shifting by 29 instead of 30
            // supplies the factor of two.
            cos[i] = ((int) ((long) cos[1] * cos[i - 1] >> 29)) - cos[i - 2];
        }

        // Trigonometric reduction
        for (int i = 1; i < 1024; i++) {
            // Entries 1025..2047 mirror 1023..1 around index 1024.
            cos[i + 1024] = cos[1024 - i];
        }

        // Dropping resolution
        for (int i = 0; i < 2048; i++) {
            // Rescales to 16.16, so 0x40000000 >> 14 gives 0x10000.
            cos[i] >>= 14;
        }

        COSINE_TABLE = cos;
    }

    // Integer square root
    private static final long isqrt(long n) {
        // Without this, n = 0 sets x1 to 0 and the next step divides by zero.
        if (n == 0) {
            return 0;
        }
        long x1 = 1;

        for (;;) {
            // Parsed as (n / x1 + x1) >> 1. Accepting x1 + 1 ends the loop when steps alternate
            // between neighbouring values.
            long x2 = n / x1 + x1 >> 1;
            if (x2 == x1 || x2 == x1 + 1) {
                return x2;
            }
            x1 = x2;
        }
    }
}
