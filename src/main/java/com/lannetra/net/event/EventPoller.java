/*
 * Runs one background polling loop that, once per interval, posts a keepalive request to the host
 * URL and dispatches the events in the response. start launches run on a new thread; stop, pause
 * and resume change the shared interval, elapsed count, paused flag and state under the object's
 * monitor, which run also takes around its state change and one-second wait. Each response body is
 * decoded by BerDecoder, and each NamedVector group is routed through dispatchEntries to handlers
 * registered with AsyncDispatcher under slash-joined names.
 */
package com.lannetra.net.event;

import com.lannetra.api.PlatformApp;
import com.lannetra.ks.core.bridge.LayoutHolder;
import com.lannetra.ks.core.resource.AsyncDispatcher;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.log.Logger;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.util.HttpStreams;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventPoller implements Runnable {

    private static final EventPoller instance;
    /**
     * Poll interval in milliseconds; 0 after construction or stop, which makes a poll due on every
     * loop pass.
     */
    private long intervalMillis;
    /**
     * Advanced by run in steps of 1000 per one-second wait, not read from the clock, and reset to
     * 0 after every poll round and by stop, resume and setIntervalSeconds.
     */
    private long elapsedMillis;
    private StatusListener listener;
    /**
     * 0 stopped, 2 waiting between rounds, 1 while a request round runs; run loops until it reads
     * 0.
     */
    private byte state;
    /**
     * While set, run neither polls nor advances elapsedMillis.
     */
    private boolean paused;
    static {
        Logger.getLogger("Polling");
        instance = new EventPoller();
    }

    private EventPoller() {
        PlatformApp.getAttribute("qk-DelayPolling");
        intervalMillis = 0;
        elapsedMillis = 0;
        state = 0;
        paused = false;
    }

    /**
     * Delegates to AsyncDispatcher, where dispatchNamed later looks handlers up by the same names;
     * returns what the dispatcher returns.
     */
    public static EventHandler registerHandler(String name, EventHandler handler) {
        AsyncDispatcher dispatcher = AsyncDispatcher.getInstance();
        return dispatcher.registerHandler(name, handler);
    }

    public static EventPoller getInstance() {
        return instance;
    }

    /**
     * The listener runs on the calling thread, often the polling thread, and inside the monitor
     * unless called from start.
     */
    private void setState(byte newState) {
        state = newState;
        if (listener != null)
            listener.onStatusChanged(newState);
    }

    /**
     * Stops at the first handler that returns true. A table with an action value sends the whole
     * group to parentName/action, e.g. group "chat" with action "msg" goes to "chat/msg"; without
     * one, each key goes to parentName/key with its value as a NamedVector. A value that is
     * neither Hashtable nor NamedVector fails the cast, and the ClassCastException ends
     * dispatching for that response in run's catch.
     */
    private static boolean dispatchEntries(String parentName, NamedVector entries) {
        parentName = parentName + "/";
        for (Enumeration enu = entries.elements(); enu.hasMoreElements(); ) {
            Object entry = enu.nextElement();
            if (entry instanceof Hashtable) {
                Hashtable item = (Hashtable) entry;
                Object action = item.get("action");
                if (action == null) {
                    for (Enumeration enu1 = item.keys(); enu1.hasMoreElements(); ) {
                        String key = (String) enu1.nextElement();
                        Object value = item.get(key);
                        NamedVector subEntry;
                        // A single nested table is kept as a Hashtable; only a repeated key is a list.
                        if (value instanceof Hashtable) {
                            subEntry = new NamedVector(key);
                            subEntry.addElement(value);
                        } else {
                            subEntry = (NamedVector) value;
                        }
                        boolean processed = dispatchNamed(parentName + key, subEntry);
                        if (processed)
                            return true;
                    }

                } else {
                    // Passes entries, the whole group, not only this table.
                    boolean processed = dispatchNamed(parentName + action, entries);
                    if (processed)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Seconds to millis, for example "30" gives 30000. A null or empty string keeps the interval,
     * as resume does; a non-numeric one throws NumberFormatException. Elapsed time restarts, so
     * the next poll waits the full interval.
     */
    private void setIntervalSeconds(String delaySeconds) {
        if (delaySeconds != null && delaySeconds.trim().length() != 0)
            intervalMillis = Long.parseLong(delaySeconds) * 1000;
        elapsedMillis = 0;
    }

    private static boolean dispatchNamed(String key, NamedVector entries) {
        return AsyncDispatcher.getInstance().dispatch(key, entries);
    }

    public final void setListener(StatusListener statusListener) {
        synchronized (this) {
            listener = statusListener;
        }
        return;
    }

    /**
     * Acts only from state 0, so a call while running just returns true. Each start makes a fresh
     * thread, so lasteventid, local to run, begins as null.
     */
    public final boolean start(String delaySeconds) {
        if (state == 0) {
            setState((byte) 2);
            setIntervalSeconds(delaySeconds);
            Thread polling = new Thread(this);
            polling.start();
        }
        return true;
    }

    /**
     * Neither interrupts nor notifies the thread; run reads state 0 after its current wait or
     * round and returns, which can take about a second.
     */
    public final boolean stop() {
        synchronized (this) {
            intervalMillis = 0;
            elapsedMillis = 0;
            setState((byte) 0);
            paused = false;
        }
        return true;
    }

    public final void pause() {
        synchronized (this) {
            paused = true;
        }
        return;
    }

    /**
     * Restarts the count so the next poll waits a full interval, and takes qk-sendtime in seconds,
     * e.g. "20" gives 20000; a missing or blank value keeps the interval, and non-numeric text
     * throws NumberFormatException to the caller.
     */
    public final void resume() {
        synchronized (this) {
            elapsedMillis = 0;
            paused = false;
            String sendTime = PlatformApp.getParam("qk-sendtime");
            if (sendTime != null && sendTime.trim().length() != 0) {
                int delayMillis = Integer.parseInt(sendTime) * 1000;
                if (intervalMillis != delayMillis)
                    intervalMillis = delayMillis;
            }
        }
        return;
    }

    @Override
    public final void run() {
        // Event id from the last response that sent one, echoed in the next request's
        // qk-lasteventid header.
        String lasteventid = null;
        while (state != 0)
            try {
                // With interval 30000 and no pause, this holds on the 30th one-second pass after a
                // reset.
                if (elapsedMillis >= intervalMillis && !paused) {
                    // skip this round while other HTTP requests are in progress
                    boolean busy = HttpConnectionFactory.getInstance().getConnectionCount() > 0;
                    if (busy)
                        elapsedMillis = 0;
                    if (!busy) {
                        // A stop() made since the loop's check keeps state 0, so the loop ends.
                        synchronized (this) {
                            if (state != 0)
                                setState((byte) 1);
                        }
                        String url = HttpStreams.resolveUrl(PlatformApp.getParam("Lannetra-Host-Url"), "keepalive");
                        BaseHttpConnection connection = null;
                        boolean received = false;
                        try {
                            connection = (BaseHttpConnection) LayoutHolder.openHttpConnection(url, 3, true);
                            connection.detach();
                            connection.setRequestMethod("POST");
                            if (lasteventid != null)
                                connection.setHeader("qk-lasteventid", lasteventid);
                            // Only a send result of 1 counts as a response; any other result or an
                            // exception leaves received false, so finally closes the connection.
                            int result = connection.send();
                            received = result == 1;
                        } catch (Exception ex) {
                            // request failed; the connection is closed below
                        } finally {
                            // the connection stays open only for a successful response
                            if (!received && connection != null)
                                connection.close();
                        }
                        if (received) try {
                            String eid = connection.getHeader("qk-lasteventid");
                            if (eid != null && eid.trim().length() > 0)
                                lasteventid = eid;
                            // The body is read only when this header parses to more than 0; a
                            // missing header skips decoding and the interval refresh, and
                            // non-numeric text ends the round in the catch.
                            String eventCount = connection.getHeader("qk-event");
                            if (eventCount != null) {
                                BerDecoder decoder = null;
                                if (Integer.parseInt(eventCount) > 0) {
                                    // build event
                                    InputStream ins = connection.openInputStream();
                                    decoder = new BerDecoder();
                                    if (!decoder.parse(ins))
                                        decoder = null;
                                }
                                // Closed before dispatching, since the decoder has already copied
                                // what it parsed into tables.
                                if (connection != null)
                                    connection.close();
                                // The interval is re-read from qk-sendtime after each response
                                // carrying qk-event.
                                setIntervalSeconds(PlatformApp.getParam("qk-sendtime"));
                                if (decoder != null) {
                                    int count = decoder.size();
                                    Vector deleteList = new Vector(0);
                                    for (int i = 0; i < count; i++) {
                                        byte entriesType = decoder.getItemType(i);
                                        // Only NamedVector groups are dispatched; the shared table
                                        // of plain root values (type 2) is skipped.
                                        switch (entriesType) {
                                            case 1:
                                                NamedVector entries = decoder.getGroup(i);
                                                boolean removable = dispatchEntries(entries.getName(), entries);
                                                if (removable)
                                                    deleteList.addElement(entries);
                                                break;

                                            default:
                                                break;
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            // a response that cannot be read counts as a failed request
                        } finally {
                            // closed here unless closed above already (close clears isSent)
                            if (connection.isSent())
                                connection.close();
                        }
                    }
                    // Also after a failed request or response, so the next one waits the interval.
                    elapsedMillis = 0;
                }
                // wait releases the monitor, so stop, pause and resume run during the sleep
                // instead of blocking for it.
                synchronized (this) {
                    // state 0 from a stop() during the round stays, so the loop ends.
                    if (state != 0)
                        setState((byte) 2);
                    if (!paused)
                        elapsedMillis += 1000;
                    wait(1000);
                }
            } catch (Exception ex1) {
                // try again on the next iteration
            }
    }
}
