package com.jalnenix.egeng.script;

import java.io.InputStream;

/** SKELETON */
final class ResourceLoader {
    static void reset() { }
    static void registerIcon(String src, String key) { }
    static boolean isLoaded(String key) { return false; }
    static Object loadIcon(InputStream in, String key) { return null; }
}
