/*
 * Each method forwards to one HttpURLConnection made from the URL in the constructor, which also
 * turns on redirect following. Request method and headers have to be set before openOutputStream
 * or any response call, because HttpURLConnection refuses them after connecting. openInputStream
 * returns the error body for failing status codes.
 */
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP connection on java.net.HttpURLConnection. Headers and method are set first; the request
 * goes out when the response code is asked for.
 */
public final class HttpConnection implements Connection {

	private HttpURLConnection connection;

	public HttpConnection(String url) throws IOException {
		// The cast holds only for URLs whose handler returns an HttpURLConnection, such as http
		// and https; other schemes fail with ClassCastException.
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
	}

	public final void close() throws IOException {
		connection.disconnect();
	}

	public final void setRequestMethod(String method) throws IOException {
		connection.setRequestMethod(method);
	}

	public final void setRequestProperty(String key, String value) throws IOException {
		connection.setRequestProperty(key, value);
	}

	public final OutputStream openOutputStream() throws IOException {
		// doOutput must be on before getOutputStream; with the default GET method,
		// HttpURLConnection then sends a POST.
		connection.setDoOutput(true);
		return connection.getOutputStream();
	}

	public final int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public final String getHeaderField(String name) throws IOException {
		return connection.getHeaderField(name);
	}

	public final int getHeaderFieldInt(String name, int def) throws IOException {
		return connection.getHeaderFieldInt(name, def);
	}

	/**
	 * Key of the header at index n (0 is the first header), or null past the last one.
	 */
	public final String getHeaderFieldKey(int n) throws IOException {
		// Index n is passed as n + 1, so entry 0 of HttpURLConnection is never returned here.
		return connection.getHeaderFieldKey(n + 1);
	}

	public final String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public final InputStream openInputStream() throws IOException {
		// For codes of 400 and above getInputStream throws, so the error body is returned when the
		// server sent one; without one the call falls through and getInputStream raises the
		// IOException.
		if (connection.getResponseCode() >= 400) {
			InputStream es = connection.getErrorStream();
			if (es != null) {
				return es;
			}
		}
		return connection.getInputStream();
	}

	public final long getLength() {
		// getContentLength is an int, -1 when the length is unknown, widened here to long.
		return connection.getContentLength();
	}
}
