/*
 * Hands out loggers by tag and writes their messages as "tag@[hh:mm:ss.mmm]: message" lines
 * through a PrintStream over LogOutputStream. getLogger reads the app attribute "Enable-Logger":
 * "**" enables every tag, and otherwise the value is a "|"-separated list of tags. Enabled loggers
 * are cached in a shared table, while other tags get one shared NoopLogger, which prints nothing.
 */
package com.lannetra.log;

import com.lannetra.api.PlatformApp;
import com.qk.b.lock.ThreadLock;

import java.io.PrintStream;
import java.util.Hashtable;

public class Logger
{
    private static PrintStream defaultStream = new PrintStream( new LogOutputStream() );
    private static final Hashtable loggers = new Hashtable();
    private static NoopLogger noopLogger = null;
    private static ThreadLock monitor = new ThreadLock();

    private String tag;
    private PrintStream out;

    /**
     * Used by NoopLogger; tag and out stay null.
     */
    protected Logger()
    {
    }

    private Logger(String tag)
    {
        this.tag = tag;
        this.out = defaultStream;
    }

    public static Logger getLogger(String tag)
    {

        if (!loggers.containsKey(tag))
        {

            // Only enabled tags are cached, so a disabled tag rereads the attribute on every call.
            String dbglog = PlatformApp.getAttribute( "Enable-Logger" );
            if( dbglog != null )
            {
                if( dbglog.indexOf("**") != -1)
                {
                    loggers.put(tag, new Logger(tag));
                    return (Logger)loggers.get(tag);
                }

                // Matching is exact and case-sensitive: "net|ui" enables "net" and "ui" but not
                // "Net".
                String[] tags = StringUtils.split(dbglog, "|");
                for (int i = 0; i < tags.length; i++)
                {
                    if( tags[i].equals( tag ) )
                    {
                        loggers.put(tag, new Logger(tag));
                        return (Logger)loggers.get(tag);
                    }
                }
            }
        }
        else if (loggers.containsKey(tag))
	{
            return (Logger)loggers.get(tag);
	}

        if( noopLogger == null )
            noopLogger = new NoopLogger();

        return noopLogger;
    }

    public static PrintStream getStream()
    {
        return defaultStream;
    }

    public void debug(String message)
    {
        monitor.acquire();

        // println ends the text with a newline, which makes LogOutputStream pass it to Log.i.
        if( out != null )
            out.println(tag + "@" + StringUtils.timestamp() + ": " + message);

        monitor.release();
    }

    public void info(String message)
    {
        monitor.acquire();

        if( out != null )
            out.println(tag + "@" + StringUtils.timestamp() + ": " + message);

        monitor.release();
    }
}
