package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Scales the node so that its area follows the effect's steps, about its centre or the edges
 * that the direction bits name.
 */
final class ZoomEffect extends Effect {

    ZoomEffect(int flags, Object[] node) {
        super(flags, node);
    }

    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
        int s = FixedMath.sqrt(v);
        int dw = w * s >> 16;
        int dh = h * s >> 16;
        if (dw == 0 || dh == 0)
            return;
        int[] px = pixels(canvas, w, h);
        int[] out = new int[dw * dh];
        for (int j = 0; j < dh; j++)
            for (int i = 0; i < dw; i++)
                out[j * dw + i] = px[j * h / dh * w + i * w / dw];
        blit(g, out, dw, dh, x + anchor((flags & 4) != 0, (flags & 8) != 0, w, dw),
            y + anchor((flags & 1) != 0, (flags & 2) != 0, h, dh));
    }
}
