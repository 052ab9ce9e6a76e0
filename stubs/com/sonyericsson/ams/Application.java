package com.sonyericsson.ams;

import java.io.InputStream;

/** SKELETON stand-in */
public class Application {
    public static class EntryPoint { public String className; }
    public boolean isDeletable() { return false; }
    public String getSuiteName() { return null; }
    public String getVendor() { return null; }
    public String getProperty(String key) { return null; }
    public InputStream getResourceAsStream(String name) { return null; }
    public EntryPoint[] getEntryPoints() throws NoSuchApplicationException { return new EntryPoint[0]; }
    public int getSize() { return 0; }
}
