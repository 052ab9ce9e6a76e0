package javax.microedition.content;

/** SKELETON stand-in */
public class ContentHandlerServer {
    public Invocation getRequest(boolean wait) { return null; }
}
