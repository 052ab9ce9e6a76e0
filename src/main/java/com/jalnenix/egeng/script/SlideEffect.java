package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Moves the node in from (or out to) the screen edge that the direction bits name, left by default.
 */
class SlideEffect extends Effect {

    SlideEffect(int flags, Object[] node) {
        super(flags, node);
    }

    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
        int d = direction(4);
        long k = distance(v);
        int dx = (d & 4) != 0 ? -x - w : (d & 8) != 0 ? canvas.getWidth() - x : 0;
        int dy = (d & 1) != 0 ? -y - h : (d & 2) != 0 ? canvas.getHeight() - y : 0;
        canvas.paintPlain(g, node, x + (int) (dx * k >> 16), y + (int) (dy * k >> 16), w);
    }

    /** Share (16.16) of the way to the edge at the visible share v. */
    int distance(int v) {
        return 0x10000 - v;
    }
}
