package com.jalnenix.egeng.script;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** SKELETON */
final class ResourceLoader {
    static void reset() { }
    static void registerIcon(String src, String key) { }
    static boolean isLoaded(String key) { return false; }
    static Object loadIcon(InputStream in, String key) { return null; }
    /** The icon registered under key (the canvas draws it beside a list item whose src is key); null if none. */
    static Image getIcon(String key) { return null; }
}
