/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator:
 * only what the app calls. It lives on the emulator's class path, never in the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that makes and sends messages to the address it was opened with. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
