package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** SKELETON */
final class ScreenCanvas extends Canvas implements ArrayCallback {
    protected void paint(Graphics g) { }
    public void drawBox(int height, boolean marked, int style, int font, int border, boolean focused) { }
    public void drawPiece(Object piece, int font) { }
}
