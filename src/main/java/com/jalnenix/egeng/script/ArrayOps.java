package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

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
    static String param(Object[] node, String key) { return null; }
    static boolean hasParam(Object[] node, String key) { return false; }
    static String paramOr(Object[] node, String key, String def) { return def; }
    static int intParam(Object[] node, String key, int def) { return def; }
    static int optionalIntParam(Object[] node, String key, int def) { return def; }
    static Vector pairsOf(Object[] node) { return null; }
    static void setPair(Object[] node, String key, String value) { }

    // ---- documents -----------------------------------------------------------------------
    static Object[] createNode(String tag) { return new Object[SLOTS]; }
    static Object[] parseStore(byte[] bytes, Object[] owner) { return null; }
    static void parseInto(byte[] bytes, ScriptContext ctx) { }
    static byte[] serialize(Object[] node) { return null; }
    static String toXml(Object[] node) { return null; }
    static String textOf(Object[] node) { return ""; }
    static void setText(Object[] node, String text) { }
    static byte[] textBytes(String text) { return null; }
    static void collect(ScriptContext ctx, Object[] node, Hashtable vars, Vector commands, Vector nodes, Vector out, boolean root) { }

    // ---- settings ------------------------------------------------------------------------
    static void loadProperties(byte[] data) { }
    static int intSetting(String key, int def) { return def; }

    // ---- screens -------------------------------------------------------------------------
    static ScriptContext createContext(String name) { return null; }
    static ScriptContext newContext() { return null; }
    static void loadScreen(String url, boolean skipCache, ScriptContext ctx) { }
    static byte[] loadFile(String url, boolean skipCache) { return null; }
    static String normalizePath(String url) { return url; }
    static void popScreen() { }
    static int screenCount() { return 0; }
    static ScriptContext currentContext() { return null; }
    static boolean isSameScreen(ScriptContext ctx) { return false; }
    static void finishScreen() { }
    static Displayable currentDisplayable() { return null; }
    static MIDlet getMidlet() { return midlet; }
    static String version() { return null; }
    static String attributeOf(String name) { return ""; }
    static void exitApp() { }
    static void reportError(ScriptCommand error) { }

    // ---- numbers -------------------------------------------------------------------------
    static long numberValue(String expression, ScriptContext ctx) { return 0; }
    static String scaleOperand(String operand, int decimals) { return operand; }
    static String cleanNumber(String text) { return text; }

    // ---- lists ---------------------------------------------------------------------------
    static boolean isReady(Object[] node) { return false; }
    static boolean isUnused(Object[] node) { return false; }
    static void addItem(Object[] list, String text, String value, String src, int pos) { }
    static void removeItem(Object[] list, String key) { }
    static void removeAt(Object[] list, int index) { }
    static void reindex(Object[] list) { }
    static int size(Object[] list) { return 0; }
    static String textAt(Object[] list, int index) { return null; }
    static String valueAt(Object[] list, int index) { return null; }
    static String srcAt(Object[] list, int index) { return null; }
    static boolean[] selectedFlags(Object[] list) { return null; }
    static String preName(Object[] list) { return ""; }
    static int totalCount(Object[] list) { return 0; }
    static Vector listOf(Object[] list) { return null; }
    static void linkItem(Object[] item, Object[] list) { }
    static Object[] listOwner(Object[] item) { return null; }
    static Object keyOf(Object[] item) { return null; }
    static int countNodes(Object[] list) { return 0; }
    static void setPos(Object[] list, int pos) { }
    static void select(Object[] node, Object[] item) { }
    static void showSelection(Object[] node) { }
    static void commitList(Object[] list) { }
    static void removeList(Object[] list) { }
    static void fire(Object[] node, int keyCode, int gameAction) { }

    // ---- styles and painting -------------------------------------------------------------
    static int styleBits(Object[] node) { return 0; }
    static void setStyleBits(Object[] node, int bits) { }
    static int styleOf(int bits) { return bits & 63; }
    static int fontOf(int bits) { return (bits >> 6) & 63; }
    static int borderOf(int bits) { return (bits >> 12) & 63; }
    static int packStyle(int style, int font, int border) { return style | font << 6 | border << 12; }
    static Object[][] split(Object[] item) { return new Object[0][]; }
    static void dispatchItem(Object[] piece, ArrayCallback callback) { }
    static void dispatchRange(int height, boolean marked, int style, int font, int border, int focus, ArrayCallback callback) { }
    static int indexOfMark(Object[] item) { return -1; }
    static int count(Object[] item) { return 0; }
    static int flagsOne(Object[] item) { return 0; }
    static int flagsTwo(Object[] item) { return 0; }
    static int flagsThree(Object[] item) { return 0; }
    static int flagsFour(Object[] item) { return 0; }

    // ==== REGION records: owned by the record-store developer ====
    static Object[] openStore(String name) { return null; }
    static void closeStore(Object[] store) { }
    static String recordStoreName(Object[] store) { return null; }
    static Object[] openRecordStore(String name) { return null; }
    static void closeRecordStore(Object[] recordStore) { }
    static boolean hasFile(Object[] store, String name) { return false; }
    static int fileSize(Object[] store, String name) { return 0; }
    static byte[] readFile(Object[] store, String name) { return null; }
    static void writeRecord(Object[] store, String name, byte[] data, Object[] recordStore) { }
    static void deleteFile(Object[] store, String name) { }
    static void deleteFilesStartingWith(Object[] store, String prefix) { }
    static void clearStore(Object[] store) { }
    static void saveIndex(Object[] store) { }
    static Hashtable pendingRecords(Object[] store) { return null; }
    static int pendingSize(Object[] store) { return 0; }
    static void setPendingSize(Object[] store, int size) { }
    static byte[] readBytes(InputStream in, int length, DownloadProgress progress, byte[] buffer) throws IOException { return null; }
    static byte[] readAll(InputStream in) throws IOException { return null; }
    static void closeQuietly(InputStream in) { }
    static void closeStream(OutputStream out) { }
    static void closeConnection(Connection con) { }
    public static String defaultFileRoot() { return null; }
    // ==== END REGION records ====

    // ==== REGION popups: owned by the effects developer ====
    static final String[] POPUP_KEYS = {};
    static void openPopup(String name, String url1, String url2, boolean soft, ScriptContext ctx) { }
    static void closePopup(ScriptContext ctx) { }
    static void dispatch(Object[] popup, Command command) { }
    static void setEffect(Object[] node, Effect effect) { }
    // ==== END REGION popups ====
}
