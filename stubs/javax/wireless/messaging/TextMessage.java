/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage, which no package
 * registry serves; only the members the game uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
