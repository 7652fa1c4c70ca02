package com.lannetra.net.http;

import com.lannetra.net.event.Connection;

/**
 * Used to handler connection lease/recycle logic.
 * 
 */
public interface ConnectionListener {
	
    /**
     * Used to notify the connection factory that a connection has been closed.
     * @param connection the closed connection
     */
	public void connectionClosed(Connection connection);

}
