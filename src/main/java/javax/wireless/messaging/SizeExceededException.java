/*
 * An IOException subtype whose only constructor sets no message or cause.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
	public SizeExceededException() {
		super();
	}
}
