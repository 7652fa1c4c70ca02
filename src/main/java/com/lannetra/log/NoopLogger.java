/*
 * A Logger whose debug and info discard every message.
 */
package com.lannetra.log;

final class NoopLogger extends Logger
{
    public final void debug(String message)
    {
    }

    public final void info(String message)
    {
    }
}
