/*
 * An IOException subtype, so handlers that catch IOException also catch it; it carries only a
 * message.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * Thrown when a connection name has no usable protocol.
 */
public class ConnectionNotFoundException extends IOException {

	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
