/*
 * Lets one thread hold the lock at a time: acquire loops on this object's monitor until the lock
 * is free and claims it for the caller, and release clears the owner and wakes one waiter.
 */
package com.qk.b.lock;

/**
 * Non-reentrant lock owned by a single thread.
 */
public final class ThreadLock
{
	private boolean locked;
	private Thread owner;

	synchronized public void acquire()
    {
        // A second acquire by the owning thread throws instead of nesting.
        if(locked && Thread.currentThread() == owner)
            throw new IllegalMonitorStateException();
        while(true)
        {
            if(!locked)
            {
                locked = true;
                owner = Thread.currentThread();
            } 
            else
            {
                try
                {
                    wait();
                }
                catch(InterruptedException ignored) { }
            }
            if(owner == Thread.currentThread())
                break;
        }
    }

	synchronized public void release()
    {
        if(Thread.currentThread() != owner)
            throw new IllegalMonitorStateException();
        owner = null;
        locked = false;
        notify();
    }
}
