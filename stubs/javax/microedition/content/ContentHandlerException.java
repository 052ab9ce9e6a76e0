package javax.microedition.content;

/** SKELETON stand-in */
public class ContentHandlerException extends Exception {
    public ContentHandlerException(String message) { super(message); }
}
