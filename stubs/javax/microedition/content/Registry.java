package javax.microedition.content;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Stand-in for the JSR 211 content handler registry. Handlers are registered by class name with their
 * content types and ID, for the running VM. invoke() finds the handler by the invocation's ID (else its type),
 * queues the invocation on the handler's server and runs a new instance of the handler class, which must be
 * a Runnable that takes its request from getServer(its class name).getRequest(false). The handler class is
 * loaded by the class loader of the running MIDlet (MicroEmulator loads the MIDlet jar through its own
 * loader, not the one of this class), or by this class's loader when no MIDlet runs.
 */
public class Registry {

    private static final Hashtable servers = new Hashtable();

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
        if (server == null) {
            throw new ContentHandlerException("No handler " + classname);
        }
        return server;
    }

    public void register(String classname, String[] types, String[] suffixes, String[] actions,
            Object[] actionNames, String id, String[] accessAllowed)
            throws ClassNotFoundException, ContentHandlerException {
        handlerClass(classname);
        Enumeration e = servers.elements();
        while (e.hasMoreElements()) {
            ContentHandlerServer other = (ContentHandlerServer) e.nextElement();
            if (id != null && id.equals(other.id) && !other.classname.equals(classname)) {
                throw new ContentHandlerException("ID " + id + " is registered by " + other.classname);
            }
        }
        servers.put(classname, new ContentHandlerServer(classname, types, id));
    }

    public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException {
        Enumeration e = servers.elements();
        while (e.hasMoreElements()) {
            ContentHandlerServer server = (ContentHandlerServer) e.nextElement();
            if (server.handles(invocation)) {
                server.requests.addElement(invocation);
                try {
                    ((Runnable) handlerClass(server.classname).newInstance()).run();
                } catch (ReflectiveOperationException ex) {
                    throw new ContentHandlerException("Cannot start " + server.classname + ": " + ex);
                }
                return false;
            }
        }
        throw new ContentHandlerException("No handler for " + invocation.getID() + ", " + invocation.getType());
    }

    private static Class handlerClass(String classname) throws ClassNotFoundException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return Class.forName(classname, true,
            midlet != null ? midlet.getClass().getClassLoader() : Registry.class.getClassLoader());
    }
}
