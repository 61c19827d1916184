/*
 * Stand-in for the phone's messaging API (WMA, javax.wireless.messaging), which no registry
 * serves: only the members that BaseScreen.verify calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only newMessage and send, unlike WMA's fuller interface.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
