/*
 * Wraps a local file path as a Connection, rejecting at construction any path that does not exist.
 */
package javax.microedition.io.connector;

import java.io.File;
import java.io.IOException;

import javax.microedition.io.Connection;

public final class FileConnection implements Connection {

	private File file;

    FileConnection(String name) throws IOException {
    	super();
    	file = new File(name);
    	if (!file.exists()) {
    		throw new IOException("File not exists!");
    	}
    }

    @Override
    public final void close() throws IOException {
        // Closing only drops the File reference, since a File holds nothing open.
        file = null;
    }
}
