package javax.wireless.messaging;

/**
 * Stands in for the WMA (JSR 120) text message.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
