package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/** SKELETON */
class Effect extends ScheduledAction {
    Effect(int flags, Object[] node) { super(null, null); }
    void setTiming(int duration, int steps) { }
    void setDelay(int delay) { }
    void setCallback(ScriptContext ctx, String script) { }
    /** Called by the canvas instead of painting the node; height is the node's plain height. */
    void paint(ScreenCanvas canvas, Graphics g, Object[] node, int x, int y, int width, int height) { canvas.paintPlain(g, node, x, y, width); }
}
