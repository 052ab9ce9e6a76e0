package javax.microedition.content;

/**
 * Stand-in for the JSR 211 exception: no handler for a class, ID or type, or a handler that cannot be
 * registered or run.
 */
public class ContentHandlerException extends Exception {
    public ContentHandlerException(String message) {
        super(message);
    }
}
