/*
 * Callback that BaseView2.performAction runs when a pressed view is released.
 */
package com.lannetra.ui.widget;

public interface ActionHandler {
	
	public boolean perform(BaseView2 view);
}
