/*
 * Routes a request through an HTTP proxy by rewriting its URL to the proxy address from the
 * Enable-HttpProxy attribute and carrying the original host in the X-Online-Host header. The
 * constructor remembers the original URL and applies proxy mode at once; resetConnection(false),
 * which the factory calls when it retries in direct mode, restores that URL and drops the header.
 */
package com.lannetra.net.http;

import com.lannetra.api.PlatformApp;
import com.lannetra.log.Logger;


/**
 * This is a proxy connection object.
 */
public final class ProxyHttpConnection extends BaseHttpConnection {

	private static final Logger log = Logger.getLogger("CNProxy");

	private static final String proxyAddress = PlatformApp
			.getAttribute("Enable-HttpProxy");

	private String targetHost;

	public ProxyHttpConnection(String url, int port) {
		super(url, port);
		// Kept so a switch back to direct mode can restore the unrewritten address.
		targetHost = url;
		resetConnection(true);
	}

	@Override
	final void bindConnection(javax.microedition.io.Connection connection,
			ConnectionListener connectionListener) {
		if (!(connection instanceof javax.microedition.io.HttpConnection)) {
			throw new IllegalArgumentException(
					"Parameter is Not an instanceof HttpConnection");
		}
		this.connection = (javax.microedition.io.HttpConnection) connection;
		this.listener = connectionListener;
	}

	@Override
	public final void resetConnection(boolean proxyMode) {
		super.resetConnection(proxyMode);

		if (!proxyMode) {
			this.url = targetHost;
			removeHeader("X-Online-Host");
		} else {
			String originalUrlForProxy = url;
			int beginIndex = -1;
			if ((beginIndex = originalUrlForProxy.indexOf("://")) == -1) {
				originalUrlForProxy = "http://" + originalUrlForProxy;
				beginIndex = originalUrlForProxy.indexOf("://");
			}

			if (originalUrlForProxy.startsWith("http://")) {
				beginIndex = beginIndex + 3;
				int endIndex = originalUrlForProxy.indexOf("/", beginIndex);
				if (endIndex == -1)
					endIndex = originalUrlForProxy.length();

				this.url = (proxyAddress != null) ? "http://" + proxyAddress
						+ originalUrlForProxy.substring(endIndex)
						: originalUrlForProxy;

                beginIndex = originalUrlForProxy.indexOf("://");
				if (beginIndex == -1)
					log.info("Please provide absolute url, error == "
							+ originalUrlForProxy);

				endIndex = originalUrlForProxy.indexOf("/", beginIndex + 3);
				if (endIndex == -1)
					endIndex = originalUrlForProxy.length();
				
				// Cuts off the scheme so only the host and any port remain, e.g. "example.com".
				if(originalUrlForProxy.indexOf(':') != -1)
				    originalUrlForProxy = originalUrlForProxy.substring(originalUrlForProxy.indexOf(':')+3, endIndex);

				// A host without a port gets the default 80, giving "example.com:80"; "h:8080"
				// stays unchanged.
				setHeader("X-Online-Host",
						(originalUrlForProxy.indexOf((":")) != -1) ? originalUrlForProxy
								: originalUrlForProxy + ":80");
			}
		}// end else.
	}
}
