/*
 * Callback given the poller's new state byte on each setState.
 */
package com.lannetra.net.event;

public interface StatusListener {

    public abstract void onStatusChanged(byte state);
}
