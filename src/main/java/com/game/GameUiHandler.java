package com.game;

import android.os.Handler;
import android.os.Message;

/**
 * This class responsible for responding to requests sent from another thread to UI thread
 * 
 */

final class GameUiHandler extends Handler {
	
	/**
	 * Game's main <code>Activity</code> instance
	 */
	private GameActivity activity;
	
	GameUiHandler(GameActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// 258 opens the options menu and 257 redraws the game view; other codes are ignored.
		switch (msg.what) {
		case 258:
			activity.openOptionsMenu();
			break;
		case 257:
			activity.gameView.invalidate();
			break;
		}
		super.handleMessage(msg);
	}
}
