package com.jalnenix.egeng.script;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One screen: its variables, its Commands with the scripts they run, its shown nodes and scripts.
 */
public final class ScriptContext {

    /** Variables by name: a String, or a named node. */
    Hashtable vars = new Hashtable();
    /** Pairs: an lcdui Command, then the name of the script it runs. */
    Vector commands = new Vector();
    /** The texts and lists shown on the screen, in document order. */
    Vector nodes = new Vector();
    /** Scripts by name: their &lt;s&gt; nodes. */
    Hashtable scripts = new Hashtable();
    /** The canvas showing this screen, once shown. */
    ScreenCanvas canvas;
    /** The screen document's root element. */
    Object[] root;
    boolean dirty;
    boolean refresh;
    /** While set, key presses are ignored. */
    boolean disabled;

    /** "#prop" is a property, "@key" a phone store value, any other name a variable or named node. */
    Object getVar(String name) {
        if (name.startsWith("#")) {
            return ScriptCommand.resolveProperty(name.substring(1));
        }
        if (name.startsWith("@")) {
            return ScriptCommand.getStoreValue(name.substring(1));
        }
        return vars.get(name);
    }

    /** Sets a property, a phone store value, the text of a named node or a variable (null removes it). */
    void setVar(String name, String value) {
        Object old = vars.get(name);
        if (name.startsWith("#")) {
            ScriptCommand.putProperty(name.substring(1), value);
        } else if (name.startsWith("@")) {
            ScriptCommand.setStoreValue(name.substring(1), value);
        } else if (old instanceof Object[]) {
            ArrayOps.setText((Object[]) old, value);
        } else if (value == null) {
            vars.remove(name);
        } else {
            vars.put(name, value);
        }
    }

    /** The text of a variable or node; "" when there is none. */
    String getText(String name) {
        Object value = getVar(name);
        if (value instanceof Object[]) {
            return ArrayOps.textOf((Object[]) value);
        }
        return value == null ? "" : value.toString();
    }

    boolean hasNode(String name) {
        return vars.get(name) instanceof Object[];
    }

    /** Runs the commands of a script; a missing script runs nothing. */
    void runScript(String name) {
        Object[] script = name == null ? null : (Object[]) scripts.get(name);
        if (script != null) {
            for (int i = 0; i < ArrayOps.size(script); i++) {
                ScriptCommand.executeCommand((Object[]) ArrayOps.listOf(script).elementAt(i), this);
            }
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** Runs the script that a Command names. */
    void navigate(String name) {
        runScript(name);
    }

    /** The screen document's root element. */
    Object[] getRoot() {
        return root;
    }
}
