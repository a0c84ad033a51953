/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection, which no
 * package registry serves; only the members the game uses. It is the SMS billing stand-in: no
 * "sms" protocol handler ships (MicroEmulator's Connector looks for a class named
 * org.microemu.cldc.sms.Connection and finds none), so Connector.open("sms://...") throws
 * ConnectionNotFoundException and no message ever goes through: a run always answers unpaid.
 * Only a test may put such a handler on the class path (src/test/java).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
