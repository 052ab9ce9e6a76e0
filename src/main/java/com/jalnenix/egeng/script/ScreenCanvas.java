package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** SKELETON: the lead's screen canvas. */
final class ScreenCanvas extends Canvas implements ArrayCallback {
    /** The open popup node (its PopupMenu at slot 4), drawn over the screen; null when none. */
    Object[] popup;
    protected void paint(Graphics g) { }
    /** Paints a node at x, y without its effect; returns its height. */
    int paintPlain(Graphics g, Object[] node, int x, int y, int width) { return 0; }
    /** Paints a list item (box, icon, text) at x, y; returns its height. */
    int paintItem(Graphics g, Object[] item, int x, int y, int width) { return 0; }
    public void drawBox(int height, boolean marked, int style, int font, int border, boolean focused) { }
    public void drawPiece(Object piece, int font) { }
}
