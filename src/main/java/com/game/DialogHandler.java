package com.game;

import android.os.Handler;
import android.os.Message;

/**
 *  This class responsible for responding to requests sent from Java thread to UI thread and  
 *  is specific for showing dialog
 * 
 */
final class DialogHandler extends Handler {

	/**
	 * Game's main <code>Activity</code> instance
	 */
	private GameActivity activity;

	DialogHandler(GameActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// msg.what is used as the dialog id, so 1 shows the text input dialog built in
		// onCreateDialog. The earlier one is removed first, so each input gets a dialog built
		// for its own prompt, constraint and text.
		activity.removeDialog(msg.what);
		activity.showDialog(msg.what);
	}
}
