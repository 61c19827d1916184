/*
 * Billing stand-in: the emulator's "sms://" connection, which the emulator's Connector finds by
 * this class name. Billing is not rebuilt here, so every message is refused as unpaid; only a
 * test's own call to setPaid(true) makes it accept.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;
    private String address;

    public static void setPaid(boolean accept) {
        paid = accept;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    /**
     * The type is ignored here, whereas WMA's newMessage throws IllegalArgumentException for an
     * unknown type.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            // The text is discarded.
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid: " + address + " refused the message");
        }
    }

    public void close() {
    }
}
