package com.jalnenix.egeng.script;

/**
 * Fixed-point math helpers for angles given in 2048ths of a full turn.
 */
public final class FixedMath {

    private FixedMath() {
    }

    /**
     * Table value 512 steps (a quarter turn) back from {@link #sin},
     * in range [-0x00010000..0x00010000].
     */
    public static final int cos(int i) {
        // cos(0) reads sin(-512), which the mask maps to index 1536.
        return FixedMath.sin(i - 512);
    }

    /**
     * Table value for the angle; 0x00010000 at angle 0,
     * in range [-0x00010000..0x00010000].
     */
    public static final int sin(int i) {
        // Masking with 0x7ff wraps any int, negative ones too, into 0..2047.
        return SINE_TABLE[i & 0x7ff];
    }

    /**
     * Ratio {@code cos(i) / sin(i)} in 16.16 fixed point.
     */
    public static final int cot(int i) {
        // The long shift keeps 16 fraction bits; a zero sin(i) makes the division throw
        // ArithmeticException.
        return (int) (((long) FixedMath.cos(i) << 16) / FixedMath.sin(i));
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
    private final static int[] SINE_TABLE;

    /**
     * building the table
     */
    static {
        int sin[] = new int[2048];

        sin[0] = 0x40000000;
        sin[1] = 0x3fffec43;
        for (int i = 2; i <= 1024; i++) {
            // Computes 2 * sin[1] * sin[i-1] / 2^30 - sin[i-2]; shifting by 29 instead of 30
            // supplies the factor of two.
            sin[i] = ((int) ((long) sin[1] * sin[i - 1] >> 29)) - sin[i - 2];
        }

        // Trigonometric reduction
        for (int i = 1; i < 1024; i++) {
            // Entries 1025..2047 mirror 1023..1 around index 1024.
            sin[i + 1024] = sin[1024 - i];
        }

        // Dropping resolution
        for (int i = 0; i < 2048; i++) {
            // Rescales to 16.16, so 0x40000000 >> 14 gives 0x10000.
            sin[i] >>= 14;
        }

        SINE_TABLE = sin;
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
