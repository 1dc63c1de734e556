/*
 * Stand-in for the phone's messaging API (JSR 120), which no registry here serves: only the
 * members that DatingCanvas.sendSms calls. Sending a message is a premium SMS, a billing
 * service that is not rebuilt: the host knows no "sms://" connection, so Connector.open fails
 * and sendSms answers unpaid.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	TextMessage newMessage(String type);

	void send(TextMessage message) throws IOException;
}
