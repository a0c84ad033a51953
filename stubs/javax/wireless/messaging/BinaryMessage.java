/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.BinaryMessage, which no package
 * registry serves; only the members the game uses.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
