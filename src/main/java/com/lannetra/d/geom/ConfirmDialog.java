package com.lannetra.d.geom;

import com.lannetra.api.PlatformApp;

import javax.microedition.graphics.b;
import javax.microedition.graphics.c;
import javax.microedition.graphics.m;

/**
 * <b>确定对话框</b>
 */
public final class ConfirmDialog extends m implements c {

	private static final b okCommand = new b("确定", 1, (byte) 0);

	private static final b backCommand = new b("返回", 2, (byte) 0);

	private boolean confirmed = false;

	private Object lock = new Object();

	/**
	 * 创建确定对话框
	 */
	public ConfirmDialog(String title, String message, int messageType) {
		super(title, message, messageType);
		b(okCommand);
		b(backCommand);
		a(this);
	}

	@Override
	public final void a(b command) {
		if (command == okCommand) {
			confirmed = true;
		}
		PlatformApp.getHttpClient().dismiss(this);
		synchronized (lock) {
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
		PlatformApp.getHttpClient().show(this);
		synchronized (lock) {
			try {
				lock.wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
