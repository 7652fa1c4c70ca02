package com.lannetra.d.ui;

/**
 * Widget action listener
 * 
 * 
 */
public interface WidgetListener {

	/**
	 * Handle in focus events.
	 * 
	 * @param w
	 *            Is this a source event?
	 * @param action
	 *            Action
	 * @return <code>true</code> if this handled the event
	 */
	boolean handleAction(Widget w, int action);
}
