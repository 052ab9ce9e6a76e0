package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The icons of the installed suites, by key (as ScriptCommand.resolveProperty names them); the canvas
 * draws them beside list items whose src is such a key. An image loaded from the launcher's jar is also
 * kept under its path, so that it is read once and the path itself is a key.
 */
final class ResourceLoader {

    private static Hashtable icons = new Hashtable();

    private ResourceLoader() {
    }

    /** Forgets every icon. */
    static void reset() {
        icons.clear();
    }

    /** Registers the image at src in the launcher's jar under key. */
    static void registerIcon(String src, String key) {
        Image image = getIcon(src);
        if (image != null) {
            icons.put(key, image);
        }
    }

    static boolean isLoaded(String key) {
        return icons.containsKey(key);
    }

    /** Reads an image from in (closed afterwards) and registers it under key; null if in is null. */
    static Object loadIcon(InputStream in, String key) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            Image image = Image.createImage(in);
            icons.put(key, image);
            return image;
        } finally {
            in.close();
        }
    }

    /** The icon registered under key, or read once from the jar when key is a path there; null if none. */
    static Image getIcon(String key) {
        if (!icons.containsKey(key) && key.startsWith("/")) {
            try {
                icons.put(key, Image.createImage(key));
            } catch (IOException e) {
                // No such image: the key stays without icon.
            }
        }
        return (Image) icons.get(key);
    }
}
