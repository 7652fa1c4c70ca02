package javax.wireless.messaging;

import java.io.IOException;
import java.util.ArrayList;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import javax.microedition.io.Connection;

/**
 * Client "sms://number[:port]" connection that sends text messages through Android's SmsManager.
 * Messages to a port are refused with a SecurityException naming the port.
 */
public final class MessageConnection implements Connection {

	/**
	 * Set by the constructor and cleared by close; only newMessage reads it, and send uses the
	 * message's own address.
	 */
	private String url;

	public MessageConnection(String url) {
		this.url = url;
	}

	/**
	 * The type argument is ignored; every message is a TextMessage addressed to this connection's
	 * URL.
	 */
	public final TextMessage newMessage(String type) {
		return new TextMessage(url);
	}

	public final void send(TextMessage message) throws IOException {
		String address = message.address;
		if (address.startsWith("sms://")) {
			address = address.substring(6);
		}
		int p = address.indexOf(':');
		if (p != -1) {
			throw new SecurityException("Port " + address.substring(p + 1) + " not allowed");
		}
		SmsManager sms = SmsManager.getDefault();
		// The first element of calculateLength is the number of SMS the text needs; above 1 the
		// text goes through divideMessage and the multipart call.
		if (SmsMessage.calculateLength(message.payloadText, false)[0] > 1) {
			ArrayList<String> parts = sms.divideMessage(message.payloadText);
			sms.sendMultipartTextMessage(address, null, parts, null, null);
		} else {
			sms.sendTextMessage(address, null, message.payloadText, null, null);
		}
	}

	/**
	 * Drops only the URL; messages already made keep their own address and can still be sent.
	 */
	public final void close() throws IOException {
		url = null;
	}
}
