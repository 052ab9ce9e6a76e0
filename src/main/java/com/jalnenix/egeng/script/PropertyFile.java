package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lines of key, separator, value (a JAD with ':', settings with '='), read as UTF-8. Empty lines
 * and lines starting with '#' are skipped; keys and values are trimmed.
 */
public class PropertyFile extends Hashtable {

    private final char separator;

    public PropertyFile(InputStream in, char separator) throws IOException {
        this.separator = separator;
        byte[] bytes = ArrayOps.readAll(in);
        String text = new String(bytes, "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            int at = line.indexOf(separator);
            if (at > 0 && !line.startsWith("#")) {
                put(line.substring(0, at).trim(), line.substring(at + 1).trim());
            }
            start = end + 1;
        }
    }

    public String getProperty(String key) {
        return (String) get(key);
    }

    /** The lines again, one key a line. */
    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            sb.append(key).append(separator).append(' ').append(get(key)).append('\n');
        }
        return sb.toString();
    }
}
