package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Uncovers (or covers) the node from the edges the direction bits name, from the left by default;
 * from both opposite edges it opens from the middle.
 */
final class PageEffect extends Effect {

    PageEffect(int flags, Object[] node) {
        super(flags, node);
    }

    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
        int d = direction(4);
        int cw = (d & 12) == 0 ? w : w * v >> 16;
        int ch = (d & 3) == 0 ? h : h * v >> 16;
        int cx = anchor((d & 4) != 0, (d & 8) != 0, w, cw);
        int cy = anchor((d & 1) != 0, (d & 2) != 0, h, ch);
        int[] px = pixels(canvas, w, h);
        for (int i = 0; i < w * h; i++) {
            if (i % w < cx || i % w >= cx + cw || i / w < cy || i / w >= cy + ch)
                px[i] = 0;
        }
        blit(g, px, w, h, x, y);
    }
}
