/*
 * Background loop that calls the owner ViewerManager's eventDispatcher.flush() about once per
 * owner.refreshInterval milliseconds, until stopRefresh clears the running flag; start refuses to
 * launch once that flag is cleared.
 */
package com.lannetra.viewer;

final class RefreshThread extends Thread
{
	private ViewerManager owner;
	private long lastTime = 0L;
	private long elapsed;
	private boolean running;

	public RefreshThread(ViewerManager viewerManager)
	{
		running = true;
		owner = viewerManager;
	}

	public final void stopRefresh() {
		running = false;
	}

	@Override
	public final void run() {
		lastTime = System.currentTimeMillis();
		try {
			do {
				if (!running) break;
				elapsed = System.currentTimeMillis() - lastTime;
				// With refreshInterval 50 and 20 ms since the last flush, it sleeps 30 ms and then
				// loops back to recheck before flushing.
				if (elapsed < owner.refreshInterval)
				{
					long sleepTime = owner.refreshInterval - elapsed;
					if (sleepTime >= 0L) 
					{
						try {
							sleep(sleepTime);
						} catch (InterruptedException interruptedexception) {
							interruptedexception.printStackTrace();
						}
					}
					continue;
				}
				lastTime = System.currentTimeMillis();
				// 请求重绘
				owner.eventDispatcher.flush();
			} while (true);
		} catch (Exception e) { }
	}

	@Override
	public final void start()
	{
		// running becomes true only in the constructor, so calling stopRefresh before start makes
		// start throw.
		if (!running) {
			throw new IllegalArgumentException(
					"RefreshThread has already closed.");
		}
		super.start();
	}
}
