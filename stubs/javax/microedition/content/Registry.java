package javax.microedition.content;

import java.io.IOException;

/** SKELETON stand-in */
public class Registry {
    public static Registry getRegistry(String classname) { return new Registry(); }
    public static ContentHandlerServer getServer(String classname) throws ContentHandlerException { throw new ContentHandlerException("none"); }
    public void register(String classname, String[] types, String[] suffixes, String[] actions, Object[] actionNames, String id, String[] accessAllowed) throws ClassNotFoundException, ContentHandlerException { }
    public boolean invoke(Invocation invocation) throws IOException, ContentHandlerException { return false; }
}
