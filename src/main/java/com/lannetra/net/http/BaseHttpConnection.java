package com.lannetra.net.http;

import com.lannetra.api.PlatformApp;
import com.lannetra.log.Logger;
import com.lannetra.log.OrderedHashtable;
import com.lannetra.net.event.Connection;
import com.lannetra.net.event.EventPoller;
import com.lannetra.net.http.util.VerifyCode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;


/**
 * This class represents an HTTP-protocol connection to an end point.
 * 
 * The request headers and body are buffered locally and written to the
 * underlying connection when the request is sent.
 * 
 */
public class BaseHttpConnection implements Connection {

	static {
		Logger.getLogger("Http");
	}

	// Underlying concrete connection
	javax.microedition.io.HttpConnection connection;

	// Notified when this connection is closed.
	ConnectionListener listener;

	/**
	 * The headers.
	 */
	OrderedHashtable headers;

	/**
	 * The application-specific callback
	 */
	private HttpCallback callback;

	/**
	 * The port passed to the connector.
	 */
	private int port;

	/**
	 * When true, send and close leave the EventPoller alone; isOpen also reports this flag.
	 */
	private boolean detached;
	/**
	 * Buffer the outgoing data.
	 */
	private ByteArrayOutputStream outputBuffer;
	private OutputStream outputStream;

	/**
	 * The remote URL.
	 */
	String url;


	/**
	 * The response input stream.
	 */
	private InputStream inputStream;

	/**
	 * Cleared only by disableRetry; the factory then skips retries for this connection.
	 */
	private boolean retryable;

	/**
	 * Server's Response
	 */
	private int responseCode;

	/**
	 * Whether the request has been sent.
	 */
	private boolean sent;

	/**
	 * The request method
	 */
	String requestMethod;

	


	/**
	 * @param url
	 *            the target URL
	 * @param port
	 *            the port
	 */
	public BaseHttpConnection(String url, int port) {
		this.url = url;
		this.port = port;

		this.headers = new OrderedHashtable();
		retryable = true;
	}

	/**
	 * Returns an int containing a header field's value.
	 * 
	 * @param key
	 *            The Key value to lookup.
	 * @param def
	 *            The default return value.
	 * 
	 * @return The value of the key, or the def, if the key's value is not set.
	 * @throws IOException
	 */
	public final int getHeaderInt(String key, int def) throws IOException {
		// Only a negative result triggers the lower-case lookup, so a non-negative def returned
		// for a missing key is never retried.
		int intValue = connection.getHeaderFieldInt(key, def);
		// Retry with the lower-case key.
		if (intValue < 0) {
			intValue = connection.getHeaderFieldInt(key.toLowerCase(), def);
		}
		return intValue;
	}

	/**
	 * Returns the header field at the given index.
	 * 
	 * @param index
	 *            The index of the header field.
	 */
	public final String getHeaderFieldAt(int index) throws IOException {
		return connection.getHeaderFieldKey(index);
	}

	/**
	 * Closes the connection and releases its streams.
	 */
	@Override
	public final void close() {
		// Each resource has its own try, so a failure closing one does not skip the others.
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (final Exception ex) {
			// Ignore.
		}

		try {
			if (outputBuffer != null) {
				outputBuffer.close();
				outputBuffer = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (final Exception ex) {
			// Ignore.
		}

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			// The factory's connectionClosed drops this connection from its pool and wakes a
			// waiting createConnection.
			if (listener != null)
				listener.connectionClosed(this);
			// MIN_VALUE marks no response yet; clearing sent lets send() run again.
			responseCode = Integer.MIN_VALUE;
			sent = false;

		} catch (final Exception ignored) {
			return;
		} finally {
			// Pairs with the pause in send(); runs even when the catch above returns.
			if (!detached)
				EventPoller.getInstance().resume();
		}

	}

	/**
	 * Set the progress callback.
	 * 
	 * @param callback
	 *            The new progress callback to use.
	 */
	public final void setCallback(HttpCallback callback) {
		this.callback = callback;
	}

	/**
	 * Set the request method.
	 * 
	 * @param method
	 *            The request method; ignored if null.
	 */
	public final void setRequestMethod(String method) throws IOException {
		if (method != null) {
			// Needs a bound connection. The method is kept so the factory can apply it again after
			// a reconnect.
			connection.setRequestMethod(method);
			requestMethod = method;
		}
	}

	/**
	 * Headers are only stored here; send() writes them, and a repeated key replaces the earlier
	 * value.
	 */
	public final void setHeader(String key, String value) {
		headers.put(key, value);
	}

	void bindConnection(javax.microedition.io.Connection connection,
			ConnectionListener connectionListener) {
		if (!(connection instanceof javax.microedition.io.HttpConnection)) {
			throw new IllegalArgumentException(
					"Parameter is Not an instanceof HttpConnection");
		}

		this.connection = (javax.microedition.io.HttpConnection) connection;
		this.listener = connectionListener;

	}

	/**
	 * Unlike close, this leaves outputBuffer, so the buffered body is sent again after a
	 * reconnect, and never resumes the EventPoller.
	 */
	public void resetConnection(boolean proxyMode) {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (final Exception ex) {
			// Ignore.
			inputStream = null;
		}

		try {
			if (callback != null) {
				// The callback hears of every reset, including those the factory makes before a
				// retry.
				callback.onDisconnect();
			}
		} catch (final Exception ignore) {
		}
		try {
			if (outputStream != null) {
				outputStream = null;
			}
		} catch (final Exception ex) {
			// Ignore.
			outputStream = null;
		}

		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			if (listener != null)
				listener.connectionClosed(this);
			responseCode = Integer.MIN_VALUE;
			sent = false;

		} catch (final Exception ignored) {
		}
	}

	final void removeHeader(String key) {
		headers.remove(key);
	}

	@Override
	public final boolean isOpen() {
		return detached;
	}


	/**
	 * Sends at most once until close or reset clears sent. Any failure goes to the factory's
	 * retryConnection, which may reconnect and call send() again; the result is whatever
	 * responseCode then holds.
	 */
	public final int send() throws IOException {

		if (!sent) {
			if (!detached)
			    EventPoller.getInstance().pause();
			try {
				// Added before the header loop below, so the current session id goes out and also
				// enters the verify code.
				String sessionKey = PlatformApp.getParam("qk-sessionid");
				if (sessionKey != null) {
					try {
						if (sessionKey.trim().length() != 0)
							setHeader("qk-sessionid", sessionKey);
					} catch (Exception e) {
					}
				}
				
				if (!headers.isEmpty()) {

					boolean contentTypeSet = false;

					// Example: a declared Content-Length of 10 with a 25-byte body is sent as 25;
					// a non-numeric value is sent unchanged.
					int contentLength = outputBuffer != null ? outputBuffer
							.toByteArray().length : 0;

					Enumeration keys = headers.keys();

					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = (String) headers.get(key);

						if ("Content-Length"
								.equalsIgnoreCase(key))
							try {
								value = String.valueOf(Math.max(Integer
										.parseInt(value), contentLength));
							} catch (Throwable e) {
								// ignore.
							}

						connection.setRequestProperty(key, value);

						if (!contentTypeSet && "Content-Type"
								.equalsIgnoreCase(key)) {
							contentTypeSet = true;
						}
					}

					// Only checked when headers exist; a request with no headers gets no
					// content-type.
					if (!contentTypeSet)
						connection
								.setRequestProperty(
										"content-type",
										"application/octet-stream");
				}

                // The verify code covers the values of every "qk-" header. Sorting the characters
                // makes it independent of table order: values "b2" and "a1" give "12ab". qk-vfc
                // goes straight to the connection, so it is not part of its own input.
                StringBuffer buf = new StringBuffer();
                Enumeration headerKeys = headers.keys();
                while (headerKeys.hasMoreElements()) {
                    String key = (String) headerKeys.nextElement();
                    //only when begin with qk- 
                    if (key.startsWith("qk-"))
                        buf.append((String) headers.get(key));
                }
                
                //buf only contains values, sorted ascending below.
                char[] cars = buf.toString().toCharArray();
                int n = cars.length;
                if (n > 0) {
                    for (int i = 0; i < n; i++) {
                        for (int j = i + 1; j < n; j++) {
                            if (cars[i] > cars[j]) {
                                char temp = cars[i];
                                cars[i] = cars[j];
                                cars[j] = temp;
                            }
                        }
                    }
                }
				
                String verifyCode = VerifyCode.generate(String.valueOf(cars));
                connection.setRequestProperty("qk-vfc", verifyCode);
                
				// The body stream is opened only after every header has been set.
				if (outputBuffer != null) {

					byte[] bodyBytes = outputBuffer.toByteArray();

					outputStream = connection.openOutputStream();

					outputStream.write(bodyBytes);
				}

				// Begin sending.
				responseCode = connection.getResponseCode();

				// Set before markOnline, whose nested send() then just returns the stored code
				// instead of sending again.
				sent = true;
				if (callback != null) {
					try {
						callback.onSent();
					} catch (Exception e) {

					}
				}

				// The server may override the response code and send session data.
				if (responseCode == 200) {
				    getHeader("Content-Type");
				    
				    // qk-code replaces the status; a non-numeric value throws and goes to the
				    // retry path.
				    String code = connection.getHeaderField("qk-code");   
				    if(code != null && code.trim().length()!=0)
				        responseCode = Integer.parseInt(code.trim());
				    
					// On the first success this requires responseCode to be 1, so qk-code must be
					// 1 or markOnline throws into the retry path.
					HttpConnectionFactory.getInstance().markOnline(this);

					// The returned session id is stored for later requests.
					String sessionId = connection
							.getHeaderField("qk-sessionid");
					if (sessionId != null
							&& sessionId.trim().length() != 0)
						PlatformApp.putParam("qk-sessionid",
								sessionId);

					String qkSendTime = connection
							.getHeaderField("qk-sendtime");
					if (qkSendTime != null && qkSendTime.trim().length() != 0)
						PlatformApp.putParam("qk-sendtime",
								qkSendTime);
				}

			} catch (Exception ex) {
				// Failures of the retry itself are swallowed, so send() still returns
				// responseCode.
				try {
					HttpConnectionFactory.getInstance().retryConnection(this);
				} catch (Throwable t) {
				}
			} catch (Throwable t) {
				try {
					HttpConnectionFactory.getInstance().retryConnection(this);
				} catch (Throwable th) {
				}
			}

		}

		return responseCode;
	}

	/**
	 * Returns a string containing the specified response header field's value.
	 * 
	 * @param key
	 *            The Key for the header field.
	 * 
	 * @return the field's value, or null if the key's value is not set.
	 */
	public final String getHeader(String key) throws IOException {

		String headerStr = connection.getHeaderField(key);
		// Retry with the lower-case key.
		if (headerStr == null) {
			headerStr = connection.getHeaderField(key.toLowerCase());
		}

		return headerStr;
	}

	/**
	 * Indicate if this connection has been sent.
	 */
	public final boolean isSent() {
		return sent;
	}

	/**
	 * Indicate if this connection supports retry.
	 */
	public final boolean isRetryable() {
		return retryable;
	}

	/**
	 * disable retry connection.
	 */
	public final void disableRetry() {
		retryable = false;
	}

	public final String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	/**
	 * Returns the length of the content, as reported by the server. The
	 * "qk-length" header is preferred over "content-length".
	 * 
	 * @return the content's length, or -1 if the request has not been sent. 
	 * 
	 */
	public final long getContentLength() {

		// Order: a numeric qk-length, then a positive content-length, then the connection's own
		// length. Example: qk-length "abc" falls through, and content-length "0" falls to the
		// connection.
		if (!sent)
			return -1;

		long connectionLength = -1;
		try {
			String qkLength = getHeader("qk-length");
			if (qkLength != null && qkLength.trim().length() > 0) {
				try {
					return Integer.parseInt(qkLength);
				} catch (Exception e) {
				}// end try.
			}// end if.

			String len = getHeader("content-length");
			if (len != null && len.trim().length() > 0) {

				int contentLength = Integer.parseInt(len);
				if (contentLength > 0) {
					return contentLength;
				}// end if.
			}// end if.
		} catch (Exception ex) {
			// Header missing, use the connection's length.
		}
		if (connectionLength == -1)
			connectionLength = connection.getLength();

		return connectionLength;
	}

	/**
	 * Open and return an input stream to read data from this HTTP connection.
	 */
	public final InputStream openInputStream() throws IOException {
		// The same stream is returned until close or reset clears it.
		if (inputStream == null) {
			inputStream = connection.openInputStream();
		}
		return inputStream;
	}

	/**
	 * Returns an output stream that can be used for writing data from to the
	 * httpconnection.
	 * 
	 * @return OutputStream to use for transfering data to the httpconnection.
	 */
	public final OutputStream openOutputStream() throws IOException {
		// The body is buffered in memory; nothing reaches the network before send().
		if(outputBuffer == null)
			outputBuffer = new ByteArrayOutputStream();
		return outputBuffer;
	}

	/**
	 * Open and return a data output stream.
	 * 
	 * @return a DataOutput stream to send data to other side.
	 */
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * Get the target URL for this Request.
	 * @return the URL
	 */
	public final String getUrl() {
		return url;
	}


	/**
	 * Returns the port.
	 * @return the port
	 */
	public final int getPort() {
		return port;
	}


	/**
	 * Detach this connection from any pin policy.
	 */
	public final void detach() {
		// One-way; afterwards the poller is not paused or resumed and the factory's pool cleanup
		// never closes this connection.
		detached = true;
	}
	
}
