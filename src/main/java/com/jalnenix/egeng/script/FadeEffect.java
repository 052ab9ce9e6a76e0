package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Blends the node into the screen: its opacity follows the effect's steps.
 */
final class FadeEffect extends Effect {

    FadeEffect(int flags, Object[] node) {
        super(flags, node);
    }

    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
        int[] px = pixels(canvas, w, h);
        fade(px, v);
        blit(g, px, w, h, x, y);
    }
}
