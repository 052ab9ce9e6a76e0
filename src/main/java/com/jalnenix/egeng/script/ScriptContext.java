package com.jalnenix.egeng.script;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One screen: its variables, its Commands with the scripts they run, its shown nodes and scripts.
 */
public final class ScriptContext {

    /** Variables by name: a String or a named node. */
    Hashtable vars = new Hashtable();
    /** Pairs: an lcdui Command, then the name of the script it runs. */
    Vector commands = new Vector();
    /** The nodes shown on the screen, in document order. */
    Vector nodes = new Vector();
    /** Scripts by name: the &lt;s&gt; node. */
    Hashtable scripts = new Hashtable();
    /** The canvas showing this screen. */
    ScreenCanvas canvas;
    boolean dirty;
    boolean refresh;
    boolean disabled;
    Object[] root;
    String name;

    Object getVar(String name) { return null; }
    void setVar(String name, String value) { }
    String getText(String name) { return ""; }
    boolean hasNode(String name) { return false; }
    void runScript(String name) { }
    void navigate(String name) { }
    Object[] getCanvas() { return root; }
}
