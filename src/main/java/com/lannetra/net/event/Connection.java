/*
 * Contract for something that can be closed and asked whether open.
 */
package com.lannetra.net.event;

import java.io.IOException;

public interface Connection {

    public abstract void close() throws IOException;

    public abstract boolean isOpen();
}
