/* Stand-in for JSR 120 (WMA) MessageConnection, for compiling MiroNex and running it in MicroEmulator: interface only; there is deliberately no implementation, so opening "sms://" fails. Not the real API. */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * Omits WMA's receive, listener and binary-message members.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
