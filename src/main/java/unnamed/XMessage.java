/*
 * Holds a message's text, address and binary payload through plain getters and setters, for the
 * javax.wireless.messaging TextMessage and BinaryMessage interfaces.
 */
package unnamed;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

public class XMessage implements BinaryMessage, TextMessage {
    private String payloadText;
    private String address;
    private byte[] payloadData;

    public String getPayloadText() {
        return payloadText;
    }

    public void setPayloadText(String payloadText) {
        this.payloadText = payloadText;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns a new Date with the current time on every call, not a stored value.
     */
    public java.util.Date getTimestamp() {
        return new java.util.Date();
    }

    public byte[] getPayloadData() {
        return payloadData;
    }

    public void setPayloadData(byte[] payloadData) {
        this.payloadData = payloadData;
    }

    /**
     * Returns a fixed interface name whatever the message holds.
     */
    public String toString() {
        return "javax.wireless.messaging.TextMessage";
    }
}
