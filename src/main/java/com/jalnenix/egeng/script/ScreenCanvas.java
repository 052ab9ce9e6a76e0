package com.jalnenix.egeng.script;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas that shows the current screen: its text lines and lists, the open popup and,
 * when the setting is on, the soft keys. UP/DOWN move the focus in the focused list, FIRE fires it.
 */
final class ScreenCanvas extends Canvas implements ArrayCallback {

    /** Key codes of the left and right soft keys. */
    static final int SOFT1 = -6, SOFT2 = -7;
    /** Background colours by style; the focused item's colours. */
    private static final int[] BACKGROUNDS = {0xFFFFFF, 0xDDE6FF, 0xFFF2C4, 0xDDFFDD};
    private static final int FOCUS = 0x3355AA;

    /** The screen shown. */
    ScriptContext ctx;
    /** The open popup node (its PopupMenu at slot 4), drawn over the screen; null when none. */
    Object[] popup;
    /** Native Commands now on the canvas. */
    private final Vector added = new Vector();
    /** Scroll offset, and where the focused item was last laid out. */
    private int top, focusTop, focusBottom;
    /** Where the item being painted goes: null while measuring. */
    private Graphics g;
    private int x, y, width, textColor;
    private Font font;

    /** Shows a screen: its Commands go on the canvas (only EXIT ones when soft keys are on). */
    void show(ScriptContext screen) {
        for (int i = 0; i < added.size(); i++) {
            removeCommand((Command) added.elementAt(i));
        }
        added.removeAllElements();
        if (ctx != screen) {
            top = 0;
            ArrayOps.closePopup(screen);
        }
        ctx = screen;
        screen.canvas = this;
        for (int i = 0; i < screen.commands.size(); i += 2) {
            Command command = (Command) screen.commands.elementAt(i);
            if (!ArrayOps.engine.softKeys.isEnabled() || command.getCommandType() == Command.EXIT) {
                addCommand(command);
                added.addElement(command);
            }
        }
        repaint();
    }

    static Font fontFor(int bits) {
        return Font.getFont(Font.FACE_SYSTEM, bits & 7, bits & 24);
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (ctx == null) {
            return;
        }
        int bottom = getHeight() - softKeyHeight();
        focusTop = 0;
        focusBottom = 0;
        paintNodes(null);
        if (focusTop < 0 || focusBottom - focusTop > bottom) {
            top += focusTop;
        } else if (focusBottom > bottom) {
            top += focusBottom - bottom;
        }
        graphics.setClip(0, 0, getWidth(), bottom);
        paintNodes(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        paintSoftKeys(graphics, bottom);
        if (popup != null) {
            ((PopupMenu) popup[ArrayOps.PEER]).paint(this, graphics);
        }
    }

    /** Lays out (graphics null) or paints the screen's nodes, through their effects. */
    private void paintNodes(Graphics graphics) {
        int at = -top;
        for (int i = 0; i < ctx.nodes.size(); i++) {
            Object[] node = (Object[]) ctx.nodes.elementAt(i);
            Effect effect = (Effect) node[ArrayOps.EFFECT];
            int height = paintPlain(effect == null ? graphics : null, node, 0, at, getWidth());
            if (graphics != null && effect != null) {
                effect.paint(this, graphics, node, 0, at, getWidth(), height);
            }
            at += height;
        }
    }

    /** Paints a node at x, y without its effect (measures it when graphics is null); returns its height. */
    int paintPlain(Graphics graphics, Object[] node, int left, int at, int w) {
        int start = at;
        if (ArrayOps.isList(node)) {
            for (int i = 0; i < ArrayOps.size(node); i++) {
                Object[] item = (Object[]) ArrayOps.listOf(node).elementAt(i);
                int height = paintItem(graphics, item, left, at, w);
                if (ArrayOps.itemFocus(item) != 0 && node == ArrayOps.focusedList(ctx)) {
                    focusTop = at;
                    focusBottom = at + height;
                }
                at += height;
            }
            return at - start;
        }
        int bits = ArrayOps.styleBits(node);
        Font f = fontFor(ArrayOps.fontOf(bits));
        Vector lines = lines(node, f, w);
        if (graphics != null) {
            graphics.setColor(BACKGROUNDS[ArrayOps.styleOf(bits) % BACKGROUNDS.length]);
            graphics.fillRect(left, at, w, lines.size() * f.getHeight() + 2);
            graphics.setColor(0);
            graphics.setFont(f);
        }
        for (int i = 0; i < lines.size(); i++) {
            if (graphics != null) {
                graphics.drawString((String) lines.elementAt(i), left + 2, at + 1, Graphics.TOP | Graphics.LEFT);
            }
            at += f.getHeight();
        }
        return at - start + 2;
    }

    /** The text of a node with {name} replaced by the variable's text, wrapped at spaces to width. */
    private Vector lines(Object[] node, Font f, int w) {
        String text = ArrayOps.textOf(node);
        StringBuffer sb = new StringBuffer();
        int open;
        int from = 0;
        while ((open = text.indexOf('{', from)) != -1 && text.indexOf('}', open) != -1) {
            int close = text.indexOf('}', open);
            sb.append(text.substring(from, open)).append(ctx.getText(text.substring(open + 1, close)));
            from = close + 1;
        }
        text = sb.append(text.substring(from)).toString();
        Vector lines = new Vector();
        while (text.length() > 0) {
            int end = text.length();
            while (f.stringWidth(text.substring(0, end)) > w - 4 && text.lastIndexOf(' ', end - 1) > 0) {
                end = text.lastIndexOf(' ', end - 1);
            }
            lines.addElement(text.substring(0, end));
            text = text.substring(end).trim();
        }
        return lines;
    }

    /** Paints a list item (box, icon, text) at x, y, or measures it with a null graphics; returns its height. */
    int paintItem(Graphics graphics, Object[] item, int left, int at, int w) {
        g = graphics;
        x = left;
        y = at;
        width = w;
        if (g != null) {
            ((ArrayAccess) item[ArrayOps.PEER]).dispatch(item, this);
        }
        return ArrayOps.itemHeight(item);
    }

    public void drawBox(int height, boolean marked, int style, int fontBits, int border, boolean focused) {
        font = fontFor(fontBits);
        g.setColor(focused ? FOCUS : BACKGROUNDS[style % BACKGROUNDS.length]);
        g.fillRect(x, y, width, height);
        textColor = focused ? 0xFFFFFF : 0;
        g.setColor(0x808080);
        for (int i = 0; i < border; i++) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
        if (marked) {
            g.setColor(textColor);
            g.fillRect(x + width - 8, y + height / 2 - 2, 4, 4);
        }
        x += 2;
        y += 2;
    }

    public void drawPiece(String piece, boolean icon) {
        if (icon) {
            Image image = ResourceLoader.getIcon(piece);
            if (image != null) {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                x += image.getWidth() + 2;
            }
            return;
        }
        g.setColor(textColor);
        g.setFont(font);
        g.drawString(piece, x, y, Graphics.TOP | Graphics.LEFT);
        y += font.getHeight();
    }

    int softKeyHeight() {
        return ArrayOps.engine.softKeys.isEnabled() ? Font.getDefaultFont().getHeight() + 2 : 0;
    }

    /**
     * Whether soft key n (0 left, 1 right) is the canvas's: with soft keys on, the Commands added
     * are the screen's EXIT ones, and the device gives the left soft key to them.
     */
    boolean isFree(int n) {
        return n == 1 || added.isEmpty() || !ArrayOps.engine.softKeys.isEnabled();
    }

    /** The Command of the screen on free soft key n, in order of the ones that are not EXIT, or -1: its index in the pairs. */
    private int softCommand(int n) {
        if (!isFree(n)) {
            return -1;
        }
        if (!isFree(0)) {
            n--;
        }
        for (int i = 0; i < ctx.commands.size(); i += 2) {
            if (((Command) ctx.commands.elementAt(i)).getCommandType() != Command.EXIT && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private void paintSoftKeys(Graphics graphics, int bottom) {
        if (softKeyHeight() == 0) {
            return;
        }
        graphics.setColor(0xDDDDDD);
        graphics.fillRect(0, bottom, getWidth(), getHeight() - bottom);
        graphics.setColor(0);
        graphics.setFont(Font.getDefaultFont());
        for (int n = 0; n < 2; n++) {
            // a key bound by the open popup shows its label instead of the screen's Command
            Command command = popup == null || !isFree(n) ? null : ((PopupMenu) popup[ArrayOps.PEER]).commands[n];
            int i = softCommand(n);
            if (command == null && i >= 0) {
                command = (Command) ctx.commands.elementAt(i);
            }
            if (command != null) {
                graphics.drawString(command.getLabel(), n == 0 ? 2 : getWidth() - 2,
                    bottom + 1, Graphics.TOP | (n == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
    }

    protected void keyPressed(int keyCode) {
        if (ctx == null || ctx.disabled) {
            return;
        }
        try {
            int action = keyCode == SOFT1 || keyCode == SOFT2 ? 0 : getGameAction(keyCode);
            Object[] list = ArrayOps.focusedList(ctx);
            if (popup != null && ((PopupMenu) popup[ArrayOps.PEER]).keyPressed(keyCode, action)) {
                repaint();
            } else if (ArrayOps.engine.softKeys.isEnabled() && (keyCode == SOFT1 || keyCode == SOFT2)) {
                int i = softCommand(keyCode == SOFT1 ? 0 : 1);
                if (i >= 0) {
                    ctx.navigate((String) ctx.commands.elementAt(i + 1));
                }
            } else if (action == FIRE) {
                ArrayOps.fire(ctx.getRoot(), keyCode, action);
            } else if (list != null && (action == UP || action == DOWN)) {
                ArrayOps.setPos(list, ArrayOps.state(list)[1] + (action == UP ? -1 : 1));
                ArrayOps.commitList(list);
                ArrayOps.showSelection(list);
            }
        } catch (ScriptCommand e) {
            ArrayOps.reportError(e);
        } catch (RuntimeException e) {
            ArrayOps.reportError(new ScriptCommand(0, e));
        }
    }
}
