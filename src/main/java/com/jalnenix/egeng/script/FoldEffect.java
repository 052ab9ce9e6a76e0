package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Turns the node about hinges, projected with FixedMath: mode 0 one hinge on the edge the
 * direction bits name (a door, left by default), 1 two wings hinged in the middle (a butterfly),
 * 2 two halves hinged on the outer edges (a roof). Hinges lie across when u or d is set.
 * f turns the free edge towards the viewer and b away (perspective), a fades the node as it turns.
 */
final class FoldEffect extends Effect {

    private final int mode;
    private int[] src;
    private int[] out;
    private int len;
    private int rows;
    private int cos;
    private int sin;
    private int tan;

    FoldEffect(int mode, int flags, Object[] node) {
        super(flags, node);
        this.mode = mode;
    }

    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
        // angle in 2048ths of a turn: a quarter turn when hidden, 0 when shown; FixedMath.cos
        // gives the share across (0x10000 at angle 0), FixedMath.sin the share in depth
        int a = (0x10000 - v) * 512 >> 16;
        cos = FixedMath.cos(a);
        sin = FixedMath.sin(a);
        tan = FixedMath.tan(a);
        boolean across = (flags & 3) != 0;
        src = pixels(canvas, w, h);
        len = across ? h : w;
        rows = across ? w : h;
        if (across)
            src = transpose(src, w, h);
        out = new int[w * h];
        int half = len / 2;
        if (mode == 0) {
            boolean end = (flags & 5) == 0 && (flags & 10) != 0;
            turn(end ? len : 0, end ? -1 : 1, len);
        } else {
            turn(mode == 1 ? half : 0, mode == 1 ? -1 : 1, half);
            turn(mode == 1 ? half : len, mode == 1 ? 1 : -1, len - half);
        }
        if (across)
            out = transpose(out, h, w);
        if ((flags & 0x1000) != 0)
            fade(out, cos);
        blit(g, out, w, h, x, y);
    }

    /** Projects the span of n columns from the hinge at column hinge in direction dir. */
    private void turn(int hinge, int dir, int n) {
        long depth = 2L * len;
        int k = (flags >> 9 & 1) - (flags >> 8 & 1);
        for (int t = 0; t < n; t++) {
            // the source column s that shows at t: s = t / cos * depth / (depth - k * t * tan)
            long q = depth - (k * t * (long) tan >> 16);
            if (q <= 0)
                break;
            long s = (t * depth << 16) / (cos * q);
            if (s >= n)
                break;
            int ph = (int) (rows * depth / (depth + (k * s * sin >> 16)));
            int top = (rows - ph) / 2;
            int from = dir > 0 ? hinge + (int) s : hinge - 1 - (int) s;
            int to = dir > 0 ? hinge + t : hinge - 1 - t;
            for (int r = top < 0 ? 0 : top; r < rows && r < top + ph; r++)
                out[r * len + to] = src[(r - top) * rows / ph * len + from];
        }
    }

    private static int[] transpose(int[] px, int w, int h) {
        int[] t = new int[w * h];
        for (int i = 0; i < w * h; i++)
            t[i % w * h + i / w] = px[i];
        return t;
    }
}
