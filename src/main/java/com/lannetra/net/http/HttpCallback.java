package com.lannetra.net.http;

/**
 * A callback that client applications can use to handle such things as
 * stop/cancel and progress monitoring.
 * 
 */
public interface HttpCallback {
	/**
	 * Handle "sent" notification.
	 */
	public void onSent();

	/**
	 * Handle "disconnect" notification.
	 */
	public void onDisconnect();
}
