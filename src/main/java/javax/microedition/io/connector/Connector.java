package javax.microedition.io.connector;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;

import com.qk.rms.RmsConnection;

public final class Connector {

     public static final Connection openConnection(String name) throws IOException {
     	// Uses 3 as the default mode.
     	return openConnection(name, 3);
     }

     public static final Connection openConnection(String name, int mode) throws IOException {
     	Connection conn = null;
     	if (name.startsWith("http://")) {
     		conn = new HttpConnection(name);
     	} else if(name.startsWith("rms://")) {
     		RmsConnection rc = new RmsConnection();
     		// Only the rms branch uses the mode; it is handed to the RmsConnection's open call,
     		// whose result is returned.
     		conn = rc.open(name, mode);
     	} else if (name.startsWith("sms://")) {
			conn = new MessageConnection(name);
		} else if (name.startsWith("res://")) {
		} else if (name.startsWith("file://")) {
			// keeps the slash after "file:/", so the path starts with "/"
			conn = new FileConnection(name.substring(6, name.length()));
		}
     	return conn;
     }
}
