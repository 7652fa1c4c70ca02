/*
 * Holds the address and text of one SMS; MessageConnection creates it with its URL and reads both
 * fields directly in send.
 */
package javax.wireless.messaging;

/**
 * A text short message: the address ("sms://number[:port]") and the text to send.
 */
public final class TextMessage {

	String address;

	String payloadText;

	TextMessage(String address) {
		this.address = address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final void setPayloadText(String text) {
		this.payloadText = text;
	}
}
