package com.jalnenix.egeng.script;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-memory file cache. Before it keeps a new entry it drops its oldest ones while the cache
 * limit leaves no room for the new one.
 */
final class ByteCache extends Hashtable {

    /** The keys, oldest first. */
    private final Vector order = new Vector();

    public synchronized Object put(Object key, Object value) {
        // a replaced entry gives back its size first
        ScriptCommand.removeCachedBytes((String) key);
        while (!order.isEmpty() && !ScriptCommand.hasRoomFor(((byte[]) value).length))
            ScriptCommand.removeCachedBytes((String) order.firstElement());
        order.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        order.removeElement(key);
        return super.remove(key);
    }
}
