// Stand-in for the phone's SMS service, a billing service: a text to a service number charges the
// player. MicroEmulator opens it for "sms://". It prints each message and refuses it (not paid)
// unless a test's own call to setDelivering(true) lets it deliver; what it delivers it keeps.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean delivering;
    /** Delivered messages in order, each "number text". */
    public static final Vector delivered = new Vector();

    private String number;

    public static void setDelivering(boolean on) {
        delivering = on;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.number = name.substring(name.indexOf("://") + 3);
        return conn;
    }

    /**
     * Ignores the type and sets no address. WMA throws IllegalArgumentException for an unknown
     * type and addresses a client connection's message to its URL.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    /**
     * Sending after close still works here, where WMA throws IOException on a closed connection.
     */
    public void send(Message msg) throws IOException {
        String text = ((Text) msg).text;
        System.out.println("SMS to " + number + ": " + text);
        if (!delivering) {
            throw new IOException("SMS refused: not paid");
        }
        delivered.addElement(number + " " + text);
    }

    /**
     * Empty: closing releases nothing and does not stop later sends.
     */
    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
