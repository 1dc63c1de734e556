/*
 * Stand-in for the phone's messaging API (JSR 120): only the members that DatingCanvas.sendSms
 * calls. See MessageConnection.
 */
package javax.wireless.messaging;

public interface TextMessage {
	void setAddress(String address);

	void setPayloadText(String text);
}
