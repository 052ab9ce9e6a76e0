package com.jalnenix.egeng.script;

/**
 * What paints a list item: its box, then each of its pieces (icon, text lines).
 */
interface ArrayCallback {

    /** Draws the box of an item of the given height and style. */
    void drawBox(int height, boolean marked, int style, int font, int border, boolean focused);

    /** Draws one piece of an item: an icon key or a line of text. */
    void drawPiece(String piece, boolean icon);
}
