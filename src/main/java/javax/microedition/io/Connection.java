/*
 * Declares close, the one operation every connection type here shares.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * Base of every connection that Connector opens.
 */
public interface Connection {

	void close() throws IOException;
}
