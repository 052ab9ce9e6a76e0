package com.jalnenix.egeng.script;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu of a &lt;popup&gt; node, drawn over the screen while open: UP/DOWN move the focus, FIRE
 * closes it and runs the focused item's script (its va). The keys of ArrayOps.POPUP_KEYS (the left
 * and right soft key) can be bound to a label and an action: drawn on the soft keys, or native
 * Commands when the canvas does not draw soft keys. Bindings last until the popup closes.
 */
final class PopupMenu {

    private final Object[] node;
    private final String[] actions = new String[2];
    final Command[] commands = new Command[2];
    private int left;
    private int top;
    private boolean soft;
    private int first;

    PopupMenu(Object[] node) {
        this.node = node;
    }

    void setKey(int idx, String label, String action) {
        actions[idx] = action;
        commands[idx] = new Command(label, idx == 0 ? Command.BACK : Command.OK, idx);
    }

    /** Places the popup at left, top when given, else over the soft keys (soft) or in the middle. */
    void open(String left, String top, boolean soft) {
        this.left = left == null ? -1 : Integer.parseInt(left);
        this.top = top == null ? -1 : Integer.parseInt(top);
        this.soft = soft;
        first = 0;
        ArrayOps.setPos(node, 0);
    }

    /** Forgets the key bindings. */
    void close() {
        for (int i = 0; i < 2; i++) {
            actions[i] = null;
            commands[i] = null;
        }
    }

    /** Called by the canvas after the screen: draws the open popup. */
    void paint(ScreenCanvas canvas, Graphics g) {
        Vector items = ArrayOps.listOf(node);
        int pos = ArrayOps.state(node)[1];
        int bottom = canvas.getHeight() - canvas.softKeyHeight();
        // scroll by whole items so that the focused one shows
        if (pos < first)
            first = pos;
        while (first < pos && height(first, pos + 1) > bottom - 2)
            first++;
        int last = first;
        while (last < items.size() && height(first, last + 1) <= bottom - 2)
            last++;
        int w = canvas.getWidth() * 3 / 4;
        int h = height(first, last) + 2;
        int x = left >= 0 ? left : soft ? 0 : (canvas.getWidth() - w) / 2;
        int y = top >= 0 ? top : soft ? bottom - h : (bottom - h) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = first; i < last; i++)
            y += canvas.paintItem(g, (Object[]) items.elementAt(i), x + 1, y + 1, w - 2);
    }

    private int height(int from, int to) {
        int h = 0;
        for (int i = from; i < to; i++)
            h += ArrayOps.itemHeight((Object[]) ArrayOps.listOf(node).elementAt(i));
        return h;
    }

    /** Called by the canvas first on each key press while this popup is open; true when handled. */
    boolean keyPressed(int keyCode, int gameAction) {
        ScriptContext ctx = ArrayOps.currentContext();
        int pos = ArrayOps.state(node)[1];
        for (int i = 0; i < 2; i++) {
            if (actions[i] != null && keyCode == (i == 0 ? ScreenCanvas.SOFT1 : ScreenCanvas.SOFT2)
                    && ((ScreenCanvas) ArrayOps.screen).isFree(i)) {
                run(i);
                return true;
            }
        }
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            ArrayOps.setPos(node, pos + (gameAction == Canvas.UP ? -1 : 1));
            ArrayOps.commitList(node);
        } else if (gameAction == Canvas.FIRE) {
            ArrayOps.closePopup(ctx);
            if (pos < ArrayOps.size(node))
                ctx.runScript(ArrayOps.valueAt(node, pos));
        } else {
            return false;
        }
        return true;
    }

    /** Runs the action bound to key idx, or returns false when command is none of this popup's. */
    boolean run(Command command) {
        for (int i = 0; i < 2; i++) {
            if (command == commands[i]) {
                run(i);
                return true;
            }
        }
        return false;
    }

    private void run(int idx) {
        ArrayOps.currentContext().runScript(actions[idx]);
    }
}
