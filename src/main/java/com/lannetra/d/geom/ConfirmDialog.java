/*
 * Shows a modal alert with shared OK and back commands and lets a caller block until one is
 * picked. showAndWait resets both flags, pushes the dialog onto the platform handle stack and
 * waits on a private lock. onEvent records whether OK fired, pops the dialog and wakes the waiter,
 * after which isConfirmed reports the choice.
 */
package com.lannetra.d.geom;

import com.lannetra.api.PlatformApp;

import javax.microedition.graphics.Component;
import javax.microedition.graphics.ComponentListener;
import javax.microedition.graphics.Alert;

/**
 * <b>确定对话框</b>
 */
public final class ConfirmDialog extends Alert implements ComponentListener {

	private static final Component okCommand = new Component("确定", 1, (byte) 0);

	private static final Component backCommand = new Component("返回", 2, (byte) 0);

	private boolean confirmed = false;

	private boolean answered = false;

	private Object lock = new Object();

	/**
	 * 创建确定对话框
	 */
	public ConfirmDialog(String title, String message, int messageType) {
		super(title, message, messageType);
		append(okCommand);
		append(backCommand);
		setListener(this);
	}

	@Override
	public final void onEvent(Component command) {
		if (command == okCommand) {
			confirmed = true;
		}
		PlatformApp.getHandleStack().remove(this);
		synchronized (lock) {
			answered = true;
			lock.notify();
		}
	}

	/**
	 * 是否确定消息对话框
	 */
	public final boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * 显示确定对话框，并阻塞直到用户选择
	 */
	public final void showAndWait() {
		confirmed = false;
		answered = false;
		PlatformApp.getHandleStack().push(this);
		synchronized (lock) {
			try {
				// Looping on answered covers a notify that arrives before wait begins and spurious
				// wakeups; onEvent must run on another thread, since this one is blocked here
				// until then.
				while (!answered)
					lock.wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
