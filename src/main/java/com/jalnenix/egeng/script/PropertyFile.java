package com.jalnenix.egeng.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * SKELETON
 */
public class PropertyFile extends Hashtable {
    public PropertyFile(InputStream in, char separator) throws IOException { }
    public String getProperty(String key) { return (String) get(key); }
}
