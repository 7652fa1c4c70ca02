package com.game;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.TextView;

/**
 * This class responsible for determining the action when 'OK' button pressed by user.
 */
final class InputClickListener implements DialogInterface.OnClickListener {

	/**
	 * Game's main <code>Activity</code> instance 
	 */
	private GameActivity activity;

	/**
	 * An instance of <code>TextView</code> that showed on the screen
	 */
	private TextView textView;

	InputClickListener(GameActivity activity, TextView textView) {
		this.activity = activity;
		this.textView = textView;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		Editable value = textView.getEditableText(); 
		// Passes the entered text to the pending input, then resumes the game paused when the
		// dialog opened.
		activity.textInput.setTextAndNotify(value.toString());
		activity.gameView.setPaused(false);
		textView.requestFocus();
		textView.setText("");
	}
}
