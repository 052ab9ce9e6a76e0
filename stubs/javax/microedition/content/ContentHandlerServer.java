package javax.microedition.content;

import java.util.Vector;

/**
 * Stand-in for a JSR 211 content handler as its registry keeps it: class name, content types, ID, and the
 * invocations handed to it and not yet taken.
 */
public class ContentHandlerServer {

    final String classname;
    final String[] types;
    final String id;
    final Vector requests = new Vector();

    ContentHandlerServer(String classname, String[] types, String id) {
        this.classname = classname;
        this.types = types;
        this.id = id;
    }

    boolean handles(Invocation invocation) {
        if (invocation.getID() != null) {
            return invocation.getID().equals(id);
        }
        for (int i = 0; types != null && i < types.length; i++) {
            if (types[i].equals(invocation.getType())) {
                return true;
            }
        }
        return false;
    }

    /** The oldest invocation not yet taken, or null; requests come before the handler runs: no wait. */
    public Invocation getRequest(boolean wait) {
        if (requests.isEmpty()) {
            return null;
        }
        Invocation request = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return request;
    }
}
