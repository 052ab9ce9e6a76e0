package com.jalnenix.egeng.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The engine's node model, documents, screen stack, lists, styles, record stores and popups.
 * Every document element is a node: an Object[] whose slots are named by the constants below.
 */
public final class ArrayOps {

    /** Node slots. */
    static final int TAG = 0, PAIRS = 1, TEXT = 2, CHILDREN = 3, PEER = 4, OWNER = 5, STATE = 6, EFFECT = 7, SLOTS = 8;

    static MIDlet midlet;
    static String platform;
    static EngineSettings engine;
    static Object screen;
    static String defaultForm = "";
    static char decimalPoint = '.';
    static Object loadedProperties;
    static int bankFolderSize;
    static int cacheLimit;

    private ArrayOps() {
    }

    // ---- parameters ----------------------------------------------------------------------

    /** The value of an attribute of a node, or null. */
    static String param(Object[] node, String key) {
        Vector pairs = pairsOf(node);
        for (int i = 0; pairs != null && i < pairs.size(); i += 2) {
            if (key.equals(pairs.elementAt(i))) {
                return (String) pairs.elementAt(i + 1);
            }
        }
        return null;
    }

    static boolean hasParam(Object[] node, String key) {
        return param(node, key) != null;
    }

    static String paramOr(Object[] node, String key, String def) {
        String value = param(node, key);
        return value == null ? def : value;
    }

    /** An absent attribute gives def; one that is not a number is an error (kind 3). */
    static int intParam(Object[] node, String key, int def) {
        String value = param(node, key);
        try {
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ScriptCommand(3, key + " not numeric", e);
        }
    }

    /** An absent attribute, or one that is not a number, gives def. */
    static int optionalIntParam(Object[] node, String key, int def) {
        try {
            return intParam(node, key, def);
        } catch (ScriptCommand e) {
            return def;
        }
    }

    /** The attribute pairs of a node: key, value, key, value... */
    static Vector pairsOf(Object[] node) {
        return (Vector) node[PAIRS];
    }

    /** Sets an attribute; te, va and src of a list item go to its peer. */
    static void setPair(Object[] node, String key, String value) {
        int slot = itemSlot(key);
        if (node[PEER] instanceof ArrayAccess && slot >= 0) {
            ((ArrayAccess) node[PEER]).setValue(slot, value);
            return;
        }
        Vector pairs = pairsOf(node);
        for (int i = 0; i < pairs.size(); i += 2) {
            if (key.equals(pairs.elementAt(i))) {
                pairs.setElementAt(value, i + 1);
                return;
            }
        }
        pairs.addElement(key);
        pairs.addElement(value);
    }

    /** The item attributes kept in an item's peer. */
    private static final String[] ITEM_KEYS = {"te", "va", "src"};

    private static int itemSlot(String key) {
        for (int i = 0; i < ITEM_KEYS.length; i++) {
            if (ITEM_KEYS[i].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    // ---- documents -----------------------------------------------------------------------

    static Object[] createNode(String tag) {
        Object[] node = new Object[SLOTS];
        node[TAG] = tag;
        node[PAIRS] = new Vector();
        node[CHILDREN] = new Vector();
        node[STATE] = new int[3];
        return node;
    }

    /**
     * Reads a document (UTF-8): elements, attributes in single or double quotes, text and the five
     * entities; comments and declarations are skipped. Returns the root element.
     */
    static Object[] parseStore(byte[] bytes, Object[] owner) {
        String s = decodeUtf8(bytes);
        Vector open = new Vector();
        Object[] root = null;
        int i = 0;
        int n = s.length();
        while (i < n) {
            if (s.charAt(i) != '<') {
                int end = s.indexOf('<', i);
                if (end < 0) {
                    end = n;
                }
                String text = s.substring(i, end);
                if (!open.isEmpty() && text.trim().length() > 0) {
                    Object[] top = (Object[]) open.lastElement();
                    setText(top, textOf(top) + unescape(text));
                }
                i = end;
            } else if (s.startsWith("<!--", i)) {
                i = s.indexOf("-->", i) + 3;
            } else if (s.startsWith("<?", i) || s.startsWith("<!", i)) {
                i = s.indexOf('>', i) + 1;
            } else if (s.startsWith("</", i)) {
                i = s.indexOf('>', i) + 1;
                open.removeElementAt(open.size() - 1);
            } else {
                int j = i + 1;
                while (" \t\r\n/>".indexOf(s.charAt(j)) < 0) {
                    j++;
                }
                Object[] node = createNode(s.substring(i + 1, j));
                Object[] parent = open.isEmpty() ? owner : (Object[]) open.lastElement();
                char c;
                while ((c = s.charAt(j)) != '/' && c != '>') {
                    if (c <= ' ') {
                        j++;
                        continue;
                    }
                    int eq = s.indexOf('=', j);
                    int q = eq + 1;
                    while (s.charAt(q) <= ' ') {
                        q++;
                    }
                    int end = s.indexOf(s.charAt(q), q + 1);
                    pairsOf(node).addElement(s.substring(j, eq).trim());
                    pairsOf(node).addElement(unescape(s.substring(q + 1, end)));
                    j = end + 1;
                }
                node[OWNER] = parent;
                if (root == null) {
                    root = node;
                } else {
                    listOf(parent).addElement(node);
                    if (isList(parent)) {
                        linkItem(node, parent);
                    }
                }
                if ("popup".equals(node[TAG])) {
                    node[PEER] = new PopupMenu(node);
                }
                i = s.indexOf('>', j) + 1;
                if (c != '/') {
                    open.addElement(node);
                }
            }
        }
        return root;
    }

    /**
     * Merges a document into a context: the root's attributes are the screen's, its children are
     * the screen's variables, lists, texts, scripts and commands.
     */
    static void parseInto(byte[] bytes, ScriptContext ctx) {
        Object[] root = parseStore(bytes, null);
        if (root == null) {
            return;
        }
        if (ctx.root == null) {
            ctx.root = root;
        } else {
            Vector pairs = pairsOf(root);
            for (int i = 0; i < pairs.size(); i += 2) {
                setPair(ctx.root, (String) pairs.elementAt(i), (String) pairs.elementAt(i + 1));
            }
        }
        String form = param(root, "form");
        if (form != null) {
            defaultForm = form;
        }
        ctx.refresh |= hasParam(root, "refresh");
        ctx.dirty |= hasParam(root, "reload");
        collect(ctx, root, ctx.vars, ctx.commands, ctx.nodes, new Vector(), false);
    }

    static byte[] serialize(Object[] node) {
        return textBytes(toXml(node));
    }

    static String toXml(Object[] node) {
        StringBuffer sb = new StringBuffer();
        appendXml(sb, node);
        return sb.toString();
    }

    private static void appendXml(StringBuffer sb, Object[] node) {
        sb.append('<').append(node[TAG]);
        Vector pairs = (Vector) pairsOf(node).clone();
        if (node[PEER] instanceof ArrayAccess) {
            for (int i = 0; i < ITEM_KEYS.length; i++) {
                String value = ((ArrayAccess) node[PEER]).getValue(i);
                if (value != null) {
                    pairs.addElement(ITEM_KEYS[i]);
                    pairs.addElement(value);
                }
            }
        }
        for (int i = 0; i < pairs.size(); i += 2) {
            sb.append(' ').append(pairs.elementAt(i)).append("=\"");
            escape(sb, (String) pairs.elementAt(i + 1)).append('"');
        }
        Vector children = listOf(node);
        if (node[TEXT] == null && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        escape(sb.append('>'), textOf(node));
        for (int i = 0; i < children.size(); i++) {
            appendXml(sb, (Object[]) children.elementAt(i));
        }
        sb.append("</").append(node[TAG]).append('>');
    }

    private static StringBuffer escape(StringBuffer sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int e = "<>&\"'".indexOf(c);
            sb.append(e < 0 ? String.valueOf(c) : ENTITIES[e]);
        }
        return sb;
    }

    private static final String[] ENTITIES = {"&lt;", "&gt;", "&amp;", "&quot;", "&apos;"};

    private static String unescape(String text) {
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.substring(0, amp));
        for (int i = amp; i < text.length(); i++) {
            int e = -1;
            for (int k = 0; k < ENTITIES.length && e < 0; k++) {
                if (text.startsWith(ENTITIES[k], i)) {
                    e = k;
                }
            }
            if (e < 0) {
                sb.append(text.charAt(i));
            } else {
                sb.append("<>&\"'".charAt(e));
                i += ENTITIES[e].length() - 1;
            }
        }
        return sb.toString();
    }

    private static String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ScriptCommand(3, e);
        }
    }

    static String textOf(Object[] node) {
        return node[TEXT] == null ? "" : (String) node[TEXT];
    }

    static void setText(Object[] node, String text) {
        node[TEXT] = text;
    }

    static byte[] textBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ScriptCommand(3, e);
        }
    }

    /**
     * Registers nodes in a context: with root false the children of node, with root true node
     * itself. Scripts and Commands go to the context; named nodes become variables; texts and
     * lists are shown, in order; named list items are variables too; every other node is handed on in out.
     */
    static void collect(ScriptContext ctx, Object[] node, Hashtable vars, Vector commands, Vector nodes, Vector out, boolean root) {
        if (!root) {
            Vector children = listOf(node);
            for (int i = 0; i < children.size(); i++) {
                collect(ctx, (Object[]) children.elementAt(i), vars, commands, nodes, out, true);
            }
            return;
        }
        String tag = (String) node[TAG];
        String name = param(node, "n");
        if ("s".equals(tag)) {
            ctx.scripts.put(name == null ? "" : name, node);
        } else if ("cmd".equals(tag)) {
            commands.addElement(new Command(name, 1 + COMMAND_TYPES.indexOf(paramOr(node, "type", "screen")) / 7, 1));
            commands.addElement(paramOr(node, "go", ""));
        } else {
            if (name != null) {
                Object old = vars.put(name, node);
                if (old != null) {
                    nodes.removeElement(old);
                }
            }
            for (int i = 0; isList(node) && i < size(node); i++) {
                String itemName = param(item(node, i), "n");
                if (itemName != null) {
                    vars.put(itemName, item(node, i));
                }
            }
            if ("t".equals(tag) || "l".equals(tag)) {
                nodes.addElement(node);
            } else {
                out.addElement(node);
            }
        }
    }

    /** lcdui Command types 1 to 8, seven characters each. */
    private static final String COMMAND_TYPES = "screen back   cancel ok     help   stop   exit   item   ";

    // ---- settings ------------------------------------------------------------------------

    /** Reads key=value lines into the settings. */
    static void loadProperties(byte[] data) {
        try {
            PropertyFile file = new PropertyFile(new ByteArrayInputStream(data), '=');
            Enumeration keys = file.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                ScriptCommand.settings.put(key, file.get(key));
            }
            loadedProperties = file;
        } catch (IOException e) {
            throw new ScriptCommand(2, e);
        }
    }

    static int intSetting(String key, int def) {
        try {
            return Integer.parseInt(((String) ScriptCommand.settings.get(key)).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    // ---- screens -------------------------------------------------------------------------

    /** The screen stack: ScriptContexts, the current one last. */
    private static final Vector contexts = new Vector();

    /** Pushes a context and loads the screen file name into it. */
    static ScriptContext createContext(String name) {
        ScriptContext ctx = newContext();
        loadScreen(name, false, ctx);
        return ctx;
    }

    static ScriptContext newContext() {
        ScriptContext ctx = new ScriptContext();
        contexts.addElement(ctx);
        return ctx;
    }

    static void loadScreen(String url, boolean skipCache, ScriptContext ctx) {
        parseInto(loadFile(url, skipCache), ctx);
    }

    static byte[] loadFile(String url, boolean skipCache) {
        byte[] bytes = ScriptCommand.loadBytes(url, skipCache, null);
        if (bytes == null) {
            throw new ScriptCommand(2, "Not found: " + url);
        }
        return bytes;
    }

    /** A local name gets a leading '/' (the jar's root); URLs stay as they are. */
    static String normalizePath(String url) {
        return url.startsWith("/") || url.indexOf("://") != -1 ? url : "/" + url;
    }

    static void popScreen() {
        if (!contexts.isEmpty()) {
            contexts.removeElementAt(contexts.size() - 1);
        }
    }

    /** Drops the screens above depth that a failed open pushed, and shows the current screen on the canvas again. */
    static void abandonScreens(int depth) {
        while (contexts.size() > depth) {
            popScreen();
        }
        if (!contexts.isEmpty()) {
            showCurrent();
        }
    }

    static int screenCount() {
        return contexts.size();
    }

    static ScriptContext currentContext() {
        return contexts.isEmpty() ? null : (ScriptContext) contexts.lastElement();
    }

    static boolean isSameScreen(ScriptContext ctx) {
        return ctx != null && canvas().ctx == ctx;
    }

    /** Shows the current context on the canvas with its Commands, and the canvas on the display. */
    static void finishScreen() {
        showCurrent();
        Display.getDisplay(midlet).setCurrent(canvas());
    }

    private static void showCurrent() {
        ScreenCanvas canvas = canvas();
        ScriptContext ctx = currentContext();
        canvas.show(ctx);
        canvas.setCommandListener(ScriptCommand.newStateListener(ctx));
    }

    private static ScreenCanvas canvas() {
        return (ScreenCanvas) screen;
    }

    static Displayable currentDisplayable() {
        return (Displayable) screen;
    }

    static MIDlet getMidlet() {
        return midlet;
    }

    static String version() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /** An attribute of the current screen's root element, "" when there is none. */
    static String attributeOf(String name) {
        ScriptContext ctx = currentContext();
        return ctx == null || ctx.root == null ? "" : paramOr(ctx.root, name, "");
    }

    static void exitApp() {
        Engine.shutdown();
        midlet.notifyDestroyed();
    }

    /** Shows the error's message in an Alert over the canvas. */
    static void reportError(ScriptCommand error) {
        System.out.println("Error " + error.getKind() + ": " + error.getMessage());
        Alert alert = new Alert("Error", error.getMessage(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, canvas());
    }

    // ---- numbers -------------------------------------------------------------------------

    /**
     * Evaluates an expression of numbers and variable names with + - * / % and parentheses,
     * rounded to a whole number.
     */
    static long numberValue(String expression, ScriptContext ctx) {
        int[] pos = new int[1];
        double value = sum(expression, pos, ctx);
        if (pos[0] < expression.length()) {
            throw new NumberFormatException(expression);
        }
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            throw new ArithmeticException("Not a finite number: " + expression);
        }
        return (long) Math.floor(value + 0.5);
    }

    private static double sum(String s, int[] pos, ScriptContext ctx) {
        double value = product(s, pos, ctx);
        char c;
        while ((c = next(s, pos)) == '+' || c == '-') {
            pos[0]++;
            value += (c == '+' ? 1 : -1) * product(s, pos, ctx);
        }
        return value;
    }

    private static double product(String s, int[] pos, ScriptContext ctx) {
        double value = operand(s, pos, ctx);
        char c;
        while ((c = next(s, pos)) == '*' || c == '/' || c == '%') {
            pos[0]++;
            double right = operand(s, pos, ctx);
            value = c == '*' ? value * right : c == '/' ? value / right : value % right;
        }
        return value;
    }

    private static double operand(String s, int[] pos, ScriptContext ctx) {
        char c = next(s, pos);
        if (c == '-') {
            pos[0]++;
            return -operand(s, pos, ctx);
        }
        if (c == '(') {
            pos[0]++;
            double value = sum(s, pos, ctx);
            if (next(s, pos) != ')') {
                throw new NumberFormatException(s);
            }
            pos[0]++;
            return value;
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-*/%() ".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String token = s.substring(start, pos[0]);
        if (token.length() > 0 && !Character.isDigit(token.charAt(0)) && token.charAt(0) != decimalPoint) {
            token = ctx.getText(token).trim();
        }
        return Double.parseDouble(token.replace(decimalPoint, '.'));
    }

    private static char next(String s, int[] pos) {
        while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') {
            pos[0]++;
        }
        return pos[0] < s.length() ? s.charAt(pos[0]) : 0;
    }

    /** An expression whose value is that of operand in units of 10^-decimals. */
    static String scaleOperand(String operand, int decimals) {
        StringBuffer sb = new StringBuffer("(").append(operand).append(")*1");
        for (int i = 0; i < decimals; i++) {
            sb.append('0');
        }
        return sb.toString();
    }

    /** The digits of a text, and a leading minus sign. */
    static String cleanNumber(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || (c == '-' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- lists ---------------------------------------------------------------------------

    /** Whether a node is a list (a list or a popup menu). */
    static boolean isList(Object[] node) {
        return node != null && ("l".equals(node[TAG]) || "popup".equals(node[TAG]));
    }

    /** Whether a node belongs to no list. */
    static boolean isUnused(Object[] node) {
        return listOwner(node) == null;
    }

    /** Adds an item; pos 0 appends it, pos n puts it at the n-th place. */
    static void addItem(Object[] list, String text, String value, String src, int pos) {
        Object[] item = createNode("v");
        linkItem(item, list);
        setPair(item, "te", text);
        setPair(item, "va", value);
        setPair(item, "src", src);
        Vector items = listOf(list);
        items.insertElementAt(item, pos <= 0 || pos > items.size() ? items.size() : pos - 1);
    }

    /** Removes the item whose key or value is key. */
    static void removeItem(Object[] list, String key) {
        for (int i = 0; i < size(list); i++) {
            if (key.equals(keyOf(item(list, i))) || key.equals(valueAt(list, i))) {
                removeAt(list, i);
                return;
            }
        }
    }

    static void removeAt(Object[] list, int index) {
        listOf(list).removeElementAt(index);
        commitList(list);
    }

    /** Names the items pre + their index. */
    static void reindex(Object[] list) {
        for (int i = 0; i < size(list); i++) {
            setPair(item(list, i), "n", preName(list) + i);
        }
        commitList(list);
    }

    static int size(Object[] list) {
        return listOf(list).size();
    }

    private static Object[] item(Object[] list, int index) {
        return (Object[]) listOf(list).elementAt(index);
    }

    private static String itemValue(Object[] item, int slot) {
        return ((ArrayAccess) item[PEER]).getValue(slot);
    }

    static String textAt(Object[] list, int index) {
        String text = itemValue(item(list, index), 0);
        return text == null ? "" : text;
    }

    static String valueAt(Object[] list, int index) {
        return itemValue(item(list, index), 1);
    }

    static String srcAt(Object[] list, int index) {
        return itemValue(item(list, index), 2);
    }

    /** The marked items of a multi list, else the focused item. */
    static boolean[] selectedFlags(Object[] list) {
        boolean multi = "true".equals(param(list, "multi"));
        boolean[] flags = new boolean[size(list)];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = multi ? state(item(list, i))[1] != 0 : i == state(list)[1];
        }
        return flags;
    }

    static String preName(Object[] list) {
        return paramOr(list, "pre", "");
    }

    /** The count attribute of a list, or its size. */
    static int totalCount(Object[] list) {
        return optionalIntParam(list, "count", size(list));
    }

    /** The children of a node; the items of a list. */
    static Vector listOf(Object[] list) {
        return (Vector) list[CHILDREN];
    }

    /** Makes a node an item of list: te, va and src go to its peer. */
    static void linkItem(Object[] item, Object[] list) {
        item[OWNER] = list;
        if (item[PEER] == null) {
            ArrayStore peer = new ArrayStore();
            Vector pairs = pairsOf(item);
            for (int i = pairs.size() - 2; i >= 0; i -= 2) {
                int slot = itemSlot((String) pairs.elementAt(i));
                if (slot >= 0) {
                    peer.setValue(slot, (String) pairs.elementAt(i + 1));
                    pairs.removeElementAt(i);
                    pairs.removeElementAt(i);
                }
            }
            item[PEER] = peer;
        }
    }

    static Object[] listOwner(Object[] item) {
        Object[] owner = (Object[]) item[OWNER];
        return isList(owner) && item[PEER] instanceof ArrayAccess ? owner : null;
    }

    static Object keyOf(Object[] item) {
        return param(item, "n");
    }

    static int countNodes(Object[] list) {
        return size(list);
    }

    /** The item that select focused in a list: the next commitList keeps the focus on it. */
    private static Object[] selected;

    /** Moves the focus of a list to an index. */
    static void setPos(Object[] list, int pos) {
        state(list)[1] = pos;
        selected = null;
    }

    /** Focuses item in list, or with a null item the item node in its own list. */
    static void select(Object[] node, Object[] item) {
        Object[] list = item == null ? listOwner(node) : node;
        if (list != null) {
            setPos(list, listOf(list).indexOf(item == null ? node : item));
            selected = item;
        }
    }

    /** Brings the focused item of the node's list into view. */
    static void showSelection(Object[] node) {
        canvas().repaint();
    }

    /** Keeps the focus in range after a change and repaints. */
    static void commitList(Object[] list) {
        int[] state = state(list);
        int at = selected == null ? -1 : listOf(list).indexOf(selected);
        if (at >= 0) {
            state[1] = at;
        }
        selected = null;
        state[1] = Math.max(0, Math.min(state[1], size(list) - 1));
        canvas().repaint();
    }

    /** Takes a list off the current screen. */
    static void removeList(Object[] list) {
        ScriptContext ctx = currentContext();
        ctx.nodes.removeElement(list);
        ctx.vars.remove(param(list, "n"));
        canvas().repaint();
    }

    /**
     * FIRE on a list, or on the focused list of a screen's root: a multi list toggles the focused
     * item's mark, any other sets name.value and name.text and runs the list's action.
     */
    static void fire(Object[] node, int keyCode, int gameAction) {
        ScriptContext ctx = currentContext();
        Object[] list = isList(node) ? node : focusedList(ctx);
        if (list == null || size(list) == 0) {
            return;
        }
        int pos = state(list)[1];
        if ("true".equals(param(list, "multi"))) {
            state(item(list, pos))[1] ^= 1;
        } else {
            String name = param(list, "n");
            ctx.setVar(name + ".value", valueAt(list, pos));
            ctx.setVar(name + ".text", textAt(list, pos));
            ctx.runScript(param(list, "action"));
        }
        canvas().repaint();
    }

    /** The list that has the focus: the first list shown. */
    static Object[] focusedList(ScriptContext ctx) {
        for (int i = 0; ctx != null && i < ctx.nodes.size(); i++) {
            Object[] node = (Object[]) ctx.nodes.elementAt(i);
            if (isList(node)) {
                return node;
            }
        }
        return null;
    }

    static int[] state(Object[] node) {
        return (int[]) node[STATE];
    }

    // ---- styles and painting -------------------------------------------------------------

    static int styleBits(Object[] node) {
        return state(node)[0];
    }

    static void setStyleBits(Object[] node, int bits) {
        state(node)[0] = bits;
    }

    static int styleOf(int bits) {
        return bits & 63;
    }

    static int fontOf(int bits) {
        return (bits >> 6) & 63;
    }

    static int borderOf(int bits) {
        return (bits >> 12) & 63;
    }

    static int packStyle(int style, int font, int border) {
        return style | font << 6 | border << 12;
    }

    /** The pieces of an item: its icon key, if any, then each line of its text. */
    static Object[][] piecesOf(Object[] item) {
        Vector lines = ScriptCommand.splitList(itemValue(item, 0), '\n');
        String src = itemValue(item, 2);
        int first = src == null ? 0 : 1;
        Object[][] pieces = new Object[lines.size() + first][];
        if (src != null) {
            pieces[0] = new Object[] {src, Boolean.TRUE};
        }
        for (int i = 0; i < lines.size(); i++) {
            pieces[first + i] = new Object[] {lines.elementAt(i), Boolean.FALSE};
        }
        return pieces;
    }

    static void drawPiece(Object[] piece, ArrayCallback callback) {
        callback.drawPiece((String) piece[0], ((Boolean) piece[1]).booleanValue());
    }

    static void drawBox(int height, boolean marked, int style, int font, int border, int focus, ArrayCallback callback) {
        callback.drawBox(height, marked, style, font, border, focus != 0);
    }

    /** The item's index in its list when it is marked, else -1. */
    static int markedIndex(Object[] item) {
        return state(item)[1] != 0 ? listOf(listOwner(item)).indexOf(item) : -1;
    }

    /** The height of an item: its text lines or its icon, whichever is taller. */
    static int itemHeight(Object[] item) {
        Object[][] pieces = piecesOf(item);
        int lines = pieces.length;
        int icon = 0;
        if (lines > 0 && pieces[0][1] == Boolean.TRUE) {
            Image image = ResourceLoader.getIcon((String) pieces[0][0]);
            icon = image == null ? 0 : image.getHeight();
            lines--;
        }
        return Math.max(icon, lines * ScreenCanvas.fontFor(itemFont(item)).getHeight()) + 4;
    }

    /** An item's own style bits, or its list's. */
    private static int itemBits(Object[] item) {
        int bits = styleBits(item);
        return bits == 0 ? styleBits(listOwner(item)) : bits;
    }

    static int itemStyle(Object[] item) {
        return styleOf(itemBits(item));
    }

    static int itemFont(Object[] item) {
        return fontOf(itemBits(item));
    }

    static int itemBorder(Object[] item) {
        return borderOf(itemBits(item));
    }

    /** 1 when the item has the focus in its list, else 0. */
    static int itemFocus(Object[] item) {
        Object[] list = listOwner(item);
        return state(list)[1] == listOf(list).indexOf(item) ? 1 : 0;
    }

    // A store is a small file system on one record store: 0 the record store's name, 1 the index
    // (file name -> int[] {record id, size}), 2 the pending records of a batch, 3 int[] {their size}.
    // Record 1 of the record store holds the index: a count, then name (UTF), record id, size.

    static Object[] openStore(String name) {
        Object[] store = {name, new Hashtable(), new Hashtable(), new int[1]};
        Object[] handle = openRecordStore(name);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(handle, 1)));
            for (int i = in.readInt(); i > 0; i--) {
                index(store).put(in.readUTF(), new int[] {in.readInt(), in.readInt()});
            }
            return store;
        } catch (IOException e) {
            throw new ScriptCommand(2, e);
        } finally {
            closeRecordStore(handle);
        }
    }

    /** Saves the index, which keeps records a failed batch wrote. */
    static void closeStore(Object[] store) {
        saveIndex(store);
    }

    static String recordStoreName(Object[] store) {
        return (String) store[0];
    }

    /** Opens (creating it with an empty index) the record store of a store: {RecordStore}. */
    static Object[] openRecordStore(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(new byte[4], 0, 4);
            }
            return new Object[] {rs};
        } catch (RecordStoreException e) {
            throw new ScriptCommand(2, e);
        }
    }

    static void closeRecordStore(Object[] recordStore) {
        try {
            ((RecordStore) recordStore[0]).closeRecordStore();
        } catch (RecordStoreException e) {
            throw new ScriptCommand(2, e);
        }
    }

    static boolean hasFile(Object[] store, String name) {
        return index(store).containsKey(name);
    }

    static int fileSize(Object[] store, String name) {
        return ((int[]) index(store).get(name))[1];
    }

    static byte[] readFile(Object[] store, String name) {
        Object[] handle = openRecordStore(recordStoreName(store));
        try {
            return record(handle, ((int[]) index(store).get(name))[0]);
        } finally {
            closeRecordStore(handle);
        }
    }

    /**
     * Writes a file through an open record store; with recordStore null through an open of its own,
     * which saves the index too.
     */
    static void writeRecord(Object[] store, String name, byte[] data, Object[] recordStore) {
        changeFile(store, name, data, recordStore);
    }

    static void deleteFile(Object[] store, String name) {
        changeFile(store, name, null, null);
    }

    static void deleteFilesStartingWith(Object[] store, String prefix) {
        Vector names = new Vector();
        for (Enumeration e = index(store).keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            if (((String) name).startsWith(prefix)) {
                names.addElement(name);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            deleteFile(store, (String) names.elementAt(i));
        }
    }

    /** Deletes the record store with all files; the next write creates it again. */
    static void clearStore(Object[] store) {
        index(store).clear();
        pendingRecords(store).clear();
        setPendingSize(store, 0);
        try {
            RecordStore.deleteRecordStore(recordStoreName(store));
        } catch (RecordStoreNotFoundException e) {
            // already empty
        } catch (RecordStoreException e) {
            throw new ScriptCommand(2, e);
        }
    }

    static void saveIndex(Object[] store) {
        Object[] handle = openRecordStore(recordStoreName(store));
        try {
            putIndex(store, (RecordStore) handle[0]);
        } finally {
            closeRecordStore(handle);
        }
    }

    static Hashtable pendingRecords(Object[] store) {
        return (Hashtable) store[2];
    }

    static int pendingSize(Object[] store) {
        return ((int[]) store[3])[0];
    }

    static void setPendingSize(Object[] store, int size) {
        ((int[]) store[3])[0] = size;
    }

    private static Hashtable index(Object[] store) {
        return (Hashtable) store[1];
    }

    /** A record's bytes; an empty record gives no bytes rather than RMS's null. */
    private static byte[] record(Object[] handle, int id) {
        try {
            byte[] data = ((RecordStore) handle[0]).getRecord(id);
            return data == null ? new byte[0] : data;
        } catch (RecordStoreException e) {
            throw new ScriptCommand(2, e);
        }
    }

    /** Writes a file, or deletes it when data is null; see writeRecord. */
    private static void changeFile(Object[] store, String name, byte[] data, Object[] recordStore) {
        Object[] handle = recordStore == null ? openRecordStore(recordStoreName(store)) : recordStore;
        RecordStore rs = (RecordStore) handle[0];
        try {
            int[] entry = (int[]) index(store).get(name);
            if (data == null) {
                index(store).remove(name);
                if (entry != null) {
                    rs.deleteRecord(entry[0]);
                }
            } else if (entry == null) {
                index(store).put(name, new int[] {rs.addRecord(data, 0, data.length), data.length});
            } else {
                rs.setRecord(entry[0], data, 0, data.length);
                entry[1] = data.length;
            }
            if (recordStore == null) {
                putIndex(store, rs);
            }
        } catch (RecordStoreException e) {
            throw new ScriptCommand(2, e);
        } finally {
            if (recordStore == null) {
                closeRecordStore(handle);
            }
        }
    }

    private static void putIndex(Object[] store, RecordStore rs) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(index(store).size());
            for (Enumeration e = index(store).keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                int[] entry = (int[]) index(store).get(name);
                out.writeUTF(name);
                out.writeInt(entry[0]);
                out.writeInt(entry[1]);
            }
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } catch (Exception e) {
            throw new ScriptCommand(2, e);
        }
    }

    /** Reads a stream to its end; length is a hint of its size (progress and buffer are not used). */
    static byte[] readBytes(InputStream in, int length, DownloadProgress progress, byte[] buffer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 1024);
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        return readBytes(in, 1024, null, null);
    }

    static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    static void closeStream(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    public static void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (IOException e) {
            // nothing left to do
        }
    }

    /** The first root the file system lists, or null without one (or without JSR-75 in the emulator). */
    public static String defaultFileRoot() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            return roots.hasMoreElements() ? (String) roots.nextElement() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The keys a popup can bind: the left and the right soft key. */
    static final String[] POPUP_KEYS = {"soft1", "soft2"};

    /**
     * Opens the popup node named name over the screen (placed as PopupMenu.open says); when the
     * canvas draws no soft keys, its key bindings become Commands of the canvas, run by dispatch.
     */
    static void openPopup(String name, String url1, String url2, boolean soft, ScriptContext ctx) {
        Object[] popup = (Object[]) ctx.getVar(name);
        ScreenCanvas canvas = canvas();
        if (canvas.popup != popup) {
            closePopup(ctx);
        }
        PopupMenu menu = (PopupMenu) popup[PEER];
        menu.open(url1, url2, soft);
        canvas.popup = popup;
        if (!engine.softKeys.isEnabled()) {
            for (int i = 0; i < menu.commands.length; i++) {
                if (menu.commands[i] != null) {
                    canvas.addCommand(menu.commands[i]);
                }
            }
            canvas.setCommandListener(ScriptCommand.newArrayListener(popup));
        }
        canvas.repaint();
    }

    /** Closes the open popup, if any, and forgets its key bindings. */
    static void closePopup(ScriptContext ctx) {
        ScreenCanvas canvas = canvas();
        if (canvas.popup == null) {
            return;
        }
        PopupMenu menu = (PopupMenu) canvas.popup[PEER];
        for (int i = 0; i < menu.commands.length; i++) {
            if (menu.commands[i] != null) {
                canvas.removeCommand(menu.commands[i]);
            }
        }
        menu.close();
        canvas.popup = null;
        canvas.setCommandListener(ScriptCommand.newStateListener(ctx));
        canvas.repaint();
    }

    /** Runs the action a popup's Command is bound to; the screen's own Commands work as usual. */
    static void dispatch(Object[] popup, Command command) {
        if (!((PopupMenu) popup[PEER]).run(command)) {
            ScriptCommand.newStateListener(currentContext()).commandAction(command, currentDisplayable());
        }
    }

    /** Puts an effect on a node, ending the one it had; null shows the node plainly. */
    static void setEffect(Object[] node, Effect effect) {
        Scheduler.remove((Effect) node[EFFECT]);
        node[EFFECT] = effect;
        canvas().repaint();
    }
}
