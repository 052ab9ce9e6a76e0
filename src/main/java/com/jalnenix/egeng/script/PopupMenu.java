package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/** SKELETON */
final class PopupMenu {
    void setKey(int idx, String label, String action) { }
    /** Called by the canvas after the screen: draws the open popup. */
    void paint(ScreenCanvas canvas, Graphics g) { }
    /** Called by the canvas first on each key press while this popup is open; true when handled. */
    boolean keyPressed(int keyCode, int gameAction) { return false; }
}
