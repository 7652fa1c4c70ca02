package com.lannetra.net.http;

import com.lannetra.api.PlatformApp;
import com.lannetra.log.Logger;
import com.qk.b.lock.ThreadLock;
import com.lannetra.net.event.Connection;
import com.lannetra.net.http.util.HttpStreams;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * This factory used to handler a strategy to decide which connection (WAP or
 * NET) can be accessed by the specified server address, within now these rules
 * are employed to the HTTP only.
 * 
 */
public final class HttpConnectionFactory implements ConnectionListener {

	static {
		Logger.getLogger("HttpFactory");
	}

	// The mode lock
	private ThreadLock modeLock;

	private static HttpConnectionFactory instance;

	public static HttpConnectionFactory getInstance() {
		if (instance == null) {
			instance = new HttpConnectionFactory();
		}

		return instance;
	}

	/**
	 * 0 and 10 count as WAP, 1 as direct. setNetworkMode strips 0x64 and marks online, e.g. 110
	 * becomes 10.
	 */
	private byte networkMode;

	/**
	 * Reset to 0 by markOnline and by the exhausted-retry branch.
	 */
	private int retryCount;

	private int maxRetries;

	private Stack connections;

	private Object waitLock;

	private ThreadLock mutex; // Ensure that there is only one thread

	private boolean useProxy;

	/**
	 * Shared by all connections; set by a successful markOnline or a mode carrying 0x64.
	 */
	private static boolean online = false;

	/**
	 * Reconnects an existing request: reset, fresh underlying connection, same method. qk-netmode
	 * changes only if already present; the connection enters the pool at most once.
	 */
	private void openConnection(BaseHttpConnection currentConnection,
			boolean useProxyMode) throws Exception {
		currentConnection.resetConnection(useProxyMode);

		currentConnection.bindConnection(javax.microedition.io.connector.Connector
				.openConnection(
						currentConnection.getUrl(),
						currentConnection.getPort()), this);
		currentConnection.setRequestMethod(currentConnection.requestMethod);

        if (currentConnection.headers != null && currentConnection.headers.containsKey("qk-netmode")) {
            currentConnection.setHeader("qk-netmode",
                    useProxyMode ? "wap" : "net");
        }
		
		if (!connections.contains(currentConnection))
			connections.push(currentConnection);
	}

	public static boolean isOnline() {
		return online;
	}

	private HttpConnectionFactory() {
		mutex = new ThreadLock();

		modeLock = new ThreadLock();

		maxRetries = 2;
		networkMode = 0;

		connections = new Stack();
		waitLock = new Object();

		// The same attribute ProxyHttpConnection uses as its proxy address; a blank value turns
		// proxying off.
		useProxy = true;
		String proxyConfig = PlatformApp
				.getAttribute("Enable-HttpProxy");
		if (proxyConfig == null || proxyConfig.trim().length() == 0)
			useProxy = false;

	}

	/**
	 * Whether WAP Mode.
	 * 
	 * @return true if the mode is unknown (0) or WAP (10)
	 */
	private boolean isWapMode() {
		return networkMode == 0 || networkMode == 10;
	}

	/**
	 * Create a new connection. While two or more connections are in use, waits
	 * for one to be closed and, on later rounds, closes the ones that are not
	 * detached.
	 * 
	 * @return The new connection.
	 * 
	 */
	public final BaseHttpConnection createConnection(String url, int port)
			throws IOException {
		try {

			mutex.acquire();

			// Only one thread creates a connection at a time.
			int traceTimes = 0;
			int connectionsInUse = connections.size();
			// Waits while two or more connections are pooled. Each wait ends on connectionClosed's
			// notify or after 60 s. From the second still-full round on, non-detached connections
			// are closed and dropped, so a pool of detached ones keeps waiting.
			for (; connectionsInUse >= 2;) {
				try {
					synchronized (waitLock) {
						waitLock.wait(60000L);
					}// end synchronized
					connectionsInUse = connections.size();

					if (connectionsInUse < 2)
						break;
					else {
						if (traceTimes++ > 0) {
							try {

								Enumeration elements = connections.elements();

								while (elements.hasMoreElements()) {

									Connection connection = (Connection) elements
											.nextElement();
									if (!connection.isOpen()) {
										try {
											// close() may already have removed it through
											// connectionClosed; removing an absent element does
											// nothing.
											connection.close();
										} catch (Throwable ignore) {
										}
										connections.removeElement(connection);
									}
								}

								connectionsInUse = connections.size();

							} catch (Exception e) {
							} // end try.
						}// end if
					}
				} catch (Exception e) {
				}// end try.
			}// end for

			BaseHttpConnection newConnection = null;
			try {

				// Decorator
				newConnection = new BaseHttpConnection(url, port);
				
				
				// A proxy connection is made only when a proxy is configured and the mode is 0 or
				// 10.
				if (useProxy && isWapMode()) {

					// add proxy information
					newConnection = new ProxyHttpConnection(url, port);
				}

				// Only a ProxyHttpConnection has headers here, X-Online-Host from its constructor;
				// send() writes them again.
				synchronized (connections) {

					newConnection.bindConnection(javax.microedition.io.connector.Connector.openConnection(
							newConnection.getUrl(), port), this);

					// set request header
					if (newConnection.headers != null
							&& !newConnection.headers.isEmpty()) {

						Enumeration keys = newConnection.headers.keys();
						while (keys.hasMoreElements()) {
							String key = (String) keys.nextElement();
							String value = (String) newConnection.headers
									.get(key);
							newConnection.connection.setRequestProperty(key, value);
						}
					}

					// Added after the copy loop, so it reaches the wire only at send().
					String sessionKey = PlatformApp
							.getParam("qk-sessionid");
					if (sessionKey != null) {
						try {
							if (sessionKey.trim().length() != 0)
								newConnection.setHeader(
										"qk-sessionid",
										sessionKey);
						} catch (Exception e) {
						}
					}

					if (!connections.contains(newConnection)) {
						connections.push(newConnection);
					}
				}

			} catch (Exception ex) {
				// Any failure becomes an IOException; finally still releases the mutex.
				throw new IOException(
						"Could not create connection." + ex.toString());
			}

			return newConnection;

		} finally {
			mutex.release();
		}

	}

	@Override
	public final void connectionClosed(Connection connection) {

		connections.removeElement(connection);

		synchronized (waitLock) {
			// Wakes one thread waiting in createConnection.
			waitLock.notify();
		}

	}

	/**
	 * Called from send() on HTTP 200. The monitor is reentrant, so the nested send() on this
	 * thread does not block.
	 */
	public final void markOnline(BaseHttpConnection baseHttpConnection)
			throws IOException {
		synchronized (this) {
			if (!online) {
				if (baseHttpConnection.send() != 1) {
					throw new ConnectionNotFoundException(
							"Unexpected Connection estabilished.");

				}

				online = true;
				retryCount = 0;
				try {
					if (!setNetworkMode(this.networkMode, true)) {
						HttpStreams.saveNetworkMode();
					}
				} catch (Exception ignore) {
				}

			}// end if
		}
	}

	/**
	 * Returns true only when the mode changed; effective saves the mode either way.
	 */
	public final boolean setNetworkMode(byte modeTypes, boolean effective)
			throws Exception {

		modeLock.acquire();

		try {

			if (this.networkMode != modeTypes) {
				// Make effect
				this.networkMode = modeTypes;

				// May be online
				if ((this.networkMode & 0x64) != 0) {
					this.networkMode ^= 0x64;
					if (!online) {
						online = true;
					}
				}

				// If should be effect.
				if (effective)
					HttpStreams.saveNetworkMode();

				return true;
			}// end if
			else {
				this.networkMode = modeTypes;
				// If should be effect.
				if (effective)
					HttpStreams.saveNetworkMode();
			}
			return false;
		} finally {
			modeLock.release();
		}

	}

	public final byte getNetworkMode() {
		return networkMode;
	}

	/**
	 * Retries recurse: each send() below may fail and re-enter here on the same thread, bounded by
	 * retryCount against maxRetries (2). Offline, modes alternate: 0 tries direct, 1 tries proxy.
	 */
	public final void retryConnection(BaseHttpConnection baseHttpConnection)
			throws Throwable {
		synchronized (this) {
			// This connection not support retry.
			if (!baseHttpConnection.isRetryable())
				return;

			if (!online) {
				// Switch
				if (retryCount++ < this.maxRetries) {

					switch (this.networkMode) {
					case 0:
						// Not online
						networkMode = 1;
						try {
							openConnection(baseHttpConnection, false);
						} catch (Exception ee) {
						}
						break;
					case 1:
						// retry wap mode
						networkMode = 0;
						try {
							openConnection(baseHttpConnection, true);
						} catch (Exception ee) {
						}
						break;
					default:
						break;
					}// end switch
					// Sent even when reopening failed; its own failure re-enters here.
					baseHttpConnection.send();

				}// end if

			} else {
				// Failed
				if (retryCount++ < this.maxRetries) {

					try {
						// Once online, the proxy is used for modes 0 and 10 or any mode with a 0xA
						// bit set.
						openConnection(
								baseHttpConnection,
								networkMode == 0 || networkMode == 10
										|| (networkMode & 0xa) != 0);
					} catch (Exception ee) {
					}
					// Final Send
					baseHttpConnection.send();
				} else {
					// Retries used up while online: online and retryCount are cleared. From mode 0
					// this sends twice, since case 0 falls through into case 1.
					switch (this.networkMode) {
					case 0:
						// Not online
						networkMode = 1;

						if ((networkMode & 0x64) == 0x64) {
							this.networkMode |= 0x64;
							this.networkMode ^= 0x64;
						}

						// This case must be clear the connection.status.
						if (online) {
							online = false;
							retryCount = 0;
						}

						try {
							openConnection(baseHttpConnection, false);
						} catch (Exception ignore) {
						}
						baseHttpConnection.send();
						// falls through
					case 1:
						networkMode = 0;
						if ((networkMode & 0x64) == 0x64) {
							this.networkMode |= 0x64;
							this.networkMode ^= 0x64;
						}

						// This case must be clear the connection.status.
						if (online) {
							online = false;
							retryCount = 0;
						}

						try {
							openConnection(baseHttpConnection, true);
						} catch (Exception ignore) {
						}
						baseHttpConnection.send();
						break;
					default:
						// A mode the user chose (10, 11, 12) stays; online and retryCount are cleared.
						online = false;
						retryCount = 0;
						break;
					}// end switch

				}// end else

			}// end else

		}// end synchronized(this).

	}

	/**
	 * Get current network type.
	 */
	public final String getNetworkType() {
		return isWapMode() ? "wap" : "net";
	}

	/**
	 * 
	 * @return the number of connections in use
	 */
	public final int getConnectionCount() {
		int connectionCount = 0;
		synchronized (connections) {
			connectionCount = connections.size();
		}
		return connectionCount;
	}
}
