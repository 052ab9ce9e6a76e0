package javax.wireless.messaging;

/**
 * Stands in for the WMA (JSR 120) message: a message a MessageConnection sends.
 */
public interface Message {
}
