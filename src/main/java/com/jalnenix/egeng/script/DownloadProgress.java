package com.jalnenix.egeng.script;

/**
 * Puts the number of bytes of a download read so far in the property named by the given name less a
 * leading '*'. Without a name it keeps nothing.
 */
final class DownloadProgress {

    private final String key;
    private int count;

    DownloadProgress(String name, int total) {
        key = name != null && name.startsWith("*") ? name.substring(1) : name;
        add(0);
    }

    /** Counts n more bytes read. */
    void add(int n) {
        count += n;
        if (key != null)
            ScriptCommand.putProperty(key, Integer.toString(count));
    }
}
