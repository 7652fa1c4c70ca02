package com.game;

import android.content.DialogInterface;

/**
 * This class responsible for determining the action when the input dialog
 * is cancelled by user.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

	/**
	 * Game's main <code>Activity</code> instance
	 */
	private GameActivity activity;

	DialogCancelListener(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Calls notifyFirstOther() on the pending input, then resumes the game paused when the
		// dialog opened.
		activity.textInput.notifyFirstOther();
		activity.gameView.setPaused(false);
	}
}
