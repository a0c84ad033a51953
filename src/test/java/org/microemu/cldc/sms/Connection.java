package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

import unnamed.XMessage;

/**
 * Test-only "sms" protocol handler. MicroEmulator's Connector.open("sms://N") loads the class
 * org.microemu.cldc.sms.Connection by name; the build ships none, so a run answers unpaid. This one
 * lies among the tests only: while paid is false it fails like the missing handler; a test that
 * sets paid = true makes every send go through (billing answers paid) and finds the sent messages
 * in sent ("address|text").
 */
public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static final Vector sent = new Vector();
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        Message message = new XMessage();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("no SMS service");
        }
        sent.addElement(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }
}
