package MiroNex;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends Thread {

	// Destination phone number
	private String address;

	// Text contents of the message
	private String message;

	/**
	 * Set only after send returns without an exception.
	 */
	private boolean sent = false;

	public boolean done = false;

	public SmsSender(String address, String message) {
		this.address = address;
		this.message = message;
	}

	public final boolean isSent() {
		return sent;
	}

	public final void run() {
		sendMessage();
	}

	/**
	 * Only one attempt per object: done is set after success or failure, and later calls return
	 * false. Returns true only when the send completed.
	 */
	public final boolean sendMessage() {

		// Only one attempt is made.
		if (done)
			return false;

		// Create the connection string
		String connStr = "sms://" + address;
		MessageConnection messageConnection = null;

		// Get the connection to the WMA stack
		try {
			messageConnection = (MessageConnection) Connector.open(connStr);
			TextMessage textMessage = (TextMessage) messageConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			// Set the contents of the message and send the
			// message out over the network.
			textMessage.setPayloadText(message);
			messageConnection.send(textMessage);
			sent = true;
		} catch (Exception e) {
			done = true;
			return false;
		}

		try {
			if (messageConnection != null)
				messageConnection.close();
		} catch (Exception ex) {
		}
		done = true;
		return sent;
	}
}
