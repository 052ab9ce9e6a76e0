package com.jalnenix.egeng.script;

import javax.microedition.midlet.MIDlet;

/** SKELETON */
public final class Engine {
    public static void init(MIDlet midlet) { }
    public static void start(MIDlet midlet) { }
    public static void shutdown() { }
}
