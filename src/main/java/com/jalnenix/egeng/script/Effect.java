package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scheduled change of how the canvas draws a node: each run is one step; an entering effect
 * (flag 16) ends with the node shown, a leaving one (32) with it hidden; then the callback runs.
 * Flag bits u=1, d=2, l=4, r=8 give the direction, f=0x100, b=0x200, a=0x1000 the fold's look.
 */
class Effect extends ScheduledAction {

    final Object[] node;
    int steps = 1;
    int step;

    Effect(int flags, Object[] node) {
        super(null, null);
        this.flags = flags;
        this.node = node;
    }

    void setTiming(int duration, int steps) {
        this.steps = steps < 1 ? 1 : steps;
        period = duration / this.steps < 1 ? 1 : duration / this.steps;
    }

    /** Call after setTiming: each step, the first one too, comes a period after the one before. */
    void setDelay(int delay) {
        this.delay = delay + period;
    }

    void setCallback(ScriptContext ctx, String script) {
        this.ctx = ctx;
        this.script = script;
    }

    public void run() {
        if (++step >= steps) {
            cancel();
            if ((flags & 16) != 0 && node[ArrayOps.EFFECT] == this)
                ArrayOps.setEffect(node, null);
            if (ctx != null)
                super.run();
        }
        ((ScreenCanvas) ArrayOps.screen).repaint();
    }

    /** Called by the canvas instead of painting the node; height is the node's plain height. */
    void paint(ScreenCanvas canvas, Graphics g, Object[] node, int x, int y, int width, int height) {
        int v = (step << 16) / steps;
        if ((flags & 32) != 0)
            v = 0x10000 - v;
        if (v >= 0x10000)
            canvas.paintPlain(g, node, x, y, width);
        else if (v > 0 && height > 0)
            draw(canvas, g, x, y, width, height, v);
    }

    /** Draws the node with the visible share v (16.16, between 0 and 1 exclusive). */
    void draw(ScreenCanvas canvas, Graphics g, int x, int y, int w, int h, int v) {
    }

    /** Direction bits u, d, l, r of the flags, or def when none is set. */
    int direction(int def) {
        return (flags & 15) == 0 ? def : flags & 15;
    }

    /** Start of a span of len in size: at 0 (lo), at the end (hi) or centred. */
    static int anchor(boolean lo, boolean hi, int size, int len) {
        return lo && !hi ? 0 : hi && !lo ? size - len : (size - len) / 2;
    }

    /** The node painted into a w x h ARGB array, transparent where nothing was painted. */
    int[] pixels(ScreenCanvas canvas, int w, int h) {
        Image img = Image.createImage(w, h + 1);
        Graphics ig = img.getGraphics();
        ig.setColor(0xFF00FF);
        ig.fillRect(0, 0, w, h + 1);
        canvas.paintPlain(ig, node, 0, 0, w);
        // one pixel of the key colour below the node, read back as the phone stores it
        ig.setClip(0, h, 1, 1);
        ig.setColor(0xFF00FF);
        ig.fillRect(0, h, 1, 1);
        int[] px = new int[w * (h + 1)];
        img.getRGB(px, 0, w, 0, 0, w, h + 1);
        int key = px[w * h];
        for (int i = 0; i < px.length; i++)
            if (px[i] == key)
                px[i] = 0;
        return px;
    }

    /** Draws ARGB pixels, w wide and h high, at x, y over what is there. */
    static void blit(Graphics g, int[] px, int w, int h, int x, int y) {
        g.drawImage(Image.createRGBImage(px, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Scales the opacity of the pixels by v (16.16). */
    static void fade(int[] px, int v) {
        for (int i = 0; i < px.length; i++)
            px[i] = ((px[i] >>> 24) * v >> 16) << 24 | px[i] & 0xFFFFFF;
    }
}
