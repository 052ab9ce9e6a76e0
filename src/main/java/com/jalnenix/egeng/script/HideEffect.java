package com.jalnenix.egeng.script;

import javax.microedition.lcdui.Graphics;

/**
 * Hides the node at once; the callback runs when the effect's time is over.
 */
final class HideEffect extends Effect {

    HideEffect(Object[] node) {
        super(32, node);
    }

    void paint(ScreenCanvas canvas, Graphics g, Object[] node, int x, int y, int width, int height) {
    }
}
